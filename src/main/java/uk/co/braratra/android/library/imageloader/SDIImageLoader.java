/*
 * Loads images for views or callbacks through the JSAImageLoader base. Each public displayImage
 * variant turns a single url and size into one-element arrays, getJobItemForParameters checks them
 * and builds an SDIDownloadImageJob.JobItem, and the base loadImage queues it. newThread gives
 * each new worker a preferred entity type in a repeating cycle. getItemFromQueueToLoad lets a
 * worker pick the first queued item of its type, or else the head of the shared mItemQueue. An
 * ImageLoadHandler then decodes a Bitmap from a File or content Uri and either sets it on an
 * ImageView or passes it to a weakly held listener, and the crop variant trims file bitmaps to a
 * ratio.
 */
package uk.co.braratra.android.library.imageloader;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ImageView;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import nz.co.meldavia.android.deprecated.JSAImageLoader;
import nz.co.meldavia.android.util.JSABitmapUtil;
import nz.co.meldavia.android.util.JSAImageUtil;

import uk.co.braratra.android.library.SDIConstants;

/**
 * - keeps a pool of at most MAX_THREAD_COUNT loader threads
 * - threads get alternated as they are added, each one preferring queue items of a given entity type
 * - a thread with the no priority entity type simply takes the next item on the queue
 */
public class SDIImageLoader extends JSAImageLoader<SDIDownloadImageJob.JobItem, SDIDownloadImageJob.Result> {
    // --------------------------------------------------
    // Constants
    // --------------------------------------------------

    private static final int MAX_THREAD_COUNT = 4;
    /**
     * Sentinel entity type for a worker with no preference; it is compared against thread settings
     * only, never against job items.
     */
    private static final int ENTITY_TYPE_NO_PRIORITY = -1;

    // --------------------------------------------------
    // Constructor / Destructor
    // --------------------------------------------------
    public SDIImageLoader(Context context) {
        // The job class passed up tells the base loader which SDIDownloadImageJob type to run; the
        // thread cap must be set before any image is queued.
        super(context, SDIDownloadImageJob.class);
        setMaxThreadCount(MAX_THREAD_COUNT);
    }

    // --------------------------------------------------
    // Public Methods
    // --------------------------------------------------
    /**
     * display image in the given image view
     */
    @Deprecated
    public boolean displayImage(String url, ImageView imageView, long mediaId, int releaseType, int imageSizePx, int entityType) {
        // A null url becomes null urls while the size array still has one element, which passes
        // the length check because that check is skipped when urls is null.
        return displayImage(url != null ? new String[]{url} : null, imageView, mediaId, releaseType, new int[]{imageSizePx}, entityType);
    }

    /**
     * display image in the given image view
     */
    @Deprecated
    public boolean displayImage(String[] urls, ImageView imageView, long mediaId, int releaseType, int[] imageSizesPx, int entityType) {
        // The handler gets no listener, so its setBitmap casts the bind object to ImageView and
        // sets the bitmap directly; false is passed for isHandleIncomplete on this path.
        return displayImageInner(urls, imageView, mediaId, releaseType, imageSizesPx, entityType, new ImageLoadHandler(mContext, null), false);
    }

    /**
     * display image in a custom handler
     */
    @Deprecated
    public boolean displayImage(String url, Object bindObject, long mediaId, int releaseType, int imageSizePx, int entityType, OnImageLoadCompleteHandler onLoadCompleteHandler) {
        return displayImage(url != null ? new String[] {url} : null, bindObject, mediaId, releaseType, new int[]{imageSizePx}, entityType, onLoadCompleteHandler);
    }

    /**
     * display image in a custom handler
     */
    @Deprecated
    public boolean displayImage(String[] urls, Object bindObject, long mediaId, int releaseType, int[] imageSizesPx, int entityType, OnImageLoadCompleteHandler onLoadCompleteHandler) {
        return displayImageInner(urls, bindObject, mediaId, releaseType, imageSizesPx, entityType, new ImageLoadHandler(mContext, onLoadCompleteHandler), false);
    }

    /**
     * load cropped image in a custom handler
     */
    @Deprecated
    public boolean displayImageCropped(String url, ImageView imageView, long mediaId, int releaseType, int imageSizePx, int entityType, float ratio, OnImageLoadCompleteHandler onLoadCompleteHandler) {
        // The ratio goes both to the handler, which crops the decoded bitmap, and to the job item
        // built below.
        final CropImageLoadHandler cropImageLoadHandler = new CropImageLoadHandler(mContext, onLoadCompleteHandler, ratio);
        return displayCroppedImageInner(url != null ? new String[] {url} : null, imageView, mediaId, releaseType, new int[]{imageSizePx}, entityType, cropImageLoadHandler, false, ratio);
    }

    /**
     * Only the overloads that take a caller-supplied handler pass true for isHandleIncomplete;
     * every other overload passes false.
     */
    @Deprecated
    public boolean displayImage(String url, Object bindObject, long mediaId, int releaseType, int imageSizePx, int entityType, JSAImageLoader.ImageLoadHandler<SDIDownloadImageJob.JobItem, SDIDownloadImageJob.Result> handler) {
        if (handler == null) throw new IllegalArgumentException();
        return displayImage(url != null ? new String[] {url} : null, bindObject, mediaId, releaseType, new int[]{imageSizePx}, entityType, handler);
    }

    @Deprecated
    public boolean displayImage(String[] urls, Object bindObject, long mediaId, int releaseType, int[] imageSizesPx, int entityType, JSAImageLoader.ImageLoadHandler<SDIDownloadImageJob.JobItem, SDIDownloadImageJob.Result> handler) {
        if (handler == null) throw new IllegalArgumentException();
        return displayImageInner(urls, bindObject, mediaId, releaseType, imageSizesPx, entityType, handler, true);
    }

    // --------------------------------------------------
    // Private Methods
    // --------------------------------------------------
    @Deprecated
    private boolean displayImageInner(String[] urls, Object bindObject, long mediaId, int releaseType, int[] imageSizesPx, int entityType, JSAImageLoader.ImageLoadHandler<SDIDownloadImageJob.JobItem, SDIDownloadImageJob.Result> handler, boolean isHandleIncomplete) {
        final SDIDownloadImageJob.JobItem jobItem = getJobItemForParameters(urls, bindObject, mediaId, releaseType, imageSizesPx, entityType, handler, isHandleIncomplete);
        return loadImage(jobItem, bindObject, handler, isHandleIncomplete);
    }

    /**
     * Same as displayImageInner except that the ratio is stored in the job item instead of the
     * default 1.0f.
     */
    @Deprecated
    private boolean displayCroppedImageInner(String[] urls, Object bindObject, long mediaId, int releaseType, int[] imageSizesPx, int entityType, JSAImageLoader.ImageLoadHandler<SDIDownloadImageJob.JobItem, SDIDownloadImageJob.Result> handler, boolean isHandleIncomplete, float ratio) {
        final SDIDownloadImageJob.JobItem jobItem = getJobItemForParameters(urls, bindObject, mediaId, releaseType, imageSizesPx, entityType, handler, isHandleIncomplete, ratio);
        return loadImage(jobItem, bindObject, handler, isHandleIncomplete);
    }

    /**
     * Non-cropped jobs get a ratio of 1.0f.
     */
    private SDIDownloadImageJob.JobItem getJobItemForParameters(String[] urls, Object bindObject, long mediaId, int releaseType, int[] imageSizesPx, int entityType, JSAImageLoader.ImageLoadHandler<SDIDownloadImageJob.JobItem, SDIDownloadImageJob.Result> handler, boolean isHandleIncomplete) {
        return getJobItemForParameters(urls, bindObject, mediaId, releaseType, imageSizesPx, entityType, handler, isHandleIncomplete, 1.0f);
    }

    private SDIDownloadImageJob.JobItem getJobItemForParameters(String[] urls, Object bindObject, long mediaId, int releaseType, int[] imageSizesPx, int entityType, JSAImageLoader.ImageLoadHandler<SDIDownloadImageJob.JobItem, SDIDownloadImageJob.Result> handler, boolean isHandleIncomplete, float ratio) {
        // The checks run in order: the artist url filter first, then empty urls become null, then
        // the sizes must be present, then the lengths must match. For example, two urls with one
        // size throws, but null urls with one size is accepted and carries null urls into the job
        // item.
        if (handler == null) throw new IllegalArgumentException();

        // for entity type 2, a url that isn't a .jpg is not loaded
        if (entityType == SDIConstants.ENTITY_TYPE_ARTIST && urls != null && urls.length > 0 && !urls[0].contains(".jpg")) {
            urls = null;
        }

        // if user didn't provide a url, set null so we know not to load it
        if (urls != null && urls.length == 0) {
            urls = null;
        }

        // must specify at least one image size
        if (imageSizesPx == null || imageSizesPx.length == 0) {
            throw new IllegalArgumentException();
        }

        // if an array of urls is provided, must be the same length as image sizes
        if (urls != null && urls.length != imageSizesPx.length) {
            throw new IllegalArgumentException();
        }

        return new SDIDownloadImageJob.JobItem(urls, mediaId, releaseType, imageSizesPx, entityType, ratio);
    }

    /**
     * Clears the base loader's state, then the on-disk files kept by SDIFileCacheUtil.
     */
    public void clearCache(Context context) {
        super.clear();
        SDIFileCacheUtil.clear(context);
    }

    @Override
    protected ImageLoaderThread newThread() {
        // The current pool size picks the role of the thread being added. With MAX_THREAD_COUNT of
        // 4, sizes 0, 1, 2 and 3 give no priority, ENTITY_TYPE_ARTIST, ENTITY_TYPE_RELEASE and no
        // priority again.
        if (mThreads.size() % 3 == 0) {
            // 1: no priority
            return new PrioritisedImageLoaderThread(ENTITY_TYPE_NO_PRIORITY);
        } else if (mThreads.size() % 3 == 1) {
            // 2: prefers entity type 2
            return new PrioritisedImageLoaderThread(SDIConstants.ENTITY_TYPE_ARTIST);
        } else {
            // 3: prefers entity type 1
            return new PrioritisedImageLoaderThread(SDIConstants.ENTITY_TYPE_RELEASE);
        }
    }

    /**
     * picks the next queue item for the given thread, preferring the thread's entity type
     */
    @Override
    protected synchronized QueueItem<SDIDownloadImageJob.JobItem, SDIDownloadImageJob.Result> getItemFromQueueToLoad(ImageLoaderThread thread) {
        // Synchronized on the loader, so the queue cannot change between this size check and the
        // scan; the nested synchronized call re-enters the same lock.
        if (mItemQueue.size() == 0) return null;

        // The cast holds because newThread only creates PrioritisedImageLoaderThread instances.
        final PrioritisedImageLoaderThread t = (PrioritisedImageLoaderThread)thread;

        // if this thread doesn't have a priority or if there is no priority item, just return the next one on the queue
        if (t.mEntityType == ENTITY_TYPE_NO_PRIORITY) {
            return mItemQueue.peek();
        }

        // A thread with a preference scans the whole queue first, so a matching item deep in the
        // queue is taken ahead of an older head item of another type.
        final QueueItem<SDIDownloadImageJob.JobItem, SDIDownloadImageJob.Result> priorityItem = getItemFromQueueWithEntityType(t.mEntityType);

        // either get the priority item or the next item
        if (priorityItem != null) {
            return priorityItem;
        }

        return mItemQueue.peek();
    }

    /**
     * fetches the next item from the queue that matches entity type
     */
    protected synchronized QueueItem<SDIDownloadImageJob.JobItem, SDIDownloadImageJob.Result> getItemFromQueueWithEntityType(int entityType) {
        // The scan runs from the head, so the oldest matching item wins. For example, a queue of
        // release, artist, artist searched for ENTITY_TYPE_ARTIST returns the item at index 1;
        // with no match the result stays null.
        QueueItem<SDIDownloadImageJob.JobItem, SDIDownloadImageJob.Result> result = null;

        // search the queue for the first item that matches the entity type
        for (int n = 0; n < mItemQueue.size(); n++) {
            QueueItem<SDIDownloadImageJob.JobItem, SDIDownloadImageJob.Result> w = mItemQueue.get(n);
            if (w.getJobItem().mEntityType == entityType) {
                result = w;
                break;
            }
        }

        return result;
    }

    // --------------------------------------------------
    // Auxilary Classes
    // --------------------------------------------------
    protected class PrioritisedImageLoaderThread extends ImageLoaderThread {
        /**
         * Fixed when the thread is created and read by getItemFromQueueToLoad on every pick.
         */
        protected int mEntityType;
        protected PrioritisedImageLoaderThread(int entityType) {
            mEntityType = entityType;
        }
    }

    /**
     * Listener receiving the decoded bitmap together with its job item, bind object and whether it
     * came from the cache.
     */
    public static interface OnImageLoadCompleteHandler {
        void onImageLoadComplete(SDIDownloadImageJob.JobItem jobItem, Object bindObject, Bitmap bitmap, boolean isFromCache);
    }

    /**
     * Converts a finished download result into a Bitmap and delivers it. Delivery depends on how
     * it was built: with no listener it writes to an ImageView, and with a listener it calls it
     * only while the listener is still reachable.
     */
    public static class ImageLoadHandler implements JSAImageLoader.ImageLoadHandler<SDIDownloadImageJob.JobItem, SDIDownloadImageJob.Result> {
        /**
         * Held weakly so a pending load does not keep the listener alive; it stays null when no
         * listener was given.
         */
        private WeakReference<OnImageLoadCompleteHandler> mOnLoadCompleteHandler;
        private final Context mContext;

        public ImageLoadHandler(Context context, OnImageLoadCompleteHandler handler) {
            if (handler != null) {
                mOnLoadCompleteHandler = new WeakReference<OnImageLoadCompleteHandler>(handler);
            }
            mContext = context;
        }
        /**
         * A File result is preferred over a Uri; a null result, or one with neither set, yields a
         * null bitmap.
         */
        @Override
        public Bitmap getBitmap(SDIDownloadImageJob.JobItem jobItem, Object bindObject, SDIDownloadImageJob.Result resultObject) throws Exception {
            Bitmap result = null;

            if (resultObject == null) {
                result = null;
            } else if (resultObject.getFile() != null) {
                result = getBitmap(jobItem, bindObject, resultObject.getFile());
            } else if (resultObject.getUri() != null) {
                result = getBitmap(jobItem, bindObject, resultObject.getUri());
            }

            return result;
        }

        /**
         * Sample size 1 decodes the file at full resolution.
         */
        protected Bitmap getBitmap(SDIDownloadImageJob.JobItem jobItem, Object bindObject, File file) throws Exception {
            return JSAImageUtil.loadImageFileWithException(file, 1);
        }

        protected Bitmap getBitmap(SDIDownloadImageJob.JobItem jobItem, Object bindObject, Uri uri) throws Exception {
            final ContentResolver resolver = mContext.getContentResolver();
            InputStream boundsInput = null;
            InputStream input = null;

            // The uri is opened twice because the first stream is consumed by the bounds decode;
            // both streams are closed in the finally block even if decoding throws.
            try {
                // get bitmap bounds
                BitmapFactory.Options options = new BitmapFactory.Options();
                boundsInput = resolver.openInputStream(uri);
                // Only outWidth and outHeight from this decode are used; the bitmap it returns is
                // discarded.
                BitmapFactory.decodeStream(boundsInput, null, options);

                // simulate loop dividing dimensions by power of 2s
                int width = options.outWidth;
                int height = options.outHeight;
                int size = 1;
                // Halves both sides while each half still reaches the first requested size, so the
                // result never falls below it. For example, a 2000x1500 image with target 400 goes
                // to 1000x750 (size 2), then stops because 375 is under 400, so it decodes at
                // inSampleSize 2.
                while (width / 2 >= jobItem.mImageSizes[0] && height / 2 >= jobItem.mImageSizes[0]) {
                    width /= 2;
                    height /= 2;
                    size *= 2;
                }

                options = new BitmapFactory.Options();
                options.inSampleSize = size;
                // RGB_565 stores 2 bytes per pixel instead of the 4 of ARGB_8888, at the cost of
                // the alpha channel.
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                input = resolver.openInputStream(uri);
                return BitmapFactory.decodeStream(input, null, options);
            } finally {
                if (boundsInput != null) boundsInput.close();
                if (input != null) input.close();
            }
        }

        /**
         * Three cases: no listener was given, so the bind object must be an ImageView; the
         * listener is alive and is called; or the listener was collected and the bitmap is
         * dropped.
         */
        @Override
        public void setBitmap(SDIDownloadImageJob.JobItem jobItem, Object bindObject, Bitmap bitmap, boolean isFromCache) {
            final OnImageLoadCompleteHandler onLoadCompleteHandler = mOnLoadCompleteHandler != null ? mOnLoadCompleteHandler.get() : null;

            if (mOnLoadCompleteHandler == null) {
                ((ImageView)bindObject).setImageBitmap(bitmap);
            } else if (onLoadCompleteHandler != null) {
                onLoadCompleteHandler.onImageLoadComplete(jobItem, bindObject, bitmap, isFromCache);
            }
        }
    }

    /**
     * Only the File path is overridden, so bitmaps decoded from a content Uri are delivered
     * uncropped.
     */
    private static final class CropImageLoadHandler extends ImageLoadHandler {
        private final float mRatio;
        private CropImageLoadHandler(Context context, OnImageLoadCompleteHandler handler, float ratio) {
            super(context, handler);
            mRatio = ratio;
        }

        @Override
        protected Bitmap getBitmap(SDIDownloadImageJob.JobItem jobItem, Object bindObject, File file) throws Exception {
            // The full-size bitmap is decoded first, then cropped to mRatio by JSABitmapUtil.
            final Bitmap origBitmap = super.getBitmap(jobItem, bindObject, file);
            return JSABitmapUtil.cropBitmapToRatio(origBitmap, mRatio, 48);
        }
    }
}
