/*
 * Fetches one page of the artist chart and turns the XML reply into a Result. The instance execute
 * reads the country code and shop id from the injected application model and the page from a
 * Bundle made by buildBundle, then passes everything to the static execute, which callers can also
 * use directly with explicit dependencies. retrieveNetworkResponse builds a query string from
 * key-sorted parameters and runs a cache-aware Volley string request, waiting for its reply.
 * handleException turns any exception into a FAILURE_UNKNOWN result after showing a debug toast.
 */
package uk.co.braratra.android.library.eo.server.job;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.android.volley.Cache;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;

import nz.co.braranex.android.job.JDHDaggerBackgroundJob;
import nz.co.meldavia.android.runnable.JSAShowDebugToastRunnable;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.tuple.JSATuple;

import org.simpleframework.xml.Serializer;

import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.SDIConstants;
import uk.co.braratra.android.library.eo.SDIChartArtist;
import uk.co.braratra.android.library.model.SDIPreferencesModel;
import uk.co.braratra.android.library.util.SDIChartsUtil;
import uk.co.braratra.android.library.util.SDIServerUtil;
import uk.co.braratra.commons.util.SCMServerUtil;

public final class SDIGetChartArtistsJob extends JDHDaggerBackgroundJob<SDIGetChartArtistsJob.Result> {

    /**
     * The same key is written by buildBundle and read by execute, so the two must stay in step.
     */
    private static final String EXTRA_PAGE = "extra_page";

    /**
     * These fields are filled by SDIGetChartArtistsJob$$InjectAdapter.injectMembers; the instance
     * execute dereferences mModel, so injection has to happen before the job runs.
     */
    @Inject Serializer mSerializer;
    @Inject SCMServerUtil.OauthConsumer mConsumer;
    @Inject RequestQueue mQueue;
    @Inject SDIApplicationModel mModel;

    public SDIGetChartArtistsJob(final Context context) {
        super(context);
    }

    public static Bundle buildBundle(final int page) {
        final Bundle output = new Bundle();
        output.putInt(EXTRA_PAGE, page);
        return output;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Result execute(final Bundle args, final JSAStoppableProcess stoppableProcess) throws Exception {
        final SDIPreferencesModel prefs = mModel.getPreferencesModel();
        final String countryCode = prefs.getCountryCode();
        final String shopId = prefs.getShopId();
        // A null Bundle and a Bundle without the key both give page 1; buildBundle(3) gives page
        // 3.
        final int page = (args != null) ? args.getInt(EXTRA_PAGE, 1) : 1;
        return execute(getContext(), mSerializer, mConsumer, mQueue, countryCode, shopId, page);
    }

    @SuppressWarnings("unchecked")
    public static Result execute(final Context context, final Serializer serializer, final SCMServerUtil.OauthConsumer consumer, final RequestQueue queue, final String countryCode, final String shopId, final int page) throws Exception {
        final VolleyUtil.CacheEntryResponse cacheEntryResponse = retrieveNetworkResponse(context, consumer, queue, countryCode, shopId, page);
        // A null body is raised as an exception here instead of being passed to the serializer.
        if(cacheEntryResponse.getResponse() == null) {
            throw new IllegalStateException();
        }
        final SDIChartsUtil.ChartArtistResponse chartArtistResponse = serializer.read(SDIChartsUtil.ChartArtistResponse.class, (String) cacheEntryResponse.getResponse());
        // SUCCESS needs a parsed object, a non-null artist list and an error resource id of zero
        // or less. For example, mErrorMessageResId 0 with a list gives SUCCESS with the cache
        // entry and total count, while any positive id gives FAILURE_UNKNOWN with a null list and
        // a count of 0.
        return (chartArtistResponse != null && chartArtistResponse.mChartArtists != null && chartArtistResponse.mErrorMessageResId <= 0) ? new Result(ResultCode.SUCCESS, cacheEntryResponse.getCacheEntry(), chartArtistResponse.mChartArtists, chartArtistResponse.getTotalItemCount()) : new Result(ResultCode.FAILURE_UNKNOWN);
    }

    private static VolleyUtil.CacheEntryResponse<String> retrieveNetworkResponse(final Context context, final SCMServerUtil.OauthConsumer consumer, final RequestQueue queue, final String countryCode, final String shopId, final int page) throws UnsupportedEncodingException, InterruptedException, ExecutionException {
        final StringBuilder buf = new StringBuilder(SDIConstants.SEVEN_DIGITAL_CHART_ARTIST_URL);
        final List<JSATuple<String, String>> params = new ArrayList<JSATuple<String, String>>();
        // A null consumer sends an empty key instead of failing; otherwise the first component of
        // the consumer's tuple is used.
        params.add(new JSATuple("oauth_consumer_key", (consumer != null) ? consumer.toTuple().getA() : ""));
        params.add(new JSATuple("pageSize", Integer.toString(SDIConstants.CHARTS_PAGE_SIZE)));
        params.add(new JSATuple("page", Integer.toString(page)));
        params.add(new JSATuple("shopId", shopId));
        // The country is left out when unknown and is lower-cased with Locale.US, so "GB" always
        // becomes "gb" whatever the device locale.
        if(countryCode != null) {
            params.add(new JSATuple("country", countryCode.toLowerCase(Locale.US)));
        }
        // Sorting by key makes the same inputs produce the same URL text whatever order the
        // parameters were added in.
        Collections.sort(params, SDIServerUtil.SORT_ALPHABETICAL_BY_KEY);
        buf.append("?");
        buf.append(SDIServerUtil.buildUrlParameterString(params));
        // executeStringRequest waits for the reply, which is why this method declares
        // InterruptedException and ExecutionException.
        return VolleyUtil.executeStringRequest(SDIServerUtil.getCacheEntryRequestParams(context, queue, 0, buf.toString()));
    }

    @Override
    public Result handleException(final Bundle args, final Exception exception, final JSAStoppableProcess stoppableProcess) {
        JSAShowDebugToastRunnable.show(getContext(), "problem retrieving chart releases", Toast.LENGTH_LONG);
        // Callers must check getResultCode before using getArtists, which is null here.
        return new Result(ResultCode.FAILURE_UNKNOWN);
    }

    /**
     * The constants in use, SUCCESS and FAILURE_UNKNOWN, come from GenericNetworkResultCode.
     */
    public static final class ResultCode extends SDIServerUtil.GenericNetworkResultCode {
    }

    /**
     * Immutable holder; the one-argument constructor leaves the cache entry and list null and the
     * count at 0.
     */
    public static final class Result {
        private final int mResultCode;
        private final Cache.Entry mCacheEntry;
        private final List<SDIChartArtist> mArtists;
        private final int mTotalArtistCount;

        private Result(final int resultCode) {
            this(resultCode, null, null, 0);
        }

        private Result(final int resultCode, final Cache.Entry cacheEntry, final List<SDIChartArtist> artists, final int totalArtistCount) {
            mResultCode = resultCode;
            mCacheEntry = cacheEntry;
            mArtists = artists;
            mTotalArtistCount = totalArtistCount;
        }

        public int getResultCode() {
            return mResultCode;
        }

        public Cache.Entry getCacheEntry() {
            return mCacheEntry;
        }

        public List<SDIChartArtist> getArtists() {
            return mArtists;
        }

        public int getTotalArtistCount() {
            return mTotalArtistCount;
        }
    }
}
