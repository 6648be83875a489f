package uk.co.braratra.android.library.stream.streamable;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import uk.co.braratra.android.Idle;
import uk.co.braratra.android.JobWork;
import uk.co.braratra.android.StoreTestRunner;
import uk.co.braratra.android.library.MusicTestSupport;

@RunWith(StoreTestRunner.class)
@Config(shadows = JobWork.class)
public class SDIDownloadStreamTrackStreamableTest {

    /** F2: a locker track that is not on the device streams from the store through the media server and is cached. */
    @Test
    public void streamLockerTrack() throws Exception {
        MusicTestSupport.signInWithLocker();
        long track = MusicTestSupport.trackId(311);
        assertTrue(MusicTestSupport.stream(track) > 0);
        assertTrue(Idle.until(() -> MusicTestSupport.count("SELECT count(*) FROM sdicachetrack WHERE sdicachetrack_external_id = ?",
            Long.toString(track)) == 1, 5000));
    }
}
