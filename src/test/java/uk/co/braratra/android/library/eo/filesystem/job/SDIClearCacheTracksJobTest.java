package uk.co.braratra.android.library.eo.filesystem.job;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import uk.co.braratra.android.Idle;
import uk.co.braratra.android.JobWork;
import uk.co.braratra.android.StoreTestRunner;
import uk.co.braratra.android.library.MusicTestSupport;
import uk.co.braratra.android.library.eo.filesystem.util.SDIFileSystemJobUtil;

@RunWith(StoreTestRunner.class)
@Config(shadows = JobWork.class)
public class SDIClearCacheTracksJobTest {

    /** E5: clearing the stream cache (Settings) removes a streamed track's cached copy. */
    @Test
    public void clearStreamCache() throws Exception {
        MusicTestSupport.signInWithLocker();
        long track = MusicTestSupport.trackId(309);
        MusicTestSupport.stream(track);
        String cached = "SELECT count(*) FROM sdicachetrack WHERE sdicachetrack_external_id = " + track;
        assertTrue(Idle.until(() -> MusicTestSupport.count(cached) == 1, 5000));
        SDIFileSystemJobUtil.ClearCacheTracksIntentService.startService(RuntimeEnvironment.getApplication(), true);
        assertTrue(JobWork.run("ClearCacheTracksIntentService") > 0);
        assertTrue(Idle.until(() -> MusicTestSupport.count(cached) == 0, 5000));
    }
}
