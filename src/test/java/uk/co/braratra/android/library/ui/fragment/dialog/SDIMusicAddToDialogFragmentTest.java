/*
 * Signs in with a locker, opens your music, and shows the add-to dialog for tracks 309 and 310
 * directly through newInstance. Choosing the list item at position 1 must open the
 * save-new-playlist dialog. Entering a name and confirming must then write both tracks to the
 * playlist tables under that name, which the test checks with an SQL count. The screen is
 * destroyed at the end.
 */
package uk.co.braratra.android.library.ui.fragment.dialog;

import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import uk.co.braratra.android.Idle;
import uk.co.braratra.android.JobWork;
import uk.co.braratra.android.StoreTestRunner;
import uk.co.braratra.android.library.MusicTestSupport;
import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIPlaylistHelper;
import uk.co.braratra.android.library.ui.music.SDIMusicMainActivity;

@RunWith(StoreTestRunner.class)
@Config(shadows = JobWork.class)
public class SDIMusicAddToDialogFragmentTest {

    /** D5: "Add to..." a new playlist from your music: the named playlist holds the chosen tracks. */
    @Test
    public void addTracksToNewPlaylist() throws Exception {
        MusicTestSupport.signInWithLocker();
        ActivityController<SDIMusicMainActivity> screen = Robolectric.buildActivity(SDIMusicMainActivity.class,
            SDIMusicMainActivity.getStartActivityIntent(RuntimeEnvironment.getApplication(), null)).setup();
        SDIMusicMainActivity activity = screen.get();
        long[] tracks = {MusicTestSupport.trackId(309), MusicTestSupport.trackId(310)};
        SDIMusicAddToDialogFragment.newInstance(new SDIMusicAddToDialogFragment.TrackConfig(tracks, false), "caller")
            .show(activity.getSupportFragmentManager(), SDIMusicAddToDialogFragment.TAG);
        // show() commits through the fragment manager on the main looper, so the looper is idled
        // before findFragmentByTag can find the dialog.
        ShadowLooper.idleMainLooper();
        SDIMusicAddToDialogFragment addTo = (SDIMusicAddToDialogFragment) activity.getSupportFragmentManager()
            .findFragmentByTag(SDIMusicAddToDialogFragment.TAG);
        ListView list = addTo.getDialog().findViewById(android.R.id.list);
        // Clicks position 1 with id 1 and no view. On this list that row opens the
        // save-new-playlist dialog looked up next.
        list.performItemClick(null, 1, 1);
        // Idled again so that the second dialog fragment has been added before its tag lookup.
        ShadowLooper.idleMainLooper();
        SDIPlaylistHelper.SaveNewPlaylistDialogFragment save = (SDIPlaylistHelper.SaveNewPlaylistDialogFragment)
            activity.getSupportFragmentManager().findFragmentByTag(SDIPlaylistHelper.SaveNewPlaylistDialogFragment.TAG);
        AlertDialog dialog = (AlertDialog) save.getDialog();
        ((EditText) dialog.findViewById(R.id.playlist_name_edittext)).setText("Road trip");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The join counts playlist-track rows whose playlist is named "Road trip". A count of
        // exactly 2 means both tracks were added once each.
        assertTrue(Idle.until(() -> MusicTestSupport.count("SELECT count(*) FROM sdiplaylisttrack t JOIN sdiplaylist p ON t.playlistid = p._id"
            + " WHERE p.name = 'Road trip'") == 2, 10000));
        // leaving the screen ends its list reloads, which would go on into the next test
        screen.pause().stop().destroy();
    }
}
