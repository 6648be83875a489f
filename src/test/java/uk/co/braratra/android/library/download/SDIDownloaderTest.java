/*
 * Runs a download of a purchased track from end to end with job work shadowed, then checks that
 * exactly one non-empty file lands in the download job's destination folder. The downloader is
 * terminated after each test.
 */
package uk.co.braratra.android.library.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

import uk.co.braratra.android.JobWork;
import uk.co.braratra.android.StoreTestRunner;
import uk.co.braratra.android.library.MusicTestSupport;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.server.job.SDIDownloadTrackJob;

@RunWith(StoreTestRunner.class)
@Config(shadows = JobWork.class)
public class SDIDownloaderTest {

    @After
    public void stopDownloader() {
        // the downloader's threads would otherwise outlive this test's app and database
        SDIApplication.getDownloader().terminate();
    }

    /** E1: a purchased track queued for download is fetched from the store into the download folder. */
    @Test
    public void downloadLockerTrack() throws Exception {
        MusicTestSupport.signInWithLocker();
        // The file check follows with no wait, so this call must return only after locker track
        // 309 has been fetched.
        MusicTestSupport.download(309);
        // Filtering with File::isFile counts files only, so any subfolders in the destination
        // don't change the count.
        File[] files = SDIDownloadTrackJob.getDestinationDirectory(RuntimeEnvironment.getApplication()).listFiles(File::isFile);
        assertEquals(1, files.length);
        assertTrue(files[0].length() > 0);
    }
}
