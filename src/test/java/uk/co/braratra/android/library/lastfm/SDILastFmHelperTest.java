/*
 * Tests last.fm scrobbling of a played track and the refusal of a wrong password. The first test
 * signs in to the locker and to last.fm, plays track 309 and lets its 178 s pass on the main
 * looper's clock. It then keeps running the scrobble job until one scrobble row has been inserted,
 * and checks the table is empty again. The second test drives the Settings login dialog and waits
 * for a new dialog that shows the failure text. indexOf finds a preference's position in the
 * screen's adapter so a click can be simulated. stopPlayer tears the player down after each test.
 */
package uk.co.braratra.android.library.lastfm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

import uk.co.braratra.android.Idle;
import uk.co.braratra.android.JobWork;
import uk.co.braratra.android.R;
import uk.co.braratra.android.StoreTestRunner;
import uk.co.braratra.android.library.MusicTestSupport;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.ui.SDIPreferenceActivity;

@RunWith(StoreTestRunner.class)
@Config(shadows = JobWork.class)
public class SDILastFmHelperTest {

    @After
    public void stopPlayer() {
        // the player service's broadcast receivers and thread would otherwise outlive this test's app
        MusicTestSupport.stopPlayer();
    }

    /** F5: signed in to last.fm, a locker track played to its end is scrobbled: its row is stored, the stand-in accepts it and the row goes. */
    @Test
    public void scrobblePlayedTrack() throws Exception {
        MusicTestSupport.signInWithLocker();
        // For accepted credentials performLogin returns 0, and a last.fm token must then be stored
        // in the application model.
        assertEquals(Integer.valueOf(0), SDILastFmHelper.performLogin(RuntimeEnvironment.getApplication(), "test@example.com", "password1"));
        assertNotNull(SDIApplication.getApplicationModel().getLastFmToken());
        final ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        // The create listener keeps the shadow of the media player the player builds, so its
        // pending seek can be watched below.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player[0] = shadow);
        MusicTestSupport.playLockerTrack(309);
        // the player seeks to the start as it starts: that seek ends (on the player's thread) before the clock moves on, as
        // on a device; ended late, the media player stand-in would restart the track there, too little played to scrobble
        assertTrue(Idle.until(() -> player[0].getPendingSeek() == -1, 5000));
        // the track's 178 s go by on the player's clock (the looper's)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(178));
        // its end queues the scrobble work, run here as the job scheduler would run it
        assertTrue("the played track stored no scrobble", Idle.until(() -> {
            // Each pass of the poll starts the player service and runs the scrobble job, so the
            // work queued at the track's end is processed whenever it appears within 10 seconds.
            MusicTestSupport.startPlayerService();
            JobWork.run("SendLastFmScrobblesIntentService");
            // sqlite_sequence keeps the highest AUTOINCREMENT id handed out for sdiscrobble, so a
            // value of 1 proves one row was inserted even after that row has been deleted.
            return MusicTestSupport.count("SELECT seq FROM sqlite_sequence WHERE name = 'sdiscrobble'") == 1;
        }, 10000));
        // a row is deleted once marked sent, which only the stand-in's "ok" does
        assertEquals(0, MusicTestSupport.count("SELECT count(*) FROM sdiscrobble"));
    }

    /** F5: in Settings "last.fm", a wrong password is refused by the stand-in: the sign-in dialog comes back saying so and no session is kept. */
    @Test
    public void wrongPasswordShowsTheFailure() throws Exception {
        MusicTestSupport.signIn();
        // The fragment is taken from R.id.fragment of a fully set-up preferences activity.
        PreferenceFragment settings = (PreferenceFragment) Robolectric.buildActivity(SDIPreferenceActivity.class,
            new Intent(RuntimeEnvironment.getApplication(), SDIPreferenceActivity.class)).setup().get().getFragmentManager().findFragmentById(R.id.fragment);
        // A preference screen opens an item by its adapter position, which indexOf supplies; the
        // view arguments are not needed here.
        settings.getPreferenceScreen().onItemClick(null, null, indexOf(settings, "lastfm_login_preference"), 0);
        AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) login.findViewById(R.id.username_edittext)).setText("test@example.com");
        ((EditText) login.findViewById(R.id.password_edittext)).setText("wrong-password");
        // Pressing the positive button submits the entered name and wrong password.
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String refused = settings.getString(R.string.invalid_username_or_password_please_try_again);
        assertTrue("no failure shown", Idle.until(() -> {
            TextView error = (TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.error_textview);
            // The latest dialog must be a new one, not the original login, and its error view must
            // show the refused string; contentEquals compares it with the CharSequence text.
            return ShadowAlertDialog.getLatestAlertDialog() != login && error != null && refused.contentEquals(error.getText());
        }, 10000));
        // A null token means no session was kept after the refusal.
        assertNull(SDIApplication.getApplicationModel().getLastFmToken());
    }

    /**
     * Walks the root adapter and returns the position of the first Preference whose key matches;
     * other items are skipped, and a missing key fails the test with an AssertionError instead of
     * returning a bad index.
     */
    private static int indexOf(PreferenceFragment f, String key) {
        ListAdapter adapter = f.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof android.preference.Preference && key.equals(((android.preference.Preference) item).getKey())) return i;
        }
        throw new AssertionError("no preference " + key);
    }
}
