/*
 * For every release in an adapter's cursor, queues the release's tracks with download state 0 for
 * download and adds its other tracks to the player's queue. It also starts playback if the player
 * is not playing. doInBackground walks the release cursor, opening and closing one track cursor
 * per release. Each track row goes to the download arrays when column 7 is 0 and to the play list
 * otherwise. onPreExecute and onPostExecute show and dismiss a progress dialog around this work.
 */
package uk.co.braratra.android.library.ui.helper.asynctask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.AsyncTask;
import android.widget.CursorAdapter;

import java.util.Vector;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.service.SDIDownloadService;
import uk.co.braratra.android.library.service.SDIPlayerService;

public class SDIQueueAllSongsForPlayFromReleasesAsyncTask extends AsyncTask<Void, Void, Void> {

    private CursorAdapter adapter;
    private SDIPlayerService playerService;
    private ProgressDialog progressDialog;
    private Activity activity;

    public SDIQueueAllSongsForPlayFromReleasesAsyncTask(CursorAdapter adapter, SDIPlayerService playerService, Activity activity, ProgressDialog progressDialog) {
        this.adapter = adapter;
        this.activity = activity;
        this.progressDialog = progressDialog;
        this.playerService = playerService;
    }

    @Override
    protected Void doInBackground(Void... params) {
        Thread.currentThread().setName("SDIQueueAllSongsForPlayFromReleasesAsyncTask");
        // The adapter's own cursor is moved by this loop and is left after its last row once the
        // task finishes.
        Cursor releases = adapter.getCursor();
        Cursor mTracks = null;
        if (releases.moveToFirst()) {
            while (!releases.isAfterLast()) {
                try {
                    // The flag is set once per release and never changed. It is passed to
                    // addTracksToQueue and also gates the play-queue step below.
                    boolean queueSongsForDownload = true;
                    // Column 0 of the release cursor supplies the release id.
                    mTracks = SDITrack.getTracksForRelease(releases.getLong(0));
                    if(mTracks.moveToFirst()) {
                        Vector<Long> releasePlayTrackIds = new Vector<Long>();
                        // Only the first i slots of these arrays are filled, one for each track
                        // with state 0, in cursor order.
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
                            else {
                                // remember the already downloaded track for the play queue
                                releasePlayTrackIds.add(mTracks.getLong(0));
                            }
                            mTracks.moveToNext();
                        }
                        // This runs once per release that has at least one track, as a single
                        // batch for that release.
                        SDIDownloadService.addTracksToQueue(trackIds, trackSdiIds, titles, versions, queueSongsForDownload, SDIApplication.getApplication().getDbHelper().getWritableDatabase());

                        // Each release's other tracks are appended separately, so the play queue
                        // follows release order, and cursor order within each release.
                        if(queueSongsForDownload && releasePlayTrackIds.size() != 0) {
                            // The Vector<Long> is unboxed into a long[] because the player's
                            // addTracksToQueue takes primitives.
                            long[] playTracks = new long[releasePlayTrackIds.size()];
                            for(int j=0; j<releasePlayTrackIds.size(); j++) {
                                playTracks[j] = releasePlayTrackIds.get(j);
                            }
                            // add all existing local tracks to the playqueue
                            playerService.addTracksToQueue(playTracks);
                            // start playing, if not already playing
                            if (!playerService.isPlaying()) {
                                playerService.startPlayer();
                            }
                        }
                    }
                } finally {
                    // The cursor is closed in finally for each release, so a failure on one
                    // release still closes its cursor before the exception ends the loop.
                    if(null != mTracks) {
                        if(!mTracks.isClosed()) {
                            mTracks.close();
                        }
                    }
                }
                releases.moveToNext();
            }
        }
        return null;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = ProgressDialog.show(activity, "", activity.getResources().getString(R.string.queueing_songs), true);
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onPostExecute(aVoid);
    }
}
