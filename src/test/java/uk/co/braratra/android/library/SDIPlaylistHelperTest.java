/*
 * Drives the new-playlist dialog on the music main screen to check how it validates names. A
 * playlist is stored first through the database job launcher, the screen is built and the dialog
 * fragment is shown. The positive button is then clicked with a blank name and with the taken
 * name, and the dialog's error text is read after each click. The main looper is idled after
 * showing the dialog and after each click, so the fragment transaction and the click handling run
 * before the assertions.
 */
package uk.co.braratra.android.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import uk.co.braratra.android.R;
import uk.co.braratra.android.StoreTestRunner;
import uk.co.braratra.android.library.eo.database.job.playlist.launcher.SDIDatabasePlaylistJobLauncher;
import uk.co.braratra.android.library.ui.music.SDIMusicMainActivity;

@RunWith(StoreTestRunner.class)
public class SDIPlaylistHelperTest {

    /** The new-playlist dialog refuses an empty name and a name already taken, and stays open for another try. */
    @Test
    public void newPlaylistNameRules() throws Exception {
        MusicTestSupport.signIn();
        // This stores the name that the second attempt will collide with; the empty array gives
        // the playlist no tracks.
        new SDIDatabasePlaylistJobLauncher(RuntimeEnvironment.getApplication()).addPlaylist("Road trip", new long[0]);
        ActivityController<SDIMusicMainActivity> screen = Robolectric.buildActivity(SDIMusicMainActivity.class,
            SDIMusicMainActivity.getStartActivityIntent(RuntimeEnvironment.getApplication(), null)).setup();
        SDIMusicMainActivity activity = screen.get();
        SDIPlaylistHelper.showSaveNewPlaylistDialog(activity, "caller", new long[0]);
        ShadowLooper.idleMainLooper();
        // The fragment is found by its TAG, so the dialog exists only once the idle above has
        // committed the transaction.
        AlertDialog dialog = (AlertDialog) ((SDIPlaylistHelper.SaveNewPlaylistDialogFragment) activity.getSupportFragmentManager()
            .findFragmentByTag(SDIPlaylistHelper.SaveNewPlaylistDialogFragment.TAG)).getDialog();
        TextView error = dialog.findViewById(R.id.error_textview);
        ((EditText) dialog.findViewById(R.id.playlist_name_edittext)).setText("   ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.playlist_requires_a_name), error.getText().toString());
        ((EditText) dialog.findViewById(R.id.playlist_name_edittext)).setText("Road trip");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.playlist_already_exists_with_this_name), error.getText().toString());
        // The dialog stays open after a refused name, and the count below confirms that no second
        // row with the same name was written.
        assertTrue(dialog.isShowing());
        assertEquals(1, MusicTestSupport.count("SELECT count(*) FROM sdiplaylist WHERE name = 'Road trip'"));
        // Taking the activity through pause, stop and destroy releases it before the next test's
        // application starts.
        screen.pause().stop().destroy();
    }
}
