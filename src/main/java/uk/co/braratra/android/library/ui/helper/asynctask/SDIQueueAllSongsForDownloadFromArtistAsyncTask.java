/*
 * Queues an artist's locally stored tracks for download on a background thread while a progress
 * dialog is shown. onPreExecute shows the dialog. doInBackground reads the artist's tracks, keeps
 * those whose column at index 7 is zero, hands their ids, titles and versions to the download
 * service queue and starts the service. onPostExecute dismisses the dialog.
 */
package uk.co.braratra.android.library.ui.helper.asynctask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.service.SDIDownloadService;

/**
 * This task queues all the tracks of an
 * artist for download.
 *
 */
public class SDIQueueAllSongsForDownloadFromArtistAsyncTask extends AsyncTask<Void, Void, Void> {

    private long artistId;
    private Activity activity;
    /**
     * Replaced in onPreExecute by the dialog shown there; the dialog passed to the constructor is
     * not the one displayed.
     */
    private ProgressDialog progressDialog;

    /**
     * Constructor.
     *
     * @param artistId       The artist ID of the artist to download.
     * @param activity       The activity context.
     * @param progressDialog The progress dialog to show while the songs download.
     */
    public SDIQueueAllSongsForDownloadFromArtistAsyncTask(final long artistId, final Activity activity, final ProgressDialog progressDialog) {
        this.artistId = artistId;
        this.activity = activity;
        this.progressDialog = progressDialog;
    }

    /* (non-Javadoc)
     * @see android.os.AsyncTask#doInBackground(Params[])
     */
    @Override
    protected Void doInBackground(final Void... params) {
        Thread.currentThread().setName(this.getClass().getName());

        Cursor mTracks = null;
        try {

            mTracks = SDITrack.getTracksForArtist(artistId);

            // An artist with no tracks creates no arrays and queues nothing.
            if (mTracks.moveToFirst()) {

                // Arrays are sized for every row, but only the first i slots are filled, because
                // rows failing the column 7 test are skipped.
                final long[] trackIds = new long[mTracks.getCount()];
                final long[] trackSdiIds = new long[mTracks.getCount()];
                final String[] titles = new String[mTracks.getCount()];
                final String[] versions = new String[mTracks.getCount()];
                int i = 0;

                while (!mTracks.isAfterLast()) {
                    // Only take tracks whose value in column 7 is zero.
                    if (0l == mTracks.getLong(7)) {
                        trackIds[i] = mTracks.getLong(0);
                        trackSdiIds[i] = mTracks.getLong(1);
                        titles[i] = mTracks.getString(2);
                        // Version is read by column name, while the other fields use fixed
                        // positions 0, 1 and 2.
                        versions[i] = mTracks.getString(mTracks.getColumnIndex("version"));
                        i++;
                    }
                    mTracks.moveToNext();
                }

                // titles[0] stays null when no row passed the filter; for example, five rows that
                // are all non-zero at index 7 queue nothing and start no service.
                if (titles[0] != null) {

                    SDIDownloadService.addTracksToQueue(trackIds, trackSdiIds, titles, versions, false,
                            SDIApplication.getApplication().getDbHelper().getWritableDatabase());
                    // Start download service if it's not running.
                    final Intent intent = new Intent(SDIApplication.getApplication().getApplicationContext(), SDIDownloadService.class);
                    // Calling startService on a service that is already running delivers the
                    // intent to it again rather than starting a second instance.
                    SDIApplication.getApplication().getApplicationContext().startService(intent);

                }

            }

        } finally {
            // Closing in finally releases the cursor even if queueing throws.
            if (mTracks != null && mTracks.isClosed() == false) {
                mTracks.close();
            }
        }

        return null;
    }

    /* (non-Javadoc)
     * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
     */
    @Override
    protected void onPostExecute(final Void result) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        super.onPostExecute(result);
    }

    /* (non-Javadoc)
     * @see android.os.AsyncTask#onPreExecute()
     */
    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground and shows an indeterminate dialog with an
        // empty title.
        progressDialog = ProgressDialog.show(activity, "", activity.getResources().getString(R.string.queueing_songs), true);

        super.onPreExecute();
    }

}
