package uk.co.braratra.android.library.ui.music;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import uk.co.braratra.android.Idle;
import uk.co.braratra.android.StoreTestRunner;
import uk.co.braratra.android.library.MusicTestSupport;

@RunWith(StoreTestRunner.class)
public class SDIMusicMainActivityTest {

    /** D3: your music lists the synced locker's artist, release and tracks. */
    @Test
    public void browseYourMusic() throws Exception {
        MusicTestSupport.signInWithLocker();
        ActivityController<SDIMusicMainActivity> screen = Robolectric.buildActivity(SDIMusicMainActivity.class,
            SDIMusicMainActivity.getStartActivityIntent(RuntimeEnvironment.getApplication(), null)).setup();
        Activity activity = screen.get();
        assertTrue(Idle.until(() -> MusicTestSupport.shows(activity.getWindow().getDecorView(), "Kettle Songs"), 10000));
        // leaving the screen ends its list reloads, which would go on into the next test
        screen.pause().stop().destroy();
    }
}
