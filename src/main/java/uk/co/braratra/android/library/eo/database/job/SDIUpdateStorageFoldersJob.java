/*
 * Records the device's storage folders in the database. It collects the primary external storage
 * root plus each app-specific external files folder that lies outside that root. It inserts a row
 * for each existing folder whose path is not already stored, then broadcasts that the folders were
 * updated. The portal is injected when the job is constructed. The job entry point gets the
 * database helper from the object graph, and the database-level execute uses the context saved at
 * construction for the folder lookup and the broadcast. Outcomes are wrapped in Result codes, with
 * FAILURE_UNKNOWN on any exception.
 */
package uk.co.braratra.android.library.eo.database.job;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import nz.co.braranex.android.util.JDHInjectUtil;
import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.broadcast.JSABroadcastSender;
import nz.co.meldavia.android.runnable.JSAShowDebugToastRunnable;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSAFileUtil;
import nz.co.meldavia.android.util.JSALogUtil;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.eo.database.model.SDIDbeStorageFolder;
import uk.co.braratra.android.library.eo.database.portal.SDIDatabaseStorageFolderPortal;
import uk.co.braratra.android.library.util.SDIServerUtil;

public class SDIUpdateStorageFoldersJob extends JSABackgroundJob.SimpleBackgroundJob<SDIUpdateStorageFoldersJob.Result> {

	private final Context mContext;
	@Inject SDIDatabaseStorageFolderPortal mDatabaseStorageFolderPortal;

	/**
	 * Carries a code from ResultCode. Success and failure are judged by the inherited generic
	 * result-code rules.
	 */
	public static class Result {

		private final int mResultCode;

		public Result(final int resultCode) {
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

	/**
	 * Injection runs first so that the portal is set before any execute call uses it.
	 */
	public SDIUpdateStorageFoldersJob(final Context context) {
		JDHInjectUtil.inject(context, this);
		mContext = context;
	}

	public SDIUpdateStorageFoldersJob(final Context context, final SDIDbHelper dbHelper) {
		JDHInjectUtil.inject(context, this);
		mContext = context;
	}

	@Override
	public Result execute(final Context context, final Bundle bundle, final Handler handler) throws Exception {

		// Each run fetches the helper from the object graph instead of holding one on the job.
		final SDIDbHelper dbHelper = JDHInjectUtil.getGraphProvider(context).getObjectGraph().get(SDIDbHelper.class);
		final SQLiteDatabase database = dbHelper.getWritableDatabase();
		return execute(database);
	}

	public Result execute(final SQLiteDatabase database) throws IOException {

		final List<File> folders = new ArrayList<File>();
		final File primaryExternalStorage = Environment.getExternalStorageDirectory();
		// The primary root is always first in the list and is typed ROOT_PRIMARY_EXTERNAL below.
		folders.add(primaryExternalStorage);

		// Entries can be null for storage that is not available, and the filter below drops them.
		final File[] externalFiles = ContextCompat.getExternalFilesDirs(mContext, null);
		// keep only the external folders that are not inside the primary external storage
		folders.addAll(JSAArrayUtil.filter(externalFiles, new JSAArrayUtil.FilterFunction<File>() {
			@Override
			public boolean filter(final File object) {

				boolean keep = false;
				if (object != null) {
					try {
						// Drops the app's own folder on primary storage, since its root is already
						// listed. If the ancestry check throws, keep stays false and the folder is
						// left out.
						keep = !SDIApplication.getRuntimeConfig().isAncestor(primaryExternalStorage, object);
					} catch (final IOException e) {
						JSALogUtil.e("error checking file ancestry: " + primaryExternalStorage + " " + object, e);
					}
				}
				return keep;
			}
		}));

		database.beginTransaction();
		try {
			// The existing rows are read once before the loop, so the path lookup below checks
			// only rows stored before this run.
			final List<SDIDbeStorageFolder> existingStorageFolders = mDatabaseStorageFolderPortal.getStorageFolders(
					database,
					SDIDbeStorageFolder.FolderType.ROOT_PRIMARY_EXTERNAL,
					SDIDbeStorageFolder.FolderType.USER_FILES_SECONDARY_EXTERNAL);

			for (final File folder : folders) {

				// Listed folders that are null or that do not exist on disk are never recorded.
				if (folder == null || !folder.exists()) {
					continue;
				}

				// Measured for every existing folder, but stored only when a new row is inserted.
				// Rows already present keep their recorded byte count.
				final long freeBytes = JSAFileUtil.getByteCountOnFolderStorageVolume(folder);

				// query
				final SDIDbeStorageFolder storageFolder = getStorageFolder(existingStorageFolders, folder);
				// A matching path means the folder is already recorded, so it is not inserted
				// again.
				if (storageFolder != null) {
					continue;
				}

				final SDIDbeStorageFolder.FolderType type = (folder.equals(primaryExternalStorage)) ? SDIDbeStorageFolder.FolderType.ROOT_PRIMARY_EXTERNAL : SDIDbeStorageFolder.FolderType.USER_FILES_SECONDARY_EXTERNAL;
				final boolean isPrimaryExternalStorage = folder.equals(primaryExternalStorage);

				// update
				mDatabaseStorageFolderPortal.insertStorageFolder(database, folder.getAbsolutePath(), type, isPrimaryExternalStorage, freeBytes);
			}

			// Only reached when every insert succeeds. Any exception skips this line, so
			// endTransaction rolls back all inserts from this run.
			database.setTransactionSuccessful();

		} finally {
			database.endTransaction();
		}

		// Broadcast after commit, even when no new folder was inserted.
		JSABroadcastSender.sendBroadcast(mContext, "database_storage_folders_updated");

		return new Result(ResultCode.SUCCESS);
	}

	/**
	 * Matches on the exact absolute-path string. The caller treats a null result as not yet
	 * recorded.
	 */
	private static SDIDbeStorageFolder getStorageFolder(final List<SDIDbeStorageFolder> storageFolders, final File path) {
		return JSAArrayUtil.find(storageFolders, new JSAArrayUtil.FindFunction<SDIDbeStorageFolder>() {
			@Override
			public boolean matches(final SDIDbeStorageFolder object) {
				return object.getPath().equals(path.getAbsolutePath());
			}
		});
	}

	/**
	 * Any exception becomes a failure result, so isFailure on the returned Result reports it.
	 */
	@Override
	public Result handleException(final Context context, final Bundle bundle, final Exception exception, final Handler handler, final JSAStoppableProcess stoppableProcess) {

		JSAShowDebugToastRunnable.show(context, "error updating storage folders");
		JSALogUtil.e("error updating storage folders", exception);
		return new Result(ResultCode.FAILURE_UNKNOWN);
	}

	/**
	 * Adds no codes of its own and relies entirely on the generic result codes.
	 */
	public static class ResultCode extends SDIServerUtil.GenericResultCode {

	}
}
