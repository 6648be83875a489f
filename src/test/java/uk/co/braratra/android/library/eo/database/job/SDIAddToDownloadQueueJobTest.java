/*
 * Checks that queuing a locker track adds one user-download row to sdidownloadtrack, and that
 * queuing it again after a failure resets its state to incomplete. The test signs in and queues
 * track 309 through the download queue. It then polls with Idle.until while running pending jobs
 * through JobWork. Next it writes the failure state with raw SQL and calls executeTrackIds
 * directly. The count helper reads the first column of the first row of any query, and state
 * reuses it to read a single value.
 */
package uk.co.braratra.android.library.eo.database.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import uk.co.braratra.android.Idle;
import uk.co.braratra.android.JobWork;
import uk.co.braratra.android.StoreTestRunner;
import uk.co.braratra.android.library.MusicTestSupport;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDIDownloadTrack;

@RunWith(StoreTestRunner.class)
@Config(shadows = JobWork.class)
public class SDIAddToDownloadQueueJobTest {

    /**
     * A locker track queued for download from the download queue goes in as a user download; once its
     * download has failed, queuing it again puts it back to incomplete.
     */
    @Test
    public void queuesLockerTrackAndRequeuesFailed() throws Exception {
        MusicTestSupport.signInWithLocker();
        long trackId = MusicTestSupport.trackId(309);

        SDIApplication.getDownloadQueue().addTrackWithSdiId(309);
        // JobWork.run() >= 0 only runs queued work inside each poll; the condition really rests on
        // the row count, so the queue's job must have inserted exactly one row for this track with
        // USER_DOWNLOAD as its source within 25 seconds.
        assertTrue("not queued", Idle.until(() -> JobWork.run() >= 0 && 1 == count("SELECT count(*) FROM sdidownloadtrack WHERE trackid = ? AND downloadsource = ?",
            String.valueOf(trackId), SDIDownloadTrack.DownloadSource.USER_DOWNLOAD.name()), 25000));

        // Setting the failure state straight into the table puts the row where a failed download
        // would leave it, without running any download.
        SDIApplication.getDbHelper().getWritableDatabase().execSQL("UPDATE sdidownloadtrack SET downloadstate = ? WHERE trackid = ?",
            new Object[] {SDIDownloadTrack.DOWNLOAD_STATUS_FAILURE, trackId});
        // executeTrackIds is called synchronously on the writable database rather than through the
        // queue, so the state can be read right after it returns.
        assertTrue(SDIAddToDownloadQueueJob.executeTrackIds(RuntimeEnvironment.getApplication(),
            SDIApplication.getDbHelper().getWritableDatabase(), new long[] {trackId}, false));
        assertEquals(SDIDownloadTrack.DOWNLOAD_STATUS_INCOMPLETE, state(trackId));
    }

    private static long state(long trackId) {
        return count("SELECT downloadstate FROM sdidownloadtrack WHERE trackid = ?", String.valueOf(trackId));
    }

    /**
     * Returns the first column of the first row as a long, or -1 when the query yields no rows;
     * for example, state on a track with no row gives -1. The cursor is closed by
     * try-with-resources.
     */
    static long count(String sql, String... args) {
        try (Cursor c = SDIApplication.getDbHelper().getReadableDatabase().rawQuery(sql, args)) {
            return c.moveToFirst() ? c.getLong(0) : -1;
        }
    }
}
