/*
 * Fetches one page of the release chart and parses the XML reply into a Result. Instead of
 * injected fields it uses the static SDIApplication accessors for preferences, OAuth consumer,
 * serializer and request queue. The instance execute takes the page from a Bundle made by
 * buildBundle and the country and shop from preferences, then defers to the static execute. That
 * method calls retrieveNetworkResponse, which builds a key-sorted query that asks only for
 * download usage types, waits for the cache-aware Volley reply, and maps the parsed response to
 * success or FAILURE_UNKNOWN. handleException shows a debug toast and returns a failure result.
 */
package uk.co.braratra.android.library.eo.server.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.android.volley.Cache;
import com.android.volley.VolleyUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.runnable.JSAShowDebugToastRunnable;
import nz.co.meldavia.android.tuple.JSATuple;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIConstants;
import uk.co.braratra.android.library.eo.SDIChartRelease;
import uk.co.braratra.android.library.model.SDIPreferencesModel;
import uk.co.braratra.android.library.util.SDIChartsUtil;
import uk.co.braratra.android.library.util.SDIServerUtil;

public final class SDIGetChartReleasesJob extends JSABackgroundJob.SimpleBackgroundJob<SDIGetChartReleasesJob.Result> {

    /**
     * Read by execute and written by buildBundle; both must use this one key.
     */
    private static final String EXTRA_PAGE = "extra_page";

    public static Bundle buildBundle(final int page) {
        final Bundle output = new Bundle();
        output.putInt(EXTRA_PAGE, page);
        return output;
    }

    @Override
    public Result execute(final Context context, final Bundle args, final Handler handler) throws Exception {
        final SDIPreferencesModel prefs = SDIApplication.getApplicationModel().getPreferencesModel();
        final String countryCode = prefs.getCountryCode();
        final String shopId = prefs.getShopId();
        // A null Bundle or a missing key falls back to page 1.
        final int page = (args != null) ? args.getInt(EXTRA_PAGE, 1) : 1;
        return execute(context, countryCode, shopId, page);
    }

    public static Result execute(final Context context, final String countryCode, final String shopId, final int page) throws Exception {
        final VolleyUtil.CacheEntryResponse cacheEntryResponse = retrieveNetworkResponse(context, countryCode, shopId, page);
        // A missing body becomes an IllegalStateException rather than a null handed to the
        // serializer.
        if(cacheEntryResponse.getResponse() == null) {
            throw new IllegalStateException();
        }
        final SDIChartsUtil.ChartReleaseResponse chartReleaseResponse = SDIApplication.getSerializer().read(SDIChartsUtil.ChartReleaseResponse.class, (String) cacheEntryResponse.getResponse());
        // Success needs a parsed response, a non-null release list and an error resource id of
        // zero or less; a positive id such as 5 yields FAILURE_UNKNOWN, a null list and a count of
        // 0.
        return (chartReleaseResponse != null && chartReleaseResponse.mChartReleases != null && chartReleaseResponse.mErrorMessageResId <= 0) ? new Result(ResultCode.SUCCESS, cacheEntryResponse.getCacheEntry(), chartReleaseResponse.mChartReleases, chartReleaseResponse.getTotalItemCount()) : new Result(ResultCode.FAILURE_UNKNOWN);
    }

    private static VolleyUtil.CacheEntryResponse<String> retrieveNetworkResponse(final Context context, final String countryCode, final String shopId, final int page) throws UnsupportedEncodingException, InterruptedException, ExecutionException {
        final JSATuple<String, String> oauthConsumer = SDIApplication.getApplicationModel().getOauthConsumer();
        final StringBuilder buf = new StringBuilder(SDIConstants.SEVEN_DIGITAL_CHART_RELEASE_URL);
        final List<JSATuple<String, String>> params = new ArrayList<JSATuple<String, String>>();
        // With no consumer on the application model the key parameter is sent empty rather than
        // omitted.
        params.add(new JSATuple("oauth_consumer_key", (oauthConsumer != null) ? oauthConsumer.getA() : ""));
        params.add(new JSATuple("pageSize", Integer.toString(SDIConstants.CHARTS_PAGE_SIZE)));
        params.add(new JSATuple("page", Integer.toString(page)));
        // Unlike the artist chart request, this query restricts releases to the download usage
        // type.
        params.add(new JSATuple("usageTypes", "download"));
        params.add(new JSATuple("shopId", shopId));
        // Country is optional and lower-cased with Locale.US so the value does not depend on the
        // device locale.
        if(countryCode != null) {
            params.add(new JSATuple("country", countryCode.toLowerCase(Locale.US)));
        }
        // Key-sorting fixes the parameter order, so equal inputs always give identical URL text.
        Collections.sort(params, SDIServerUtil.SORT_ALPHABETICAL_BY_KEY);
        buf.append("?");
        buf.append(SDIServerUtil.buildUrlParameterString(params));
        final String url = buf.toString();
        // Waits for the request to finish, hence the InterruptedException and ExecutionException
        // in the signature.
        return VolleyUtil.executeStringRequest(SDIServerUtil.getCacheEntryRequestParams(context, SDIApplication.getVolleyRequestQueue(), 0, url));
    }

    @Override
    public Result handleException(final Context context, final Bundle args, final Exception exception, final Handler handler) {
        JSAShowDebugToastRunnable.show(context, "problem retrieving chart releases", Toast.LENGTH_LONG);
        // The failure result has a null cache entry and release list and a total of 0, so callers
        // must check the code first.
        return new Result(ResultCode.FAILURE_UNKNOWN);
    }

    public static final class ResultCode extends SDIServerUtil.GenericNetworkResultCode {
    }

    /**
     * Immutable holder for one page of releases plus the total count across all pages as given by
     * the response.
     */
    public static final class Result {
        private final int mResultCode;
        private final Cache.Entry mCacheEntry;
        private final List<SDIChartRelease> mReleases;
        private final int mTotalReleaseCount;

        private Result(final int resultCode) {
            this(resultCode, null, null, 0);
        }

        private Result(final int resultCode, final Cache.Entry cacheEntry, final List<SDIChartRelease> releases, final int totalReleaseCount) {
            mResultCode = resultCode;
            mCacheEntry = cacheEntry;
            mReleases = releases;
            mTotalReleaseCount = totalReleaseCount;
        }

        public int getResultCode() {
            return mResultCode;
        }

        public Cache.Entry getCacheEntry() {
            return mCacheEntry;
        }

        public List<SDIChartRelease> getReleases() {
            return mReleases;
        }

        public int getTotalReleaseCount() {
            return mTotalReleaseCount;
        }
    }
}
