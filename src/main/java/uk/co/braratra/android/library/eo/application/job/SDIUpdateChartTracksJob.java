/*
 * Refreshes one page of stored chart tracks from the server while keeping the local table in page
 * order. The bundle entry point reads the page number and calls the static execute. That method
 * sets the shop home model's tracks-updating flag and fetches the page. It compares the response's
 * cache expiry with the one saved for that page, then either stops early or, in one transaction,
 * deletes rows from that page onward and inserts the new ones. Started and completed broadcasts
 * bracket a normal run, handleException sends the failed broadcast, and the flag, once set, is
 * cleared in a finally block on return or throw.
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
import uk.co.braratra.android.library.eo.SDIChartTrack;
import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.eo.server.job.SDIGetChartTracksJob;
import uk.co.braratra.android.library.model.SDIPreferencesModel;
import uk.co.braratra.android.library.model.SDIShopHomeModel;
import uk.co.braratra.android.library.util.SDIServerUtil;

public final class SDIUpdateChartTracksJob extends JSABackgroundJob.SimpleBackgroundJob<SDIUpdateChartTracksJob.Result> {

    /**
     * Bundle key for the 1-based page number, shared by buildBundle and the bundle entry point.
     */
    private static final String EXTRA_PAGE = "extra_page";

    public static Bundle buildBundle(final int page) {
        final Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_PAGE, page);
        return bundle;
    }

    @Override
    public Result execute(final Context context, final Bundle bundle, final Handler handler) throws Exception {
        // With no bundle or no page key the job fetches page 1, which needs no earlier rows to be
        // stored.
        final int page = bundle != null ? bundle.getInt(EXTRA_PAGE, 1) : 1;
        return execute(context, SDIApplication.getDbHelper(), page);
    }

    /**
     * Usable directly with a given database helper; exceptions propagate to the caller after the
     * tracks-updating flag is reset.
     */
    public static Result execute(final Context context, final SDIDbHelper dbHelper, final int page) throws Exception {
        final SDIShopHomeModel shopHomeModel = SDIApplication.getApplicationModel().getShopHomeModel();
        final SDIPreferencesModel preferencesModel = SDIApplication.getApplicationModel().getPreferencesModel();
        final String countryCode = preferencesModel.getCountryCode();
        final String shopId = preferencesModel.getShopId();
        // Opened before the flag is set, so a failure to open the database leaves the flag as it
        // was.
        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        shopHomeModel.setIsUpdatingChartTracks(true);
        try {
            JSABroadcastSender.sendBroadcast(context, new Intent(BROADCAST_STARTED_FETCH_CHART_TRACKS));
            final SDIGetChartTracksJob.Result getResult = SDIGetChartTracksJob.execute(context, countryCode, shopId, page);
            // The expiry saved for this page under the tracks cache key, or -1 when none has been
            // saved yet.
            final long previousCacheEntryExpiryDate = SDIApplication.getApplicationModel().getPreferencesModel().getCacheExpiryDate("cache_chart_tracks_date_indexed", page, -1);

            final Cache.Entry responseCacheEntry = getResult.getCacheEntry();
            if (responseCacheEntry == null) {
                throw new IllegalStateException("response cache entry cannot be null");
            } else if (previousCacheEntryExpiryDate == responseCacheEntry.ttl) {
                JSABroadcastSender.sendBroadcast(context, new Intent(BROADCAST_COMPLETED_FETCH_CHART_TRACKS));
                return new Result(ResultCode.SUCCESS_NO_CHANGE);
            }

            final List<SDIChartTrack> tracks = getResult.getTracks();
            if (tracks == null) {
                throw new IllegalStateException();
            }

            db.beginTransaction();
            try {
                // Counts all stored tracks, across every page, to confirm the earlier pages are
                // already present.
                final long chartTracksCount = SDIChartTrack.getAllChartTracksCount(db);
                // tracks are fetched in pages of 20
                final int requiredChartTracksCount = (page - 1) * SDIConstants.CHARTS_PAGE_SIZE;
                // The required count is (page - 1) × CHARTS_PAGE_SIZE, so page 1 needs 0 rows and
                // page 4 needs 3 × CHARTS_PAGE_SIZE; a smaller stored count means an earlier page
                // is missing.
                if (chartTracksCount < requiredChartTracksCount) {
                    // This return leaves the transaction unmarked, so endTransaction rolls it
                    // back; the expiry is not saved and no completed broadcast goes out.
                    return new Result(ResultCode.FAILURE_OUT_OF_ORDER);
                } else {
                    // The earlier pages' count is the delete threshold, and the delete runs before
                    // the inserts so this page's new rows replace what was stored above it.
                    SDIChartTrack.deleteChartTracksChartNumberGreaterThan(db, requiredChartTracksCount);
                    for (final SDIChartTrack track : tracks) {
                        track.insert(db);
                    }
                    // Set only once every insert has run; if an insert throws, the delete and
                    // inserts are all rolled back.
                    db.setTransactionSuccessful();
                }
            } finally {
                db.endTransaction();
            }

            // Saving the expiry after the commit means a failed write keeps the old value and a
            // later run writes the page again.
            SDIApplication.getApplicationModel().getPreferencesModel().setCacheExpiryDate("cache_chart_tracks_date_indexed", page, responseCacheEntry);
            JSABroadcastSender.sendBroadcast(context, new Intent(BROADCAST_COMPLETED_FETCH_CHART_TRACKS));
            return new Result(ResultCode.SUCCESS);
        } finally {
            shopHomeModel.setIsUpdatingChartTracks(false);
        }
    }

    /**
     * Action sent as a fetch begins; the completed and failed actions below are sent the same way.
     */
    @Deprecated
    public static final String BROADCAST_STARTED_FETCH_CHART_TRACKS = "uk.co.braratra.android.library.shop.STARTED_FETCH_CHART_TRACKS";

    @Deprecated
    public static final String BROADCAST_COMPLETED_FETCH_CHART_TRACKS = "uk.co.braratra.android.library.shop.COMPLETED_FETCH_CHART_TRACKS";

    @Deprecated
    public static final String BROADCAST_FAILED_FETCH_CHART_TRACKS = "uk.co.braratra.android.library.service.FAILED_FETCH_CHART_TRACKS";

    @Override
    public Result handleException(final Context context, final Bundle bundle, final Exception exception, final Handler handler) {
        JSALogUtil.e("problem retrieving chart tracks", exception);
        JSAShowDebugToastRunnable.show(context, "problem retrieving chart tracks", Toast.LENGTH_LONG);
        JSABroadcastSender.sendBroadcast(context, new Intent(BROADCAST_FAILED_FETCH_CHART_TRACKS));
        return new Result(ResultCode.FAILURE_UNKNOWN);
    }

    /**
     * Immutable wrapper for a single result code, created only inside this job.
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
     * Extends the generic codes with 201 for an unchanged page and 202 for a page fetched before
     * its earlier pages were stored.
     */
    public static final class ResultCode extends SDIServerUtil.GenericResultCode {

        public static final int SUCCESS_NO_CHANGE = 201;

        public static final int FAILURE_OUT_OF_ORDER = 202;

        /**
         * Success includes SUCCESS_NO_CHANGE as well as the generic success codes.
         */
        public static boolean isSuccess(final int resultCode) {
            return SDIServerUtil.GenericResultCode.isSuccess(resultCode) || resultCode == SUCCESS_NO_CHANGE;
        }

        /**
         * Failure includes FAILURE_OUT_OF_ORDER as well as the generic failure codes.
         */
        public static boolean isFailure(final int resultCode) {
            return SDIServerUtil.GenericResultCode.isFailure(resultCode) || resultCode == FAILURE_OUT_OF_ORDER;
        }

    }

}
