/*
 * Builds a dialog that shows a title and a message, either directly through create or through the
 * nested DialogFragment, which stores the message as a fragment argument and rebuilds the dialog
 * from it in onCreateDialogInternal. The constructors are protected, so outside code goes through
 * the static create methods.
 */
package nz.co.meldavia.android.widget.dialog;

import android.content.Context;
import android.os.Bundle;

/**
 * A dialog showing a title and a text message, with the buttons of its {@link DialogConfigurator}.
 */
public class JSATextDialog extends JSADialog {

    protected JSATextDialog(final Context context) {
        super(context);
    }

    protected JSATextDialog(final Context context, final int theme) {
        super(context, theme);
    }

    /**
     * Only the one-argument constructor is called here, so a dialog made this way always uses the
     * context's default theme.
     */
    public static JSATextDialog create(final Context context, final String title, final CharSequence message) {
        final JSATextDialog dialog = new JSATextDialog(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        return dialog;
    }

    public static class DialogFragment extends JSADialog.DialogFragment<JSADialog.DialogConfigurator> {

        /**
         * The key is shared by create and onCreateDialogInternal. Both must use the same string,
         * or the lookup falls back to null and the dialog shows no message.
         */
        protected static final String ARGUMENT_MESSAGE = "message";

        public static DialogFragment create(final String title, final CharSequence message) {
            final DialogFragment fragment = new DialogFragment();
            fragment.putArgumentTitle(title);
            fragment.putArgumentCharSequence(ARGUMENT_MESSAGE, message);
            return fragment;
        }

        public static DialogFragment create(final String title, final CharSequence message,
                                            final JSADialog.DialogConfigurator dialogConfigurator) {
            final DialogFragment fragment = create(title, message);
            fragment.putArgumentDialogConfigurator(dialogConfigurator);
            return fragment;
        }

        public static DialogFragment create(final Context context, final int titleResourceId, final int messageResourceId,
                                            final JSADialog.DialogConfigurator dialogConfigurator) {
            // Both resources are resolved once, when the fragment is created. getText keeps any
            // styling in the message, while getString gives a plain title.
            return create(context.getString(titleResourceId), context.getText(messageResourceId), dialogConfigurator);
        }

        @Override
        protected JSADialog onCreateDialogInternal(final Bundle savedInstanceState) {
            final int theme = getArgumentTheme();
            // A theme of 0 takes the constructor without a theme; any other value is passed
            // through to the dialog.
            final JSATextDialog dialog = theme != 0 ? new JSATextDialog(getActivity(), theme) : new JSATextDialog(getActivity());
            // Only the message is applied here, and it is null when no message argument was
            // stored.
            dialog.setMessage(getArgumentCharSequence(ARGUMENT_MESSAGE, null));
            return dialog;
        }
    }
}
