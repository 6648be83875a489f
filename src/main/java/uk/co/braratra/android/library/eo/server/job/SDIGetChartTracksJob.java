/*
 * Fetches one page of the track chart and parses the XML reply into a Result. The instance execute
 * gets country and shop from preferences and the page from a Bundle built by buildBundle, then
 * calls the static execute. That method builds a key-sorted query restricted to download usage
 * types, waits for the cache-aware Volley reply, and parses the body through parseResponse.
 * parseResponse is public, so code outside this class can read a chart-track body with the same
 * serializer. handleException shows a debug toast and returns FAILURE_UNKNOWN.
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
import uk.co.braratra.android.library.eo.SDIChartTrack;
import uk.co.braratra.android.library.model.SDIPreferencesModel;
import uk.co.braratra.android.library.util.SDIChartsUtil;
import uk.co.braratra.android.library.util.SDIServerUtil;

public final class SDIGetChartTracksJob extends JSABackgroundJob.SimpleBackgroundJob<SDIGetChartTracksJob.Result> {

    /**
     * Shared by buildBundle and execute; changing one without the other would always give page 1.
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
        // A null Bundle or a missing key gives page 1.
        final int page = (args != null) ? args.getInt(EXTRA_PAGE, 1) : 1;
        return execute(context, countryCode, shopId, page);
    }

    public static Result execute(final Context context, final String countryCode, final String shopId, final int page) throws Exception {
        final VolleyUtil.CacheEntryResponse<String> cacheEntryResponse = retrieveNetworkResponse(context, countryCode, shopId, page);
        // A null body is raised as an exception before parsing starts.
        if(cacheEntryResponse.getResponse() == null) {
            throw new IllegalStateException();
        }
        final SDIChartsUtil.ChartTrackResponse chartTrackResponse = parseResponse(cacheEntryResponse.getResponse());
        // Success needs a parsed response, a non-null track list and an error resource id of zero
        // or less; otherwise FAILURE_UNKNOWN carries a null list and a count of 0.
        return (chartTrackResponse != null && chartTrackResponse.mChartTracks != null && chartTrackResponse.mErrorMessageResId <= 0) ? new Result(ResultCode.SUCCESS, cacheEntryResponse.getCacheEntry(), chartTrackResponse.mChartTracks, chartTrackResponse.getTotalItemCount()) : new Result(ResultCode.FAILURE_UNKNOWN);
    }

    private static VolleyUtil.CacheEntryResponse<String> retrieveNetworkResponse(final Context context, final String countryCode, final String shopId, final int page) throws UnsupportedEncodingException, InterruptedException, ExecutionException {
        final JSATuple<String, String> oauthConsumer = SDIApplication.getApplicationModel().getOauthConsumer();
        final StringBuilder buf = new StringBuilder(SDIConstants.SEVEN_DIGITAL_CHART_TRACK_URL);
        final List<JSATuple<String, String>> params = new ArrayList<JSATuple<String, String>>();
        // A missing consumer on the application model yields an empty key value rather than
        // dropping the parameter.
        params.add(new JSATuple("oauth_consumer_key", (oauthConsumer != null ? oauthConsumer.getA() : "")));
        params.add(new JSATuple("pageSize", Integer.toString(SDIConstants.CHARTS_PAGE_SIZE)));
        params.add(new JSATuple("page", Integer.toString(page)));
        params.add(new JSATuple("usageTypes", "download"));
        params.add(new JSATuple("shopId", shopId));
        // Country is added only when set, lower-cased with Locale.US, so "US" becomes "us" on
        // every locale.
        if(countryCode != null) {
            params.add(new JSATuple("country", countryCode.toLowerCase(Locale.US)));
        }
        // Sorting by key makes the URL text depend only on the values, not on insertion order.
        Collections.sort(params, SDIServerUtil.SORT_ALPHABETICAL_BY_KEY);
        buf.append("?");
        buf.append(SDIServerUtil.buildUrlParameterString(params));
        final String url = buf.toString();
        // Blocks until the reply arrives, which is why InterruptedException and ExecutionException
        // are declared.
        return VolleyUtil.executeStringRequest(SDIServerUtil.getCacheEntryRequestParams(context, SDIApplication.getVolleyRequestQueue(), 0, url));
    }

    public static SDIChartsUtil.ChartTrackResponse parseResponse(final String response) throws Exception {
        // Uses the application-wide Simple XML serializer; a null return is treated as failure by
        // execute.
        return SDIApplication.getSerializer().read(SDIChartsUtil.ChartTrackResponse.class, response);
    }

    @Override
    public Result handleException(final Context context, final Bundle args, final Exception exception, final Handler handler) {
        JSAShowDebugToastRunnable.show(context, "problem retrieving chart tracks", Toast.LENGTH_LONG);
        // The failure result leaves the cache entry and track list null and the total at 0.
        return new Result(ResultCode.FAILURE_UNKNOWN);
    }

    public static final class ResultCode extends SDIServerUtil.GenericNetworkResultCode {
    }

    /**
     * Immutable holder for one page of tracks and the total track count reported by the response.
     */
    public static final class Result {
        private final int mResultCode;
        private final Cache.Entry mCacheEntry;
        private final List<SDIChartTrack> mTracks;
        private final int mTotalTrackCount;

        private Result(final int resultCode) {
            this(resultCode, null, null, 0);
        }

        private Result(final int resultCode, final Cache.Entry cacheEntry, final List<SDIChartTrack> tracks, final int totalTrackCount) {
            mResultCode = resultCode;
            mCacheEntry = cacheEntry;
            mTracks = tracks;
            mTotalTrackCount = totalTrackCount;
        }

        public int getResultCode() {
            return mResultCode;
        }

        public Cache.Entry getCacheEntry() {
            return mCacheEntry;
        }

        public List<SDIChartTrack> getTracks() {
            return mTracks;
        }

        public int getTotalTrackCount() {
            return mTotalTrackCount;
        }
    }
}
