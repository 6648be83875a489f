/*
 * Downloads an image and decodes it on the network worker thread, shrinking it to fit the
 * requested bounds while keeping its aspect ratio. Decoding first reads only the bounds, derives
 * the target size with getResizedDimension, picks a power-of-two sample size with
 * findBestSampleSize, decodes, and scales down any result still larger than the target. All
 * decodes share one static lock, and an out-of-memory error becomes a ParseError instead of
 * crashing the worker.
 */
package com.android.volley.toolbox;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyLog;

/**
 * The app's volley image request: volley's request for a bitmap decoded to fit a maximum size,
 * with the decode lock open to subclasses and a per-request redirect setting.
 */
public class ImageRequest extends Request<Bitmap> {
    private static final int IMAGE_TIMEOUT_MS = 1000;
    private static final int IMAGE_MAX_RETRIES = 2;
    private static final float IMAGE_BACKOFF_MULT = 2f;

    /** Only one image is decoded at a time, to keep the heap small. */
    private static final Object sDecodeLock = new Object();

    private final Response.Listener<Bitmap> mListener;
    private final Config mDecodeConfig;
    private final int mMaxWidth;
    private final int mMaxHeight;
    private boolean mFollowRedirects = true;

    /**
     * A width and height of 0 decode at natural size; one of them 0 keeps the aspect ratio.
     */
    public ImageRequest(String url, Response.Listener<Bitmap> listener, int maxWidth, int maxHeight,
            Config decodeConfig, Response.ErrorListener errorListener) {
        super(Method.GET, url, errorListener);
        // The first try waits 1000 ms and up to 2 retries follow, each timeout growing by the
        // multiplier in volley's default policy: 1000, then 3000, then 9000 ms.
        setRetryPolicy(new DefaultRetryPolicy(IMAGE_TIMEOUT_MS, IMAGE_MAX_RETRIES, IMAGE_BACKOFF_MULT));
        mListener = listener;
        mDecodeConfig = decodeConfig;
        mMaxWidth = maxWidth;
        mMaxHeight = maxHeight;
    }

    /**
     * Lets subclasses that decode on their own hold the same lock, so their decodes also wait for
     * the others.
     */
    protected static Object getDecodeLock() {
        return sDecodeLock;
    }

    /**
     * Kept with the request; volley 1.0.19's HurlStack leaves redirects to HttpURLConnection,
     * which follows them.
     */
    public void setFollowRedirects(boolean followRedirects) {
        mFollowRedirects = followRedirects;
    }

    @Override
    public Priority getPriority() {
        // Low priority lets other requests in the queue go ahead of images.
        return Priority.LOW;
    }

    private static int getResizedDimension(int maxPrimary, int maxSecondary, int actualPrimary, int actualSecondary) {
        if (maxPrimary == 0 && maxSecondary == 0) {
            return actualPrimary;
        }
        // Only the other side is bounded, so this side scales by the same factor: width unbounded,
        // height 100 and an actual size of 400x200 give a width of 400*100/200 = 200.
        if (maxPrimary == 0) {
            return (int) (actualPrimary * ((double) maxSecondary / (double) actualSecondary));
        }
        if (maxSecondary == 0) {
            // Only this side is bounded, so it is taken as is and the other side is derived by the
            // branch above.
            return maxPrimary;
        }
        // Both sides are bounded: start at maxPrimary and shrink if the other side would overflow,
        // so 200x200 bounds on a 400x300 image give a width of 200 and a height of 150.
        final double ratio = (double) actualSecondary / (double) actualPrimary;
        int resized = maxPrimary;
        if (resized * ratio > maxSecondary) {
            resized = (int) (maxSecondary / ratio);
        }
        return resized;
    }

    @Override
    protected Response<Bitmap> parseNetworkResponse(NetworkResponse response) {
        synchronized (sDecodeLock) {
            try {
                return doParse(response);
            } catch (OutOfMemoryError e) {
                VolleyLog.e("Caught OOM for %d byte image, url=%s", response.data.length, getUrl());
                // An oversized image fails only this request, through the error listener.
                return Response.error(new ParseError(e));
            }
        }
    }

    private Response<Bitmap> doParse(NetworkResponse response) {
        final byte[] data = response.data;
        final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        Bitmap bitmap;
        if (mMaxWidth == 0 && mMaxHeight == 0) {
            decodeOptions.inPreferredConfig = mDecodeConfig;
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, decodeOptions);
        } else {
            // This pass fills only outWidth and outHeight, with no pixels, so the sizes are chosen
            // before memory is spent on the pixels.
            decodeOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, decodeOptions);
            final int actualWidth = decodeOptions.outWidth;
            final int actualHeight = decodeOptions.outHeight;
            final int desiredWidth = getResizedDimension(mMaxWidth, mMaxHeight, actualWidth, actualHeight);
            final int desiredHeight = getResizedDimension(mMaxHeight, mMaxWidth, actualHeight, actualWidth);

            decodeOptions.inJustDecodeBounds = false;
            decodeOptions.inPreferredConfig = mDecodeConfig;
            // Sampling only divides by powers of two, so the decode may still be larger than
            // wanted; the scaling below trims it, and the sampled bitmap is then recycled.
            decodeOptions.inSampleSize = findBestSampleSize(actualWidth, actualHeight, desiredWidth, desiredHeight);
            final Bitmap tempBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, decodeOptions);
            if (tempBitmap != null && (tempBitmap.getWidth() > desiredWidth || tempBitmap.getHeight() > desiredHeight)) {
                bitmap = Bitmap.createScaledBitmap(tempBitmap, desiredWidth, desiredHeight, true);
                tempBitmap.recycle();
            } else {
                bitmap = tempBitmap;
            }
        }
        // Covers data that BitmapFactory cannot decode, in either branch.
        if (bitmap == null) {
            return Response.error(new ParseError(response));
        }
        return Response.success(bitmap, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(Bitmap response) {
        mListener.onResponse(response);
    }

    /** The largest power of two that does not scale below the desired size. */
    static int findBestSampleSize(int actualWidth, int actualHeight, int desiredWidth, int desiredHeight) {
        // Takes the smaller shrink factor so neither side drops below its target: 1000x800 to
        // 200x150 gives min(5, 5.33) = 5, and the loop stops at 4.
        final double ratio = Math.min((double) actualWidth / desiredWidth, (double) actualHeight / desiredHeight);
        float n = 1.0f;
        while ((n * 2) <= ratio) {
            n *= 2;
        }
        return (int) n;
    }
}
