/*
 * Deletes download-queue entries for tracks given either as track ids or as sdi ids, and sends two
 * queue-modified broadcasts only when at least one entry was removed. Each builder stores a long
 * array under one of two keys, and execute picks the branch by whichever key is present. All
 * deletions of one batch run in a single transaction. The static execute helpers can also be
 * called directly with an open database.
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

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDIDownloadTrack;

public class SDIRemoveFromDownloadQueueJob extends JSABackgroundJob.SimpleBackgroundJob<Boolean> {

	private static final String TRACK_IDS = "track_ids";
	private static final String TRACK_SDI_IDS = "track_sdi_ids";

	public static Bundle buildTrackBundle(long trackId) {
		return buildTrackBundle(new long[]{trackId});
	}

	/**
	 * A null array is rejected. An empty array is accepted, leads to no deletions, and so sends no
	 * broadcast.
	 */
	public static Bundle buildTrackBundle(long[] trackIds) {
		if (trackIds == null) {
			throw new IllegalArgumentException();
		}
		Bundle args = new Bundle();
		args.putLongArray(TRACK_IDS, trackIds);
		return args;
	}

	public static Bundle buildTrackSdiBundle(long trackSdiId) {
		return buildTrackSdiBundle(new long[]{trackSdiId});
	}

	public static Bundle buildTrackSdiBundle(long[] trackSdiIds) {
		if (trackSdiIds == null) {
			throw new IllegalArgumentException();
		}
		Bundle args = new Bundle();
		args.putLongArray(TRACK_SDI_IDS, trackSdiIds);
		return args;
	}

	@Override public Boolean execute(final Context context, final Bundle args, final Handler handler) throws Exception {

		final long[] trackIds = args.getLongArray(TRACK_IDS);
		final long[] trackSdiIds = args.getLongArray(TRACK_SDI_IDS);
		final SQLiteDatabase database = SDIApplication.getDbHelper().getWritableDatabase();

		// Track ids win if a bundle carries both keys, though the builders only ever set one.
		if (trackIds != null) {
			return executeTrackIds(context, database, trackIds);
		} else if (trackSdiIds != null) {
			return executeTrackSdiIds(context, database, trackSdiIds);
		} else {
			throw new IllegalArgumentException("no contents specified");
		}
	}

	public static boolean executeTrackIds(Context context, SQLiteDatabase database, long[] trackIds) {

		if (context == null || database == null || trackIds == null) {
			throw new IllegalArgumentException();
		}

		// remove from download queue
		int removed = removeTracksFromDownloadQueue(database, trackIds);
		// true comes back whether or not anything was removed, so the value does not signal a
		// change.
		if (removed == 0) {
			return true;
		}

		// notify if changes occurred
		JSABroadcastSender.sendBroadcast(context, "download_queue_modified");
		JSABroadcastSender.sendBroadcast(context, "uk.co.braratra.android.library.service.DOWNLOAD_ACTION_QUEUE_MODIFIED");

		return true;
	}

	public static boolean executeTrackSdiIds(Context context, SQLiteDatabase database, long[] trackSdiIds) {

		if (context == null || database == null || trackSdiIds == null) {
			throw new IllegalArgumentException();
		}

		// remove from download queue
		int removed = removeTracksFromDownloadQueueWithSdiId(database, trackSdiIds);
		if (removed == 0) {
			return true;
		}

		// notify if changes occurred
		JSABroadcastSender.sendBroadcast(context, "download_queue_modified");
		JSABroadcastSender.sendBroadcast(context, "uk.co.braratra.android.library.service.DOWNLOAD_ACTION_QUEUE_MODIFIED");

		return true;
	}

	/**
	 * Counts only the deletes that report true: ids {4, 9} with only 4 queued gives 1.
	 */
	private static int removeTracksFromDownloadQueue(SQLiteDatabase database, long[] trackIds) {

		if (database == null || trackIds == null) {
			throw new IllegalArgumentException();
		}

		int downloads = 0;

		// delete download entities
		database.beginTransaction();
		try {
			for (long trackId : trackIds) {
				if (SDIDownloadTrack.delete(trackId, database)) {
					downloads++;
				}
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}

		return downloads;
	}

	private static int removeTracksFromDownloadQueueWithSdiId(SQLiteDatabase database, long[] trackSdiIds) {
		if (database == null || trackSdiIds == null) {
			throw new IllegalArgumentException();
		}

		int downloads = 0;

		// delete download entities
		database.beginTransaction();
		try {
			for (long trackSdiId : trackSdiIds) {

				// Each sdi id is first mapped to its queued download track. Ids with no match are
				// skipped, and the delete uses the matched track id.
				final SDIDownloadTrack downloadTrack = SDIDownloadTrack.getDownloadTrackForSdiId(database, trackSdiId);
				if (downloadTrack == null) {
					continue;
				}

				if (SDIDownloadTrack.delete(downloadTrack.getTrackId(), database)) {
					downloads++;
				}
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}

		return downloads;
	}

	/**
	 * Returns null instead of a Boolean, unlike the normal path, which always yields true.
	 */
	@Override public Boolean handleException(final Context context, final Bundle args, final Exception exception, final Handler handler) {
		SDIApplication.isDebugging();
		JSAShowDebugToastRunnable.show(context, "error in " + getClass().getSimpleName(), Toast.LENGTH_LONG);
		JSALogUtil.e("error in " + getClass().getSimpleName(), exception, SDIRemoveFromDownloadQueueJob.class);
		return null;
	}
}
