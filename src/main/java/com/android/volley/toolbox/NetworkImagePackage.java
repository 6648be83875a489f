package com.android.volley.toolbox;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.android.volley.VolleyError;

/**
 * A lightweight container class for loading an image through an {@link ImageLoader}
 * without a view, including methods to clear the current image and to set a
 * default image.
 *
 * <p>For example, basic use would be:
 * <pre>
 *    NetworkImagePackage image = new NetworkImagePackage(context);
 *    image.setDefaultImageResId(R.drawable.my_default_image);
 *    image.setImageUrl(url, imageLoader, imageListener);
 *    // then implement these as needed:
 *    imageListener.onResponse(container, boolean) {
 *        Bitmap bitmap = image.getBitmap();
 *    }
 *    imageListener.onErrorResponse(error) {
 *        Bitmap bitmap  = image.getBitmap();
 *    }
 *    // when finished:
 *    image.clearImageUrl();
 * </pre>
 *
 */
public class NetworkImagePackage {

    private final Context mContext;
    private ImageLoader mImageLoader;
    private ImageLoader.ImageListener mImageListener;
    private ImageLoader.ImageRequestBuilder mImageRequestBuilder;
    private int mImageMaxWidth;
    private int mImageMaxHeight;
    private ImageLoader.ImageContainer mImageContainer;
    private String mRequestUrl;
    private Object mThreadLock = new Object();
    private int mDefaultImageResId = -1;
    private Bitmap mCachedDefaultImageBitmap;
    public NetworkImagePackage(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context cannot be null");
        }
        mContext = context;
    }

    /**
     * Sets the default image resource ID to be used when the image is loading
     * or if the image load fails.
     *
     * @param defaultImage the default image resource ID.
     */
    public void setDefaultImageResId(int defaultImage) {
        synchronized (mThreadLock) {
            // Setting the same ID again keeps the cached bitmap, so it is not decoded a second
            // time.
            if (defaultImage == mDefaultImageResId){
                return;
            }
            mDefaultImageResId = defaultImage;
            mCachedDefaultImageBitmap = null;
        }
    }

    /**
     * Removes any currently set default image.
     */
    public void clearDefaultImageResId() {
        setDefaultImageResId(-1);
    }

    /**
     * @return the default image resource ID, or -1 if one is not set.
     */
    public int getDefaultImageResId() {
        return mDefaultImageResId;
    }

    /**
     * Accessor for the image loader.
     */
    protected ImageLoader getImageLoader() {
        return mImageLoader;
    }

    /**
     * Accessor for the image listener.
     */
    protected ImageLoader.ImageListener getImageListener() {
        return mImageListener;
    }

    /**
     * Accessor for the current image loading container.
     */
    protected ImageLoader.ImageContainer getImageContainer() {
        return mImageContainer;
    }
    
    public void setImageUrl(String url, ImageLoader imageLoader, ImageLoader.ImageListener listener){
        setImageUrl(url, imageLoader, null, listener, 0, 0);
    }

    public void setImageUrl(String url, ImageLoader imageLoader, ImageLoader.ImageListener listener, int imageMaxWidth, int imageMaxHeight){
        setImageUrl(url, imageLoader, null, listener, imageMaxWidth, imageMaxHeight);
    }


    public void setImageUrl(String url, ImageLoader imageLoader, ImageLoader.ImageRequestBuilder imageRequestBuilder, ImageLoader.ImageListener listener){
        setImageUrl(url, imageLoader, imageRequestBuilder, listener, 0, 0);
    }

    /**
     * Sets URL of the image that should be loaded and starts loading it on the main thread.
     * A pending request for a different URL is cancelled.
     *
     * @param url The URL of the image that should be loaded.
     * @param imageLoader ImageLoader that will be used to make the request.
     */
    public void setImageUrl(String url, ImageLoader imageLoader, ImageLoader.ImageRequestBuilder imageRequestBuilder, ImageLoader.ImageListener listener, int imageMaxWidth, int imageMaxHeight) {
        if (url == null){
            throw new IllegalArgumentException("url cannot be null");
        }
        if(imageLoader == null){
            throw new IllegalArgumentException("image loader cannot be null");
        }
        if(listener == null){
            throw new IllegalArgumentException("image listener cannot be null");
        }
        // All request settings change together under the lock, so updateLoad never sees a URL
        // paired with the loader or listener from an earlier call.
        synchronized (mThreadLock) {
            mRequestUrl = url;
            mImageLoader = imageLoader;
            mImageListener = listener;
            mImageRequestBuilder = imageRequestBuilder;
            mImageMaxWidth = imageMaxWidth;
            mImageMaxHeight = imageMaxHeight;
        }
        runOnUiThread(new Runnable() {
            @Override public void run() {
                updateLoad();
            }
        });
    }

    /**
     * Clears the image URL, loader and listener and cancels any pending image request.
     */
    public void clearImageUrl() {
        // The request builder and size limits stay set; the next setImageUrl call replaces them.
        synchronized (mThreadLock) {
            mRequestUrl = null;
            mImageLoader = null;
            mImageListener = null;
        }
        runOnUiThread(new Runnable() {
            @Override public void run() {
                updateLoad();
            }
        });
    }

    /**
     * Gets the bitmap for the most recently loaded image or, if an
     * error occured, the current default image bitmap
     * (defaults to null).
     * @return bitmap for the most recent Listener response, the current default
     * image bitmap, or null
     */
    public Bitmap getBitmap() {
        synchronized (mThreadLock){
            if(mImageContainer != null){
                Bitmap bitmap = mImageContainer.getBitmap();
                if(bitmap != null)return bitmap;
            }
            // A value of -1 means no default is set; getBitmap returns null whenever there is no
            // loaded bitmap and no default.
            if (mDefaultImageResId == -1){
                return null;
            }
            if(mCachedDefaultImageBitmap != null) return mCachedDefaultImageBitmap;
            // The default is decoded once and kept until the resource ID changes or a real bitmap
            // arrives, which clears it.
            mCachedDefaultImageBitmap = loadCachedDefaultImageBitmap();
            return mCachedDefaultImageBitmap;
        }
    }

    /**
     * Returns null when the resource is not a BitmapDrawable, for example a vector or shape, so
     * getBitmap can still return null when a default is set.
     */
    protected Bitmap loadCachedDefaultImageBitmap(){
        Drawable drawable = mContext.getResources().getDrawable(mDefaultImageResId);
        if (!(drawable instanceof BitmapDrawable)){
            return null;
        }
        return ((BitmapDrawable) drawable).getBitmap();
    }

    /**
     * Loads the image if it isn't already loaded.
     */
    private void updateLoad() {
        // Runs only on the main thread through runOnUiThread, so calls made from other threads are
        // applied in the order they were posted.
        synchronized (mThreadLock) {
            // A null or empty URL means clearImageUrl ran, so any pending load is cancelled and
            // getBitmap falls back to the default image.
            if (TextUtils.isEmpty(mRequestUrl)) {
                // If there's an existing request, cancel it.
                if (mImageContainer != null) {
                    mImageContainer.cancelRequest();
                }
                mImageContainer = null;
                return;
            }

            // if there was an old request, check if it needs to be canceled.
            if (mImageContainer != null && mImageContainer.getRequestUrl() != null) {
                // The same URL keeps the existing container, so calling setImageUrl again with the
                // current URL never starts a second request.
                if (mImageContainer.getRequestUrl().equals(mRequestUrl)) {
                    // if the request is from the same URL, return.
                    return;
                } else {
                    // if there is a pre-existing request, cancel it if it's fetching a different URL.
                    mImageContainer.cancelRequest();
                }
            }

            // The pre-existing request didn't match the current URL. Load the new image.
            ImageLoader.ImageListener newListener = new ImageLoader.ImageListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // Reads the field when the callback fires, not when it was created, so after
                    // clearImageUrl the result of a cancelled or late request goes nowhere.
                    ImageLoader.ImageListener listener = mImageListener;
                    if (listener != null) {
                        // Relay to a listener
                        listener.onErrorResponse(error);
                    }
                }

                @Override
                public void onResponse(final ImageLoader.ImageContainer response, boolean isImmediate) {
                    synchronized (mThreadLock) {
                        // A real bitmap replaces the default, so the cached default bitmap is
                        // dropped and reloaded only if it is needed again.
                        if (response.getBitmap() != null) {
                            mCachedDefaultImageBitmap = null;
                        }
                        // An immediate response arrives inside get, before its result is stored.
                        if (isImmediate) {
                            mImageContainer = response;
                        }
                    }
                    ImageLoader.ImageListener listener = mImageListener;
                    if (listener != null) {
                        // Relay to a listener
                        listener.onResponse(response, isImmediate);
                    }
                }
            };

            // Update the ImageContainer to be the new bitmap container.
            if (mImageRequestBuilder == null) {
                // With no builder the loader uses its plain get, and a width and height of 0 are
                // passed through as given.
                mImageContainer = mImageLoader.get(mRequestUrl, newListener, mImageMaxWidth, mImageMaxHeight);
            }else{
                mImageContainer = mImageLoader.get(mRequestUrl, mImageRequestBuilder, newListener, mImageMaxWidth, mImageMaxHeight);
            }
        }
    }

    /**
     * Runs the task at once on the main thread. From any other thread it is posted, so the caller
     * returns before the load begins.
     */
    private static void runOnUiThread(Runnable runnable){
        Thread mainThread = Looper.getMainLooper().getThread();
        if(Thread.currentThread() !=  mainThread){
            new Handler(Looper.getMainLooper()).post(runnable);
        }else{
            runnable.run();
        }
    }

    /**
     * Subclasses must hold this same lock to read or change the image state consistently with this
     * class.
     */
    protected Object getThreadLock(){
        return mThreadLock;
    }

}
