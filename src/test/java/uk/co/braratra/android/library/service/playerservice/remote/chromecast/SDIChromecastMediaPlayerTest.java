/*
 * Opens the shop home screen and checks that its toolbar carries a visible media route item,
 * backed by the app's themeable action provider and button. The test then asks the player service,
 * through the launcher, for the CHROMECAST player type. It delivers the resulting start intent to
 * a freshly built service and waits for the stored type to read CHROMECAST. With no cast device
 * present, advancing the main looper clock by 7 seconds must bring the stored type back to
 * DEFAULT.
 */
package uk.co.braratra.android.library.service.playerservice.remote.chromecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import uk.co.braratra.android.Idle;
import uk.co.braratra.android.StoreTestRunner;
import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.service.SDIPlayerService;
import uk.co.braratra.android.library.ui.SDIShopHomeActivity;
import uk.co.braratra.android.library.ui.ThemeableMediaRouteActionProvider;
import uk.co.braratra.android.library.ui.ThemeableMediaRouteButton;
import uk.co.braratra.standin.StoreStandIn;

/** Chromecast: the toolbar offers the cast button; casting with no device connected falls back to this device. */
@RunWith(StoreTestRunner.class)
public class SDIChromecastMediaPlayerTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Starts StoreStandIn before any activity is built; unlike the other store tests it is not
        // reset here.
        StoreStandIn.start();
    }

    @Test
    public void castButtonOfferedAndCastWithoutDeviceFallsBack() throws Exception {
        // Built by the runtime config rather than by hand, so the screen opens from the same
        // intent the app's own navigation uses.
        Intent home = SDIApplication.getRuntimeConfig().getNavigateToShopHomeIntent(mApp, false, null);
        Activity activity = Robolectric.buildActivity(SDIShopHomeActivity.class, home).setup().visible().get();
        // Runs posted main-thread work so the toolbar menu exists before it is searched.
        ShadowLooper.idleMainLooper();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        MenuItem cast = toolbar.getMenu().findItem(R.id.media_route_menu_item);
        assertNotNull("no cast button in the toolbar", cast);
        assertTrue(cast.isVisible());
        // Both checks go through MenuItemCompat, which reads the provider and the view set on the
        // menu item.
        assertTrue(MenuItemCompat.getActionProvider(cast) instanceof ThemeableMediaRouteActionProvider);
        assertTrue(MenuItemCompat.getActionView(cast) instanceof ThemeableMediaRouteButton);

        // a cast route selected: the media router callback asks the player service for the Chromecast player
        while (shadowOf(mApp).getNextStartedService() != null) {
            // services the app start asked for
        }
        // Start intents were drained just above, so the intent read next is the one this call
        // sends.
        SDIApplication.getPlayerServiceLauncher().externalSetRemoteMediaPlayerType(SDIPlayerService.RemoteMediaPlayerType.CHROMECAST, null);
        Intent intent = shadowOf(mApp).getNextStartedService();
        // Flags 0 and start id 1. The service class comes from the launcher rather than being
        // named here.
        Robolectric.buildService(SDIApplication.getPlayerServiceLauncher().getPlayerServiceClass(), intent).create().startCommand(0, 1);
        assertTrue("Chromecast player not taken", Idle.until(() -> "CHROMECAST".equals(restoreType()), 10000));

        // no device reconnects within the player's wait: it ends and the service goes back to the default player
        ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);
        // Idling for 7 seconds moves the main looper clock past the player's wait. The fall back
        // is then awaited for up to 10000.
        assertTrue("no fall back to the default player", Idle.until(() -> "DEFAULT".equals(restoreType()), 10000));
    }

    private static String restoreType() {
        // Returns null until the player service has written the preference.
        return SDIApplication.getPrivateSharedPreferences().getString("restore_remote_media_player_type", null);
    }
}
