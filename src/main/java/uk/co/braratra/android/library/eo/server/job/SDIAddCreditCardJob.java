package uk.co.braratra.android.library.eo.server.job;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import java.io.InputStream;
import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.proguard.JSAKeep;
import nz.co.meldavia.android.runnable.JSAShowDebugToastRunnable;
import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSALogUtil;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.simpleframework.xml.Serializer;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIConstants;
import uk.co.braratra.android.library.SDIHelper;
import uk.co.braratra.android.library.eo.SDICreditCard;
import uk.co.braratra.android.library.oauth.SDISHA1HashCalculator;
import uk.co.braratra.android.library.oauth.SDIOauthHelper;
import uk.co.braratra.android.library.util.SDIServerUtil;

/**
 * Class to asynchronously add a credit card to a user's account. Call {@link #buildBundle(uk.co.braratra.android.library.eo.server.job.SDIAddCreditCardJob.AddCreditCardParams)} to
 * generate the required arguments for {@link #execute(android.content.Context, Bundle, android.os.Handler)}.
 */
public class SDIAddCreditCardJob extends JSABackgroundJob.SimpleBackgroundJob<SDIAddCreditCardJob.Result> {

	private static final String EXTRA_ADD_CREDIT_CARD_PARAMS = "extra_add_credit_card_params";

	/**
	 * Builds a bundle passable to {@link #execute(android.content.Context, Bundle, android.os.Handler)}.
	 *
	 * @param addCreditCardParams Details of credit card to add.
	 * @return Bundle containing required arguments.
	 */
	public static Bundle buildBundle(final AddCreditCardParams addCreditCardParams) {

		final Bundle bundle = new Bundle();
		bundle.putSerializable(EXTRA_ADD_CREDIT_CARD_PARAMS, addCreditCardParams);

		return bundle;
	}

	@Override
	public Result execute(final Context context, final Bundle bundle, final Handler callbackHandler) throws Exception {

		// get credit card params bundle
		final AddCreditCardParams addCreditCardParams = (AddCreditCardParams) bundle.getSerializable(EXTRA_ADD_CREDIT_CARD_PARAMS);

		// extract oauth params
		final JSATuple<String,String> oauthConsumer = SDIApplication.getApplicationModel().getOauthConsumer();
		final JSATuple<String,String> serverAccessToken = SDIApplication.getApplicationModel().getServerAccessToken();
		final String accountCountryCode = SDIApplication.getApplicationModel().getPreferencesModel().getCountryCode();

		// execute method
		return execute(context, addCreditCardParams, SDIServerUtil.getHttpClient(), SDIApplication.getSerializer(), oauthConsumer, serverAccessToken, accountCountryCode);
	}

	/**
	 * Add a credit card.
	 *
	 * @param context Any Android Context.
	 * @param addCreditCardParams The details of the credit card to add.
	 * @param httpClient HttpClient to use for communicating.
	 * @param serializer Simple XML serializer to use.
	 * @param oauthConsumer OAuth consumer to use for signing.
	 * @param serverAccessToken OAuth server access token to use for signing.
	 * @return Result of operation.
	 * @throws Exception If the request or its response handling failed.
	 */
	public static Result execute(final Context context, final AddCreditCardParams addCreditCardParams, final HttpClient httpClient, final Serializer serializer, final JSATuple<String,String> oauthConsumer, final JSATuple<String,String> serverAccessToken, final String accountCountryCode) throws Exception {

		// build endpoint
		final String endpoint = SDIConstants.SEVEN_DIGITAL_ADD_CREDIT_CARD;

		// various oauth stuff
		final String accessToken = (serverAccessToken == null ? "" : serverAccessToken.getA() != null ? serverAccessToken.getA() : "");
		// A null tuple or null parts become empty strings, so signing still runs without a token.
		final String accessTokenSecret = (serverAccessToken == null ? "" : serverAccessToken.getB() != null ? serverAccessToken.getB() : "");

		// build HttpPost
		final HttpPost httpPost = SDIServerUtil.getHttpPost(endpoint, true, true);

		// generate unique auth information
		final String timestamp = SDIOauthHelper.getServerTime(SDIServerUtil.getHttpClient(), oauthConsumer);
		final String nonce = SDIOauthHelper.getNonce();

		// final steps to add final stuff to required HTTP stuff
		final StringBuffer requiredParamsStringBuffer = new StringBuffer(SDIConstants.SEVEN_DIGITAL_ADD_CREDIT_CARD);
		requiredParamsStringBuffer.append("?");

		// concatenate year and month together
		final String expiryYearAndMonth = ( addCreditCardParams.mExpiryYear + String.format("%02d", addCreditCardParams.mExpiryMonth));

		// build list of signature parameters (two sets of parameters, one for signing, other for actual POST)
		final List<NameValuePair> signatureNameValuePairs = new ArrayList<NameValuePair>();
		signatureNameValuePairs.add(new BasicNameValuePair("cardCountry", accountCountryCode));
		signatureNameValuePairs.add(new BasicNameValuePair("cardExpiryDate", expiryYearAndMonth));
		signatureNameValuePairs.add(new BasicNameValuePair("cardHolderName", addCreditCardParams.mCardholderName));
		signatureNameValuePairs.add(new BasicNameValuePair("cardNumber", addCreditCardParams.mCardNumber));
		signatureNameValuePairs.add(new BasicNameValuePair("cardPostCode", addCreditCardParams.mCardholderPostCode));
		signatureNameValuePairs.add(new BasicNameValuePair("cardType", addCreditCardParams.mCardType.getName()));
		signatureNameValuePairs.add(new BasicNameValuePair("cardVerificationCode", addCreditCardParams.mCardVerificationCode));
		signatureNameValuePairs.add(new BasicNameValuePair("country", accountCountryCode));

		// add signature stuff
		signatureNameValuePairs.add(new BasicNameValuePair("oauth_consumer_key", (oauthConsumer != null ? oauthConsumer.getA() : "")));
		signatureNameValuePairs.add(new BasicNameValuePair("oauth_nonce", nonce));
		signatureNameValuePairs.add(new BasicNameValuePair("oauth_signature_method", "HMAC-SHA1"));
		signatureNameValuePairs.add(new BasicNameValuePair("oauth_timestamp", timestamp));
		signatureNameValuePairs.add(new BasicNameValuePair("oauth_token", accessToken));
		signatureNameValuePairs.add(new BasicNameValuePair("oauth_version", "1.0"));

		// build signature
		final StringBuffer signatureStringBuffer = new StringBuffer();
		// Each name and value is URL-encoded before joining with '&' and '='. indexOf finds the
		// first equal pair, so a pair equal to the first entry would also skip its ampersand.
		for(final NameValuePair nvp : signatureNameValuePairs) {
			// append an ampersand for index != 0
			if(signatureNameValuePairs.indexOf(nvp) != 0)
				signatureStringBuffer.append("&");

			// append key and value
			signatureStringBuffer.append(URLEncoder.encode(nvp.getName(), "UTF-8"));
			signatureStringBuffer.append("=");
			// URLEncoder.encode throws NullPointerException on a null value, so a null country,
			// card field or nonce fails here. handleException then maps it to code 102.
			signatureStringBuffer.append(URLEncoder.encode(nvp.getValue(), "UTF-8"));
		}

		// generate final body signature
		final String oauthConsumerSecret = (oauthConsumer != null ? oauthConsumer.getB() : "");
		// The HMAC key is the encoded consumer secret and the encoded token secret joined by '&'.
		// With no token secret the key still ends in '&'.
		final String signature = SDISHA1HashCalculator.calculateRFC2104HMAC(SDIOauthHelper.getPostSignatureBaseString(endpoint, signatureStringBuffer.toString()), (Uri.encode(oauthConsumerSecret) + "&" + Uri.encode(accessTokenSecret)));

		// create a String builder that will become the "authorization" header
		final StringBuffer oauthAuthorizationStringBuffer = new StringBuffer();
		// This header repeats the nonce, timestamp, method and token used in the signature. If any
		// value differs from the signed one, the signature will not match.
		oauthAuthorizationStringBuffer.append("oauth_version=\"1.0\"").append(",");
		oauthAuthorizationStringBuffer.append("oauth_nonce=\"" + URLEncoder.encode(nonce, "UTF-8") + "\"").append(",");
		oauthAuthorizationStringBuffer.append("oauth_timestamp=\"" + URLEncoder.encode(timestamp, "UTF-8") + "\"").append(",");
		oauthAuthorizationStringBuffer.append("oauth_signature_method=\"" + URLEncoder.encode("HMAC-SHA1", "UTF-8") + "\"").append(",");
		oauthAuthorizationStringBuffer.append("oauth_consumer_key=\"" + URLEncoder.encode((oauthConsumer != null ? oauthConsumer.getA() : ""), "UTF-8") + "\"").append(",");
		oauthAuthorizationStringBuffer.append("oauth_signature=\"" + URLEncoder.encode(signature, "UTF-8") + "\"").append(",");
		oauthAuthorizationStringBuffer.append("oauth_token=\"" + URLEncoder.encode(accessToken, "UTF-8") + "\"");

		// add Content-Type and Authorization headers
		httpPost.addHeader("Content-Type", "application/x-www-form-urlencoded");
		httpPost.addHeader("Authorization", "OAuth " + oauthAuthorizationStringBuffer.toString());

		// create a list of parameters to send as POST parameters
		final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		// The values and their order must match the signing list above, field for field. A change
		// made here without the same change there breaks the signature.
		nameValuePairs.add(new BasicNameValuePair("cardCountry", accountCountryCode));
		nameValuePairs.add(new BasicNameValuePair("cardExpiryDate", expiryYearAndMonth));
		nameValuePairs.add(new BasicNameValuePair("cardHolderName", addCreditCardParams.mCardholderName));
		nameValuePairs.add(new BasicNameValuePair("cardNumber", addCreditCardParams.mCardNumber));
		nameValuePairs.add(new BasicNameValuePair("cardPostCode", addCreditCardParams.mCardholderPostCode));
		nameValuePairs.add(new BasicNameValuePair("cardType", addCreditCardParams.mCardType.getName()));
		nameValuePairs.add(new BasicNameValuePair("cardVerificationCode", addCreditCardParams.mCardVerificationCode));
		nameValuePairs.add(new BasicNameValuePair("country", accountCountryCode));

		// add list of name value pairs to the entity of the post request
		final UrlEncodedFormEntity urlEncodedFormEntity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
		httpPost.setEntity(urlEncodedFormEntity);

		// execute HttpPost
		final HttpResponse httpResponse = httpClient.execute(httpPost);

		// cache response body as InputStream
		final InputStream responseInputStream = httpResponse.getEntity().getContent();

		// determine what the Content-Encoding is of the response
		final java.io.InputStream finalInputStream;
		final Header contentEncodingHeader = httpResponse.getFirstHeader("Content-Encoding");
		// The body is only unzipped when the server declares gzip. Any other or missing encoding
		// is read as raw bytes.
		if(contentEncodingHeader != null && contentEncodingHeader.getValue().equalsIgnoreCase("gzip"))
			finalInputStream = new GZIPInputStream(responseInputStream); // parse GZIP content
		else
			finalInputStream = responseInputStream; // parse raw content

		// convert InputStream to String
		final String responseBodyAsString = SDIHelper.covertInputStreamToString(finalInputStream);

		// try and parse out the responseBodyAsString
		final XmlResponse xmlResponse;
		// Any parse failure, or a status other than "ok" in any case, falls back to reading the
		// same body as an error response.
		try {

			// parse the response
			xmlResponse = serializer.read(XmlResponse.class, responseBodyAsString);

			// if status passed then we're good
			final boolean success = (xmlResponse.mStatus != null && xmlResponse.mStatus.toLowerCase(Locale.US).equals("ok"));

			// if we were unsuccessful...
			if(!success) {
				return parseErrorResponse(serializer, responseBodyAsString);
			}

		} catch (Exception e) {
			JSALogUtil.e("error parsing xml response", e);
			return parseErrorResponse(serializer, responseBodyAsString);
		}

		// create a new credit card
		final SDICreditCard creditCard = new SDICreditCard();
		// A missing card id becomes -1. A non-numeric id throws NumberFormatException here,
		// outside the try, so handleException handles it.
		creditCard.setSdiId(xmlResponse.mCardId != null ? Long.valueOf(xmlResponse.mCardId) : -1L);
		creditCard.setType(xmlResponse.mCardType);
		creditCard.setLast4digits(xmlResponse.mLastFourDigits);
		creditCard.setCardHolderName(xmlResponse.mCardholderName);
		creditCard.setExpiryDate(xmlResponse.mExpiryDate);
		// Only the text "true", in any case, counts as default. Anything else, including null,
		// stores 0.
		creditCard.setIsDefault(Boolean.parseBoolean(xmlResponse.mDefault) ? 1 : 0);

		// return a success result
		return new Result(ResultCode.SUCCESS, creditCard);
	}

	/**
	 * Turns an error body into a result. Only error code "1002" is looked at more closely:
	 * "expiry" is checked before "cardnumber", so a message with both words maps to the expiry
	 * result. Every other outcome, including a parse failure or a null code or message, returns
	 * 102.
	 */
	private static Result parseErrorResponse(final Serializer serializer, final String responseBodyAsString) {

		try {

			// attempt to read xmlResponse, if an exception gets thrown we know the thing failed
			final XmlErrorResponse xmlErrorResponse = serializer.read(XmlErrorResponse.class, responseBodyAsString);

			// fetch error code
			final String errorCode = xmlErrorResponse.mErrorCode;

			// compare error code for the error we wish to detect
			if(errorCode.equals("1002")) {

				// handle date error
				if(xmlErrorResponse.mErrorMessage.toLowerCase(Locale.US).contains("expiry")) {
					return new Result(ResultCode.FAILURE_EXPIRY_DATE_INVALID);
				}

				// handle card number error
				else if(xmlErrorResponse.mErrorMessage.toLowerCase(Locale.US).contains("cardnumber")) {
					return new Result(ResultCode.FAILURE_CARD_NUMBER_INVALID);
				}

				// unknown
				else {
					return new Result(ResultCode.FAILURE_UNKNOWN);
				}
			}

			// unknown error code
			else {
				return new Result(ResultCode.FAILURE_UNKNOWN);
			}

		} catch (Exception f) {
			JSALogUtil.e("error parsing xml error response", f);

			// unknown error response
			return new Result(ResultCode.FAILURE_UNKNOWN);
		}
	}

	/**
	 * Any exception thrown by execute ends here and always yields code 102. The debug toast is
	 * requested whether or not debugging is on, and only the log call is gated.
	 */
	@Override
	public Result handleException(final Context context, final Bundle bundle, final Exception exception, final Handler callbackHandler) {

		boolean debugging = SDIApplication.isDebugging();
		JSAShowDebugToastRunnable.show(context, "error in " + getClass().getSimpleName(), 1);

		if(debugging)
			JSALogUtil.e("error in " + getClass().getSimpleName(), exception);

		return new Result(ResultCode.FAILURE_UNKNOWN);
	}

	/**
	 * strict=false lets unknown elements in the error body be ignored. Code and message are read
	 * from the nested error element.
	 */
	@JSAKeep
	@org.simpleframework.xml.Root(strict=false)
	private static class XmlErrorResponse {

		@org.simpleframework.xml.Attribute(name="status")
		private String mStatus;

		@org.simpleframework.xml.Element(name="errorMessage")
		@org.simpleframework.xml.Path("error")
		private String mErrorMessage;

		@org.simpleframework.xml.Attribute(name="code")
		@org.simpleframework.xml.Path("error")
		private String mErrorCode;
	}

	/**
	 * Card fields are read from the nested card element, and status from the root attribute. With
	 * strict=false, extra elements in the response are ignored.
	 */
	@JSAKeep
	@org.simpleframework.xml.Root(strict=false)
	private static class XmlResponse {

		@org.simpleframework.xml.Attribute(name="status")
		private String mStatus;

		@org.simpleframework.xml.Attribute(name="id")
		@org.simpleframework.xml.Path("card")
		private String mCardId;

		@org.simpleframework.xml.Element(name="type")
		@org.simpleframework.xml.Path("card")
		private String mCardType;

		@org.simpleframework.xml.Element(name="last4digits")
		@org.simpleframework.xml.Path("card")
		private String mLastFourDigits;

		@org.simpleframework.xml.Element(name="cardHolderName")
		@org.simpleframework.xml.Path("card")
		private String mCardholderName;

		@org.simpleframework.xml.Element(name="expiryDate")
		@org.simpleframework.xml.Path("card")
		private String mExpiryDate;

		@org.simpleframework.xml.Element(name="default")
		@org.simpleframework.xml.Path("card")
		private String mDefault;
	}

	/**
	 * Result codes for {@link #execute(android.content.Context, Bundle, android.os.Handler)}.
	 */
	public static class ResultCode extends SDIServerUtil.GenericNetworkResultCode {

		/** Operation failed, credit card number is invalid. */
		public static final int FAILURE_CARD_NUMBER_INVALID = 201;

		/** Operation failed, expiry date is invalid. */
		public static final int FAILURE_EXPIRY_DATE_INVALID = 202;

		/**
		 * Adds the two card-specific codes to the generic failure set, so callers see 201 and 202
		 * as failures.
		 */
		public static final boolean isFailure(final int returnCode) {
			return SDIServerUtil.GenericNetworkResultCode.isFailure(returnCode) || returnCode == FAILURE_CARD_NUMBER_INVALID || returnCode == FAILURE_EXPIRY_DATE_INVALID;
		}
	}

	/**
	 * Holds an int result code and a card. The card is set only on the success path, and the
	 * single-argument constructor leaves it null.
	 */
	public static final class Result {

		private final int mResultCode;
		private final SDICreditCard mCreditCard;

		private Result(final int resultCode) {
			this(resultCode, null);
		}

		private Result(final int resultCode, final SDICreditCard creditCard) {
			mResultCode = resultCode;
			mCreditCard = creditCard;
		}

		public int getResultCode() {
			return mResultCode;
		}

		public SDICreditCard getCreditCard() {
			return mCreditCard;
		}

		public boolean isSuccess() {
			return ResultCode.isSuccess(mResultCode);
		}

		public boolean isFailure() {
			return ResultCode.isFailure(mResultCode);
		}
	}

	/**
	 * Valid card types.
	 */
	public enum CreditCardType {

		/** American express. */
		AMERICAN_EXPRESS("American Express"),
		/** Maestro. */
		MAESTRO("Maestro"),
		/** Mastercard. */
		MASTERCARD("Mastercard"),
		/** Visa. */
		VISA("Visa");

		private final String mName;

		CreditCardType(final String name) {
			mName = name;
		}

		public String getName() {
			return mName;
		}

		/**
		 * Matches on the exact display name, case-sensitive, and throws for any name not listed.
		 */
		public static CreditCardType fromName(final String name) {
			for(final CreditCardType creditCardType : values())
				if(creditCardType.mName.equals(name))
					return creditCardType;
			throw new IllegalArgumentException("unknown credit card: " + name);
		}
	}

	/**
	 * Parameters to be passed to the {@link uk.co.braratra.android.library.eo.server.job.SDIAddCreditCardJob}.
	 */
	public static final class AddCreditCardParams implements Serializable {

		private static final long serialVersionUID = 1346784075757752053L;

		/** Type of credit card. */
		private final CreditCardType mCardType;

		/** Cardholder's name. */
		private final String mCardholderName;

		/** Credit card number. */
		private final String mCardNumber;

		/** Credit card expiry month. */
		private final int mExpiryMonth;

		/** Credit card expiry year. */
		private final int mExpiryYear;

		/** Credit card verification code. */
		private final String mCardVerificationCode;

		/** Cardholder's postcode. */
		private final String mCardholderPostCode;

		/**
		 * Constructs new <code>AddCreditCardParams</code> instance.
		 *
		 * @param cardType Type of credit card.
		 * @param cardholderName Cardholder's name.
		 * @param cardNumber Credit card number.
		 * @param expiryMonth Credit card expiry month.
		 * @param expiryYear Credit card expiry year.
		 * @param cardVerificationCode Credit card verification code.
		 * @param cardholderPostCode Cardholder's postcode.
		 */
		public AddCreditCardParams(final CreditCardType cardType, final String cardholderName, final String cardNumber, final int expiryMonth, final int expiryYear, final String cardVerificationCode, final String cardholderPostCode) {
			mCardType = cardType;
			mCardholderName = cardholderName;
			mCardNumber = cardNumber;
			mExpiryMonth = expiryMonth;
			mExpiryYear = expiryYear;
			mCardVerificationCode = cardVerificationCode;
			mCardholderPostCode = cardholderPostCode;
		}
	}
}
