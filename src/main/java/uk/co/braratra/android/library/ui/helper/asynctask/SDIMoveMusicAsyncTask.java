/*
 * Moves every regular file directly inside a source directory into a target directory on a
 * background thread, and moves them back if any file fails. performMove runs a fixed chain of
 * checks (same directory, readable source, writable or creatable target, missing or empty source)
 * and, across file systems, a free-space check before relocating files one by one. Each file goes
 * through a relocation listener that can veto it and publishes progress, and after each move the
 * media scanner is told about both paths. Subclasses receive the file count, per-file ticks and a
 * success callback, and the result carries a code that maps to a message string.
 */
package uk.co.braratra.android.library.ui.helper.asynctask;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.media.JSASimpleMediaScanner;
import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSAFileUtil;
import nz.co.meldavia.android.util.JSAFilterUtil;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.util.SDITrackUtil;

public abstract class SDIMoveMusicAsyncTask extends AsyncTask<Void, String, SDIMoveMusicAsyncTask.MoveTracksResult> {

    private final File sourceDirectory;
    private final File targetDirectory;
    private final Context context;
    /**
     * Optional caller listener asked before and after each forward move; when null, every file is
     * let through.
     */
    private OnFileRelocationListener listener;

    public SDIMoveMusicAsyncTask(Context context, File sourceDirectory, File targetDirectory) {
        this(context, sourceDirectory, targetDirectory, null);
    }

    public SDIMoveMusicAsyncTask(Context context, File sourceDirectory, File targetDirectory, OnFileRelocationListener listener) {
        this.context = context;
        this.sourceDirectory = sourceDirectory;
        this.targetDirectory = targetDirectory;
        this.listener = listener;
    }

    @Override
    protected MoveTracksResult doInBackground(Void... params) {
        // Names the worker thread after the concrete subclass.
        Thread.currentThread().setName(getClass().getSimpleName());

        MoveTracksResult result = performMove();
        if (result.code.equals(MoveTracksResultCode.SUCCESS)) {
            // This runs on the worker thread before onPostExecute, so subclasses get it off the UI
            // thread.
            onMoveSucceeded(sourceDirectory, targetDirectory);
        }

        return result;
    }

    private MoveTracksResult performMove() {
        MoveTracksResult result;

        // Check source and target are not identical
        if (JSAFileUtil.isSameFile(sourceDirectory, targetDirectory, true)) {
            result = new MoveTracksResult(MoveTracksResultCode.FAILURE_SOURCE_AND_DESTINATION_IDENTICAL);
        }

        // Check source exists and is readable
        else if (sourceDirectory.exists() && !sourceDirectory.canRead()) {
            result = new MoveTracksResult(MoveTracksResultCode.FAILURE_CANNOT_READ_SOURCE);
        }

        // Check target exists and is writable, or can be created
        else if (!targetDirectory.exists() && (!targetDirectory.mkdirs())) {
            result = new MoveTracksResult(MoveTracksResultCode.FAILURE_CANNOT_WRITE_DESTINATION);
        } else if (!targetDirectory.canWrite()) {
            result = new MoveTracksResult(MoveTracksResultCode.FAILURE_CANNOT_WRITE_DESTINATION);
        }

        // Check if source directory exists; if it doesn't, we don't have any files to move, so everything is fine
        else if (!sourceDirectory.exists()) {
            result = new MoveTracksResult(MoveTracksResultCode.SUCCESS);
        }

        // No files to move
        else if (sourceDirectory.list().length == 0) {
            result = new MoveTracksResult(MoveTracksResultCode.SUCCESS);
        }

        else {
            // Subdirectories are counted here but skipped when moving; for example, 5 entries
            // including 1 folder report 5 but give at most 4 ticks.
            int inTotal = sourceDirectory.list().length;

            boolean moved;
            try {
                // moved holds whether both directories share a file system, and the space check is
                // made only when they do not; an IOException ends the move as FAILURE_UNKNOWN with
                // no file attached.
                moved = JSAFileUtil.isSameFileSystem(sourceDirectory, targetDirectory);
            } catch (IOException e) {
                return new MoveTracksResult(MoveTracksResultCode.FAILURE_UNKNOWN);
            }
            if (!moved) {

                // Check available space on target
                long requiredSpace = JSAFileUtil.getDirectorySize(sourceDirectory);
                long availableSpace = JSAFileUtil.getAvailableSpace(targetDirectory);
                if (availableSpace < requiredSpace) {
                    // The shortfall is reported; for example, 700 bytes needed with 500 free gives
                    // spaceRequired 200.
                    return new MoveTracksResult(MoveTracksResultCode.FAILURE_INSUFFICIENT_SPACE, requiredSpace - availableSpace);
                }
            }

            // Relocate folder, stopping and rolling back if we get any problems
            onFilesCounted(inTotal);
            // stopOnFailure is true, so the first failed move or veto ends the loop and leaves the
            // remaining files in the source.
            RelocateFilesResult relocateFilesResult = relocateFiles(sourceDirectory, targetDirectory, true, new OnMediaScannerFileRelocationListener(context) {
                @Override
                public boolean onBeforeRelocate(File sourceFile, File targetFile) {
                    boolean result = false;
                    OnFileRelocationListener listener = SDIMoveMusicAsyncTask.this.listener;
                    // Progress and a tick happen before the file is moved, so a move that then
                    // fails has already been counted.
                    if (listener == null || listener.onBeforeRelocate(sourceFile, targetFile)) {
                        publishProgress(sourceFile.getName());
                        onTrackMoved(1);
                        result = true;
                    }
                    return result;
                }

                @Override
                public boolean onAfterRelocate(File sourceFile, File targetFile) {
                    OnFileRelocationListener listener = SDIMoveMusicAsyncTask.this.listener;
                    // The caller listener runs first and the media scan only if it agrees; a false
                    // from either stops the loop with this file already moved, and the rollback
                    // returns it.
                    return (listener == null || listener.onAfterRelocate(sourceFile, targetFile)) && super.onAfterRelocate(sourceFile, targetFile);
                }
            });

            // Failed, need to rollback
            if (relocateFilesResult.getFailedFile() != null) {
                // Each moved file's target path (the second item of the pair) goes back to the
                // source with stopOnFailure false, so one failed return does not stop the rest,
                // and the bare media-scan listener means no progress or caller callbacks fire.
                relocateFileList(JSAArrayUtil.map(relocateFilesResult.getRelocatedFiles(), new JSAFilterUtil.SecondTupleItemMapFunction()), sourceDirectory, false, new OnMediaScannerFileRelocationListener(context));
                // The target is removed only when empty, so a directory that held other files
                // stays.
                if (targetDirectory.exists() && targetDirectory.list().length == 0) {
                    targetDirectory.delete();
                }
                // A veto from either listener is reported the same way as a failed move, with that
                // file attached.
                result = new MoveTracksResult(MoveTracksResultCode.FAILURE_UNKNOWN, relocateFilesResult.getFailedFile());
            } else {
                // An emptied source is removed; one still holding subdirectories stays.
                if (sourceDirectory.exists() && sourceDirectory.list().length == 0) {
                    sourceDirectory.delete();
                }
                result = new MoveTracksResult(MoveTracksResultCode.SUCCESS);
            }
        }

        return result;
    }

    /**
     * Called once on the worker thread with the entry count, before any file moves.
     */
    public abstract void onFilesCounted(int inTotal);

    /**
     * Called with 1 for each file, from onBeforeRelocate, once the caller listener has agreed.
     */
    public abstract void onTrackMoved(int number);

    public abstract void onMoveSucceeded(File source, File destination);

    private RelocateFilesResult relocateFiles(File sourceDirectory, File targetDirectory, boolean stopOnFailure, OnFileRelocationListener listener) {
        // Only entries directly inside the source are taken; subdirectories are not descended
        // into.
        return relocateFileList(JSAArrayUtil.asList(sourceDirectory.listFiles()), targetDirectory, stopOnFailure, listener);
    }

    /**
     * Moves each regular file into targetDirectory under the same name and collects (source,
     * target) pairs for those moved; a listener veto, or a failed move when stopOnFailure is set,
     * stops the loop and records that file as failed.
     */
    private RelocateFilesResult relocateFileList(List<File> files, File targetDirectory, boolean stopOnFailure, OnFileRelocationListener listener) {
        List<JSATuple<File, File>> relocatedFiles = new ArrayList<JSATuple<File, File>>();

        RelocateFilesResult result = null;

        for (File sourceFile : files) {
            if (sourceFile.isFile()) {
                File targetFile = new File(targetDirectory, sourceFile.getName());

                // Return if we don't get the go ahead from the listener
                if (listener != null && !listener.onBeforeRelocate(sourceFile, targetFile)) {
                    result = new RelocateFilesResult(relocatedFiles, sourceFile);
                    break;
                }

                boolean moved = JSAFileUtil.moveFile(sourceFile, targetFile);
                // Without stopOnFailure a failed move is skipped: it is neither recorded as moved
                // nor named as failed.
                if (!moved && stopOnFailure) {
                    result = new RelocateFilesResult(relocatedFiles, sourceFile);
                    break;
                }
                if (moved) {
                    relocatedFiles.add(new JSATuple<File, File>(sourceFile, targetFile));

                    // Return if we don't get the go ahead from the listener
                    if (listener != null && !listener.onAfterRelocate(sourceFile, targetFile)) {
                        result = new RelocateFilesResult(relocatedFiles, sourceFile);
                        break;
                    }
                }
            }
        }

        // No break happened, so the result has no failed file, which performMove reads as success.
        if (result == null) {
            result = new RelocateFilesResult(relocatedFiles);
        }

        return result;
    }

    /**
     * file is set only for FAILURE_UNKNOWN after relocation and spaceRequired only for
     * FAILURE_INSUFFICIENT_SPACE; otherwise they hold null and -1.
     */
    public static final class MoveTracksResult {
        private final MoveTracksResultCode code;
        private final File file;
        private final long spaceRequired;
        private MoveTracksResult(MoveTracksResultCode resultCode) {
            code = resultCode;
            file = null;
            spaceRequired = -1;
        }
        private MoveTracksResult(MoveTracksResultCode resultCode, File file) {
            code = resultCode;
            this.file = file;
            spaceRequired = -1;
        }
        private MoveTracksResult(MoveTracksResultCode resultCode, long spaceRequired) {
            code = resultCode;
            file = null;
            this.spaceRequired = spaceRequired;
        }

        public MoveTracksResultCode getCode() {
            return code;
        }

        public File getFile() {
            return file;
        }

        public long getSpaceRequired() {
            return spaceRequired;
        }
    }

    public enum MoveTracksResultCode {
        /**
         * SUCCESS maps to 0 instead of a string resource, so it has no message to show.
         */
        SUCCESS(0),
        FAILURE_SOURCE_AND_DESTINATION_IDENTICAL(R.string.source_and_target_directory_identical),
        FAILURE_CANNOT_READ_SOURCE(R.string.cannot_read_source_directory),
        FAILURE_CANNOT_WRITE_DESTINATION(R.string.cannot_write_target_directory),
        FAILURE_INSUFFICIENT_SPACE(R.string.insufficient_available_space),
        FAILURE_UNKNOWN(R.string.unexpected_error_while_moving);

        private final int mStringResourceId;

        MoveTracksResultCode(int stringResourceId) {
            mStringResourceId = stringResourceId;
        }

        public int getStringResourceId() {
            return mStringResourceId;
        }
    }

    /**
     * Returning false from either method stops the loop; onBeforeRelocate runs before a file is
     * moved, and onAfterRelocate runs only after a successful move.
     */
    public interface OnFileRelocationListener {
        public boolean onBeforeRelocate(File sourceFile, File targetFile);
        public boolean onAfterRelocate(File sourceFile, File targetFile);
    }

    /**
     * Approves every file and, after each move, asks the media scanner to rescan the old path and
     * to scan the new one with the MIME type SDITrackUtil gives for it.
     */
    private static class OnMediaScannerFileRelocationListener implements OnFileRelocationListener {
        private final Context context;

        private OnMediaScannerFileRelocationListener(Context context) {
            this.context = context;
        }

        @Override
        public boolean onBeforeRelocate(File sourceFile, File targetFile) {
            return true;
        }

        @Override
        public boolean onAfterRelocate(File sourceFile, File targetFile) {
            JSASimpleMediaScanner.scanFile(context, sourceFile);
            JSASimpleMediaScanner.scanFileWithMimeType(context, targetFile, SDITrackUtil.getMimeType(targetFile));
            return true;
        }
    }

    /**
     * failedFile is null when the loop finished; otherwise it names the file that stopped it, and
     * relocatedFiles holds the moves completed so far, including that file when the veto came
     * after its move.
     */
    private static class RelocateFilesResult {
        private final List<JSATuple<File, File>> relocatedFiles;
        private final File failedFile;
        private RelocateFilesResult(List<JSATuple<File, File>> relocatedFiles) {
            this.relocatedFiles = relocatedFiles;
            failedFile = null;
        }
        private RelocateFilesResult(List<JSATuple<File, File>> relocatedFiles, File failedFile) {
            this.relocatedFiles = relocatedFiles;
            this.failedFile = failedFile;
        }
        public List<JSATuple<File,File>> getRelocatedFiles() {
            return relocatedFiles;
        }
        public File getFailedFile() {
            return failedFile;
        }
    }
}
