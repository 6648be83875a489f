/*
 * Wraps an input stream and logs timing and throughput to an SDLogger as it is read. Each read is
 * timed with the stopwatch, and its bytes and duration feed running totals that drive four log
 * lines: start while nothing has been counted, an increment whenever the range threshold is
 * reached, completion on the first end of stream, and close. Skips always move the position but
 * reach the totals and logs only when includeSkip is set.
 */
package uk.co.braratra.playback.stream.inputstream;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import uk.co.braratra.playback.logger.SDLogger;
import uk.co.braratra.playback.stream.index.SDInputStreamIndex;
import uk.co.braratra.utils.time.SUStopwatch;

public class SDLoggedInputStream extends FilterInputStream implements SDInputStreamIndex {

    private static final String TAG = SDLoggedInputStream.class.getSimpleName();

    private final SUStopwatch mStopwatch;
    private final SDLogger mLogger;
    private final boolean mIncludeSkip;
    /**
     * Byte threshold for increment lines; null turns increment logging off.
     */
    private final Long mIncrementalRangeByteCount;

    private boolean mClosed;
    private boolean mComplete;

    /**
     * Offset reached by reads and every skip, while the totals only grow through logOnIncrement,
     * so after an unlogged 500-byte skip the position runs 500 ahead of the byte count.
     */
    private long mPosition;
    private long mTotalCount;
    private long mTotalTime;
    /**
     * Per-range counters, set back to zero each time an increment line is written.
     */
    private long mTotalIncrementalCount;
    private long mTotalIncrementalTime;

    public SDLoggedInputStream(final InputStream stream, final SUStopwatch stopwatch, final SDLogger logger) {
        this(stream, stopwatch, logger, false, null);
    }

    public SDLoggedInputStream(final InputStream stream, final SUStopwatch stopwatch, final SDLogger logger, final boolean includeSkip, final Long incrementalRangeByteCount) {
        super(stream);
        mStopwatch = stopwatch;
        mLogger = logger;
        mIncludeSkip = includeSkip;
        mIncrementalRangeByteCount = incrementalRangeByteCount;
    }

    @Override
    public final int read() throws IOException {
        if (mClosed) throw new IOException("stream closed");
        this.logOnStart(mPosition);
        final long startTime = mStopwatch.getRelativeTimeMillis();
        final int read = super.read();
        final long duration = mStopwatch.getRelativeTimeMillis() - startTime;
        // Runs before the -1 return so end of stream is logged with the totals gathered so far;
        // later -1 reads log nothing more.
        this.logOnCompletion(read);
        if (read == -1) return -1;
        mPosition += 1;
        this.logOnIncrement(duration, 1);
        return read;
    }

    @Override
    public final int read(final byte[] buffer, final int byteOffset, final int byteCount) throws IOException {
        if (mClosed) throw new IOException("stream closed");
        this.logOnStart(mPosition);
        final long startTime = mStopwatch.getRelativeTimeMillis();
        final int read = super.read(buffer, byteOffset, byteCount);
        final long duration = mStopwatch.getRelativeTimeMillis() - startTime;
        this.logOnCompletion(read);
        if (read == -1) return -1;
        mPosition += read;
        this.logOnIncrement(duration, read);
        return read;
    }

    @Override
    public final long skip(final long byteCount) throws IOException {
        if (mClosed) throw new IOException("stream closed");
        if (mIncludeSkip) this.logOnStart(mPosition);
        final long startTime = mStopwatch.getRelativeTimeMillis();
        final long skipped = super.skip(byteCount);
        final long duration = mStopwatch.getRelativeTimeMillis() - startTime;
        mPosition += skipped;
        if (mIncludeSkip) this.logOnIncrement(duration, (int) skipped);
        return skipped;
    }

    @Override
    public void close() throws IOException {
        // Closing twice has no effect.
        if (mClosed) return;
        // Marked closed before the wrapped stream closes, so a failing close still blocks further
        // reads, though the close line is then not written.
        mClosed = true;
        super.close();
        this.logStreamClose(mPosition);
    }

    private void logOnStart(final long position) {
        // True until the first byte is counted, so an empty stream logs start just before its
        // completion, and a read returning 0 bytes logs start again.
        if (mTotalCount == 0L && !mComplete) {
            this.logStreamStart(position);
        }
    }

    private void logOnCompletion(final int read) {
        if (read == -1 && !mComplete) {
            this.logStreamCompletion(mPosition, mTotalTime, mTotalCount);
            mComplete = true;
        }
    }

    private void logOnIncrement(final long duration, final int byteCount) {
        mTotalTime += duration;
        mTotalCount += byteCount;
        mTotalIncrementalTime += duration;
        mTotalIncrementalCount += byteCount;
        if (mIncrementalRangeByteCount == null) return;
        // With a threshold of 1000, reads of 600 then 500 reach 1100, which logs one line at
        // position 1100 and resets both range counters; the extra 100 is not carried into the next
        // range.
        if (mTotalIncrementalCount >= mIncrementalRangeByteCount) {
            this.logStreamIncrement(mPosition, mTotalIncrementalTime, mTotalIncrementalCount);
            mTotalIncrementalTime = 0;
            mTotalIncrementalCount = 0;
        }
    }

    @Override
    public <T> T lookup(final Class<T> type) {
        // Returns this stream when it matches the type; once closed the search stops, otherwise it
        // continues into the wrapped stream through Lookup.lookup.
        if (type.isInstance(this)) return (T) this;
        if (mClosed) return null;
        return Lookup.lookup(in, type);
    }

    protected String formatRate(final long byteCount, final long duration) {
        // Duration is raised to at least 1 ms so zero does not divide; 1100 bytes in 200 ms gives
        // 1100 / 0.2 = 5500.00B/s.
        return String.format("%.2fB/s", (byteCount / (Math.max(1, duration) / 1000f)));
    }

    protected void logStreamStart(long position) {
        mLogger.i(TAG, "stream start: " + new Date() + ", position: " + position);
    }

    protected void logStreamIncrement(final long position, final long duration, final long byteCount) {
        mLogger.i(TAG, "stream increment: " + new Date() + ", position: " + position + ", duration: " + duration + ", bytes : " + byteCount + ", rate: " + this.formatRate(byteCount, duration));
    }

    protected void logStreamCompletion(final long position, final long duration, final long byteCount) {
        mLogger.i(TAG, "stream completion: " + new Date() + ", position: " + position + ", duration: " + duration + ", bytes : " + byteCount + ", rate: " + this.formatRate(byteCount, duration));
    }

    protected void logStreamClose(long position) {
        mLogger.i(TAG, "stream close: " + new Date() + ", position: " + position);
    }

}
