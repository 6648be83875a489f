/*
 * Defines a stream whose length is known only after reading begins. readToInitialise forces one
 * read, then wraps a sequence of that byte and the rest, and also passes the original stream to
 * the delegate.
 */
package uk.co.braratra.playback.stream.sizeinputstream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;

/**
 * An input stream that knows the length of its data, once it has been initialised by reading.
 */
public abstract class SDSizeInputStream extends InputStream {

    /**
     * @return the length of the data in bytes, or -1 while it is unknown.
     */
    public abstract long getLength();

    /**
     * Reads the first byte of the stream, so that its length is known, and gives a stream that
     * returns that byte before the rest.
     */
    public static SDSizeInputStream readToInitialise(final SDSizeInputStream inputStream) throws IOException {
        final int first = inputStream.read();
        // On an empty stream nothing is replayed, so the wrapper reads as empty too.
        final byte[] read = first == -1 ? new byte[0] : new byte[] { (byte) first };
        return new SDDelegateSizeInputStream(new SequenceInputStream(new ByteArrayInputStream(read), inputStream), inputStream);
    }

}
