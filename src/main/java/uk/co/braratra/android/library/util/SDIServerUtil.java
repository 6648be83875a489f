/*
 * Builds Apache HTTP clients with fixed timeouts, GET and POST requests, Volley request
 * parameters, and parameter strings for URLs, OAuth headers and form bodies. The Apache requests
 * get their User-Agent through one private helper, which reads it from the application singleton.
 * The Volley parameters read it from the caller's context instead. The version helpers chain: the
 * partner-coded version is the plain package version plus the partner code held by the application
 * model.
 */
package uk.co.braratra.android.library.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import nz.co.meldavia.android.tuple.JSATuple;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIHelper;
import uk.co.braratra.commons.util.SCMServerUtil;

/**
 * HTTP helpers of the app. The parameter ordering and encoding, the GET requests and the
 * generic result codes are those of {@link SCMServerUtil}; the requests here carry the app's user
 * agent.
 */
public class SDIServerUtil {

	/**
	 * Connect timeout: how long opening the connection may take; 30000 ms is 30 s.
	 */
	private static final int CONNECTION_TIMEOUT_MS = 30000;
	/**
	 * Socket timeout: the longest wait for data between reads, not a limit on the whole transfer.
	 */
	private static final int SOCKET_TIMEOUT_MS = 30000;

	/**
	 * The same comparator object as SCMServerUtil's, so both sort tuples identically.
	 */
	public static final Comparator<JSATuple<String, String>> SORT_ALPHABETICAL_BY_KEY = SCMServerUtil.SORT_ALPHABETICAL_BY_KEY;

	/**
	 * Returns a new client with 30 second connect and read timeouts.
	 */
	public static DefaultHttpClient getHttpClient() {
		return getHttpClient(getDefaultParams());
	}

	/**
	 * Each call builds a new client; nothing is cached or shared between calls.
	 */
	public static DefaultHttpClient getHttpClient(HttpParams params) {
		return new DefaultHttpClient(params);
	}

	public static DefaultHttpClient getHttpClient(ClientConnectionManager connectionManager, HttpParams params) {
		return new DefaultHttpClient(connectionManager, params);
	}

	public static HttpParams getDefaultParams() {
		// Each call makes fresh params, so a caller may change them without touching other
		// clients.
		final HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT_MS);
		HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT_MS);
		return params;
	}

	/**
	 * A GET with the app's user agent, asking for a plain (not gzip encoded) answer.
	 */
	public static HttpGet getHttpGet(String url) {
		return getHttpGet(url, false, true);
	}

	/**
	 * @param acceptGzip   Whether to ask for a gzip encoded answer.
	 * @param setUserAgent Whether to send the app's user agent.
	 */
	public static HttpGet getHttpGet(String url, boolean acceptGzip, boolean setUserAgent) {
		// SCMServerUtil builds the request and any gzip header with its last flag off. This app's
		// User-Agent is then added here, and only when setUserAgent is true.
		return setUserAgent(SCMServerUtil.getHttpGet(url, acceptGzip, false), setUserAgent);
	}

	public static HttpPost getHttpPost(String url, boolean acceptGzip, boolean setUserAgent) {
		// The request has no body yet; the caller attaches the entity.
		final HttpPost httpPost = new HttpPost(url);
		if (acceptGzip) {
			httpPost.setHeader("Accept-Encoding", "gzip");
		}
		return setUserAgent(httpPost, setUserAgent);
	}

	/**
	 * Generic so that GET and POST come back as their own types. setHeader replaces an existing
	 * User-Agent rather than adding a second one.
	 */
	private static <T extends HttpRequestBase> T setUserAgent(T request, boolean setUserAgent) {
		if (setUserAgent) {
			// Reads the string from the application singleton on each call, not from a passed
			// context.
			request.setHeader("User-Agent", SDIHelper.getUserAgentString(SDIApplication.getApplication()));
		}
		return request;
	}

	/**
	 * Volley request parameters for url, with the app's user agent.
	 */
	public static VolleyUtil.CacheEntryRequestParams getCacheEntryRequestParams(Context context, RequestQueue queue, int method, String url) {
		final VolleyUtil.CacheEntryRequestParams params = new VolleyUtil.CacheEntryRequestParams(queue, method, url);
		// Unlike on the Apache requests, the header is always added here, and its value comes from
		// the given context.
		params.addHeader("User-Agent", SDIHelper.getUserAgentString(context));
		return params;
	}

	/**
	 * Builds "key=value&key=value" from the parameters, in their order, values encoded.
	 */
	public static String buildUrlParameterString(List<JSATuple<String, String>> parameters) {
		return SCMServerUtil.buildUrlParameterString(parameters);
	}

	/**
	 * Builds the value of an OAuth Authorization header: key="value", comma separated.
	 */
	public static String buildBodyParameterString(List<JSATuple<String, String>> parameters) {
		// For example, ("a", "1") and ("b", "x y") give a="1",b="x%20y". Only values are encoded,
		// keys are written as they are, and an empty list gives an empty string.
		final StringBuilder builder = new StringBuilder();
		for (JSATuple<String, String> parameter : parameters) {
			if (builder.length() > 0) {
				builder.append(",");
			}
			builder.append(parameter.getA()).append("=\"").append(Uri.encode(parameter.getB())).append("\"");
		}
		return builder.toString();
	}

	public static List<NameValuePair> buildNameValuePairList(List<JSATuple<String, String>> parameters) {
		// Order and duplicate keys are kept, and values are passed on unencoded.
		final List<NameValuePair> pairs = new ArrayList<NameValuePair>(parameters.size());
		for (JSATuple<String, String> parameter : parameters) {
			pairs.add(new BasicNameValuePair(parameter.getA(), parameter.getB()));
		}
		return pairs;
	}

	public static String getApplicationVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// Returns an empty version when the package info cannot be read.
			return "";
		}
	}

	/**
	 * The app version followed by the partner code, e.g. "6.84.242-sdi".
	 */
	public static String getApplicationVersionWithPartnerCode(Context context) {
		// If the version lookup fails, the result starts with the hyphen, for example "-sdi".
		return getApplicationVersion(context) + "-" + SDIApplication.getApplicationModel().getPartnerCode();
	}

	/**
	 * The user agent of the platform media player, which media hosts expect from a stream client.
	 */
	public static String getSpoofedUserAgent(Context context) {
		// Build.VERSION.RELEASE is the Android version string, so on 4.4.2 this gives
		// "stagefright/1.2 (Linux;Android 4.4.2)".
		return "stagefright/1.2 (Linux;Android " + Build.VERSION.RELEASE + ")";
	}

	/**
	 * Result codes shared by jobs.
	 */
	public static class GenericResultCode extends SCMServerUtil.GenericResultCode {
	}

	/**
	 * Result codes shared by jobs that call the network.
	 */
	public static class GenericNetworkResultCode extends SCMServerUtil.GenericNetworkResultCode {
	}
}
