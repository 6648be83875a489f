package uk.co.braratra.android.library.eo.server.job.purchase;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.ServerError;
import com.android.volley.VolleyUtil;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.runnable.JSAShowDebugToastRunnable;
import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSALogUtil;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIConstants;
import uk.co.braratra.android.library.oauth.SDIOauthHelper;
import uk.co.braratra.android.library.util.SDIServerUtil;

/**
 * Background job that completes a PayPal basket purchase with an OAuth 1.0 HMAC-SHA1 signed POST.
 * It maps the XML reply to a Result: 101 on success, 201-204 for known service errors, and 102 for
 * any other failure.
 */
public class SDICompletePaypalPurchaseJob extends JSABackgroundJob.SimpleBackgroundJob<SDICompletePaypalPurchaseJob.Result> {


    private static final String EXTRA_SERVER_ACCESS_TOKEN = "extra_server_access_token";
    private static final String EXTRA_BASKET_ID = "extra_basket_id";
    private static final String EXTRA_PAYPAL_TOKEN = "extra_paypal_token";
    private static final String EXTRA_PAYPAL_PAYER_ID = "extra_paypal_payer_id";
    private static final int RETRY_POLICY_TIMEOUT_MS = 30 * 1000;

    /**
     * Status attribute of the response and its value for a successful request
     */
    private static final String ATTR_STATUS = "status";
    private static final String VALUE_SUCCESS = "ok";


    @Override
    public Result execute(Context context, Bundle extras, Handler handler) throws Exception {

        // check for required parameters
        String basketId = extras.getString(EXTRA_BASKET_ID);
        String paypalToken = extras.getString(EXTRA_PAYPAL_TOKEN);
        String paypalPayerId = extras.getString(EXTRA_PAYPAL_PAYER_ID);
        JSATuple<String, String> serverAccessToken = (JSATuple<String, String>) extras.getSerializable(EXTRA_SERVER_ACCESS_TOKEN);

        // execute
        return execute(
                context,
                SDIApplication.getVolleyRequestQueue(),
                SDIApplication.getSerializer(),
                SDIApplication.getApplicationModel().getOauthConsumer(),
                serverAccessToken,
                basketId,
                paypalToken,
                paypalPayerId,
                SDIApplication.getApplicationModel().getPreferencesModel().getCountryCode(),
                SDIApplication.getApplicationModel().getPreferencesModel().getShopId()
        );

    }


    /**
     * Execute the oauth signed server request
     *
     * @param context           A handle to the current application context
     * @param requestQueue      The volley request queue
     * @param serializer        An instance of the Simple XML serializer
     * @param oauthConsumer     The oauth key and secret for the application
     * @param oauthAccessToken  The oauth access token and secret for the current user
     * @param basketId          The basket id to complete the purchase for
     * @param paypalToken       The token returned by paypal after completing authorisation
     * @param paypalPayerId     The paypal users unique id returned by paypal after completing authorisation
     * @param countryCode       The country code to use for the request
     * @param shopId            The shop id to use for the request
     */
    public static Result execute(Context context, RequestQueue requestQueue, Serializer serializer, JSATuple<String, String> oauthConsumer,
                                 JSATuple<String, String> oauthAccessToken, String basketId, String paypalToken, String paypalPayerId,
                                 String countryCode, String shopId) throws UnsupportedEncodingException, SignatureException, InterruptedException, ExecutionException {

        // validate input
        if (context == null) {
            throw new NullPointerException("context cannot be null");
        }
        if (serializer == null) {
            throw new NullPointerException("serializer cannot be null");
        }
        if (oauthConsumer == null) {
            throw new NullPointerException("consumer cannot be null");
        }
        if (oauthAccessToken == null) {
            throw new NullPointerException("server access token cannot be null");
        }
        if (basketId == null) {
            throw new NullPointerException("basket id cannot be null");
        }
        if (paypalToken == null) {
            throw new NullPointerException("paypal token cannot be null");
        }
        if (paypalPayerId == null) {
            throw new NullPointerException("paypal payer id cannot be null");
        }


        // build the request
        String requestUrl = SDIConstants.SEVEN_DIGITAL_PAYPAL_BASKET_COMPLETE_PURCHASE_URL;

        // create request id
        String oauthNonce = SDIOauthHelper.getNonce();

        // get signature timestamp to satisfy oauth requirements
        String signatureTimeStamp = SDIOauthHelper.getServerTime(SDIServerUtil.getHttpClient(), oauthConsumer);

        // add oauth signature parameters
        List<JSATuple<String, String>> oauthSignatureParameters = new ArrayList<>();
        oauthSignatureParameters.add(new JSATuple<>("oauth_consumer_key", oauthConsumer.getA()));
        oauthSignatureParameters.add(new JSATuple<>("oauth_nonce", oauthNonce));
        oauthSignatureParameters.add(new JSATuple<>("oauth_signature_method", "HMAC-SHA1"));
        oauthSignatureParameters.add(new JSATuple<>("oauth_timestamp", signatureTimeStamp));
        oauthSignatureParameters.add(new JSATuple<>("oauth_token", oauthAccessToken.getA()));
        oauthSignatureParameters.add(new JSATuple<>("oauth_version", "1.0"));

        // add the function parameters
        List<JSATuple<String, String>> functionParameters = new ArrayList<>();
        if (countryCode != null) {
            functionParameters.add(new JSATuple<>("country", countryCode));
        }
        if (shopId != null) {
            functionParameters.add(new JSATuple<>("shopId", shopId));
        }
        functionParameters.add(new JSATuple<>("basketId", basketId));
        functionParameters.add(new JSATuple<>("token", paypalToken));
        functionParameters.add(new JSATuple<>("payerId", paypalPayerId));

        // combine signature parameters and function parameters together
        List<JSATuple<String, String>> allSignatureParameters = new ArrayList<>();
        allSignatureParameters.addAll(oauthSignatureParameters);
        allSignatureParameters.addAll(functionParameters);


        // generate the oauth signature
        String oauthConsumerSecret = oauthConsumer.getB();
        String oauthAccessTokenSecret = oauthAccessToken.getB();
        // The signature base string must list parameters sorted by key, so this sort must run
        // after every parameter is added. The key order of the body and header does not affect the
        // signature.
        Collections.sort(allSignatureParameters, SDIServerUtil.SORT_ALPHABETICAL_BY_KEY);
        // Both secrets go into the HMAC key, so the signature covers the OAuth fields and the form
        // fields together. A parameter sent but not signed here (or signed but not sent) makes the
        // server reject the request.
        String oauthSignature = SDIOauthHelper.generatePostOauthSignature(requestUrl, allSignatureParameters, oauthConsumerSecret, oauthAccessTokenSecret);

        // update oauth parameters
        oauthSignatureParameters.add(new JSATuple<>("oauth_signature", oauthSignature));
        Collections.sort(oauthSignatureParameters, SDIServerUtil.SORT_ALPHABETICAL_BY_KEY);


        // make the request
        VolleyUtil.CacheEntryRequestParams requestParams = SDIServerUtil.getCacheEntryRequestParams(
                context,
                requestQueue,
                Request.Method.POST,
                requestUrl
        );
        requestParams.setBodyContentType("application/x-www-form-urlencoded");
        // The body holds only the function parameters, and the OAuth parameters travel in the
        // Authorization header. Together they must match the set signed above.
        requestParams.setBody(SDIServerUtil.buildUrlParameterString(functionParameters).getBytes("UTF-8"));
        requestParams.addHeader("Authorization", "OAuth " + SDIServerUtil.buildBodyParameterString(oauthSignatureParameters));
        // With zero retries the POST is sent at most once, so a slow reply cannot trigger a second
        // purchase attempt on the same basket. The backoff multiplier of 1.0 has no effect with no
        // retries.
        requestParams.setRetryPolicy(new DefaultRetryPolicy(RETRY_POLICY_TIMEOUT_MS, 0, 1.0f));
        String xmlResponse;
        try {
            xmlResponse = (String) VolleyUtil.executeStringRequest(requestParams).getResponse();
        } catch (ExecutionException e) {

            // Parse volley errors in a more useful way
            Throwable cause = e.getCause();
            // A ServerError still carries the service's XML error body, so it is decoded and run
            // through the same parsing below. Any other execution failure has no useful body and
            // maps to 102.
            if (cause instanceof ServerError) {
                ServerError volleyError = (ServerError) cause;
                NetworkResponse networkError = volleyError.networkResponse;
                // A server error with no body has no error code to interpret, so it is treated as
                // a generic failure.
                if (networkError.data == null) {
                    return new Result(102);
                }
                try {
                    // The charset comes from the response headers. If that charset is not
                    // supported, the bytes are decoded with the platform default instead.
                    xmlResponse = new String(networkError.data, HttpHeaderParser.parseCharset(networkError.headers));
                } catch (UnsupportedEncodingException uee) {
                    xmlResponse = new String(networkError.data);
                }
            } else {
                return new Result(102);
            }
        }

        // interpret result
        try {
            // The root element is read non-strictly, so only its status attribute matters. A
            // missing status or any value other than "ok" counts as failure.
            XmlResponse serviceResponse = serializer.read(XmlResponse.class, xmlResponse);
            if (serviceResponse != null && serviceResponse.mStatus != null && serviceResponse.mStatus.equals(VALUE_SUCCESS)) {
                return new Result(101);
            }

            // drop through to throw exception if a problem is encountered
            throw new IllegalStateException("invalid response");

        } catch (Exception e) {
            // A failed success parse is expected for error replies. The same XML is then reread as
            // an error document whose error element carries a numeric code attribute.
            JSALogUtil.e("error parsing xml response", e);
            try {
                XmlErrorResponse errorResponse = serializer.read(XmlErrorResponse.class, xmlResponse);
                if (errorResponse == null) {
                    return new Result(102);
                } else if (errorResponse.mErrorCode == 2001) {
                    return new Result(ResultCode.FAILURE_BASKET_NOT_FOUND);
                } else if (errorResponse.mErrorCode == 7001) {
                    return new Result(ResultCode.FAILURE_BASKET_ZERO_VALUE);
                } else if (errorResponse.mErrorCode == 3003) {
                    return new Result(ResultCode.FAILURE_TRANSACTION_REJECTED);
                } else if (errorResponse.mErrorCode == 3100) {
                    return new Result(ResultCode.FAILURE_PAYPAL_CONNECTIVITY_ERROR);
                } else {
                    return new Result(102);
                }
            } catch (Exception e1) {
                // A body that is neither a success nor an error document also ends as the generic
                // failure 102.
                return new Result(102);
            }
        }

    }


    @Override
    public Result handleException(Context context, Bundle extras, Exception e, Handler handler) {
        SDIApplication.isDebugging();
        JSAShowDebugToastRunnable.show(context, "problem retrieving release tracks", Toast.LENGTH_LONG);
        // The Result is built from a string resource id rather than a ResultCode constant, so
        // isSuccess and isFailure evaluate that id as a code.
        return new Result(R.string.connectivity_lost_try_again);
    }


    /**
     * Create a bundle to send to the background manager
     *
     * @param oauthAccessToken  The oauth access token and secret for the current user
     * @param basketId          The basket id to complete the purchase for
     * @param paypalToken       The token returned by paypal after completing authorisation
     * @param paypalPayerId     The paypal users unique id returned by paypal after completing authorisation
     * @return The bundle to pass to this job
     */
    public static Bundle buildBundle(JSATuple<String, String> oauthAccessToken, String basketId,
                                     String paypalToken, String paypalPayerId) {

        Bundle bundle = new Bundle();
        bundle.putSerializable(EXTRA_SERVER_ACCESS_TOKEN, oauthAccessToken);
        bundle.putString(EXTRA_BASKET_ID, basketId);
        bundle.putString(EXTRA_PAYPAL_TOKEN, paypalToken);
        bundle.putString(EXTRA_PAYPAL_PAYER_ID, paypalPayerId);
        return bundle;

    }


    /**
     * The result codes for this request
     */
    public static class ResultCode extends SDIServerUtil.GenericNetworkResultCode {
        public static final int FAILURE_BASKET_NOT_FOUND = 201;
        public static final int FAILURE_BASKET_ZERO_VALUE = 202;
        public static final int FAILURE_TRANSACTION_REJECTED = 203;
        public static final int FAILURE_PAYPAL_CONNECTIVITY_ERROR = 204;

        /**
         * Failure means any generic network failure plus the four purchase-specific codes. Keep
         * this in step with the constants above.
         */
        public static boolean isFailure(int resultCode) {
            return SDIServerUtil.GenericNetworkResultCode.isFailure(resultCode) ||
                    resultCode ==  FAILURE_BASKET_NOT_FOUND ||
                    resultCode == FAILURE_BASKET_ZERO_VALUE ||
                    resultCode == FAILURE_TRANSACTION_REJECTED ||
                    resultCode == FAILURE_PAYPAL_CONNECTIVITY_ERROR;
        }
    }


    /**
     * The result for the complete purchase request
     */
    public static class Result {

        /** The result code*/
        private final int mResultCode;


        public Result(int resultCode) {
            mResultCode = resultCode;
        }

        public int getResultCode() {
            return mResultCode;
        }

        public boolean isSuccess() {
            return ResultCode.isSuccess(mResultCode);
        }

        public boolean isFailure() {
            return ResultCode.isFailure(mResultCode);
        }
    }


    /**
     * Non-strict mode ignores unmapped elements and attributes in the reply.
     */
    @Root(strict = false)
    private final static class XmlResponse {

        @Attribute(name = ATTR_STATUS)
        private String mStatus;
    }


    /**
     * The code attribute is read from the nested error element.
     */
    @Root(strict = false)
    private final static class XmlErrorResponse {

        @Attribute(name = "code")
        @Path("error")
        public int mErrorCode;

    }

}
