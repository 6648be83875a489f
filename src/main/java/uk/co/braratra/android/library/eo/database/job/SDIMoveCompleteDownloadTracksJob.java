/*
 * Moves every cached track whose source is DOWNLOAD and whose cache state is COMPLETE into a
 * destination directory, then points each database row at the new storage folder and filename.
 * buildBundle stores the destination path, and the Bundle form of execute unpacks it and hands off
 * to execute(File, process). That method queries the matching rows, resolves the directory to a
 * storage-folder path, makes sure the directory is writable, and then handles each track in its
 * own transaction. The constructor injects mDbHelper and mStorageFolderPortal, so both are set
 * before any execute call.
 */
package uk.co.braratra.android.library.eo.database.job;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.inject.Inject;

import nz.co.braranex.android.util.JDHInjectUtil;
import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.database.JSATypedDbBase;
import nz.co.meldavia.android.media.JSASimpleMediaScanner;
import nz.co.meldavia.android.runnable.JSAShowDebugToastRunnable;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSAFileUtil;
import nz.co.meldavia.android.util.JSALogUtil;

import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.eo.database.model.SDIDbeCacheTrack;
import uk.co.braratra.android.library.eo.database.model.SDIDbeStorageFolder;
import uk.co.braratra.android.library.eo.database.portal.SDIDatabaseStorageFolderPortal;
import uk.co.braratra.android.library.eo.portal.SDIStorageFolderPortal;
import uk.co.braratra.android.library.util.SDIServerUtil;
import uk.co.braratra.android.library.util.SDITrackUtil;

public class SDIMoveCompleteDownloadTracksJob extends JSABackgroundJob.SimpleBackgroundJob<SDIMoveCompleteDownloadTracksJob.Result> {

	private static final boolean DEBUG = false;
	private static final String EXTRA_DESTINATION_DIRECTORY = "destination_directory";
	@Inject SDIDbHelper mDbHelper;
	@Inject SDIDatabaseStorageFolderPortal mStorageFolderPortal;
	private final Context mContext;

	/**
	 * The path is stored as an absolute string, so a relative File is resolved when the bundle is
	 * built, not when the job runs.
	 */
	public static Bundle buildBundle(File destinationDirectory) {
		if (destinationDirectory == null) {
			throw new NullPointerException("destination directory cannot be null");
		}
		Bundle args = new Bundle();
		args.putString(EXTRA_DESTINATION_DIRECTORY, destinationDirectory.getAbsolutePath());
		return args;
	}

	/**
	 * Injection runs first so that the database helper and portal exist before execute. The
	 * context is kept for resolving local files and for media store updates.
	 */
	public SDIMoveCompleteDownloadTracksJob(Context context) {
		JDHInjectUtil.inject(context, this);
		mContext = context;
	}

	@Override public Result execute(final Context context, final Bundle args, final Handler handler, final JSAStoppableProcess process) throws Exception {
		// The bundle must come from buildBundle. If the key is missing, getString returns null and
		// the File constructor throws NullPointerException.
		return execute(new File(args.getString(EXTRA_DESTINATION_DIRECTORY)), process);
	}

	public Result execute(final File destinationDirectory, final JSAStoppableProcess process) {

		final JSATypedDbBase<SDIDbeCacheTrack> table = mDbHelper.getTable(SDIDbeCacheTrack.class);
		final SQLiteDatabase database = mDbHelper.getWritableDatabase();
		// Matches rows by the enum names stored in the two columns. The list is read once before
		// the loop, so each row is fetched again inside its transaction.
		final List<SDIDbeCacheTrack> tracks = table.getSelectedItems(new String[]{"sdicachetrack_track_source", "sdicachetrack_cache_state"}, new String[]{SDIDbeCacheTrack.TrackSource.DOWNLOAD.name(), SDIDbeCacheTrack.CacheState.COMPLETE.name()}, database, false, null);

		// Resolves the directory against storage folders of the three listed types. A null result
		// means the directory lies under none of them, so no file is touched.
		final SDIStorageFolderPortal.StorageFolderPath<SDIDbeStorageFolder> destinationStorageFolderPath = mStorageFolderPortal.getStorageFolderPath(destinationDirectory, SDIDbeStorageFolder.FolderType.ROOT_PRIMARY_EXTERNAL, SDIDbeStorageFolder.FolderType.USER_FILES_SECONDARY_EXTERNAL, SDIDbeStorageFolder.FolderType.CUSTOM_DOWNLOAD_EXTERNAL);
		if (destinationStorageFolderPath == null) {
			return new Result(ResultCode.FAILURE_NO_DESTINATION_STORAGE_PATH);
		}

		// make sure destination directory can be written to
		if (!destinationDirectory.exists() && !destinationDirectory.mkdirs()) {
			return new Result(ResultCode.FAILURE_CANNOT_WRITE_DESTINATION);
		} else if (!destinationDirectory.canWrite()) {
			return new Result(ResultCode.FAILURE_CANNOT_WRITE_DESTINATION);
		}

		// juicy - do the move
		for (SDIDbeCacheTrack track : tracks) {

			// bail if stopped
			if (process.isStopped()) {
				return new Result(ResultCode.FAILURE_STOPPED);
			}

			database.beginTransaction();
			try {
				final SDIDbeCacheTrack cacheTrack = table.getItem(track, database, true, null);
				if (cacheTrack == null) {
					// Continuing here still runs the finally block, which ends the transaction
					// without marking it successful, so nothing is written.
					continue;
				}

				final File sourceFile = cacheTrack.getLocalFile(mContext);
				// The file name is kept: /cache/t.mp3 moved to /dest becomes /dest/t.mp3.
				final File destinationFile = new File(destinationDirectory, sourceFile.getName());

				// if source and destination are the same then don't bother moving
				if (sourceFile.equals(destinationFile)) {
					continue;
				}

				// check source file is readable
				if (!sourceFile.exists() || !sourceFile.canRead()) {
					continue;
				}

				// move file
				try {
					// A source that cannot be written is copied instead, which leaves the original
					// in place.
					if (!sourceFile.canWrite()) {
						// must copy because source cannot be moved
						JSAFileUtil.copyFile(sourceFile, destinationFile);
					} else if (!JSAFileUtil.moveFile(sourceFile, destinationFile)) {
						throw new IOException("error moving file: " + sourceFile + " to: " + destinationFile);
					}
				} catch (IOException e) {
					// The failure is logged and the track skipped; its row stays unchanged because
					// the transaction is not marked successful.
					JSALogUtil.e("error copying or moving file: " + sourceFile + " to: " + destinationFile, e);
					continue;
				}

				// The media store is updated only after the file actually sits at its new
				// location.
				JSASimpleMediaScanner.removeFromMediaStore(mContext, sourceFile);
				JSASimpleMediaScanner.addToMediaStore(mContext, destinationFile, SDITrackUtil.getMimeType(destinationFile));

				cacheTrack.setStorageFolder(destinationStorageFolderPath.getStorageFolder());
				// The stored filename joins the resolved storage folder's path with the file name,
				// rather than using destinationDirectory itself.
				cacheTrack.setLocalFilename(new File(destinationStorageFolderPath.getPath(), sourceFile.getName()).getPath());

				// Only the storage folder id and local filename columns are written. A failed
				// update throws out of execute, which rolls back this transaction and ends the
				// loop.
				if (!table.updateItem(cacheTrack, database, new String[] {"sdicachetrack_storage_folder_id", "sdicachetrack_local_filename" }, null)) {
					throw new RuntimeException("cache track was not updated in database: " + cacheTrack);
				}

				database.setTransactionSuccessful();

			} finally {
				database.endTransaction();
			}
		}

		// SUCCESS is returned even when some tracks were skipped for being missing, unreadable or
		// failing to transfer.
		return new Result(ResultCode.SUCCESS);
	}

	/**
	 * Shows a debug toast, logs the exception and reports FAILURE_UNKNOWN, a code inherited from
	 * GenericResultCode.
	 */
	@Override public Result handleException(final Context context, final Bundle args, final Exception exception, final Handler handler, final JSAStoppableProcess process) {
		JSAShowDebugToastRunnable.show(context, "error moving complete download tracks");
		JSALogUtil.e("error moving complete download tracks", exception);
		return new Result(ResultCode.FAILURE_UNKNOWN);
	}

	/**
	 * Adds codes 200 to 202 to the generic codes. isFailure checks these first and then defers to
	 * the generic check.
	 */
	public static class ResultCode extends SDIServerUtil.GenericResultCode {

		public static final int FAILURE_NO_DESTINATION_STORAGE_PATH = 200;
		public static final int FAILURE_CANNOT_WRITE_DESTINATION = 201;
		public static final int FAILURE_STOPPED = 202;

		public static boolean isFailure(int resultCode) {
			return resultCode == FAILURE_NO_DESTINATION_STORAGE_PATH ||
					resultCode == FAILURE_CANNOT_WRITE_DESTINATION ||
					resultCode == FAILURE_STOPPED ||
					SDIServerUtil.GenericResultCode.isFailure(resultCode);
		}
	}

	/**
	 * Immutable holder for a result code. isSuccess and isFailure delegate to ResultCode.
	 */
	public static class Result {

		private final int mResultCode;

		public Result(int resultCode) {
			mResultCode = resultCode;
		}

		public int getResultCode() {
			return mResultCode;
		}

		public boolean isSuccess() {
			return ResultCode.isSuccess(mResultCode);
		}

		public boolean isFailure() {
			return ResultCode.isFailure(mResultCode);
		}
	}
}
