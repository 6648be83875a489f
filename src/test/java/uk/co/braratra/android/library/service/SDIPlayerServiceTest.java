/*
 * Drives the player service through SDIPlayerServiceLauncher the way the app's screens do, and
 * reads the results back from the application's SDIPlayerModel. Launcher calls only send intents,
 * and the run helper keeps handing them to the service and running queued job work until the model
 * shows the expected state. Each check therefore waits through run before it reads the model.
 * Tests sign in with the locker first so the track ids exist, and the After method stops the
 * player so no service state reaches the next test.
 */
package uk.co.braratra.android.library.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;

import android.content.Context;
import android.media.AudioManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.concurrent.Callable;

import uk.co.braratra.android.Idle;
import uk.co.braratra.android.JobWork;
import uk.co.braratra.android.StoreTestRunner;
import uk.co.braratra.android.library.MusicTestSupport;
import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.model.SDIPlayerModel;
import uk.co.braratra.android.library.service.playerservice.SDIPlayerServiceUtil;
import uk.co.braratra.android.library.service.playerservice.SDIPlayerServiceUtil.PlayerState;
import uk.co.braratra.android.library.service.playerservice.remote.ffmpeg.LibVLCWithoutNatives;

@RunWith(StoreTestRunner.class)
@Config(shadows = JobWork.class)
public class SDIPlayerServiceTest {

    /**
     * Runs after every test, whether it passed or failed, so a service that is still playing does
     * not run on into the next test.
     */
    @After
    public void stopPlayer() {
        MusicTestSupport.stopPlayer();
    }

    /** Queue the locker's tracks and play, pause, go next and previous, shuffle and repeat, as the player screen does. */
    @Test
    public void playsQueueAndFollowsControls() throws Exception {
        MusicTestSupport.signInWithLocker();
        // Locker tracks 309 to 311, mapped to the database ids that the launcher and the model
        // work with.
        long[] ids = {MusicTestSupport.trackId(309), MusicTestSupport.trackId(310), MusicTestSupport.trackId(311)};
        for (long id : ids) {
            // Each track is registered with the shadow media player before queueing, so the shadow
            // player has media info to prepare it from.
            playable(id);
        }
        SDIPlayerServiceLauncher launcher = SDIApplication.getPlayerServiceLauncher();
        SDIPlayerModel model = SDIApplication.getApplicationModel().getPlayerModel();

        launcher.externalCreateQueueWithTracks(ids, new SDIPlayerServiceUtil.QueueParams(0, true, true));
        assertTrue("not playing: " + model.getPlayerState(), run(() -> model.getPlayerState() == PlayerState.PLAYING));
        assertEquals(3, model.getCurrentPlayQueueCount());
        // Once the queue is playing, the model must hold all three entries, with the first id
        // current.
        assertEquals(ids[0], model.getCurrentLockerTrackId());

        // The player is paused first, so the next and previous steps below run from a paused
        // player.
        launcher.externalToggleStartPausePlayer(false);
        assertTrue("not paused: " + model.getPlayerState(), run(() -> model.getPlayerState() == PlayerState.PAUSED));

        // Next and then previous must land on ids[1] and then back on ids[0]. Shuffle is still off
        // at this point, so the queue keeps its order.
        launcher.externalGoNextTrack(true, true, false);
        assertTrue(run(() -> model.getCurrentLockerTrackId() == ids[1]));
        launcher.externalGoPreviousTrack(true, true);
        assertTrue(run(() -> model.getCurrentLockerTrackId() == ids[0]));

        // Shuffling must keep all three entries. A second toggle turns shuffle off again before
        // repeat is checked.
        launcher.externalToggleShuffle();
        assertTrue("shuffle not on", run(model::isShuffling));
        assertEquals(3, model.getCurrentPlayQueueCount());
        launcher.externalToggleShuffle();
        assertTrue("shuffle not off", run(() -> !model.isShuffling()));

        // Only a change from the mode read beforehand is asserted, so the check holds whatever
        // repeat mode the player starts in.
        SDIPlayerServiceUtil.RepeatMode before = model.getRepeatMode();
        launcher.externalToggleRepeat();
        assertTrue(run(() -> model.getRepeatMode() != before));
    }

    /** Another app takes the audio focus, as a call does: Android tells the player's focus request, and the player pauses. */
    @Test
    public void pausesWhenAnotherAppTakesAudioFocus() throws Exception {
        MusicTestSupport.playLockerTrack(309);
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // This is the listener the player passed with its last focus request. Calling it directly
        // takes the place of the system's focus callback.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        assertNotNull("the focus request has no listener", focus);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        SDIPlayerModel model = SDIApplication.getApplicationModel().getPlayerModel();
        assertTrue("not paused: " + model.getPlayerState(), run(() -> model.getPlayerState() == PlayerState.PAUSED));
    }

    /** A track the device player cannot open goes to the VLC player, which cannot open it either: the service reports the error. */
    @Test
    @Config(instrumentedPackages = "org.videolan.libvlc",
        shadows = {LibVLCWithoutNatives.ShadowLibVLC.class, LibVLCWithoutNatives.ShadowVLCMediaPlayer.class})
    public void reportsTrackThatCannotOpen() throws Exception {
        MusicTestSupport.signInWithLocker();
        long id = MusicTestSupport.trackId(309);
        // The device media player's data source throws IOException for this track's media server
        // URL, which leaves only the VLC path. The libVLC shadows in the Config then make that
        // path fail as well.
        ShadowMediaPlayer.addException(DataSource.toDataSource(SDIApplication.getMediaServer().buildMediaServerUrl(id)),
            new IOException("cannot open"));
        SDIPlayerModel model = SDIApplication.getApplicationModel().getPlayerModel();

        SDIApplication.getPlayerServiceLauncher().externalCreateQueueWithTracks(new long[] {id}, new SDIPlayerServiceUtil.QueueParams(0, true, true));
        assertTrue("no error: " + model.getPlayerState(), run(() -> model.getPlayerState() == PlayerState.ERROR));
        // The latest toast is compared with the string resource itself, so the check follows the
        // app's wording.
        String unable = RuntimeEnvironment.getApplication().getString(R.string._toast_unable_to_play_track);
        assertTrue("no toast", run(() -> unable.equals(ShadowToast.getTextOfLatestToast())));
    }

    /** Repeat all on and audio focus refused: next tries each queued track once, then the player takes the next command. */
    @Test
    public void repeatAllWithFocusRefusedStillTakesCommands() throws Exception {
        MusicTestSupport.signInWithLocker();
        long[] ids = {MusicTestSupport.trackId(309), MusicTestSupport.trackId(310)};
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // Every focus request the player makes is refused from here until GRANTED is set again
        // below.
        Shadows.shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        SDIPlayerServiceLauncher launcher = SDIApplication.getPlayerServiceLauncher();
        SDIPlayerModel model = SDIApplication.getApplicationModel().getPlayerModel();
        launcher.externalCreateQueueWithTracks(ids, new SDIPlayerServiceUtil.QueueParams(0, true, true));
        assertTrue(run(() -> model.getCurrentPlayQueueCount() == 2));

        // From the starting mode, one toggle is expected to give REPEAT_ALL and a second one
        // REPEAT_ONE. Reaching REPEAT_ONE therefore proves the service took a command sent after
        // the next.
        launcher.externalToggleRepeat();
        assertTrue(run(() -> model.getRepeatMode() == SDIPlayerServiceUtil.RepeatMode.REPEAT_ALL));
        launcher.externalGoNextTrack(true, true, true);
        launcher.externalToggleRepeat();
        // waits without running the main looper, which a stuck service thread floods
        MusicTestSupport.startPlayerService();
        // Polls the model every 50 ms against wall-clock time, for up to 10000 ms, after a single
        // call that delivers the queued intents.
        for (long end = System.currentTimeMillis() + 10000; model.getRepeatMode() != SDIPlayerServiceUtil.RepeatMode.REPEAT_ONE
                && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
        // focus granted again lets a stuck service go on, so the test ends either way
        Shadows.shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        // Asserted only after focus is granted again, so a failing check does not leave the
        // service waiting.
        assertEquals("player stuck", SDIPlayerServiceUtil.RepeatMode.REPEAT_ONE, model.getRepeatMode());
    }

    /**
     * Registers media info with a duration of 180000 ms and no preparation delay for the track's
     * media server URL, so the shadow player can prepare and play the track.
     */
    private static void playable(long trackId) throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SDIApplication.getMediaServer().buildMediaServerUrl(trackId)),
            new ShadowMediaPlayer.MediaInfo(180000, 0));
    }

    /** Hands the intents the app sent to the player service to it, as Android would, until the condition holds. */
    private static boolean run(Callable<Boolean> condition) throws Exception {
        // Each poll delivers the service's pending intents and runs the JobWork queue before
        // testing the condition, so work the service posts between polls is picked up. The result
        // comes from Idle.until with a limit of 10000, and callers assert that it is true.
        return Idle.until(() -> {
            MusicTestSupport.startPlayerService();
            JobWork.run();
            return condition.call();
        }, 10000);
    }
}
