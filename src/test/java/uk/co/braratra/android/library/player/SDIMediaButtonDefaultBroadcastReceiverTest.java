/*
 * Drives the media button receiver with broadcasts and watches what the player does. press() sends
 * an ordered ACTION_MEDIA_BUTTON broadcast carrying a key-up event, addressed explicitly to
 * SDIMediaButtonDefaultBroadcastReceiver. One test plays purchased track 309, toggles it to paused
 * and back to playing, then sends AUDIO_BECOMING_NOISY and expects a pause. The other presses
 * while no player runs and starts the service intent that the press produced.
 */
package uk.co.braratra.android.library.player;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import uk.co.braratra.android.Idle;
import uk.co.braratra.android.JobWork;
import uk.co.braratra.android.StoreTestRunner;
import uk.co.braratra.android.library.MusicTestSupport;
import uk.co.braratra.android.library.service.SDIPlayerService;
import uk.co.braratra.android.library.service.playerservice.SDIPlayerServiceUtil.PlayerState;

@RunWith(StoreTestRunner.class)
@Config(shadows = JobWork.class)
public class SDIMediaButtonDefaultBroadcastReceiverTest {

    @After
    public void stopPlayer() {
        // the player service's broadcast receivers and thread would otherwise outlive this test's app
        MusicTestSupport.stopPlayer();
    }

    /** F3: the headset's play/pause button pauses a playing track and starts it again; unplugging pauses. */
    @Test
    public void mediaButtonsControlThePlayer() throws Exception {
        MusicTestSupport.playLockerTrack(309);
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        // Each state change happens off the test thread, so it is polled with a 5000 ms limit.
        assertTrue(Idle.until(() -> MusicTestSupport.playerState() == PlayerState.PAUSED, 5000));
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(Idle.until(() -> MusicTestSupport.playerState() == PlayerState.PLAYING, 5000));
        // setClass makes the broadcast explicit, so it reaches this receiver directly.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.media.AUDIO_BECOMING_NOISY")
            .setClass(RuntimeEnvironment.getApplication(), SDIMediaButtonDefaultBroadcastReceiver.class));
        assertTrue(Idle.until(() -> MusicTestSupport.playerState() == PlayerState.PAUSED, 5000));
    }

    /** F59: a play/pause press while no player runs starts it with startForegroundService; with an empty queue it must still enter the foreground. */
    @Test
    public void mediaButtonWithEmptyQueueStartsThePlayerInTheForeground() throws Exception {
        // Earlier started services are cleared so the peek below sees only the one this press
        // causes.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(Idle.until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null, 5000));
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Robolectric only records a started service, so the service is built from the recorded
        // intent: create, then onStartCommand with flags 0 and start id 1.
        ServiceController<SDIPlayerService> player = Robolectric.buildService(SDIPlayerService.class, intent).create().startCommand(0, 1);
        try {
            // A non-zero notification id means startForeground was called. destroy runs in the
            // finally block, so the service is released even when the assertion fails.
            assertTrue(Idle.until(() -> shadowOf(player.get()).getLastForegroundNotificationId() != 0, 5000));
        } finally {
            player.destroy();
        }
    }

    private static void press(int keyCode) {
        // Only an ACTION_UP event is sent, and the ordered broadcast is sent with no receiver
        // permission.
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
            .setClass(RuntimeEnvironment.getApplication(), SDIMediaButtonDefaultBroadcastReceiver.class)
            .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, keyCode)), null);
    }
}
