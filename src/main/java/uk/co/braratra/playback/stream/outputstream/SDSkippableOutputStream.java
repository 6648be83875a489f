package uk.co.braratra.playback.stream.outputstream;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An output stream that can move past bytes it is not given, as a copy of an input that skips.
 */
public abstract class SDSkippableOutputStream extends OutputStream {

    /**
     * Moves the output on by byteCount bytes without writing them.
     */
    public abstract void skip(long byteCount) throws IOException;

}
