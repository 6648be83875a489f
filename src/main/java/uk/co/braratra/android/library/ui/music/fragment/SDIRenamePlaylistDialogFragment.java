/*
 * Shows a dialog where the user edits a playlist's name and saves it through the data hub.
 * newInstance packs the current name and playlist id into the arguments and sets the calling
 * fragment as target. onCreate injects the data hub and opens the keyboard, and onCreateDialog
 * builds the form and wires its buttons. Saving runs the rename off the main thread and returns to
 * it to show errors. On success it broadcasts the change, passes the new name to the target
 * fragment and closes the dialog.
 */
package uk.co.braratra.android.library.ui.music.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import javax.inject.Inject;

import nz.co.braranex.android.util.JDHInjectUtil;
import nz.co.meldavia.android.broadcast.JSABroadcastSender;
import nz.co.meldavia.android.util.JSAKeyboardUtil;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIPlaylistHelper;
import uk.co.braratra.android.library.datahub.SDIDataHub;
import uk.co.braratra.android.library.datahub.SDIDatabaseHub;
import uk.co.braratra.android.library.eo.SDIPlaylist;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;

/**
 * {@link DialogFragment} that is shown when the user wants to rename a playlist
 */
public class SDIRenamePlaylistDialogFragment extends DialogFragment {

    /**
     * Argument keys written by newInstance and read back in onCreateDialog.
     */
    private static final String PLAYLIST_ID = "playlist_id_extra";
    private static final String CURRENT_NAME = "current_name_extra";

    public static final String RENAME_PLAYLIST_DIALOG = "RENAME_PLAYLIST_DIALOG";
    /**
     * Request code passed along with the target fragment in newInstance.
     */
    public static final int REQUEST_CODE = 100;

    private Long mPlaylistId;

    /**
     * playlistId must not be null, since putLong unboxes it. currentName may be null, in which
     * case the edit text starts without preset text.
     */
    public static SDIRenamePlaylistDialogFragment newInstance(String currentName, Long playlistId, Fragment targetFragment) {
        SDIRenamePlaylistDialogFragment returnValue = new SDIRenamePlaylistDialogFragment();
        Bundle args = new Bundle();
        args.putString(CURRENT_NAME, currentName);
        args.putLong(PLAYLIST_ID, playlistId);
        returnValue.setArguments(args);
        returnValue.setTargetFragment(targetFragment, REQUEST_CODE);
        return returnValue;
    }

    @Inject SDIDataHub mDataHub;

    //
    // LIFE CYCLE
    //

    @Override public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Injection runs here, before the positive button can be pressed, because the rename click
        // handler reads mDataHub.
        JDHInjectUtil.inject(getActivity(), this);

        // Need to show the keyboard
        JSAKeyboardUtil.showKeyboard(getActivity());
    }

    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Inflate the view
        final View view = LayoutInflater.from(getActivity()).inflate(R.layout.save_playqueue, null);

        final TextView errorTextView = (TextView) view.findViewById(R.id.error_textview);
        final EditText playlistNameEditText = (EditText) view.findViewById(R.id.playlist_name_edittext);

        // Set the current name
        if (getArguments().getString(CURRENT_NAME) != null) {
            playlistNameEditText.setText(getArguments().getString(CURRENT_NAME));
        }

        // getLong returns 0 if the id argument is absent.
        mPlaylistId = getArguments().getLong(PLAYLIST_ID);

        // Both buttons close the dialog by calling performDismiss on the current dialog. The
        // positive button calls it only after a successful rename.
        final SDIPlaylistHelper.NonDismissingDialog dialog = new SDIPlaylistHelper.NonDismissingDialog(getActivity());

        dialog.setView(view);
        dialog.setTitle(R.string.rename_playlist);

        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                ((SDIPlaylistHelper.NonDismissingDialog) getDialog()).performDismiss();
            }
        });
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.rename), new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                SDIAnalyticsUtil.trackEventPlaylistsRenamePlaylistTracksScreen();

                // Clear the error
                errorTextView.setText(null);

                // Get the current name
                String playlistName = playlistNameEditText.getText().toString().trim();
                // The name is trimmed first, so "  Road Trip " is saved as "Road Trip". A name of
                // only spaces counts as empty and shows the error without calling the data hub.
                if (TextUtils.isEmpty(playlistName)) {

                    errorTextView.setText(R.string.playlist_requires_a_name);
                } else {
                    // The rename runs on an io thread and its results are delivered on the main
                    // thread, since the callbacks change views.
                    mDataHub.renamePlaylist(mPlaylistId, playlistName)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Subscriber<SDIPlaylist>() {
                                @Override public void onCompleted() {
                                }

                                // Only the two known database exceptions set a message; any other
                                // error leaves the error text cleared and the dialog as it was.
                                @Override public void onError(Throwable e) {
                                    if (e instanceof SDIDatabaseHub.PlaylistExistsWithNameException) {
                                        errorTextView.setText(R.string.playlist_already_exists_with_this_name);
                                    }
                                    if (e instanceof SDIDatabaseHub.PlaylistDatabaseException) {
                                        errorTextView.setText(R.string.unexpected_problem);
                                    }
                                }

                                @Override public void onNext(SDIPlaylist sdiPlaylist) {

                                    // All OK!
                                    JSABroadcastSender.sendBroadcast(getActivity(), "playlist_renamed_by_user_in_database");
                                    // The name passed on comes from the returned playlist, not the
                                    // typed text. The target is told only if it implements
                                    // RenamePlaylistFragmentListener.
                                    if (getTargetFragment() instanceof RenamePlaylistFragmentListener) {
                                        ((RenamePlaylistFragmentListener) getTargetFragment()).setPlaylistName(sdiPlaylist.getName());
                                    }

                                    JSAKeyboardUtil.hideKeyboard(getActivity(), errorTextView);
                                    ((SDIPlaylistHelper.NonDismissingDialog) getDialog()).performDismiss();
                                }
                            });
                }
            }
        });

        return dialog;

    }

    /**
     * Implemented by the target fragment to receive the saved name.
     */
    public interface RenamePlaylistFragmentListener {
        void setPlaylistName(String playlistName);
    }
}
