/*
 * Checks which screen the external action activity starts for each intent another app may send it.
 * screenFor builds the activity from the intent, requires it to be finishing after setup, and
 * returns the class of the first activity it started. The table test runs every action while
 * signed out, and the last test signs in and reruns only the actions that depend on the user.
 * action adds release, track and artist extras to every named action, so each row carries whatever
 * an action might read.
 */
package uk.co.braratra.android.library.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import uk.co.braratra.android.SignedIn;
import uk.co.braratra.android.StoreTestRunner;
import uk.co.braratra.android.library.ui.SDIDownloadTrackListActivity;
import uk.co.braratra.android.library.ui.SDILoginActivity;
import uk.co.braratra.android.library.ui.SDIMusicPlayerActivity;
import uk.co.braratra.android.library.ui.SDIPreferenceActivity;
import uk.co.braratra.android.library.ui.SDIShopArtistDetailsActivity;
import uk.co.braratra.android.library.ui.SDIShopHomeActivity;
import uk.co.braratra.android.library.ui.SDIShopReleaseActivity;
import uk.co.braratra.android.library.ui.SDIShopSearchActivity;
import uk.co.braratra.android.library.ui.music.SDIMusicMainActivity;
import uk.co.braratra.standin.StoreStandIn;

@RunWith(StoreTestRunner.class)
public class SDIExternalActionActivityTest {

    /**
     * Prefix joined to each action name, so action("SEARCH") sends this prefix followed by SEARCH.
     */
    private static final String A = "uk.co.braratra.android.intent.action.";

    @Before
    public void setUp() {
        StoreStandIn.start().reset();
    }

    /** Starts the external action screen with the intent another app sends; returns the screen it starts. It always finishes. */
    private static String screenFor(Intent intent) {
        // An explicit component makes Robolectric build this activity whatever the action; the
        // action, data and extras stay as sent.
        intent.setClass(RuntimeEnvironment.getApplication(), SDIExternalActionActivity.class);
        // setup drives the launch lifecycle through resume, so the routing the activity does on
        // launch has already run before the checks.
        SDIExternalActionActivity a = Robolectric.buildActivity(SDIExternalActionActivity.class, intent).setup().get();
        assertTrue(a.isFinishing());
        // Only the first started activity is examined; a null here fails with the intent named in
        // the message.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertNotNull("nothing started for " + intent, next);
        return next.getComponent().getClassName();
    }

    private static Intent action(String name) {
        // Every action gets the same extras, whether or not it reads them.
        return new Intent(A + name).putExtra("RELEASEID", 201L).putExtra("TRACKID", 3001L).putExtra("ARTISTID", 101L)
            .putExtra("RELEASETITLE", "Title").putExtra("ARTISTNAME", "Artist");
    }

    /** H3: each action, signed out, opens its screen; the login-gated ones go to the shop home, downloads to sign-in. */
    @Test
    public void actionsOpenTheirScreensSignedOut() {
        // Each row pairs an intent with the activity class it must start. Rows cover the named
        // actions, the platform search action and view links with a shop address.
        Object[][] table = {
            {action("SEARCH").putExtra("query", "x"), SDIShopSearchActivity.class},
            {new Intent(Intent.ACTION_SEARCH).putExtra("query", "x"), SDIShopSearchActivity.class},
            {action("VIEW_SHOP"), SDIShopHomeActivity.class},
            {action("VIEW_YOUR_MUSIC"), SDIShopHomeActivity.class},
            {action("VIEW_DOWNLOADS"), SDILoginActivity.class},
            {action("VIEW_SYNC_DOWNLOADS"), SDIShopHomeActivity.class},
            {action("VIEW_RECENTLY_DOWNLOADED"), SDIShopHomeActivity.class},
            {action("VIEW_STREAM_SETTINGS"), SDIPreferenceActivity.class},
            {action("VIEW_RELEASE"), SDIShopReleaseActivity.class},
            {action("VIEW_ALBUM"), SDIShopReleaseActivity.class},
            {action("VIEW_ARTIST"), SDIShopArtistDetailsActivity.class},
            {action("VIEW_PLAYER"), SDIMusicPlayerActivity.class},
            {action("PLAY_TRACK"), SDIShopReleaseActivity.class},
            {action("PLAY_RELEASE"), SDIShopReleaseActivity.class},
            {new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.musicshop.example/r?release=r-201")), SDIShopReleaseActivity.class},
            {new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.musicshop.example/a?artist=101")), SDIShopArtistDetailsActivity.class},
        };
        for (Object[] row : table) {
            // The message is the intent's string form, so a failing row shows which intent it was.
            assertEquals(String.valueOf(row[0]), ((Class<?>) row[1]).getName(), screenFor((Intent) row[0]));
        }
    }

    /** H3: a link whose release id holds no digits opens nothing; the screen still finishes. */
    @Test
    public void linkWithoutIdOpensNothing() {
        // The release value latest has no digits, unlike r-201 in the table, which does open the
        // release screen.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.musicshop.example/r?release=latest"));
        intent.setClass(RuntimeEnvironment.getApplication(), SDIExternalActionActivity.class);
        SDIExternalActionActivity a = Robolectric.buildActivity(SDIExternalActionActivity.class, intent).setup().get();
        assertTrue(a.isFinishing());
        // Nothing at all was started, yet the activity still finished.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    /** H3: the login-gated actions open the user's screens once signed in. */
    @Test
    public void gatedActionsOpenUserScreensSignedIn() throws Exception {
        // Signs in before any activity is built, so each gated action sees the user and opens that
        // user's screen instead of the shop home or sign-in.
        SignedIn.as(RuntimeEnvironment.getApplication(), "test@example.com", "password1");
        assertEquals(SDIMusicMainActivity.class.getName(), screenFor(action("VIEW_YOUR_MUSIC")));
        assertEquals(SDIDownloadTrackListActivity.class.getName(), screenFor(action("VIEW_DOWNLOADS")));
        assertEquals(SDIDownloadTrackListActivity.class.getName(), screenFor(action("VIEW_SYNC_DOWNLOADS")));
        assertEquals(SDIDownloadTrackListActivity.class.getName(), screenFor(action("VIEW_RECENTLY_DOWNLOADED")));
    }
}
