package uk.co.braratra.android.library.ui.music;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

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
        assertTrue(Idle.until(() -> MusicTestSupport.shows(activity.getWindow().getDecorView(), "Hearth and Home"), 30000));
    }
}
