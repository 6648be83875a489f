/*
 * Feeds files to the media scanner from a background job. A caller packs either one file or one
 * folder into a Bundle with a type tag. The job-level execute reads the tag back and, for a
 * folder, turns it into its direct children. The static execute maps the files to parallel path
 * and MIME-type arrays and starts one scan. Failures end in handleException, which reports the
 * error and returns null.
 */
package uk.co.braratra.android.library.eo.service.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import java.io.File;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.media.JSASimpleMediaScanner;
import nz.co.meldavia.android.runnable.JSAShowDebugToastRunnable;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSALogUtil;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.util.SDITrackUtil;

public final class SDIScanWithMediaScannerJob extends JSABackgroundJob.SimpleBackgroundJob<Void> {

    /**
     * These are the Bundle keys and the two type tags. The builders write them and execute reads
     * them, so both sides must use the same constants.
     */
    private static final String TYPE = "type";
    private static final String TYPE_FILE = "type_file";
    private static final String TYPE_FOLDER = "type_folder";
    private static final String FILE = "file";
    private static final String FOLDER = "folder";

    public static Bundle buildFileBundle(final File file) {
        final Bundle b = new Bundle();
        b.putString(TYPE, TYPE_FILE);
        b.putSerializable(FILE, file);
        return b;
    }

    public static Bundle buildFolderBundle(final File folder) {
        final Bundle b = new Bundle();
        b.putString(TYPE, TYPE_FOLDER);
        b.putSerializable(FOLDER, folder);
        return b;
    }

    @Override
    public Void execute(final Context context, final Bundle inputData, final Handler outputHandler, final JSAStoppableProcess optionalStoppableProcess) throws Exception {
        // Any tag other than the file tag is treated as a folder, so a bundle from
        // buildFolderBundle reaches the else branch.
        if (inputData.getString(TYPE).equals(TYPE_FILE)) {
            final File file = (File)inputData.getSerializable(FILE);
            execute(context, new File[]{ file });
        } else {
            final File folder = (File)inputData.getSerializable(FOLDER);
            // listFiles gives only the folder's direct entries, with subfolders included as
            // entries. It returns null when the path is not a readable directory, and the static
            // execute turns that into an exception.
            execute(context, folder.listFiles());
        }
        return null;
    }

    public static void execute(final Context context, final File[] files) throws Exception {
        // A null array is rejected here, so the failure reaches handleException instead of the
        // scanner.
        if (files == null) {
            throw new IllegalArgumentException();
        }
        final String[] paths = JSAArrayUtil.mapToArray(files, new JSAArrayUtil.MapFunction<File, String>() {
            @Override
            public String map(final File in) {
                return in.getAbsolutePath();
            }
        }, String.class);
        // Both arrays are built from the same files in the same order, so index i of paths and
        // mimeTypes describes one file. For a single file /music/a.mp3, each array has exactly one
        // entry.
        final String[] mimeTypes = JSAArrayUtil.mapToArray(files, new JSAArrayUtil.MapFunction<File, String>() {
            @Override
            public String map(final File in) {
                return SDITrackUtil.getMimeType(in);
            }
        }, String.class);
        new JSASimpleMediaScanner(null, context, paths, mimeTypes).scan();
    }

    @Override
    public Void handleException(final Context context, final Bundle inputData, final Exception exception, final Handler outputHandler) {
        final boolean isDebugging = SDIApplication.isDebugging();
        JSAShowDebugToastRunnable.show(context, "error in " + this.getClass().getSimpleName(), Toast.LENGTH_LONG);
        // The toast above is shown either way; the exception itself is logged only while the
        // application is debugging.
        if (isDebugging) {
            JSALogUtil.e("error in " + this.getClass().getSimpleName(), exception);
        }
        return null;
    }

}
