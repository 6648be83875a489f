/*
 * Queues a locker track for play through SDIQueueTracksForPlayAsyncTask and waits for the player
 * service to report PLAYING. The first test runs from the application context with start-playing
 * set. The second runs from a plain activity, with the queueing dialog shown and navigation to the
 * player turned off. The player is stopped after each test.
 */
package uk.co.braratra.android.library.ui.helper.asynctask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import uk.co.braratra.android.Idle;
import uk.co.braratra.android.JobWork;
import uk.co.braratra.android.StoreTestRunner;
import uk.co.braratra.android.library.MusicTestSupport;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.service.playerservice.SDIPlayerServiceUtil.PlayerState;

@RunWith(StoreTestRunner.class)
@Config(shadows = JobWork.class)
public class SDIQueueTracksForPlayAsyncTaskTest {

    @After
    public void stopPlayer() {
        // the player service's broadcast receivers and thread would otherwise outlive this test's app
        MusicTestSupport.stopPlayer();
    }

    /** F1: play a locker track from your music: the player service plays it through its local player. */
    @Test
    public void playLockerTrack() throws Exception {
        MusicTestSupport.signInWithLocker();
        long track = MusicTestSupport.trackId(310);
        // registerAudio is called for the track before it is queued, in both tests.
        MusicTestSupport.registerAudio(track);
        // This task gets the application as its context and only setStartPlaying(true) on its
        // builder.
        new SDIQueueTracksForPlayAsyncTask(RuntimeEnvironment.getApplication(), new SDIQueueTracksForPlayAsyncTask.Builder(new long[] {track})
            .setStartPlaying(true)).execute();
        assertTrue(Idle.until(() -> MusicTestSupport.playerState() == PlayerState.PLAYING, 10000));
        // Beyond the PLAYING state, the model's current locker track must be the id that was
        // queued.
        assertEquals(track, SDIApplication.getApplicationModel().getPlayerModel().getCurrentLockerTrackId());
    }

    /** Play with the "queueing songs" dialog and without opening the player: the track still plays. */
    @Test
    public void playWithDialogWithoutPlayerScreen() throws Exception {
        MusicTestSupport.signInWithLocker();
        long track = MusicTestSupport.trackId(310);
        MusicTestSupport.registerAudio(track);
        // A bare Activity hosts the dialog. setStartPlaying is not called on this builder, yet the
        // assertion still requires PLAYING.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new SDIQueueTracksForPlayAsyncTask(activity, new SDIQueueTracksForPlayAsyncTask.Builder(new long[] {track})
            .setShowDialog(true, activity).setNavigateToPlayer(false, null)).execute();
        assertTrue(Idle.until(() -> MusicTestSupport.playerState() == PlayerState.PLAYING, 10000));
    }
}
