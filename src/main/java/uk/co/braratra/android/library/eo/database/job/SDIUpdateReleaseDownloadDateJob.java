/*
 * Sets a release's download date to the latest download date among its tracks, then broadcasts the
 * release id. The job entry point takes the id from a bundle built by buildBundle and delegates to
 * the static execute on the writable database. The static execute reads the date with
 * getDownloadDate and writes it inside one transaction. A runtime failure rolls back and is
 * rethrown, and handleException maps it to false.
 */
package uk.co.braratra.android.library.eo.database.job;

import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.broadcast.JSABroadcastSender;
import nz.co.meldavia.android.runnable.JSAShowDebugToastRunnable;
import nz.co.meldavia.android.util.JSALogUtil;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDIRelease;

public class SDIUpdateReleaseDownloadDateJob extends JSABackgroundJob.SimpleBackgroundJob<Boolean> {

	private static final String RELEASE_ID = "release_id";

	public static Bundle buildBundle(final long releaseId) {

		final Bundle bundle = new Bundle();
		bundle.putLong(RELEASE_ID, releaseId);
		return bundle;
	}

	@Override
	public Boolean execute(final Context context, final Bundle bundle, final Handler handler) throws Exception {

		final long releaseId = bundle.getLong(RELEASE_ID, -1);
		// The -1 default makes a missing key fail here rather than look up a nonexistent release.
		if (releaseId == -1) throw new IllegalArgumentException("release invalid");

		final SQLiteDatabase database = SDIApplication.getDbHelper().getWritableDatabase();

		return execute(context, database, releaseId);
	}

	/**
	 * The date is written on every successful call with no comparison first, so a broadcast
	 * follows every successful run.
	 */
	public static boolean execute(final Context context, final SQLiteDatabase database, final long releaseId) {

		boolean failure = false;

		database.beginTransaction();
		try {
			final SDIRelease release = SDIRelease.getById(database, releaseId);
			if (release == null) throw new IllegalStateException("release not found in database: " + releaseId);
			final long downloadDate = getDownloadDate(database, releaseId);
			release.setDownloadDate(downloadDate);
			release.update(database);
		} catch (final RuntimeException e) {
			// Keeps the finally block from marking the transaction successful, so the update rolls
			// back before the exception propagates.
			failure = true;
			if (SDIApplication.isDebugging()) JSALogUtil.e("error updating release download date: " + releaseId, e);
			throw e;
		} finally {
			if (!failure) {
				database.setTransactionSuccessful();
			}
			database.endTransaction();
		}

		// Sent after the transaction ends, and it carries only the id. Receivers must reload the
		// release to see the new date.
		final Intent intent = new Intent("release_download_date_updated");
		intent.putExtra("broadcast_extra_release_id", releaseId);
		JSABroadcastSender.sendBroadcast(context, intent);

		return true;
	}

	/**
	 * Takes the first row of the tracks sorted by descending download date, which is the newest
	 * date. A release with no tracks gives no row, and longForQuery throws SQLiteDoneException in
	 * that case.
	 */
	public static long getDownloadDate(final SQLiteDatabase database, final long releaseId) {
		return  DatabaseUtils.longForQuery(
				database,
				"SELECT downloaddate FROM sditrack WHERE releaseid = ? ORDER BY downloaddate DESC LIMIT 1",
				new String[] { Long.toString(releaseId) });
	}

	@Override
	public Boolean handleException(final Context context, final Bundle bundle, final Exception exception, final Handler handler) {

		JSAShowDebugToastRunnable.show(context, "error in " + getClass().getSimpleName(), 1);
		JSALogUtil.e("error in " + getClass().getSimpleName(), exception, SDIUpdateReleaseDownloadDateJob.class);
		return false;
	}
}
