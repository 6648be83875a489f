package uk.co.braratra.playback.stream.inputstream;

import java.io.IOException;
import java.io.InputStream;

/**
 * An {@link InputStream} which throws a predetermined IOException from
 * its read/skip/available methods.
 * <p />
 * This is useful as a stand-in when opening an {@link InputStream} from a source
 * fails, so that the error is only thrown once the stream is actually accessed.
 */
public class SDErrorInputStream extends InputStream {

    /**
     * The same instance is thrown on every call, so its stack trace shows where it was created,
     * not the failing read. close is inherited and does not throw.
     */
    private final IOException mException;

    public SDErrorInputStream(final IOException exception) {
        super();

        mException = exception;
    }

    @Override
    public int available() throws IOException {
        throw mException;
    }

    @Override
    public int read() throws IOException {
        throw mException;
    }

    @Override
    public int read(final byte[] buffer) throws IOException {
        throw mException;
    }

    @Override
    public int read(final byte[] buffer, final int offset, final int length) throws IOException {
        throw mException;
    }

    @Override
    public long skip(final long byteCount) throws IOException {
        throw mException;
    }

}
