/*
 * Creates a fragment whose title and message live in its arguments and whose cancelability is set
 * on the fragment. onCreateDialogInternal builds a ProgressDialog from the stored message. That
 * dialog's onCreate lays out a spinner beside the message text and sets the layout as its view
 * before the superclass's onCreate runs.
 */
package nz.co.meldavia.android.widget.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A dialog fragment showing a title, a message and an indeterminate progress indicator, without buttons.
 */
public class JSAProgressDialogFragment extends JSADialog.DialogFragment<JSADialog.DialogConfigurator> {

    protected static final String ARGUMENT_MESSAGE = "message";

    public static JSAProgressDialogFragment create(final String title, final String message, final boolean cancelable) {
        final JSAProgressDialogFragment fragment = new JSAProgressDialogFragment();
        fragment.putArgumentTitle(title);
        fragment.putArgumentString(ARGUMENT_MESSAGE, message);
        // Cancelability is kept on the fragment, not in the arguments.
        fragment.setCancelable(cancelable);
        return fragment;
    }

    @Override
    protected JSADialog onCreateDialogInternal(final Bundle savedInstanceState) {
        return new ProgressDialog(getActivity(), getArgumentString(ARGUMENT_MESSAGE, null));
    }

    protected static class ProgressDialog extends JSADialog {

        private final String mMessage;

        protected ProgressDialog(final Context context, final String message) {
            super(context, true, null, new JSADialog.DialogConfigurator() {
                // The configurator declares a serialVersionUID, so it is meant to be serialized.
                private static final long serialVersionUID = 1L;

                // This configurator adds nothing, which leaves the dialog with no buttons.
                @Override
                public void configure(final JSADialog dialog) {
                    // no buttons
                }
            });
            mMessage = message;
        }

        @Override
        protected void onCreate(final Bundle savedInstanceState) {
            final Context context = getContext();
            // Converts 16 dp to pixels: density 2.0 gives 32 and density 1.5 gives 24.
            final int padding = Math.round(16 * context.getResources().getDisplayMetrics().density);
            final LinearLayout layout = new LinearLayout(context);
            // A LinearLayout is horizontal by default, so the message sits right of the spinner,
            // and this gravity centres both vertically.
            layout.setGravity(Gravity.CENTER_VERTICAL);
            layout.setPadding(padding, padding, padding, padding);
            layout.addView(new ProgressBar(context));
            final TextView messageView = new TextView(context);
            // Left padding only, to separate the text from the spinner.
            messageView.setPadding(padding, 0, 0, 0);
            messageView.setText(mMessage);
            layout.addView(messageView);
            // The layout is set as the dialog's view before the superclass's onCreate runs, the
            // same order as in the single-choice dialog.
            setView(layout);
            super.onCreate(savedInstanceState);
        }
    }
}
