/*
 * Tests playlist sync with the server. A helper signs in, drains pending sync work, creates the
 * playlist "Evening", lets the main looper deliver its broadcast, and reruns the sync work until
 * the row holds a server id. The second test then fetches that playlist through the app's Volley
 * queue, which fills the cache. It fetches again through a queue that shares that cache but whose
 * network always throws NoConnectionError, and expects the same name back.
 */
package uk.co.braratra.android.library.eo.application.job.playlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;

import com.android.volley.ExecutorDelivery;
import com.android.volley.NoConnectionError;
import com.android.volley.RequestQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.FutureTask;

import uk.co.braratra.android.Idle;
import uk.co.braratra.android.JobWork;
import uk.co.braratra.android.StoreTestRunner;
import uk.co.braratra.android.library.MusicTestSupport;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.database.job.playlist.launcher.SDIDatabasePlaylistJobLauncher;
import uk.co.braratra.commons.eo.server.playlist.SCMGetPlaylistJob;
import uk.co.braratra.commons.module.core.SCMServerEndpointsImpl;
import uk.co.braratra.commons.util.SCMServerUtil;

@RunWith(StoreTestRunner.class)
@Config(shadows = JobWork.class)
public class SDISyncPlaylistsJobTest {

    /** D6: a playlist made on the device is sent to the server by the sync its creation broadcast starts. */
    @Test
    public void newPlaylistReachesServer() throws Exception {
        syncNewPlaylist();
    }

    /** Signs in, makes the playlist "Evening" and syncs it to the server. */
    private static void syncNewPlaylist() throws Exception {
        MusicTestSupport.signInWithLocker();
        // Running the sync work here clears what sign-in queued, so the later count above zero
        // comes from the new playlist.
        JobWork.run("SyncPlaylistsIntentService");
        new SDIDatabasePlaylistJobLauncher(RuntimeEnvironment.getApplication())
            .addPlaylist("Evening", new long[] {MusicTestSupport.trackId(311)});
        // The creation broadcast is delivered on the main looper; idling it queues the sync work
        // before that work is run.
        ShadowLooper.idleMainLooper();
        assertTrue(JobWork.run("SyncPlaylistsIntentService") > 0);
        // The sync finishes off the test thread, so the row is polled for up to 5000 ms until the
        // server's id is written.
        assertTrue(Idle.until(() -> MusicTestSupport.count("SELECT count(*) FROM sdiplaylist WHERE name = 'Evening'"
            + " AND sdiplaylist_sync_external_id IS NOT NULL") == 1, 5000));
    }

    /** A synced playlist fetched once is, when asked, served from the cache while the network cannot be reached. */
    @Test
    public void playlistFetchFallsBackOnCacheWhenOffline() throws Exception {
        syncNewPlaylist();
        final String id = DatabaseUtils.stringForQuery(SDIApplication.getDbHelper().getReadableDatabase(),
            "SELECT sdiplaylist_sync_external_id FROM sdiplaylist WHERE name = 'Evening'", null);
        final RequestQueue queue = SDIApplication.getVolleyRequestQueue();
        // This online fetch is what puts the playlist into the cache the offline queue shares.
        assertEquals("Evening", getPlaylist(queue, id).getPlaylist().getName());

        // The offline queue uses one network dispatcher thread. Its ExecutorDelivery with
        // Runnable::run hands answers over on that dispatcher thread instead of the main looper.
        final RequestQueue offline = new RequestQueue(queue.getCache(), request -> { throw new NoConnectionError(); }, 1, new ExecutorDelivery(Runnable::run));
        // start launches the cache and network dispatcher threads, and the finally block's stop
        // ends them.
        offline.start();
        try {
            assertEquals("Evening", getPlaylist(offline, id).getPlaylist().getName());
        } finally {
            offline.stop();
        }
    }

    /** Fetches the playlist with the cache fallback on, from a worker thread as jobs do (answers arrive through the main looper). */
    private static SCMGetPlaylistJob.Result getPlaylist(RequestQueue queue, String id) throws Exception {
        // The job blocks until its answer arrives, so it runs on its own thread rather than the
        // test thread.
        final FutureTask<SCMGetPlaylistJob.Result> task = new FutureTask<SCMGetPlaylistJob.Result>(() -> SCMGetPlaylistJob.execute(
            RuntimeEnvironment.getApplication(), new SCMServerEndpointsImpl(RuntimeEnvironment.getApplication()), queue,
            SDIApplication.getObjectMapper(), SDIApplication.getSerializer(), SDIApplication.getOauthConsumer(),
            new SCMServerUtil.ServerAccessToken(SDIApplication.getApplicationModel().getServerAccessToken()), id, true));
        new Thread(task).start();
        // The task is polled for up to 20000 ms; afterwards get() rethrows any exception from the
        // job wrapped in ExecutionException.
        assertTrue("no answer", Idle.until(task::isDone, 20000));
        return task.get();
    }
}
