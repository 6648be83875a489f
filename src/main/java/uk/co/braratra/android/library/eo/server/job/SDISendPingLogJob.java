/*
 * Posts a diagnostic log record as JSON to a fixed pinglog endpoint, with an OAuth 1.0 HMAC-SHA1
 * Authorization header built from only a consumer key and secret. PingLog is the serializable
 * payload: its constructors cap each field's length through trim, and it travels in the job bundle
 * under one key. The instance execute pulls it from the bundle and delegates to the static execute
 * with the default consumer. The static execute can also be called directly, returns true only on
 * HTTP 200, and lets exceptions propagate. handleException toasts, logs only when debugging, and
 * returns false.
 */
package uk.co.braratra.android.library.eo.server.job;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.runnable.JSAShowDebugToastRunnable;
import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSADeviceUtil;
import nz.co.meldavia.android.util.JSALogUtil;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.server.util.SDIServerJobUtil;
import uk.co.braratra.android.library.oauth.SDISHA1HashCalculator;
import uk.co.braratra.android.library.oauth.SDIOauthHelper;
import uk.co.braratra.android.library.util.SDIServerUtil;

public class SDISendPingLogJob extends JSABackgroundJob.SimpleBackgroundJob<Boolean> {

    // models
    public static class PingLog implements Serializable {

        private static final long serialVersionUID = -2959325656627345756L;

        /**
         * Every instance carries the shared PROJECT value, serialized under "project" alongside
         * the other four fields.
         */
        @JsonProperty("project") private final String mProject = PROJECT;
        @JsonProperty("tag") private final String mTag;
        @JsonProperty("device_id") private final String mDeviceId;
        @JsonProperty("device_info") private final String mDeviceInfo;
        @JsonProperty("text") private final String mText;

        public PingLog(Context context, String tag, String text) {
            // Device id and device info come from the context, then pass through the four-argument
            // constructor so they are capped like the tag and text.
            this(tag, JSADeviceUtil.getDeviceId(context), JSADeviceUtil.getDeviceInfoLog(context), text);
        }

        public PingLog(String tag, String deviceId, String deviceInfo, String text) {
            // Each field is cut to its own limit; a 20000-character text keeps its first 16384
            // characters, while a null tag stays null.
            mTag = trim(tag, MAX_FIELD_LENGTH_TAG);
            mDeviceId = trim(deviceId, MAX_FIELD_LENGTH_DEVICE_ID);
            mDeviceInfo = trim(deviceInfo, MAX_FIELD_LENGTH_DEVICE_INFO);
            mText = trim(text, MAX_FIELD_LENGTH_TEXT);
        }
    }

    // constants
    private static final int MAX_FIELD_LENGTH_PROJECT   = 128;
    private static final int MAX_FIELD_LENGTH_TAG       = 128;
    private static final int MAX_FIELD_LENGTH_DEVICE_ID = 128;
    private static final int MAX_FIELD_LENGTH_DEVICE_INFO = 8192;
    private static final int MAX_FIELD_LENGTH_TEXT = 16384;

    /**
     * Goes through trim like the other fields so the project value also respects its 128 limit.
     * Being set by a method call, it is assigned when this class initializes, which happens before
     * any PingLog can read it.
     */
    private static final String PROJECT = trim("7DI", MAX_FIELD_LENGTH_PROJECT);

    // keys
    private static final String PING_LOG = "pinglog";

    // builders
    public static Bundle buildBundle(PingLog pingLog) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(PING_LOG, pingLog);
        return bundle;
    }

    @Override
    public Boolean execute(Context context, Bundle bundle, Handler handler) throws Exception {

        // validation
        PingLog pingLog = (PingLog) bundle.getSerializable(PING_LOG);
        // A bundle built without buildBundle, or holding a null log, fails here instead of sending
        // an empty request.
        if (pingLog == null) throw new IllegalArgumentException("pinglog cannot be null");

        // get the default consumer
        final JSATuple<String, String> consumer = SDIServerJobUtil.getDefaultConsumer();
        return execute(context, pingLog, consumer);
    }

    /**
     * Signs the ping log request with the given consumer key and secret and posts the log as json.
     */

    public static boolean execute(Context context, PingLog pingLog, JSATuple<String, String> consumer) throws Exception {

        // validation
        if (pingLog == null) throw new IllegalArgumentException("pinglog cannot be null");

        // get the consumer key and consumer secret
        final String consumerKey = consumer.getA();
        final String consumerSecret = consumer.getB();

        // introduce the url that we're to hit
        final String url = "http://pinglog.example:8024/pinglog/pinglog";

        // oauth configuration calculation
        final String timestamp = Long.toString(SDIOauthHelper.getServerTimeInMillis(SDIServerUtil.getHttpClient(), null) / 1000L);
        // The timestamp above is in whole seconds from getServerTimeInMillis; through integer
        // division, 5999 ms becomes "5".
        final String nonce = SDIOauthHelper.getNonce();
        final List<JSATuple<String, String>> tuples = new ArrayList<JSATuple<String, String>>();
        tuples.add(new JSATuple<String, String>("oauth_consumer_key", consumerKey));
        tuples.add(new JSATuple<String, String>("oauth_nonce", nonce));
        tuples.add(new JSATuple<String, String>("oauth_signature_method", "HMAC-SHA1"));
        tuples.add(new JSATuple<String, String>("oauth_timestamp", timestamp));
        tuples.add(new JSATuple<String, String>("oauth_version", "1.0"));
        // Parameters are ordered before building the base string, since the signature is computed
        // over this ordering.
        Collections.sort(tuples, SDIServerUtil.SORT_ALPHABETICAL_BY_KEY);

        // build the signature
        final String baseText = SDIOauthHelper.getPostSignatureBaseString(url, SDIServerUtil.buildUrlParameterString(tuples));
        // The HMAC key is the encoded consumer secret plus "&" with nothing after it, because this
        // request sends no token and so has no token secret.
        final String key = Uri.encode(consumerSecret) + "&";
        final String signature = SDISHA1HashCalculator.calculateRFC2104HMAC(baseText, key);

        // convert object to json
        final String json = SDIApplication.getObjectMapper().writeValueAsString(pingLog);

        // add the signature into the parameters, re-sort
        tuples.add(new JSATuple<String, String>("oauth_signature", signature));
        // Sorting again with the same comparator places oauth_signature among the other keys, and
        // the Authorization header lists them in that order.
        Collections.sort(tuples, SDIServerUtil.SORT_ALPHABETICAL_BY_KEY);

        // add this to the post request
        final HttpClient httpClient = SDIServerUtil.getHttpClient();
        final HttpPost httpPost = SDIServerUtil.getHttpPost(url, true, true);
        httpPost.addHeader("Content-Type", "application/json");
        httpPost.addHeader("Authorization", "OAuth " + SDIServerUtil.buildBodyParameterString(tuples));
        httpPost.setEntity(new StringEntity(json));

        // execute the request
        final HttpResponse response = httpClient.execute(httpPost);
        // Any status other than 200, including 201 or 204, yields false; transport errors throw
        // instead.
        return response.getStatusLine().getStatusCode() == HttpStatus.SC_OK;
    }

    @Override
    public Boolean handleException(Context context, Bundle bundle, Exception exception, Handler handler) {
        // Logging the exception happens only in debug mode, while the toast call is made
        // regardless of that flag here.
        final boolean isDebugging = SDIApplication.isDebugging();
        final String classSimpleName = getClass().getSimpleName();

        JSAShowDebugToastRunnable.show(context, "error in " + classSimpleName, Toast.LENGTH_LONG);
        if (isDebugging) JSALogUtil.e("error in " + classSimpleName, exception);
        // This matches the false that execute reports for a non-200 response, so one value marks
        // every failure.
        return false;
    }

    /**
     * Returns null for null, and otherwise the first min(length, max) characters; "abcdef" with
     * max 4 gives "abcd", and "abc" comes back whole.
     */
    private static String trim(String s, int max) {
        if (s == null) return s;

        // find the smallest of either the specified maximum, or the length of the string
        int end = Math.min(s.length(), max);

        // extract only the characters up to that end
        return s.substring(0, end);
    }
}
