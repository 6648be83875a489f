/*
 * Puts failed downloads back into the queue, either for one track or for all tracks of the given
 * download sources. It then re-enables the downloader and broadcasts when rows changed. A
 * restore-type string in the bundle picks the path, and download sources travel as a single string
 * through enumArrayToString and stringToEnumArray.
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
import nz.co.meldavia.android.util.JSAStringUtil;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDIDownloadTrack;

public class SDIRestoreFailedDownloadsJob extends JSABackgroundJob.SimpleBackgroundJob<Boolean> {

	private static final String RESTORE_TYPE_TRACK = "track";
	private static final String RESTORE_TYPE_ALL = "all";
	private static final String RESTORE_TYPE = "restore_type";
	private static final String TRACK_ID = "track_id";
	private static final String DOWNLOAD_SOURCES = "download_sources";

	/**
	 * No check on trackId; any long is stored.
	 */
	public static Bundle buildTrackBundle(long trackId) {
		Bundle args = new Bundle();
		args.putString(RESTORE_TYPE, RESTORE_TYPE_TRACK);
		args.putLong(TRACK_ID, trackId);
		return args;
	}

	public static Bundle buildAllBundle(SDIDownloadTrack.DownloadSource[] downloadSources) {
		if (downloadSources == null) {
			throw new IllegalArgumentException();
		}
		Bundle args = new Bundle();
		args.putString(RESTORE_TYPE, RESTORE_TYPE_ALL);
		args.putString(DOWNLOAD_SOURCES, JSAStringUtil.enumArrayToString(downloadSources));
		return args;
	}

	@Override public Boolean execute(final Context context, final Bundle args, final Handler handler) throws Exception {

		final SQLiteDatabase database = SDIApplication.getDbHelper().getWritableDatabase();

		final String type = args.getString(RESTORE_TYPE);
		// A missing type raises IllegalStateException, and an unrecognised type raises
		// IllegalArgumentException.
		if (type == null) {
			throw new IllegalStateException("type invalid");
		}

		if (type.equals(RESTORE_TYPE_TRACK)) {
			// Bundle.getLong yields 0 if TRACK_ID is absent.
			return execute(context, database, args.getLong(TRACK_ID));
		} else if (type.equals(RESTORE_TYPE_ALL)) {
			return execute(context, database, JSAStringUtil.stringToEnumArray(args.getString(DOWNLOAD_SOURCES), SDIDownloadTrack.DownloadSource.class));
		} else {
			throw new IllegalArgumentException("unknown type: " + type);
		}
	}

	public static Boolean execute(Context context, SQLiteDatabase database, SDIDownloadTrack.DownloadSource[] downloadSources) {

		if (context == null) {
			throw new IllegalArgumentException();
		}

		// changed is true when the restore reports a non-zero count.
		boolean changed = SDIDownloadTrack.restoreFailedDownloads(database, downloadSources) != 0;

		// re-enable downloader and notify if changed
		SDIApplication.getDownloader().setEnabled(true);
		if (changed) {
			JSABroadcastSender.sendBroadcast(context, "download_queue_modified");
		}
		if (changed) {
			JSABroadcastSender.sendBroadcast(context, "uk.co.braratra.android.library.service.DOWNLOAD_ACTION_QUEUE_MODIFIED");
		}

		return true;
	}

	public static Boolean execute(Context context, SQLiteDatabase database, long trackId) {

		if (context == null) {
			throw new IllegalArgumentException();
		}

		// Same flow as the download-source variant, limited to one track.
		boolean changed = SDIDownloadTrack.restoreFailedDownload(database, trackId) != 0;

		// re-enable downloader and notify if changed
		SDIApplication.getDownloader().setEnabled(true);
		if (changed) {
			JSABroadcastSender.sendBroadcast(context, "download_queue_modified");
		}
		if (changed) {
			JSABroadcastSender.sendBroadcast(context, "uk.co.braratra.android.library.service.DOWNLOAD_ACTION_QUEUE_MODIFIED");
		}

		return true;
	}

	/**
	 * null signals failure, unlike the normal path, which returns true.
	 */
	@Override public Boolean handleException(final Context context, final Bundle args, final Exception exception, final Handler handler) {
		SDIApplication.isDebugging();
		JSAShowDebugToastRunnable.show(context, "error in " + getClass().getSimpleName(), Toast.LENGTH_LONG);
		JSALogUtil.e("error in " + getClass().getSimpleName(), exception, SDIRestoreFailedDownloadsJob.class);
		return null;
	}

}
