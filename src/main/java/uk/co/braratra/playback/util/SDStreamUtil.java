/*
 * Skips bytes on an input stream even where skip stops short, by falling back to reading and
 * discarding into a bounded buffer.
 */
package uk.co.braratra.playback.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stream helpers.
 */
public class SDStreamUtil {

    private static final int SKIP_BUFFER_SIZE = 8192;

    /**
     * Skips byteCount bytes, calling skip until it makes no more progress, then reading.
     *
     * @return the number of bytes skipped, less than byteCount only at the end of the stream.
     */
    public static long skip(final InputStream inputStream, final long byteCount) throws IOException {
        long skipped = 0;
        while (skipped < byteCount) {
            final long count = inputStream.skip(byteCount - skipped);
            // A zero or negative count may mean end of stream or only a stream that cannot skip.
            // The remainder goes to reading, which tells these apart by -1.
            if (count <= 0) {
                break;
            }
            skipped += count;
        }
        return skipped + skipByReading(inputStream, byteCount - skipped);
    }

    /**
     * Skips byteCount bytes by reading and dropping them.
     *
     * @return the number of bytes skipped, less than byteCount only at the end of the stream.
     */
    public static long skipByReading(final InputStream inputStream, final long byteCount) throws IOException {
        // The buffer holds at most 8192 bytes and at least one. A byteCount of zero or below
        // allocates one byte and reads nothing.
        final byte[] buffer = new byte[(int) Math.min(SKIP_BUFFER_SIZE, Math.max(byteCount, 1))];
        long skipped = 0;
        while (skipped < byteCount) {
            final int read = inputStream.read(buffer, 0, (int) Math.min(buffer.length, byteCount - skipped));
            if (read == -1) {
                break;
            }
            skipped += read;
        }
        return skipped;
    }

}
