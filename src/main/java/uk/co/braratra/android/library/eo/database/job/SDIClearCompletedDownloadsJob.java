/*
 * Deletes completed download rows for a chosen set of download sources as a background job.
 * buildBundle writes the sources into the bundle as a single string. execute parses that string
 * back into enum values and deletes the matching completed rows from the writable database. This
 * job sends no broadcast and does not touch the downloader.
 */
package uk.co.braratra.android.library.eo.database.job;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.runnable.JSAShowDebugToastRunnable;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSAStringUtil;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDIDownloadTrack;

/**
 * Background job that returns true after the delete and returns null through handleException on
 * failure.
 */
public class SDIClearCompletedDownloadsJob extends JSABackgroundJob.SimpleBackgroundJob<Boolean> {
    private static final String DOWNLOAD_SOURCES = "download_sources";

    /**
     * A null array is rejected here. An empty array is still encoded and passed through to
     * deleteCompleted.
     */
    public static Bundle buildBundle(SDIDownloadTrack.DownloadSource[] downloadSources) {
        if (downloadSources == null) {
            throw new IllegalArgumentException();
        }
        Bundle ret = new Bundle();
        ret.putString(DOWNLOAD_SOURCES, JSAStringUtil.enumArrayToString(downloadSources));
        return ret;
    }

    @Override
    public Boolean execute(Context context, Bundle extras, Handler handler) throws Exception {
        String downloadSourceString = extras.getString(DOWNLOAD_SOURCES);
        // The default passed for unparseable or missing input is null, so a bundle not built by
        // buildBundle ends in the exception below and reaches handleException.
        SDIDownloadTrack.DownloadSource[] downloadSources = JSAStringUtil.stringToEnumArray(downloadSourceString, null, SDIDownloadTrack.DownloadSource.class);
        if (downloadSources == null) {
            throw new IllegalArgumentException();
        }
        SQLiteDatabase db = SDIApplication.getDbHelper().getWritableDatabase();
        SDIDownloadTrack.deleteCompleted(db, downloadSources);
        return true;
    }

    /**
     * Shows a debug toast and logs the exception, then returns null as the job result.
     */
    @Override
    public Boolean handleException(Context context, Bundle extras, Exception exception, Handler handler) {
        SDIApplication.isDebugging();
        JSAShowDebugToastRunnable.show(context, "error in " + getClass().getSimpleName(), Toast.LENGTH_LONG);
        JSALogUtil.e("error in " + getClass().getSimpleName(), exception, SDIClearCompletedDownloadsJob.class);
        return null;
    }
}
