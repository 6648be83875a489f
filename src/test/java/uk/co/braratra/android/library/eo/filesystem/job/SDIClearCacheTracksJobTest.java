/*
 * Checks that clearing the stream cache removes both the track's row in sdicachetrack and its
 * cached file in the stream download folder. After signing in and preparing the storage folders,
 * the test streams track 309 and waits for a COMPLETE cache row. It counts the visible files in
 * the destination folder, starts the clear-cache service and runs its queued work through JobWork.
 * Finally it waits for the row count to reach zero and the folder to hold no visible file.
 */
package uk.co.braratra.android.library.eo.filesystem.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

import uk.co.braratra.android.Idle;
import uk.co.braratra.android.JobWork;
import uk.co.braratra.android.StoreTestRunner;
import uk.co.braratra.android.library.MusicTestSupport;
import uk.co.braratra.android.library.eo.filesystem.util.SDIFileSystemJobUtil;
import uk.co.braratra.android.library.eo.server.job.SDIDownloadStreamTrackJob;

@RunWith(StoreTestRunner.class)
@Config(shadows = JobWork.class)
public class SDIClearCacheTracksJobTest {

    /** E5: clearing the stream cache (Settings) removes a streamed track's cached copy: its row and its file. */
    @Test
    public void clearStreamCache() throws Exception {
        MusicTestSupport.signInWithLocker();
        long track = MusicTestSupport.trackId(309);
        MusicTestSupport.storageFolders();
        MusicTestSupport.stream(track);
        // The shared prefix is used twice: first with a state condition appended, then alone, so
        // the final check counts rows in any state.
        String cached = "SELECT count(*) FROM sdicachetrack WHERE sdicachetrack_external_id = " + track;
        assertTrue(Idle.until(() -> MusicTestSupport.count(cached + " AND sdicachetrack_cache_state = 'COMPLETE'") == 1, 5000));
        File folder = SDIDownloadStreamTrackJob.getDestinationDirectory(RuntimeEnvironment.getApplication());
        // Names starting with a dot are filtered out, so only visible files count; exactly one
        // must be present once the track is cached.
        assertEquals(1, folder.list((dir, name) -> !name.startsWith(".")).length);
        SDIFileSystemJobUtil.ClearCacheTracksIntentService.startService(RuntimeEnvironment.getApplication(), true);
        // Starting the service only queues work; the named job has to be run here, and a positive
        // result from JobWork.run is required.
        assertTrue(JobWork.run("ClearCacheTracksIntentService") > 0);
        assertTrue(Idle.until(() -> MusicTestSupport.count(cached) == 0, 5000));
        assertEquals(0, folder.list((dir, name) -> !name.startsWith(".")).length);
    }
}
