package uk.co.braratra.android.library.ui.music;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import uk.co.braratra.android.Idle;
import uk.co.braratra.android.ShopViews;
import uk.co.braratra.android.StoreTestRunner;
import uk.co.braratra.android.library.MusicTestSupport;

@RunWith(StoreTestRunner.class)
public class SDIMusicMainActivityTest {

    /** D3: your music lists the synced locker's artist, release and tracks (a row each). */
    @Test
    public void browseYourMusic() throws Exception {
        MusicTestSupport.signInWithLocker();
        ActivityController<SDIMusicMainActivity> screen = Robolectric.buildActivity(SDIMusicMainActivity.class,
            SDIMusicMainActivity.getStartActivityIntent(RuntimeEnvironment.getApplication(), null)).setup();
        Activity activity = screen.get();
        assertTrue(Idle.until(() -> MusicTestSupport.shows(activity.getWindow().getDecorView(), "Kettle Songs"), 10000));
        // the tracks tab: each track is one row, all three fit on the screen
        ShopViews.find(activity.getWindow().getDecorView(), ViewPager.class).setCurrentItem(2, false);
        assertTrue(Idle.until(() -> MusicTestSupport.shows(activity.getWindow().getDecorView(), "The Copper Kettle")
            && MusicTestSupport.shows(activity.getWindow().getDecorView(), "Hearth and Home")
            && MusicTestSupport.shows(activity.getWindow().getDecorView(), "Long Road West"), 10000));
        // leaving the screen ends its list reloads, which would go on into the next test
        screen.pause().stop().destroy();
    }
}
