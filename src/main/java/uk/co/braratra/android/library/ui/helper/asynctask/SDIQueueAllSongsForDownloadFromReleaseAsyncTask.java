/*
 * Queues every track of one release whose download state is 0 for download, then starts the
 * download service. onPreExecute shows a modal progress dialog on the UI thread. doInBackground
 * reads the release's tracks from a cursor, gathers the matching rows into four parallel arrays
 * and hands them to SDIDownloadService.addTracksToQueue in one call. onPostExecute then dismisses
 * the dialog, and the track cursor is closed in a finally block whether or not queueing throws.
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

public class SDIQueueAllSongsForDownloadFromReleaseAsyncTask extends AsyncTask<Void, Void, Void> {

    private ProgressDialog progressDialog;
    private long releaseId;
    private Activity activity;

    public SDIQueueAllSongsForDownloadFromReleaseAsyncTask(long releaseId, Activity activity) {
        this.releaseId = releaseId;
        this.activity = activity;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // The worker thread is named after this class so it can be told apart in thread dumps.
        Thread.currentThread().setName(getClass().getName());
        Cursor mTracks = null;
        try {
            mTracks = SDITrack.getTracksForRelease(releaseId);
            if (mTracks.moveToFirst()) {
                // The arrays are sized to all rows, but only the first i slots are filled, in
                // cursor order. For example, with 10 tracks of which 3 have a nonzero state, slots
                // 0 to 6 hold data and slots 7 to 9 keep their defaults.
                long trackIds[] = new long[mTracks.getCount()];
                long trackSdiIds[] = new long[mTracks.getCount()];
                String titles[] = new String[mTracks.getCount()];
                String versions[] = new String[mTracks.getCount()];
                int i = 0;
                while (!mTracks.isAfterLast()) {
                    // column 7 holds the download state
                    if (0 == mTracks.getLong(7)) {
                        // store info so that we can add this track to the queue in a batch later
                        trackIds[i] = mTracks.getLong(0);
                        trackSdiIds[i] = mTracks.getLong(1);
                        titles[i] = mTracks.getString(2);
                        versions[i] = mTracks.getString(mTracks.getColumnIndex("version"));
                        ++i;
                    }
                    mTracks.moveToNext();
                }
                // titles[0] is set only if at least one row had download state 0. When no row
                // qualifies, nothing is queued and the service is not started.
                if (titles[0] != null) {
                    // add all tracks to the queue in a batch
                    SDIDownloadService.addTracksToQueue(trackIds, trackSdiIds, titles, versions, false, SDIApplication.getApplication().getDbHelper().getWritableDatabase());
                    // start download service
                    Intent intent = new Intent(SDIApplication.getApplication().getApplicationContext(), SDIDownloadService.class);
                    SDIApplication.getApplication().getApplicationContext().startService(intent);
                }
            }
        } finally {
            if(null != mTracks) {
                if (!mTracks.isClosed()) {
                    mTracks.close();
                }
            }
        }
        return null;
    }

    @Override
    protected void onPreExecute() {
        // The indeterminate dialog has an empty title. It is kept in the field so onPostExecute
        // can dismiss it.
        progressDialog = ProgressDialog.show(activity, "", activity.getResources().getString(R.string.queueing_songs), true);
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        try {
            progressDialog.dismiss();
        } catch (IllegalArgumentException ex) {
            // the dialog may no longer be attached to a window
        }
    }
}
