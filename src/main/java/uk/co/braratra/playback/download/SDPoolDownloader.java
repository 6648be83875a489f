/*
 * Runs downloads on a pool of worker threads while one central message thread decides which items
 * should be running and delivers the listener callbacks. The public methods such as wake, sleep,
 * terminate and setMaxConcurrentDownloadCount change shared flags under this object's lock and
 * post updateWorkers to the central thread. updateWorkers asks the provider for up to the allowed
 * number of items, cancels progress items no longer wanted and submits a WorkerCallable for each
 * new one. Each worker reads its item's source through a file-backed stream, posts progress and
 * its ending back to the central thread and, unless cancelled, posts another update so the next
 * item can start. The set of progress items is changed only on the central thread and is copied
 * under the lock by getDownloadingItems.
 */
package uk.co.braratra.playback.download;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import uk.co.braratra.playback.encryption.SDCipherProvider;
import uk.co.braratra.playback.logger.SDLogger;
import uk.co.braratra.playback.stream.inputstream.SDPositionInputStream;
import uk.co.braratra.playback.stream.sizeinputstream.SDFileBackedInputStream;
import uk.co.braratra.playback.stream.sizeinputstream.SDSizeInputStream;
import uk.co.braratra.playback.thread.SDMessageThread;
import uk.co.braratra.playback.thread.SDMessageThreadProvider;
import uk.co.braratra.playback.thread.SDPlainMessageThread;
import uk.co.braratra.utils.SUArrayUtil;

/**
 * A downloader that uses a thread pool to allow all downloads to happen concurrently.
 * <p/>
 * This class is thread safe.
 */
public class SDPoolDownloader<I extends SDDownloader.Item<S>, S extends SDSizeInputStream> implements SDDownloader<I, S> {

    private static final boolean DEBUG = false;
    private static final String TAG = "SDPoolDownloader";

    /**
     * Supplies the logger that records worker failures.
     */
    public static interface Dependencies {
        public SDLogger getLogger();
    }

    /**
     * Decides which items should be downloading; the constructor also registers it as the first
     * listener.
     */
    private final SDDownloader.Provider<I, S> mProvider;
    /**
     * Elements use identity equality, so lookups by item go through the item's own equals; every
     * add and remove happens on the central thread, under the lock so getDownloadingItems can copy
     * it.
     */
    private final Set<PoolProgressItem> mProgressItems = new HashSet<PoolProgressItem>();
    private final SDMessageThread mCentralThread;
    private final ThreadPoolExecutor mWorkerThreadPool;
    private final SDLogger mLogger;
    /**
     * Read when updateWorkers runs; a value of 0, or a sleeping or terminated downloader, stops
     * every running download.
     */
    private volatile int mMaxConcurrentDownloadCount = 2;
    private volatile boolean mSleeping;
    private volatile boolean mTerminated;
    /**
     * Changed only under the lock; updateWorkers copies it so callbacks run over a snapshot that
     * later add or remove calls do not affect.
     */
    private volatile Set<SDDownloader.Listener<? super I, ? super S>> mListeners = new HashSet<SDDownloader.Listener<? super I, ? super S>>();

    /**
     * Constructs a new {@link uk.co.braratra.playback.download.SDPoolDownloader}.
     */
    public SDPoolDownloader(SDDownloader.Provider<I, S> provider, SDMessageThreadProvider centralThreadProvider, Dependencies dependencies) {
        mProvider = provider;
        mListeners.add(provider);
        mCentralThread = centralThreadProvider.newMessageThread("SDPoolDownload.MainThread");
        // No core threads and a SynchronousQueue: each submitted download gets an idle thread or a
        // new one, with no waiting queue and no limit beyond the count updateWorkers enforces;
        // idle threads exit after 60 seconds.
        mWorkerThreadPool = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
        mLogger = dependencies.getLogger();
        // Started at construction so that updates posted by the public methods can run.
        mCentralThread.start();
    }

    /**
     * Constructs a new {@link uk.co.braratra.playback.download.SDPoolDownloader} that uses a {@link uk.co.braratra.playback.thread.SDPlainMessageThread} as its main thread.
     */
    public SDPoolDownloader(SDDownloader.Provider<I, S> provider, Dependencies dependencies) {
        // Each downloader gets its own plain message thread, named by the loop name passed in.
        this(provider, new SDMessageThreadProvider() {
            @Override
            public SDMessageThread newMessageThread(String loopName) {
                return new SDPlainMessageThread(loopName);
            }
        }, dependencies);
    }

    @Override
    public void addListener(SDDownloader.Listener<? super I, ? super S> listener) {
        // A worker already running keeps the listener snapshot taken when it was submitted, so a
        // listener added now only sees its stop and progress events for downloads started later.
        synchronized (this) {
            mListeners.add(listener);
        }
    }

    @Override
    public void removeListener(SDDownloader.Listener<? super I, ? super S> listener) {
        synchronized (this) {
            mListeners.remove(listener);
        }
    }

    @Override
    public boolean wake() {
        // Returns false only after terminate; otherwise an update is posted even if the downloader
        // was already awake, which also makes the provider be asked again.
        synchronized (this) {
            if (mTerminated) {
                return false;
            }
            mSleeping = false;
        }
        scheduleWorkerUpdate();
        return true;
    }

    @Override
    public boolean sleep() {
        synchronized (this) {
            if (mTerminated) {
                return false;
            }
            // Already sleeping, so nothing new to stop and no update is posted.
            if (mSleeping) {
                return true;
            }
            mSleeping = true;
        }
        scheduleWorkerUpdate();
        return true;
    }

    @Override
    public void terminate() {
        synchronized (this) {
            if (mTerminated) {
                return;
            }
            // Set once; the posted update then stops every item, quits the central thread and
            // shuts down the pool.
            mTerminated = true;
        }
        scheduleWorkerUpdate();
    }

    @Override
    public Set<? extends SDDownloader.ProgressItem<I, S>> getDownloadingItems() {
        synchronized (this) {
            // A copy, so callers can iterate while the central thread changes the live set.
            return new HashSet<SDDownloader.ProgressItem<I, S>>(mProgressItems);
        }
    }

    @Override
    public int getMaxConcurrentDownloadCount() {
        return mMaxConcurrentDownloadCount;
    }

    @Override
    public void setMaxConcurrentDownloadCount(int maxConcurrentDownloadCount) {
        // Zero is accepted and stops all downloads at the next update; only negative values are
        // rejected.
        if (maxConcurrentDownloadCount < 0) {
            throw new IllegalArgumentException("invalid count: " + maxConcurrentDownloadCount);
        }
        // Setting the current value again posts no update.
        if (maxConcurrentDownloadCount == mMaxConcurrentDownloadCount) {
            return;
        }
        mMaxConcurrentDownloadCount = maxConcurrentDownloadCount;
        scheduleWorkerUpdate();
    }

    private void scheduleWorkerUpdate() {
        mCentralThread.post(new Runnable() {
            @Override
            public void run() {
                updateWorkers();
            }
        });
    }

    private void updateWorkers() {
        // The set of progress items is read below without the lock, which holds because only this
        // thread changes it.
        assertCentralThread();

        final boolean sleeping;
        final boolean terminated;
        final Set<SDDownloader.Listener<? super I, ? super S>> listeners;
        final Set<PoolProgressItem> stoppedItems;
        final Set<PoolProgressItem> startedItems;
        final int concurrentDownloadCount;
        // Flags and listeners are copied under the lock so the provider and the listeners are
        // called without holding it.
        synchronized (this) {
            sleeping = mSleeping;
            terminated = mTerminated;
            listeners = new HashSet<SDDownloader.Listener<? super I, ? super S>>(mListeners);

            if (sleeping || terminated) {
                concurrentDownloadCount = 0;
            } else {
                concurrentDownloadCount = mMaxConcurrentDownloadCount;
            }
        }
        List<? extends I> items;
        // With a count of 0 the provider is not asked at all and every running item falls into the
        // stop set.
        if (concurrentDownloadCount == 0) {
            items = new ArrayList<I>(); // optimisation
        } else {
            items = new ArrayList<I>(mProvider.getDownloadableItems(concurrentDownloadCount));
        }
        // only the first items up to the allowed count are downloaded
        if (items.size() > concurrentDownloadCount) {
            // For example a count of 2 and a provider list of a, b and c keeps a and b.
            items = items.subList(0, concurrentDownloadCount);
        }

        final Set<I> existingItems = SUArrayUtil.mapSet(mProgressItems, new SUArrayUtil.MapFunction<PoolProgressItem, I>() {
            @Override
            public I map(PoolProgressItem input) {
                return input.mItem;
            }
        });

        // Comparison uses Item's equals and hashCode: with a and b running and b and c wanted, a
        // is stopped, c is started and b's download continues untouched.
        final Set<I> itemsToStop = new HashSet<I>(existingItems);
        itemsToStop.removeAll(items);

        final Set<I> itemsToStart = new HashSet<I>(items);
        itemsToStart.removeAll(existingItems);

        synchronized (this) {
            stoppedItems = new HashSet<PoolProgressItem>(itemsToStop.size());
            for (final I item : itemsToStop) {
                final PoolProgressItem progressItem = SUArrayUtil.find(mProgressItems, new SUArrayUtil.FindFunction<PoolProgressItem>() {
                    @Override
                    public boolean matches(PoolProgressItem progressItem) {
                        return progressItem.mItem.equals(item);
                    }
                });
                // Each stop candidate was taken from mProgressItems just above, so a match is
                // expected to exist.
                if (progressItem == null) {
                    throw new IllegalStateException("progress item not in set");
                }
                mProgressItems.remove(progressItem);
                stoppedItems.add(progressItem);
                // Cancelling with interruption interrupts a worker blocked in a read; the item is
                // already removed, so anything that worker posts later is dropped by the
                // membership checks and listeners see only the stop reported below.
                progressItem.getFuture().cancel(true);
                mWorkerThreadPool.purge();
            }

            startedItems = new HashSet<PoolProgressItem>(itemsToStart.size());
            for (final I item : itemsToStart) {
                final PoolProgressItem progressItem = new PoolProgressItem(item);
                // The future is assigned after submit, so the worker may start before it is set;
                // the worker therefore tests it for null before asking whether it was cancelled.
                progressItem.mFuture = mWorkerThreadPool.submit(new WorkerCallable(progressItem, listeners));
                startedItems.add(progressItem);
                mProgressItems.add(progressItem);
            }

            // When terminated the count was 0, so every item has just been cancelled before the
            // thread and the pool are shut down; shutdownNow interrupts any worker still running.
            if (terminated) {
                mCentralThread.quit();
                mWorkerThreadPool.shutdownNow();
            }
        }

        // Listeners run outside the lock, stops before starts; items stopped by an update report
        // complete false and no exception.
        for (final PoolProgressItem progressItem : stoppedItems) {
            for (final SDDownloader.Listener<? super I, ? super S> listener : listeners) {
                listener.onDownloadStopped(progressItem, false, null);
            }
        }

        for (final PoolProgressItem progressItem : startedItems) {
            for (final SDDownloader.Listener<? super I, ? super S> listener : listeners) {
                listener.onDownloadStarted(progressItem);
            }
        }
    }

    /**
     * Throws if and only if the current thread is not the central thread.
     */
    private void assertCentralThread() {
        if (!mCentralThread.isCurrentThread()) {
            throw new IllegalStateException("expected central thread but was: " + Thread.currentThread());
        }
    }

    /**
     * Progress state for one download; with no equals override, two progress items for equal Items
     * stay distinct in the set.
     */
    private final class PoolProgressItem implements ProgressItem<I, S> {

        private final I mItem;
        /**
         * Opened lazily by getInputStream and then reused, so the worker and any listener calling
         * getInputStream share one stream.
         */
        private S mInputStream;
        private long mProgress;
        /**
         * Stays -1 until the worker has read its first chunk, and progress stays 0 until then.
         */
        private long mLength = -1;
        /**
         * Volatile because it is written on the central thread after submit and read on the worker
         * thread.
         */
        private volatile Future mFuture;

        PoolProgressItem(I item) {
            mItem = item;
        }

        @Override
        public I getItem() {
            return mItem;
        }

        @Override
        public synchronized S getInputStream() {
            if (mInputStream != null) {
                return mInputStream;
            } else {
                mInputStream = mItem.getSourceInputStream();
                return mInputStream;
            }
        }

        @Override
        public long getProgress() {
            return mProgress;
        }

        @Override
        public long getLength() {
            return mLength;
        }

        public Future getFuture() {
            return mFuture;
        }

        @Override
        public String toString() {
            return mItem.toString();
        }

    }

    /**
     * Downloads one item on a pool thread and reports how it ended through runnables posted to the
     * central thread.
     */
    private final class WorkerCallable implements Callable<Void> {

        private final PoolProgressItem mProgressItem;
        private final Set<SDDownloader.Listener<? super I, ? super S>> mListeners;

        WorkerCallable(PoolProgressItem progressItem, Set<SDDownloader.Listener<? super I, ? super S>> listeners) {
            mProgressItem = progressItem;
            mListeners = listeners;
        }

        @Override
        public Void call() {
            // Pool threads are reused, so the name is set each time a download starts.
            Thread.currentThread().setName("SDPoolDownloader.WorkerCallable");
            SDSizeInputStream inputStream = null;
            SDPositionInputStream positionInputStream = null;
            SDFileBackedInputStream fileBackedInputStream = null;

            try {
                inputStream = mProgressItem.getInputStream();
                long length = mProgressItem.getItem().getSourceLength();
                File destination = mProgressItem.getItem().getDestination();
                SDCipherProvider destinationCipherProvider = mProgressItem.getItem().getDestinationCipherProvider();
                // The builder takes the source stream, its declared length and the destination
                // file; the cipher provider is set only when the item supplies one.
                SDFileBackedInputStream.Builder fileBackedInputStreamBuilder = new SDFileBackedInputStream.Builder(inputStream, length, destination);
                if (destinationCipherProvider != null) {
                    fileBackedInputStreamBuilder.setDestinationCipherProvider(destinationCipherProvider);
                }
                fileBackedInputStreamBuilder.setFailOnFileWriteException(true);
                fileBackedInputStream = fileBackedInputStreamBuilder.build();
                // Counts bytes read, and that position becomes the reported progress.
                positionInputStream = new SDPositionInputStream(fileBackedInputStream);
                // Each read takes at most 8192 bytes and each non-final read posts one progress
                // event, so a 1 MB source yields at least 128 events.
                byte[] buffer = new byte[2 * 4096];
                while (positionInputStream.read(buffer) != -1) {
                    // A cancelled download returns silently because updateWorkers has already
                    // removed it and told the listeners.
                    if (mProgressItem.mFuture != null && mProgressItem.mFuture.isCancelled()) {
                        return null;
                    } else if (Thread.interrupted()) {
                        scheduleOnDownloadInterrupted();
                        scheduleWorkerUpdate();
                        return null;
                    } else {
                        mProgressItem.mProgress = positionInputStream.getPosition();
                        mProgressItem.mLength = fileBackedInputStream.getLength();
                        scheduleOnDownloadProgress();
                    }
                }
                // A failed flush is reported as a download exception.
                fileBackedInputStream.flush();
                // Completion is reported only after end of stream and a successful flush.
                scheduleOnDownloadComplete();
                // Posting an update after each ending lets the provider hand over the next item.
                scheduleWorkerUpdate();
            } catch (Exception e) {
                // Any exception, including a read failing after cancel, lands here; the posted
                // runnable drops it if the item was already stopped.
                scheduleOnDownloadException(e);
                scheduleWorkerUpdate();
            } finally {
                // Closed from the outermost wrapper inward, each close failure ignored so the
                // remaining streams still close; this also runs on the cancelled return.
                if (positionInputStream != null) {
                    try {
                        positionInputStream.close();
                    } catch (IOException ignored) {
                        // do nothing
                    }
                }
                if (fileBackedInputStream != null) {
                    try {
                        fileBackedInputStream.close();
                    } catch (IOException ignored) {
                        // do nothing
                    }
                }
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ignored) {
                        // do nothing
                    }
                }
            }
            return null;
        }

        private void scheduleOnDownloadProgress() {
            mCentralThread.post(new Runnable() {
                @Override
                public void run() {
                    assertCentralThread();
                    synchronized (SDPoolDownloader.this) {
                        // The item may have been stopped by updateWorkers since this was posted;
                        // its progress is then dropped.
                        if (!mProgressItems.contains(mProgressItem)) {
                            return;
                        }
                    }
                    for (final SDDownloader.Listener<? super I, ? super S> listener : mListeners) {
                        listener.onDownloadProgress(mProgressItem);
                    }
                }
            });
        }

        private void scheduleOnDownloadInterrupted() {
            mCentralThread.post(new Runnable() {
                @Override
                public void run() {
                    assertCentralThread();
                    synchronized (SDPoolDownloader.this) {
                        // Removing rather than only checking ends the item once; a second ending
                        // event for it finds it gone and notifies nobody.
                        if (!mProgressItems.remove(mProgressItem)) {
                            return;
                        }
                    }
                    for (final SDDownloader.Listener<? super I, ? super S> listener : mListeners) {
                        listener.onDownloadStopped(mProgressItem, false, null);
                    }
                }
            });
        }

        private void scheduleOnDownloadComplete() {
            mCentralThread.post(new Runnable() {
                @Override
                public void run() {
                    assertCentralThread();
                    synchronized (SDPoolDownloader.this) {
                        if (!mProgressItems.remove(mProgressItem)) {
                            return;
                        }
                    }
                    for (final SDDownloader.Listener<? super I, ? super S> listener : mListeners) {
                        // The only path that reports complete as true.
                        listener.onDownloadStopped(mProgressItem, true, null);
                    }
                }
            });
        }

        private void scheduleOnDownloadException(final Exception e) {
            // Logged on the worker thread before posting, so the error is recorded even when the
            // item was already stopped and listeners are not told.
            mLogger.e(TAG, "on download exception: " + mProgressItem, e);

            mCentralThread.post(new Runnable() {
                @Override
                public void run() {
                    assertCentralThread();
                    synchronized (SDPoolDownloader.this) {
                        if (!mProgressItems.remove(mProgressItem)) {
                            return;
                        }
                    }
                    for (final SDDownloader.Listener<? super I, ? super S> listener : mListeners) {
                        listener.onDownloadStopped(mProgressItem, false, e);
                    }
                }
            });
        }

    }

}
