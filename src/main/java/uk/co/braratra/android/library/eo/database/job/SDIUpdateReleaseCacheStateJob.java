/*
 * Recomputes a release's overall cache state from the cache states of its tracks, stores it when
 * it has changed, and broadcasts the new value. The job entry point reads the release id from a
 * bundle made by buildBundle, opens the writable database and hands off to the static execute. The
 * static execute can also be called directly on an already open database. Inside one transaction
 * it loads the release, derives the state with getCacheState and writes the row only on a
 * difference. Runtime failures roll back and rethrow, and handleException turns them into false.
 */
package uk.co.braratra.android.library.eo.database.job;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;

import java.util.List;
import java.util.Map;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.broadcast.JSABroadcastSender;
import nz.co.meldavia.android.database.JSADbBase;
import nz.co.meldavia.android.runnable.JSAShowDebugToastRunnable;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSAObjectUtil;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDIRelease;
import uk.co.braratra.android.library.eo.SDITrack;

public class SDIUpdateReleaseCacheStateJob extends JSABackgroundJob.SimpleBackgroundJob<Boolean> {

	/**
	 * Bundle key written by buildBundle and read back by the job's execute.
	 */
	private static final String RELEASE_ID = "release_id";
	private static final boolean DEBUG = false;

	public static Bundle buildBundle(final long releaseId) {

		final Bundle bundle = new Bundle();
		bundle.putLong(RELEASE_ID, releaseId);
		return bundle;
	}

	@Override
	public Boolean execute(final Context context, final Bundle bundle, final Handler handler) throws Exception {

		// The default of -1 means that a missing key, and an id of -1, are both rejected here.
		final long releaseId = bundle.getLong(RELEASE_ID, -1);
		if (releaseId == -1) throw new IllegalArgumentException("release invalid");

		final SQLiteDatabase database = SDIApplication.getDbHelper().getWritableDatabase();

		return execute(context, database, releaseId);
	}

	/**
	 * Returns true both when the state changed and when it did not. Runtime exceptions propagate
	 * to the caller after the transaction is rolled back.
	 */
	public static boolean execute(final Context context, final SQLiteDatabase database, final long releaseId) {

		// Tells the finally block whether to mark the transaction successful, since finally runs
		// on the normal, early-return and exception paths alike.
		boolean failure = false;
		final SDIRelease.CacheState cacheState;

		database.beginTransaction();
		try {
			SDIRelease release = SDIRelease.getById(database, releaseId);
			if (release == null) {
				throw new IllegalStateException("release not found in database: " + releaseId);
			}

			// Reached on every path that gets to the broadcast, which is why the final local is
			// definitely assigned there.
			cacheState = getCacheState(database, releaseId);

			// Only a different state is written and announced. An equal state returns early, and
			// the finally block still commits the transaction, which holds no changes.
			if (!JSAObjectUtil.equals(cacheState, release.getCacheState())) {
				release.setCacheState(cacheState);
				release.update(database);
			} else {
				// unchanged, so nothing to broadcast
				return true;
			}

		} catch (final RuntimeException e) {
			failure = true;
			if (SDIApplication.isDebugging()) JSALogUtil.e("error updating release cache state: " + releaseId, e);
			// Rethrown after the failure flag is set, so finally ends the transaction without
			// marking it successful and the release update is rolled back.
			throw e;
		} finally {
			if (!failure) {
				database.setTransactionSuccessful();
			}
			database.endTransaction();
		}

		// Sent only after endTransaction, so receivers that read the database see the committed
		// state.
		final Intent intent = new Intent("release_cache_state_updated");
		intent.putExtra("broadcast_extra_release_id", releaseId);
		intent.putExtra("broadcast_extra_release_cache_state", cacheState);
		JSABroadcastSender.sendBroadcast(context, intent);

		return true;
	}

	/**
	 * Derives the release state from a total track count plus per-state counts. For example, 10
	 * tracks with 4 download-cached and 6 stream-cached gives
	 * ALL_STREAM_OR_DOWNLOAD_TRACKS_CACHED. With 10 download-cached it gives
	 * ALL_DOWNLOAD_TRACKS_CACHED. With 3 stream-cached and 2 preview-cached it gives
	 * ONE_OR_MORE_STREAM_OR_DOWNLOAD_TRACKS_CACHED.
	 */
	private static SDIRelease.CacheState getCacheState(final SQLiteDatabase database, final long releaseId) {

		// Counts every track of the release, including tracks whose cache state is null.
		final int trackCount = (int) DatabaseUtils.longForQuery(database, "SELECT COUNT(*) FROM sditrack WHERE releaseid = ?", new String[] { Long.toString(releaseId) });

		int downloadTrackCachedCount = 0;
		int streamTrackCachedCount = 0;
		// Returns one row per distinct track cache state, including a NULL group.
		final Cursor cursor = database.rawQuery("SELECT COUNT(*) AS _count, sditrack_cachestate FROM sditrack WHERE releaseid = ? GROUP BY sditrack_cachestate", new String[] { Long.toString(releaseId) });
		final List<Map<String, String>> resultList;
		try {
			resultList = JSADbBase.getCursorValues(cursor);
		} finally {
			cursor.close();
		}

		for (final Map<String, String> result : resultList) {

			final String cacheState = result.get("sditrack_cachestate");
			// Tracks with no cache state still count in trackCount, but they add to neither
			// counter.
			if (cacheState == null) {
				continue;
			}

			final int count = Integer.parseInt(result.get("_count"));

			if (cacheState.equals(SDITrack.CacheState.DOWNLOAD_TRACK_CACHED.toString())) {
				downloadTrackCachedCount = count;

			} else if (cacheState.equals(SDITrack.CacheState.STREAM_TRACK_CACHED.toString())) {
				streamTrackCachedCount = count;

			} else if (cacheState.equals(SDITrack.CacheState.PREVIEW_TRACK_CACHED.toString())) {
				// do nothing

			} else if (cacheState.equals(SDITrack.CacheState.NO_TRACK_CACHED.toString())) {
				// do nothing

			} else {
				// An unrecognised stored state aborts the whole update, because the exception
				// reaches the catch in execute.
				throw new IllegalStateException("unknown track cache state: " + cacheState);
			}
		}

		// Guards the no-track release, which would otherwise fall through to the comparisons with
		// a total of zero.
		if (trackCount == 0) {
			return SDIRelease.CacheState.NO_STREAM_OR_DOWNLOAD_TRACKS_CACHED;
		}

		final int streamOrDownloadTrackCachedCount = downloadTrackCachedCount + streamTrackCachedCount;
		if (streamOrDownloadTrackCachedCount == 0) {
			return SDIRelease.CacheState.NO_STREAM_OR_DOWNLOAD_TRACKS_CACHED;

		} else if (downloadTrackCachedCount == trackCount) {
			return SDIRelease.CacheState.ALL_DOWNLOAD_TRACKS_CACHED;

		} else if (streamOrDownloadTrackCachedCount == trackCount) {
			return SDIRelease.CacheState.ALL_STREAM_OR_DOWNLOAD_TRACKS_CACHED;
		}

		return SDIRelease.CacheState.ONE_OR_MORE_STREAM_OR_DOWNLOAD_TRACKS_CACHED;
	}

	/**
	 * Any failure in the job shows a debug toast, logs the exception and reports false as the job
	 * result.
	 */
	@Override
	public Boolean handleException(final Context context, final Bundle bundle, final Exception exception, final Handler handler) {

		JSAShowDebugToastRunnable.show(context, "error in " + getClass().getSimpleName(), 1);
		JSALogUtil.e("error in " + getClass().getSimpleName(), exception, SDIUpdateReleaseCacheStateJob.class);
		return false;
	}
}
