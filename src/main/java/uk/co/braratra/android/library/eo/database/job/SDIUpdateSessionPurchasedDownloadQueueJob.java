/*
 * Drains the per-session queue of purchased track ids kept by the shop home model. Each id whose
 * track is already stored locally is put on the download queue, then removed from the session
 * queue. Ids with no local track are skipped and stay queued, so a later run can pick them up once
 * the track row exists.
 */
package uk.co.braratra.android.library.eo.database.job;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.runnable.JSAShowDebugToastRunnable;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSALogUtil;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.model.SDIShopHomeModel;

public class SDIUpdateSessionPurchasedDownloadQueueJob extends JSABackgroundJob.SimpleBackgroundJob<Boolean> {

	@Override
	public Boolean execute(final Context context, final Bundle bundle, final Handler handler, final JSAStoppableProcess stoppableProcess) throws Exception {

		final SQLiteDatabase database = SDIApplication.getDbHelper().getReadableDatabase();
		final SDIShopHomeModel shopHomeModel = SDIApplication.getApplicationModel().getShopHomeModel();
		for (final long trackSdiId : shopHomeModel.getSessionPurchasedDownloadQueue()) {
			// A null result means the track is not yet in the database, so its id is left in the
			// session queue.
			final SDITrack track = SDITrack.getBySdiIdAndType(database, trackSdiId, 0);
			if (track == null) {
				continue;
			}

			// Each id is passed in its own single-element array, so each queued track is handled
			// by a separate call.
			SDIAddToDownloadQueueJob.executeTrackSdiIds(context, database, new long[] { trackSdiId }, false);

			// Removal happens only after the add call returns, so an id whose add throws stays in
			// the session queue.
			shopHomeModel.removeFromSessionPurchasedDownloadQueue(trackSdiId);
		}

		// Returns true even when no queued id matched a local track.
		return true;
	}

	@Override
	public Boolean handleException(final Context context, final Bundle bundle, final Exception exception, final Handler handler) {

		JSAShowDebugToastRunnable.show(context, "error in " + getClass().getSimpleName(), 1);
		JSALogUtil.e("error in " + getClass().getSimpleName(), exception, SDIUpdateReleaseCacheStateJob.class);
		return false;
	}
}
