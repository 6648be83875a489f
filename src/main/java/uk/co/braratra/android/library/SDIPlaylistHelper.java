/*
 * Shows a dialog that asks for a new playlist name, checks it, and saves the playlist in the
 * background, keeping the dialog open until the save reports back. showSaveNewPlaylistDialog
 * builds a SaveNewPlaylistDialogFragment whose arguments carry the caller's fragment tag and the
 * track ids. Its positive button validates the name and starts SDISavePlaylistAsyncTask with the
 * fragment as listener. NonDismissingDialog ignores ordinary dismiss calls, so the AlertDialog's
 * own button handling cannot close it; only performDismiss closes it. After creation the caller
 * fragment is found by its tag and notified if it implements PlaylistDialogListener.
 */
package uk.co.braratra.android.library;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.eo.SDIPlaylist;
import uk.co.braratra.android.library.ui.helper.SDISavePlaylistAsyncTask;

public class SDIPlaylistHelper {

    public static class SaveNewPlaylistDialogFragment extends DialogFragment implements PlaylistDialogListener {

        public static final String TAG = SaveNewPlaylistDialogFragment.class.getName();

        private static final String EXTRA_CALLER_TAG = "extra_caller_tag";
        /**
         * Despite its text, this key stores the track id array, not a playlist name.
         */
        private static final String EXTRA_TRACK_ITEMS = "extra_playlist_name";

        public static SaveNewPlaylistDialogFragment newInstance(String callerTag, long[] trackIds) {
            final SaveNewPlaylistDialogFragment fragment = new SaveNewPlaylistDialogFragment();
            final Bundle arguments = new Bundle();
            arguments.putString(EXTRA_CALLER_TAG, callerTag);
            // With null ids the key is simply absent, so onCreateDialog reads null and passes null
            // on to the save task.
            if (trackIds != null) {
                arguments.putLongArray(EXTRA_TRACK_ITEMS, trackIds);
            }
            fragment.setArguments(arguments);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // parse extras
            final long[] trackIds = getArguments().getLongArray(EXTRA_TRACK_ITEMS);

            // create the dialog
            final View createPlaylistView = LayoutInflater.from(getActivity()).inflate(R.layout.save_playqueue, null);
            final TextView errorTextView = (TextView) createPlaylistView.findViewById(R.id.error_textview);
            final EditText playlistNameEditText = (EditText) createPlaylistView.findViewById(R.id.playlist_name_edittext);

            // A dialog that ignores dismiss is used so a failed validation leaves it on screen
            // with the error text visible.
            final NonDismissingDialog dialog = new NonDismissingDialog(getActivity());
            dialog.setView(createPlaylistView);
            dialog.setTitle(R.string.add_new_playlist);

            // Cancel has to call performDismiss explicitly, because the plain dismiss the dialog
            // would normally issue is suppressed.
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ((NonDismissingDialog) getDialog()).performDismiss();
                }

            });

            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.add_new), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // Clears any earlier error so that each press is judged only on the current
                    // input.
                    errorTextView.setText(null);

                    // Trimming makes a name of only spaces count as empty.
                    final String playlistName = playlistNameEditText.getText().toString().trim();
                    if (TextUtils.isEmpty(playlistName)) {
                        errorTextView.setText(R.string.playlist_requires_a_name);
                        return;
                    }

                    // Any playlist returned for this name counts as a clash and blocks the save.
                    final SDIPlaylist playlist = SDIPlaylist.getPlaylistForName(playlistName);
                    if (playlist != null) {
                        errorTextView.setText(R.string.playlist_already_exists_with_this_name);
                        return;
                    }

                    // Passes this fragment as the listener argument; the dialog stays open until
                    // onPlaylistCreated calls performDismiss.
                    final SDISavePlaylistAsyncTask playlistAsyncTask = new SDISavePlaylistAsyncTask(playlistName, getActivity(), null, trackIds, SaveNewPlaylistDialogFragment.this);
                    playlistAsyncTask.execute();

                }

            });

            return dialog;

        }

        @Override
        public void onPlaylistCreated() {
            ((NonDismissingDialog) getDialog()).performDismiss();
            // If no fragment carries the stored tag, or it does not implement the listener, the
            // caller is not told.
            final FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            final String callerTag = getArguments().getString(EXTRA_CALLER_TAG);
            final Fragment caller = fragmentManager.findFragmentByTag(callerTag);
            if (caller instanceof PlaylistDialogListener) {
                ((PlaylistDialogListener) caller).onPlaylistCreated();
            }
        }

        /**
         * Adding tracks is not an outcome of this dialog, so the event is ignored here.
         */
        @Override
        public void onTracksAddedToPlaylist() {
            // do nothing
        }

    }

    public static class NonDismissingDialog extends AlertDialog {

        public NonDismissingDialog(Context context) {
            super(context);
        }

        public NonDismissingDialog(Context context, int themeResId) {
            super(context, themeResId);
        }

        public NonDismissingDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
            super(context, cancelable, cancelListener);
        }

        /**
         * Left empty so that AlertDialog button clicks cannot close the dialog on their own.
         */
        @Override
        public void dismiss() {
            // suppress any calls to original dismiss
        }

        /**
         * The only way to actually close the dialog.
         */
        public void performDismiss() {
            super.dismiss();
        }

    }

    public static interface PlaylistDialogListener {

        public void onPlaylistCreated();

        public void onTracksAddedToPlaylist();

    }

    public static void showSaveNewPlaylistDialog(FragmentActivity parent, String parentTag, long[] trackIds) {
        // Nothing is shown on an activity that is already finishing.
        if (parent.isFinishing()) {
            return;
        }
        final SaveNewPlaylistDialogFragment fragment = SaveNewPlaylistDialogFragment.newInstance(parentTag, trackIds);
        fragment.show(parent.getSupportFragmentManager(), SaveNewPlaylistDialogFragment.TAG);
    }

}
