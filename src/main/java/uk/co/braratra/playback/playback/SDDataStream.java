package uk.co.braratra.playback.playback;

import java.io.IOException;

/**
 * Read contract: open with a spec, call read repeatedly, then close. read returns -1 at the end of
 * the data.
 */
public interface SDDataStream {

    /**
     * Opens the {@link SDDataStream} to read the data specified by the {@link SDDataSpec}.
     *
     * @param dataSpec The specification of the data to read.
     * @return The number of bytes that can be read from the opened {@link SDDataStream}, or
     *     -1 if the length of the remaining data cannot be determined.
     * @throws IOException If the data could not be opened.
     */
    public long open(SDDataSpec dataSpec) throws IOException;

    /**
     * Reads up to length bytes into bytes starting at offset. Returns the count read, or -1 at the
     * end of the data.
     */
    public int read(final byte[] bytes, final int offset, final int length) throws IOException;

    /**
     *
     * Closes the {@link SDDataStream}.
     *
     * @throws IOException If an error occurs closing the stream.
     */
    public void close() throws IOException;
}
