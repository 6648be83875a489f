/*
 * Refreshes one page of chart artists. The static execute fetches the page through
 * SDIGetChartArtistsJob for the preferred country and shop, then compares the response cache ttl
 * with the expiry stored for that page. If they differ, it replaces the stored rows from that page
 * onward in one transaction and records the new expiry and the total count. Started, completed and
 * failed broadcasts report progress, and the shop home model's updating flag stays set for the
 * whole run. The instance execute supplies the database helper and the page.
 */
package uk.co.braratra.android.library.eo.application.job;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.Toast;

import com.android.volley.Cache;
import com.android.volley.RequestQueue;

import java.util.List;

import javax.inject.Inject;

import nz.co.braranex.android.job.JDHDaggerBackgroundJob;
import nz.co.meldavia.android.broadcast.JSABroadcastSender;
import nz.co.meldavia.android.runnable.JSAShowDebugToastRunnable;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSALogUtil;

import org.simpleframework.xml.Serializer;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.SDIConstants;
import uk.co.braratra.android.library.eo.SDIChartArtist;
import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.eo.server.job.SDIGetChartArtistsJob;
import uk.co.braratra.android.library.model.SDIPreferencesModel;
import uk.co.braratra.android.library.model.SDIShopHomeModel;
import uk.co.braratra.android.library.util.SDIServerUtil;
import uk.co.braratra.commons.util.SCMServerUtil;

public final class SDIUpdateChartArtistsJob extends JDHDaggerBackgroundJob<SDIUpdateChartArtistsJob.Result>
{

    @Deprecated public static final String BROADCAST_STARTED_FETCH_CHART_ARTISTS = "uk.co.braratra.android.library.shop.STARTED_FETCH_CHART_ARTISTS";
    @Deprecated public static final String BROADCAST_COMPLETED_FETCH_CHART_ARTISTS = "uk.co.braratra.android.library.shop.COMPLETED_FETCH_CHART_ARTISTS";
    @Deprecated public static final String BROADCAST_FAILED_FETCH_CHART_ARTISTS = "uk.co.braratra.android.library.service.FAILED_FETCH_CHART_ARTISTS";
    private static final String EXTRA_PAGE = "extra_page";

    @Inject Serializer mSerializer;
    @Inject SCMServerUtil.OauthConsumer mConsumer;
    @Inject RequestQueue mQueue;
    @Inject SDIApplicationModel mModel;

    
    // static methods ..................................................................................................


    public static Bundle buildBundle(int page)
    {
        final Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_PAGE, page);
        return bundle;
    }


    // constructors ....................................................................................................


    public SDIUpdateChartArtistsJob(Context context)
    {
        super(context);
    }


    // Job overrides ...................................................................................................


    @Override public Result execute(Bundle bundle, JSAStoppableProcess stoppableProcess) throws Exception
    {
        final SDIDbHelper dbHelper = SDIApplication.getDbHelper();
        // A null bundle, or one without the page key, falls back to page 1.
        final int page = (bundle != null) ? bundle.getInt(EXTRA_PAGE, 1) : 1;
        return execute(getContext(), mModel, dbHelper, mSerializer, mConsumer, mQueue, page);
    }


    @Override public Result handleException(Bundle bundle, Exception e, JSAStoppableProcess stoppableProcess)
    {
        // Reports the failure three ways, as a log entry, a debug toast and the failed broadcast,
        // then returns FAILURE_UNKNOWN whatever the exception type.
        JSALogUtil.e("problem retrieving chart artists", e);

        JSAShowDebugToastRunnable.show(getContext(), "problem retrieving chart artists", Toast.LENGTH_LONG);

        final Intent intent = new Intent(BROADCAST_FAILED_FETCH_CHART_ARTISTS);
        JSABroadcastSender.sendBroadcast(getContext(), intent);

        return new Result(ResultCode.FAILURE_UNKNOWN);
    }


    // static methods ..................................................................................................

    
    public static Result execute(Context context, SDIApplicationModel applicationModel, SDIDbHelper dbHelper, Serializer serializer, SCMServerUtil.OauthConsumer consumer, RequestQueue queue, int page) throws Exception
    {
        final SDIShopHomeModel shopHomeModel = applicationModel.getShopHomeModel();
        final SDIPreferencesModel preferencesModel = applicationModel.getPreferencesModel();
        final String countryCode = preferencesModel.getCountryCode();
        final String shopId = preferencesModel.getShopId();
        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Set before the try so the finally below clears it on every exit, including the early
        // returns and exceptions.
        shopHomeModel.setIsUpdatingChartArtists(true);

        try
        {
            final Intent startedIntent = new Intent(BROADCAST_STARTED_FETCH_CHART_ARTISTS);
            JSABroadcastSender.sendBroadcast(context, startedIntent);

            // call the server
            final SDIGetChartArtistsJob.Result jobResult = SDIGetChartArtistsJob.execute(context, serializer, consumer, queue, countryCode, shopId, page);
            // -1L is passed as the fallback for a page with no stored expiry.
            final long dateValue = applicationModel.getPreferencesModel().getCacheExpiryDate("cache_chart_artists_date", page, -1L);
            final Cache.Entry entry = jobResult.getCacheEntry();

            if (entry == null)
            {
                throw new IllegalStateException("response cache entry cannot be null");
            }

            // date unchanged, use cached
            if (dateValue == entry.ttl)
            {
                // force UI to update in case not yet updated
                final Intent intent = new Intent(BROADCAST_COMPLETED_FETCH_CHART_ARTISTS);
                // Reached when the stored value equals the entry's ttl: nothing is written, but
                // the completed broadcast still fires and SUCCESS_NO_CHANGE is returned.
                JSABroadcastSender.sendBroadcast(context, intent);
                return new Result(SDIUpdateChartArtistsJob.ResultCode.SUCCESS_NO_CHANGE);
            }

            final List<SDIChartArtist> list = jobResult.getArtists();
            // A null artist list fails the run with IllegalStateException before any rows are
            // touched.
            if (list == null)
            {
                throw new IllegalStateException();
            }

            db.beginTransaction();
            try
            {
                // if the user has scrolled to a new page before the sites chart artist data returned, do not
                // clear existing data from other pages
                final long count = SDIChartArtist.getAllChartArtistsCount(db);
                // limit is the number of rows the earlier pages fill. If the page size were 20,
                // page 3 would give (3-1)*20 = 40. When fewer rows are stored than that, an
                // earlier page has not arrived yet, so the run returns FAILURE_OUT_OF_ORDER
                // without marking the transaction successful.
                final int limit = (page - 1) * SDIConstants.CHARTS_PAGE_SIZE;
                if (count < limit)
                {
                    return new Result(SDIUpdateChartArtistsJob.ResultCode.FAILURE_OUT_OF_ORDER);
                }
                // Deletes rows whose chart number is above limit, so this page and all later ones
                // are replaced while earlier pages stay. For page 1 the limit is 0, so every row
                // with a positive chart number goes.
                SDIChartArtist.deleteChartArtistsChartNumberGreaterThan(db, limit);

                // insert database entries with new data
                for (final SDIChartArtist chartArtist : list)
                {
                    chartArtist.insert(db);
                }

                // Without this call endTransaction rolls back, as happens on the out-of-order
                // return or when an insert throws.
                db.setTransactionSuccessful();
            }
            finally
            {
                // The new expiry is saved only after this commit, so a rolled-back write keeps the
                // old expiry and the next run fetches the page again.
                db.endTransaction();
            }

            // set the server date for later cache comparison
            SDIApplication.getApplicationModel().getPreferencesModel().setCacheExpiryDate("cache_chart_artists_date", page, entry);

            // update total chart artist count
            SDIApplication.getApplicationModel().getPreferencesModel().setChartArtistCount(jobResult.getTotalArtistCount());

            // send broadcast that we updated
            final Intent intent = new Intent(BROADCAST_COMPLETED_FETCH_CHART_ARTISTS);
            JSABroadcastSender.sendBroadcast(context, intent);

            return new Result(ResultCode.SUCCESS);
        }
        finally
        {
            shopHomeModel.setIsUpdatingChartArtists(false);
        }
    }


    // inner classes ..................................................................................................


    public static final class Result
    {
        /**
         * Holds one int code from ResultCode; the private constructor limits creation to this job.
         */
        private final int mResultCode;

        private Result(int resultCode)
        {
            mResultCode = resultCode;
        }

        public int getResultCode()
        {
            return mResultCode;
        }
    }

    public static final class ResultCode extends SDIServerUtil.GenericResultCode
    {
        /**
         * These job-specific codes extend the generic ones, and isSuccess and isFailure below add
         * them, so 201 counts as success and 202 as failure.
         */
        public static final int FAILURE_OUT_OF_ORDER = 202;
        public static final int SUCCESS_NO_CHANGE = 201;

        public static boolean isSuccess(int code)
        {
            return SDIServerUtil.GenericResultCode.isSuccess(code) || code == SUCCESS_NO_CHANGE;
        }


        public static boolean isFailure(int code)
        {
            return SDIServerUtil.GenericResultCode.isFailure(code) || code == FAILURE_OUT_OF_ORDER;
        }

    }
}
