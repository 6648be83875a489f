/*
 * Wraps Volley requests so the caller gets the raw NetworkResponse, the decoded body and the
 * Cache.Entry built from the response headers together. It also adds a bitmap LRU cache for
 * ImageLoader whose size is counted in bytes. CacheEntryRequestParams holds the queue, method,
 * url, headers, body, cache switch, retry policy and optional cache key. CacheEntryRequest reads
 * those values when Volley asks for them and parses the cache headers itself, so subclasses only
 * decode the body. executeStringRequest builds the string subclass, registers one RequestFuture as
 * both listeners, and blocks on that future.
 */
package com.android.volley;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.RequestFuture;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

/**
 * Blocking requests that hand back the network response, its parsed body and its cache entry
 * together, plus the small image helpers the app's loader uses.
 */
public class VolleyUtil {

    /**
     * Queues a string request and blocks until it finishes, so it must not run on the main thread.
     * A failed request throws ExecutionException wrapping the VolleyError.
     */
    public static CacheEntryResponse<String> executeStringRequest(CacheEntryRequestParams params) throws InterruptedException, ExecutionException {
        // The future is both the success listener and the error listener, so whichever callback
        // Volley delivers completes it.
        final RequestFuture<CacheEntryResponse<String>> future = RequestFuture.newFuture();
        params.getRequestQueue().add(new StringCacheEntryRequest(params, future, future));
        // get() takes no timeout, so it waits until the request delivers either a result or an
        // error.
        return future.get();
    }

    /**
     * Headers that make a made-up response cacheable for the given time, for example 30 days for a
     * stand-in image.
     */
    public static Map<String, String> getNetworkResponseHeaders(long cacheDurationMillis) {
        final Map<String, String> headers = new HashMap<String, String>();
        // max-age is in whole seconds and the division truncates: 2592000000 ms gives
        // max-age=2592000, and anything under 1000 ms gives max-age=0.
        headers.put("Cache-Control", "max-age=" + (cacheDurationMillis / 1000));
        return headers;
    }

    /**
     * The request constructor reads only use-cache and the retry policy. Headers, body, content
     * type and cache key are read each time Volley asks, so later changes to them still reach the
     * request.
     */
    public static class CacheEntryRequestParams {
        private final RequestQueue mRequestQueue;
        private final int mMethod;
        private final String mUrl;
        /**
         * Volley receives this same map instance, so headers added later are seen, and a repeated
         * name overwrites the earlier value.
         */
        private final Map<String, String> mHeaders = new HashMap<String, String>();
        private byte[] mBody;
        private String mBodyContentType;
        private boolean mUseCache = true;
        /**
         * Null keeps the policy Volley's Request installs by default.
         */
        private RetryPolicy mRetryPolicy;
        /**
         * Null means the url serves as the cache key.
         */
        private String mCacheKey;

        public CacheEntryRequestParams(RequestQueue queue, int method, String url) {
            mRequestQueue = queue;
            mMethod = method;
            mUrl = url;
        }

        public RequestQueue getRequestQueue() { return mRequestQueue; }
        public int getMethod() { return mMethod; }
        public String getUrl() { return mUrl; }
        public Map<String, String> getHeaders() { return mHeaders; }
        public void addHeader(String name, String value) { mHeaders.put(name, value); }
        public byte[] getBody() { return mBody; }
        public void setBody(byte[] body) { mBody = body; }
        public String getBodyContentType() { return mBodyContentType; }
        public void setBodyContentType(String bodyContentType) { mBodyContentType = bodyContentType; }
        public boolean isUseCache() { return mUseCache; }
        public void setUseCache(boolean useCache) { mUseCache = useCache; }
        public RetryPolicy getRetryPolicy() { return mRetryPolicy; }
        public void setRetryPolicy(RetryPolicy retryPolicy) { mRetryPolicy = retryPolicy; }
        public String getCacheKey() { return mCacheKey; }
        public void setCacheKey(String cacheKey) { mCacheKey = cacheKey; }
    }

    /**
     * The cache entry is whatever HttpHeaderParser.parseCacheHeaders returned, which is null when
     * the headers forbid caching.
     */
    public static class CacheEntryResponse<T> {
        private final NetworkResponse mNetworkResponse;
        private final T mResponse;
        private final Cache.Entry mCacheEntry;

        public CacheEntryResponse(NetworkResponse networkResponse, T response, Cache.Entry cacheEntry) {
            mNetworkResponse = networkResponse;
            mResponse = response;
            mCacheEntry = cacheEntry;
        }

        public NetworkResponse getNetworkResponse() { return mNetworkResponse; }
        public T getResponse() { return mResponse; }
        public Cache.Entry getCacheEntry() { return mCacheEntry; }
    }

    /**
     * A request built from params; subclasses only turn the body into an object.
     */
    public static abstract class CacheEntryRequest<T> extends Request<CacheEntryResponse<T>> {
        private final CacheEntryRequestParams mParams;
        private final Response.Listener<CacheEntryResponse<T>> mListener;

        public CacheEntryRequest(CacheEntryRequestParams params, Response.Listener<CacheEntryResponse<T>> listener, Response.ErrorListener errorListener) {
            super(params.getMethod(), params.getUrl(), errorListener);
            mParams = params;
            mListener = listener;
            // This is applied once here, so calling setUseCache after the request is built has no
            // effect on it.
            setShouldCache(params.isUseCache());
            if (params.getRetryPolicy() != null) {
                setRetryPolicy(params.getRetryPolicy());
            }
        }

        public CacheEntryRequestParams getRequestParams() {
            return mParams;
        }

        protected abstract T parseNetworkResponseObject(NetworkResponse response) throws VolleyError;

        /**
         * The params' cache key when set (a stable key for a url that changes per call, such as a
         * signed one), else the url alone, as the jobs look their cached answers up by url.
         */
        @Override
        public String getCacheKey() {
            return mParams.getCacheKey() != null ? mParams.getCacheKey() : getUrl();
        }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            // This is the params' live map, not a copy; an empty map adds no extra headers.
            return mParams.getHeaders();
        }

        @Override
        public byte[] getBody() throws AuthFailureError {
            // Without a body in params, the base class builds one from getParams(), which this
            // class does not override.
            return mParams.getBody() != null ? mParams.getBody() : super.getBody();
        }

        @Override
        public String getBodyContentType() {
            return mParams.getBodyContentType() != null ? mParams.getBodyContentType() : super.getBodyContentType();
        }

        @Override
        protected Response<CacheEntryResponse<T>> parseNetworkResponse(NetworkResponse response) {
            try {
                // The cache headers are parsed first so the same entry goes both into the response
                // object and to Response.success. Volley stores that entry when shouldCache is on;
                // a null entry stores nothing.
                final Cache.Entry cacheEntry = HttpHeaderParser.parseCacheHeaders(response);
                return Response.success(new CacheEntryResponse<T>(response, parseNetworkResponseObject(response), cacheEntry), cacheEntry);
            } catch (VolleyError e) {
                // A body parser failure becomes an error response, which reaches the error
                // listener instead of mListener.
                return Response.error(e);
            }
        }

        @Override
        protected void deliverResponse(CacheEntryResponse<T> response) {
            mListener.onResponse(response);
        }
    }

    private static class StringCacheEntryRequest extends CacheEntryRequest<String> {
        public StringCacheEntryRequest(CacheEntryRequestParams params, Response.Listener<CacheEntryResponse<String>> listener, Response.ErrorListener errorListener) {
            super(params, listener, errorListener);
        }

        @Override
        protected String parseNetworkResponseObject(NetworkResponse response) throws VolleyError {
            try {
                // parseCharset falls back to ISO-8859-1 when Content-Type names no charset.
                return new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            } catch (UnsupportedEncodingException e) {
                // An unknown charset name decodes with the platform default instead of failing the
                // request.
                return new String(response.data);
            }
        }
    }

    /**
     * Memory cache for the image loader, sized in bytes.
     */
    public static class BitmapLruCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {
        /**
         * maxSizeBytes is compared against the sum of sizeOf values, so it is a byte budget, not
         * an entry count.
         */
        public BitmapLruCache(int maxSizeBytes) {
            super(maxSizeBytes);
        }

        @Override
        protected int sizeOf(String key, Bitmap value) {
            // Row bytes times height gives the pixel buffer size; a 100x100 ARGB_8888 bitmap
            // counts 400 * 100 = 40000 bytes.
            return value.getRowBytes() * value.getHeight();
        }

        @Override
        public Bitmap getBitmap(String url) {
            // A hit also marks the entry most recently used; a miss returns null.
            return get(url);
        }

        @Override
        public void putBitmap(String url, Bitmap bitmap) {
            // Adding an entry may evict least recently used bitmaps until the total fits the byte
            // budget.
            put(url, bitmap);
        }
    }

    /**
     * An image listener for callers that only care about the bitmap; errors are ignored.
     */
    public static abstract class SimpleImageListener implements ImageLoader.ImageListener {
        @Override
        public void onErrorResponse(VolleyError error) {
        }
    }
}
