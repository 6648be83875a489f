/*
 * Adds local details to a purchasable release: the matching database release and the number of its
 * direct tracks. The release travels serialized in the bundle. If no local record exists, the
 * input is returned as it came; otherwise it comes back inside SDIReleasePurchasableWrapper.
 */
package uk.co.braratra.android.library.eo.database.job;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.runnable.JSAShowDebugToastRunnable;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDIRelease;
import uk.co.braratra.android.library.eo.SDIReleasePurchasableWrapper;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.ui.helper.SDIPurchasableRelease;

public class SDISupplementReleaseJob extends JSABackgroundJob.SimpleBackgroundJob<SDIPurchasableRelease> {

	private static final String RELEASE = "release";

	public static Bundle buildBundle(SDIPurchasableRelease release) {
		Bundle args = new Bundle();
		// This builder accepts null, but execute then throws IllegalArgumentException.
		args.putSerializable(RELEASE, release);
		return args;
	}

	@Override public SDIPurchasableRelease execute(Context context, Bundle args, Handler handler) throws Exception {
		// get args
		final SDIPurchasableRelease release = (SDIPurchasableRelease) args.getSerializable(RELEASE);
		if (release == null) {
			throw new IllegalArgumentException();
		}

		SQLiteDatabase database = SDIApplication.getDbHelper().getReadableDatabase();
		// Looks up by the release's sdi id with a type argument of 0. A null result leaves the
		// input unchanged.
		SDIRelease dbRelease = SDIRelease.getBySdiIdAndType(database, release.getSdiId(), 0);
		if (dbRelease == null) {
			return release;
		} else {
			// obtain tracks
			Cursor cursor = SDITrack.getDirectTracksForReleaseCursor(database, dbRelease.get_id());
			// Only the row count is needed, so the cursor is closed right after reading it.
			final int tracks = cursor.getCount();
			cursor.close();

			// return with number of tracks appended
			final SDIReleasePurchasableWrapper wrapper = release instanceof SDIReleasePurchasableWrapper ? (SDIReleasePurchasableWrapper) release : null;
			return wrapper != null ? new SDIReleasePurchasableWrapper(wrapper.getPurchasableRelease(), dbRelease, tracks) : new SDIReleasePurchasableWrapper(release, dbRelease, tracks);
		}
	}

	/**
	 * Shows a debug toast and returns null, with no logging of the exception.
	 */
	@Override public SDIPurchasableRelease handleException(final Context context, final Bundle args, final Exception exception, final Handler handler) {
		SDIApplication.isDebugging();
		JSAShowDebugToastRunnable.show(context, "problem in " + getClass().getSimpleName(), Toast.LENGTH_LONG);
		return null;
	}
}
