/*
 * Refreshes one editorial section of the shop home screen from the server and keeps three things
 * in step: the local database, a cache-expiry preference and the shared shop home model. The
 * instance execute reads its dependencies from SDIApplication and the editorial key from a bundle
 * made by buildBundle, then hands off to the static execute. The static execute fetches the list,
 * compares cache expiry, and either reloads the stored releases or replaces them. While it runs,
 * the section's requesting flag in the shop home model is raised, and thrown errors surface
 * through handleException as a broadcast.
 */
package uk.co.braratra.android.library.eo.application.job;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.android.volley.Cache;
import com.android.volley.RequestQueue;

import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.broadcast.JSABroadcastSender;
import nz.co.meldavia.android.runnable.JSAShowDebugToastRunnable;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSALogUtil;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.eo.SDIEditorialRelease;
import uk.co.braratra.android.library.eo.SDIShopItem;
import uk.co.braratra.android.library.eo.server.job.SDIGetEditorialListJob;
import uk.co.braratra.android.library.model.SDIPreferencesModel;
import uk.co.braratra.android.library.model.SDIShopHomeModel;
import uk.co.braratra.android.library.util.SDIServerUtil;

public final class SDIUpdateEditorialListJob extends JSABackgroundJob.SimpleBackgroundJob<SDIUpdateEditorialListJob.Result> {

	/**
	 * Bundle key written by buildBundle and read back by both execute and handleException, so all
	 * three must agree on it.
	 */
	private static final String EDITORIAL_KEY = "editorial_key";

	/**
	 * Intent action sent by handleException; receivers can read the editorial key and a string
	 * resource id from its extras.
	 */
	public static final String BROADCAST_GET_EDITORIAL_LIST_ERROR = "get_editorial_list_error";

	public static Bundle buildBundle(final String editorialKey) {
		final Bundle bundle = new Bundle();
		bundle.putString(EDITORIAL_KEY, editorialKey);
		return bundle;
	}

	/**
	 * Gathers the Volley queue, OAuth consumer pair, database helper and preferred country code
	 * from the SDIApplication singletons, plus the editorial key from the bundle, and passes them
	 * to the static overload, which can also be called with dependencies supplied directly.
	 */
	public Result execute(
			final Context context,
			final Bundle bundle,
			final Handler callbackHandler,
			final JSAStoppableProcess stoppableProcess) throws Exception {

		final RequestQueue requestQueue = SDIApplication.getVolleyRequestQueue();
		final JSATuple<String, String> oauthConsumer = SDIApplication.getApplicationModel().getOauthConsumer();
		final SDIDbHelper dbHelper = SDIApplication.getDbHelper();
		final String countryCode = SDIApplication.getApplicationModel().getPreferencesModel().getCountryCode();
		final String editorialKey = bundle.getString(EDITORIAL_KEY);

		return execute(context, stoppableProcess, requestQueue, oauthConsumer, dbHelper, countryCode, editorialKey);
	}

	public static Result execute(
			final Context context,
			final JSAStoppableProcess stoppableProcess,
			final RequestQueue requestQueue,
			final JSATuple<String, String> oauthConsumer,
			final SDIDbHelper dbHelper,
			final String countryCode,
			final String editorialKey) throws Exception {

		// Both models are still taken from the application singletons here, so the static overload
		// is not fully independent of SDIApplication even though its other dependencies are passed
		// in.
		final SDIPreferencesModel preferencesModel = SDIApplication.getApplicationModel().getPreferencesModel();
		final SDIShopHomeModel shopHomeModel = SDIApplication.getApplicationModel().getShopHomeModel();
		// The numeric type derived from the key indexes both the cache-expiry preference and the
		// stored releases, so the preference entry and the database rows for one key stay paired.
		final int editorialType = SDIShopItem.getShopItemTypeForEditorialKey(editorialKey);
		final SQLiteDatabase database = dbHelper.getWritableDatabase();

		// Raised before the try so the finally block clears it on every exit, including the early
		// null return and any exception thrown by the fetch or database calls.
		shopHomeModel.setIsRequestingSectionReleases(editorialKey, true);

		try {

			// retrieve the editorial content from the server
			final SDIGetEditorialListJob.Result getEditorialListResult = SDIGetEditorialListJob.execute(
					context,
					requestQueue,
					oauthConsumer,
					countryCode,
					editorialKey
			);

			// if the job is stopped, return immediately
			if (stoppableProcess != null && stoppableProcess.isStopped()) {
				// A stopped job returns null, not a Result, and leaves the database, preference
				// and section data untouched; callers must handle null.
				return null;
			}

			// Defaults to -1 when no expiry has been stored for this type, so a first run falls
			// through to the full update unless the entry's ttl also equals -1.
			final long previousCacheExpiryDate = preferencesModel.getCacheExpiryDate(
					"cache_editorial_content_date",
					editorialType,
					-1L);

			final Cache.Entry cacheEntry = getEditorialListResult.getCacheEntry();
			// An unchanged ttl is taken to mean unchanged content: for example, stored 5000 and
			// entry ttl 5000 reloads the section from the database and reports SUCCESS_NO_CHANGE.
			// A null entry skips this check and goes on to the full update.
			if (cacheEntry != null && previousCacheExpiryDate == cacheEntry.ttl) {

				// data is existing - send back the result without updating
				shopHomeModel.setSectionData(editorialKey, SDIEditorialRelease.getEditorialReleases(database, new int[]{editorialType}));
				return new Result(ResultCode.SUCCESS_NO_CHANGE);
			}

			// The write order below matters: releases are replaced before the expiry is stored, so
			// if the replace throws, the old expiry stays and a later run with the same ttl will
			// not skip the update.
			final List<SDIEditorialRelease> releases = getEditorialListResult.getReleases();
			// A null list fails before anything is written, so the stored releases and expiry stay
			// as they were and the next run tries again.
			if (releases == null) {
				return new Result(ResultCode.FAILURE_UNKNOWN);
			}

			// persist the releases to the database
			SDIEditorialRelease.replaceAllOfType(editorialType, releases);

			// update the local cache date preference
			preferencesModel.setCacheExpiryDate("cache_editorial_content_date", editorialType, cacheEntry);

			// set the observable property
			shopHomeModel.setSectionData(editorialKey, releases);

			return new Result(ResultCode.SUCCESS);
		}
		finally {

			// unset the requesting releases flag
			shopHomeModel.setIsRequestingSectionReleases(editorialKey, false);
		}
	}

	/**
	 * Runs when execute throws. It logs, shows a debug toast, and broadcasts
	 * BROADCAST_GET_EDITORIAL_LIST_ERROR carrying the bundle's editorial key and a connectivity
	 * string resource id, then reports FAILURE_UNKNOWN.
	 */
	public Result handleException(final Context context, final Bundle bundle, final Exception exception, final Handler callbackHandler) {
		JSALogUtil.e("problem retrieving editorial releases", exception);
		JSAShowDebugToastRunnable.show(context, "problem retrieving editorial releases", Toast.LENGTH_LONG);
		final String editorialKey = bundle.getString(EDITORIAL_KEY);

		// send the error broadcast
		final Intent broadcast = new Intent(BROADCAST_GET_EDITORIAL_LIST_ERROR);
		broadcast.putExtra("EXTRA_EDITORIAL_KEY", editorialKey);
		// The extra holds the resource id as an int, not the text, so receivers resolve it against
		// their own resources.
		broadcast.putExtra("EXTRA_EDITORIAL_FETCH_ERROR", R.string.connectivity_lost_try_again);
		JSABroadcastSender.sendBroadcast(context, broadcast);

		return new Result(ResultCode.FAILURE_UNKNOWN);
	}

	// ----------------------------------------------------------------------------------
	// Results
	// ----------------------------------------------------------------------------------

	public static final class Result {

		private final int mResultCode;

		/**
		 * Private, so results only come from this job's own execute and handleException paths.
		 */
		private Result(final int resultCode) {
			mResultCode = resultCode;
		}

		/**
		 * Retrieves the result code.
		 * Possible values are defined in {@link ResultCode}.
		 * @return Integer result code.
		 */
		public int getResultCode() {
			return mResultCode;
		}
	}

	// ----------------------------------------------------------------------------------
	// Result Codes
	// ----------------------------------------------------------------------------------

	public static final class ResultCode extends SDIServerUtil.GenericResultCode {

		/** Success, but no content change. */
		public static final int SUCCESS_NO_CHANGE = 201;

		/**
		 * Widens the generic success test so SUCCESS_NO_CHANGE (201) also counts as a success.
		 */
		public static boolean isSuccess(final int statusCode) {
			return SDIServerUtil.GenericResultCode.isSuccess(statusCode) || statusCode == SUCCESS_NO_CHANGE;
		}
	}
}
