/*
 * Drives the auto-upgrade question end to end. The activity is started as the app does, the intent
 * it queued is built into a live activity, and its dialog button is clicked. The download model's
 * auto-upgrade flag is then read back. The positive answer runs first and the negative second, so
 * the flag goes from true to false within one signed-in session.
 */
package uk.co.braratra.android.library.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import uk.co.braratra.android.StoreTestRunner;
import uk.co.braratra.android.library.MusicTestSupport;
import uk.co.braratra.android.library.SDIApplication;

@RunWith(StoreTestRunner.class)
public class SDIAutoUpgradeDialogActivityTest {

    /** E4: answering yes to the auto-upgrade question turns upgrading on; no turns it off. */
    @Test
    public void answerAutoUpgradeQuestion() throws Exception {
        MusicTestSupport.signIn();
        assertTrue(answer(DialogInterface.BUTTON_POSITIVE));
        assertTrue(SDIApplication.getApplicationModel().getDownloadModel().isAutoUpgradeDownloadTracksEnabled());
        assertTrue(answer(DialogInterface.BUTTON_NEGATIVE));
        assertFalse(SDIApplication.getApplicationModel().getDownloadModel().isAutoUpgradeDownloadTracksEnabled());
    }

    /** Opens the question as the app does and taps the button; returns whether the screen then finished. */
    private static boolean answer(int button) {
        SDIAutoUpgradeDialogActivity.startActivity(RuntimeEnvironment.getApplication());
        // Builds the activity from the intent that startActivity queued on the application, so it
        // sees the same extras the app would pass.
        Activity activity = Robolectric.buildActivity(SDIAutoUpgradeDialogActivity.class,
            org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        // Idling the main looper lets the dialog appear before getLatestDialog reads it; the
        // second idle after the click lets the button's handling and any finish run.
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
        return activity.isFinishing();
    }
}
