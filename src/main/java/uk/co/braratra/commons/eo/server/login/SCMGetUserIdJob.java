/*
 * Background job that looks up the server's numeric user id for an email address, making a users
 * request signed with both the consumer credentials and the user's access token. The instance
 * execute reads the token and email from a Bundle made by buildBundle. It passes them, with the
 * fields injected by SCMGetUserIdJob$$InjectAdapter, to the static execute. The static path gets a
 * timestamp, builds and sorts the parameters, signs them with both secrets, adds the signature,
 * and sends the GET. It unzips a gzipped body and parses the XML into Response with Simple. An
 * empty users list is an error here, not a "not found" result. Any thrown error surfaces through
 * execute, and handleException maps failures to FAILURE_UNKNOWN.
 */
package uk.co.braratra.commons.eo.server.login;

import android.content.Context;
import android.os.Bundle;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.inject.Inject;

import nz.co.braranex.android.job.JDHDaggerBackgroundJob;
import nz.co.meldavia.android.runnable.JSAShowDebugToastRunnable;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSAStringUtil;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;

import uk.co.braratra.commons.module.core.SCMServerEndpoints;
import uk.co.braratra.commons.util.SCMOauthHelper;
import uk.co.braratra.commons.util.SCMServerUtil;

public class SCMGetUserIdJob extends JDHDaggerBackgroundJob<SCMGetUserIdJob.Result> {

    /**
     * Bundle keys written by buildBundle and read back in execute.
     */
    private static final String EXTRA_SERVER_ACCESS_TOKEN = "extra_server_access_token";
    private static final String EXTRA_EMAIL = "extra_email";

    /**
     * These fields are null until the inject adapter has run.
     */
    @Inject SCMServerEndpoints mServerEndpoints;
    @Inject SCMServerUtil.OauthConsumer mOauthConsumer;
    @Inject Serializer mSerializer;

    public static class ResultCode extends SCMServerUtil.GenericNetworkResultCode {}

    /**
     * Both arguments are required; a null for either throws before a bundle is created.
     */
    public static Bundle buildBundle(SCMServerUtil.ServerAccessToken token, String email) {
        if (token == null) {
            throw new NullPointerException("token cannot be null");
        }
        if (email == null) {
            throw new NullPointerException("email cannot be null");
        }
        final Bundle data = new Bundle();
        data.putParcelable(EXTRA_SERVER_ACCESS_TOKEN, token);
        data.putString(EXTRA_EMAIL, email);
        return data;
    }

    public SCMGetUserIdJob(Context context) {
        super(context);
    }

    @Override
    public Result execute(Bundle data, JSAStoppableProcess stoppableProcess) throws Exception {
        if (data == null) {
            throw new NullPointerException("bundle cannot be null");
        }
        // getParcelable returns null when the key is absent. A null token then throws a
        // NullPointerException at getToken, after the server time has already been fetched.
        final SCMServerUtil.ServerAccessToken token = (SCMServerUtil.ServerAccessToken) data.getParcelable(EXTRA_SERVER_ACCESS_TOKEN);
        final String email = data.getString(EXTRA_EMAIL);
        return execute(mServerEndpoints, mSerializer, mOauthConsumer, token, email);
    }

    /**
     * Static, so callers can supply dependencies directly without a job instance or Context.
     */
    public static Result execute(
        final SCMServerEndpoints serverEndpoints, final Serializer serializer,
        final SCMServerUtil.OauthConsumer oauthConsumer, final SCMServerUtil.ServerAccessToken serverAccessToken,
        final String email
    ) throws Exception {

        final String url = serverEndpoints.getGetUsersUrl();
        final HttpClient httpClient = SCMServerUtil.getHttpClient();
        final String timeStamp = SCMOauthHelper.getServerTime(serverEndpoints, httpClient, oauthConsumer.toTuple());
        final String nonce = SCMOauthHelper.getNonce();
        final String consumerKey = oauthConsumer.getKey();
        final String consumerSecret = oauthConsumer.getSecret();
        // The token is sent as oauth_token; its secret is used only as the second signing key and
        // never goes into the request.
        final String accessToken = serverAccessToken.getToken();
        final String accessTokenSecret = serverAccessToken.getSecret();

        // build list of parameters
        List<JSATuple<String, String>> parameters = new ArrayList<JSATuple<String, String>>();
        parameters.add(new JSATuple<String, String>("emailAddress", email));
        parameters.add(new JSATuple<String, String>("oauth_consumer_key", consumerKey));
        parameters.add(new JSATuple<String, String>("oauth_nonce", nonce));
        parameters.add(new JSATuple<String, String>("oauth_signature_method", "HMAC-SHA1"));
        parameters.add(new JSATuple<String, String>("oauth_timestamp", timeStamp));
        parameters.add(new JSATuple<String, String>("oauth_token", accessToken));
        // Sorted key order here is emailAddress, oauth_consumer_key, oauth_nonce,
        // oauth_signature_method, oauth_timestamp, oauth_token, because "oauth_ti" sorts before
        // "oauth_to".
        Collections.sort(parameters, SCMServerUtil.SORT_ALPHABETICAL_BY_KEY);

        // sign the parameters
        final String signature = SCMOauthHelper.generateGetOauthSignature(url, parameters, consumerSecret, accessTokenSecret);
        // Added after signing because the signature cannot cover itself.
        parameters.add(new JSATuple<String, String>("oauth_signature", signature));

        // build the request
        Collections.sort(parameters, SCMServerUtil.SORT_ALPHABETICAL_BY_KEY);
        final String urlParameters = SCMServerUtil.buildUrlParameterString(parameters);
        final HttpGet httpGet = SCMServerUtil.getHttpGet(url + "?" + urlParameters, true, true);
        final HttpResponse result = httpClient.execute(httpGet);
        InputStream in = result.getEntity().getContent();

        Header encoding = result.getFirstHeader("Content-Encoding");
        // Only a gzip Content-Encoding, matched in any letter case, triggers decompression.
        if ((encoding != null) && (encoding.getValue().equalsIgnoreCase("gzip"))) {
            in = new GZIPInputStream(in);
        }

        // convert inputstream from server response to string
        final String stringFromServer = JSAStringUtil.convertInputStreamToString(in);

        final Response response = parseResponse(serializer, stringFromServer);
        // A null response, a missing list or an empty list are all treated as errors, since this
        // job must return an id.
        if ((response == null)||(response.users == null)||(response.users.size() == 0)) {
            throw new IllegalStateException("response invalid");
        }

        // Only the first user is used. A non-numeric or null id throws NumberFormatException, so a
        // successful Result always carries a non-null id.
        final long userId = Long.parseLong(response.users.get(0).id);

        // return result
        return new Result(ResultCode.SUCCESS, Long.valueOf(userId));
    }

    /**
     * Parses a complete XML string into Response and throws when the XML does not match the
     * mapping.
     */
    public static Response parseResponse(Serializer serializer, String responseString) throws Exception {
        return serializer.read(Response.class, responseString);
    }

    @Override
    public Result handleException(Bundle data, Exception exception, JSAStoppableProcess stoppableProcess) {
        // Logs, shows a debug toast and returns a failure whose user id is null.
        JSALogUtil.e("error retrieving user id", exception);
        JSAShowDebugToastRunnable.show(getContext(), "error retrieving user id");
        return new Result(ResultCode.FAILURE_UNKNOWN);
    }

    /**
     * strict = false ignores XML content that has no mapped field; id and emailAddress are
     * required under Simple's defaults.
     */
    @Root(strict = false)
    public static class User {

        @Element
        public String emailAddress;

        @Attribute
        public String id;

        public User() {
        }

    }

    /**
     * Root mapping: a status attribute, which is unused by execute, and the users list.
     */
    @Root(strict = false)
    public static class Response {

        @Attribute
        public String status;

        @ElementList
        public List<User> users;

        public Response() {
        }

    }

    /**
     * Immutable job outcome with a private constructor, so only execute and handleException create
     * it.
     */
    public static final class Result {

        private final int mResultCode;
        private final Long mUserId;

        private Result(int resultCode, Long userId) {
            mResultCode = resultCode;
            mUserId = userId;
        }

        private Result(int resultCode) {
            this(resultCode, null);
        }

        public int getResultCode() {
            return mResultCode;
        }

        public Long getUserId() {
            return mUserId;
        }

        /**
         * The code is classified by GenericNetworkResultCode; getUserId is non-null only when the
         * result came from execute.
         */
        public boolean isSuccess() {
            return ResultCode.isSuccess(mResultCode);
        }

        public boolean isFailure() {
            return ResultCode.isFailure(mResultCode);
        }

    }
}
