package uk.co.braratra.android.library.ui.helper.asynctask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.AsyncTask;

import uk.co.braratra.android.library.SDIPlaylistHelper;
import uk.co.braratra.android.library.eo.SDITrack;

/**
 * This task gets the track ids for a particular album.
 *
 */
public class SDIGetReleaseTracksToAppendToNewPlaylistAsyncTask extends AsyncTask<Void, Void, Void> {

    Activity activity;
    long[] chosenTrackIds;
    String playlistName;
    long releaseId;
    int errorResId;
    ProgressDialog savingPlaylistDialog;

    /**
     * Constructor.
     *
     * @param context     The activity context.
     * @param name        The name of the playlist.
     * @param pdialog     The dialog to show in the creation of the playlist.
     * @param errorResId  Error message if the playlist fails to be created.
     * @param new_release The release ID for which to get tracks for the playlist.
     */
    public SDIGetReleaseTracksToAppendToNewPlaylistAsyncTask(final Activity context, final String name, final int errorResId,
                                                             final ProgressDialog pdialog, final long new_release) {
        this.activity = context;
        this.playlistName = name;
        this.releaseId = new_release;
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

            c = SDITrack.getTracksForRelease(releaseId);

            // A release with no tracks leaves chosenTrackIds null, and that null is what the
            // dialog receives.
            if (c.moveToFirst()) {
                // Get the track IDs and add them to an array.
                chosenTrackIds = new long[c.getCount()];
                while (!c.isAfterLast()) {
                    // Use cursor position as index.
                    chosenTrackIds[c.getPosition()] = c.getLong(0);
                    c.moveToNext();
                }

            }

        } finally {
            // The cursor is closed in finally so an exception part way through the loop does not
            // leak it.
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
        // Same hand-off as the artist variant, but with the ids of a single release.
        SDIPlaylistHelper.showSaveNewPlaylistDialog(activity, playlistName, errorResId, savingPlaylistDialog, chosenTrackIds, null);

        super.onPostExecute(result);
    }

}
