/*
 * Reads from the first of several candidate InputStreams that answers a read without throwing.
 * While no stream is engaged, a failing read or skip makes moveToNextStream close the current
 * stream, take the next one, and skip it forward by the bytes already skipped, held in
 * mInitialBytePosition. The first read that returns, including one returning -1, engages that
 * stream. Streams after it are then closed and removed, and any later errors propagate. A skip
 * that succeeds only adds to the offset and does not engage. lookup passes on to whichever stream
 * is current.
 */
package uk.co.braratra.playback.stream.inputstream;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import uk.co.braratra.playback.stream.index.SDInputStreamIndex;
import uk.co.braratra.playback.util.SDStreamUtil;

/**
 * Wraps a set of {@link InputStream} objects so that reading starts and keeps going on the
 * first {@link InputStream} that responds. Until a stream has been engaged, a failure moves
 * on to the next stream, skipped to the same position; once one is engaged, the remaining
 * streams are closed and errors are passed on.
 */
public class SDFirstResponseInputStream extends InputStream implements SDInputStreamIndex {

    /**
     * The candidates in order. Streams before mStreamIndex are already closed, and after
     * engagement nothing follows it.
     */
    private final List<? extends InputStream> mInputStreams;

    private int mStreamIndex;
    private boolean mClosed;
    /**
     * The bytes skipped before engagement, used as the offset a replacement stream must be skipped
     * to so that it lines up with the failed one.
     */
    private long mInitialBytePosition;
    private boolean mStreamEngaged;

    public SDFirstResponseInputStream(final InputStream... inputStreams) {

        if (inputStreams.length == 0) {
            throw new IllegalArgumentException("at least one stream must be provided");
        }

        // The copy matters because Arrays.asList is fixed-size and closeAndTrimRedundantStreams
        // removes entries. The copy also leaves the caller's array untouched.
        mInputStreams = new ArrayList<>(Arrays.asList(inputStreams));
    }

    public SDFirstResponseInputStream(final List<? extends InputStream> inputStreams) {

        if (inputStreams.size() == 0) {
            throw new IllegalArgumentException("at least one stream must be provided");
        }

        // The list is copied for the same reason, so trimming never changes the caller's list.
        mInputStreams = new ArrayList<>(inputStreams);
    }

    @Override
    public int available() throws IOException {
        if (mClosed) {
            throw new IOException("stream closed");
        }

        final InputStream currentStream = getCurrentStream();

        return (currentStream != null) ? currentStream.available() : 0;
    }

    @Override
    public void close() throws IOException {
        if (mClosed) {
            return;
        }

        mClosed = true;
        // Each call closes the stream it leaves. With three streams at index 0, the calls return B
        // (closing A), then C (closing B), then null (closing C), which ends the loop.
        while (moveToNextStream(0L) != null) {}
    }

    @Override
    public int read() throws IOException {
        if (mClosed) {
            throw new IOException("stream closed");
        }

        while (true) {
            try {
                final InputStream currentStream = getCurrentStream();

                if (currentStream == null) {
                    throw new IOException("no current stream");
                }

                final int value = currentStream.read();

                if (!mStreamEngaged) {
                    mStreamEngaged = true;
                    // From here on a failure is thrown instead of falling back, and the unused
                    // alternatives are released.
                    closeAndTrimRedundantStreams();
                }

                return value;

            } catch (IOException ex) {

                // Falls back only before engagement. If no further stream can be lined up, the
                // original exception is thrown rather than a generic one.
                if (mStreamEngaged || moveToNextStream(mInitialBytePosition) == null) {
                    throw ex;
                }

            }
        }
    }

    @Override
    public int read(final byte[] buffer, final int offset, final int length) throws IOException {
        if (mClosed) {
            throw new IOException("stream closed");
        }

        while (true) {
            try {
                final InputStream currentStream = getCurrentStream();

                if (currentStream == null) {
                    throw new IOException("no current stream");
                }

                final int readBytes = currentStream.read(buffer, offset, length);

                if (!mStreamEngaged) {
                    mStreamEngaged = true;
                    closeAndTrimRedundantStreams();
                }

                return readBytes;

            } catch (final IOException ex) {

                // Same fallback rule as read().
                if (mStreamEngaged || moveToNextStream(mInitialBytePosition) == null) {
                    throw ex;
                }

            }
        }
    }

    @Override
    public long skip(final long byteCount) throws IOException {
        if (mClosed) {
            throw new IOException("stream closed");
        }

        while (true) {
            try {
                final InputStream currentStream = getCurrentStream();

                if (currentStream == null) {
                    throw new IOException("no current stream");
                }

                final long bytesSkipped = currentStream.skip(byteCount);

                if (!mStreamEngaged) {
                    // Only skips before engagement are recorded, because only then might a
                    // replacement stream need to be brought to the same position.
                    mInitialBytePosition += bytesSkipped;
                }

                return bytesSkipped;

            } catch (final IOException e) {

                if (mStreamEngaged || moveToNextStream(mInitialBytePosition) == null) {
                    throw e;
                }

            }
        }
    }

    /**
     * Gets the currently open {@link InputStream}.
     *
     * @return the currently open {@link InputStream}, or null if none are currently open
     * @throws java.io.IOException if this stream has been closed
     */
    @SuppressWarnings({"UnusedDeclaration"})
    public InputStream getCurrentStream() throws IOException {
        if (mClosed) {
            throw new IOException("stream closed");
        }

        InputStream currentStream = null;

        if (mStreamIndex < mInputStreams.size()) {
            currentStream = mInputStreams.get(mStreamIndex);
        }

        return currentStream;
    }

    public int getCurrentStreamIndex() {
        // Returns -1 once every candidate has been used up.
        return mStreamIndex < mInputStreams.size() ? mStreamIndex : -1;
    }

    /**
     * Advances past the current stream and closes it in the finally block, whatever the outcome.
     * It returns null when no candidates are left. For example, with streams A, B and C and an
     * offset of 100, if B skips only 40 the method recurses, so B is closed and C is tried; A is
     * closed by the outer call.
     */
    private InputStream moveToNextStream(final long skipToPositionOffset) {
        if (mStreamIndex >= mInputStreams.size()) {
            return null;
        }

        final int previousStreamIndex = mStreamIndex;
        try {

            mStreamIndex++;

            if (mStreamIndex == mInputStreams.size()) {
                return null;
            }

            final InputStream newStream = mInputStreams.get(mStreamIndex);

            // A zero offset needs no skip. close uses this path so that it never skips while
            // draining.
            if (skipToPositionOffset == 0L) {
                return newStream;
            }

            if (safeSkip(newStream, skipToPositionOffset) == skipToPositionOffset) {
                return newStream;
            }

            return moveToNextStream(skipToPositionOffset);

        } finally {
            try {
                mInputStreams.get(previousStreamIndex).close();
            } catch (final IOException ignore) {}
        }
    }

    private void closeAndTrimRedundantStreams() {
        while (mInputStreams.size() > (mStreamIndex + 1)) {
            // Indices up to the current one stay in place, so mStreamIndex remains valid after the
            // removal.
            final InputStream streamToClose = mInputStreams.remove(mStreamIndex + 1);
            try {
                streamToClose.close();
            } catch (final IOException ignore) {}
        }
    }

    private static long safeSkip(final InputStream inputStream, final long skipByteCount) {
        try {
            return SDStreamUtil.skip(inputStream, skipByteCount);
        } catch (final IOException ex) {
            // -1 never equals a non-zero requested offset, so a stream that fails to skip is
            // passed over.
            return -1L;
        }
    }

    @Override
    public <T> T lookup(Class<T> target) {
        if (target.isInstance(this)) {
            return target.cast(this);
        }
        if (mClosed) {
            return null;
        }

        // The current stream is found directly rather than through getCurrentStream, which could
        // throw.
        final InputStream currentStream = (mStreamIndex >= mInputStreams.size()) ? null : mInputStreams.get(mStreamIndex);
        return (currentStream != null) ? Lookup.lookup(currentStream, target) : null;
    }
}
