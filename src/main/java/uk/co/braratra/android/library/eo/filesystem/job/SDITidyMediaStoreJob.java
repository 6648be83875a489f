/*
 * Removes stale music entries from the Android media store: rows whose file path lies under a
 * given directory but whose file is gone. The job entry point resolves the download destination
 * directory and passes it to the static execute. That method collects the missing files by
 * querying the audio content table and checking each path on disk, then hands the list to the
 * media scanner helper for removal. The query cursor is opened and closed inside the collection
 * step.
 */
package uk.co.braratra.android.library.eo.filesystem.job;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.media.JSASimpleMediaScanner;
import nz.co.meldavia.android.runnable.JSAShowDebugToastRunnable;
import nz.co.meldavia.android.util.JSALogUtil;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.server.job.SDIDownloadTrackJob;

public class SDITidyMediaStoreJob extends JSABackgroundJob.SimpleBackgroundJob<Boolean> {

    @Override
    public Boolean execute(Context context, Bundle request, Handler progressHandler) throws Exception {
        // The request bundle and progress handler are not used; the folder comes solely from the
        // download job's destination directory.
        File destinationFolder = SDIDownloadTrackJob.getDestinationDirectory(context);
        return execute(context, destinationFolder);
    }

    public static boolean execute(Context context, File destinationFolder) {
        List<File> files = getMissingMediaStoreFolderEntries(context, destinationFolder);
        JSASimpleMediaScanner.removeFromMediaStore(context, files);
        // Returns true whenever the removal call returns normally.
        return true;
    }

    public static List<File> getMissingMediaStoreFolderEntries(Context context, File directory) {
        // collect media store entries whose files no longer exist
        List<File> missingFiles = new ArrayList<>();
        Cursor cursor = getMediaStoreFolderEntries(context, directory);
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String path = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
                File file = new File(path);
                // A row is kept only while the stream storage folder reports readable, so an
                // unreadable folder yields an empty list rather than every row.
                if (SDIApplication.getApplicationModel().isStreamStorageFolderReadable() && (!file.exists())) {
                    missingFiles.add(file);
                }
                cursor.moveToNext();
            }
        } finally {
            // Closed in finally so the cursor is released even if a column lookup or the
            // application model throws.
            cursor.close();
        }
        return missingFiles;
    }

    private static Cursor getMediaStoreFolderEntries(Context context, File directory) {
        ContentResolver contentResolver = context.getContentResolver();

        // Matches rows flagged as music whose path starts with the directory path; the trailing
        // percent sign in the bound argument makes LIKE a prefix match, which also covers files in
        // subfolders.
        String whereClause = new String(MediaStore.Audio.Media.IS_MUSIC + " != 0 AND " + MediaStore.Audio.Media.DATA + " LIKE ?");
        String[] ids = new String[]{directory.getAbsolutePath() + "%"};
        // Only the id and file path columns are read back, and the loop uses just the path.
        String[] projection = {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.DATA
        };

        return contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, whereClause, ids, null);
    }

    @Override
    public Boolean handleException(Context context, Bundle request, Exception e, Handler progressHandler) {
        SDIApplication.isDebugging();
        JSAShowDebugToastRunnable.show(context, "problem in " + getClass().getSimpleName(), Toast.LENGTH_LONG);
        JSALogUtil.e("problem in " + getClass().getSimpleName(), e, SDITidyMediaStoreJob.class);
        // Logs the failure and shows a debug toast, then returns null rather than a Boolean
        // result.
        return null;
    }
}
