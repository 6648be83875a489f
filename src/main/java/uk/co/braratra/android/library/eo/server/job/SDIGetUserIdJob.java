/*
 * Looks up the server's user id for an email address with an OAuth request signed with HMAC-SHA1.
 * The first a method calls fetchUserId, which reads the email from the Bundle and passes the
 * shared HTTP client, consumer tuple and token tuple to the static requestUserId. requestUserId
 * gets a timestamp and a nonce, signs the sorted parameters, adds the signature, executes the
 * request and parses the XML into Response. It returns the id of the first user. If an exception
 * occurs, the second a method returns UNPARSABLE_RESPONSE with no id.
 */
package uk.co.braratra.android.library.eo.server.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.tuple.JSATuple;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIConstants;
import uk.co.braratra.android.library.SDIHelper;
import uk.co.braratra.android.library.eo.server.util.SDIServerJobUtil;
import uk.co.braratra.android.library.oauth.SDIOauthHelper;
import uk.co.braratra.android.library.util.SDIServerUtil;

public class SDIGetUserIdJob extends JSABackgroundJob.SimpleBackgroundJob<SDIGetUserIdJob.Result> {
	/**
	 * Bundle key for the email to look up; if the entry is missing, the request carries a null
	 * emailAddress parameter.
	 */
	private static final String EXTRA_EMAIL = "email";

	/**
	 * Immutable outcome: code is a ResultCode value, and userId is set only together with
	 * VALID_EMAIL.
	 */
	public static final class Result {
		private final int code;
		private final Long userId;

		private Result(int code) {
			this(code, null);
		}

		private Result(int code, Long userId) {
			this.code = code;
			this.userId = userId;
		}

		public int getCode() {
			return code;
		}

		public Long getUserId() {
			return userId;
		}
	}

	/**
	 * Only two codes are produced: 1 when an id was parsed, and 3 for any exception handled by
	 * onError.
	 */
	public static class ResultCode {
		public static final int VALID_EMAIL = 1;
		public static final int UNPARSABLE_RESPONSE = 3;
	}

	@Override
	public Result a(Context context, Bundle input, Handler handler) throws Exception {
		return fetchUserId(context, input, handler);
	}

	@Override
	public Result a(Context context, Bundle input, Exception e, Handler handler) {
		return onError(context, input, e, handler);
	}

	public Result fetchUserId(Context context, Bundle input, Handler handler) throws Exception {
		final String email = input.getString(EXTRA_EMAIL);
		return requestUserId(
				SDIServerUtil.getHttpClient(),
				SDIServerJobUtil.getConsumerTuple(),
				SDIServerJobUtil.getTokenTuple(),
				email
		);
	}

	/**
	 * Request for a user id matching the given email address.
	 */
	public static Result requestUserId(HttpClient httpClient, JSATuple<String, String> clientTuple, JSATuple<String, String> tokenTuple, String email) throws Exception {
		final String url = SDIConstants.USER_LOOKUP_URL;
		final HttpClient client = httpClient;

		// The timestamp is obtained through the helper with the same client and consumer as the
		// request, so it belongs to this single call.
		String timestamp = SDIOauthHelper.getTimestamp(client, clientTuple);
		String nonce = SDIOauthHelper.createNonce();

		// prepare signature data
		String clientId = clientTuple.getA();
		String clientKey = clientTuple.getB();
		String tokenId = tokenTuple.getA();
		String tokenKey = tokenTuple.getB();


		// add fixed params to list and sort them
		List<JSATuple<String, String>> sortedProperties = new ArrayList<JSATuple<String, String>>();
		sortedProperties.add(new JSATuple<String, String>("emailAddress", email));
		sortedProperties.add(new JSATuple<String, String>("oauth_consumer_key", clientId));
		sortedProperties.add(new JSATuple<String, String>("oauth_nonce", nonce));
		sortedProperties.add(new JSATuple<String, String>("oauth_signature_method", "HMAC-SHA1"));
		sortedProperties.add(new JSATuple<String, String>("oauth_timestamp", timestamp));
		sortedProperties.add(new JSATuple<String, String>("oauth_token", tokenId));
		// The six parameters are sorted before signing, so the signature helper receives them in
		// the same order they later appear in the query.
		Collections.sort(sortedProperties, SDIServerUtil.PARAMETER_COMPARATOR);

		// generate the oauth signature
		String oauthSignature = SDIOauthHelper.createSignature(url, sortedProperties, clientKey, tokenKey);

		// add signature to the property list, resort and append to url
		sortedProperties.add(new JSATuple<String, String>("oauth_signature", oauthSignature));
		// The signature is added only after signing, because it cannot be part of its own input;
		// the list is sorted again so oauth_signature takes its ordered place in the final query
		// string.
		Collections.sort(sortedProperties, SDIServerUtil.PARAMETER_COMPARATOR);

		// get response
		HttpResponse response = client.execute(SDIServerUtil.createRequest(url + "?" + SDIServerUtil.buildQueryString(sortedProperties), true, true));
		InputStream is = response.getEntity().getContent();
		final Header contentEncoding = response.getFirstHeader("Content-Encoding");
		// Only a gzip Content-Encoding, matched without regard to case, is unwrapped; other bodies
		// are read unchanged.
		if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
			is = new GZIPInputStream(is);
		}
		String data = SDIHelper.streamToString(is);

		// Deserialises with the application's shared serializer against the Response schema.
		Response resp = parseResponse(data);

		// validate the mappings
		if ((resp == null || resp.users == null || resp.users.size() == 0)) {
			// A missing or empty users list throws, and the second a method turns that into
			// UNPARSABLE_RESPONSE instead of returning a result without an id.
			throw new IllegalStateException("response invalid");
		}

		// build the result from the first user
		long parsedUserId = Long.parseLong(resp.users.get(0).id);
		// Only the first user counts; an id that is not numeric makes Long.parseLong throw
		// NumberFormatException.
		return new Result(ResultCode.VALID_EMAIL, parsedUserId);
	}

	public static Response parseResponse(String data) throws Exception {
		return SDIApplication.getSerializer().a(Response.class, data);
	}

	/**
	 * With strict set to false, XML elements and attributes that have no matching field are
	 * ignored instead of failing the parse.
	 */
	@Root(strict = false)
	public static class Response {
		@ElementList
		public List<User> users;
	}

	@Root(strict = false)
	public static class User {
		/**
		 * The id is kept as the raw attribute string and converted to long in requestUserId.
		 */
		@Attribute
		public String id;
	}

	public Result onError(Context context, Bundle state, Exception e, Handler handler) {
		// Every exception, whether from the network, the signing or the parsing, maps to this one
		// code with a null user id.
		return new Result(ResultCode.UNPARSABLE_RESPONSE);
	}
}
