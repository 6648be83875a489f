/*
 * Applies a voucher code to the shop basket as a background job and reports SUCCESS or ERROR.
 * execute reads the code from a bundle made by buildBundle, stores it in preferences, sets up the
 * basket through SDIUiShopHelper, then calls applyVoucherOrError. That method sends a form POST
 * signed with OAuth 1.0 HMAC-SHA1 and parses the XML reply twice: once as ApplyVoucherResponse to
 * decide the result, and once as a basket response to copy the amount due. The basket is taken
 * from the model and changed in place, so other readers of the basket model see the new voucher
 * code, error and amount.
 */
package uk.co.braratra.android.library.eo.application.job;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import javax.inject.Inject;

import nz.co.braranex.android.job.JDHDaggerBackgroundJob;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.tuple.JSATuple;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;

import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.SDIBasketHelper;
import uk.co.braratra.android.library.SDIConstants;
import uk.co.braratra.android.library.SDIHelper;
import uk.co.braratra.android.library.SDIUiApplicationModel;
import uk.co.braratra.android.library.eo.SDIBasket;
import uk.co.braratra.android.library.oauth.SDISHA1HashCalculator;
import uk.co.braratra.android.library.oauth.SDIOauthHelper;
import uk.co.braratra.android.library.shop.SDIUiShopHelper;
import uk.co.braratra.android.library.util.SDIServerUtil;
import uk.co.braratra.commons.util.SCMServerUtil;

public class SDIApplyVoucherJob extends JDHDaggerBackgroundJob<SDIApplyVoucherJob.Result> {

    /**
     * Bundle key for the voucher code; buildBundle writes it and execute reads it back.
     */
    public static final String EXTRA_VOUCHER_CODE = "extra_voucher_code";

    public static Bundle buildBundle(final String pVoucherCode) {
        final Bundle oParams = new Bundle();
        oParams.putString(EXTRA_VOUCHER_CODE, pVoucherCode);
        return oParams;
    }

    @Inject
    SCMServerUtil.OauthConsumer mConsumer;

    @Inject
    SDIApplicationModel mModel;

    @Inject
    Serializer mSerializer;

    public SDIApplyVoucherJob(final Context pContext) {
        super(pContext);
    }

    /**
     * The injected model must be an SDIUiApplicationModel, or the basket lookup throws
     * ClassCastException. The voucher code is saved to preferences before any network call, so it
     * stays saved even when applying it fails.
     */
    @Override
    public Result execute(final Bundle pParams, final JSAStoppableProcess pStoppableProcess) throws Exception {

        // Load up parameters.
        final String oVoucherCode = pParams.getString(EXTRA_VOUCHER_CODE);

        // Update model.
        mModel.getPreferencesModel().setShopVoucherCode(oVoucherCode);

        // Carry out actual operation.
        final SDIBasket oBasket = ((SDIUiApplicationModel) mModel).getBasketModel().getBasket();
        oBasket.setVoucherCode(oVoucherCode);
        // Clears any earlier error so that the check after setup sees only errors raised by this
        // setup call.
        oBasket.setError(null);
        // Setup is expected to give the basket an id or flag an error, and execute checks both
        // before going on.
        SDIUiShopHelper.setupBasket(this.getContext(), mModel, mConsumer.toTuple(), mModel.getServerAccessToken(), oBasket);

        // Basket setup must have succeeded.
        if(oBasket.getBasketId() == null || oBasket.isError()) {
            // A null basket id or an error flagged by setup ends the job here, before any voucher
            // request is sent.
            return new Result(Result.ResultCode.ERROR);
        }

        final ApplyVoucherResponse oResponse = this.applyVoucherOrError(oBasket);
        if(oResponse == null){
            return new Result(Result.ResultCode.ERROR);
        }

        // The status is compared in lower case with an English locale, so "Error" and "ERROR" both
        // count as failure. A null status or any other value counts as success.
        if(oResponse.status != null && oResponse.status.toLowerCase(Locale.ENGLISH).equals("error")) {
            // The server's error message is passed on as the Result message for the caller to
            // show.
            return new Result(Result.ResultCode.ERROR, oResponse.error.errorMessage);
        }else {
            return new Result(Result.ResultCode.SUCCESS);
        }
    }


    /**
     * Builds the signature from the same basket fields that it then sends in the form body, since
     * an OAuth 1.0 server recomputes the signature from the received parameters. The amount due is
     * written onto the basket as a side effect before the parsed reply is returned.
     */
    private ApplyVoucherResponse applyVoucherOrError(final SDIBasket oBasket) throws Exception {
        // Setup url and request.
        final String ENDPOINT_URL = SDIConstants.SEVEN_DIGITAL_APPLY_VOUCHER_URL;
        final HttpPost oHttpost = SDIServerUtil.getHttpPost(ENDPOINT_URL, true, true);

        // Sign the request
        final String oTimestamp = SDIOauthHelper.getServerTime(SDIServerUtil.getHttpClient(), this.mConsumer.toTuple());
        // A fresh nonce for each request, paired with the server-supplied timestamp, so the server
        // can reject a replayed request.
        final String oNonce = SDIOauthHelper.getNonce();
        final JSATuple<String, String> oTokenTuple = mModel.getServerAccessToken();
        // Element A of the access token tuple is the token and element B is the secret. A missing
        // token tuple or missing element falls back to an empty string, so the request is then
        // signed without a user token.
        final String oToken = oTokenTuple != null && oTokenTuple.getA() != null ? oTokenTuple.getA() : "";
        final String oSecret = oTokenTuple != null && oTokenTuple.getB() != null ? oTokenTuple.getB() : "";

        // The parameters are listed in ascending order of name because an OAuth 1.0 signature base
        // string needs sorted parameters. Any new parameter must be inserted in its sorted place.
        final List<NameValuePair> oOauthSignatureParams = new ArrayList<NameValuePair>();
        oOauthSignatureParams.add(new BasicNameValuePair("basketid", oBasket.getBasketId()));
        oOauthSignatureParams.add(new BasicNameValuePair("country", oBasket.getCountryCode()));
        oOauthSignatureParams.add(new BasicNameValuePair("oauth_consumer_key", this.mConsumer != null ? this.mConsumer.toTuple().getA() : ""));
        oOauthSignatureParams.add(new BasicNameValuePair("oauth_nonce", oNonce));
        oOauthSignatureParams.add(new BasicNameValuePair("oauth_signature_method", "HMAC-SHA1"));
        oOauthSignatureParams.add(new BasicNameValuePair("oauth_timestamp", oTimestamp));
        oOauthSignatureParams.add(new BasicNameValuePair("oauth_token", oToken));
        oOauthSignatureParams.add(new BasicNameValuePair("oauth_version", "1.0"));
        oOauthSignatureParams.add(new BasicNameValuePair("shopid", oBasket.getShopId()));
        oOauthSignatureParams.add(new BasicNameValuePair("vouchercode", oBasket.getVoucherCode()));

        // Build param string.
        final StringBuffer oSignatureParamString = new StringBuffer();
        for(final NameValuePair oParam : oOauthSignatureParams) {
            // Only the first pair gets no leading "&". For example, the first two pairs give
            // "basketid=…&country=…".
            if(oOauthSignatureParams.indexOf(oParam) != 0) {
                oSignatureParamString.append("&");
            }
            oSignatureParamString.append(URLEncoder.encode(oParam.getName(), "UTF-8"));
            oSignatureParamString.append("=");
            oSignatureParamString.append(URLEncoder.encode(oParam.getValue(), "UTF-8"));
        }

        final String CONSUMER_SECRET = this.mConsumer != null ? this.mConsumer.toTuple().getB() : "";
        // The HMAC key is the encoded consumer secret, then "&", then the encoded token secret.
        // With no token secret the key ends in a bare "&", as OAuth 1.0 specifies.
        final String OAUTH_SIGNATURE = SDISHA1HashCalculator.calculateRFC2104HMAC(SDIOauthHelper.getPostSignatureBaseString(ENDPOINT_URL, oSignatureParamString.toString()),
                                                                                 Uri.encode(CONSUMER_SECRET) + "&" + Uri.encode(oSecret));

        //Build the Oauth headers.
        StringBuffer oOauthHeader = new StringBuffer();
        // Each header value is quoted and the values are separated by commas. The signature goes
        // in here, not in the form body.
        oOauthHeader.append("oauth_version=\"1.0\"");
        oOauthHeader.append(",");
        oOauthHeader.append("oauth_nonce=\"" + URLEncoder.encode(oNonce, "UTF-8") + "\"");
        oOauthHeader.append(",");
        oOauthHeader.append("oauth_timestamp=\"" + URLEncoder.encode(oTimestamp, "UTF-8") + "\"");
        oOauthHeader.append(",");
        oOauthHeader.append("oauth_signature_method=\"" + URLEncoder.encode("HMAC-SHA1", "UTF-8") + "\"");
        oOauthHeader.append(",");
        oOauthHeader.append("oauth_consumer_key=\"" + URLEncoder.encode(this.mConsumer != null ? this.mConsumer.toTuple().getA() : "", "UTF-8")+"\"");
        oOauthHeader.append(",");
        oOauthHeader.append("oauth_signature=\"" + URLEncoder.encode(OAUTH_SIGNATURE, "UTF-8") + "\"");
        oOauthHeader.append(",");
        oOauthHeader.append("oauth_token=\"" + URLEncoder.encode(oToken, "UTF-8") + "\"");

        // Add oauth header.
        oHttpost.addHeader("Content-Type","application/x-www-form-urlencoded");
        // The "OAuth " prefix marks the Authorization header as the OAuth scheme, so the server
        // reads the comma-separated values after it.
        oHttpost.addHeader("Authorization", "OAuth " + oOauthHeader.toString());

        // Add post params.
        final List<NameValuePair> oRequestParams = new ArrayList<NameValuePair>();
        // The body carries the non-oauth parameters and the consumer key; the nonce, timestamp,
        // signature and token travel only in the header.
        oRequestParams.add(new BasicNameValuePair("basketid", oBasket.getBasketId()));
        oRequestParams.add(new BasicNameValuePair("country", oBasket.getCountryCode()));
        oRequestParams.add(new BasicNameValuePair("oauth_consumer_key", URLEncoder.encode(this.mConsumer != null ? this.mConsumer.toTuple().getA() : "", "UTF-8") ));
        oRequestParams.add(new BasicNameValuePair("shopid", oBasket.getShopId()));
        oRequestParams.add(new BasicNameValuePair("vouchercode", oBasket.getVoucherCode()));
        oHttpost.setEntity(new UrlEncodedFormEntity(oRequestParams, "UTF-8"));

        // Execute request and read response.
        final HttpResponse oResponse = SDIServerUtil.getHttpClient().execute(oHttpost);
        InputStream oContentStream = oResponse.getEntity().getContent();
        final Header encoding = oResponse.getFirstHeader("Content-Encoding");
        // A gzip-encoded reply is unwrapped before reading. Any other encoding, or none, is read
        // as it arrives.
        if(encoding != null && encoding.getValue().equalsIgnoreCase("gzip")) {
            oContentStream = new GZIPInputStream(oContentStream);
        }

        final String oResponseString = SDIHelper.covertInputStreamToString(oContentStream);
        // A reply that does not match ApplyVoucherResponse makes the serializer throw, and that
        // exception leaves execute.
        final ApplyVoucherResponse oVoucherResponse = this.mSerializer.read(ApplyVoucherResponse.class, oResponseString);
        // Populate the basket's amount due from the same response.
        populateAmountDueFromVoucher(oResponseString, oBasket);

        return oVoucherResponse;
    }

    /**
     * Reads the same reply again as a basket response. A failed parse or an unsuccessful reply
     * sets an error on the basket but never throws, so the voucher result from the first parse is
     * still returned.
     */
    private SDIBasket populateAmountDueFromVoucher(final String oResponseString, final SDIBasket pBasketToPopulate) {
        SDIBasket oBasket = pBasketToPopulate;
        try {
            final SDIBasketHelper.ShopBasketResponse oResponse = this.mSerializer.read(SDIBasketHelper.ShopBasketResponse.class, oResponseString);
            if(oResponse == null || !oResponse.isSuccessfull()) {
                // A null response or an unsuccessful status marks the basket with UNKNOWN, and the
                // amount due keeps its old value.
                oBasket.setError(SDIBasket.BasketError.UNKNOWN);
            }else {
                oBasket.setAmountDue(oResponse.basket.amountDue.amount);
                oBasket.setFormattedAmountDue(oResponse.basket.amountDue.formattedAmount);
            }
        }catch(Exception e) {
            // Log exception and update basket error.
            e.printStackTrace();
            SDIBasket.BasketError oError = SDIBasket.BasketError.UNKNOWN;
            // I/O failures while parsing become NETWORK_CONNECTIVITY_ERROR, and every other
            // exception stays UNKNOWN.
            if(e instanceof IOException) {
                oError = SDIBasket.BasketError.NETWORK_CONNECTIVITY_ERROR;
            }
            oBasket.setError(oError);
        }
        return oBasket;
    }


    @Override
    public Result handleException(final Bundle pParams, final Exception pException, final JSAStoppableProcess pStoppableProcess) {
        // Any exception maps to a plain ERROR result with no message, so the caller cannot tell a
        // network failure from a parse failure.
        return new Result(Result.ResultCode.ERROR);
    }

    /**
     * strict = false lets the serializer skip elements and attributes that the class does not
     * declare, such as the basket data that populateAmountDueFromVoucher reads.
     */
    @Root(strict = false)
    private static class ApplyVoucherResponse {
        @Attribute
        private String status;
        /**
         * Optional, so a reply without an error element still parses; in that case the field is
         * null.
         */
        @Element(required = false)
        private ApplyVoucherError error;
    }

    @Root(strict = false)
    private static class ApplyVoucherError {
        @Attribute
        private String code;
        @Element
        private String errorMessage;
    }


    /**
     * Outcome handed back by the job: a result code plus a message, which only the server-error
     * path sets.
     */
    public static class Result {

        public enum ResultCode {
            SUCCESS,
            ERROR
        }

        private ResultCode mResultCode;

        private String mMessage;

        public Result(final ResultCode pResultCode) {
            this(pResultCode, null);
        }

        public Result(final ResultCode pResultCode, final String pMessage) {
            this.mResultCode = pResultCode;
            this.mMessage = pMessage;
        }

        public ResultCode getResultCode() {
            return this.mResultCode;
        }

        public String getMessage() {
            return this.mMessage;
        }
    }
}
