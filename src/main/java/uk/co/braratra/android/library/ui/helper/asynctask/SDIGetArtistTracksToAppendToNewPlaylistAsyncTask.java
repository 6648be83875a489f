package uk.co.braratra.android.library.ui.helper.asynctask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.AsyncTask;

import uk.co.braratra.android.library.SDIPlaylistHelper;
import uk.co.braratra.android.library.eo.SDITrack;

/**
 * This task retrieves all the tracks for a given artist so we can save
 * a new playlist of an artists mp3s.
 *
 */
public class SDIGetArtistTracksToAppendToNewPlaylistAsyncTask extends AsyncTask<Void, Void, Void> {

    Activity activity;
    long[] chosenTrackIds;
    String playlistName;
    long artistId;
    int errorResId;
    ProgressDialog savingPlaylistDialog;

    /**
     * Constructor.
     *
     * @param context The activity context.
     * @param name    The name for the playlist.
     * @param pdialog The dialog to show in the execution of the task.
     */
    public SDIGetArtistTracksToAppendToNewPlaylistAsyncTask(final Activity context, final String name, final int errorResId,
                                                            final ProgressDialog pdialog, final long new_id) {
        this.activity = context;
        this.playlistName = name;
        this.artistId = new_id;
        this.savingPlaylistDialog = pdialog;
        this.errorResId = errorResId;
    }

    /* (non-Javadoc)
     * @see android.os.AsyncTask#doInBackground(Params[])
     */
    @Override
    protected Void doInBackground(final Void... params) {
        Thread.currentThread().setName(this.getClass().getName());

        Cursor c = null;
        try {

            c = SDITrack.getTracksForArtist(artistId);

            // An artist with no tracks leaves chosenTrackIds null, and that null is passed on to
            // the playlist dialog.
            if (c.moveToFirst()) {
                chosenTrackIds = new long[c.getCount()];

                while (!c.isAfterLast()) {
                    // Use the cursor position as the index.
                    chosenTrackIds[c.getPosition()] = c.getLong(0);
                    c.moveToNext();
                }

            }

        } finally {
            // The cursor is always closed, even when reading it throws an exception.
            if (c != null && c.isClosed() == false) {
                c.close();
            }
        }

        return null;
    }

    /* (non-Javadoc)
     * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
     */
    @Override
    protected void onPostExecute(final Void result) {
        // Runs on the UI thread after the query, so the save dialog receives the complete id
        // array.
        SDIPlaylistHelper.showSaveNewPlaylistDialog(activity, playlistName, errorResId, savingPlaylistDialog, chosenTrackIds, null);

        super.onPostExecute(result);
    }

}
