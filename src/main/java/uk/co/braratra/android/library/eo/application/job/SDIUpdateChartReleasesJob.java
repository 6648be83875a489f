/*
 * Refreshes one page of stored chart releases from the server while keeping the local table in
 * page order. The bundle entry point reads the page number and calls the static execute. That
 * method sets the shop home model's updating flag and fetches the page. It compares the response's
 * cache expiry with the one saved for that page, then either stops early or, inside one
 * transaction, replaces the stored rows from that page onward. Started and completed broadcasts
 * bracket a normal run, handleException sends the failed broadcast, and once set, the updating
 * flag is cleared in a finally block whether the run returns or throws.
 */
package uk.co.braratra.android.library.eo.application.job;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.android.volley.Cache;

import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.broadcast.JSABroadcastSender;
import nz.co.meldavia.android.runnable.JSAShowDebugToastRunnable;
import nz.co.meldavia.android.util.JSALogUtil;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIConstants;
import uk.co.braratra.android.library.eo.SDIChartRelease;
import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.eo.server.job.SDIGetChartReleasesJob;
import uk.co.braratra.android.library.model.SDIPreferencesModel;
import uk.co.braratra.android.library.model.SDIShopHomeModel;
import uk.co.braratra.android.library.util.SDIServerUtil;

public final class SDIUpdateChartReleasesJob extends JSABackgroundJob.SimpleBackgroundJob<SDIUpdateChartReleasesJob.Result> {

    /**
     * Bundle key for the 1-based page number; buildBundle writes it and the bundle entry point
     * reads it.
     */
    private static final String EXTRA_PAGE = "extra_page";

    public static Bundle buildBundle(final int page) {
        final Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_PAGE, page);
        return bundle;
    }

    @Override
    public Result execute(final Context context, final Bundle bundle, final Handler handler) throws Exception {
        // A missing bundle or missing key falls back to page 1, the first page, which needs no
        // earlier rows to be stored.
        final int page = bundle != null ? bundle.getInt(EXTRA_PAGE, 1) : 1;
        return execute(context, SDIApplication.getDbHelper(), page);
    }

    /**
     * Can be called directly with an explicit database helper; any exception, including the
     * IllegalStateExceptions below, reaches the caller after the updating flag is reset.
     */
    public static Result execute(final Context context, final SDIDbHelper dbHelper, final int page) throws Exception {
        final SDIShopHomeModel shopHomeModel = SDIApplication.getApplicationModel().getShopHomeModel();
        final SDIPreferencesModel preferencesModel = SDIApplication.getApplicationModel().getPreferencesModel();
        final String countryCode = preferencesModel.getCountryCode();
        final String shopId = preferencesModel.getShopId();
        // The database is opened before the updating flag is set, so a failure here leaves the
        // flag untouched.
        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        shopHomeModel.setIsUpdatingChartReleases(true);
        try {
            JSABroadcastSender.sendBroadcast(context, new Intent(BROADCAST_STARTED_FETCH_CHART_RELEASES));
            final SDIGetChartReleasesJob.Result getResult = SDIGetChartReleasesJob.execute(context, countryCode, shopId, page);
            // Reads the expiry saved for this page under the releases cache key, with -1 as the
            // default when none is saved, so a first fetch is compared against -1.
            final long previousCacheEntryExpiryDate = SDIApplication.getApplicationModel().getPreferencesModel().getCacheExpiryDate("cache_chart_releases_date", page, -1);

            final Cache.Entry responseCacheEntry = getResult.getCacheEntry();
            if (responseCacheEntry == null) {
                throw new IllegalStateException("response cache entry cannot be null");
            } else if (previousCacheEntryExpiryDate == responseCacheEntry.ttl) {
                JSABroadcastSender.sendBroadcast(context, new Intent(BROADCAST_COMPLETED_FETCH_CHART_RELEASES));
                return new Result(ResultCode.SUCCESS_NO_CHANGE);
            }

            final List<SDIChartRelease> releases = getResult.getReleases();
            if (releases == null) {
                throw new IllegalStateException();
            }

            db.beginTransaction();
            try {
                // Counts every stored release, not only this page's, to check that all earlier
                // pages are present.
                final long chartReleasesCount = SDIChartRelease.getAllChartReleasesCount(db);
                // releases are fetched in pages of 20
                final int requiredChartReleasesCount = (page - 1) * SDIConstants.CHARTS_PAGE_SIZE;
                // The required count is (page - 1) × CHARTS_PAGE_SIZE. For example, page 3 needs 2
                // × CHARTS_PAGE_SIZE stored rows, while page 1 needs 0 and always passes; fewer
                // rows means an earlier page has not been stored yet.
                if (chartReleasesCount < requiredChartReleasesCount) {
                    // Returning inside the transaction without marking it successful lets
                    // endTransaction roll it back; no expiry is saved and no completed broadcast
                    // is sent for this outcome.
                    return new Result(ResultCode.FAILURE_OUT_OF_ORDER);
                } else {
                    // The delete gets the earlier pages' count as its threshold and runs before
                    // the inserts, so the page's new rows are written in place of whatever was
                    // stored above that threshold.
                    SDIChartRelease.deleteChartReleasesChartNumberGreaterThan(db, requiredChartReleasesCount);
                    for (final SDIChartRelease release : releases) {
                        release.insert(db);
                    }
                    // Reached only after every insert succeeds; an exception from insert skips it,
                    // and endTransaction rolls back both the delete and the inserts.
                    db.setTransactionSuccessful();
                }
            } finally {
                db.endTransaction();
            }

            // The new expiry is saved only after the commit, so a failed write keeps the old value
            // and the next run writes the page again.
            SDIApplication.getApplicationModel().getPreferencesModel().setCacheExpiryDate("cache_chart_releases_date", page, responseCacheEntry);
            JSABroadcastSender.sendBroadcast(context, new Intent(BROADCAST_COMPLETED_FETCH_CHART_RELEASES));
            return new Result(ResultCode.SUCCESS);
        } finally {
            shopHomeModel.setIsUpdatingChartReleases(false);
        }
    }

    /**
     * Action sent when a fetch starts; the completed and failed actions below are sent the same
     * way through JSABroadcastSender.
     */
    @Deprecated
    public static final String BROADCAST_STARTED_FETCH_CHART_RELEASES = "uk.co.braratra.android.library.shop.STARTED_FETCH_CHART_RELEASES";

    @Deprecated
    public static final String BROADCAST_COMPLETED_FETCH_CHART_RELEASES = "uk.co.braratra.android.library.shop.COMPLETED_FETCH_CHART_RELEASES";

    @Deprecated
    public static final String BROADCAST_FAILED_FETCH_CHART_RELEASES = "uk.co.braratra.android.library.service.FAILED_FETCH_CHART_RELEASES";

    @Override
    public Result handleException(final Context context, final Bundle bundle, final Exception exception, final Handler handler) {
        JSALogUtil.e("problem retrieving chart releases", exception);
        JSAShowDebugToastRunnable.show(context, "problem retrieving chart releases", Toast.LENGTH_LONG);
        JSABroadcastSender.sendBroadcast(context, new Intent(BROADCAST_FAILED_FETCH_CHART_RELEASES));
        return new Result(ResultCode.FAILURE_UNKNOWN);
    }

    /**
     * Immutable holder of a single result code; only this job creates instances.
     */
    public static final class Result {

        private final int mResultCode;

        private Result(int resultCode) {
            mResultCode = resultCode;
        }

        public int getResultCode() {
            return mResultCode;
        }

    }

    /**
     * Adds two codes to the generic set: 201 for a page whose cache expiry is unchanged, and 202
     * for a page requested before its earlier pages were stored.
     */
    public static final class ResultCode extends SDIServerUtil.GenericResultCode {

        public static final int SUCCESS_NO_CHANGE = 201;

        public static final int FAILURE_OUT_OF_ORDER = 202;

        /**
         * Treats SUCCESS_NO_CHANGE as a success alongside the generic success codes.
         */
        public static boolean isSuccess(final int resultCode) {
            return SDIServerUtil.GenericResultCode.isSuccess(resultCode) || resultCode == SUCCESS_NO_CHANGE;
        }

        /**
         * Treats FAILURE_OUT_OF_ORDER as a failure alongside the generic failure codes.
         */
        public static boolean isFailure(final int resultCode) {
            return SDIServerUtil.GenericResultCode.isFailure(resultCode) || resultCode == FAILURE_OUT_OF_ORDER;
        }

    }

}
