/*
 * Loads bitmaps for bind objects (views, rows) on daemon worker threads. loadImage records the
 * latest job item wanted by each bind object and answers from an LRU memory cache when it can.
 * Otherwise it queues a QueueItem, replacing any earlier one for that bind object, starts a thread
 * if below the limit, and wakes the waiting threads. Each thread takes an item, runs the job with
 * the item in its bundle, turns the result into a bitmap through the handler, caches it, and posts
 * it to the UI thread. There the bitmap is set only if the bind object still wants that item. All
 * shared state is guarded by the loader's monitor.
 */
package nz.co.meldavia.android.deprecated;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.LruCache;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.util.JSALogUtil;

/**
 * Loads images in the background and hands them to the object they are bound to (a view, a row...). Each request
 * (a job item {@code J}) runs the loader's {@link JSABackgroundJob} with the item under the key {@code "item"} of
 * its bundle; an {@link ImageLoadHandler} turns the job's result {@code R} into a bitmap on the loading thread and
 * sets it on the UI thread, if the bind object still waits for that item (a later request for the same bind object
 * replaces an earlier one). Bitmaps are also kept in a small memory cache, from which a request is answered at once.
 */
@Deprecated
public abstract class JSAImageLoader<J extends Serializable, R> {

    private static final String EXTRA_ITEM = "item";
    /**
     * LruCache counts each entry as 1 unless sizeOf is overridden, so this keeps 32 bitmaps.
     */
    private static final int MEMORY_CACHE_SIZE = 32;

    protected final Context mContext;
    protected final Class<? extends JSABackgroundJob> mJobClass;
    protected final LinkedList<QueueItem<J, R>> mItemQueue = new LinkedList<>();
    protected final List<ImageLoaderThread> mThreads = new ArrayList<>();

    private final Handler mUiThreadHandler = new Handler(Looper.getMainLooper());
    /**
     * Weak keys let bind objects such as views be collected. Each maps to the job item it last
     * asked for.
     */
    private final Map<Object, J> mBoundItems = new WeakHashMap<>();
    private final LruCache<J, Bitmap> mMemoryCache = new LruCache<>(MEMORY_CACHE_SIZE);
    private int mMaxThreadCount = 1;

    protected JSAImageLoader(Context context, Class<? extends JSABackgroundJob> jobClass) {
        mContext = context.getApplicationContext();
        mJobClass = jobClass;
    }

    protected void setMaxThreadCount(int maxThreadCount) {
        mMaxThreadCount = maxThreadCount;
    }

    /**
     * Requests the image of the job item for the bind object.
     *
     * @param isHandleIncomplete whether the handler is also given a load that yields no bitmap (as null)
     * @return whether the image was set at once, from the memory cache
     */
    protected synchronized boolean loadImage(J jobItem, Object bindObject, ImageLoadHandler<J, R> handler, boolean isHandleIncomplete) {
        // Recorded before the cache check, so a load still running for an older item will not
        // overwrite a cached hit.
        mBoundItems.put(bindObject, jobItem);
        final Bitmap cached = mMemoryCache.get(jobItem);
        if (cached != null) {
            // A cache hit is set on the caller's thread, while this lock is held, with isFromCache
            // set to true.
            handler.setBitmap(jobItem, bindObject, cached, true);
            return true;
        }
        // Walks backwards so that removing an entry does not shift the indices still to be
        // visited.
        for (int i = mItemQueue.size() - 1; i >= 0; i--) {
            if (mItemQueue.get(i).mBindObject == bindObject) {
                mItemQueue.remove(i);
            }
        }
        mItemQueue.add(new QueueItem<>(jobItem, bindObject, handler, isHandleIncomplete));
        // Threads are started lazily, one per request, until the count reaches mMaxThreadCount,
        // and are never removed from the list.
        if (mThreads.size() < mMaxThreadCount) {
            final ImageLoaderThread thread = newThread();
            mThreads.add(thread);
            thread.start();
        }
        // Wakes threads blocked in takeItemFromQueue's wait.
        notifyAll();
        return false;
    }

    /**
     * Drops the queued requests and the cached bitmaps.
     */
    public synchronized void clear() {
        mItemQueue.clear();
        mBoundItems.clear();
        mMemoryCache.evictAll();
    }

    protected ImageLoaderThread newThread() {
        return new ImageLoaderThread();
    }

    /**
     * @return the next queued item for the thread to load (left in the queue), or null if there is none
     */
    protected synchronized QueueItem<J, R> getItemFromQueueToLoad(ImageLoaderThread thread) {
        // The head of the queue is taken, so requests load first in, first out. Subclasses may
        // choose per thread.
        return mItemQueue.peek();
    }

    private synchronized QueueItem<J, R> takeItemFromQueue(ImageLoaderThread thread) throws InterruptedException {
        QueueItem<J, R> item;
        // Loops because wait can return with the queue still empty. wait releases the lock, so
        // loadImage can add items meanwhile.
        while ((item = getItemFromQueueToLoad(thread)) == null) {
            wait();
        }
        // QueueItem does not override equals, so this removes exactly the peeked instance.
        mItemQueue.remove(item);
        return item;
    }

    @SuppressWarnings("unchecked")
    private void load(final QueueItem<J, R> item) {
        Bitmap bitmap = null;
        try {
            // Creates a new job instance for every load through newInstance, which needs an
            // accessible no-argument constructor.
            final JSABackgroundJob<R> job = (JSABackgroundJob<R>) mJobClass.newInstance();
            final Bundle bundle = new Bundle();
            bundle.putSerializable(EXTRA_ITEM, item.mJobItem);
            final R result = JSABackgroundJob.Helper.execute(job, mContext, bundle, mUiThreadHandler, null);
            bitmap = item.mHandler.getBitmap(item.mJobItem, item.mBindObject, result);
        }
        catch (Exception e) {
            JSALogUtil.e("error loading image: " + item.mJobItem, e, JSAImageLoader.class);
        }
        // A missing bitmap is dropped unless the request asked for incomplete loads. In that case
        // the handler gets null.
        if (bitmap == null && !item.mIsHandleIncomplete) {
            return;
        }
        final Bitmap loaded = bitmap;
        if (loaded != null) {
            // The cache is also used by loadImage and clear, so it is written under the same lock.
            synchronized (this) {
                mMemoryCache.put(item.mJobItem, loaded);
            }
        }
        mUiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (JSAImageLoader.this) {
                    // Checked on the UI thread, so a newer request for the same bind object wins.
                    // Example: a recycled view asked for item B after A, so A's bitmap is dropped.
                    if (!item.mJobItem.equals(mBoundItems.get(item.mBindObject))) {
                        return;
                    }
                    mBoundItems.remove(item.mBindObject);
                }
                // Called outside the lock, so the handler's code does not hold up loadImage on
                // other threads.
                item.mHandler.setBitmap(item.mJobItem, item.mBindObject, loaded, false);
            }
        });
    }

    /**
     * A thread that loads queued items one after the other.
     */
    protected class ImageLoaderThread extends Thread {

        protected ImageLoaderThread() {
            super("JSAImageLoader");
            // A daemon thread does not keep the process alive when only loader threads remain.
            setDaemon(true);
        }

        @Override
        public void run() {
            try {
                // The loop ends when the thread is interrupted. An interrupt during wait arrives
                // as InterruptedException.
                while (!isInterrupted()) {
                    load(takeItemFromQueue(this));
                }
            }
            catch (InterruptedException e) {
                // thread ends
            }
        }
    }

    public static class QueueItem<J, R> {
        private final J mJobItem;
        private final Object mBindObject;
        private final ImageLoadHandler<J, R> mHandler;
        private final boolean mIsHandleIncomplete;

        protected QueueItem(J jobItem, Object bindObject, ImageLoadHandler<J, R> handler, boolean isHandleIncomplete) {
            mJobItem = jobItem;
            mBindObject = bindObject;
            mHandler = handler;
            mIsHandleIncomplete = isHandleIncomplete;
        }

        public J getJobItem() {
            return mJobItem;
        }
    }

    public interface ImageLoadHandler<J, R> {
        /**
         * Called on a loading thread.
         *
         * @return the bitmap of the job's result, or null
         */
        Bitmap getBitmap(J jobItem, Object bindObject, R result) throws Exception;

        /**
         * Called on the UI thread.
         */
        void setBitmap(J jobItem, Object bindObject, Bitmap bitmap, boolean isFromCache);
    }
}
