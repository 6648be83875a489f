package uk.co.braratra.playback.playback;

import java.io.IOException;

/**
 * Implementation of {@link SDDataStream} that fails to open with the supplied exception.
 *
 */
public class SDErrorDataStream implements SDDataStream {

    /**
     * Thrown from every open call. The same instance is rethrown each time.
     */
    private final IOException mException;

    public SDErrorDataStream(final IOException exception) {
        mException = exception;
    }

    @Override
    public long open(final SDDataSpec dataSpec) throws IOException {
        throw mException;
    }

    @Override
    public void close() throws IOException {
        // no-op
    }

    @Override
    public int read(final byte[] bytes, final int offset, final int length) throws IOException {
        // Always returns 0, because open never succeeds on this stream.
        return 0;
    }
}
