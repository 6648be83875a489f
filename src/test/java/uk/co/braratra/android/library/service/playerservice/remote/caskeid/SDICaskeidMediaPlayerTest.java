/*
 * Checks that the player service switches to the CASKEID remote player type and keeps it. The type
 * in use is read back from the private preference restore_remote_media_player_type. Each launcher
 * call queues a start intent, which the test delivers to one service instance with rising start
 * ids. The order matters: CASKEID is set first, then a conditional switch that must not apply,
 * then an unconditional switch to DEFAULT.
 */
package uk.co.braratra.android.library.service.playerservice.remote.caskeid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import uk.co.braratra.android.Idle;
import uk.co.braratra.android.StoreTestRunner;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.service.SDIPlayerService;
import uk.co.braratra.android.library.service.SDIPlayerServiceLauncher;

/** Caskeid speakers: the player service takes the Caskeid player, which stays until another type is chosen. */
@RunWith(StoreTestRunner.class)
public class SDICaskeidMediaPlayerTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void caskeidPlayerTakenAndKeptUntilAnotherTypeIsChosen() throws Exception {
        SDIPlayerServiceLauncher launcher = SDIApplication.getPlayerServiceLauncher();
        // Drains the start intents queued at app start, so the next one read is the intent sent by
        // the launcher call below.
        while (shadowOf(mApp).getNextStartedService() != null) {
            // services the app start asked for
        }
        launcher.externalSetRemoteMediaPlayerType(SDIPlayerService.RemoteMediaPlayerType.CASKEID, null);
        // Builds the service class the launcher names from that intent, with flags 0 and start id
        // 1.
        ServiceController<? extends SDIPlayerService> service = Robolectric.buildService(launcher.getPlayerServiceClass(), shadowOf(mApp).getNextStartedService()).create().startCommand(0, 1);
        assertTrue("Caskeid player not taken", Idle.until(() -> "CASKEID".equals(restoreType()), 10000));
        // Moves the main looper clock on 7 seconds and allows 300 more of background work. The
        // type must still be CASKEID afterwards, so the passing of time alone does not drop it.
        ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);
        Idle.until(() -> false, 300);
        assertEquals("CASKEID", restoreType());

        // a cast route unselected: the fall back applies only while Chromecast is the type
        launcher.externalSetRemoteMediaPlayerTypeConditional(SDIPlayerService.RemoteMediaPlayerType.DEFAULT, SDIPlayerService.RemoteMediaPlayerType.CHROMECAST);
        // The same service instance takes the conditional intent as start id 2. Because the type
        // is CASKEID rather than CHROMECAST, it stays unchanged.
        service.withIntent(shadowOf(mApp).getNextStartedService()).startCommand(0, 2);
        Idle.until(() -> false, 300);
        assertEquals("CASKEID", restoreType());

        launcher.externalSetRemoteMediaPlayerType(SDIPlayerService.RemoteMediaPlayerType.DEFAULT, null);
        // Start id 3 carries the unconditional switch, which must bring the stored type to
        // DEFAULT.
        service.withIntent(shadowOf(mApp).getNextStartedService()).startCommand(0, 3);
        assertTrue("default player not taken back", Idle.until(() -> "DEFAULT".equals(restoreType()), 10000));
    }

    private static String restoreType() {
        // Returns null when the preference has never been written.
        return SDIApplication.getPrivateSharedPreferences().getString("restore_remote_media_player_type", null);
    }
}
