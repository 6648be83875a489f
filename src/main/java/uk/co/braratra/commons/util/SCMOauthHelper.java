/*
 * Supplies what each OAuth 1.0a signed call needs: a timestamp read from the server's status
 * endpoint, a random nonce, and an HMAC-SHA1 signature. The public signature methods differ only
 * in the HTTP method word and in whether a token secret joins the key. All of them route to
 * generateOauthSignature, which uses SCMServerUtil.encode and buildUrlParameterString, so the base
 * string matches the query that callers send.
 */
package uk.co.braratra.commons.util;

import java.io.InputStream;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import nz.co.meldavia.android.tuple.JSATuple;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.w3c.dom.NodeList;

import uk.co.braratra.android.library.oauth.SDISHA1HashCalculator;
import uk.co.braratra.commons.module.core.SCMServerEndpoints;

/**
 * OAuth 1.0a helpers: the server time and nonce each signed call carries, and HMAC-SHA1 signatures
 * of GET, POST and DELETE requests.
 */
public class SCMOauthHelper {

	/**
	 * One generator serves every nonce; SecureRandom is thread-safe, so concurrent jobs can share
	 * it.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * Asks the status endpoint for the server's clock, so that a wrong device clock does not get
	 * signed calls rejected.
	 *
	 * @param oauthConsumer (key, secret) of the consumer, may be null.
	 * @return The server time in seconds since the epoch.
	 * @throws ExecutionException when the server time cannot be read.
	 */
	public static String getServerTime(SCMServerEndpoints serverEndpoints, HttpClient httpClient, JSATuple<String, String> oauthConsumer) throws ExecutionException {
		// The consumer key is sent only when a consumer is given; with null the status url goes
		// out with no query at all.
		final List<JSATuple<String, String>> parameters = new ArrayList<JSATuple<String, String>>();
		if (oauthConsumer != null) {
			parameters.add(new JSATuple<String, String>("oauth_consumer_key", oauthConsumer.getA()));
		}
		String url = serverEndpoints.getGetStatusUrl();
		if (!parameters.isEmpty()) {
			url += "?" + SCMServerUtil.buildUrlParameterString(parameters);
		}
		// Every failure, whether network, parse or a missing element, is rethrown as one
		// ExecutionException that names the url.
		try {
			final HttpResponse response = httpClient.execute(SCMServerUtil.getHttpGet(url, true, true));
			InputStream in = response.getEntity().getContent();
			final Header encoding = response.getFirstHeader("Content-Encoding");
			if (encoding != null && encoding.getValue().equalsIgnoreCase("gzip")) {
				in = new GZIPInputStream(in);
			}
			final NodeList serverTime;
			// The stream is closed after parsing even when parsing throws.
			try {
				serverTime = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("serverTime");
			} finally {
				in.close();
			}
			// Only the first serverTime element is read; a null calendar, whether from no element
			// or from decoding, ends in the exception below.
			final Calendar calendar = serverTime.getLength() == 0 ? null : SCMCalendarUtil.decodeIsoDateTime(serverTime.item(0).getTextContent().trim(), null);
			if (calendar == null) {
				throw new IllegalStateException("no server time in the status response");
			}
			// Milliseconds are turned into whole seconds by truncation, so 1234567890999 ms gives
			// "1234567890".
			return Long.toString(calendar.getTimeInMillis() / 1000L);
		} catch (Exception e) {
			throw new ExecutionException("cannot get the server time from " + url, e);
		}
	}

	/**
	 * @return A random value to use once as oauth_nonce.
	 */
	public static String getNonce() {
		// Base 36 keeps the nonce short: a value of 35 gives "z" and 36 gives "10".
		return Long.toString(Math.abs(RANDOM.nextLong()), 36);
	}

	/**
	 * Same as the four-argument form with a null token secret.
	 */
	public static String generateGetOauthSignature(String url, List<JSATuple<String, String>> parameters, String consumerSecret) throws SignatureException {
		return generateOauthSignature("GET", url, parameters, consumerSecret, null);
	}

	public static String generateGetOauthSignature(String url, List<JSATuple<String, String>> parameters, String consumerSecret, String tokenSecret) throws SignatureException {
		return generateOauthSignature("GET", url, parameters, consumerSecret, tokenSecret);
	}

	public static String generatePostOauthSignature(String url, List<JSATuple<String, String>> parameters, String consumerSecret, String tokenSecret) throws SignatureException {
		return generateOauthSignature("POST", url, parameters, consumerSecret, tokenSecret);
	}

	public static String generateDeleteOauthSignature(String url, List<JSATuple<String, String>> parameters, String consumerSecret, String tokenSecret) throws SignatureException {
		return generateOauthSignature("DELETE", url, parameters, consumerSecret, tokenSecret);
	}

	/**
	 * Signs METHOD&enc(url)&enc(parameters) with the key enc(consumerSecret)&enc(tokenSecret). The
	 * parameters are taken in the given order, so callers sort them first.
	 */
	private static String generateOauthSignature(String method, String url, List<JSATuple<String, String>> parameters, String consumerSecret, String tokenSecret) throws SignatureException {
		// For example, GET with parameters a=1 and b=2 gives GET&enc(url)&a%3D1%26b%3D2, because
		// the already encoded parameter string is encoded a second time.
		final String baseString = method + "&" + SCMServerUtil.encode(url) + "&" + SCMServerUtil.encode(SCMServerUtil.buildUrlParameterString(parameters));
		// A null token secret leaves the key ending in a bare "&".
		final String key = SCMServerUtil.encode(consumerSecret) + "&" + (tokenSecret == null ? "" : SCMServerUtil.encode(tokenSecret));
		return SDISHA1HashCalculator.calculateRFC2104HMAC(baseString, key);
	}
}
