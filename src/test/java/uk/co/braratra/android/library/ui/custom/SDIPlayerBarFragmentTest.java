package uk.co.braratra.android.library.ui.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.concurrent.Callable;

import uk.co.braratra.android.Idle;
import uk.co.braratra.android.R;
import uk.co.braratra.android.StoreTestRunner;
import uk.co.braratra.android.library.MusicTestSupport;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.service.SDIPlayerService;
import uk.co.braratra.android.library.shop.SDIExternalActionActivity;
import uk.co.braratra.android.library.ui.SDIShopHomeActivity;
import uk.co.braratra.android.library.ui.SDIShopReleaseActivity;
import uk.co.braratra.android.library.ui.fragment.SDIMusicPlayerFragment;
import uk.co.braratra.standin.StoreStandIn;

/** The player bar shows the track that the player service has queued; a tap on it expands the full player. */
@RunWith(StoreTestRunner.class)
public class SDIPlayerBarFragmentTest {

    @Before
    public void setUp() {
        StoreStandIn.start().reset();
    }

    @After
    public void stopPlayer() {
        // the player service's broadcast receivers and thread would otherwise outlive this test's app
        MusicTestSupport.stopPlayer();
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
        assertTrue("no track queued", Idle.until(() -> {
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
        assertTrue("no current track", Idle.until(() -> SDIApplication.getApplicationModel().getPlayerModel().getCurrentTrackItem() != null, 10000));

        final SDIShopHomeActivity home = Robolectric.buildActivity(SDIShopHomeActivity.class,
            SDIShopHomeActivity.getStartActivityIntent(app, false, null)).setup().get();
        final View bar = home.findViewById(R.id.playerbar_layout);
        final TextView track = (TextView) bar.findViewById(R.id.track_textview);
        final TextView artist = (TextView) bar.findViewById(R.id.artist_textview);
        assertTrue("player bar shows no track", Idle.until(() -> track != null && track.getText().toString().contains("Safe Harbour"), 10000));
        assertTrue(artist.getText().toString().contains("Harbour Lights"));
        assertEquals(View.VISIBLE, bar.getVisibility());
    }

    /**
     * F1: a locker track played while the shop home is open shows in the mini player; a tap on it expands the full
     * player, whose next and previous (scrolls of its pager) change the track each time. Drawn as the start is.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void playingWithScreenOpenShowsMiniThenFullPlayer() throws Exception {
        final SDIShopHomeActivity home = Robolectric.buildActivity(SDIShopHomeActivity.class,
            SDIShopHomeActivity.getStartActivityIntent(RuntimeEnvironment.getApplication(), false, null)).setup().get();
        MusicTestSupport.playLockerTrack(309, 310, 311);
        final View bar = home.findViewById(R.id.playerbar_layout);
        assertTrue("mini player shows no track", Idle.until(() -> MusicTestSupport.shows(bar, "The Copper Kettle"), 10000));

        final View pager = bar.findViewById(R.id.pager);
        final long now = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 20, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 20, 20, 0));
        assertTrue("panel did not expand", frames(home, () -> home.getPlayerSlidingLayout().getPanelState() == PanelState.EXPANDED));
        assertTrue("full player shows no track", MusicTestSupport.shows(home.findViewById(R.id.player_fragment), "The Copper Kettle"));
        assertEquals(View.GONE, home.getPlayerBarFragment().getView().getVisibility());

        // after a scroll to its next page the pager is back on its middle one, so the next scroll changes the track again
        assertTrue("next did not play the second track", skipsTo(home, R.id.next_track_imagebutton, "Hearth and Home"));
        assertTrue("next again did not play the third track", skipsTo(home, R.id.next_track_imagebutton, "Long Road West"));
        assertTrue("previous did not play the second track", skipsTo(home, R.id.previous_track_imagebutton, "Hearth and Home"));
    }

    /**
     * The full player's cast item hands the chooser request to the toolbar's media route button. The stand-in
     * button finds no route and shows no chooser, so the case checks only that the request is made without failing.
     */
    @Test
    public void castItemAsksTheMediaRouteButtonForTheChooser() {
        final SDIShopHomeActivity home = Robolectric.buildActivity(SDIShopHomeActivity.class,
            SDIShopHomeActivity.getStartActivityIntent(RuntimeEnvironment.getApplication(), false, null)).setup().get();
        ((SDIMusicPlayerFragment) home.getSupportFragmentManager().findFragmentById(R.id.player_fragment))
            .onMoreButtonItemSelected(SDIMusicPlayerFragment.BUTTON_ITEM_ID_CAST);
    }

    /** Presses the full player's button and lets frames run until the player has moved to the track and the full player shows it. */
    private static boolean skipsTo(Activity activity, int button, String title) throws Exception {
        final View player = activity.findViewById(R.id.player_fragment);
        player.findViewById(button).performClick();
        return frames(activity, () -> {
            MusicTestSupport.startPlayerService();
            return title.equals(SDIApplication.getApplicationModel().getPlayerModel().getCurrentTrackItem().getTrackTitle())
                && MusicTestSupport.shows(player, title);
        });
    }

    /**
     * Idles a 16 ms frame at a time and draws the window, as a device's frames do (they drive the panel's slide and the
     * pager's scroll), until the condition holds. The canvas has the window's size: under native graphics an empty
     * canvas clips every view away, and no frame would reach them.
     */
    private static boolean frames(Activity activity, Callable<Boolean> condition) throws Exception {
        final View decor = activity.getWindow().getDecorView();
        final Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 150 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            decor.draw(canvas);
            // the player service's thread works in real time
            Thread.sleep(20);
        }
        return condition.call();
    }
}
