/*
 * Adapts an SDDataStream to the InputStream interface so that each read goes straight to the data
 * stream's read. There are two ways to build one. fromOpenDataStream wraps a stream that is
 * already open. The public constructor keeps a spec and opens the data stream lazily through
 * checkOpen on the first read or skip. Every read and skip path first rejects use after close and
 * then calls checkOpen. close closes the data stream at most once.
 */
package uk.co.braratra.playback.stream;

import java.io.IOException;
import java.io.InputStream;

import uk.co.braratra.playback.playback.SDDataSpec;
import uk.co.braratra.playback.playback.SDDataStream;

/**
 * Proxies an {@link InputStream} to an {@link SDDataStream}.
 * When constructed with a data spec for the underlying data stream, that data stream
 * will be opened on the first read or skip.
 */
public final class SDDataStreamInputStream extends InputStream {

    private final SDDataStream mDataStream;
    private final SDDataSpec mDataSpec;
    /**
     * A reused one-byte buffer, so that read() goes through the array path and gets the same
     * closed and open checks.
     */
    private final byte[] mSingleByteArray = new byte[1];

    private boolean mOpen;
    private boolean mClosed;

    private SDDataStreamInputStream(final SDDataStream dataStream) {
        super();

        mDataStream = dataStream;
        mDataSpec = null;
        // Marked open at once because fromOpenDataStream is given a stream that is already open,
        // so checkOpen never needs the null spec.
        mOpen = true;
    }

    public SDDataStreamInputStream(final SDDataStream dataStream, final SDDataSpec dataSpec) {
        super();

        mDataStream = dataStream;
        mDataSpec = dataSpec;
    }

    @Override
    public int read() throws IOException {
        if (read(mSingleByteArray) == -1) {
            return -1;
        }
        // The mask turns the signed byte into 0 to 255, so byte -1 comes back as 255 and can't be
        // mistaken for the -1 end marker.
        return mSingleByteArray[0] & 0xff;
    }

    @Override
    public int read(final byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }

    @Override
    public int read(final byte[] buffer, final int offset, final int length) throws IOException {
        if (mClosed) {
            // Use after close throws the unchecked IllegalStateException rather than an
            // IOException.
            throw new IllegalStateException("stream closed");
        }
        checkOpen();
        return mDataStream.read(buffer, offset, length);
    }

    @Override
    public long skip(final long byteCount) throws IOException {
        if (mClosed) {
            throw new IllegalStateException("stream closed");
        }
        checkOpen();
        // InputStream.skip reads and discards through read(byte[], int, int), so the skipped bytes
        // are still pulled from the data stream.
        return super.skip(byteCount);
    }

    @Override
    public void close() throws IOException {
        if (mClosed) {
            return;
        }
        mDataStream.close();
        // The flag is set only after the data stream closes without throwing, so a failed close is
        // attempted again on the next call.
        mClosed = true;
    }

    private void checkOpen() throws IOException {
        if (mOpen) {
            return;
        }
        if (mDataSpec == null) {
            throw new IOException("no data spec provided to open");
        }
        // If open throws, mOpen stays false and the next read or skip tries to open again.
        mDataStream.open(mDataSpec);
        mOpen = true;
    }

    public static SDDataStreamInputStream fromOpenDataStream(SDDataStream dataStream) {
        return new SDDataStreamInputStream(dataStream);
    }

}
