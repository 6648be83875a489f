package uk.co.braratra.android.library.eo.server.job;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.List;

import javax.inject.Inject;

import nz.co.braranex.android.job.JDHDaggerBackgroundJob;
import nz.co.meldavia.android.runnable.JSAShowDebugToastRunnable;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSANetworkUtil;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.SDIConstants;
import uk.co.braratra.android.library.eo.server.xml.SDIRawXmlSearchResult;
import uk.co.braratra.android.library.eo.server.xml.SDISearchResult;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;
import uk.co.braratra.android.library.util.SDIServerUtil;
import uk.co.braratra.commons.util.SCMServerUtil;

/**
 * Search the shop for things. The job accepts a query, and search result type (release, artist or track) as well as
 * an optional page size (number of results). The actual search API service call is done synchronously and so should
 * be run on a background thread.
 */
public class SDISearchShopJob extends JDHDaggerBackgroundJob<SDISearchShopJob.Result> {

    /**
     * These keys are shared by buildBundle and execute; renaming one here changes both sides
     * together, but bundles built elsewhere with the literal strings would stop matching.
     */
    private static final String EXTRA_TYPE = "type";
    private static final String EXTRA_QUERY = "query";
    private static final String EXTRA_PAGE_SIZE = "page_size";

    /**
     * Used only by the two-argument buildBundle; a bundle missing "page_size" reads back as 0 in
     * execute, not as this value.
     */
    private static final int DEFAULT_PAGE_SIZE = 50;

    /**
     * Filled by the inject adapter before execute runs; execute dereferences it without a null
     * check.
     */
    @Inject
    SCMServerUtil.OauthConsumer mConsumer;

    @Inject
    Serializer mSerializer;

    @Inject
    SDIApplicationModel mModel;

    /**
     * Builds up a {@link android.os.Bundle} object which can be used to run this job.
     * <p/>
     * This method:
     * <ul>
     * <li>Puts the search 'type'</li>
     * <li>Puts a copy of the 'query'</li>
     * <li>'page_size' sets to 50.</li>
     * </ul>
     *
     * @param type the result type to search for.
     * @param query the search query.
     * @return {@link Bundle} containing 'type', 'query', 'page_size' = 50
     */
    public static Bundle buildBundle(final SDISearchResult.SearchResultType type, final String query) {
        // Delegates so both overloads write exactly the same three keys.
        return buildBundle(type, query, DEFAULT_PAGE_SIZE);
    }

    /**
     * Builds up a {@link android.os.Bundle} object which can be used to run this job.
     * <p/>
     * This method:
     * <ul>
     * <li>Puts the search 'type'</li>
     * <li>Puts a copy of the 'query'</li>
     * <li>'page_size' sets to the value passed.</li>
     * </ul>
     *
     * @param type the result type to search for.
     * @param query the search query.
     * @param pageSize the search result page size.
     * @return {@link Bundle} containing 'type', 'query' and 'page_size'
     */
    public static Bundle buildBundle(final SDISearchResult.SearchResultType type, final String query, final int pageSize) {
        final Bundle extras = new Bundle();
        // The type is stored as a Serializable and cast back in execute and handleException, so it
        // must stay a SearchResultType.
        extras.putSerializable(EXTRA_TYPE, type);
        extras.putString(EXTRA_QUERY, query);
        extras.putInt(EXTRA_PAGE_SIZE, pageSize);
        return extras;
    }

    /**
     * Constructor for a search job.
     *
     * @param context the context to run under. If unsure, use the application context.
     */
    public SDISearchShopJob(final Context context) {
        super(context);
    }

    /**
     * Executes the job with a bundle, this bundle should be built up with {@link #buildBundle(SDISearchResult.SearchResultType, String)}
     *
     * @param extras the bundle containing the search information.
     * @param stoppableProcess a simple interface to query if the request has been stopped.
     * @return a built result with the search raw search results on it.
     */
    @Override
    public Result execute(final Bundle extras, final JSAStoppableProcess stoppableProcess) throws Exception {

        // getInt returns 0 when "page_size" is absent, so a hand-built bundle without it sends
        // pageSize=0 to the server.
        final String query = extras.getString(EXTRA_QUERY);
        final SDISearchResult.SearchResultType searchType = (SDISearchResult.SearchResultType) extras.getSerializable(EXTRA_TYPE);
        final int pageSize = extras.getInt(EXTRA_PAGE_SIZE);

        // A null type is not checked here; it reaches the switch in the static execute and throws
        // a NullPointerException there.
        if (query == null) {
            throw new IllegalArgumentException("query cannot be null");
        }

        // The consumer and country are read on each run, so a country change in preferences
        // affects the next search.
        final JSATuple<String, String> consumer = mConsumer.toTuple();
        final String countryCode = mModel.getPreferencesModel().getCountryCode();

        return execute(
                getContext(),
                searchType,
                mSerializer,
                query,
                pageSize,
                consumer,
                countryCode,
                stoppableProcess);
    }

    /**
     * Executes the search directly with the given parameters.
     *
     * @param context the context to run under.
     * @param searchType the result type to query.
     * @param serializer the serializer to use.
     * @param query the search query.
     * @param pageSize number of results to return.
     * @param consumer the oauth consumer to use.
     * @param countryCode the country code.
     * @param stoppableProcess a simple interface to query if the request has been stopped.
     * @return a built result with the search raw search results on it.
     */
    public static Result execute(final Context context, final SDISearchResult.SearchResultType searchType, final Serializer serializer, final String query,
                                 final int pageSize, final JSATuple<String, String> consumer, final String countryCode, final JSAStoppableProcess stoppableProcess) throws Exception {

        // Checked before anything else so a bad call fails without any network traffic.
        if (context == null || query == null) {
            throw new IllegalArgumentException();
        }

        // get the search type
        final String searchBaseUrl;
        // Switching on a null searchType throws NullPointerException before the default branch is
        // reached.
        switch(searchType) {
            case RELEASE:
                searchBaseUrl = SDIConstants.SEVEN_DIGITAL_SEARCH_RELEASE_URL;
                break;

            case ARTIST:
                searchBaseUrl = SDIConstants.SEVEN_DIGITAL_SEARCH_ARTISTS_URL;
                break;

            case TRACK:
                searchBaseUrl = SDIConstants.SEVEN_DIGITAL_SEARCH_TRACKS_URL;
                break;

            default:
                throw new IllegalArgumentException(searchType + ": Not a valid search type");
        }

        // The stop flag is polled before each costly step: before building the request, before
        // sending it and before parsing.
        if (stoppableProcess != null && stoppableProcess.isStopped()) {
            return new Result(searchType, ResultCode.STOPPED);
        }

        // capture time
        final long start = System.currentTimeMillis();

        // build up the url
        final StringBuffer urlBuffer = new StringBuffer();
        // Only the query, consumer key and page size are URL-encoded; country and shop id are
        // appended raw and must already be URL-safe.
        urlBuffer.append(searchBaseUrl);
        urlBuffer.append("?q=");
        urlBuffer.append(URLEncoder.encode(query, "UTF-8"));
        urlBuffer.append("&oauth_consumer_key=");
        // With no consumer the key parameter is sent empty rather than left out.
        urlBuffer.append(URLEncoder.encode((consumer != null) ? consumer.getA() : "", "UTF-8"));
        if (countryCode != null) {
            urlBuffer.append("&country=" + countryCode);
        }
        // The shop id comes from the global application model, not from the injected mModel, so it
        // is not passed in by callers of the static execute.
        urlBuffer.append("&shopid=").append(SDIApplication.getApplicationModel().getPreferencesModel().getShopId());
        // For example pageSize 50 adds "&pageSize=50"; only download usage types are requested.
        urlBuffer.append("&pageSize=").append(URLEncoder.encode(String.valueOf(pageSize), "UTF-8"));
        urlBuffer.append("&usageTypes=download");

        final HttpClient client = SDIServerUtil.getHttpClient();
        final HttpGet get = SDIServerUtil.getHttpGet(urlBuffer.toString(), true, true);

        // only continue if request not stopped
        if (stoppableProcess != null && stoppableProcess.isStopped()) {
            return new Result(searchType, ResultCode.STOPPED);
        }

        // execute the call
        final HttpResponse response = client.execute(get);
        // Any non-200 status is reported as FAILURE_UNKNOWN with no response body; transport
        // errors throw instead and end up in handleException.
        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            return new Result(searchType, ResultCode.FAILURE_UNKNOWN);
        }

        // only continue if request not stopped
        if (stoppableProcess != null && stoppableProcess.isStopped()) {
            // A stop after the response arrives still discards it, so no parse work is done for a
            // cancelled search.
            return new Result(searchType, ResultCode.STOPPED);
        }

        // parse the response
        final Response parsedResponse = parseResponse(JSANetworkUtil.unzip(response), serializer);

        // track the timings.
        final long loadTime = System.currentTimeMillis() - start;
        // Timing covers URL building, the request and parsing, but not the early stop checks. It
        // is recorded only on success.
        SDIAnalyticsUtil.trackTimingShopSearchTextLoadTime(loadTime, query, SDIApplication.getDeviceState().isWifiConnected());

        // return the result
        return new Result(searchType, parsedResponse);
    }

    /**
     * Simple override of the handleException method. It shows a debug toast and logs the exception
     * if debugging is on.
     *
     * @param extras the bundle the search type is read from.
     * @param exception the exception to handle.
     * @param stoppableProcess ignored.
     * @return a simple result object with the result code set to FAILURE_UNKNOWN.
     */
    @Override
    public Result handleException(final Bundle extras, final Exception exception, final JSAStoppableProcess stoppableProcess) {

        // Read again from the bundle so the failure result still carries the search type; it may
        // be null if the bundle lacked it.
        final SDISearchResult.SearchResultType searchType = (SDISearchResult.SearchResultType) extras.getSerializable(EXTRA_TYPE);

        // The toast below is shown regardless of this flag; only the log line depends on it.
        final boolean showError = SDIApplication.isDebugging();

        JSAShowDebugToastRunnable.show(getContext(), "error in " + getClass().getSimpleName(), Toast.LENGTH_LONG);

        if (showError) {
            JSALogUtil.e("error in " + getClass().getSimpleName(), exception);
        }

        // Every exception, including parse errors, collapses to FAILURE_UNKNOWN with a null
        // response.
        return new Result(searchType, ResultCode.FAILURE_UNKNOWN);
    }

    /**
     * Parse the XML response. This method is public and static to allow other classes (which run jobs) to
     * call the static {@link #execute(android.content.Context, uk.co.braratra.android.library.eo.server.xml.SDISearchResult.SearchResultType, org.simpleframework.xml.Serializer, String, int, nz.co.meldavia.android.tuple.JSATuple, String, nz.co.meldavia.android.service.JSAStoppableProcess)} method
     * but still be able to parse the response directly.
     *
     * @param string the raw response string from the server.
     * @param serializer the serializer to use.
     * @return the {@link uk.co.braratra.android.library.eo.server.job.SDISearchShopJob.Response} object with the parsed
     * 'searchResults' element as a list of {@link uk.co.braratra.android.library.eo.server.xml.SDIRawXmlSearchResult} objects.
     * @throws Exception either a parsing or i/o exception.
     */
    public static Response parseResponse(final String string, final Serializer serializer) throws Exception {
        // Reading through Response ignores unknown elements because its root is not strict.
        return serializer.read(Response.class, string);
    }

    /**
     * A simple callback class for a search job. Better result handling of a result.
     */
    public static final class Result {

        private final SDISearchResult.SearchResultType mSearchType;

        /**
         * If the result of {@link #mResultCode} is {@link SDISearchShopJob.ResultCode#SUCCESS} then
         * this response will be set.
         */
        private final Response mResponse;

        /**
         * A simple result code.
         */
        private final ResultCode mResultCode;

        /**
         * Used for STOPPED and failure codes; the response is always null with these.
         */
        private Result(final SDISearchResult.SearchResultType searchType, final ResultCode resultCode) {
            mSearchType = searchType;
            mResultCode = resultCode;
            mResponse = null;
        }

        /**
         * The only path to SUCCESS, so a SUCCESS result always carries a parsed response.
         */
        private Result(final SDISearchResult.SearchResultType searchType, final Response response) {
            mSearchType = searchType;
            mResultCode = ResultCode.SUCCESS;
            mResponse = response;
        }

        /**
         * Accessor for the 'resultCode'
         *
         * @return the result code.
         */
        public ResultCode getResultCode() {
            return mResultCode;
        }

        /**
         * Accessor for the response. It is only set if the result code is {@link ResultCode#SUCCESS}.
         *
         * @return the parsed response object.
         */
        public Response getResponse() {
            return mResponse;
        }

        /**
         * Returns the search result type used to search.
         *
         * @return the search result type used to search.
         */
        public SDISearchResult.SearchResultType getSearchType() {
            return mSearchType;
        }
    }

    /**
     * A simple result code.
     */
    public static enum ResultCode {
        SUCCESS,
        STOPPED,
        FAILURE_UNKNOWN
    }

    /**
     * This is the class which the XML object will be serialized into.
     */
    @Root(strict=false)
    public static class Response {

        /**
         * Both "status" and the paged fields are required by the serializer; a response missing
         * any of them fails to parse and throws.
         */
        @Attribute(name="status")
        private String mStatus;

        @Element(name="page") @Path("searchResults")
        private int mPage;

        @Element(name="pageSize") @Path("searchResults")
        private int mPageSize;

        @Element(name="totalItems") @Path("searchResults")
        private int mTotalItemCount;

        /**
         * required is false, so a search with no hits leaves this list null rather than empty;
         * callers must check for null.
         */
        @ElementList(entry="searchResult", inline=true, name="searchResults", required = false) @Path("searchResults")
        private List<SDIRawXmlSearchResult> mSearchResults;

        /**
         * Returns the status of the response.
         *
         * @return the status.
         */
        public String getStatus() {
            return mStatus;
        }

        /**
         * Returns page number of the search results.
         *
         * @return the page of the result set.
         */
        public int getPage() {
            return mPage;
        }

        /**
         * Returns the page size of the result set.
         *
         * @return the size of the result set.
         */
        public int getPageSize() {
            return mPageSize;
        }

        /**
         * Returns the total number of items in the result set.
         *
         * @return the total number of items in the response.
         */
        public int getTotalItemCount() {
            return mTotalItemCount;
        }

        /**
         * Returns the list of search results. This is the raw xml result, we still have to convert each one to the real
         * object.
         *
         * @return the list of search results.
         */
        public List<SDIRawXmlSearchResult> getSearchResults() {
            return mSearchResults;
        }
    }
}
