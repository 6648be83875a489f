/*
 * Exercises the stream path for a locker track absent from the device. After sign-in and storage
 * setup, MusicTestSupport.stream plays it and reports its length. The test then waits for a
 * COMPLETE sdicachetrack row with that length, opens the file that row names under the job's
 * destination directory, and proves that a second request through the media server reads the kept
 * file.
 */
package uk.co.braratra.android.library.stream.streamable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import uk.co.braratra.android.Idle;
import uk.co.braratra.android.JobWork;
import uk.co.braratra.android.StoreTestRunner;
import uk.co.braratra.android.library.MusicTestSupport;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.server.job.SDIDownloadStreamTrackJob;
import uk.co.braratra.android.library.stream.SDIMediaServer;

@RunWith(StoreTestRunner.class)
@Config(shadows = JobWork.class)
public class SDIDownloadStreamTrackStreamableTest {

    /** F2: a locker track that is not on the device streams from the store through the media server, is kept in the stream cache and plays from it the next time. */
    @Test
    public void streamLockerTrack() throws Exception {
        MusicTestSupport.signInWithLocker();
        MusicTestSupport.storageFolders();
        long track = MusicTestSupport.trackId(311);
        long length = MusicTestSupport.stream(track);
        assertTrue(length > 0);
        // Polls for up to 5000 ms because the cache row appears after stream returns; a match
        // needs both the COMPLETE state and the byte count that stream reported.
        assertTrue("the streamed track was not kept", Idle.until(() -> MusicTestSupport.count("SELECT count(*) FROM sdicachetrack WHERE sdicachetrack_external_id = ?"
            + " AND sdicachetrack_cache_state = 'COMPLETE' AND sdicachetrack_content_length_bytes = ?", Long.toString(track), Long.toString(length)) == 1, 5000));
        File kept;
        try (Cursor c = SDIApplication.getDbHelper().getReadableDatabase().rawQuery("SELECT sdicachetrack_local_filename FROM sdicachetrack WHERE sdicachetrack_external_id = ?",
                new String[] {Long.toString(track)})) {
            c.moveToFirst();
            // The row stores only a file name; the directory comes from SDIDownloadStreamTrackJob,
            // so both must agree for the file to be found.
            kept = new File(SDIDownloadStreamTrackJob.getDestinationDirectory(RuntimeEnvironment.getApplication()), c.getString(0));
        }
        assertEquals(length, kept.length());
        // the next play reads the kept file: a mark written into it comes back
        try (RandomAccessFile file = new RandomAccessFile(kept, "rw")) {
            // Overwrites the first four bytes in place, so only a read of this very file can
            // return them on the next request.
            file.write("KEPT".getBytes(StandardCharsets.US_ASCII));
        }
        byte[] start = new byte[4];
        try (InputStream in = new URL(SDIMediaServer.getInstance().buildMediaServerUrl(track)).openStream()) {
            // readNBytes waits until four bytes arrive or the stream ends, so a short body fails
            // here instead of comparing a partial mark.
            assertEquals(4, in.readNBytes(start, 0, 4));
        }
        assertEquals("KEPT", new String(start, StandardCharsets.US_ASCII));
    }
}
