/*
 * Produces a release with app-specific details added, starting either from a release object the
 * caller already holds or from just its id. When only the id is given, it first runs
 * SDIGetReleaseInformationJob synchronously through JSABackgroundJob.Helper and converts the
 * parsed server release into a shop item. In both cases the release then goes to
 * SDISupplementReleaseJob, and the returned release is wrapped in a Result. Failures become a
 * Result that holds only a connectivity error string id.
 */
package uk.co.braratra.android.library.eo.server.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.runnable.JSAShowDebugToastRunnable;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSALogUtil;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDIReleaseShopItem;
import uk.co.braratra.android.library.eo.database.job.SDISupplementReleaseJob;
import uk.co.braratra.android.library.ui.helper.SDIPurchasableRelease;

public class SDIGetSupplementedReleaseInformationJob extends JSABackgroundJob.SimpleBackgroundJob<SDIGetSupplementedReleaseInformationJob.Result> {

	/**
	 * Each buildBundle overload writes one of these two keys.
	 */
	private final static String RELEASE = "release";
	private final static String RELEASE_SDI_ID = "release_sdi_id";

	public static Bundle buildBundle(long sdiId){
		Bundle bundle = new Bundle();
		bundle.putLong(RELEASE_SDI_ID, sdiId);
		return bundle;
	}

	/**
	 * Null is refused here, so a bundle built by this overload always holds a release.
	 */
	public static Bundle buildBundle(SDIPurchasableRelease release){
		if(release == null){
			throw new IllegalArgumentException();
		}

		Bundle bundle = new Bundle();
		bundle.putSerializable(RELEASE, release);
		return bundle;
	}

	@Override
	public Result execute(Context context, Bundle bundle, Handler handler, JSAStoppableProcess stoppableProcess) throws Exception{
		SDIPurchasableRelease release = (SDIPurchasableRelease) bundle.getSerializable(RELEASE);

		// When the bundle holds a release, that release's id is used. The bundle's id is read with
		// a -1 default only when no release is present, so a bundle holding neither throws below.
		long releaseSdiId = -1;
		if (release != null) {
			releaseSdiId = release.getSdiId();
		} else {
			releaseSdiId = bundle.getLong(RELEASE_SDI_ID, -1);
		}

		if(release == null && releaseSdiId == -1){
			throw new IllegalArgumentException();
		} else if (release == null) {
			// first, we need to grab the release data from the server.
			SDIGetReleaseInformationJob.Result getReleaseInfoResult = JSABackgroundJob.Helper.execute(new SDIGetReleaseInformationJob(context), context, SDIGetReleaseInformationJob.buildBundle(releaseSdiId), handler, stoppableProcess);

			// An error from the nested fetch is passed straight back and the supplement step is
			// skipped.
			if (getReleaseInfoResult.mErrorResultId > 0) {
				return new Result(getReleaseInfoResult.mErrorResultId);
			}

			// create a new SDIReleaseShopItem from the SDIXmlRelease that was fetched and parsed from the server
			release = SDIReleaseShopItem.fromXmlRelease(getReleaseInfoResult.mRelease, 0);
		}

		// using the metadata returned from the server, add any app-specific details
		SDIPurchasableRelease supplementedRelease = JSABackgroundJob.Helper.execute(new SDISupplementReleaseJob(), context, SDISupplementReleaseJob.buildBundle(release), handler, stoppableProcess);

		// A null release from the supplement job is treated as a failure, so a successful Result
		// never carries a null release.
		if (null == supplementedRelease) {
			throw new IllegalStateException();
		}

		return new Result(supplementedRelease);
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
	 * Immutable. Each constructor sets exactly one of the two outcomes, and success always has
	 * error id 0.
	 */
	public static class Result {
		public final SDIPurchasableRelease mRelease;
		public final int mErrorResponseId;

		public Result(SDIPurchasableRelease release) {
			mRelease = release;
			mErrorResponseId = 0;
		}

		public Result(int errorResponseId) {
			mRelease = null;
			mErrorResponseId = errorResponseId;
		}
	}
}
