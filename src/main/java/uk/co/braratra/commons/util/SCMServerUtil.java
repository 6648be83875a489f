/*
 * Holds the request plumbing shared by server jobs: a client factory with fixed timeouts, a GET
 * builder with optional gzip and user-agent headers, and the key ordering and percent-encoding
 * that signatures and query strings must agree on. It also holds small value types for a consumer,
 * an access token that can be written to a Parcel, and integer result codes.
 * buildUrlParameterString and encode build both query strings and, through SCMOauthHelper,
 * signature base strings, so a change to either alters both at once.
 */
package uk.co.braratra.commons.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Comparator;
import java.util.List;

import nz.co.meldavia.android.tuple.JSATuple;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Builds server requests: the http client, request headers, url parameter strings, the OAuth
 * consumer and access token holders and the result codes shared by server jobs.
 */
public class SCMServerUtil {

	/**
	 * Both values are in milliseconds, so connecting and waiting for data each give up after 30
	 * seconds.
	 */
	private static final int CONNECTION_TIMEOUT_MS = 30000;
	private static final int SOCKET_TIMEOUT_MS = 30000;

	/**
	 * Orders parameters by key, as the OAuth signature base string needs them.
	 */
	public static final Comparator<JSATuple<String, String>> SORT_ALPHABETICAL_BY_KEY = new Comparator<JSATuple<String, String>>() {
		@Override
		public int compare(JSATuple<String, String> lhs, JSATuple<String, String> rhs) {
			// Compares keys only, with String.compareTo, so the order is case-sensitive and
			// upper-case keys sort before lower-case. Tuples with equal keys keep their order
			// because Collections.sort is stable.
			return lhs.getA().compareTo(rhs.getA());
		}
	};

	/**
	 * Returns a new client with 30 second connect and read timeouts.
	 */
	public static HttpClient getHttpClient() {
		// Each call returns a new client built with these timeouts.
		final HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT_MS);
		HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT_MS);
		return new DefaultHttpClient(params);
	}

	/**
	 * @param acceptGzip   Whether to ask for a gzip encoded answer.
	 * @param setUserAgent Whether to send the platform's user agent.
	 */
	public static HttpGet getHttpGet(String url, boolean acceptGzip, boolean setUserAgent) {
		final HttpGet httpGet = new HttpGet(url);
		if (acceptGzip) {
			httpGet.setHeader("Accept-Encoding", "gzip");
		}
		// When the http.agent property is unset, no User-Agent header is set here.
		if (setUserAgent && System.getProperty("http.agent") != null) {
			httpGet.setHeader("User-Agent", System.getProperty("http.agent"));
		}
		return httpGet;
	}

	/**
	 * Builds "key=value&key=value" from the parameters, in their order, values encoded.
	 */
	public static String buildUrlParameterString(List<JSATuple<String, String>> parameters) {
		// Keys and values are both encoded, so neither may be null; an empty list gives an empty
		// string.
		final StringBuilder builder = new StringBuilder();
		for (JSATuple<String, String> parameter : parameters) {
			if (builder.length() > 0) {
				builder.append('&');
			}
			builder.append(encode(parameter.getA())).append('=').append(encode(parameter.getB()));
		}
		return builder.toString();
	}

	/**
	 * Percent-encodes a value as OAuth 1.0a asks (RFC 3986 unreserved characters are kept).
	 */
	static String encode(String value) {
		try {
			// URLEncoder does form encoding, so three changes follow: "+" for a space becomes %20,
			// "*", which it leaves alone, becomes %2A, and "~", which it escapes, is restored. For
			// example, "a b*~" becomes a%20b%2A~. A literal "+" was already %2B, so the first
			// replace cannot touch it.
			return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
		} catch (UnsupportedEncodingException e) {
			// Java always supports UTF-8, so this branch is not reached in practice.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The application's OAuth consumer key and secret.
	 */
	public static class OauthConsumer {

		/**
		 * Kept as a plain pair; toTuple gives the (key, secret) shape that the OAuth helpers take.
		 */
		private final String mKey;
		private final String mSecret;

		public OauthConsumer(String key, String secret) {
			mKey = key;
			mSecret = secret;
		}

		public String getKey() {
			return mKey;
		}

		public String getSecret() {
			return mSecret;
		}

		/**
		 * @return (key, secret).
		 */
		public JSATuple<String, String> toTuple() {
			return new JSATuple<String, String>(mKey, mSecret);
		}
	}

	/**
	 * A signed-in user's OAuth access token and token secret.
	 */
	public static class ServerAccessToken implements Parcelable {

		private final String mToken;
		private final String mSecret;

		public ServerAccessToken(String token, String secret) {
			mToken = token;
			mSecret = secret;
		}

		/**
		 * @param tuple (token, secret).
		 */
		public ServerAccessToken(JSATuple<String, String> tuple) {
			// The tuple must be non-null; its first value is the token and its second the secret.
			this(tuple.getA(), tuple.getB());
		}

		public String getToken() {
			return mToken;
		}

		public String getSecret() {
			return mSecret;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// Writes the token, then the secret; createFromParcel reads them back in that same
			// order, so the two must change together.
			dest.writeString(mToken);
			dest.writeString(mSecret);
		}

		public static final Parcelable.Creator<ServerAccessToken> CREATOR = new Parcelable.Creator<ServerAccessToken>() {
			@Override
			public ServerAccessToken createFromParcel(Parcel source) {
				return new ServerAccessToken(source.readString(), source.readString());
			}

			@Override
			public ServerAccessToken[] newArray(int size) {
				return new ServerAccessToken[size];
			}
		};
	}

	/**
	 * Result codes shared by jobs.
	 */
	public static class GenericResultCode {

		/**
		 * Codes are 101 for success, 102 for unknown failure and 103 for stopped. isFailure is
		 * static, so the subclass version hides this one rather than overriding it, and which
		 * check runs depends on the class named in the call.
		 */
		public static final int SUCCESS = 101;
		public static final int FAILURE_UNKNOWN = 102;
		public static final int STOPPED = 103;

		public static boolean isSuccess(int resultCode) {
			return resultCode == SUCCESS;
		}

		public static boolean isFailure(int resultCode) {
			// A code outside these, such as 111, makes both isSuccess and this isFailure return
			// false.
			return resultCode == FAILURE_UNKNOWN || resultCode == STOPPED;
		}
	}

	/**
	 * Result codes shared by jobs that call the network.
	 */
	public static class GenericNetworkResultCode extends GenericResultCode {

		/**
		 * With this class 111 counts as a failure: GenericNetworkResultCode.isFailure(111) is
		 * true, while GenericResultCode.isFailure(111) is false.
		 */
		public static final int FAILURE_NETWORK = 111;

		public static boolean isFailure(int resultCode) {
			return GenericResultCode.isFailure(resultCode) || resultCode == FAILURE_NETWORK;
		}
	}
}
