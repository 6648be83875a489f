/*
 * Robolectric tests, on a tall 360dp-wide screen qualifier, of the shop home activity after
 * StoreStandIn.start(). The first test waits for all five section titles and two release names,
 * then checks their order and that no network error shows. It then clicks "view all" and a release
 * card, checking that each click starts the right activity. The second test feeds the intent from
 * startShopSectionGridActivity into the editorial list activity and checks its title.
 */
package uk.co.braratra.android.library.ui.shop.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import uk.co.braratra.android.Idle;
import uk.co.braratra.android.R;
import uk.co.braratra.android.ShopViews;
import uk.co.braratra.android.StoreTestRunner;
import uk.co.braratra.android.library.ui.SDIShopEditorialListActivity;
import uk.co.braratra.android.library.ui.SDIShopHomeActivity;
import uk.co.braratra.android.library.ui.SDIShopReleaseActivity;
import uk.co.braratra.standin.StoreStandIn;

/** B1: the shop home lists every editorial section of the store; "view all" and a release open their screens. */
@RunWith(StoreTestRunner.class)
@Config(qualifiers = "w360dp-h2400dp")
public class SDIShopHomeSectionedListFragmentTest {

    @Test
    public void homeShowsEverySectionAndOpensViewAllAndReleases() throws Exception {
        StoreStandIn.start();
        // Both tests build the same start intent, passing 0 and null for the last two arguments.
        final Intent intent = SDIShopHomeActivity.getStartActivityIntent(RuntimeEnvironment.getApplication(), 0, null);
        final Activity activity = Robolectric.buildActivity(SDIShopHomeActivity.class, intent).setup().get();
        final View window = activity.getWindow().getDecorView();
        final String[] titles = {activity.getString(R.string.new_releases), activity.getString(R.string.singles_and_eps),
            activity.getString(R.string.featured), activity.getString(R.string.future_releases), activity.getString(R.string.hd)};
        // Idle.until re-runs the check with a limit of 20000, so the assertion passes as soon as
        // every title and both release names are present; the failure message lists the texts
        // visible at that point.
        assertTrue("sections missing: " + ShopViews.texts(window), Idle.until(() -> {
            List<String> texts = ShopViews.texts(window);
            for (String title : titles) {
                if (!texts.contains(title)) {
                    return false;
                }
            }
            // the pre-order section holds only "Signal Path", the singles "Lantern Season"
            return texts.contains("Signal Path") && texts.contains("Lantern Season");
        }, 20000));
        // indexOf gives -1 for a missing text, but the wait above already proved both titles
        // exist, so this really checks that the new releases section comes before the HD one.
        assertTrue(ShopViews.texts(window).indexOf(titles[0]) < ShopViews.texts(window).indexOf(titles[4]));
        // ShopViews.withText returns null when no view shows the reconnect error text.
        assertTrue(ShopViews.withText(window, activity.getString(R.string.network_error_please_reconnect_and_try_again)) == null);

        // "view all" of the first section
        assertTrue(ShopViews.inRowOf(window, titles[0], R.id.view_all_button).performClick());
        // getNextStartedActivity removes the intent it returns, so the call after the release
        // click sees only that click's intent.
        Intent viewAll = shadowOf(activity).getNextStartedActivity();
        assertNotNull(viewAll);
        assertEquals(SDIShopEditorialListActivity.class.getName(), viewAll.getComponent().getClassName());

        // a release card
        assertTrue(ShopViews.clickRow(window, "Signal Path"));
        Intent release = shadowOf(activity).getNextStartedActivity();
        assertNotNull(release);
        assertEquals(SDIShopReleaseActivity.class.getName(), release.getComponent().getClassName());
        // The default of -1 makes a missing RELEASE_SDIID extra fail against the expected 205.
        assertEquals(205L, release.getLongExtra("RELEASE_SDIID", -1));
    }

    @Test
    public void viewAllScreenShowsTheSectionTitle() throws Exception {
        StoreStandIn.start();
        final Intent intent = SDIShopHomeActivity.getStartActivityIntent(RuntimeEnvironment.getApplication(), 0, null);
        final SDIShopHomeActivity activity = Robolectric.buildActivity(SDIShopHomeActivity.class, intent).setup().get();
        // Calls the method directly instead of clicking, so this test does not wait for home
        // content.
        activity.startShopSectionGridActivity("new-albums", activity.getString(R.string.new_releases));
        final Intent viewAll = shadowOf(activity).getNextStartedActivity();
        final Activity list = Robolectric.buildActivity(SDIShopEditorialListActivity.class, viewAll).setup().get();
        // The list screen is expected to show the section name in upper case.
        assertEquals(activity.getString(R.string.new_releases).toUpperCase(), list.getTitle().toString());
    }
}
