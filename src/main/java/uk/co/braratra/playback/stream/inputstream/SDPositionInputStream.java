/*
 * Counts the bytes read or skipped through the wrapped stream and exposes the running total
 * through getPosition, which still answers after close.
 */
package uk.co.braratra.playback.stream.inputstream;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import uk.co.braratra.playback.stream.index.SDInputStreamIndex;

public class SDPositionInputStream extends FilterInputStream implements SDInputStreamIndex {

    private boolean mClosed;

    private long mPosition;

    public SDPositionInputStream(InputStream stream) {
        super(stream);
    }

    @Override
    public final int read() throws IOException {
        if (mClosed) throw new IOException("stream closed");
        final int read = super.read();
        // -1 marks end of stream and leaves the count alone.
        if (read != -1) mPosition += 1;
        return read;
    }

    @Override
    public final int read(final byte[] buffer, final int byteOffset, final int byteCount) throws IOException {
        if (mClosed) throw new IOException("stream closed");
        final int read = super.read(buffer, byteOffset, byteCount);
        if (read != -1) mPosition += read;
        return read;
    }

    @Override
    public final long skip(final long byteCount) throws IOException {
        if (mClosed) throw new IOException("stream closed");
        final long skipped = super.skip(byteCount);
        // The amount actually skipped is added, not the amount asked for, so a short skip keeps
        // the count exact.
        mPosition += skipped;
        return skipped;
    }

    @Override
    public void close() throws IOException {
        // Closing twice has no effect.
        if (mClosed) return;
        // Marked before the wrapped close so a failing close still blocks reads.
        mClosed = true;
        super.close();
    }

    public long getPosition() {
        return mPosition;
    }

    @Override
    public <T> T lookup(final Class<T> type) {
        // Stops at this stream when it matches; a closed stream ends the search.
        if (type.isInstance(this)) return (T) this;
        if (mClosed) return null;
        return Lookup.lookup(in, type);
    }

}
