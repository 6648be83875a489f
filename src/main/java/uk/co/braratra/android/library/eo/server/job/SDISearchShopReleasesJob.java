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
import uk.co.braratra.android.library.util.SDIServerUtil;
import uk.co.braratra.commons.util.SCMServerUtil;

/**
 * Search the shop for releases. The job accepts a query as well as
 * an optional page size (number of results). The actual search API service call is done synchronously and so should
 * be run on a background thread.
 */
public class SDISearchShopReleasesJob extends JDHDaggerBackgroundJob<SDISearchShopReleasesJob.Result> {

    /**
     * These keys must match between buildBundle and execute; this job carries no type key because
     * it always searches releases.
     */
    private static final String EXTRA_QUERY = "query";
    private static final String EXTRA_PAGE_SIZE = "page_size";

    /**
     * Applies only to the one-argument buildBundle; a bundle without "page_size" reads back as 0
     * in execute.
     */
    private static final int DEFAULT_PAGE_SIZE = 50;

    @Inject
    SCMServerUtil.OauthConsumer mConsumer;

    @Inject
    Serializer mSerializer;

    @Inject
    SDIApplicationModel mModel;

    /**
     * Builds up a {@link Bundle} object which can be used to run this job.
     * <p/>
     * This method:
     * <ul>
     * <li>Puts a copy of the 'query'</li>
     * <li>'page_size' sets to 50.</li>
     * </ul>
     *
     * @param query the search query.
     * @return {@link Bundle} containing 'query', 'page_size' = 50
     */
    public static Bundle buildBundle(final String query) {
        return buildBundle(query, DEFAULT_PAGE_SIZE);
    }

    /**
     * Builds up a {@link Bundle} object which can be used to run this job.
     * <p/>
     * This method:
     * <ul>
     * <li>Puts a copy of the 'query'</li>
     * <li>'page_size' sets to the value passed.</li>
     * </ul>
     *
     * @param query the search query.
     * @param pageSize the search result page size.
     * @return {@link Bundle} containing 'query' and 'page_size'
     */
    public static Bundle buildBundle(final String query, final int pageSize) {
        final Bundle extras = new Bundle();
        // A null query is stored as given and rejected only when the job runs.
        extras.putString(EXTRA_QUERY, query);
        extras.putInt(EXTRA_PAGE_SIZE, pageSize);
        return extras;
    }

    /**
     * Constructor for a search job.
     *
     * @param context the context to run under. If unsure, use the application context.
     */
    public SDISearchShopReleasesJob(final Context context) {
        super(context);
    }

    /**
     * Executes the job with a bundle, this bundle should be built up with {@link #buildBundle(String)}
     *
     * @param extras the bundle containing the search information.
     * @param stoppableProcess a simple interface to query if the request has been stopped.
     * @return a built result with the search raw search results on it.
     */
    @Override
    public Result execute(final Bundle extras, final JSAStoppableProcess stoppableProcess) throws Exception {

        // getInt defaults to 0 if the key is absent, which is then sent to the server as
        // pageSize=0.
        final String query = extras.getString(EXTRA_QUERY);
        final int pageSize = extras.getInt(EXTRA_PAGE_SIZE);

        if (query == null) {
            throw new IllegalArgumentException("query cannot be null");
        }

        final JSATuple<String, String> consumer = mConsumer.toTuple();
        final String countryCode = mModel.getPreferencesModel().getCountryCode();

        // Unlike the shop search this passes no stoppable process, so a started release search
        // always runs to completion.
        return execute(
                getContext(),
                mSerializer,
                query,
                pageSize,
                consumer,
                countryCode);
    }

    /**
     * Executes the search directly with the given parameters.
     *
     * @param context the context to run under.
     * @param serializer the serializer to use.
     * @param query the search query.
     * @param pageSize number of results to return.
     * @param consumer the oauth consumer to use.
     * @param countryCode the country code.
     * @return a built result with the search raw search results on it.
     */
    public static Result execute(final Context context, final Serializer serializer, final String query,
                                 final int pageSize, final JSATuple<String, String> consumer, final String countryCode) throws Exception {

        // Checked before the URL is built so a bad call fails before any network request.
        if (context == null || query == null) {
            throw new IllegalArgumentException();
        }

        // build up the url
        final StringBuffer urlBuffer = new StringBuffer();
        // Same query parameters as the shop search except that no shopid is sent.
        urlBuffer.append(SDIConstants.SEVEN_DIGITAL_SEARCH_RELEASE_URL);
        urlBuffer.append("?q=");
        urlBuffer.append(URLEncoder.encode(query, "UTF-8"));
        urlBuffer.append("&oauth_consumer_key=");
        urlBuffer.append(URLEncoder.encode((consumer != null) ? consumer.getA() : "", "UTF-8"));
        // The country code is appended without encoding, so it must already be URL-safe.
        if (countryCode != null) {
            urlBuffer.append("&country=" + countryCode);
        }
        urlBuffer.append("&pageSize=").append(URLEncoder.encode(String.valueOf(pageSize), "UTF-8"));
        urlBuffer.append("&usageTypes=download");

        final HttpClient client = SDIServerUtil.getHttpClient();
        final HttpGet get = SDIServerUtil.getHttpGet(urlBuffer.toString(), true, true);

        // execute the call
        final HttpResponse response = client.execute(get);
        // Non-200 statuses give FAILURE_UNKNOWN with no response; exceptions go to
        // handleException.
        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            return new Result(ResultCode.FAILURE_UNKNOWN);
        }
        // parse the response
        final Response parsedResponse = parseResponse(JSANetworkUtil.unzip(response), serializer);

        // return the result
        return new Result(parsedResponse);
    }

    /**
     * Simple override of the handleException method. It shows a debug toast and logs the exception
     * if debugging is on.
     *
     * @param extras ignored.
     * @param exception the exception to handle.
     * @param stoppableProcess ignored.
     * @return a simple result object with the result code set to FAILURE_UNKNOWN.
     */
    @Override
    public Result handleException(final Bundle extras, final Exception exception, final JSAStoppableProcess stoppableProcess) {

        // The debug toast is shown whatever this flag says; only logging depends on it.
        final boolean showError = SDIApplication.isDebugging();

        JSAShowDebugToastRunnable.show(getContext(), "error in " + getClass().getSimpleName(), Toast.LENGTH_LONG);

        if (showError) {
            JSALogUtil.e("error in " + getClass().getSimpleName(), exception);
        }

        // All exceptions end as FAILURE_UNKNOWN with a null response; the extras are not read.
        return new Result(ResultCode.FAILURE_UNKNOWN);
    }

    /**
     * Parse the XML response. This method is public and static to allow other classes (which run jobs) to
     * call the static {@link #execute(android.content.Context, org.simpleframework.xml.Serializer, String, int, nz.co.meldavia.android.tuple.JSATuple, String)} method
     * but still be able to parse the response directly.
     *
     * @param string the raw response string from the server.
     * @param serializer the serializer to use.
     * @return the {@link uk.co.braratra.android.library.eo.server.job.SDISearchShopReleasesJob.Response} object with the parsed
     * 'searchResults' element as a list of {@link uk.co.braratra.android.library.eo.server.xml.SDIRawXmlSearchResult} objects.
     * @throws Exception either a parsing or i/o exception.
     */
    public static Response parseResponse(final String string, final Serializer serializer) throws Exception {
        return serializer.read(Response.class, string);
    }

    /**
     * A simple callback class for a search job. Better result handling of a result.
     */
    public static final class Result {

        /**
         * If the result of {@link #mResultCode} is {@link uk.co.braratra.android.library.eo.server.job.SDISearchShopReleasesJob.ResultCode#SUCCESS} then
         * this response will be set.
         */
        private final Response mResponse;

        /**
         * A simple result code.
         */
        private final ResultCode mResultCode;

        private Result(final ResultCode resultCode) {
            mResultCode = resultCode;
            mResponse = null;
        }

        /**
         * The only SUCCESS constructor, so a SUCCESS result always holds a parsed response.
         */
        private Result(final Response response) {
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
    }

    /**
     * A simple result code.
     */
    public static enum ResultCode {
        /**
         * There is no STOPPED code because this job never checks for cancellation.
         */
        SUCCESS,
        FAILURE_UNKNOWN
    }

    /**
     * This is the class which the XML object will be serialized into.
     */
    @Root(strict=false)
    public static class Response {

        @Attribute(name="status")
        private String mStatus;

        @Element(name="page") @Path("searchResults")
        private int mPage;

        @Element(name="pageSize") @Path("searchResults")
        private int mPageSize;

        @Element(name="totalItems") @Path("searchResults")
        private int mTotalItemCount;

        /**
         * Unlike the shop search this list is required, so a response with no searchResult entries
         * fails to parse and ends up as FAILURE_UNKNOWN.
         */
        @ElementList(inline = true, name = "searchResult") @Path("searchResults")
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
