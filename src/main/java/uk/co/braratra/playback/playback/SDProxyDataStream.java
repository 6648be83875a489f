/*
 * Forwards open, read and close unchanged to the wrapped stream, so a subclass can override single
 * calls and leave the rest delegated.
 */
package uk.co.braratra.playback.playback;

import java.io.IOException;

public class SDProxyDataStream<S extends SDDataStream> implements SDDataStream {

    private final S mStream;

    public SDProxyDataStream(S wrappedStream) {
        mStream = wrappedStream;
    }

    /**
     * Package-private, so only code in this package can reach the wrapped stream directly.
     */
    S getWrappedStream() {
        return mStream;
    }

    @Override
    public long open(SDDataSpec dataSpec) throws IOException {
        return mStream.open(dataSpec);
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        return mStream.read(buffer, offset, readLength);
    }

    @Override
    public void close() throws IOException {
        mStream.close();
    }
}
