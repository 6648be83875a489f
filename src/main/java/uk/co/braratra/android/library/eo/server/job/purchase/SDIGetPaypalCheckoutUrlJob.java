package uk.co.braratra.android.library.eo.server.job.purchase;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.runnable.JSAShowDebugToastRunnable;
import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSALogUtil;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIConstants;
import uk.co.braratra.android.library.util.SDIServerUtil;

/**
 * Background job that asks the service for the PayPal express checkout URL of a basket. The
 * request is an unsigned GET that identifies the application only by its consumer key.
 */
public class SDIGetPaypalCheckoutUrlJob extends JSABackgroundJob.SimpleBackgroundJob<SDIGetPaypalCheckoutUrlJob.Result> {


    private static final String FUNCTION = SDIConstants.SEVEN_DIGITAL_PAYPAL_BASKET_CHECKOUT_URL;

    private static final String EXTRA_BASKET_ID = "extra_basket_id";
    private static final String EXTRA_SUCCESS_URL = "extra_success_url";
    private static final String EXTRA_CANCEL_URL = "extra_cancel_url";

    // Response xml names
    private static final String ATTR_STATUS = "status";              // Status of the request, "ok" on success
    private static final String VALUE_SUCCESS = "ok";
    private static final String ELEM_EXPRESS_CHECKOUT = "expressCheckout";
    private static final String ELEM_EXPRESS_CHECKOUT_URL = "url";


    @Override
    public Result execute(Context context, Bundle extras, Handler handler) throws Exception {

        // check for required parameters
        String basketId = extras.getString(EXTRA_BASKET_ID);
        String successUrl = extras.getString(EXTRA_SUCCESS_URL);
        String cancelUrl = extras.getString(EXTRA_CANCEL_URL);

        // execute
        return execute(
                context,
                SDIApplication.getVolleyRequestQueue(),
                SDIApplication.getSerializer(),
                SDIApplication.getApplicationModel().getOauthConsumer(),
                basketId,
                SDIApplication.getApplicationModel().getPreferencesModel().getCountryCode(),
                SDIApplication.getApplicationModel().getPreferencesModel().getShopId(),
                context.getResources().getConfiguration().locale.getLanguage(),
                successUrl,
                cancelUrl
        );

    }


    /**
     * Execute the oauth signed server request
     *
     * @param context       A handle to the current application context
     * @param requestQueue  The volley request queue
     * @param serializer    An instance of the Simple XML serializer
     * @param oauthConsumer The oauth key and secret for the application
     * @param basketId      The basket id to get the checkout url for
     * @param countryCode   The country code to use for the request
     * @param shopId        The shop id to use for the request
     * @param locale        The locale to use for the request
     * @param successUrl    The url to redirect to on a successful transaction
     * @param cancelUrl     The url to redirect to on a cancelled transaction
     * @return an instance of the result containing the checkout url to use to login to paypal for authorising payment
     */
    public static Result execute(Context context,
                                 RequestQueue requestQueue,
                                 Serializer serializer,
                                 JSATuple<String, String> oauthConsumer,
                                 String basketId,
                                 String countryCode,
                                 String shopId,
                                 String locale,
                                 String successUrl,
                                 String cancelUrl) throws InterruptedException, ExecutionException, UnsupportedEncodingException {

        // Only these inputs are checked. A null basketId or oauthConsumer key still produces a
        // tuple with a null value in the query.
        if (context == null) {
            throw new NullPointerException("context cannot be null");
        }
        if (serializer == null) {
            throw new NullPointerException("serializer cannot be null");
        }
        if (oauthConsumer == null) {
            throw new NullPointerException("consumer cannot be null");
        }
        if (successUrl == null) {
            throw new NullPointerException("success url cannot be null");
        }
        if (cancelUrl == null) {
            throw new NullPointerException("cancel url cannot be null");
        }


        // build the request
        String requestUrl = FUNCTION;
        List<JSATuple<String, String>> parameters = new ArrayList<>();
        parameters.add(new JSATuple<>("oauth_consumer_key", oauthConsumer.getA()));
        parameters.add(new JSATuple<>("basketId", basketId));
        // Optional parameters are omitted entirely when null rather than sent empty.
        if (countryCode != null) {parameters.add(new JSATuple<>("country", countryCode));}
        if (shopId != null) {parameters.add(new JSATuple<>("shopId", shopId));}
        if (locale != null) {parameters.add(new JSATuple<>("locale", locale));}
        parameters.add(new JSATuple<>("successUrl", successUrl));
        parameters.add(new JSATuple<>("cancelUrl", cancelUrl));
        // Parameters are sorted by key, so the query string is built in a fixed order. For
        // example, basketId comes before cancelUrl, country and locale.
        Collections.sort(parameters, SDIServerUtil.SORT_ALPHABETICAL_BY_KEY);

        // make the request
        String fullRequestUrl = requestUrl + "?" + SDIServerUtil.buildUrlParameterString(parameters);
        VolleyUtil.CacheEntryRequestParams requestParams = SDIServerUtil.getCacheEntryRequestParams(
                context,
                requestQueue,
                Request.Method.GET,
                fullRequestUrl
        );
        // Caching is disabled because a checkout URL is tied to the current basket state and must
        // not be replayed from an earlier response.
        requestParams.setUseCache(false);
        VolleyUtil.CacheEntryResponse requestResponse = VolleyUtil.executeStringRequest(requestParams);

        // interpret result
        XmlResponse serviceResponse;
        if (requestResponse != null && requestResponse.getResponse() != null) {
            try {
                serviceResponse = serializer.read(XmlResponse.class, (String) requestResponse.getResponse());
                // Success requires status "ok" and an expressCheckout/url element. A missing URL
                // is handled as an error reply even when status is ok.
                if (serviceResponse == null || serviceResponse.mStatus == null || !serviceResponse.mStatus.equals(VALUE_SUCCESS) || serviceResponse.mCheckoutUrl == null) {

                    // drop through to throw exception if a problem is encountered
                    throw new IllegalStateException("invalid response");
                }
            } catch (Exception e) {
                JSALogUtil.e("error parsing xml response", e);
                try {
                    XmlErrorResponse errorResponse = serializer.read(XmlErrorResponse.class, (String) requestResponse.getResponse());
                    if (errorResponse == null) {
                        return new Result(102);
                    } else if (errorResponse.mErrorCode == 2001) {
                        return new Result(ResultCode.FAILURE_BASKET_NOT_FOUND);
                    } else if (errorResponse.mErrorCode == 3005) {
                        return new Result(ResultCode.FAILURE_PAYPAL_INVALID_COUNTRY_FOR_SHOP);
                    } else if (errorResponse.mErrorCode == 3100) {
                        return new Result(ResultCode.FAILURE_PAYPAL_CONNECTIVITY_ERROR);
                    } else if (errorResponse.mErrorCode == 7001) {
                        return new Result(ResultCode.FAILURE_BASKET_ZERO_VALUE);
                    } else {
                        return new Result(102);
                    }
                } catch (Exception e1) {
                    return new Result(102);
                }
            }
        } else {
            // Unlike a parse failure, an empty response escapes as an exception and is handled by
            // handleException.
            throw new IllegalStateException("response invalid");
        }

        // return the checkout url
        return new Result(101, serviceResponse.mCheckoutUrl);

    }


    @Override
    public Result handleException(Context context, Bundle extras, Exception e, Handler handler) {
        SDIApplication.isDebugging();
        JSAShowDebugToastRunnable.show(context, "problem retrieving release tracks", Toast.LENGTH_LONG);
        // As in the purchase job, the code returned here is a string resource id.
        return new Result(R.string.connectivity_lost_try_again);
    }


    /**
     * Create a bundle to send to the background manager
     *
     * @param basketId   The basket id to get the checkout url for
     * @param successUrl The url to redirect to on a successful transaction
     * @param cancelUrl  The url to redirect to on a cancelled transaction
     * @return The bundle to pass to this job
     */
    public static Bundle buildBundle(String basketId, String successUrl, String cancelUrl) {

        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_BASKET_ID, basketId);
        bundle.putString(EXTRA_SUCCESS_URL, successUrl);
        bundle.putString(EXTRA_CANCEL_URL, cancelUrl);
        return bundle;

    }


    /**
     * The result codes for this request
     */
    public static class ResultCode extends SDIServerUtil.GenericNetworkResultCode {
        public static final int FAILURE_BASKET_NOT_FOUND = 201;
        public static final int FAILURE_BASKET_ZERO_VALUE = 202;
        public static final int FAILURE_PAYPAL_INVALID_COUNTRY_FOR_SHOP = 203;
        public static final int FAILURE_PAYPAL_CONNECTIVITY_ERROR = 204;

        public static boolean isFailure(int resultCode) {
            return SDIServerUtil.GenericNetworkResultCode.isFailure(resultCode) ||
                    resultCode ==  FAILURE_BASKET_NOT_FOUND ||
                    resultCode == FAILURE_BASKET_ZERO_VALUE ||
                    resultCode == FAILURE_PAYPAL_INVALID_COUNTRY_FOR_SHOP ||
                    resultCode == FAILURE_PAYPAL_CONNECTIVITY_ERROR;
        }
    }


    /**
     * The result for the paypal checkout url request
     */
    public static class Result {

        /** The result code*/
        private final int mResultCode;

        /** The paypal checkout url*/
        private final String mCheckoutUrl;


        /**
         * Results without a URL carry a null checkout URL, and only the success path sets it.
         */
        public Result(int resultCode) {
            this(resultCode, null);
        }


        public Result(int resultCode, String checkoutUrl) {
            mResultCode = resultCode;
            mCheckoutUrl = checkoutUrl;
        }

        public int getResultCode() {
            return mResultCode;
        }

        public String getCheckoutUrl() {
            return mCheckoutUrl;
        }

        public boolean isSuccess() {
            return ResultCode.isSuccess(mResultCode);
        }

        public boolean isFailure() {
            return ResultCode.isFailure(mResultCode);
        }
    }


    @Root(strict = false)
    private final static class XmlResponse {

        @Attribute(name = ATTR_STATUS)
        private String mStatus;

        /**
         * The URL is read from the url element nested inside expressCheckout.
         */
        @Element(name = ELEM_EXPRESS_CHECKOUT_URL)
        @Path(ELEM_EXPRESS_CHECKOUT)
        private String mCheckoutUrl;

    }


    @Root(strict = false)
    private final static class XmlErrorResponse {

        @Attribute(name = "code")
        @Path("error")
        public int mErrorCode;

    }

}
