/*
 * Writes a 5000-byte file into the app cache, asks the application's media server for a local URL
 * to it, then fetches it twice over a raw socket, once whole and once from a Range start. The
 * helper get speaks HTTP/1.0 by hand and reads until the server closes, so the assertions see the
 * exact status line, headers and body bytes the server sent.
 */
package uk.co.braratra.android.library.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import uk.co.braratra.android.StoreTestRunner;
import uk.co.braratra.android.library.SDIApplication;

@RunWith(StoreTestRunner.class)
public class SDIMediaServerTest {

    /** The local media server proxies a file: 200 with the whole body, 206 with Content-Range from a Range start. */
    @Test
    public void servesFileWithRanges() throws Exception {
        byte[] body = new byte[5000];
        // Each byte is its index cut to 8 bits, so index 1000 holds (byte) 1000, and a body's
        // first byte shows which file offset it came from.
        for (int i = 0; i < body.length; i++) {
            body[i] = (byte) i;
        }
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "track.mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(body);
        }
        String url = SDIApplication.getMediaServer().buildMediaServerUrl(file, "audio/mpeg");
        // A null URL means the server gave no address for the file, and the requests below would
        // have nothing to connect to.
        assertNotNull("media server not started", url);
        assertTrue(url, url.startsWith("http://127.0.0.1:"));

        String[] full = get(url, null);
        assertTrue(full[0], full[0].startsWith("HTTP/1.0 200"));
        assertTrue(full[0], full[0].contains("Content-Length: 5000"));
        assertEquals(5000, full[1].length());

        String[] part = get(url, "bytes=1000-");
        assertTrue(part[0], part[0].startsWith("HTTP/1.0 206"));
        // For bytes=1000- on a 5000-byte file, the last byte is 4999 and the length is 5000 - 1000
        // = 4000.
        assertTrue(part[0], part[0].contains("Content-Range: bytes 1000-4999/5000"));
        assertTrue(part[0], part[0].contains("Content-Length: 4000"));
        assertEquals(4000, part[1].length());
        // Checks that the body starts at offset 1000 rather than 0, by comparing against the
        // pattern byte written at index 1000.
        assertEquals((byte) 1000, (byte) part[1].charAt(0));
    }

    /** Sends one GET as a media player would; returns the header block and the body (as ISO-8859-1). */
    private static String[] get(String url, String range) throws Exception {
        URL u = new URL(url);
        try (Socket socket = new Socket("127.0.0.1", u.getPort())) {
            socket.setSoTimeout(10000);
            OutputStream out = socket.getOutputStream();
            // Without keep-alive, the read loop below ends at end of stream instead of counting
            // Content-Length; the empty line closes the header block.
            String request = "GET " + u.getFile() + " HTTP/1.0\r\nHost: 127.0.0.1\r\n"
                + (range != null ? "Range: " + range + "\r\n" : "") + "\r\n";
            out.write(request.getBytes(StandardCharsets.US_ASCII));
            out.flush();
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                all.write(buffer, 0, n);
            }
            // ISO-8859-1 maps every byte to one char, so body lengths in chars equal byte counts,
            // and charAt gives back the raw byte value.
            String text = new String(all.toByteArray(), StandardCharsets.ISO_8859_1);
            int split = text.indexOf("\r\n\r\n");
            // split + 4 skips the four CR LF CR LF characters that separate the headers from the
            // body.
            return new String[] {text.substring(0, split), text.substring(split + 4)};
        }
    }
}
