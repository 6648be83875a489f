/*
 * Builds Volley request queues and runs JSON requests whose responses Jackson maps to a class the
 * caller chooses. newRequestQueue sets up a disk cache, an HTTP stack picked by API level and a
 * started queue. JsonRequestParams carries the queue, method, URL and target class, and
 * JsonRequest turns the response bytes into that class. executeJsonRequest ties these together and
 * blocks until a result or an error arrives.
 */
package uk.co.braratra.commons.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.http.AndroidHttpClient;
import android.os.Build;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyUtil;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpClientStack;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ManualProxyNetwork;
import com.android.volley.toolbox.RequestFuture;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.ExecutionException;

public class SCMVolleyUtil {

	// ================================================================================
	// access

    @SuppressWarnings("unused")
	public static<T> VolleyUtil.CacheEntryResponse<T> executeJsonRequest(ObjectMapper objectMapper,
                                                                         JsonRequestParams<T> jsonRequestParams) throws InterruptedException, ExecutionException {

		// Checked early because the params also supply the queue the request is added to.
		if(jsonRequestParams == null) { throw new IllegalArgumentException("params cannot be null"); }

		// The future acts as both the success and the error listener, so get() either returns the
		// CacheEntryResponse or throws an ExecutionException that wraps the VolleyError.
		final RequestFuture<VolleyUtil.CacheEntryResponse<T>> requestFuture = RequestFuture.newFuture();
		final JsonRequest<T> jsonRequest = new JsonRequest<T>(objectMapper, jsonRequestParams, requestFuture, requestFuture);
		jsonRequestParams.getRequestQueue().add(jsonRequest);

		// Blocks the calling thread, so this must not run on the thread the queue delivers
		// responses to, or the wait never ends.
		return requestFuture.get();
	}

    // ===================================================================================
    // CONSTANTS
	private static final String DEFAULT_CACHE_DIR = "volley";

    public static RequestQueue newRequestQueue(Context context) {
        // The cache lives in a volley subfolder of the app's cache directory.
        File cacheDir = new File(context.getCacheDir(), DEFAULT_CACHE_DIR);
        Cache cache = new DiskBasedCache(cacheDir);

        // Kept only if the package lookup fails; otherwise it becomes package name and version
        // code, for example com.example.app/42.
        String userAgent = "sevendigitalcommons/0";
        try {
            String packageName = context.getPackageName();
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            userAgent = packageName + "/" + info.versionCode;
        } catch (PackageManager.NameNotFoundException e) { /* no op, keep the default user agent */  }

        return newRequestQueue(cache, userAgent);
	}

    public static RequestQueue newRequestQueue(Cache cache, String userAgent) {
        HttpStack stack = null;
        // On API 9 and above HurlStack is used, so userAgent reaches the HTTP client only in the
        // older HttpClientStack branch.
        if (Build.VERSION.SDK_INT >= 9) {
            stack = new HurlStack();
        } else {
            stack = new HttpClientStack(AndroidHttpClient.newInstance(userAgent));
        }

        BasicNetwork network = new BasicNetwork(stack);

        // Every request on this queue goes through ManualProxyNetwork, which wraps the
        // BasicNetwork.
        RequestQueue queue = new RequestQueue(cache, new ManualProxyNetwork(network));

        // Starts the dispatcher threads; requests added to a queue that is never started never
        // run.
        queue.start();

        return queue;
    }

	// ================================================================================
	// Request Params
	
	
	public static class JsonRequestParams<T> extends VolleyUtil.CacheEntryRequestParams {
		/**
		 * Target type that Jackson maps the response body to.
		 */
		private final Class<T> mCls;
		
		public JsonRequestParams(RequestQueue queue, int method, String url, Class<T> cls) {
			super(queue, method, url);
			mCls = cls;
		}
		public Class<T> getJsonClass() { return mCls; }
	}
	
	// ================================================================================
	// Request
	
	public static class JsonRequest<T> extends VolleyUtil.CacheEntryRequest<T> {

		private final ObjectMapper mObjectMapper;
		
		public JsonRequest(ObjectMapper mapper, JsonRequestParams<T> params, Response.Listener<VolleyUtil.CacheEntryResponse<T>> listener, Response.ErrorListener errorListener) {
			super(params, listener, errorListener);
			mObjectMapper = mapper;
		}


        @Override // override return type
        public JsonRequestParams<T> getRequestParams() {
            return (JsonRequestParams<T>) super.getRequestParams();
        }

		@Override
		protected T parseNetworkResponseObject(NetworkResponse response) throws VolleyError {
			try {
				// The charset comes from the Content-Type header; Volley's parseCharset uses
				// ISO-8859-1 when the header names none.
				String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
				// Every failure is rethrown as a ParseError; the IOException subclasses must be
				// caught before IOException itself, or the code will not compile.
				return mObjectMapper.readValue(jsonString, getRequestParams().mCls);
			}
			catch(UnsupportedEncodingException e) { throw new ParseError(e); }
			catch(JsonParseException e) { throw new ParseError(e); }
			catch(JsonMappingException e) { throw new ParseError(e); }
			catch(IOException e) { throw new ParseError(e); }
		}
	}
}
