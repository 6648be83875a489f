/*
 * Checks that a playlist created on the device reaches the server. A first sync runs, the playlist
 * is added through the job launcher, and a second sync must then run and mark the row with an
 * external sync id.
 */
package uk.co.braratra.android.library.eo.application.job.playlist;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import uk.co.braratra.android.Idle;
import uk.co.braratra.android.JobWork;
import uk.co.braratra.android.StoreTestRunner;
import uk.co.braratra.android.library.MusicTestSupport;
import uk.co.braratra.android.library.eo.database.job.playlist.launcher.SDIDatabasePlaylistJobLauncher;

@RunWith(StoreTestRunner.class)
@Config(shadows = JobWork.class)
public class SDISyncPlaylistsJobTest {

    /** D6: a playlist made on the device is sent to the server by the sync its creation broadcast starts. */
    @Test
    public void newPlaylistReachesServer() throws Exception {
        MusicTestSupport.signInWithLocker();
        // This first run drains the sync work queued by sign-in, so the later run counts only what
        // the new playlist started.
        JobWork.run("SyncPlaylistsIntentService");
        new SDIDatabasePlaylistJobLauncher(RuntimeEnvironment.getApplication())
            .addPlaylist("Evening", new long[] {MusicTestSupport.trackId(311)});
        // Idling the main looper delivers the creation broadcast that queues the sync.
        ShadowLooper.idleMainLooper();
        // A count above zero shows that the broadcast queued a sync.
        assertTrue(JobWork.run("SyncPlaylistsIntentService") > 0);
        // The external id is set once the server has the playlist, so the row is polled for up to
        // five seconds.
        assertTrue(Idle.until(() -> MusicTestSupport.count("SELECT count(*) FROM sdiplaylist WHERE name = 'Evening'"
            + " AND sdiplaylist_sync_external_id IS NOT NULL") == 1, 5000));
    }
}
