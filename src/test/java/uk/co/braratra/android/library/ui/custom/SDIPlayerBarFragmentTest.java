package uk.co.braratra.android.library.ui.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

import uk.co.braratra.android.R;
import uk.co.braratra.android.StoreTestRunner;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.service.SDIPlayerService;
import uk.co.braratra.android.library.shop.SDIExternalActionActivity;
import uk.co.braratra.android.library.ui.SDIShopHomeActivity;
import uk.co.braratra.android.library.ui.SDIShopReleaseActivity;
import uk.co.braratra.standin.StoreStandIn;

/** The player bar shows the track that the player service has queued. */
@RunWith(StoreTestRunner.class)
public class SDIPlayerBarFragmentTest {

    @Before
    public void setUp() {
        StoreStandIn.start().reset();
    }

    @Test
    public void showsTrackQueuedFromTheShop() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // play a release's track as a deep link does: the release screen loads it and queues it
        SDIExternalActionActivity.viewAlbum(app, new SDIExternalActionActivity.IntentExtras(101L, 201L, 301L, null, null, null, null, null), true);
        final ActivityController<SDIShopReleaseActivity> release =
            Robolectric.buildActivity(SDIShopReleaseActivity.class, shadowOf(app).getNextStartedActivity()).setup();

        final Class<? extends SDIPlayerService> serviceClass = SDIApplication.getPlayerServiceLauncher().getPlayerServiceClass();
        final Intent[] queue = new Intent[1];
        assertTrue("no track queued", run(() -> {
            for (Intent started = shadowOf(app).getNextStartedService(); started != null; started = shadowOf(app).getNextStartedService()) {
                if (started.getComponent() != null && serviceClass.getName().equals(started.getComponent().getClassName())) {
                    queue[0] = started;
                }
            }
            return queue[0] != null;
        }, 15000));
        // the user goes back; Android runs the service with the queue intent
        release.pause().stop().destroy();
        Robolectric.buildService(serviceClass, queue[0]).create().startCommand(0, 1);
        assertTrue("no current track", run(() -> SDIApplication.getApplicationModel().getPlayerModel().getCurrentTrackItem() != null, 10000));

        final SDIShopHomeActivity home = Robolectric.buildActivity(SDIShopHomeActivity.class,
            SDIShopHomeActivity.getStartActivityIntent(app, false, null)).setup().get();
        final View bar = home.findViewById(R.id.playerbar_layout);
        final TextView track = (TextView) bar.findViewById(R.id.track_textview);
        final TextView artist = (TextView) bar.findViewById(R.id.artist_textview);
        assertTrue("player bar shows no track", run(() -> track != null && track.getText().toString().contains("Safe Harbour"), 10000));
        assertTrue(artist.getText().toString().contains("Harbour Lights"));
        assertEquals(View.VISIBLE, bar.getVisibility());
    }

    /**
     * Runs the main looper's tasks one by one (a bounded number each round) until the condition
     * holds: the sliding player panel re-posts its state change while its settle animation waits
     * for frames that a paused looper never draws, so idling until empty would not return.
     */
    private static boolean run(Callable<Boolean> condition, long timeoutMillis) throws Exception {
        final ShadowLooper main = shadowOf(Looper.getMainLooper());
        final long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            for (int i = 0; i < 200 && !main.isIdle(); i++) {
                main.runOneTask();
            }
            if (condition.call()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(50);
        }
    }
}
