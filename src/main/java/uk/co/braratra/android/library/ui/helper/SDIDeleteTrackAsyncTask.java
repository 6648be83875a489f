package uk.co.braratra.android.library.ui.helper;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.File;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDITrackHelper;
import uk.co.braratra.android.library.eo.SDIArtist;
import uk.co.braratra.android.library.eo.SDIDownloadTrack;
import uk.co.braratra.android.library.eo.SDIRelease;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.eo.SDITrackArtist;

/**
 * An AsyncTask for updating track download date in db and delete track file
 */
public class SDIDeleteTrackAsyncTask extends AsyncTask<Void, Void, Integer> {
    Activity activity;
    long mChosenTrackId;
    long mChosenTrackSdiId;
    String mChosenTrackTitle;
    int mChosenTrackType;


    /**
     * The default constructor
     *
     * @param activity         activity used for resources and broadcasts
     * @param chosenTrackTitle chosen track title
     * @param chosenTrackId    id of chosen track
     * @param chosenTrackSdiId sdi id of chosen track
     * @param chosenTrackType  type of chosen track
     */
    public SDIDeleteTrackAsyncTask(Activity activity, String chosenTrackTitle, long chosenTrackId, long chosenTrackSdiId, int chosenTrackType) {
        this.activity = activity;
        mChosenTrackId = chosenTrackId;
        mChosenTrackSdiId = chosenTrackSdiId;
        mChosenTrackTitle = chosenTrackTitle;
        mChosenTrackType = chosenTrackType;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        // The thread is named after this task so it can be identified in thread dumps.
        Thread.currentThread().setName(SDIDeleteTrackAsyncTask.class.getSimpleName());
        SQLiteDatabase helper = SDIApplication.getApplication().getDbHelper().getWritableDatabase();
        String chosenTrackfile = SDITrackHelper.getTrackFilename(this.activity, this.mChosenTrackTitle, this.mChosenTrackId, this.mChosenTrackSdiId, this.mChosenTrackType);
        if (chosenTrackfile != null) {
            File f = new File(chosenTrackfile);
            if (f.exists()) {
                // Now flag the release as no longer downloaded.
                SDIRelease r = SDIRelease.getById(SDITrack.getById(this.mChosenTrackId).getReleaseId());
                r.setIsDownloadedFlag(0);
                // The release, artist and track updates share one transaction, so an
                // SQLiteException rolls all of them back together.
                helper.beginTransaction();
                try {
                    r.updateInNewThread(helper);
                    Cursor artists = null;
                    try {
                        // Also flag each linked artist as no longer
                        // downloaded.
                        artists = SDITrackArtist.getArtistsForTrack(this.mChosenTrackId);
                        if (artists != null && artists.getCount() != 0) {
                            artists.moveToFirst();
                            while (!artists.isAfterLast()) {
                                SDIArtist a = SDIArtist.getById(artists.getLong(0));
                                a.setIsDownloadedFlag(0);
                                a.updateInNewThread(helper);
                                artists.moveToNext();
                            }
                        }
                    } finally {
                        if (artists != null && !artists.isClosed()) {
                            artists.close();
                        }
                    }
                    // Also flag the track as no longer downloaded.
                    SDITrack t = SDITrack.getById(this.mChosenTrackId);
                    t.setDownloadDate(0);
                    t.updateInNewThread(helper);

                    // Delete the file.
                    f.delete();
                    helper.setTransactionSuccessful();
                } catch (SQLiteException sqle) {
                    // Toasts must be shown from the UI thread.
                    this.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, activity.getResources().getString(R.string.delete_failed_try_again), Toast.LENGTH_SHORT).show();
                        }
                    });
                } finally {
                    helper.endTransaction();
                }
            }

            // This runs whether or not the file existed, so a track still queued with no file yet
            // is taken out of the queue.
            final SDIDownloadTrack downloadTrack = SDIDownloadTrack.getDownloadTrackForSdiId(this.mChosenTrackSdiId);
            if (downloadTrack != null) {
                SDIDownloadTrack.delete(downloadTrack.getTrackId(), helper);
                // The queue-modified broadcast is sent only when a queue entry was actually
                // removed.
                Intent intent = new Intent("uk.co.braratra.android.library.service.DOWNLOAD_ACTION_QUEUE_MODIFIED");
                this.activity.sendBroadcast(intent);
            }

            // Send a broadcast so that the UI can update.
            Intent iAction = new Intent("uk.co.braratra.android.library.service.LOCKER_ACTION_PAGE_PROCESSED");
            this.activity.sendBroadcast(iAction);
        } else {
            // Flag the track as no longer downloaded.
            SDITrack t = SDITrack.getById(this.mChosenTrackId);
            t.setDownloadDate(0);
            t.updateInNewThread(SDIApplication.getApplication().getDbHelper().getWritableDatabase());
        }

        return null;
    }


}
