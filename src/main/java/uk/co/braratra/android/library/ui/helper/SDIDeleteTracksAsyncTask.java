/*
 * Deletes tracks chosen by track ids, release ids or artist ids in the background, then reports
 * the result as a snack bar message. Each public constructor passes exactly one of the three
 * details objects to the private constructor, which rejects a null activity or all three details
 * being null. doInBackground opens the writable database from the application's helper and passes
 * the ids to the matching SDIDeleteTracksJob method, returning its success flag. onPostExecute
 * shows a message only while the activity is still alive and implements SDISnackable.
 */
package uk.co.braratra.android.library.ui.helper;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import java.io.Serializable;

import nz.co.meldavia.android.service.JSANamedAsyncTask;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.database.job.SDIDeleteTracksJob;
import uk.co.braratra.android.library.ui.SDISnackable;
import uk.co.braratra.android.library.util.SDIUiTrackUtil;

public class SDIDeleteTracksAsyncTask extends JSANamedAsyncTask<Void, Void, Boolean> {
	private final Activity mActivity;
	private final DeleteTrackDetails mTrackDetails;
	private final DeleteReleaseDetails mReleaseDetails;
	private final DeleteArtistDetails mArtistDetails;
	/**
	 * Controls the snack bar messages despite its name; only the track-id constructor can set it
	 * to false.
	 */
	private final boolean mShowToast;

	public SDIDeleteTracksAsyncTask(final Activity activity, final DeleteTrackDetails details) {
		this(activity, details, null, null, true);
	}

	public SDIDeleteTracksAsyncTask(final Activity activity, final DeleteTrackDetails details, final boolean showToast) {
		this(activity, details, null, null, showToast);
	}

	public SDIDeleteTracksAsyncTask(final Activity activity, final DeleteReleaseDetails details) {
		this(activity, null, details, null, true);
	}
	public SDIDeleteTracksAsyncTask(final Activity activity, final DeleteArtistDetails details) {
		this(activity, null, null, details, true);
	}

	private SDIDeleteTracksAsyncTask(final Activity activity, final DeleteTrackDetails trackDetails, final DeleteReleaseDetails releaseDetails, final DeleteArtistDetails artistDetails, final boolean showToast) {
		if (activity == null) throw new IllegalArgumentException();
		if (trackDetails == null && releaseDetails == null && artistDetails == null) throw new IllegalArgumentException();
		mActivity = activity;
		mTrackDetails = trackDetails;
		mReleaseDetails = releaseDetails;
		mArtistDetails = artistDetails;
		mShowToast = showToast;
	}

	@Override
	protected Boolean doInBackground(final Void... voids) {
		final SQLiteDatabase db = SDIApplication.getDbHelper().getWritableDatabase();
		final SDIDeleteTracksJob.DeleteTracksResult result;

		// Execute job
		if (mTrackDetails != null) {
			result = SDIDeleteTracksJob.executeTrackIds(mActivity, db, mTrackDetails.mTrackIds);
		} else if (mReleaseDetails != null) {
			result = SDIDeleteTracksJob.executeReleaseIds(mActivity, db, mReleaseDetails.mReleaseIds);
		} else {
			result = SDIDeleteTracksJob.executeArtistIds(mActivity, db, mArtistDetails.mArtistIds);
		}
		// A null job result becomes an exception rather than being reported as a failure.
		if (result == null) throw new IllegalStateException();

		return result.isSuccess();
	}

	@Override
	protected void onPostExecute(final Boolean success) {
		super.onPostExecute(success);

		// Check for active activity
		if (!mActivity.isFinishing() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !mActivity.isDestroyed())) {

			// Check for success
			if (success != null && success || !(mActivity instanceof SDISnackable)) {

				if (mActivity instanceof SDISnackable && mShowToast) {
					SDIUiTrackUtil.snackPositiveUserMessage(mActivity, ((SDISnackable)mActivity).getSnackBarRootView(), mActivity.getString(R.string.deleted_from_device));
				}

			} else if (mShowToast) {
				SDIUiTrackUtil.snackNegativeUserMessage(mActivity, ((SDISnackable)mActivity).getSnackBarRootView(), mActivity.getString(R.string.delete_failed_try_again));
			}

		}
	}

	/**
	 * Serializable holder for a non-null id array; the array reference is stored as passed. The
	 * same pattern applies to the release and artist holders below.
	 */
	public static final class DeleteTrackDetails implements Serializable {
		private static final long serialVersionUID = 2235354136250208525L;
		private final long[] mTrackIds;

		public DeleteTrackDetails(final long[] trackIds) {
			if (trackIds == null) throw new IllegalArgumentException();
			mTrackIds = trackIds;
		}
	}

	public static final class DeleteReleaseDetails implements Serializable {
		private static final long serialVersionUID = 2057392594224897927L;
		private final long[] mReleaseIds;

		public DeleteReleaseDetails(final long[] releaseIds) {
			if (releaseIds == null) throw new IllegalArgumentException();
			mReleaseIds = releaseIds;
		}
	}

	public static final class DeleteArtistDetails implements Serializable {
		private static final long serialVersionUID = -6656771187514715828L;
		private final long[] mArtistIds;

		public DeleteArtistDetails(final long[] artistIds) {
			if (artistIds == null) throw new IllegalArgumentException();
			mArtistIds = artistIds;
		}
	}
}
