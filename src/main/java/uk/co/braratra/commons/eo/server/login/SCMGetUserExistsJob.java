/*
 * Background job that asks the server whether an account exists for an email address, using a GET
 * to the users endpoint signed with consumer credentials only. The result holds the first matching
 * user's id, or null when the list comes back empty. The instance execute reads the email from a
 * Bundle made by buildBundle. It then calls the static execute with the injected fields, so
 * injection must happen before the job runs. The static path fetches a timestamp, sorts and signs
 * the parameters, adds the signature, sends the request, unzips the body when it is gzipped, and
 * parses the XML with Simple into Response. Any error is thrown out of execute, and
 * handleException turns a failure into a FAILURE_UNKNOWN result.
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

public class SCMGetUserExistsJob extends JDHDaggerBackgroundJob<SCMGetUserExistsJob.Result> {

    /**
     * Bundle key shared by buildBundle, which writes the email, and execute, which reads it.
     */
    private static final String EXTRA_EMAIL = "extra_email";

    /**
     * These three fields are assigned by SCMGetUserExistsJob$$InjectAdapter and stay null until
     * then.
     */
    @Inject SCMServerEndpoints mServerEndpoints;
    @Inject SCMServerUtil.OauthConsumer mOauthConsumer;
    @Inject Serializer mSerializer;

    public static class ResultCode extends SCMServerUtil.GenericNetworkResultCode {}

    /**
     * Fails fast on a null email, so a bundle built here always carries a value under EXTRA_EMAIL.
     */
    public static Bundle buildBundle(String email) {
        if (email == null) {
            throw new NullPointerException("email cannot be null");
        }
        Bundle data = new Bundle();
        data.putString(EXTRA_EMAIL, email);
        return data;
    }

    public SCMGetUserExistsJob(Context context) {
        super(context);
    }

    @Override
    public Result execute(Bundle data, JSAStoppableProcess stoppableProcess) throws Exception {
        if (data == null) {
            throw new NullPointerException("bundle cannot be null");
        }
        // getString returns null when the key is absent, for example when the bundle was not made
        // by buildBundle, and that null is passed on unchecked.
        final String email = data.getString(EXTRA_EMAIL);
        return execute(mServerEndpoints, mSerializer, mOauthConsumer, email);
    }

    /**
     * Static and independent of Context, so it can be called directly with explicit dependencies;
     * instance state is never touched.
     */
    public static Result execute(
        final SCMServerEndpoints serverEndpoints, final Serializer serializer,
        final SCMServerUtil.OauthConsumer oauthConsumer, final String email
    ) throws Exception {

        final String url = serverEndpoints.getGetUsersUrl();
        final HttpClient httpClient = SCMServerUtil.getHttpClient();
        // The timestamp comes from getServerTime, which is given the endpoints, client and
        // consumer tuple, and not from the local clock.
        final String timeStamp = SCMOauthHelper.getServerTime(serverEndpoints, httpClient, oauthConsumer.toTuple());
        final String nonce = SCMOauthHelper.getNonce();
        final String consumerKey = oauthConsumer.getKey();
        final String consumerSecret = oauthConsumer.getSecret();

        // build a list of parameters
        final List<JSATuple<String, String>> parameters = new ArrayList<JSATuple<String, String>>();
        // No oauth_token is added, so the request is signed with the consumer secret alone.
        parameters.add(new JSATuple<String, String>("emailAddress", email));
        parameters.add(new JSATuple<String, String>("oauth_consumer_key", consumerKey));
        parameters.add(new JSATuple<String, String>("oauth_nonce", nonce));
        parameters.add(new JSATuple<String, String>("oauth_signature_method", "HMAC-SHA1"));
        parameters.add(new JSATuple<String, String>("oauth_timestamp", timeStamp));
        // The signature must cover the parameters in key order. Alphabetically they run
        // emailAddress, oauth_consumer_key, oauth_nonce, oauth_signature_method, oauth_timestamp,
        // so the sort keeps that order whatever the insertion order.
        Collections.sort(parameters, SCMServerUtil.SORT_ALPHABETICAL_BY_KEY);

        // sign the list of parameters
        final String signature = SCMOauthHelper.generateGetOauthSignature(url, parameters, consumerSecret);
        // The signature is added only after signing, because it cannot be part of its own input.
        parameters.add(new JSATuple<String, String>("oauth_signature", signature));

        // Sorting again moves oauth_signature to its place: alphabetically it falls after
        // oauth_nonce and before oauth_signature_method.
        Collections.sort(parameters, SCMServerUtil.SORT_ALPHABETICAL_BY_KEY);
        final String urlParameters = SCMServerUtil.buildUrlParameterString(parameters);
        final HttpGet httpGet = SCMServerUtil.getHttpGet(url + "?" + urlParameters, true, true);
        final HttpResponse result = httpClient.execute(httpGet);
        InputStream in = result.getEntity().getContent();

        Header encoding = result.getFirstHeader("Content-Encoding");
        // The stream is wrapped only when Content-Encoding says gzip, in any letter case; any
        // other or missing encoding is read as it is.
        if ((encoding != null) && (encoding.getValue().equalsIgnoreCase("gzip"))) {
            in = new GZIPInputStream(in);
        }

        // convert inputstream from server response to string
        final String stringFromServer = JSAStringUtil.convertInputStreamToString(in);

        // Serializer.read throws on XML that does not match Response, and the null check covers a
        // null result.
        final Response response = parseResponse(serializer, stringFromServer);
        if (response == null) {
            throw new IllegalStateException("response invalid");
        }

        // A missing or empty users list means no account and gives a null id; otherwise the first
        // user's id is parsed, so id="42" gives 42L. A non-numeric id throws NumberFormatException
        // out of execute.
        final Long userId = ((response.users != null)&&(response.users.size() > 0)) ? Long.valueOf(Long.parseLong(response.users.get(0).id)) : null;

        // return result
        return new Result(ResultCode.SUCCESS, userId);
    }

    /**
     * Public and static, so a response string can be parsed on its own with any Serializer.
     */
    public static Response parseResponse(Serializer serializer, String responseString) throws Exception {
        return serializer.read(Response.class, responseString);
    }

    @Override
    public Result handleException(Bundle data, Exception exception, JSAStoppableProcess stoppableProcess) {
        // Logs the error and shows a debug toast; the returned Result has a null user id, so check
        // isFailure before reading getUserId.
        JSALogUtil.e("error retrieving user id", exception);
        JSAShowDebugToastRunnable.show(getContext(), "error retrieving user id");
        return new Result(ResultCode.FAILURE_UNKNOWN);
    }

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
     * Maps the root element: a status attribute and a users list. The status is parsed but never
     * read by execute.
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
     * Immutable outcome of the job. A null user id appears both on success with no matching
     * account and on every failure.
     */
    public static final class Result {

        private final int mResultCode;
        private final Long mUserId;

        /**
         * The constructors are private, so only execute and handleException create results.
         */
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
         * Success and failure are decided by GenericNetworkResultCode from the stored code.
         */
        public boolean isSuccess() {
            return ResultCode.isSuccess(mResultCode);
        }

        public boolean isFailure() {
            return ResultCode.isFailure(mResultCode);
        }

    }
}
