/*
 * Delays the HTTP request until it is needed. The builder configures an SDHttpDataStream, and
 * checkOpen, run at the start of every read and skip, opens it once at offset 0 and keeps the
 * length that open returns. Reads go straight to the data stream, close releases it only if it was
 * opened, and getLength reports -1 until the first read or skip.
 */
package uk.co.braratra.playback.stream.sizeinputstream;

import java.io.IOException;

import uk.co.braratra.playback.playback.SDDataSpec;
import uk.co.braratra.playback.playback.SDHttpDataStream;

/**
 * Reads a url over HTTP. The request is made on the first read or skip, which sets the length.
 */
public class SDHttpRequestInputStream extends SDSizeInputStream {

    public static class Builder {

        private final SDHttpDataStream.Builder mDataStreamBuilder;

        public Builder(final String url) {
            mDataStreamBuilder = new SDHttpDataStream.Builder(url);
        }

        /**
         * Set allow cross protocol redirections (http <--> https)
         */
        public Builder setAllowCrossProtocolRedirect(final boolean allowCrossProtocolRedirect) {
            mDataStreamBuilder.setAllowCrossProtocolRedirect(allowCrossProtocolRedirect);
            return this;
        }

        public SDHttpRequestInputStream build() {
            return new SDHttpRequestInputStream(mDataStreamBuilder.build());
        }
    }

    private final SDHttpDataStream mDataStream;
    /**
     * Reused by read(), so a single-byte read allocates nothing.
     */
    private final byte[] mSingleByteArray = new byte[1];

    private boolean mOpen;
    private boolean mClosed;
    private long mLength = -1;

    private SDHttpRequestInputStream(final SDHttpDataStream dataStream) {
        mDataStream = dataStream;
    }

    @Override
    public long getLength() {
        return mLength;
    }

    @Override
    public int read() throws IOException {
        if (read(mSingleByteArray, 0, 1) == -1) {
            return -1;
        }
        // Masks the signed byte into 0 to 255, so a byte of -1 (0xff) returns 255 and not the
        // end-of-stream marker.
        return mSingleByteArray[0] & 0xff;
    }

    @Override
    public int read(final byte[] buffer, final int offset, final int length) throws IOException {
        checkOpen();
        return mDataStream.read(buffer, offset, length);
    }

    @Override
    public long skip(final long byteCount) throws IOException {
        checkOpen();
        // checkOpen runs first, so the request is made even when a skip is the first call.
        return super.skip(byteCount);
    }

    @Override
    public void close() throws IOException {
        if (mClosed) {
            return;
        }
        mClosed = true;
        // A stream closed before any read or skip makes no request at all.
        if (mOpen) {
            mDataStream.close();
        }
    }

    private void checkOpen() throws IOException {
        if (mClosed) {
            // Once closed, reads and skips fail instead of opening the stream again.
            throw new IOException("stream closed");
        }
        if (!mOpen) {
            // The value open returns becomes the length. mOpen is set only after open returns, so
            // a failed open is tried again on the next read.
            mLength = mDataStream.open(new SDDataSpec.Builder(0).build());
            mOpen = true;
        }
    }

}
