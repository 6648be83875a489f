/*
 * Loads an album cover bitmap on a background thread by blocking on a binary lock until Volley's
 * image loader answers or a timeout passes. buildBundle packs the item and minimum stripe size,
 * and the instance execute unpacks them and hands them, with the injected ImageLoader, to the
 * static execute. That method first asks the loader on the main thread whether the 800-pixel cover
 * is cached, and picks 800 if it is, or otherwise a size derived from the larger requested
 * dimension. It then starts the load and waits up to five seconds for the listener to release the
 * lock.
 */
package uk.co.braratra.android.library.eo.server.job;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImagePackage;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSAThreadUtil;

import uk.co.braratra.android.library.download.SDICoverHelper;
import uk.co.braratra.android.library.imageloader.SDIVolleyImageLoaderUtil;
import uk.co.braratra.android.library.ui.helper.SDIPlayableItem;

public class SDIGetAlbumArtImageJob extends JSABackgroundJob.SimpleBackgroundJob<Bitmap> {

    @Override
    public Bitmap handleException(Context context, Bundle parameters, Exception exception, Handler callbackHandler, JSAStoppableProcess stoppableProcess) {
        // Any exception thrown by execute yields a null bitmap, the same result as a load that
        // times out.
        return null;
    }

    @Inject
    ImageLoader mImageLoader;

    private static final String PLAYABLE_ITEM = "item";
    private static final String MIN_WIDTH = "min_width";
    private static final String MIN_HEIGHT = "min_height";

    public static Bundle buildBundle(SDIPlayableItem item, int stripeMinWidth, int stripeMinHeight) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(PLAYABLE_ITEM, item);
        bundle.putInt(MIN_WIDTH, stripeMinWidth);
        bundle.putInt(MIN_HEIGHT, stripeMinHeight);
        return bundle;
    }

    @Override
    public Bitmap execute(Context context, Bundle parameters, Handler callbackHandler, JSAStoppableProcess stoppableProcess) throws Exception {
        // Keys must match those written by buildBundle; a missing int reads back as 0.
        SDIPlayableItem item = parameters.getParcelable(PLAYABLE_ITEM);
        int stripeMinWidth = parameters.getInt(MIN_WIDTH);
        int stripeMinHeight = parameters.getInt(MIN_HEIGHT);
        return execute(context, mImageLoader, item, stripeMinWidth, stripeMinHeight);
    }

    public static Bitmap execute(final Context context, final ImageLoader imageLoader, final SDIPlayableItem item, int stripeMinWidth, int stripeMinHeight) {
        // Starts as the requested width and becomes the size passed to the loader; it is replaced
        // below whenever the item has a cover URL.
        int qualityConfig = stripeMinWidth;
        final JSAThreadUtil.BinaryLock lock = new JSAThreadUtil.BinaryLock();

        final String originalUrl = item.getCoverUrl(800);

        // if we can populate immediately because of the cache
        if (originalUrl != null) {
            // Taken before posting, so the wait below blocks until the posted cache check unlocks
            // it.
            lock.lock();

            final AtomicBoolean mIsCached = new AtomicBoolean();

            // isCached is queried on the main thread, and the AtomicBoolean carries the answer
            // back to this thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mIsCached.set(imageLoader.isCached(SDICoverHelper.swapSizedImageUrlSize(originalUrl, 800),
                                    800, 800));
                    lock.unlock();
                }
            });

            try {
                // If the main thread has not answered within one second, mIsCached stays false and
                // the non-cached size is used.
                lock.waitOnLock(1000);
            } catch (InterruptedException e) { }

            if (mIsCached.get()) {
                qualityConfig = 800;
                stripeMinHeight = 800;
            } else {
                // Example: width 300 and height 200 give getReleaseImageSize(300), and that one
                // size is then used for both dimensions.
                qualityConfig = SDICoverHelper.getReleaseImageSize(Math.max(stripeMinHeight, stripeMinWidth));
                stripeMinHeight = qualityConfig;
            }
        }

        // ...otherwise we need to get it via volley
        final ImageLoader.ImageListener imageListener = new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                // An immediate response without a bitmap is a cache miss, so the lock is held
                // until the network response arrives; a bitmap or any later response releases it.
                if (response.getBitmap() != null || !isImmediate) {
                    if (lock.isLocked()) {
                        lock.unlock();
                    }
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                if (lock.isLocked()) {
                    lock.unlock();
                }
            }
        };

        // Locked again because the cache check above already released the lock; without this,
        // waitOnLock would return at once.
        lock.lock();

        // create NetworkImagePackage to pass through to Volley
        final NetworkImagePackage networkImagePackage = new NetworkImagePackage(context);

        SDIVolleyImageLoaderUtil.loadReleaseImage(networkImagePackage, imageListener,
                item, qualityConfig, stripeMinHeight);

        try {
            // The wait is capped at five seconds; after a timeout or an error the package may hold
            // no bitmap, and null is returned.
            lock.waitOnLock(5000L);
        } catch (InterruptedException e) { }
        return networkImagePackage.getBitmap() != null ? networkImagePackage.getBitmap() : null;
    }

    public static void runOnUiThread(Runnable runnable) {
        final Thread uiThread = Looper.getMainLooper().getThread();
        // On the main thread the runnable runs inline, so the cache check finishes before
        // waitOnLock is reached instead of depending on a post that cannot run while that thread
        // is blocked.
        if(Thread.currentThread() != uiThread) {
            new Handler(Looper.getMainLooper()).post(runnable);
        } else {
            runnable.run();
        }
    }

}
