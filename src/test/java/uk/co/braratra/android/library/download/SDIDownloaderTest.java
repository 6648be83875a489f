/*
 * Tests the track download path. One test signs in, downloads track 309 through the app's download
 * job, and expects a single non-empty file in the destination directory. The other serves a
 * chunked reply from a local JDK HttpServer to JSAFileDownloader and compares the saved bytes with
 * what was sent.
 */
package uk.co.braratra.android.library.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import nz.co.meldavia.android.download.JSAFileDownloader;

import uk.co.braratra.android.JobWork;
import uk.co.braratra.android.StoreTestRunner;
import uk.co.braratra.android.library.MusicTestSupport;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.server.job.SDIDownloadTrackJob;

@RunWith(StoreTestRunner.class)
@Config(shadows = JobWork.class)
public class SDIDownloaderTest {

    /**
     * This runs after each test, even a failed one.
     */
    @After
    public void stopDownloader() {
        // the downloader's threads would otherwise outlive this test's app and database
        SDIApplication.getDownloader().terminate();
    }

    /** E1: a purchased track queued for download is fetched from the store into the download folder. */
    @Test
    public void downloadLockerTrack() throws Exception {
        MusicTestSupport.signInWithLocker();
        MusicTestSupport.download(309);
        // Only regular files are counted, so subdirectories in the download folder don't affect
        // the single-file check.
        File[] files = SDIDownloadTrackJob.getDestinationDirectory(RuntimeEnvironment.getApplication()).listFiles(File::isFile);
        assertEquals(1, files.length);
        assertTrue(files[0].length() > 0);
    }

    /** A reply without a Content-Length (chunked) is downloaded in full, not rejected. */
    @Test
    public void downloadWithoutContentLength() throws Exception {
        byte[] body = "chunked body".getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the OS choose a free port, which is read back below through
        // getAddress().getPort(); backlog 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 0); // length 0: chunked, no Content-Length
            exchange.getResponseBody().write(body);
            // Closing the exchange ends the chunked stream, which is how the client learns the
            // body is complete.
            exchange.close();
        });
        server.start();
        try {
            File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "chunked");
            // The download must report true, and the file must match byte for byte, so a truncated
            // or empty file fails.
            assertTrue(new JSAFileDownloader().download("http://127.0.0.1:" + server.getAddress().getPort() + "/", file));
            assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        } finally {
            // stop(0) shuts the server down at once, freeing the port even if the assertions
            // failed.
            server.stop(0);
        }
    }
}
