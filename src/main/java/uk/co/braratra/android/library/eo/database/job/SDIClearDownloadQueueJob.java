/*
 * Empties the user-download queue as a background job. execute deletes every download row whose
 * source is USER_DOWNLOAD, enables the downloader and sends both queue-modified broadcasts. The
 * extras bundle is not read, so any bundle, including an empty one, runs the same way.
 */
package uk.co.braratra.android.library.eo.database.job;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.broadcast.JSABroadcastSender;
import nz.co.meldavia.android.runnable.JSAShowDebugToastRunnable;
import nz.co.meldavia.android.util.JSALogUtil;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDIDownloadTrack;

public class SDIClearDownloadQueueJob extends JSABackgroundJob.SimpleBackgroundJob<Boolean> {

    @Override
    public Boolean execute(Context context, Bundle extras, Handler handler) throws Exception {
        SQLiteDatabase db = SDIApplication.getDbHelper().getWritableDatabase();
        // Rows from other download sources stay in the table, and the rows are deleted regardless
        // of their download state.
        SDIDownloadTrack.deleteAll(db, new SDIDownloadTrack.DownloadSource[]{
                SDIDownloadTrack.DownloadSource.USER_DOWNLOAD,
        });
        SDIApplication.getDownloader().setEnabled(true);
        // Both broadcasts are sent on every run, even when no rows matched.
        JSABroadcastSender.sendBroadcast(context, "download_queue_modified");
        JSABroadcastSender.sendBroadcast(context, "uk.co.braratra.android.library.service.DOWNLOAD_ACTION_QUEUE_MODIFIED");
        return true;
    }

    /**
     * Shows a debug toast and logs the exception, then returns null instead of true.
     */
    @Override
    public Boolean handleException(Context context, Bundle extras, Exception exception, Handler handler) {
        SDIApplication.isDebugging();
        JSAShowDebugToastRunnable.show(context, "error in " + getClass().getSimpleName(), Toast.LENGTH_LONG);
        JSALogUtil.e("error in " + getClass().getSimpleName(), exception, SDIClearDownloadQueueJob.class);
        return null;
    }
}
