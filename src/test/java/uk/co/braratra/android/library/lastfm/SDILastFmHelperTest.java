package uk.co.braratra.android.library.lastfm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import uk.co.braratra.android.Idle;
import uk.co.braratra.android.JobWork;
import uk.co.braratra.android.StoreTestRunner;
import uk.co.braratra.android.library.MusicTestSupport;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDIScrobble;
import uk.co.braratra.android.library.eo.server.util.SDIServerJobUtil;

@RunWith(StoreTestRunner.class)
@Config(shadows = JobWork.class)
public class SDILastFmHelperTest {

    /** F5: signed in to last.fm, a played locker track's scrobble is sent and leaves the scrobble queue. */
    @Test
    public void scrobblePlayedTrack() throws Exception {
        MusicTestSupport.signInWithLocker();
        assertEquals(Integer.valueOf(0), SDILastFmHelper.performLogin(RuntimeEnvironment.getApplication(), "test@example.com", "password1"));
        assertNotNull(SDIApplication.getApplicationModel().getLastFmToken());
        SDIScrobble scrobble = new SDIScrobble();
        scrobble.setTrackId(MusicTestSupport.trackId(309));
        scrobble.setTitle("The Copper Kettle");
        scrobble.setArtistName("The Copper Kettles");
        scrobble.setAlbumName("Kettle Songs");
        scrobble.setDuration(178);
        scrobble.setPlayTimestamp(System.currentTimeMillis() / 1000);
        SDIServerJobUtil.SendLastFmScrobblesIntentService.startService(RuntimeEnvironment.getApplication(), scrobble);
        assertTrue(JobWork.run("SendLastFmScrobblesIntentService") > 0);
        assertTrue(Idle.until(() -> MusicTestSupport.count("SELECT count(*) FROM sdiscrobble") == 0, 5000));
    }
}
