/*
 * Checks that the preview job fetches clip 301 into the preview folder, and that a longer leftover
 * part file does not survive into a new clip. The first test builds an
 * ApplicationPreviewTrackConfig giving the id, the format read from the database, the content
 * length and the target file. It runs the job through JSABackgroundJob.Helper.execute on its own
 * thread and waits for that thread to end. The second test runs the first twice, with an oversized
 * ".temp." file planted in between, and compares the lengths.
 */
package uk.co.braratra.android.library.eo.server.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.nio.file.Files;

import nz.co.meldavia.android.background.JSABackgroundJob;

import uk.co.braratra.android.Idle;
import uk.co.braratra.android.StoreTestRunner;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDIFormat;
import uk.co.braratra.standin.StoreStandIn;

/** B7: the 30-second clip of a shop track is fetched from the preview host into the preview folder. */
@RunWith(StoreTestRunner.class)
public class SDIDownloadPreviewTrackJobTest {

    @Test
    public void clipOfATrackIsDownloaded() throws Exception {
        StoreStandIn.start();
        final File clip = new File(SDIDownloadPreviewTrackJob.getDestinationDirectory(SDIApplication.getApplication()), "301.preview");
        // Deleting any earlier clip means the later non-zero length can only come from this run.
        clip.delete();
        final SDIFormat format = SDIDownloadPreviewTrackJob.getFileFormat(SDIApplication.getDbHelper().getReadableDatabase());
        // the config the player's preview streamable gives the job
        final SDIDownloadPreviewTrackJob.ApplicationPreviewTrackConfig config = new SDIDownloadPreviewTrackJob.ApplicationPreviewTrackConfig() {
            private static final long serialVersionUID = 1L;

            @Override
            public long getPreviewTrackSdiId() {
                return 301L;
            }

            @Override
            public SDIFormat getPreviewFileFormat() {
                return format;
            }

            @Override
            public int getPreviewContentLengthBytes() {
                return -1;
            }

            @Override
            public File getDestinationLocation() {
                return clip;
            }
        };
        // A one-element array lets the lambda hand back its result, since a lambda can capture
        // only effectively final locals.
        final Object[] result = new Object[1];
        // The job runs on its own thread so the test thread is free to poll Idle.until meanwhile;
        // the UI thread handler of the application is passed to the job.
        final Thread worker = new Thread(() -> result[0] = JSABackgroundJob.Helper.execute(new SDIDownloadPreviewTrackJob(), SDIApplication.getApplication(),
            SDIDownloadPreviewTrackJob.buildBundle(config), SDIApplication.getApplication().getUiThreadHandler(), null));
        worker.start();
        // Waits up to 20 seconds for the worker to end, after which result[0] holds the Result the
        // job returned.
        assertTrue(Idle.until(() -> !worker.isAlive(), 20000));
        assertEquals(SDIDownloadPreviewTrackJob.ResultCode.SUCCESS, ((SDIDownloadPreviewTrackJob.Result) result[0]).getResultCode());
        assertTrue(clip.length() > 0);
    }

    /** A longer part file left by an earlier, broken download must not stay on the end of the new clip. */
    @Test
    public void longerLeftoverPartFileIsNotKeptInTheClip() throws Exception {
        clipOfATrackIsDownloaded();
        final File clip = new File(SDIDownloadPreviewTrackJob.getDestinationDirectory(SDIApplication.getApplication()), "301.preview");
        final long length = clip.length();
        // The part file is filled with zero bytes and made 1000 bytes longer than the good clip;
        // for example, with a 5000-byte clip the part file is 6000 bytes. If its tail were kept,
        // the new clip would come out at 6000 instead of 5000.
        Files.write(new File(clip.getParentFile(), ".temp.301.preview").toPath(), new byte[(int) length + 1000]);
        clipOfATrackIsDownloaded();
        // An equal length shows the second download replaced the leftover rather than writing over
        // its start.
        assertEquals(length, clip.length());
    }
}
