/*
 * Schedules submitted Streamable jobs onto worker threads under concurrency limits. stream() adds
 * a job to a pending list and nudges a MasterThread, whose handler runs runOnce on its own looper.
 * Each runOnce, under mLock, offers the head of the pending list. It asks
 * SDIStreamServiceUtil.allocateStreamThread whether a new StreamThread fits and which running
 * threads to halt, then updates mStreamThreads and starts the thread after releasing the lock. A
 * finished StreamThread removes itself and nudges again, so freed slots are refilled. A ping log
 * of recent allocations is kept alongside and sent when allocations run back to back for long
 * enough.
 */
package uk.co.braratra.android.library.stream;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSALogUtil;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.database.model.SDIDbeCacheTrack;
import uk.co.braratra.android.library.eo.server.util.SDIServerJobUtil;
import uk.co.braratra.android.library.stream.streamer.util.SDIStreamerUtil;
import uk.co.braratra.android.library.stream.util.SDIStreamUtil;

public class SDIStreamService
{
    private static final String TAG = SDIStreamService.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * The ping log queue is trimmed to this many of the most recent allocation entries.
     */
    private static final int PINGLOG_REPORTED_STREAMABLE_COUNT = 40;
    /**
     * Once this many allocations have happened since the last clear, runOnce sends the ping log
     * and resets the count.
     */
    private static final int PINGLOG_CONTINUOUS_ALLOCATED_STREAMABLE_COUNT = 250;
    /**
     * If more than this many milliseconds pass between the end of one runOnce and the start of the
     * next, the ping log is cleared, so only unbroken runs of allocations can reach the send
     * threshold.
     */
    private static final long PINGLOG_MIN_SLEEP_DURATION_CONTINUOUS_MILLIS = 500;
    private static final String PINGLOG_TAG = "streamservice";

    /**
     * Read by SDIStreamServiceUtil.allocateStreamThread; with fewer running threads than the
     * network limit, a new thread is admitted without checking either limit.
     */
    static final int MAX_CONCURRENT_NETWORK_STREAMABLES = 3;
    static final int MAX_CONCURRENT_STREAMABLES = 4;
    protected static final int MAX_CONCURRENT_DOWNLOAD_STREAMABLES = 2;

    /**
     * Stored in PrioritisedStreamable.mPriority and compared first by StreamThreadComparator when
     * ordering threads.
     */
    private static final int STREAMABLE_PRIORITY_MEDIA_PLAYER = 1;
    private static final int STREAMABLE_PRIORITY_NEXT_PLAY_QUEUE_ITEM = 2;
    private static final int STREAMABLE_PRIORITY_DOWNLOAD = 3;
    private static final int STREAMABLE_PRIORITY_UPGRADE_CACHE_TRACK = 4;
    private static final int STREAMABLE_PRIORITY_COMPLETE_CACHE_TRACK = 5;

    /**
     * Threads currently executing, guarded by mLock: the master adds, sorts and removes halted
     * ones, and each thread removes itself when run ends.
     */
    private final List<StreamThread> mStreamThreads = new ArrayList<StreamThread>();
    /**
     * Submitted jobs in arrival order, guarded by mLock; the head stays here until a thread is
     * actually allocated for it.
     */
    private final List<Streamable> mPendingMediaPlayerStreamables = new ArrayList<Streamable>();

    private MasterThread mMasterThread;

    private final Queue<String> mPingLogPrioritisedStreamableValueQueue = new LinkedList<String>();
    /**
     * Counts allocations since the last clear; unlike the queue it is not trimmed, so it can
     * exceed the reported count.
     */
    private int mPingLogContinuousAllocatedStreambleCount;

    private final Context mContext;
    /**
     * Guards the lists and ping log state; it is separate from the service monitor taken by the
     * synchronized methods.
     */
    private final Object mLock = new Object();

    private boolean mIsDownloadUpgradeInProgress;
    private boolean mIsDownloadInProgress;

    public SDIStreamService(Context context) {
    	mContext = context;
    }

    @Deprecated
    public static SDIStreamService getInstance() {
    	return SDIApplication.getStreamService();
    }

    /**
     * Repeated calls are no-ops while a master exists; MasterThread.start returns only after its
     * handler exists, so nudge can post immediately.
     */
    public synchronized SDIStreamService start() {
        if (mMasterThread != null) {
            return this;
        }

        mMasterThread = new MasterThread();
        mMasterThread.start();
        return this;
    }

    /**
     * Halting asks each streamable to stop but does not wait for the threads; a thread ending
     * later removes itself from the already cleared list with no effect, and its nudge finds no
     * master.
     */
    public synchronized SDIStreamService stop() {
        if (mMasterThread == null) {
            return this;
        }

        synchronized (mLock) {
            for (StreamThread streamThread : mStreamThreads) {
                streamThread.halt();
            }

            mStreamThreads.clear();
            mPendingMediaPlayerStreamables.clear();
        }

        // Quitting the looper drops any runOnce still queued on the handler.
        mMasterThread.halt();
        mMasterThread = null;
        return this;
    }

    /**
     * Call this method to add a <code>Streamable</code> to the stream queue.
     */
    public synchronized void stream(Streamable streamable) {
        if (streamable == null) {
            throw new IllegalArgumentException();
        }

        synchronized (mLock) {
            // Duplicates are allowed; the same streamable added twice is queued twice.
            mPendingMediaPlayerStreamables.add(streamable);
        }
        // Before start() this does nothing, and the job waits in the list until a later nudge
        // after start.
        nudge();
    }

    /**
     * Returns all <code>Streamable</code>s that are currently being executed. Retries up to 10 times
     * if a <code>ConcurrentModificationException</code> occurs, then returns an empty list.
     */
    public synchronized List<Streamable> getRunningStreamables() {
        // Returned only when every retry fails.
        final List<Streamable> runningStreamables = new ArrayList<Streamable>();

        int concurrentModificationExceptionRetryAttemptsInverse = 10;

        while (concurrentModificationExceptionRetryAttemptsInverse > 0) {
            try {
                // The list is read under the service monitor but not mLock, which stream threads
                // and the master take when changing it, so a concurrent change can throw and the
                // loop tries again up to 10 times.
                List<Streamable> streamables = JSAArrayUtil.map(mStreamThreads, new JSAArrayUtil.MapFunction<StreamThread, Streamable>() {
                    @Override
                    public Streamable map(StreamThread streamThread) {
                        return streamThread.mPrioritisedStreamable.mStreamable;
                    }
                });

                return streamables;
            } catch (ConcurrentModificationException e) {
                Crashlytics.logException(e);
                --concurrentModificationExceptionRetryAttemptsInverse;
            }
        }

        return runningStreamables;
    }

    /**
     * Wake up the stream service manually. Queued <code>Streamable</code>s will be executed, if any exist.
     */
    public synchronized void nudge() {
        if (mMasterThread != null) {
            mMasterThread.nudge();
        }
    }

    public Context getContext() {
    	return mContext;
    }

    /**
     * Determines the next <code>PrioritisedStreamable</code> to execute. The <code>Streamable</code> list param
     * is the current list of <code>Streamable</code>s being executed by stream threads.
     */
    protected PrioritisedStreamable getStreamableToExecute(List<Streamable> streamables) {
        // the purpose of this method is to construct a PrioritisedStreamable object and return it.
        // returning null means nothing should be executed

        if (streamables == null) {
            // Called by the master under mLock with the streamables of the running threads.
            throw new IllegalArgumentException();
        }

        // MEDIA PLAYER
        if (mPendingMediaPlayerStreamables.size() != 0) {
            // The head is returned but not removed; if allocation refuses it, it stays first and
            // is offered again on the next run.
            return new MediaPlayerPrioritisedStreamable(mPendingMediaPlayerStreamables.get(0));
        }

        return null;
    }

    private void onNoPrioritisedStreamableSelected() {
    }

    /**
     * Runs on the master thread, outside mLock, only when the new thread was accepted.
     */
    private void onPrioritisedStreamableExecute(PrioritisedStreamable prioritisedStreamable) {
        addToPingLog(prioritisedStreamable);

        // MEDIA PLAYER
        if (prioritisedStreamable instanceof MediaPlayerPrioritisedStreamable) {
            synchronized (mLock) {
                // Removes the first element equal to the streamable, so one queued duplicate stays
                // pending.
                mPendingMediaPlayerStreamables.remove(prioritisedStreamable.mStreamable);
            }
            return;
        }
    }

    private void addToPingLog(PrioritisedStreamable prioritisedStreamable) {
        if (prioritisedStreamable == null) {
            throw new IllegalArgumentException();
        }

        synchronized (mLock) {
            ++mPingLogContinuousAllocatedStreambleCount;

            mPingLogPrioritisedStreamableValueQueue.add(prioritisedStreamable.toString());

            // Example: adding the 41st entry drops the oldest, leaving the last 40.
            while (mPingLogPrioritisedStreamableValueQueue.size() > PINGLOG_REPORTED_STREAMABLE_COUNT) {
                mPingLogPrioritisedStreamableValueQueue.remove();
            }
        }
    }

    /**
     * Also called from sendPingLog while mLock is already held, which the reentrant monitor
     * permits.
     */
    private void clearPingLogQueue() {
        synchronized (mLock) {
            mPingLogContinuousAllocatedStreambleCount = 0;
            mPingLogPrioritisedStreamableValueQueue.clear();
        }
    }

    private void sendPingLog() {
        final Context context;
        final String pingLog;

        // The joined text is taken and the state cleared in one locked step, so no entry is lost
        // or sent twice; the service is started outside the lock.
        synchronized (mLock) {
            context = mContext;
            pingLog = JSAArrayUtil.join(mPingLogPrioritisedStreamableValueQueue, "\n");

            clearPingLogQueue();
        }

        SDIServerJobUtil.SendPingLogIntentService.startService(context, PINGLOG_TAG, pingLog);
    }

    /**
     * Hooks called from StreamThread.run: complete after execute returns, exception when it
     * throws, processed in every case from the finally block.
     */
    private void onPrioritisedStreamableComplete(PrioritisedStreamable prioritisedStreamable) {
    }

    private void onPrioritisedStreamableException(PrioritisedStreamable prioritisedStreamable,
            Exception e) {
    }

    private void onPrioritisedStreamableProcessed(PrioritisedStreamable prioritisedStreamable) {
    }

    /**
     * Implemented by streamables, stream threads (which forward to their streamable) and the
     * master (which quits its looper).
     */
    public static interface Haltable {
        public void halt();
    }

    /**
     * execute runs on a StreamThread and may block; closeConnections is called after it in every
     * case; isNetworkRequired decides whether the job counts against the network limit.
     */
    public static interface Streamable extends Haltable {
        public boolean isNetworkRequired();
        public void execute() throws IOException;
        public void closeConnections();
        public SDIStreamerUtil.StreamContent getStreamContent();
        public OutputStream getOutputStream();
        public SDIStreamUtil.HttpGetRequestContents getHttpRequestContents();
        /**
         * If a range bytes from is set then the <code>Streamable</code> will attempt to continue
         * a download using the range header.
         */
        public int getRangeBytesFrom();
        public SDIStreamerUtil.StreamListener getStreamListener();
    }

    public static interface TrackStreamable extends Streamable {
        public long getTrackSdiId();
    }

    public static interface CacheTrackStreamable extends Streamable {
        public SDIDbeCacheTrack getCurrentCacheTrack();
    }

    public static interface DownloadStreamTrackStreamable extends Streamable, TrackStreamable {}
    public static interface DownloadCatalogTrackStreamable extends Streamable, TrackStreamable {}
    public static interface DownloadPreviewTrackStreamable extends Streamable, TrackStreamable {}

    public static interface CacheTrackDownloadStreamTrackStreamable extends DownloadStreamTrackStreamable, CacheTrackStreamable {}
    public static interface CacheTrackDownloadCatalogTrackStreamable extends DownloadCatalogTrackStreamable, CacheTrackStreamable {}
    public static interface CacheTrackDownloadPreviewTrackStreamable extends DownloadPreviewTrackStreamable, CacheTrackStreamable {}

    public static interface LocalFileStreamable extends Streamable {
        public File getLocalFile();
    }

    public static interface UrlStreamable extends Streamable {
        public String getUrl();
    }

    /**
     * Forwards every Streamable call to the wrapped instance; it keeps Object equality, so a proxy
     * and its target are distinct pending entries.
     */
    public static class ProxiedStreamable implements Streamable {

        private final Streamable mStreamable;

        public ProxiedStreamable(Streamable streamable) {
            if (streamable == null) {
                throw new IllegalArgumentException();
            }

            mStreamable = streamable;
        }

        @Override
        public void halt() {
            mStreamable.halt();
        }

        @Override
        public void execute() throws IOException {
            mStreamable.execute();
        }

        @Override
        public void closeConnections() {
            mStreamable.closeConnections();
        }

        @Override
        public boolean isNetworkRequired() {
            return mStreamable.isNetworkRequired();
        }

        @Override
        public SDIStreamerUtil.StreamContent getStreamContent() {
            return mStreamable.getStreamContent();
        }

        @Override
        public OutputStream getOutputStream() {
            return mStreamable.getOutputStream();
        }

        @Override
        public SDIStreamUtil.HttpGetRequestContents getHttpRequestContents() {
            return mStreamable.getHttpRequestContents();
        }

        @Override
        public int getRangeBytesFrom() {
            return mStreamable.getRangeBytesFrom();
        }

        @Override
        public SDIStreamerUtil.StreamListener getStreamListener() {
            return mStreamable.getStreamListener();
        }

    }

    /**
     * Pairs a streamable with a priority and creation time for ordering; equality and hash depend
     * only on the streamable.
     */
    protected static abstract class PrioritisedStreamable {

        final Streamable mStreamable;
        final int mPriority;
        final long mTimestamp;

        protected PrioritisedStreamable(Streamable streamable, int priority) {
            if (streamable == null) {
                throw new IllegalArgumentException();
            }

            // Used by StreamThreadComparator to order threads of equal priority.
            mTimestamp = System.currentTimeMillis();

            mStreamable = streamable;
            mPriority = priority;
        }

        public Streamable getStreamable() {
            return mStreamable;
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + "[" + mStreamable + "]";
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof PrioritisedStreamable)) {
                return false;
            }

            PrioritisedStreamable otherObj = (PrioritisedStreamable) obj;
            return mStreamable.equals(otherObj.mStreamable);
        }

        @Override
        public int hashCode() {
            return mStreamable.hashCode();
        }
    }

    /**
     * Wraps jobs submitted through stream(), at the media player priority.
     */
    static class MediaPlayerPrioritisedStreamable extends PrioritisedStreamable {

        MediaPlayerPrioritisedStreamable(Streamable streamable) {
            super(streamable, STREAMABLE_PRIORITY_MEDIA_PLAYER);
        }
    }

    /**
     * Result of <code>SDIStreamServiceUtil.allocateStreamThread()</code>. The returned values tells
     * the <code>MasterThread</code> whether it should execute a stream thread as well as what
     * stream threads to halt.
     */
    static class StreamThreadAllocation
    {
        final boolean mIsNewThreadAllocated;
        /**
         * Threads taken from the running list that no longer fit the limits; the master removes
         * them under mLock and halts them after releasing it.
         */
        final List<StreamThread> mThreadsToHalt;

        StreamThreadAllocation(boolean allocateNewThread) {
            // Used when fewer threads than the network limit are running: the new thread is
            // admitted and nothing is halted.
            this(allocateNewThread, new ArrayList<StreamThread>());
        }

        StreamThreadAllocation(boolean isNewThreadAllocated, List<StreamThread> threadsToHalt) {
            if (threadsToHalt == null) {
                throw new IllegalArgumentException();
            }

            mIsNewThreadAllocated = isNewThreadAllocated;
            mThreadsToHalt = threadsToHalt;
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + "[" + mIsNewThreadAllocated + ", " + mThreadsToHalt + "]";
        }
    }

    /**
     * Runs one streamable to completion on its own thread, then hands its slot back to the master.
     */
    final class StreamThread extends Thread implements Haltable
    {
        final PrioritisedStreamable mPrioritisedStreamable;

        StreamThread(PrioritisedStreamable prioritisedStreamable) {
            super("SDIStreamService:StreamThread");

            if (prioritisedStreamable == null) {
                throw new IllegalArgumentException();
            }

            mPrioritisedStreamable = prioritisedStreamable;
        }

        @Override
        public void run() {
            try {
                mPrioritisedStreamable.mStreamable.execute();

                SDIStreamService.this.onPrioritisedStreamableComplete(mPrioritisedStreamable);
            } catch (Exception e) {
                SDIStreamService.this.onPrioritisedStreamableException(mPrioritisedStreamable, e);
                JSALogUtil.e("error executing stream thread", e);
            } finally {
                // Order matters: connections close first, then the thread leaves the running list,
                // then nudge lets the master fill the freed slot.
                mPrioritisedStreamable.mStreamable.closeConnections();
                synchronized (mLock) {
                    mStreamThreads.remove(this);
                }

                SDIStreamService.this.onPrioritisedStreamableProcessed(mPrioritisedStreamable);
                SDIStreamService.this.nudge();
            }
        }

        @Override
        public void halt() {
            // This does not interrupt the thread; it keeps running until the streamable's execute
            // returns.
            mPrioritisedStreamable.mStreamable.halt();
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + "[" + mPrioritisedStreamable + "]";
        }
    }

    private final class MasterThread extends HandlerThread
    implements Haltable
    {
        private Handler mHandler;
        /**
         * End time of the last runOnce; it starts at 0, so the first run always clears the ping
         * log.
         */
        private long mLastWaitTime;

        public MasterThread() {
            super("SDIStreamService:MasterThread");
        }

        @Override
        public synchronized void start() {
            // HandlerThread.getLooper blocks until the looper is prepared, so the handler is ready
            // before start returns.
            super.start();

            Looper looper = this.getLooper();
            Log.d(TAG, "looper in stream service: " + looper);
            mHandler = new Handler(looper);
        }

        private void postRunOnce() {
            // Dropping any queued run merges several nudges into one pending runOnce.
            mHandler.removeCallbacksAndMessages(null);

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    SDIStreamService.MasterThread.this.runOnce();
                }
            });
        }

        private void runOnce()
        {
            try {
                clearPingLogQueueOnSleep();

                boolean allocatedStreamable = allocateNextStreamable();

                // Example: after 250 allocations with no gap over 500 ms, the last 40 entries are
                // sent and both the queue and count reset.
                if (mPingLogContinuousAllocatedStreambleCount >= PINGLOG_CONTINUOUS_ALLOCATED_STREAMABLE_COUNT) {
                    sendPingLog();
                }

                // we've allocated work, immediately check if we can do anything more
                if (allocatedStreamable) {
                    // Re-posting repeats allocation until nothing is pending or the allocation
                    // refuses the next job.
                    postRunOnce();
                }

                mLastWaitTime = System.currentTimeMillis();
            } catch (Exception e) {
                // The run is not re-posted here, so allocation resumes only on the next nudge.
                JSALogUtil.e("error allocating streamable", e);
            }
        }

        private boolean allocateNextStreamable()
        {
            StreamThread streamThread = null;
            StreamThreadAllocation streamThreadAllocation = null;
            PrioritisedStreamable prioritisedStreamableToExecute;

            synchronized (mLock) {
                // Snapshot of the running jobs, taken under the same lock as the allocation
                // decision.
                List<Streamable> streamablesToExecute = JSAArrayUtil.map(mStreamThreads, new JSAArrayUtil.MapFunction<StreamThread, Streamable>() {
                    @Override
                    public Streamable map(StreamThread streamThread) {
                        return streamThread.mPrioritisedStreamable.mStreamable;
                    }
                });

                // obtain the stream items to execute
                prioritisedStreamableToExecute = getStreamableToExecute(streamablesToExecute);

                if (prioritisedStreamableToExecute != null) {
                    streamThread = new StreamThread(prioritisedStreamableToExecute);
                    // Example: with 3 network threads of equal priority running and a new network
                    // job, the comparator puts the new thread last; the network limit is then
                    // full, so the result is not allocated with nothing halted, and the job stays
                    // pending.
                    streamThreadAllocation = SDIStreamServiceUtil.allocateStreamThread(streamThread, mStreamThreads);
                    mStreamThreads.removeAll(streamThreadAllocation.mThreadsToHalt);

                    if (streamThreadAllocation.mIsNewThreadAllocated) {
                        mStreamThreads.add(streamThread);
                    }

                    if (streamThreadAllocation.mIsNewThreadAllocated) {
                        // Re-sorted after each addition, without a thread to deprioritise, so the
                        // running list stays in comparator order for later allocations.
                        Collections.sort(mStreamThreads, new SDIStreamServiceUtil.StreamThreadComparator());
                    }
                } else {
                    streamThreadAllocation = null;
                    streamThread = null;
                    prioritisedStreamableToExecute = null;
                }
            } // synchronized

            // start new stream threads
            if (prioritisedStreamableToExecute != null) {
                // These threads are already out of the running list, so when their run ends its
                // removal does nothing.
                for (StreamThread threadToHalt : streamThreadAllocation.mThreadsToHalt) {
                    threadToHalt.halt();
                }

                if (streamThreadAllocation.mIsNewThreadAllocated) {
                    // The pending entry is removed here, so the run re-posted at the end of
                    // runOnce offers the next item.
                    onPrioritisedStreamableExecute(prioritisedStreamableToExecute);
                }

                if (streamThreadAllocation.mIsNewThreadAllocated) {
                    // The thread is started only after it was added to the running list, so even a
                    // job that ends at once removes a present entry rather than leaving a stale
                    // one.
                    streamThread.start();
                }

                if (streamThreadAllocation.mIsNewThreadAllocated) {
                    return true;
                }
            }

            // Reached when nothing is pending or the new thread was refused.
            SDIStreamService.this.onNoPrioritisedStreamableSelected();
            return false;
        }

        @Override
        public void halt() {
            this.getLooper().quit();
        }

        private void nudge() {
            postRunOnce();
        }

        private void clearPingLogQueueOnSleep() {
            // Example: with the last run ending at 10,000 ms and this one starting at 10,600 ms,
            // the 600 ms gap exceeds 500 and the ping log is cleared.
            if (System.currentTimeMillis() - mLastWaitTime > PINGLOG_MIN_SLEEP_DURATION_CONTINUOUS_MILLIS) {
                clearPingLogQueue();
            }
        }
    }
}
