/*
 * Produces the purchasable tracks of one release. It uses tracks the caller hands in, or downloads
 * them with SDIGetReleaseTracksJob when none are given. The track list travels outside the Bundle:
 * buildBundle attaches it with the JSAMemoryBundleManager putExtra and execute reads it back with
 * getExtra under the same key. Both paths end in SDISupplementReleaseTracksJob, run synchronously
 * via JSABackgroundJob.Helper, whose list becomes the Result. Nested errors and thrown failures
 * become a Result that holds only an error string id.
 */
package uk.co.braratra.android.library.eo.server.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.os.JSAMemoryBundleManager;
import nz.co.meldavia.android.runnable.JSAShowDebugToastRunnable;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSALogUtil;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDIPreviewTrackShopItem;
import uk.co.braratra.android.library.eo.database.job.SDISupplementReleaseTracksJob;
import uk.co.braratra.android.library.ui.helper.SDIPurchasableTrack;

public class SDIGetSupplementedReleaseTracksJob extends JSABackgroundJob.SimpleBackgroundJob<SDIGetSupplementedReleaseTracksJob.Result> {

	private final static String TRACKS = "tracks";
	private final static String RELEASE_SDI_ID = "releaseSdiId";

	/**
	 * Attaches no tracks, so execute will fetch them from the server.
	 */
	public static Bundle buildBundle(long releaseSdiId) {
		return buildBundle(releaseSdiId, null);
	}

	public static Bundle buildBundle(long releaseSdiId, List<? extends SDIPurchasableTrack> tracks) {
		Bundle bundle = new Bundle();
		bundle.putLong(RELEASE_SDI_ID, releaseSdiId);
		JSAMemoryBundleManager memoryBundleManager = SDIApplication.getMemoryBundleManager();

		if (tracks != null) {
			// Copying into a new ArrayList keeps later structural changes to the caller's list out
			// of the job.
			memoryBundleManager.putExtra(bundle, TRACKS, new ArrayList<SDIPurchasableTrack>(tracks));
		}

		return bundle;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Result execute(Context context, Bundle bundle, Handler handler, JSAStoppableProcess stoppableProcess) throws Exception{
		JSAMemoryBundleManager memoryBundleManager = SDIApplication.getMemoryBundleManager();
		// The memory manager returns an untyped value, hence the unchecked cast. The value is null
		// when no tracks were attached.
		List<? extends SDIPurchasableTrack> tracks = (List<? extends SDIPurchasableTrack>) memoryBundleManager.getExtra(bundle, TRACKS);
		long sdiId = bundle.getLong(RELEASE_SDI_ID);
		// An id of -1 is refused even when tracks were supplied, because the supplement job still
		// needs the id.
		if(sdiId == -1){
			throw new IllegalArgumentException();
		}

		// only go out to the server if tracks have not been passed into bundle
		if(tracks == null){
			SDIGetReleaseTracksJob.Result getTracksResult = JSABackgroundJob.Helper.execute(new SDIGetReleaseTracksJob(), context, SDIGetReleaseTracksJob.buildBundle(sdiId), handler, stoppableProcess);

			// The nested job's error id is returned as-is and supplementing is skipped.
			if (getTracksResult.mErrorResponseId > 0) {
				return new Result(getTracksResult.mErrorResponseId);
			}

			// we can assign safely here since SDIPreviewTrackShopItem implements SDIPurchasableTrack
			tracks = new ArrayList<SDIPreviewTrackShopItem>(getTracksResult.mTrackListItems);
		}

		// The raw List type lets the supplement job's output be passed into the Result constructor
		// without another cast.
		List purchasableTracks = JSABackgroundJob.Helper.execute(new SDISupplementReleaseTracksJob(), context, SDISupplementReleaseTracksJob.buildBundle(sdiId, tracks), handler, stoppableProcess);

		// A null list is treated as a failure, so a successful Result always has a list and error
		// id 0.
		if (null == purchasableTracks) {
			throw new IllegalStateException();
		}

		return new Result(purchasableTracks);
	}

	/**
	 * @see nz.co.meldavia.android.background.JSABackgroundJob.SimpleBackgroundJob#handleException
	 */
	@Override
	public Result handleException(Context context, Bundle bundle, Exception ex, Handler resultHandler){
		SDIApplication.isDebugging();
		JSAShowDebugToastRunnable.show(context, "error in " + this.getClass().getSimpleName(), Toast.LENGTH_LONG);
		JSALogUtil.e("error in " + this.getClass().getSimpleName(), ex);

		return new Result(R.string.connectivity_lost_try_again);
	}


	/**
	 * Immutable. It holds either the track list with error id 0, or a null list with an error
	 * string id.
	 */
	public static class Result {
		public final List<SDIPurchasableTrack> mTracks;
		public final int mErrorResponseId;

		public Result(List<SDIPurchasableTrack> tracks) {
			mTracks = tracks;
			mErrorResponseId = 0;
		}

		public Result(int errorResponseId) {
			mTracks = null;
			mErrorResponseId = errorResponseId;
		}
	}
}
