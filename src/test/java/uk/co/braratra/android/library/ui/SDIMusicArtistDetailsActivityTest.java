/*
 * Signs in with a locker, looks up the local _id of the artist whose sdiid is 103, and opens the
 * artist details screen with that id, the sdiid and the artist name. It then polls the view tree
 * for up to 10000 ms until the release title shows.
 */
package uk.co.braratra.android.library.ui;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import uk.co.braratra.android.Idle;
import uk.co.braratra.android.StoreTestRunner;
import uk.co.braratra.android.library.MusicTestSupport;

@RunWith(StoreTestRunner.class)
public class SDIMusicArtistDetailsActivityTest {

    /** D3: the locker artist's screen, as your music's artist tab opens it, lists the artist's release from the DB. */
    @Test
    public void listsTheLockerArtistsRelease() throws Exception {
        MusicTestSupport.signInWithLocker();
        // count is used here to read the query's single value, which is the artist's _id rather
        // than a tally.
        long artistId = MusicTestSupport.count("SELECT _id FROM sdiartist WHERE sdiid = 103");
        ActivityController<SDIMusicArtistDetailsActivity> screen = Robolectric.buildActivity(SDIMusicArtistDetailsActivity.class,
            SDIMusicArtistDetailsActivity.getStartActivityIntent(Robolectric.buildActivity(Activity.class).setup().get(),
                artistId, 103L, "The Copper Kettles", null, 0)).setup();
        Activity activity = screen.get();
        assertTrue(Idle.until(() -> MusicTestSupport.shows(activity.getWindow().getDecorView(), "Kettle Songs"), 10000));
        // leaving the screen ends its list reloads, which would go on into the next test
        screen.pause().stop().destroy();
    }
}
