/*
 * Exercises the shop home's navigation drawer with Robolectric. startHome builds the activity, and
 * drawerTitles reads the NavDrawerItem titles from the drawer's ListView; titles resolves string
 * ids so the two lists can be compared. tap clicks a titled row and returns the Intent Robolectric
 * recorded, or null when the row switches content inside the home. Each test destroys the
 * controllers it built so their work does not carry into the next test.
 */
package uk.co.braratra.android.library.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import uk.co.braratra.android.Idle;
import uk.co.braratra.android.R;
import uk.co.braratra.android.SignedIn;
import uk.co.braratra.android.StoreTestRunner;
import uk.co.braratra.android.library.ui.core.SDIBaseNavigationDrawerFragment.NavDrawerItem;
import uk.co.braratra.android.library.ui.music.SDIMusicMainActivity;
import uk.co.braratra.standin.StoreStandIn;

/** The shop home's toolbar, navigation drawer (items by sign-in state, taps) and player bar. */
@RunWith(StoreTestRunner.class)
public class SDIShopHomeActivityTest {

    /**
     * The application context, used to resolve string ids into the titles the drawer shows.
     */
    private Context mContext;

    @Before
    public void setUp() {
        // StoreStandIn is reset before each test so state left by one test does not reach the
        // next.
        StoreStandIn.start().reset();
        mContext = RuntimeEnvironment.getApplication();
    }

    @Test
    public void drawerListsWishlistOnlyWhenSignedIn() throws Exception {
        ActivityController<SDIShopHomeActivity> home = startHome();
        SDIShopHomeActivity activity = home.get();
        // Signed out, the drawer has five rows and no wishlist, and the sign-in button is visible.
        assertEquals(titles(R.string.store, R.string.charts, R.string.genres, R.string.your_music, R.string.downloads), drawerTitles(activity));
        assertTrue(activity.findViewById(R.id.sign_in_button).isShown());

        // the sign-in screen covers the home while the user signs in
        home.pause().stop();
        // Signing in between stop and restart means the checks below see what the same activity
        // shows on coming back, not on a fresh create.
        SignedIn.as(mContext, "test@example.com", "password1");
        home.restart().resume();
        // The wishlist now sits between "Your music" and "Downloads", which makes six rows.
        assertEquals(titles(R.string.store, R.string.charts, R.string.genres, R.string.your_music, R.string.your_wishlist, R.string.downloads),
            drawerTitles(activity));
        assertEquals("test@example.com", ((TextView) activity.findViewById(R.id.email_textview)).getText().toString());

        // Only the target class name is compared, not the extras.
        assertEquals(SDIDownloadTrackListActivity.class.getName(), tap(activity, R.string.downloads).getComponent().getClassName());
        // signed in, "Your music" opens the music screen, whose own drawer lists the wishlist too
        Intent music = tap(activity, R.string.your_music);
        assertEquals(SDIMusicMainActivity.class.getName(), music.getComponent().getClassName());
        ActivityController<SDIMusicMainActivity> musicScreen = Robolectric.buildActivity(SDIMusicMainActivity.class, music).setup();
        assertEquals(titles(R.string.store, R.string.your_music, R.string.your_wishlist, R.string.downloads), drawerTitles(musicScreen.get()));
        // leaving the screens ends their list reloads, which would go on into the next test
        musicScreen.pause().stop().destroy();
        home.pause().stop().destroy();
    }

    @Test
    public void drawerItemsStartTheirScreens() throws Exception {
        ActivityController<SDIShopHomeActivity> home = startHome();
        SDIShopHomeActivity activity = home.get();
        assertNotNull(activity.findViewById(R.id.toolbar));
        // assertSame requires the player bar fragment's view to be the very view inside the
        // layout's player bar slot, not just an equal one.
        assertSame(activity.getPlayerBarFragment().getView(), activity.findViewById(R.id.playerbar_layout).findViewById(R.id.playerbar_fragment));
        assertEquals(titles(R.string.store, R.string.charts, R.string.genres, R.string.your_music, R.string.downloads), drawerTitles(activity));

        // logged out, "Your music" and "Downloads" ask for a sign-in first
        assertEquals(SDILoginActivity.class.getName(), tap(activity, R.string.your_music).getComponent().getClassName());
        // The same check is made for both rows, so a signed-out tap on either starts
        // SDILoginActivity instead of its own screen.
        assertEquals(SDILoginActivity.class.getName(), tap(activity, R.string.downloads).getComponent().getClassName());
        // the settings row sits in the footer
        activity.findViewById(R.id.settings_button).performClick();
        assertEquals(SDIPreferenceActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // genres is shown in the home itself
        assertNull(tap(activity, R.string.genres));
        // The condition never holds, so the call just waits its 200 ms so the fragment change can
        // run before the lookup.
        Idle.until(() -> false, 200);
        // The content fragment's tag is the "shop_home_content_" prefix followed by
        // ITEM_TYPE_GENRES.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("shop_home_content_" + SDIShopHomeActivity.ITEM_TYPE_GENRES));
        home.pause().stop().destroy();
    }

    /**
     * The home is started signed out of any extra option (false, null) and given 300 ms to settle
     * before tests read its drawer.
     */
    private ActivityController<SDIShopHomeActivity> startHome() throws Exception {
        ActivityController<SDIShopHomeActivity> home = Robolectric.buildActivity(SDIShopHomeActivity.class,
            SDIShopHomeActivity.getStartActivityIntent(mContext, false, null)).setup();
        Idle.until(() -> false, 300);
        return home;
    }

    private static ListView drawer(Activity activity) {
        return (ListView) activity.findViewById(R.id.navigation_drawer).findViewById(R.id.list_view);
    }

    /**
     * Rows that are not NavDrawerItem, such as the footer, are skipped, so only titled items are
     * compared.
     */
    private static List<String> drawerTitles(Activity activity) {
        ListView list = drawer(activity);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof NavDrawerItem) {
                titles.add(((NavDrawerItem) item).getTitle());
            }
        }
        return titles;
    }

    private List<String> titles(int... ids) {
        List<String> titles = new ArrayList<>();
        for (int id : ids) {
            titles.add(mContext.getString(id));
        }
        return titles;
    }

    /** Taps the drawer row with the given title; returns the screen it started, if any. */
    private Intent tap(Activity activity, int titleId) {
        ListView list = drawer(activity);
        String title = mContext.getString(titleId);
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof NavDrawerItem && title.equals(((NavDrawerItem) item).getTitle())) {
                // getChildAt indexes the rows laid out on screen, so this assumes row i is visible
                // with the list at its top.
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                // This is null when the tap started no activity.
                return shadowOf(activity).getNextStartedActivity();
            }
        }
        // The message lists the titles present, which shows which row was missing.
        throw new AssertionError("no drawer row " + title + " in " + Arrays.toString(drawerTitles(activity).toArray()));
    }
}
