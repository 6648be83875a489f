/*
 * Robolectric tests of the your-music search screen. Each test signs in with a locker through
 * MusicTestSupport, builds SDIMusicSearchActivity from an explicit intent, types "Hearth" into the
 * first EditText of its window, and polls with Idle.until until a row shows "Hearth and Home". The
 * second test then long-presses that row and reads the action-mode title through the title helper.
 * It drives the same ActivityController through pause, stop, restart, start and resume, and checks
 * that the title it read before is shown again afterwards.
 */
package uk.co.braratra.android.library.ui.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.ActionBarContextView;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import uk.co.braratra.android.Idle;
import uk.co.braratra.android.StoreTestRunner;
import uk.co.braratra.android.library.MusicTestSupport;

@RunWith(StoreTestRunner.class)
public class SDIMusicSearchActivityTest {

    /** D4: typing in your music's search finds the locker track whose title matches. */
    @Test
    public void searchYourMusic() throws Exception {
        MusicTestSupport.signInWithLocker();
        Activity activity = Robolectric.buildActivity(SDIMusicSearchActivity.class,
            new Intent(RuntimeEnvironment.getApplication(), SDIMusicSearchActivity.class)).setup().get();
        // typing into the search view's text field
        MusicTestSupport.find(activity.getWindow().getDecorView(), EditText.class).setText("Hearth");
        // The search result arrives asynchronously, so the test polls for up to 30000 ms instead
        // of checking once.
        assertTrue(Idle.until(() -> MusicTestSupport.shows(activity.getWindow().getDecorView(), "Hearth and Home"), 30000));
    }

    /** D4: a track selected by a long press stays selected in the action bar when the user leaves the screen and comes back. */
    @Test
    public void selectionStaysAfterLeavingAndReturning() throws Exception {
        MusicTestSupport.signInWithLocker();
        ActivityController<SDIMusicSearchActivity> screen = Robolectric.buildActivity(SDIMusicSearchActivity.class,
            new Intent(RuntimeEnvironment.getApplication(), SDIMusicSearchActivity.class)).setup();
        Activity activity = screen.get();
        MusicTestSupport.find(activity.getWindow().getDecorView(), EditText.class).setText("Hearth");
        assertTrue(Idle.until(() -> MusicTestSupport.shows(activity.getWindow().getDecorView(), "Hearth and Home"), 30000));
        RecyclerView list = MusicTestSupport.find(activity.getWindow().getDecorView(), RecyclerView.class);
        // Every visible child that shows the title is long-pressed, so two matching rows would
        // both be selected and change the count in the title.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (MusicTestSupport.shows(list.getChildAt(i), "Hearth and Home")) {
                list.getChildAt(i).performLongClick();
            }
        }
        // The bar's title stays "" until the action mode starts, so waiting for the leading "1 "
        // covers both the mode appearing and exactly one row being selected.
        assertTrue(Idle.until(() -> title(activity).startsWith("1 "), 5000));
        String selected = title(activity);
        screen.pause().stop().restart().start().resume();
        // The condition never holds, so this call always runs out its full 500 ms limit before the
        // titles are compared; its false result is ignored.
        Idle.until(() -> false, 500);
        assertEquals(selected, title(activity));
        // The controller is taken to destroy only after the comparison, so the title is still read
        // from a live window.
        screen.pause().stop().destroy();
    }

    /** The title of the action mode's bar, or "" while none shows. */
    private static String title(Activity activity) {
        ActionBarContextView bar = MusicTestSupport.find(activity.getWindow().getDecorView(), ActionBarContextView.class);
        // String.valueOf turns a null title into the text "null" rather than throwing.
        return bar == null ? "" : String.valueOf(bar.getTitle());
    }
}
