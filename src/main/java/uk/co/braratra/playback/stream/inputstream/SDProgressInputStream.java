/*
 * Reports read progress of a wrapped stream to a collection of listeners. Each successful read or
 * skip fires begin while the position is still zero, then a position change carrying the new
 * total; the first end of stream fires complete once; each IOException from the stream, including
 * the closed check, goes to onStreamException before it is rethrown; and close fires
 * onStreamClose. Listeners run on the calling thread, and anything a listener throws propagates
 * out of the stream method.
 */
package uk.co.braratra.playback.stream.inputstream;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;

import uk.co.braratra.playback.logger.SDLogger;
import uk.co.braratra.playback.stream.index.SDInputStreamIndex;
import uk.co.braratra.utils.time.SUStopwatch;

public class SDProgressInputStream extends FilterInputStream implements SDInputStreamIndex {

    /**
     * Callbacks receive this wrapper as the stream, and any of them may throw to fail the
     * operation that triggered it.
     */
    public static interface ProgressListener {

        public void onStreamBegin(final InputStream stream) throws IOException;

        public void onStreamPositionChange(final InputStream stream, final long position) throws IOException;

        public void onStreamComplete(final InputStream stream) throws IOException;

        public void onStreamException(final InputStream stream, final IOException e) throws IOException;

        public void onStreamClose(final InputStream stream) throws IOException;

    }

    /**
     * No-op base so callers override only the events they need.
     */
    public static class SimpleProgressListener implements ProgressListener {

        @Override
        public void onStreamBegin(final InputStream stream) throws IOException { }

        @Override
        public void onStreamPositionChange(final InputStream stream, final long position) throws IOException { }

        @Override
        public void onStreamComplete(final InputStream stream) throws IOException { }

        @Override
        public void onStreamException(final InputStream stream, final IOException e) throws IOException { }

        @Override
        public void onStreamClose(final InputStream stream) throws IOException { }

    }

    /**
     * Decorator that forwards every event to another listener and times each forwarded call with
     * the stopwatch, logging start, completion, exceptions and close.
     */
    public static class LoggedProgressListener implements ProgressListener {

        private static final String TAG = LoggedProgressListener.class.getSimpleName();

        private final ProgressListener mListener;
        private final SUStopwatch mStopwatch;
        private final SDLogger mLogger;

        private boolean mStarted;
        /**
         * Sum of time spent in the wrapped listener's begin, position-change and complete calls;
         * exception and close durations are logged on their own and not added.
         */
        private long mTotalTime;

        public LoggedProgressListener(final ProgressListener listener, final SUStopwatch stopwatch, final SDLogger logger) {
            mListener = listener;
            mStopwatch = stopwatch;
            mLogger = logger;
        }

        @Override
        public void onStreamBegin(final InputStream stream) throws IOException {
            // Only the first begin is logged, though every begin is forwarded and timed.
            if (!mStarted) {
                this.logStreamStart();
            }
            // Only the wrapped call is timed, not the logging around it.
            final long startTime = mStopwatch.getRelativeTimeMillis();
            mListener.onStreamBegin(stream);
            final long duration = mStopwatch.getRelativeTimeMillis() - startTime;
            mTotalTime += duration;
            mStarted = true;
        }

        @Override
        public void onStreamPositionChange(final InputStream stream, final long position) throws IOException {
            final long startTime = mStopwatch.getRelativeTimeMillis();
            mListener.onStreamPositionChange(stream, position);
            final long duration = mStopwatch.getRelativeTimeMillis() - startTime;
            mTotalTime += duration;
        }

        @Override
        public void onStreamComplete(final InputStream stream) throws IOException {
            final long startTime = mStopwatch.getRelativeTimeMillis();
            mListener.onStreamComplete(stream);
            final long duration = mStopwatch.getRelativeTimeMillis() - startTime;
            mTotalTime += duration;
            // Begin taking 2 ms, three position changes of 1 ms each and a complete of 4 ms log a
            // duration of 9.
            this.logStreamCompletion(mTotalTime);
        }

        @Override
        public void onStreamException(final InputStream stream, final IOException e) throws IOException {
            final long startTime = mStopwatch.getRelativeTimeMillis();
            mListener.onStreamException(stream, e);
            final long duration = mStopwatch.getRelativeTimeMillis() - startTime;
            this.logStreamException(e, duration);
        }

        @Override
        public void onStreamClose(final InputStream stream) throws IOException {
            final long startTime = mStopwatch.getRelativeTimeMillis();
            mListener.onStreamClose(stream);
            final long duration = mStopwatch.getRelativeTimeMillis() - startTime;
            this.logStreamClose(duration);
        }

        protected void logStreamStart() {
            System.out.println("stream start: " + new Date());
        }

        protected void logStreamCompletion(long duration) {
            mLogger.i(TAG, "stream completion: " + new Date() + ", duration: " + duration);
        }

        protected void logStreamException(Exception e, long duration) {
            mLogger.i(TAG, "stream exception: " + e + " at: " + new Date() + ", exception duration: " + duration);
        }

        protected void logStreamClose(long duration) {
            mLogger.i(TAG, "stream close: " + new Date() + ", close duration: " + duration);
        }

    }

    /**
     * Either a singleton or the caller's collection as given; it is iterated on every event.
     */
    private final Collection<? extends ProgressListener> mListeners;

    private boolean mClosed;
    private boolean mComplete;

    private long mPosition;

    public SDProgressInputStream(final InputStream stream, final ProgressListener listener) {
        super(stream);
        mListeners = Collections.singleton(listener);
    }

    public SDProgressInputStream(final InputStream stream, final Collection<? extends ProgressListener> listeners) {
        super(stream);
        mListeners = listeners;
    }

    public InputStream getWrappedInputStream() {
        // Returns the wrapped stream even after close.
        return in;
    }

    @Override
    public int read() throws IOException {
        final int read;
        try {
            if (mClosed) throw new IOException("stream closed");
            read = super.read();
        } catch (IOException e) {
            // Every listener hears the exception before it is rethrown; a listener that throws
            // stops the loop and its exception replaces this one.
            for (final ProgressListener listener : mListeners) listener.onStreamException(this, e);
            throw e;
        }
        if (read != -1) {
            // Begin comes before the position moves, so listeners see it ahead of the first
            // position change of 1.
            if (mPosition == 0L) for (final ProgressListener listener : mListeners) listener.onStreamBegin(this);
            mPosition += 1;
            for (final ProgressListener listener : mListeners) listener.onStreamPositionChange(this, mPosition);
        } else if (!mComplete) {
            mComplete = true;
            for (final ProgressListener listener : mListeners) listener.onStreamComplete(this);
        }
        return read;
    }

    @Override
    public int read(byte[] buffer, final int byteOffset, final int byteCount) throws IOException {
        final int read;
        try {
            if (mClosed) throw new IOException("stream closed");
            read = super.read(buffer, byteOffset, byteCount);
        } catch (IOException e) {
            for (ProgressListener listener : mListeners) listener.onStreamException(this, e);
            throw e;
        }
        if (read != -1) {
            // Begin fires whenever the position is still zero, so a read returning 0 bytes fires
            // it and leaves the position at zero, and the next read fires it again.
            if (mPosition == 0L) for (ProgressListener listener : mListeners) listener.onStreamBegin(this);
            mPosition += read;
            for (ProgressListener listener : mListeners) listener.onStreamPositionChange(this, mPosition);
        } else if (!mComplete) {
            mComplete = true;
            for (final ProgressListener listener : mListeners) listener.onStreamComplete(this);
        }
        return read;
    }

    @Override
    public long skip(final long byteCount) throws IOException {
        final long skipped;
        try {
            if (mClosed) throw new IOException("stream closed");
            skipped = super.skip(byteCount);
        } catch (IOException e) {
            for (ProgressListener listener : mListeners) listener.onStreamException(this, e);
            throw e;
        }
        // A skip that moves nothing fires no events, and skip never fires complete.
        if (skipped != 0L) {
            if (mPosition == 0L) for (final ProgressListener listener : mListeners) listener.onStreamBegin(this);
            mPosition += skipped;
            for (final ProgressListener listener : mListeners) listener.onStreamPositionChange(this, mPosition);
        }
        return skipped;
    }

    @Override
    public void close() throws IOException {
        if (mClosed) return;
        try {
            // Set inside the try so the stream counts as closed even if the wrapped close throws;
            // listeners then hear the exception first and the close second.
            mClosed = true;
            super.close();
        } catch (IOException e) {
            for (ProgressListener listener : mListeners) listener.onStreamException(this, e);
            throw e;
        } finally {
            // Close listeners run even when close threw.
            for (ProgressListener listener : mListeners) listener.onStreamClose(this);
        }
    }

    @Override
    public synchronized void reset() throws IOException {
        try {
            if (mClosed) throw new IOException("stream closed");
            // Reset passes straight through and leaves mPosition as it was, so positions reported
            // after a reset keep counting from before it.
            super.reset();
        } catch (IOException e) {
            for (ProgressListener listener : mListeners) listener.onStreamException(this, e);
            throw e;
        }
    }

    @Override
    public int available() throws IOException {
        try {
            if (mClosed) throw new IOException("stream closed");
            return super.available();
        } catch (IOException e) {
            for (ProgressListener listener : mListeners) listener.onStreamException(this, e);
            throw e;
        }
    }

    @Override
    public <T> T lookup(final Class<T> type) {
        // Stops at this stream when it matches; a closed stream ends the search.
        if (type.isInstance(this)) return (T) this;
        if (mClosed) return null;
        return Lookup.lookup(in, type);
    }

}
