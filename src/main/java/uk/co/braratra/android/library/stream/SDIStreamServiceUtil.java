package uk.co.braratra.android.library.stream;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import nz.co.meldavia.android.util.JSAIntegerUtil;

import uk.co.braratra.android.library.stream.SDIStreamService.PrioritisedStreamable;
import uk.co.braratra.android.library.stream.SDIStreamService.StreamThread;
import uk.co.braratra.android.library.stream.SDIStreamService.StreamThreadAllocation;

public abstract class SDIStreamServiceUtil
{
    /**
     * Returns a <code>StreamThreadAllocation</code> objext. A <code>StreamThreadAllocation</code> object contains
     * a boolean value defining whether the supplied <code>StreamThread</code> should allocated (or not), as well as
     * a list of <code>StreamThread</code>s (supplied in the param list) that should be halted.
     *
     * The allocation algorithm is as follows:
     *
     * Add the passed in <code>StreamThread</code> to the <code>StreamThread</code> list and sort it by priority,
     * placing the passed in thread after existing threads of the same priority.
     *
     * Now iterate through the list of <code>StreamThread</code>s and calculate how many <code>StreamThread</code>s
     * can execute within the network and total concurrency limits. Existing threads beyond the limits are halted.
     */
    static StreamThreadAllocation allocateStreamThread(
            StreamThread threadToAllocate,
            List<StreamThread> existingAllocatedThreads) {

        if (threadToAllocate == null || existingAllocatedThreads == null) {
            throw new IllegalArgumentException();
        }

        // With fewer existing threads than the network limit (3), the new thread always fits, even
        // if every thread needs the network, so nothing is halted.
        if (existingAllocatedThreads.size() < SDIStreamService.MAX_CONCURRENT_NETWORK_STREAMABLES) {
            return new StreamThreadAllocation(true);
        }

        // this list will contain the threads needing allocation, the existing threads plus the
        // requested thread
        List<StreamThread> allocatableThreads = new ArrayList<StreamThread>(existingAllocatedThreads);
        allocatableThreads.add(threadToAllocate);
        // The new thread sorts after existing threads of equal priority, so it can never displace
        // a peer that is already running.
        Collections.sort(allocatableThreads, new StreamThreadComparator(threadToAllocate));

        List<StreamThread> threadsToHalt = new ArrayList<StreamThread>();
        boolean wasThreadAllocated = false;

        int allocatedNetworkThreadCount = 0;
        int allocatedThreadCount = 0;

        for (StreamThread allocatableThread : allocatableThreads) {
            // defines whether the thread we're processing is the thread that has been requested to be allocated
            boolean processingThreadToAllocate = allocatableThread.equals(threadToAllocate);

            // whether the thread still fits within the concurrency limits
            boolean isStreamThreadAllocatable = (!allocatableThread.mPrioritisedStreamable.mStreamable.isNetworkRequired()
                    || allocatedNetworkThreadCount < SDIStreamService.MAX_CONCURRENT_NETWORK_STREAMABLES)
                    && allocatedThreadCount < SDIStreamService.MAX_CONCURRENT_STREAMABLES;

            if (isStreamThreadAllocatable && allocatableThread.mPrioritisedStreamable.mStreamable.isNetworkRequired()) {
                ++allocatedNetworkThreadCount;
            }

            if (isStreamThreadAllocatable) {
                ++allocatedThreadCount;
            }

            // A rejected new thread is simply not started; only existing threads past the limits
            // are halted.
            if (isStreamThreadAllocatable && processingThreadToAllocate) {
                wasThreadAllocated = true;
            } else if (!isStreamThreadAllocatable && !processingThreadToAllocate) {
                threadsToHalt.add(allocatableThread);
            }
        }

        return new StreamThreadAllocation(wasThreadAllocated, threadsToHalt);
    }

    static final class StreamThreadComparator implements Comparator<StreamThread> {

        private final StreamThread mDeprioritisedStreamThread;

        StreamThreadComparator() {
            this(null);
        }

        StreamThreadComparator(StreamThread deprioritisedStreamThread) {
            mDeprioritisedStreamThread = deprioritisedStreamThread;
        }

        @Override
        public int compare(StreamThread lhs, StreamThread rhs) {
            PrioritisedStreamable lhsPrioritisedStreamable = lhs.mPrioritisedStreamable;
            PrioritisedStreamable rhsPrioritisedStreamable = rhs.mPrioritisedStreamable;

            // Lower priority numbers sort first.
            if (lhsPrioritisedStreamable.mPriority != rhsPrioritisedStreamable.mPriority) {
                return JSAIntegerUtil.compareTo(lhsPrioritisedStreamable.mPriority, rhsPrioritisedStreamable.mPriority);
            }

            // The deprioritised thread sorts last among threads of its own priority.
            if (mDeprioritisedStreamThread != null && mDeprioritisedStreamThread == lhs) {
                return 1;
            }

            if (mDeprioritisedStreamThread != null && mDeprioritisedStreamThread == rhs) {
                return -1;
            }

            // Arguments are reversed, so among equal priorities newer timestamps sort first.
            return JSAIntegerUtil.compareTo(rhsPrioritisedStreamable.mTimestamp, lhsPrioritisedStreamable.mTimestamp);
        }

    }
}
