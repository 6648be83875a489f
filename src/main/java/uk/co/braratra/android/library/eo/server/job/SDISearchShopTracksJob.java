/*
 * Searches a remote shop for tracks as a background job. runInBackground passes the input bundle
 * to search, which reads the "query" string, takes the OAuth consumer and country from the
 * SDIApplication singleton, and calls requestTracks. requestTracks builds a GET URL and runs it
 * through the shared HTTP client. On status 200 it parses the body as XML into a Response wrapped
 * in a SUCCESS Result; any other status yields FAILURE_UNKNOWN. onFailure delegates to
 * handleFailure, which always returns FAILURE_UNKNOWN and reports the exception only in debug
 * builds.
 */
package uk.co.braratra.android.library.eo.server.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import java.net.URLEncoder;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.runnable.JSAShowToastRunnable;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSANetworkUtil;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.simpleframework.xml.Root;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIConstants;
import uk.co.braratra.android.library.util.SDIServerUtil;

public class SDISearchShopTracksJob extends JSABackgroundJob.SimpleBackgroundJob {

    @Override public Object runInBackground(Context context, Bundle inputs, Handler callback) throws Exception {
        return search(context, inputs, callback);
    }

    @Override public Object onFailure(Context context, Bundle inputs, Exception e, Handler callback, JSAStoppableProcess process) {
        return handleFailure(context, inputs, e, callback, process);
    }

    public Result search(final Context context, final Bundle inputs, final Handler callback) throws Exception {
        final String query = inputs.getString("query");
        if (query == null) {
            // A bundle with no "query" entry also ends up here, since getString returns null for a
            // missing key.
            throw new IllegalArgumentException("query cannot be null");
        }
        final JSATuple<String, String> oauth = SDIApplication.getInstance().getOAuthConsumer();
        final String country = SDIApplication.getInstance().getSettings().getCountry();
        return requestTracks(context, query, oauth, country);
    }

    public static Result requestTracks(final Context context, final String query,final  JSATuple<String, String> oauth, final String country) throws Exception {
        if (context ==  null || query == null)
            throw new IllegalArgumentException();

        int pageSize = 50;

        final StringBuffer urlBuffer = new StringBuffer();
        urlBuffer.append(SDIConstants.SEARCH_TRACKS_URL);
        urlBuffer.append("?q=").append(URLEncoder.encode(query, "UTF-8"));
        // Only the first element of the consumer tuple is sent. With no consumer the parameter is
        // still present but empty, as "&oauth_consumer_key=".
        urlBuffer.append("&oauth_consumer_key=").append(URLEncoder.encode(oauth != null ? oauth.getFirst() : "", "UTF-8"));
        if (country != null) {
            urlBuffer.append("&country=" + country);
        }
        // With the query "rock and roll" the URL ends
        // "?q=rock+and+roll&oauth_consumer_key=...&pageSize=50", because URLEncoder turns spaces
        // into plus signs.
        urlBuffer.append("&pageSize=").append(URLEncoder.encode(String.valueOf(pageSize), "UTF-8"));

        Result result;
        final HttpResponse response = SDIServerUtil.getHttpClient().execute(SDIServerUtil.createGetRequest(urlBuffer.toString(), true, true));
        // Only an exact 200 counts as success. A 204 or 404 produces FAILURE_UNKNOWN without
        // reading the body.
        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            result = new Result(ResultCode.FAILURE_UNKNOWN);
        } else {
            final Response item = parseResponse(JSANetworkUtil.getResponseBody(response));
            result = new Result(item);
        }
        return result;
    }

    public Result handleFailure(final Context context, final Bundle inputs, final Exception e, final Handler callback, final JSAStoppableProcess process) {

        final boolean debug = SDIApplication.isDebug();

        // The toast is posted through the callback handler, so it runs on that handler's thread;
        // callback must be non-null whenever debug is on.
        if (debug) {
            callback.post(new JSAShowToastRunnable(context, "error in " + getClass().getSimpleName(), Toast.LENGTH_LONG));
        }
        if (debug) {
            JSALogUtil.logError("error in " + getClass().getSimpleName(), e);
        }
        // Outside debug builds the exception is not reported, and the caller sees only
        // FAILURE_UNKNOWN.
        return new Result(ResultCode.FAILURE_UNKNOWN);

    }

    public static Response parseResponse(final String data) throws Exception {
        // Parse errors propagate as exceptions rather than becoming a failure Result.
        return SDIApplication.getXmlParser().parse(Response.class, data);
    }

    public enum ResultCode {
        SUCCESS,
        FAILURE_UNKNOWN
    }

    /**
     * A SUCCESS Result always carries the parsed Response, and a failure Result always has a null
     * response; the two private constructors keep that pairing.
     */
    public static final class Result {
        private final ResultCode code;
        private final Response response;
        private Result(final ResultCode code) {
            this.code = code;
            this.response = null;
        }
        private Result(final Response response) {
            this.code = ResultCode.SUCCESS;
            this.response = response;
        }
    }

    /**
     * strict=false lets the Simple XML parser skip elements and attributes that the class does not
     * map.
     */
    @Root(strict=false)
    public static class Response {}

    @Root(strict=false)
    public static class SearchResult { }

    public enum SearchResultType {

        TRACK("track");

        private final String mAttribute;

        SearchResultType(final String attribute) {
            mAttribute = attribute;
        }

    }

    @Root(strict=false)
    public static class Track {}

    public enum TrackType {

        AUDIO("audio");

        private final String mAttribute;

        TrackType(final String attribute) {
            mAttribute = attribute;
        }

    }

    @Root(strict=false)
    public static class Artist {}

    @Root(strict=false)
    public static class Release {}

    @Root(strict=false)
    public static class Price {}

    @Root(strict=false)
    public static class Format {}

}
