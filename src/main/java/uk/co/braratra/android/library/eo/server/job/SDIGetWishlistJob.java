/*
 * Downloads the wishlist tied to an access token from the wishlist endpoint, using an OAuth-signed
 * GET, and maps the JSON reply onto Response. The instance execute resolves the consumer pair and
 * the access-token pair from the bundle or from defaults via SDIServerJobUtil. It then delegates
 * to the static execute, which callers may also call directly with their own pairs. Signing
 * follows a fixed order: get the server time, make a nonce, sort the base parameters, sign, add
 * the signature, sort again, then build the query string. handleException returns null rather than
 * an error object, so callers must treat a null Response as failure.
 */
package uk.co.braratra.android.library.eo.server.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.zip.GZIPInputStream;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.proguard.JSAKeepNames;
import nz.co.meldavia.android.runnable.JSAShowDebugToastRunnable;
import nz.co.meldavia.android.tuple.JSATuple;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIConstants;
import uk.co.braratra.android.library.SDIHelper;
import uk.co.braratra.android.library.eo.server.util.SDIServerJobUtil;
import uk.co.braratra.android.library.oauth.SDIOauthHelper;
import uk.co.braratra.android.library.util.SDIDateUtil;
import uk.co.braratra.android.library.util.SDIServerUtil;

public class SDIGetWishlistJob extends JSABackgroundJob.SimpleBackgroundJob<SDIGetWishlistJob.Response> {

	/**
	 * Holds no credentials, so both pairs fall back to the defaults.
	 */
	public static Bundle buildBundle() {
		return new Bundle();
	}

	@Override
	public Response execute(Context context, Bundle bundle, Handler handler) throws Exception {
		// The key constants are declared further down the class.
		JSATuple<String, String> oauthConsumer = SDIServerJobUtil.getBundleOrDefaultConsumer(bundle, OAUTH_CONSUMER_KEY, OAUTH_CONSUMER_SECRET);
		JSATuple<String, String> accessTokenTuple = SDIServerJobUtil.getBundleOrDefaultAccessTokenTuple(bundle, ACCESS_TOKEN, ACCESS_TOKEN_SECRET);
		return execute(context, oauthConsumer, accessTokenTuple);
	}

	public static Response execute(Context context, JSATuple<String, String> oauthConsumer, JSATuple<String, String> accessTokenTuple) throws Exception {
		final String protectedResourceUrl = SDIConstants.SEVEN_DIGITAL_WISHLIST_URL;

		String oauth_consumer_key = oauthConsumer.getA();
		String oauth_consumer_secret = oauthConsumer.getB();
		String oauth_token = accessTokenTuple.getA();
		String oauth_token_secret = accessTokenTuple.getB();

		// get server time
		String oauth_timestamp = SDIOauthHelper.getServerTime(SDIServerUtil.getHttpClient(), oauthConsumer);

		// generate nonce
		String oauth_nonce = SDIOauthHelper.getNonce();

		// Sent as a parameter and signed along with the others.
		String oauth_signature_method = "HMAC-SHA1";

		// add the base tokens to the parameter list
		List<JSATuple<String, String>> params = new ArrayList<JSATuple<String, String>>();
		params.add(new JSATuple<String, String>("oauth_consumer_key", oauth_consumer_key));
		params.add(new JSATuple<String, String>("oauth_nonce", oauth_nonce));
		params.add(new JSATuple<String, String>("oauth_signature_method", oauth_signature_method));
		params.add(new JSATuple<String, String>("oauth_timestamp", oauth_timestamp));
		params.add(new JSATuple<String, String>("oauth_token", oauth_token));

		// sort the list of parameters alphabetically
		Collections.sort(params, SDIServerUtil.SORT_ALPHABETICAL_BY_KEY);

		// Signs the URL and the five base parameters using both secrets. The signature itself is
		// not part of the signed set.
		String generatedOauthSignature = SDIOauthHelper.generateGetOathSignature(protectedResourceUrl, params, oauth_consumer_secret, oauth_token_secret);

		// add the signature to the parameter list, then sort by keys
		params.add(new JSATuple<String, String>("oauth_signature", generatedOauthSignature));
		// Sorted again so the signature sits in key order. Under plain string ordering,
		// oauth_signature falls between oauth_nonce and oauth_signature_method.
		Collections.sort(params, SDIServerUtil.SORT_ALPHABETICAL_BY_KEY);

		// build the url from the parameters
		StringBuilder urlBuilder = new StringBuilder(protectedResourceUrl).append("?");
		urlBuilder.append(SDIServerUtil.buildUrlParameterString(params));

		HttpClient httpClient = SDIServerUtil.getHttpClient();

		HttpGet httpGet = SDIServerUtil.getHttpGet(urlBuilder.toString(), true, true);
		HttpResponse httpResponse = httpClient.execute(httpGet);
		InputStream contentInputStream = httpResponse.getEntity().getContent();

		Header contentEncoding = httpResponse.getFirstHeader("Content-Encoding");
		// A gzip-encoded body must be unwrapped before it is read, or the JSON parser would
		// receive compressed bytes.
		if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
			contentInputStream = new GZIPInputStream(contentInputStream);
		}

		String result = SDIHelper.covertInputStreamToString(contentInputStream);

		// parse JSON
		Response response = SDIApplication.getObjectMapper().readValue(result, Response.class);

		// Jackson's readValue yields null for a JSON null body, and that case is raised as an
		// error instead.
		if (response == null) {
			throw new RuntimeException("server returned invalid result");
		}

		return response;
	}

	/**
	 * @see nz.co.meldavia.android.background.JSABackgroundJob.SimpleBackgroundJob#handleException
	 */
	@Override
	public Response handleException(Context context, Bundle bundle, Exception ex, Handler resultHandler) {
		SDIApplication.isDebugging();
		JSAShowDebugToastRunnable.show(context, "problem retrieving wishlist", Toast.LENGTH_LONG);

		// Callers receive null on any failure, not a Response carrying an error.
		return null;
	}

	private final static String OAUTH_CONSUMER_KEY = "oauth_consumer_key";
	private final static String OAUTH_CONSUMER_SECRET = "oauth_consumer_secret";
	private final static String ACCESS_TOKEN = "access_token";
	private final static String ACCESS_TOKEN_SECRET = "access_token_secret";

	/**
	 * Holds lastUpdated as the raw string from the server. The two getters decode it again on
	 * every call, one into a Date and one into a long.
	 */
	@JSAKeepNames
	public static class Response {

		public String lastUpdated;
		public List<WishlistResponseItem> products;

		public Date getLastUpdatedDate() {
			return SDIDateUtil.decodeIsoDateTime(this.lastUpdated, null);
		}

		public long getLastUpdatedDateLong() {
			return SDIDateUtil.decodeIsoDateTimeLong(this.lastUpdated, 0L);
		}

	}

	@JSAKeepNames
	public static class WishlistResponseBaseItem {
		public String artistAppearsAs;
		public String title;
		public String version;
	}

	@JSAKeepNames
	public static class WishlistResponseItem extends WishlistResponseBaseItem {
		/**
		 * Forces the numeric ids to be read as Long. They stay null when absent, so a product can
		 * have a release id, a track id, or both.
		 */
		@JsonDeserialize(as = Long.class)
		public Long releaseId;
		@JsonDeserialize(as = Long.class)
		public Long trackId;
		public WishlistResponseBaseItem release;
	}

}
