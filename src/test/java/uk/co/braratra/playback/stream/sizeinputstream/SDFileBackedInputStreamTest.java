/*
 * Streams a preview clip from StoreStandIn and checks the length-aware stream classes. An
 * SDHttpRequestInputStream does not know its length before reading, so
 * SDSizeInputStream.readToInitialise reads ahead to learn it and still returns the first byte
 * first. SDDelegateSizeInputStream views the rest of a stream with a stated length.
 * SDFileBackedInputStream copies everything read into a file and reports an expected length until
 * its source knows the real one.
 */
package uk.co.braratra.playback.stream.sizeinputstream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import uk.co.braratra.android.StoreTestRunner;
import uk.co.braratra.standin.StoreStandIn;

@RunWith(StoreTestRunner.class)
public class SDFileBackedInputStreamTest {

    /** A 30 s preview clip of the stand-in: 1149 frames of 417 bytes. */
    private static final String CLIP_URL = "http://previews.musicstore.example/clip/301";
    /**
     * 1149 × 417 = 479133 bytes, the full body length.
     */
    private static final long CLIP_LENGTH = 1149L * 417L;

    @Test
    public void httpStreamKnowsItsLengthAfterInitialisingAndSkipsToPositions() throws Exception {
        StoreStandIn.start();
        final SDHttpRequestInputStream http = new SDHttpRequestInputStream.Builder(CLIP_URL).build();
        // -1 marks a length not known yet, before anything has been read.
        assertEquals(-1L, http.getLength());
        final SDSizeInputStream initialised = SDSizeInputStream.readToInitialise(http);
        assertEquals(CLIP_LENGTH, initialised.getLength());
        // the byte read to initialise comes first: a frame header starts 0xFF 0xFB
        assertEquals(0xFF, initialised.read());
        assertEquals(0xFB, initialised.read());
        // The two header bytes plus 415 more make 417, the end of the first frame, so the next
        // read is the second frame's first byte.
        assertEquals(415L, initialised.skip(415L));
        assertEquals(0xFF, initialised.read());
        // 418 bytes have been read so far (417 + 1), so the remainder is CLIP_LENGTH − 418.
        final SDDelegateSizeInputStream remainder = new SDDelegateSizeInputStream(initialised, initialised.getLength() - 418L);
        assertEquals(CLIP_LENGTH - 418L, remainder.getLength());
        assertEquals(CLIP_LENGTH - 418L, drain(remainder).length);
        // Once drained, further reads keep returning -1.
        assertEquals(-1, remainder.read());
        remainder.close();
    }

    @Test
    public void fileBackedStreamWritesWhatIsReadToItsFile() throws Exception {
        StoreStandIn.start();
        final File destination = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip-301.mp3");
        final SDHttpRequestInputStream http = new SDHttpRequestInputStream.Builder(CLIP_URL).build();
        // 1000 is far below the real length, so the test can tell when it has been replaced.
        final SDFileBackedInputStream fileBacked = new SDFileBackedInputStream.Builder(http, 1000L, destination).build();
        // the expected length stands until the source knows its own
        assertEquals(1000L, fileBacked.getLength());
        final byte[] read = drain(fileBacked);
        assertEquals(CLIP_LENGTH, fileBacked.getLength());
        // The file is read back only after close.
        fileBacked.close();
        assertEquals(CLIP_LENGTH, read.length);
        assertArrayEquals(read, Files.readAllBytes(destination.toPath()));
    }

    private static byte[] drain(SDSizeInputStream in) throws Exception {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        int n;
        // Reads up to 8192 bytes at a time until -1; a short read simply appends fewer bytes.
        while ((n = in.read(buffer, 0, buffer.length)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
