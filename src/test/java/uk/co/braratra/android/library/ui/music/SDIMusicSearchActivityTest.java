/*
 * Robolectric tests of the music search screen against a locker set up by signInWithLocker. Typing
 * "Hearth" into the search field must bring up the locker track "Hearth and Home". One test adds
 * four more copies of track 310, so five tracks match, and checks that only four rows show along
 * with the all-tracks header. Another long-presses the matching rows and checks that the action
 * mode's title survives leaving and returning to the screen.
 */
package uk.co.braratra.android.library.ui.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.widget.ActionBarContextView;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

import uk.co.braratra.android.Idle;
import uk.co.braratra.android.R;
import uk.co.braratra.android.StoreTestRunner;
import uk.co.braratra.android.library.MusicTestSupport;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDITrack;

@RunWith(StoreTestRunner.class)
public class SDIMusicSearchActivityTest {

    /** D4: typing in your music's search finds the locker track whose title matches. */
    @Test
    public void searchYourMusic() throws Exception {
        // Signs in with a locker whose tracks include "Hearth and Home".
        MusicTestSupport.signInWithLocker();
        Activity activity = Robolectric.buildActivity(SDIMusicSearchActivity.class,
            new Intent(RuntimeEnvironment.getApplication(), SDIMusicSearchActivity.class)).setup().get();
        // typing into the search view's text field
        MusicTestSupport.find(activity.getWindow().getDecorView(), EditText.class).setText("Hearth");
        // Waits up to 30 s for the matching title to appear anywhere in the window.
        assertTrue(Idle.until(() -> MusicTestSupport.shows(activity.getWindow().getDecorView(), "Hearth and Home"), 30000));
    }

    /** D4: a search matching more than four of your tracks shows four of them, and the tracks' "view all" button. */
    @Test
    @Config(qualifiers = "w360dp-h2400dp")
    public void searchShowsFourTracksAndViewAll() throws Exception {
        MusicTestSupport.signInWithLocker();
        SQLiteDatabase db = SDIApplication.getDbHelper().getWritableDatabase();
        // Loads locker track 310 once; the loop reuses this object as the template for the copies.
        SDITrack track = SDITrack.getBySdiIdAndType(db, 310, SDITrack.TRACK_TYPE_7DI);
        for (int i = 1; i <= 4; i++) {
            // four more tracks titled "Hearth and Home", by the same artist
            track.setSdiId(1000 + i);
            // insert returns the new row's id; the statement copies track 310's artist links to
            // that id, so each copy has the same artist.
            db.execSQL("INSERT INTO sditrackartist (trackid, artistid) SELECT ?, artistid FROM sditrackartist WHERE trackid = ?",
                new Object[] {track.insert(db), MusicTestSupport.trackId(310)});
        }
        Activity activity = Robolectric.buildActivity(SDIMusicSearchActivity.class,
            new Intent(RuntimeEnvironment.getApplication(), SDIMusicSearchActivity.class)).setup().get();
        MusicTestSupport.find(activity.getWindow().getDecorView(), EditText.class).setText("Hearth");
        assertTrue(Idle.until(() -> MusicTestSupport.shows(activity.getWindow().getDecorView(), "Hearth and Home"), 30000));
        // The condition is always false, so this just idles for 500 ms and lets the result list
        // settle before the rows are counted.
        Idle.until(() -> false, 500);
        RecyclerView list = MusicTestSupport.find(activity.getWindow().getDecorView(), RecyclerView.class);
        int rows = 0;
        // Counts only the laid-out child rows; the tall screen qualifier lets the whole result
        // list fit.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows += MusicTestSupport.shows(list.getChildAt(i), "Hearth and Home") ? 1 : 0;
        }
        // Five tracks match in the database, but the tracks section shows four.
        assertEquals(4, rows);
        // The all-tracks header text, which carries the "view all" button, must be in the list.
        assertTrue(MusicTestSupport.shows(list, activity.getString(R.string.search_header_all_tracks)));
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
        for (int i = 0; i < list.getChildCount(); i++) {
            // Long-presses each matching row to start selection.
            if (MusicTestSupport.shows(list.getChildAt(i), "Hearth and Home")) {
                list.getChildAt(i).performLongClick();
            }
        }
        // A title starting with "1 " means one item is selected.
        assertTrue(Idle.until(() -> title(activity).startsWith("1 "), 5000));
        String selected = title(activity);
        // A full leave-and-return cycle on the same activity instance, without saving state.
        screen.pause().stop().restart().start().resume();
        // Idles 500 ms so any reload after resume finishes before the title is compared.
        Idle.until(() -> false, 500);
        assertEquals(selected, title(activity));
        // Destroys the screen so it does not outlive the test.
        screen.pause().stop().destroy();
    }

    /** The title of the action mode's bar, or "" while none shows. */
    private static String title(Activity activity) {
        ActionBarContextView bar = MusicTestSupport.find(activity.getWindow().getDecorView(), ActionBarContextView.class);
        // Returns "" instead of null when no action mode bar is in the window, so callers can use
        // startsWith and equals directly.
        return bar == null ? "" : String.valueOf(bar.getTitle());
    }
}
