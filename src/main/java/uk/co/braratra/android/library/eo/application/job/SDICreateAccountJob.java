package uk.co.braratra.android.library.eo.application.job;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import javax.inject.Inject;

import nz.co.braranex.android.job.JDHDaggerBackgroundJob;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSALogUtil;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.SDIConstants;
import uk.co.braratra.android.library.SDIHelper;
import uk.co.braratra.android.library.oauth.SDISHA1HashCalculator;
import uk.co.braratra.android.library.oauth.SDIOauthHelper;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;
import uk.co.braratra.android.library.util.SDIServerUtil;
import uk.co.braratra.commons.util.SCMServerUtil;

/**
 * Job to create a new account, optionally signing the user up to the newsletter
 */
public final class SDICreateAccountJob extends JDHDaggerBackgroundJob<SDICreateAccountJob.Result> {

    /**
     * Bundle keys shared by buildBundle and execute(Bundle, ...). Both must use the same key for
     * each value.
     */
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_PASSWORD = "password";
    public static final String EXTRA_NEWSLETTER = "newsletter";

    /**
     * Builds the arguments this job reads in execute. The newsletter flag is stored as a boolean,
     * so a bundle without it reads as false.
     */
    public static Bundle buildBundle(final String email, final String password, final boolean shouldJoinNewsletter) {
        final Bundle bundle = new Bundle();
        bundle.putString(EXTRA_EMAIL, email);
        bundle.putString(EXTRA_PASSWORD, password);
        bundle.putBoolean(EXTRA_NEWSLETTER, shouldJoinNewsletter);
        return bundle;
    }

    @Inject
    SCMServerUtil.OauthConsumer mConsumer;
    @Inject
    SDIApplicationModel mModel;
    @Inject
    ObjectMapper mMapper;

    public SDICreateAccountJob(final Context context) {
        super(context);
    }

    /**
     * Delegates to the static execute with the injected consumer, model and mapper. A missing
     * email or password arrives as null. URLEncoder.encode then throws on it, which ends as
     * UNABLE_TO_START.
     */
    @Override
    public Result execute(final Bundle arguments, final JSAStoppableProcess stoppableProcess) throws Exception {
        final String email = arguments.getString(EXTRA_EMAIL);
        final String password = arguments.getString(EXTRA_PASSWORD);
        final boolean shouldJoinNewsletter = arguments.getBoolean(EXTRA_NEWSLETTER);
        return execute(stoppableProcess, email, password, shouldJoinNewsletter, mConsumer, mModel, mMapper);
    }

    /**
     * Execute the create account job
     *
     * @param stoppableProcess            the stoppable process
     * @param email                       the email to create an account against
     * @param password                    the associated password
     * @param shouldJoinNewsletter        should they join the newsletter
     * @param consumer                    the oauth consumer used to sign the request
     * @param applicationModel            the application model
     * @param objectMapper                the object mapper
     * @return result result
     */
    public static Result execute(final JSAStoppableProcess stoppableProcess, final String email, final String password, final boolean shouldJoinNewsletter, final SCMServerUtil.OauthConsumer consumer, final SDIApplicationModel applicationModel, final ObjectMapper objectMapper) {
        // The stop check runs three times: before any request, before the post is sent, and after
        // the response headers arrive. A stopped process returns code 102 from whichever stage
        // sees it, and nothing is parsed.
        Result result = null;
        if (stoppableProcess.isStopped()) {
            result = new Result(ResultCode.FAILURE_UNKNOWN);
        }
        else {
            try {
                final String url = SDIConstants.SEVEN_DIGITAL_SIGNUP_URL;
                // The timestamp is fetched with its own request before the post is built. Any
                // failure here, as for every later step, is caught below and ends as
                // UNABLE_TO_START.
                final String date = SDIOauthHelper.getServerTime(SDIServerUtil.getHttpClient(), consumer.toTuple());
                final String nonce = SDIOauthHelper.getNonce();
                // set up the http client and get the http post ready
                final HttpClient httpClient = SDIServerUtil.getHttpClient();
                final HttpPost httpPost = SDIServerUtil.getHttpPost(url, true, true);
                // we need to create an entity built from the extra parameters
                final List<NameValuePair> parameters = new ArrayList<NameValuePair>();
                // email is first
                parameters.add(new BasicNameValuePair("emailAddress", email));
                // normal oauth key values
                parameters.add(new BasicNameValuePair("oauth_consumer_key", consumer != null ? consumer.toTuple().getA() : ""));
                // Pairs are added in ascending name order because the base string is built in list
                // order, and OAuth 1.0 signs sorted parameters. A new parameter must go in at its
                // sorted place.
                parameters.add(new BasicNameValuePair("oauth_nonce", nonce));
                parameters.add(new BasicNameValuePair("oauth_signature_method", "HMAC-SHA1"));
                parameters.add(new BasicNameValuePair("oauth_timestamp", date));
                parameters.add(new BasicNameValuePair("oauth_version", "1.0"));
                // the user's password
                parameters.add(new BasicNameValuePair("password", password));
                // get any selected shop id and add it to the parameters
                final String shopId = applicationModel.getPreferencesModel().getShopId();
                // shopid is signed only when non-empty. The body uses the same test, so the signed
                // set and the posted set stay equal.
                if (null != shopId && 0 != shopId.length()) {
                    final BasicNameValuePair shopIdNameValuePair = new BasicNameValuePair("shopid", shopId);
                    parameters.add(shopIdNameValuePair);
                }
                // we need to sign this all up
                // pass in our sent parameters to the utils for signature base
                // string
                // builder
                final StringBuffer data = new StringBuffer();
                for (final NameValuePair param : parameters) {
                    // separate each pair after the first with an ampersand
                    final int index = parameters.indexOf(param);
                    if (index != 0) {
                        data.append("&");
                    }
                    // append our key / value string, percent-encoded as OAuth asks; a space stays "+", as the form body sends it
                    data.append(URLEncoder.encode(param.getName(), "UTF-8").replace("*", "%2A").replace("%7E", "~"));
                    data.append("=");
                    data.append(URLEncoder.encode(param.getValue(), "UTF-8").replace("*", "%2A").replace("%7E", "~"));
                }
                // pass in the request uri
                final String signatureBaseString = SDIOauthHelper.getPostSignatureBaseString(url, data.toString());
                // pass in the consumer secret
                String compositeKey = Uri.encode(consumer != null ? consumer.toTuple().getB() : "");
                // The signing key is the encoded consumer secret plus "&" and an empty token
                // secret, because signup has no user token yet. The header built next repeats the
                // oauth values that were signed, each quoted and separated by commas.
                compositeKey += "&";
                // sign the string
                final String signature = SDISHA1HashCalculator.calculateRFC2104HMAC(signatureBaseString, compositeKey);
                // create the oauth header based on the signed string and the
                // parameters again
                final StringBuffer authorizationHeaderStringBuffer = new StringBuffer();
                // version
                authorizationHeaderStringBuffer.append("oauth_version=\"1.0\"").append(",");
                // nonce
                authorizationHeaderStringBuffer.append("oauth_nonce=\"").append(URLEncoder.encode(nonce, "UTF-8")).append("\"").append(",");
                // time
                authorizationHeaderStringBuffer.append("oauth_timestamp=\"").append(URLEncoder.encode(date, "UTF-8")).append("\"").append(",");
                // signature method
                authorizationHeaderStringBuffer.append("oauth_signature_method=\"").append(URLEncoder.encode("HMAC-SHA1", "UTF-8")).append("\"").append(",");
                // consumer key
                authorizationHeaderStringBuffer.append("oauth_consumer_key=\"").append(URLEncoder.encode(consumer != null ? consumer.toTuple().getA() : "", "UTF-8")).append("\"").append(",");
                // signature
                authorizationHeaderStringBuffer.append("oauth_signature=\"").append(URLEncoder.encode(signature, "UTF-8")).append("\"");
                // we need to add the content type header so we can submit in the
                // post
                httpPost.addHeader("Content-Type", "application/x-www-form-urlencoded");
                // add the header
                httpPost.addHeader("Authorization", "OAuth " + authorizationHeaderStringBuffer.toString());
                // now we can put the entity into the post - the oauth parameters
                // are not repeated in the body
                final List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
                // The body carries only the form fields; the oauth values travel in the
                // Authorization header. These pairs must match the non-oauth pairs that were
                // signed, or the server's signature check will not match.
                postParameters.add(new BasicNameValuePair("emailAddress", email));
                postParameters.add(new BasicNameValuePair("password", password));
                if (null != shopId && 0 != shopId.length()) {
                    postParameters.add(new BasicNameValuePair("shopid", shopId));
                }
                // UTF-8 here matches the UTF-8 used when encoding the signed pairs.
                final UrlEncodedFormEntity postEntity = new UrlEncodedFormEntity(postParameters, "UTF-8");
                httpPost.setEntity(postEntity);

                if (stoppableProcess.isStopped()) {
                    result = new Result(ResultCode.FAILURE_UNKNOWN);
                }
                else {
                    // execute our post
                    final HttpResponse response = httpClient.execute(httpPost);
                    final java.io.InputStream responseInputStream = response.getEntity().getContent();

                    // Test if response is Gzipped
                    InputStream stream = responseInputStream;
                    // The stream is unzipped only when the server declares gzip; any other
                    // encoding is read as is.
                    final Header contentEncoding = response.getFirstHeader("Content-Encoding");
                    if (null != contentEncoding && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                        stream = new GZIPInputStream(responseInputStream);
                    }

                    // if the service has been stopped, don't continue
                    if (stoppableProcess.isStopped()) {
                        result = new Result(ResultCode.FAILURE_UNKNOWN);
                    }
                    else {
                        final String serializedResponseString = SDIHelper.covertInputStreamToString(stream);

                        // at last - see if it was valid, etc
                        final CreateAccountResponse createAccountResponse = SDIApplication.getSerializer().read(CreateAccountResponse.class, serializedResponseString);

                        // the account was created if the response status is ok
                        if (null != createAccountResponse && null != createAccountResponse.status && createAccountResponse.status.toLowerCase(Locale.ENGLISH).equals("ok")) {
                            // track the event
                            SDIAnalyticsUtil.trackEventSignUpSuccess();

                            // should we join the newsletter ?
                            if (shouldJoinNewsletter) {
                                // we want to join the newsletter
                                try {
                                    // execute the newsletter sign up job
                                    SDISignUpToNewsletterJob.execute(objectMapper, applicationModel.getPreferencesModel().getShopId(), email);
                                }
                                catch (final Exception e) {
                                    // A newsletter failure is only printed. The account already
                                    // exists, so the result stays a success. The shop id is read
                                    // again from preferences here, not taken from the value that
                                    // was signed.
                                    e.printStackTrace();
                                }
                            }
                            result = new Result(ResultCode.SUCCESS);
                        }
                        else {
                            // was it an error ?
                            final boolean isInvalidEmail = -1 != serializedResponseString.toLowerCase(Locale.ENGLISH).indexOf("email is not valid");
                            final boolean isInvalidPassword = -1 != serializedResponseString.toLowerCase(Locale.ENGLISH).indexOf("password is not valid");
                            final boolean userExists = -1 != serializedResponseString.toLowerCase(Locale.ENGLISH).indexOf("user already exists");
                            // The raw response text is matched case-insensitively. The checks run
                            // in order and the last match wins: account exists beats invalid
                            // password, which beats invalid email. With no match the result stays
                            // PROBLEM_CREATING_ACCOUNT.
                            int resultCode = ResultCode.PROBLEM_CREATING_ACCOUNT;
                            // set
                            if (isInvalidEmail) {
                                resultCode = ResultCode.INVALID_EMAIL_ADDRESS;
                            }
                            if (isInvalidPassword) {
                                resultCode = ResultCode.INVALID_PASSWORD;
                            }
                            if (userExists) {
                                resultCode = ResultCode.ACCOUNT_EXISTS;
                            }
                            // track
                            SDIAnalyticsUtil.trackEventSignUpFailure(resultCode == ResultCode.ACCOUNT_EXISTS);
                            result = new Result(resultCode);
                        }
                    }
                }
            } catch (final Exception e) {
                // track the error
                SDIAnalyticsUtil.trackEventSignUpError(e);
                // Every exception from the request, encoding or XML read ends here, so none leaves
                // this method.
                result = new Result(ResultCode.UNABLE_TO_START);
            }
        }
        return result;
    }

    @Override
    public Result handleException(final Bundle arguments, final Exception exception, final JSAStoppableProcess stoppableProcess) {
        // The error is logged only when debugging, but the same code 102 is always returned.
        if (SDIApplication.isDebugging()) {
            JSALogUtil.e("error in " + this.getClass().getSimpleName(), exception);
        }
        return new Result(ResultCode.FAILURE_UNKNOWN);
    }

    /**
     * strict = false makes the reader skip every part of the response except status. status is a
     * required attribute, so a response without it makes the read throw, which ends as
     * UNABLE_TO_START.
     */
    @Root(strict = false)
    private static class CreateAccountResponse {

        @Attribute
        private String status;
    }

    /**
     * Immutable wrapper round a result code. The private constructor means only this job creates
     * results.
     */
    public static final class Result {

        private final int mResultCode;

        private Result(final int resultCode) {
            mResultCode = resultCode;
        }

        public int getResultCode() {
            return mResultCode;
        }

        /**
         * Goes to the inherited static isSuccess, which is not redefined in ResultCode.
         */
        public boolean isSuccess() {
            return ResultCode.isSuccess(mResultCode);
        }

        public boolean isFailure() {
            return ResultCode.isFailure(mResultCode);
        }
    }

    /**
     * Adds codes 201 to 205 to the generic network codes. Any new code must also be listed in
     * isFailure.
     */
    public static final class ResultCode extends SDIServerUtil.GenericNetworkResultCode {

        public static final int INVALID_EMAIL_ADDRESS = 201;
        public static final int INVALID_PASSWORD = 202;
        public static final int ACCOUNT_EXISTS = 203;
        public static final int PROBLEM_CREATING_ACCOUNT = 204;
        public static final int UNABLE_TO_START = 205;

        /**
         * A static method hides rather than overrides, so calls made through
         * GenericNetworkResultCode.isFailure do not see these codes.
         */
        public static boolean isFailure(final int result) {
            return SDIServerUtil.GenericNetworkResultCode.isFailure(result) || result == INVALID_EMAIL_ADDRESS || result == INVALID_PASSWORD || result == ACCOUNT_EXISTS || result == PROBLEM_CREATING_ACCOUNT || result == UNABLE_TO_START;
        }
    }
}
