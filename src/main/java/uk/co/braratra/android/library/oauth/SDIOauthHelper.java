/*
 * Static OAuth 1.0a helpers used to sign account server calls. The list-based signing methods, the
 * nonce and the server time are delegated to SCMOauthHelper, while the string-based GET signing
 * builds its base string here and hashes it with SDISHA1HashCalculator. The base strings put the
 * HTTP method, the encoded URL and the encoded parameter string together with "&".
 */
package uk.co.braratra.android.library.oauth;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SignatureException;
import java.util.concurrent.ExecutionException;
import java.util.List;

import nz.co.meldavia.android.tuple.JSATuple;

import org.apache.http.client.HttpClient;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.commons.module.core.SCMServerEndpointsImpl;
import uk.co.braratra.commons.util.SCMOauthHelper;

/**
 * OAuth 1.0a helpers of the app: signature base strings, HMAC-SHA1 signatures, nonces and the
 * server time. The parts the app shares with the commons library are taken from
 * {@link SCMOauthHelper}.
 */
public class SDIOauthHelper {

	/**
	 * Returns the current server time, in seconds, as the oauth_timestamp of a signed call.
	 *
	 * @param httpClient    The client to ask the status endpoint with.
	 * @param oauthConsumer The consumer key and secret, may be null.
	 * @throws IllegalStateException when the server time cannot be read.
	 */
	public static String getServerTime(HttpClient httpClient, JSATuple<String, String> oauthConsumer) {
		try {
			// A new endpoints object is built from the application on each call.
			return SCMOauthHelper.getServerTime(new SCMServerEndpointsImpl(SDIApplication.getApplication()), httpClient, oauthConsumer);
		} catch (ExecutionException e) {
			// Rethrown unchecked, keeping the cause, so callers do not have to declare
			// ExecutionException.
			throw new IllegalStateException(e.getMessage(), e.getCause());
		}
	}

	/**
	 * Returns the current server time in milliseconds.
	 */
	public static long getServerTimeInMillis(HttpClient httpClient, JSATuple<String, String> oauthConsumer) {
		// The server time is in seconds, so "120" becomes 120000; a non-numeric answer throws
		// NumberFormatException.
		return Long.parseLong(getServerTime(httpClient, oauthConsumer)) * 1000L;
	}

	public static String getNonce() {
		return SCMOauthHelper.getNonce();
	}

	public static String getGetSignatureBaseString(String url, String parameters) {
		// The parameters must already be sorted and joined; Uri.encode then percent-encodes them
		// as a whole.
		return "GET&" + Uri.encode(url) + "&" + Uri.encode(parameters);
	}

	public static String getPostSignatureBaseString(String url, String parameters) {
		return "POST&" + Uri.encode(url) + "&" + Uri.encode(parameters);
	}

	/**
	 * Signs a GET of url with the given sorted parameters.
	 */
	public static String generateGetOathSignature(String url, List<JSATuple<String, String>> parameters, String consumerSecret, String tokenSecret) throws SignatureException {
		return SCMOauthHelper.generateGetOauthSignature(url, parameters, consumerSecret, tokenSecret);
	}

	/**
	 * Signs a GET of url with an already built, sorted parameter string.
	 */
	public static String generateGetOathSignature(String url, String parameters, String consumerSecret, String tokenSecret) throws SignatureException {
		// The key is encoded consumer secret, "&", encoded token secret; secrets "a b" and "c"
		// give "a%20b&c".
		return SDISHA1HashCalculator.calculateRFC2104HMAC(getGetSignatureBaseString(url, parameters), Uri.encode(consumerSecret) + "&" + Uri.encode(tokenSecret));
	}

	/**
	 * Signs a POST to url with the given sorted parameters.
	 */
	public static String generatePostOauthSignature(String url, List<JSATuple<String, String>> parameters, String consumerSecret, String tokenSecret) throws SignatureException {
		return SCMOauthHelper.generatePostOauthSignature(url, parameters, consumerSecret, tokenSecret);
	}

	public static String getUnsignedURL(String url, String parameters) {
		return url + "?" + parameters;
	}

	/**
	 * Returns the "&shopId=" parameter for shopId, or an empty string when there is no shop id.
	 */
	public static String formatShopIdParameter(String shopId) throws UnsupportedEncodingException {
		// Null and empty both give an empty string.
		if (TextUtils.isEmpty(shopId)) {
			return "";
		}
		// Starts with "&" so that it can be appended to an existing query string.
		return "&shopId=" + URLEncoder.encode(shopId, "UTF-8");
	}

	/**
	 * Returns the user's shop country code.
	 */
	public static String getCountryCode(Context context) {
		return SDIApplication.getApplicationModel().getPreferencesModel().getCountryCode();
	}
}
