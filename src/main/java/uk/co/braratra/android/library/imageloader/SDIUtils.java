/*
 * Copies a stream to another through a fixed buffer for the image loader.
 */
package uk.co.braratra.android.library.imageloader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers for the image loader.
 */
public class SDIUtils {

    /**
     * Bytes read per call; a larger value means fewer read and write calls.
     */
    private static final int BUFFER_SIZE = 1024;

    /**
     * Copies the input to the output until the input ends. Neither stream is closed.
     */
    public static void CopyStream(final InputStream input, final OutputStream output) throws IOException {
        final byte[] buffer = new byte[BUFFER_SIZE];
        int count;
        // Stops only when read returns -1, and writes exactly the bytes read each time.
        while ((count = input.read(buffer, 0, BUFFER_SIZE)) != -1) {
            output.write(buffer, 0, count);
        }
    }
}
