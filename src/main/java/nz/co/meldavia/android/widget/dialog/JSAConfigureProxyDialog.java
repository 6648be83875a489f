/*
 * Shows a dialog where the user turns a proxy on or off and edits its host and port, then writes
 * the choice into JVM system properties on accept. The nested fragment stores the title and the
 * suggested host and port as arguments, and rebuilds the dialog from them in createDialog. The
 * static create methods set the same fields directly. onCreate inflates the layout and fills it
 * from JSANetworkUtil, passing the suggestions in. The default configurator keeps the text fields
 * editable only while the checkbox is checked, and on accept either puts or removes the three
 * proxy properties.
 */
package nz.co.meldavia.android.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import nz.co.meldavia.android.R;
import nz.co.meldavia.android.util.JSANetworkUtil;

public class JSAConfigureProxyDialog extends JSADialog {

    public static class DialogFragment extends JSADialog.DialogFragment<JSADialog.DialogConfigurator> {

        public static DialogFragment create(Context context) {
            return create(context.getString(R.string.JSAConfigureProxyDialog_title));
        }

        public static DialogFragment create(String title) {
            // Falls back to a fixed default host and port suggestion when only a title is given.
            return create(title, "192.168.0.2", 8888);
        }

        public static DialogFragment create(String title, String hostSuggestion, int portSuggestion) {
            // Only title and host are checked; the port is not validated, so zero or negative
            // values pass through.
            if (title == null || hostSuggestion == null) {
                throw new IllegalArgumentException();
            }
            DialogFragment d = new DialogFragment();
            d.setTitle(title);
            // These keys must match the ones read back in createDialog.
            d.putArgument("host_suggestion", hostSuggestion);
            d.putArgument("port_suggestion", portSuggestion);
            return d;
        }

        public JSAConfigureProxyDialog getProxyDialog() {
            // The cast holds because createDialog below always builds a JSAConfigureProxyDialog.
            return (JSAConfigureProxyDialog) super.getJSADialog();
        }

        @Override
        public Dialog getDialog() {
            return getProxyDialog();
        }

        @Override
        public JSADialog createDialog(Bundle savedInstanceState) {
            String title = getTitle();
            // The null and 0 defaults apply only when the arguments are missing, and a null host
            // then makes JSAConfigureProxyDialog.create throw IllegalArgumentException.
            String hostSuggestion = getArgument("host_suggestion", null);
            int portSuggestion = getArgument("port_suggestion", 0);
            return JSAConfigureProxyDialog.create(getActivity(), title, hostSuggestion, portSuggestion);
        }

        @Override
        public JSADialog getJSADialog() {
            return getProxyDialog();
        }
    }

    public static JSAConfigureProxyDialog create(Context context) {
        return create(context, context.getString(R.string.JSAConfigureProxyDialog_title), "192.168.0.2", 8888);
    }

    public static JSAConfigureProxyDialog create(Context context, String title, String hostSuggestion, int portSuggestion) {
        // Same required-argument rule as the fragment factory, plus a non-null context.
        if (context == null || title == null || hostSuggestion == null) {
            throw new IllegalArgumentException();
        }
        JSAConfigureProxyDialog d = new JSAConfigureProxyDialog(context);
        d.setTitle(title);
        d.host = hostSuggestion;
        d.port = portSuggestion;
        return d;
    }

    protected EditText hostEditText;
    protected EditText portEditText;
    protected CheckBox enableCheckBox;

    protected String host;

    protected int port;

    protected JSAConfigureProxyDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // The view is inflated with no parent and attached through setView below.
        View v = inflater.inflate(R.layout.jsa__configure_proxy_dialog, null);
        hostEditText = (EditText) v.findViewById(R.id.host_edittext);
        portEditText = (EditText) v.findViewById(R.id.port_edittext);
        enableCheckBox = (CheckBox) v.findViewById(R.id.enable_checkbox);

        // The initial checkbox and field values come from JSANetworkUtil, which receives the
        // stored host and port suggestions as arguments.
        enableCheckBox.setChecked(JSANetworkUtil.isProxyEnabled());
        hostEditText.setText(JSANetworkUtil.getProxyHost(host));
        portEditText.setText(Integer.toString(JSANetworkUtil.getProxyPort(port)));

        // Applies the enabled state right away, so the fields match the checkbox before any change
        // listener exists.
        hostEditText.setEnabled(enableCheckBox.isChecked());
        portEditText.setEnabled(enableCheckBox.isChecked());

        // The view and configurator are set before super.onCreate runs; the configure call after
        // it applies the field enabled state again.
        setView(v);
        super.setConfigurator(new DefaultConfigureProxyDialogConfigurator());
        super.onCreate(savedInstanceState);
        ((DefaultConfigureProxyDialogConfigurator)getConfigurator()).configure(this);
    }

    public static interface ConfigureProxyDialogConfigurator extends JSADialog.DialogConfigurator {
    }

    public static class DefaultConfigureProxyDialogConfigurator extends JSADialog.DecisionDialogConfigurator implements ConfigureProxyDialogConfigurator {

        /**
         * A fixed serialVersionUID keeps the configurator's serialized form stable.
         */
        private static final long serialVersionUID = -145428351711271871L;

        @Override
        public void setUp(JSADialog dialog) {
            // The cast assumes this configurator is only attached to a JSAConfigureProxyDialog.
            final JSAConfigureProxyDialog proxyDialog = (JSAConfigureProxyDialog) dialog;
            // On each toggle, both text fields are updated to follow the checkbox.
            proxyDialog.enableCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    updateEnabledState(proxyDialog);
                }
            });
            this.updateEnabledState(proxyDialog);
            super.setUp(dialog);
        }

        public void configure(JSAConfigureProxyDialog dialog) {
            updateEnabledState(dialog);
        }

        /**
         * When the box is checked both fields are editable; when it is unchecked both are
         * disabled.
         */
        protected void updateEnabledState(JSAConfigureProxyDialog dialog) {
            dialog.hostEditText.setEnabled(dialog.enableCheckBox.isChecked());
            dialog.portEditText.setEnabled(dialog.enableCheckBox.isChecked());
        }

        @Override
        protected void onAccept(JSADialog dialog) {
            JSAConfigureProxyDialog proxyDialog = (JSAConfigureProxyDialog) dialog;
            // The base accept handling runs first, and the system properties are updated after it.
            super.onAccept(dialog);
            if (proxyDialog.enableCheckBox.isChecked()) {
                // The values are stored exactly as typed; the port text is not parsed, so an empty
                // or non-numeric port is stored as is.
                System.getProperties().put("proxySet", "true");
                System.getProperties().put("proxyHost", proxyDialog.hostEditText.getText().toString());
                System.getProperties().put("proxyPort", proxyDialog.portEditText.getText().toString());
            } else {
                // Unchecking the box removes all three keys, not just proxySet.
                System.getProperties().remove("proxySet");
                System.getProperties().remove("proxyHost");
                System.getProperties().remove("proxyPort");
            }
        }
    }
}
