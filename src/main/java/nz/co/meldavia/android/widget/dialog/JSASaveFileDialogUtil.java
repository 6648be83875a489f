/*
 * Builds a save-file AlertDialog around a filename field. Builder extends AlertDialog.Builder and
 * reads BuilderParams, which holds the target directory, the initial filename, the content view
 * and one ClickHandler per button. On create, a Controller is bound to the new dialog and
 * registered on both handlers. It fills the filename field, shows an overwrite warning when the
 * name exists in the directory, and enables the positive button only for a non-empty name. Button
 * clicks and the keyboard Done action become DialogEvents carrying the handler's action string.
 * The Controller dismisses the dialog on "save" and cancels it on "cancel".
 */
package nz.co.meldavia.android.widget.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import nz.co.meldavia.android.R;
import nz.co.meldavia.android.event.JSACompositeEventListener;
import nz.co.meldavia.android.event.JSAICompositeEventListener;
import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAEvent;
import nz.co.meldavia.android.util.JSAFileUtil;

public final class JSASaveFileDialogUtil {

    /**
     * Carries the Controller that owns the dialog and the action string of the handler that fired.
     */
    public static class DialogEvent extends JSAEvent {

        public DialogEvent(Controller controller, String action) {
            this.controller = controller;
            this.action = action;
        }

        public String getAction() {
            return action;
        }

        protected Controller controller;
        protected String action;
    }

    protected static class ClickHandler implements DialogInterface.OnClickListener, JSAICompositeEventListener<DialogEvent> {

        protected void setController(Controller controller) {
            this.controller = controller;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The which argument is ignored; the event's action always comes from this handler's
            // action field.
            compositeListener.onEvent(new DialogEvent(controller, action));
        }

        public void fire() {
            // Fires the same event as a click but needs no DialogInterface; the Controller calls
            // it for the Done key.
            compositeListener.onEvent(new DialogEvent(controller, action));
        }

        public boolean registerListener(JSAOnEventListener<DialogEvent> listener) {
            return compositeListener.registerListener(listener);
        }

        public boolean registerListener(JSAOnEventListener<DialogEvent> listener, boolean weak) {
            return compositeListener.registerListener(listener, weak);
        }

        public boolean isListenerRegistered(JSAOnEventListener<DialogEvent> listener) {
            return compositeListener.isListenerRegistered(listener);
        }

        public boolean unregisterListener(JSAOnEventListener<DialogEvent> listener) {
            return compositeListener.unregisterListener(listener);
        }

        /**
         * Each handler has its own composite listener, so the negative and positive listeners stay
         * separate.
         */
        protected JSACompositeEventListener<DialogEvent> compositeListener = new JSACompositeEventListener<DialogEvent>();
        protected String action;
        protected Controller controller;
    }

    protected static class BuilderParams {
        protected String directory;
        protected String filename;
        protected View view;
        protected ClickHandler negativeHandler;
        protected ClickHandler positiveHandler;
    }

    public static class Builder extends AlertDialog.Builder {

        public Builder setNegativeListener(JSAOnEventListener<DialogEvent> listener) {
            // When the handler is null, the listener is silently not registered.
            if (params.negativeHandler != null) {
                params.negativeHandler.registerListener(listener);
            }
            return this;
        }

        public Builder setPositiveListener(JSAOnEventListener<DialogEvent> listener) {
            if (params.positiveHandler != null) {
                params.positiveHandler.registerListener(listener);
            }
            return this;
        }

        @Override
        public AlertDialog create() {
            // The dialog is created first so the Controller can look up its buttons.
            AlertDialog d = super.create();
            Controller c = new Controller(d, params);

            setNegativeListener(c);
            setPositiveListener(c);

            // Unlike the setters above, these lines do not null-check, so params and both handlers
            // must be set before create.
            params.negativeHandler.setController(c);
            params.positiveHandler.setController(c);

            return d;
        }

        protected Builder() {
            // The context passed to the superclass is null.
            super(null);
        }

        protected BuilderParams params;
    }

    public static class Controller implements TextWatcher, TextView.OnEditorActionListener, JSAOnEventListener {

        protected void updateState() {
            String edit = filenameEdit.getText().toString();
            // An empty name is invalid, but a name of only spaces counts as valid.
            boolean invalidFilename = edit == null || edit.equals("");
            boolean existsFile = JSAFileUtil.fileExists(params.directory, edit);
            // The file check runs even for an empty name, but the warning shows only for a
            // non-empty one; for example, "a.txt" shows it if that file exists in the directory,
            // and "b.txt" hides it if it does not.
            overwriteText.setVisibility(existsFile && !invalidFilename ? View.VISIBLE : View.GONE);
            Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            // getButton can return null before the dialog is shown, so the button state is only
            // set once the button exists.
            if (positiveButton != null) {
                positiveButton.setEnabled(!invalidFilename);
            }
        }

        public void handleEvent(DialogEvent event) {
            // Only "save" and "cancel" are acted on; any other action is ignored.
            if (event.getAction().equals("save")) {
                dismissDialog();
            } else if (event.getAction().equals("cancel")) {
                cancelDialog();
            }
        }

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Done acts like pressing the positive button: the event reaches handleEvent, which
            // dismisses the dialog. Returning false lets the default editor handling continue.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                params.positiveHandler.fire();
            }
            return false;
        }

        protected void dismissDialog() {
            dialog.dismiss();
        }

        protected void cancelDialog() {
            dialog.cancel();
        }

        public Controller(AlertDialog dialog, BuilderParams params) {
            this.dialog = dialog;
            this.params = params;

            this.overwriteText = (TextView) this.params.view.findViewById(R.id.overwrite_textview);
            this.filenameEdit = (EditText) this.params.view.findViewById(R.id.filename_edittext);

            // The watcher is added before setText, so the initial text already triggers
            // updateState, which then runs once more below.
            this.filenameEdit.addTextChangedListener(this);
            this.filenameEdit.setText(params.filename);
            this.filenameEdit.setOnEditorActionListener(this);

            updateState();
        }

        protected AlertDialog dialog;
        protected TextView overwriteText;
        protected EditText filenameEdit;
        protected BuilderParams params;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Every edit checks again for an empty name and an existing file.
            updateState();
        }

        @Override
        public void onEvent(JSAEvent event) {
            // The cast assumes only DialogEvents are delivered to this listener.
            handleEvent((DialogEvent)event);
        }
    }
}
