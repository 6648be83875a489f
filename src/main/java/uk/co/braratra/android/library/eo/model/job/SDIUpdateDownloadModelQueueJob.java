package uk.co.braratra.android.library.eo.model.job;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.runnable.JSAShowToastRunnable;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSALogUtil;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDIDownloadTrack;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.eo.SDITrackArtist;
import uk.co.braratra.android.library.model.SDIDownloadModel;

/**
 * Job that reloads the download queue data into the download model.
 */
public class SDIUpdateDownloadModelQueueJob extends JSABackgroundJob.SimpleBackgroundJob<Boolean> {
	/**
	 * Work method for the background job; all of the loading is in updateModel.
	 */
	@Override
	public Boolean a(Context context, Bundle params, Handler handler) throws Exception {
		return updateModel(context, params, handler);
	}

	/**
	 * Failure callback; delegates to onError, which logs the exception and yields null instead of
	 * true.
	 */
	@Override
	public Boolean a(Context context, Bundle params, Exception e, Handler handler) {
		return onError(context, params, e, handler);
	}

	/**
	 * Loads the queued tracks, their artists and the failed downloads into the download model.
	 *
	 * @return {@code true} on success
	 */
	public Boolean updateModel(Context context, Bundle params, Handler handler) throws Exception {
		SDIDownloadModel model = SDIApplication.getModel().getDownloadModel();
		SQLiteDatabase database = SDIApplication.getInstance().getDatabaseHelper().getReadableDatabase();
		// update the model with the latest info about the statuses of things
		int[] statuses = {SDIDownloadTrack.DOWNLOAD_STATUS_INCOMPLETE, SDIDownloadTrack.DOWNLOAD_STATUS_IN_PROGRESS, SDIDownloadTrack.DOWNLOAD_STATUS_FAILURE};
		// get the tracks
		SDIDownloadTrack.DownloadSource[] sources = null;
		// An upgrade in progress widens the queue to auto-upgrade downloads as well, so both the
		// queue and the failed list show them.
		if (model.isUpgrading()) {
			// we are currently upgrading, get all of them
			sources = new SDIDownloadTrack.DownloadSource[]{
					SDIDownloadTrack.DownloadSource.USER_DOWNLOAD,
					SDIDownloadTrack.DownloadSource.AUTO_UPGRADE
			};
		} else {
			// only get the user downloads
			sources = new SDIDownloadTrack.DownloadSource[]{
					SDIDownloadTrack.DownloadSource.USER_DOWNLOAD
			};
		}
		// this is our list of actual progressitems which are the things displayed in the queue
		List<Long> trackIds = SDIDownloadTrack.getTrackIds(database, statuses, sources);
		// get the related artists
		long[] trackIdsArr = JSAArrayUtil.toPrimitiveLong(trackIds);
		// Track ids, artists, tracks and failed tracks all come from the same source filter, so
		// the model's lists stay consistent with each other.
		model.setTrackIds(trackIds);
		model.setTrackArtists(SDITrackArtist.getTrackArtists(database, trackIdsArr));
		model.setTracks(SDITrack.getTracks(database, trackIdsArr));
		// Failed tracks reuse the same sources but only the -1 status, a subset of the statuses
		// queried above.
		model.setFailedTracks(SDIDownloadTrack.getDownloadTracks(database, new int[]{SDIDownloadTrack.DOWNLOAD_STATUS_FAILURE}, sources));
		return true;
	}

	public Boolean onError(Context context, Bundle params, Exception e, Handler handler) {
		// The toast is shown only in debug mode and is posted through the handler so it runs on
		// the handler's thread rather than the job thread.
		if (SDIApplication.isDebugMode()) {
			handler.post(new JSAShowToastRunnable(context, "problem in " + getClass().getSimpleName(), Toast.LENGTH_LONG));
		}
		JSALogUtil.a("problem in " + getClass().getSimpleName(), e, SDIUpdateDownloadModelQueueJob.class);
		// Null, not false, tells callers the reload failed rather than succeeded.
		return null;
	}
}
