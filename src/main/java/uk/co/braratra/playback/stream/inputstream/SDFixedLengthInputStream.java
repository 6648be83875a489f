/*
 * Caps the wrapped stream at mLength bytes. Read sizes and skip counts are clamped to what
 * remains, and mPosition counts the bytes actually consumed. Once the limit is reached, reads
 * report end of stream and skips report 0. lookup matches itself and otherwise searches the
 * wrapped stream.
 */
package uk.co.braratra.playback.stream.inputstream;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import uk.co.braratra.playback.stream.index.SDInputStreamIndex;

public class SDFixedLengthInputStream extends FilterInputStream implements SDInputStreamIndex {

    private final long mLength;
    private boolean mClosed;
    private long mPosition;

    public SDFixedLengthInputStream(final InputStream inputStream, final long length) {
        super(inputStream);

        mLength = length;
    }

    @Override
    public int read() throws IOException {
        if (mClosed) {
            throw new IOException("stream closed");
        }

        // An equality check is enough because clamping never lets mPosition pass mLength.
        if (mPosition == mLength) {
            return -1;
        }

        final int value = super.read();

        if (value != -1) {
            mPosition += 1;
        }

        return value;
    }

    @Override
    public int read(final byte[] buffer, final int offset, final int len) throws IOException {
        if (mClosed) {
            throw new IOException("stream closed");
        }

        if (mPosition == mLength) {
            return -1;
        }

        // The cast is sound because the minimum is at most len, an int. For example, with len
        // 8192, mLength 100 and mPosition 90, at most 10 bytes are requested.
        final int bytesRead = super.read(buffer, offset, (int) Math.min(len, mLength - mPosition));

        if (bytesRead != -1) {
            mPosition += bytesRead;
        }

        return bytesRead;
    }

    @Override
    public long skip(final long byteCount) throws IOException {
        if (mClosed) {
            throw new IOException("stream closed");
        }

        if (mPosition == mLength) {
            return 0L;
        }

        // FilterInputStream.skip passes the clamped count to the wrapped stream, which may skip
        // fewer bytes. Only the real count is added to mPosition.
        final long skipped = super.skip(Math.min(byteCount, mLength - mPosition));

        mPosition += skipped;

        return skipped;
    }

    @Override
    public void close() throws IOException {
        if (mClosed) {
            return;
        }

        mClosed = true;
        super.close();
    }

    @Override
    public <T> T lookup(Class<T> target) {
        if (target.isInstance(this)) {
            return target.cast(this);
        }
        if (mClosed) {
            return null;
        }

        // in is the protected field of FilterInputStream that holds the wrapped stream.
        return Lookup.lookup(in, target);
    }
}
