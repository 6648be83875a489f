/*
 * Passes the complete listener up to SDCompleteInputStream and keeps the source stream, which
 * subclasses reach through getWrappedInputStream.
 */
package uk.co.braratra.playback.stream.inputstream;

import java.io.InputStream;

/**
 * A complete input stream that reads its data from another stream.
 */
public abstract class SDFilterCompleteInputStream extends SDCompleteInputStream {

    private final InputStream mInputStream;

    protected SDFilterCompleteInputStream(final InputStream inputStream, final CompleteListener completeListener) {
        super(completeListener);
        mInputStream = inputStream;
    }

    protected InputStream getWrappedInputStream() {
        return mInputStream;
    }

}
