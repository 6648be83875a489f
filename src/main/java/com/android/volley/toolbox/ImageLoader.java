/*
 * Loads bitmaps through a memory cache keyed by size and request key, sharing one network request
 * among all callers that wait for the same key and handing results back in batches. A get call
 * answers synchronously from the cache when it can; otherwise it reports an empty container at
 * once, then joins an in-flight BatchedImageRequest or queues a new request. Completion moves the
 * batch from mInFlightRequests to mBatchedResponses, and a main-thread runnable posted 100 ms
 * later delivers every batch gathered in the meantime. Both maps and mRunnable are used without
 * locks and rely on main-thread use.
 */
package com.android.volley.toolbox;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * The app's volley image loader: volley's loader (memory cache, one network request per image
 * in flight, batched delivery on the main thread) that can also take an {@link ImageRequestBuilder}
 * to make the request. All calls must come from the main thread.
 */
public class ImageLoader {
    private final RequestQueue mRequestQueue;
    private final ImageCache mCache;
    private static final int BATCH_RESPONSE_DELAY_MS = 100;
    /**
     * Maps a key to the request still loading for it; the entry is removed on success, on error,
     * or when its last container cancels.
     */
    private final HashMap<String, BatchedImageRequest> mInFlightRequests = new HashMap<String, BatchedImageRequest>();
    /**
     * Finished requests waiting for the delayed delivery runnable, cleared when it runs.
     */
    private final HashMap<String, BatchedImageRequest> mBatchedResponses = new HashMap<String, BatchedImageRequest>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Non-null while a delivery runnable is posted, so at most one is pending at a time.
     */
    private Runnable mRunnable;

    public interface ImageCache {
        Bitmap getBitmap(String url);
        void putBitmap(String url, Bitmap bitmap);
    }

    /**
     * Called once with the cached bitmap or null (isImmediate true), then once more with the
     * loaded bitmap, or onErrorResponse.
     */
    public interface ImageListener extends ErrorListener {
        void onResponse(ImageContainer response, boolean isImmediate);
    }

    /**
     * Makes the request for an image, in place of the plain {@link ImageRequest}.
     */
    public interface ImageRequestBuilder {
        ImageRequest build(String requestUrl, Listener<Bitmap> responseListener, int maxWidth, int maxHeight, Config imageConfig, ErrorListener errorListener);
    }

    public ImageLoader(RequestQueue queue, ImageCache imageCache) {
        mRequestQueue = queue;
        mCache = imageCache;
    }

    public boolean isCached(String requestUrl, int maxWidth, int maxHeight) {
        throwIfNotOnMainThread();
        // Uses the same key as the plain get, so it does not see images loaded through a builder,
        // whose keys wrap the built request's cache key.
        return mCache.getBitmap(getCacheKey(requestUrl, maxWidth, maxHeight)) != null;
    }

    public ImageContainer get(String requestUrl, ImageListener imageListener, int maxWidth, int maxHeight) {
        throwIfNotOnMainThread();
        return get(requestUrl, getCacheKey(requestUrl, maxWidth, maxHeight), null, maxWidth, maxHeight, imageListener);
    }

    /**
     * Like {@link #get(String, ImageListener, int, int)}, the request made by the builder. The
     * memory cache key follows the built request's cache key, so differently built images of one
     * URL are kept apart.
     */
    public ImageContainer get(String requestUrl, ImageRequestBuilder builder, ImageListener imageListener, int maxWidth, int maxHeight) {
        throwIfNotOnMainThread();
        // A one-slot array lets the listeners, created before the request exists, read a key that
        // can only be computed from the built request; it is filled before this get queues the
        // request.
        final String[] cacheKey = new String[1];
        final ImageRequest request = builder.build(requestUrl, new Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                onGetImageSuccess(cacheKey[0], response);
            }
        }, maxWidth, maxHeight, Config.RGB_565, new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onGetImageError(cacheKey[0], error);
            }
        });
        // Example: a built request whose cache key is u, at 100 by 50, gives the key #W100#H50u;
        // when that key is already cached or in flight, the built request is dropped without being
        // queued.
        cacheKey[0] = getCacheKey(request.getCacheKey(), maxWidth, maxHeight);
        return get(requestUrl, cacheKey[0], request, maxWidth, maxHeight, imageListener);
    }

    private ImageContainer get(String requestUrl, String cacheKey, Request<Bitmap> newRequest, int maxWidth, int maxHeight, ImageListener imageListener) {
        final Bitmap cachedBitmap = mCache.getBitmap(cacheKey);
        if (cachedBitmap != null) {
            // A cache hit returns a container with no key or listener, so its cancelRequest does
            // nothing and no network request is made.
            final ImageContainer container = new ImageContainer(cachedBitmap, requestUrl, null, null);
            imageListener.onResponse(container, true);
            return container;
        }

        final ImageContainer imageContainer = new ImageContainer(null, requestUrl, cacheKey, imageListener);
        // On a miss the caller always gets this immediate call with a null bitmap first, so it can
        // show a placeholder while loading.
        imageListener.onResponse(imageContainer, true);

        final BatchedImageRequest request = mInFlightRequests.get(cacheKey);
        if (request != null) {
            // Another caller already loads this key, so this container only waits on that request.
            request.mContainers.add(imageContainer);
            return imageContainer;
        }

        if (newRequest == null) {
            newRequest = makeImageRequest(requestUrl, maxWidth, maxHeight, cacheKey);
        }
        mRequestQueue.add(newRequest);
        // Registering under the key makes later gets for the same key join this request instead of
        // queueing another.
        mInFlightRequests.put(cacheKey, new BatchedImageRequest(newRequest, imageContainer));
        return imageContainer;
    }

    protected Request<Bitmap> makeImageRequest(String requestUrl, int maxWidth, int maxHeight, final String cacheKey) {
        return new ImageRequest(requestUrl, new Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                onGetImageSuccess(cacheKey, response);
            }
        }, maxWidth, maxHeight, Config.RGB_565, new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onGetImageError(cacheKey, error);
            }
        });
    }

    protected void onGetImageSuccess(String cacheKey, Bitmap response) {
        // The bitmap is cached before delivery, so from now on a get for this key is a cache hit;
        // it is cached even when no in-flight entry remains because all containers cancelled.
        mCache.putBitmap(cacheKey, response);
        final BatchedImageRequest request = mInFlightRequests.remove(cacheKey);
        if (request != null) {
            request.mResponseBitmap = response;
            batchResponse(cacheKey, request);
        }
    }

    protected void onGetImageError(String cacheKey, VolleyError error) {
        // Nothing is cached on error, so the next get for this key queues a fresh request.
        final BatchedImageRequest request = mInFlightRequests.remove(cacheKey);
        if (request != null) {
            request.mError = error;
            batchResponse(cacheKey, request);
        }
    }

    public class ImageContainer {
        private Bitmap mBitmap;
        private final ImageListener mListener;
        private final String mCacheKey;
        private final String mRequestUrl;

        public ImageContainer(Bitmap bitmap, String requestUrl, String cacheKey, ImageListener listener) {
            mBitmap = bitmap;
            mRequestUrl = requestUrl;
            mCacheKey = cacheKey;
            mListener = listener;
        }

        /**
         * Drops this container's interest; the request is cancelled when no one else waits on it.
         */
        public void cancelRequest() {
            // Cache-hit containers have no listener and were never registered in either map.
            if (mListener == null) {
                return;
            }
            // Looks among loading requests first; if none is found, the result may already be
            // waiting for batched delivery, and removing the container there keeps it from being
            // called.
            BatchedImageRequest request = mInFlightRequests.get(mCacheKey);
            if (request != null) {
                if (request.removeContainerAndCancelIfNecessary(this)) {
                    mInFlightRequests.remove(mCacheKey);
                }
            } else {
                request = mBatchedResponses.get(mCacheKey);
                if (request != null) {
                    request.removeContainerAndCancelIfNecessary(this);
                    // An emptied batch is dropped from the pending map, while the delivery
                    // runnable stays posted.
                    if (request.mContainers.size() == 0) {
                        mBatchedResponses.remove(mCacheKey);
                    }
                }
            }
        }

        public Bitmap getBitmap() {
            return mBitmap;
        }

        public String getRequestUrl() {
            return mRequestUrl;
        }
    }

    /**
     * One network request and every container waiting on it, holding the bitmap or the error once
     * finished.
     */
    private class BatchedImageRequest {
        private final Request<?> mRequest;
        private Bitmap mResponseBitmap;
        private VolleyError mError;
        private final LinkedList<ImageContainer> mContainers = new LinkedList<ImageContainer>();

        public BatchedImageRequest(Request<?> request, ImageContainer container) {
            mRequest = request;
            mContainers.add(container);
        }

        public boolean removeContainerAndCancelIfNecessary(ImageContainer container) {
            mContainers.remove(container);
            if (mContainers.size() == 0) {
                mRequest.cancel();
                return true;
            }
            return false;
        }
    }

    private void batchResponse(String cacheKey, BatchedImageRequest request) {
        mBatchedResponses.put(cacheKey, request);
        // Responses that finish within 100 ms of the first one share one delivery pass; later ones
        // schedule the next pass.
        if (mRunnable == null) {
            mRunnable = new Runnable() {
                @Override
                public void run() {
                    for (BatchedImageRequest bir : mBatchedResponses.values()) {
                        for (ImageContainer container : bir.mContainers) {
                            // Each waiting container gets its own onResponse with isImmediate
                            // false, or the shared error.
                            if (container.mListener == null) {
                                continue;
                            }
                            if (bir.mError == null) {
                                container.mBitmap = bir.mResponseBitmap;
                                container.mListener.onResponse(container, false);
                            } else {
                                container.mListener.onErrorResponse(bir.mError);
                            }
                        }
                    }
                    // Clearing the map and nulling mRunnable let the next completion post a new
                    // runnable.
                    mBatchedResponses.clear();
                    mRunnable = null;
                }
            };
            mHandler.postDelayed(mRunnable, BATCH_RESPONSE_DELAY_MS);
        }
    }

    private void throwIfNotOnMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("ImageLoader must be invoked from the main thread.");
        }
    }

    private static String getCacheKey(String url, int maxWidth, int maxHeight) {
        // The key is #W, width, #H, height, then the URL or request key, for example #W0#H0u for u
        // at natural size; the capacity is only a starting size.
        return new StringBuilder(url.length() + 12).append("#W").append(maxWidth)
                .append("#H").append(maxHeight).append(url).toString();
    }
}
