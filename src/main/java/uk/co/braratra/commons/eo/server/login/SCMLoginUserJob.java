/*
 * Signs a user in through three OAuth 1.0a calls. The first, signed with the consumer only, gets a
 * request token. The second is a GET that carries the user's credentials and authorises that
 * token. The third is signed with the request token's secret and returns the access token. The
 * instance execute unpacks the Bundle made by buildBundle and hands the injected endpoints and
 * serializer to the static execute, which can also be called directly. Every signed call builds
 * fresh OAuth parameters, sorts them, appends the signature and sorts again before sending, and
 * handleException maps any thrown exception to a result code.
 */
package uk.co.braratra.commons.eo.server.login;

import android.content.Context;
import android.os.Bundle;

import java.io.InputStream;
import java.io.Serializable;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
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
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;

import uk.co.braratra.commons.module.core.SCMServerEndpoints;
import uk.co.braratra.commons.util.SCMOauthHelper;
import uk.co.braratra.commons.util.SCMServerUtil;

/**
 * Background job that signs a user in: it gets an unauthorised request token, authorises it with
 * the user's email and password, then swaps it for the user's access token.
 * Result codes: 101 signed in, 201 email or password refused, 111 no connection, 102 any other
 * failure.
 */
public class SCMLoginUserJob extends JDHDaggerBackgroundJob<SCMLoginUserJob.Result> {

    /**
     * Bundle keys shared by buildBundle and execute, so a value put under one must be read back
     * under the same key.
     */
    private static final String EXTRA_USERNAME = "extra_username";
    private static final String EXTRA_PASSWORD = "extra_password";
    private static final String EXTRA_LOGIN_CONFIG = "extra_login_config";

    /**
     * Injected fields that the instance execute passes on to the static execute, which itself
     * reads no instance state.
     */
    @Inject SCMServerEndpoints mServerEndpoints;
    @Inject Serializer mSerializer;

    /**
     * Shop and consumer of a sign-in, read when the job runs.
     */
    public interface LoginConfig extends Serializable {

        /**
         * Sent as the shopid parameter of the authorisation call; returning null leaves that
         * parameter out.
         */
        String getRequestShopId();

        /**
         * @return (key, secret) of the OAuth consumer.
         */
        JSATuple<String, String> getRequestOauthConsumer();
    }

    /**
     * The config is stored with putSerializable, so it must be Serializable, which LoginConfig
     * guarantees; execute casts it back to LoginConfig.
     */
    public static Bundle buildBundle(String username, String password, LoginConfig config) {
        final Bundle data = new Bundle();
        data.putString(EXTRA_USERNAME, username);
        data.putString(EXTRA_PASSWORD, password);
        data.putSerializable(EXTRA_LOGIN_CONFIG, config);
        return data;
    }

    public SCMLoginUserJob(Context context) {
        super(context);
    }

    /**
     * A null bundle is rejected with NullPointerException; the three keys are not checked, and a
     * missing config fails in the static execute when loginConfig is first used.
     */
    @Override
    public Result execute(Bundle data, JSAStoppableProcess stoppableProcess) throws Exception {
        if (data == null) {
            throw new NullPointerException("bundle cannot be null");
        }
        return execute(mServerEndpoints, mSerializer, data.getString(EXTRA_USERNAME), data.getString(EXTRA_PASSWORD),
                (LoginConfig) data.getSerializable(EXTRA_LOGIN_CONFIG));
    }

    /**
     * Makes several blocking network calls in a row, including a server-time lookup before each
     * signed call. It throws on every failure except a refused authorisation, which returns 201
     * instead.
     */
    public static Result execute(
        final SCMServerEndpoints serverEndpoints, final Serializer serializer,
        final String emailOrEncryptedUserId, final String password, final LoginConfig loginConfig
    ) throws Exception {

        // One client serves every call of this sign-in, the server-time lookups included.
        final HttpClient httpClient = SCMServerUtil.getHttpClient();
        final JSATuple<String, String> oauthConsumer = loginConfig.getRequestOauthConsumer();
        final String consumerKey = oauthConsumer.getA();
        final String consumerSecret = oauthConsumer.getB();
        final String shopId = loginConfig.getRequestShopId();

        // 1. unauthorised request token, signed with the consumer only
        final Token requestToken = getToken(serializer, httpClient, serverEndpoints.getGetRequestTokenUrl(),
                buildOauthParameters(serverEndpoints, httpClient, oauthConsumer, null), consumerSecret, null).requestToken;
        // getToken has already checked that the status is ok, but oauth_request_token is optional
        // in Response, so an ok answer without it still arrives here as null.
        if (requestToken == null) {
            throw new IllegalStateException("no request token");
        }

        // 2. authorise the request token with the user's credentials; no token secret in the key yet
        final String authorisationUrl = serverEndpoints.getGetAuthorisationUrl();
        // The authorisation call has no oauth_token parameter; the request token travels as the
        // plain token parameter, and no token secret joins the signing key.
        final List<JSATuple<String, String>> parameters = buildOauthParameters(serverEndpoints, httpClient, oauthConsumer, null);
        parameters.add(new JSATuple<String, String>("password", password));
        if (shopId != null) {
            parameters.add(new JSATuple<String, String>("shopid", shopId));
        }
        parameters.add(new JSATuple<String, String>("token", requestToken.token));
        parameters.add(new JSATuple<String, String>("username", emailOrEncryptedUserId));
        // Sorting before signing matters because the signature takes parameters in list order;
        // sorting again after adding oauth_signature keeps the sent query in key order too. With
        // these keys the final order runs oauth_consumer_key, oauth_nonce, oauth_signature,
        // oauth_signature_method, oauth_timestamp, password, shopid, token, username.
        Collections.sort(parameters, SCMServerUtil.SORT_ALPHABETICAL_BY_KEY);
        parameters.add(new JSATuple<String, String>("oauth_signature", SCMOauthHelper.generateGetOauthSignature(authorisationUrl, parameters, consumerSecret)));
        Collections.sort(parameters, SCMServerUtil.SORT_ALPHABETICAL_BY_KEY);
        // success is the ok status text in the answer
        if (!getString(httpClient, authorisationUrl + "?" + SCMServerUtil.buildUrlParameterString(parameters)).contains("response status=\"ok\"")) {
            // Any answer lacking that exact text, an error page included, is reported as refused
            // credentials rather than thrown.
            return new Result(201);
        }

        // 3. swap the authorised request token for the access token
        final Token accessToken = getToken(serializer, httpClient, serverEndpoints.getGetAccessTokenUrl(),
                buildOauthParameters(serverEndpoints, httpClient, oauthConsumer, requestToken.token), consumerSecret, requestToken.secret).accessToken;
        // Like the request token, oauth_access_token is optional in Response, so an ok answer
        // without it is caught here.
        if (accessToken == null) {
            throw new IllegalStateException("no access token");
        }
        return new Result(SCMServerUtil.GenericNetworkResultCode.SUCCESS, new SCMServerUtil.ServerAccessToken(accessToken.token, accessToken.secret));
    }

    /**
     * Returns the protocol parameters in insertion order, unsorted, and callers sort before
     * signing. Each call fetches the server time over the network and makes a new nonce, so one
     * list is built per request. A null token leaves oauth_token out, as in the first two steps.
     */
    private static List<JSATuple<String, String>> buildOauthParameters(
        final SCMServerEndpoints serverEndpoints, final HttpClient httpClient, final JSATuple<String, String> oauthConsumer, final String token
    ) throws Exception {
        final List<JSATuple<String, String>> parameters = new ArrayList<JSATuple<String, String>>();
        parameters.add(new JSATuple<String, String>("oauth_consumer_key", oauthConsumer.getA()));
        parameters.add(new JSATuple<String, String>("oauth_nonce", SCMOauthHelper.getNonce()));
        parameters.add(new JSATuple<String, String>("oauth_signature_method", "HMAC-SHA1"));
        parameters.add(new JSATuple<String, String>("oauth_timestamp", SCMOauthHelper.getServerTime(serverEndpoints, httpClient, oauthConsumer)));
        if (token != null) {
            parameters.add(new JSATuple<String, String>("oauth_token", token));
        }
        return parameters;
    }

    /**
     * Signs and sends a token request, and reads its answer.
     */
    private static Response getToken(
        final Serializer serializer, final HttpClient httpClient, final String url,
        final List<JSATuple<String, String>> parameters, final String consumerSecret, final String tokenSecret
    ) throws Exception {
        // The list passed in is changed in place: it is sorted, given oauth_signature and sorted
        // again. A null tokenSecret signs with the consumer secret alone.
        Collections.sort(parameters, SCMServerUtil.SORT_ALPHABETICAL_BY_KEY);
        parameters.add(new JSATuple<String, String>("oauth_signature", SCMOauthHelper.generateGetOauthSignature(url, parameters, consumerSecret, tokenSecret)));
        Collections.sort(parameters, SCMServerUtil.SORT_ALPHABETICAL_BY_KEY);
        // A body that is not XML, or that lacks the status attribute, makes serializer.read throw;
        // strict = false on the classes lets unknown elements through.
        final Response response = serializer.read(Response.class, getString(httpClient, url + "?" + SCMServerUtil.buildUrlParameterString(parameters)));
        if (response == null || !"ok".equals(response.status)) {
            throw new IllegalStateException("response invalid");
        }
        return response;
    }

    /**
     * Asks for gzip and decompresses only when Content-Encoding says gzip; the whole body is read
     * into one String.
     */
    private static String getString(final HttpClient httpClient, final String url) throws Exception {
        final HttpResponse result = httpClient.execute(SCMServerUtil.getHttpGet(url, true, true));
        InputStream in = result.getEntity().getContent();
        final Header encoding = result.getFirstHeader("Content-Encoding");
        if ((encoding != null) && (encoding.getValue().equalsIgnoreCase("gzip"))) {
            in = new GZIPInputStream(in);
        }
        return JSAStringUtil.convertInputStreamToString(in);
    }

    /**
     * Every failure is logged and shown as a debug toast. A host or socket error, bare or wrapped
     * once in ExecutionException, becomes 111; anything else, including the IllegalStateException
     * for a missing token, becomes 102.
     */
    @Override
    public Result handleException(Bundle data, Exception exception, JSAStoppableProcess stoppableProcess) {
        JSALogUtil.e("error logging in", exception);
        JSAShowDebugToastRunnable.show(getContext(), "error logging in");
        // the server time is asked first, so a lost connection mostly arrives wrapped
        final Throwable cause = exception instanceof ExecutionException ? exception.getCause() : exception;
        if (cause instanceof UnknownHostException || cause instanceof SocketException) {
            return new Result(SCMServerUtil.GenericNetworkResultCode.FAILURE_NETWORK);
        }
        return new Result(SCMServerUtil.GenericNetworkResultCode.FAILURE_UNKNOWN);
    }

    /**
     * Both child elements are required, so a token element lacking either one makes the read fail.
     */
    @Root(strict = false)
    public static class Token {

        @Element(name = "oauth_token")
        public String token;

        @Element(name = "oauth_token_secret")
        public String secret;

        public Token() {
        }

    }

    /**
     * The root of every token answer must carry status. Each step reads only the token element it
     * expects, and the other one stays null.
     */
    @Root(strict = false)
    public static class Response {

        @Attribute
        public String status;

        @Element(name = "oauth_request_token", required = false)
        public Token requestToken;

        @Element(name = "oauth_access_token", required = false)
        public Token accessToken;

        public Response() {
        }

    }

    /**
     * Immutable outcome; the access token is non-null only on success.
     */
    public static final class Result {

        /**
         * Set only through the private constructors, so every Result comes from this job.
         */
        private final int mResultCode;
        private final SCMServerUtil.ServerAccessToken mAuthorisedAccessToken;

        private Result(int resultCode, SCMServerUtil.ServerAccessToken authorisedAccessToken) {
            mResultCode = resultCode;
            mAuthorisedAccessToken = authorisedAccessToken;
        }

        private Result(int resultCode) {
            this(resultCode, null);
        }

        public int getResultCode() {
            return mResultCode;
        }

        public SCMServerUtil.ServerAccessToken getAuthorisedAccessToken() {
            return mAuthorisedAccessToken;
        }

    }
}
