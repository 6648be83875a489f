/*
 * Makes a chosen directory the custom download location. It finds or records a storage folder row
 * for the directory, saves the directory and that folder's id in preferences, then moves completed
 * download tracks there. The bundle entry point rebuilds the File from the path saved by
 * buildBundle and calls the File-based execute. The storage folder portal and application model
 * fields are filled by injection and must be set before execute runs. The move job's result code
 * becomes this job's result.
 */
package uk.co.braratra.android.library.eo.application.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

import javax.inject.Inject;

import nz.co.braranex.android.job.JDHDaggerBackgroundJob;
import nz.co.meldavia.android.runnable.JSAShowDebugToastRunnable;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSAFileUtil;
import nz.co.meldavia.android.util.JSALogUtil;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.eo.database.job.SDIMoveCompleteDownloadTracksJob;
import uk.co.braratra.android.library.eo.database.model.SDIDbeStorageFolder;
import uk.co.braratra.android.library.eo.database.portal.SDIDatabaseStorageFolderPortal;
import uk.co.braratra.android.library.eo.model.job.SDICacheStorageFolderStatesJob;
import uk.co.braratra.android.library.eo.portal.SDIStorageFolderPortal;

public class SDIUpdateCustomDownloadDirectoryJob extends JDHDaggerBackgroundJob<SDIUpdateCustomDownloadDirectoryJob.Result> {

    /**
     * Extends the move job's codes with two codes for folder-setup failures that end the job
     * before anything is moved.
     */
    public static class ResultCode extends SDIMoveCompleteDownloadTracksJob.ResultCode {

        public static final int FAILURE_CANNOT_INSERT_CUSTOM_DOWNLOAD_FOLDER = 301;

        public static final int FAILURE_INVALID_STORAGE_FOLDER = 302;

        /**
         * Adds FAILURE_CANNOT_INSERT_CUSTOM_DOWNLOAD_FOLDER to the failure codes inherited from
         * the move job's ResultCode.
         */
        public static boolean isFailure(final int resultCode) {
            return resultCode == FAILURE_CANNOT_INSERT_CUSTOM_DOWNLOAD_FOLDER || SDIMoveCompleteDownloadTracksJob.ResultCode.isFailure(resultCode);
        }

    }

    /**
     * Set by the injection adapter and used to look up and insert storage folder rows.
     */
    @Inject
    SDIDatabaseStorageFolderPortal mStorageFolderPortal;

    /**
     * Passed to the folder-state refresh; the preference write further down goes through
     * SDIApplication instead.
     */
    @Inject
    SDIApplicationModel mApplicationModel;

    public SDIUpdateCustomDownloadDirectoryJob(final Context context) {
        super(context);
    }

    public static final class Result {

        private final int mResultCode;

        private Result(final int resultCode) {
            mResultCode = resultCode;
        }

        public int getResultCode() {
            return mResultCode;
        }

        /**
         * Both checks use this class's ResultCode, so codes passed through from the move job are
         * judged by the same rules.
         */
        public boolean isSuccess() {
            return ResultCode.isSuccess(mResultCode);
        }

        public boolean isFailure() {
            return ResultCode.isFailure(mResultCode);
        }

    }

    private static final String EXTRA_CUSTOM_DOWNLOAD_DIRECTORY = "custom_download_directory";

    /**
     * Stores the absolute path, so a relative File is resolved against the current working
     * directory at this point, not when the job runs.
     */
    public static Bundle buildBundle(final File customDownloadDirectory) {
        if (customDownloadDirectory == null) {
            throw new NullPointerException("custom download directory cannot be null");
        }

        final Bundle bundle = new Bundle();
        bundle.putString(EXTRA_CUSTOM_DOWNLOAD_DIRECTORY, customDownloadDirectory.getAbsolutePath());
        return bundle;
    }

    @Override
    public Result execute(final Bundle bundle, final JSAStoppableProcess process) throws Exception {
        if (bundle == null) {
            throw new NullPointerException("bundle cannot be null");
        }

        // A bundle without the path makes getString return null, and the File constructor then
        // throws NullPointerException.
        return execute(new File(bundle.getString(EXTRA_CUSTOM_DOWNLOAD_DIRECTORY)), process);
    }

    public Result execute(final File customDownloadDirectory, final JSAStoppableProcess process) {
        // Looks for an existing record among root primary external, secondary external user files
        // and custom download folders; a match is reused and nothing is inserted.
        final SDIStorageFolderPortal.StorageFolderPath<SDIDbeStorageFolder> existingPath = mStorageFolderPortal.getStorageFolderPath(customDownloadDirectory, SDIDbeStorageFolder.FolderType.ROOT_PRIMARY_EXTERNAL, SDIDbeStorageFolder.FolderType.USER_FILES_SECONDARY_EXTERNAL, SDIDbeStorageFolder.FolderType.CUSTOM_DOWNLOAD_EXTERNAL);
        final SDIDbeStorageFolder storageFolder;
        if (existingPath != null) {
            storageFolder = existingPath.getStorageFolder();
        } else {
            try {
                // The removable flag passed to the insert is whether isAncestor finds the
                // directory under the primary external storage directory.
                final boolean isRemovable = isAncestor(Environment.getExternalStorageDirectory(), customDownloadDirectory);
                storageFolder = mStorageFolderPortal.insertStorageFolder(customDownloadDirectory.getAbsolutePath(), SDIDbeStorageFolder.FolderType.CUSTOM_DOWNLOAD_EXTERNAL, isRemovable, -1);
                // After a new folder row is inserted, the cached folder states are rebuilt so that
                // they include it.
                SDICacheStorageFolderStatesJob.execute(getContext(), mStorageFolderPortal, mApplicationModel);
            } catch (IOException e) {
                JSALogUtil.e("error inserting custom download storage folder: " + customDownloadDirectory, e);
                return new Result(ResultCode.FAILURE_CANNOT_INSERT_CUSTOM_DOWNLOAD_FOLDER);
            }
        }

        final Integer storageFolderId = storageFolder.getId();
        // A folder without an id ends the job here, before the preference is written or any track
        // is moved.
        if (storageFolderId == null) {
            return new Result(ResultCode.FAILURE_INVALID_STORAGE_FOLDER);
        }

        // The directory is saved before tracks are moved, so it stays set even if the move then
        // fails.
        SDIApplication.getApplicationModel().getPreferencesModel().setCustomDownloadDirectory(customDownloadDirectory, storageFolderId);

        SDIMoveCompleteDownloadTracksJob moveCompleteDownloadTracksJob = new SDIMoveCompleteDownloadTracksJob(getContext());
        SDIMoveCompleteDownloadTracksJob.Result moveCompleteDownloadTracksResult = moveCompleteDownloadTracksJob.execute(customDownloadDirectory, process);

        // A failed move is only logged; its code is still returned below as this job's result.
        if (moveCompleteDownloadTracksResult.isFailure()) {
            JSALogUtil.e("error moving completed download tracks: " + moveCompleteDownloadTracksResult.getResultCode());
        }

        return new Result(moveCompleteDownloadTracksResult.getResultCode());
    }

    /**
     * Returns true when file's absolute path starts with ancestor's, for example /storage/x/Music
     * under /storage/x; otherwise it asks JSAFileUtil to compare across mount points. An
     * IOException from that check is logged and yields false.
     */
    private static boolean isAncestor(final File ancestor, final File file) {
        boolean isAncestor = false;
        try {
            if (!file.getAbsolutePath().startsWith(ancestor.getAbsolutePath())) {
                isAncestor = JSAFileUtil.isAncestorAcrossMountPoints(ancestor, file);
            } else {
                isAncestor = true;
            }
        } catch (IOException e) {
            JSALogUtil.e("error calculating ancestors for: " + ancestor + ", " + file);
        }
        return isAncestor;
    }

    @Override
    public Result handleException(final Bundle bundle, final Exception exception, final JSAStoppableProcess process) {
        JSAShowDebugToastRunnable.show(getContext(), "error updating custom download directory");
        JSALogUtil.e("error updating custom download directory", exception);
        return new Result(ResultCode.FAILURE_UNKNOWN);
    }

}
