package uk.co.braratra.playback.stream.inputstream;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import uk.co.braratra.playback.stream.index.SDInputStreamIndex;
import uk.co.braratra.playback.util.SDStreamUtil;

/**
 * Wraps a set of {@link InputStream} objects in a fallback context, so if one {@link InputStream}
 * fails or ends, the next is tried in its place, skipped to where the previous one left off.
 */
public class SDFallbackInputStream extends InputStream implements SDInputStreamIndex {

    /**
     * Every stream before mStreamIndex has already been closed by moveToNextStream. The index only
     * moves forward.
     */
    private final List<? extends InputStream> mInputStreams;

    private int mStreamIndex;
    private boolean mClosed;
    /**
     * Bytes delivered so far across all streams, by read or skip. A replacement stream is skipped
     * ahead by this much before use.
     */
    private long mBytePosition;

    public SDFallbackInputStream(final InputStream... inputStreams) {

        if (inputStreams.length == 0) {
            throw new IllegalArgumentException("at least one stream must be provided");
        }

        // Arrays.asList stays backed by the caller's array, and the list constructor keeps the
        // caller's list itself. Later changes to either show up here.
        mInputStreams = Arrays.asList(inputStreams);
    }

    public SDFallbackInputStream(final List<? extends InputStream> inputStreams) {

        if (inputStreams.size() == 0) {
            throw new IllegalArgumentException("at least one stream must be provided");
        }

        mInputStreams = inputStreams;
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
        // Each step closes the stream it leaves, so every stream from the current one onward ends
        // up closed. An offset of 0 avoids skipping streams that are about to be closed.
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
                    return -1;
                }

                final int value = currentStream.read();

                if (value != -1) {
                    mBytePosition += 1L;
                    return value;
                }

                // The end of one stream is handled like a failure: the next stream is skipped to
                // mBytePosition and the loop reads from it. With none left, getCurrentStream
                // returns null and -1 is returned.
                moveToNextStream(mBytePosition);

            } catch (IOException ex) {

                // An error is rethrown only when no stream is left to take over.
                if (moveToNextStream(mBytePosition) == null) {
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
                    return -1;
                }

                final int readBytes = currentStream.read(buffer, offset, length);

                if (readBytes != -1) {
                    mBytePosition += readBytes;
                    return readBytes;
                }

                moveToNextStream(mBytePosition);

            } catch (final IOException ex) {

                if (moveToNextStream(mBytePosition) == null) {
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

        // nothing to skip; don't treat a zero result as the end of the current stream
        if (byteCount <= 0L) {
            return 0L;
        }

        while (true) {
            try {
                final InputStream currentStream = getCurrentStream();

                if (currentStream == null) {
                    return 0L;
                }

                final long bytesSkipped = currentStream.skip(byteCount);

                // A zero skip counts as the end of the current stream, which moves on to the next
                // one.
                if (bytesSkipped != 0) {
                    mBytePosition += bytesSkipped;
                    return bytesSkipped;
                }

                moveToNextStream(mBytePosition);

            } catch (final IOException e) {

                if (moveToNextStream(mBytePosition) == null) {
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
        // Returns -1 once all streams are used up.
        return mStreamIndex < mInputStreams.size() ? mStreamIndex : -1;
    }

    /**
     * Advances to the next stream and skips it to the offset. Streams whose skip falls short or
     * throws are passed over in turn. Returns null when the list runs out, leaving mStreamIndex
     * equal to its size. The stream being left is always closed in finally, even on early returns.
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

            if (skipToPositionOffset == 0L) {
                return newStream;
            }

            // safeSkip returns -1 on an IOException, which never equals the positive offset, so a
            // failing stream is passed over.
            if (safeSkip(newStream, skipToPositionOffset) == skipToPositionOffset) {
                return newStream;
            }

            return moveToNextStream(skipToPositionOffset);

        } finally {
            try {
                // Close errors are ignored so they cannot break the move to the next stream.
                mInputStreams.get(previousStreamIndex).close();
            } catch (final IOException ignore) {}
        }
    }

    private static long safeSkip(final InputStream inputStream, final long skipByteCount) {
        try {
            return SDStreamUtil.skip(inputStream, skipByteCount);
        } catch (final IOException ex) {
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

        // Indexes the list directly because getCurrentStream declares IOException, which lookup
        // cannot throw.
        final InputStream currentStream = (mStreamIndex >= mInputStreams.size()) ? null : mInputStreams.get(mStreamIndex);
        return (currentStream != null) ? Lookup.lookup(currentStream, target) : null;
    }
}
