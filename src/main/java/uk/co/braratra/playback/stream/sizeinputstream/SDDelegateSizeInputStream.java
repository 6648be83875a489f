/*
 * Forwards every read, skip, available and close straight to the wrapped stream. Its length comes
 * either from another size stream, asked on every call so that a length learned later shows up, or
 * from a fixed number given at construction.
 */
package uk.co.braratra.playback.stream.sizeinputstream;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads from another stream, with a length given or taken from a size stream.
 */
public class SDDelegateSizeInputStream extends SDSizeInputStream {

    private final InputStream mInputStream;
    private final SDSizeInputStream mSizeInputStream;
    private final long mLength;

    /**
     * @param sizeInputStream the stream whose length this stream reports.
     */
    public SDDelegateSizeInputStream(final InputStream inputStream, final SDSizeInputStream sizeInputStream) {
        mInputStream = inputStream;
        mSizeInputStream = sizeInputStream;
        // -1 here marks that the length comes from the size stream, and getLength does not return
        // it in that case.
        mLength = -1;
    }

    public SDDelegateSizeInputStream(final InputStream inputStream, final long length) {
        mInputStream = inputStream;
        mSizeInputStream = null;
        // Returned unchanged by getLength; other streams in this package treat -1 as an unknown
        // length.
        mLength = length;
    }

    @Override
    public long getLength() {
        return mSizeInputStream != null ? mSizeInputStream.getLength() : mLength;
    }

    @Override
    public int read() throws IOException {
        return mInputStream.read();
    }

    @Override
    public int read(final byte[] buffer, final int offset, final int length) throws IOException {
        return mInputStream.read(buffer, offset, length);
    }

    @Override
    public long skip(final long byteCount) throws IOException {
        return mInputStream.skip(byteCount);
    }

    @Override
    public int available() throws IOException {
        return mInputStream.available();
    }

    @Override
    public void close() throws IOException {
        // Closes only the wrapped input stream; the size stream is not closed here.
        mInputStream.close();
    }

}
