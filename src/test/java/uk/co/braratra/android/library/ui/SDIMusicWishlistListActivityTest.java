/*
 * Signs in, opens a release screen for sdiid 203 and waits until its heart button and title show.
 * It then taps the heart, runs the queued add job through JobWork and reads the store's wishlist
 * through SDIGetWishlistJob. The wishlist screen is opened to find the title. A second tap on the
 * same heart, with the remove job run, takes the release back out. The w360dp-h2400dp qualifier
 * sets a tall screen for every activity in this class.
 */
package uk.co.braratra.android.library.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import uk.co.braratra.android.Idle;
import uk.co.braratra.android.JobWork;
import uk.co.braratra.android.R;
import uk.co.braratra.android.ShopViews;
import uk.co.braratra.android.SignedIn;
import uk.co.braratra.android.StoreTestRunner;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.server.job.SDIGetWishlistJob;
import uk.co.braratra.android.library.eo.server.util.SDIServerJobUtil;
import uk.co.braratra.standin.StoreStandIn;

/** B8: the heart on a release adds it to the store's wishlist, the wishlist screen lists it, a second tap removes it. */
@RunWith(StoreTestRunner.class)
@Config(qualifiers = "w360dp-h2400dp", shadows = JobWork.class)
public class SDIMusicWishlistListActivityTest {

    /**
     * Asks the store directly with the default consumer and the stored access token, so the checks
     * do not depend on what any screen shows.
     */
    private static List<Long> storeWishlist() throws Exception {
        final List<Long> ids = new ArrayList<>();
        final SDIGetWishlistJob.Response response = SDIGetWishlistJob.execute(SDIApplication.getApplication(),
            SDIServerJobUtil.getDefaultConsumer(), SDIServerJobUtil.getDefaultAccessTokenTuple());
        // A null product list counts as an empty wishlist.
        if (response.products != null) {
            for (SDIGetWishlistJob.WishlistResponseItem item : response.products) {
                ids.add(item.releaseId);
            }
        }
        return ids;
    }

    @Test
    public void heartAddsReleaseToWishlistAndRemovesIt() throws Exception {
        StoreStandIn.start().reset();
        SignedIn.as(RuntimeEnvironment.getApplication(), "test@example.com", "password1");
        final SDIShopReleaseActivity.ActivityExtras extras = new SDIShopReleaseActivity.ActivityExtras();
        extras.mReleaseSdiId = 203L;
        // Only the release sdiid is set in the extras, and UP_HOME is passed as the screen's up
        // target.
        final Intent intent = SDIShopReleaseActivity.getStartActivityIntent(RuntimeEnvironment.getApplication(), extras, SDIShopReleaseActivity.UP_HOME);
        final SDIShopReleaseActivity release = Robolectric.buildActivity(SDIShopReleaseActivity.class, intent).setup().get();
        final View window = release.getWindow().getDecorView();
        // Both the heart and the title are awaited, for up to 25000 ms; the failure message lists
        // the texts on screen, to show how far loading got.
        assertTrue("release: " + ShopViews.texts(window), Idle.until(() -> {
            View heart = window.findViewById(R.id.wishlist_imagebutton);
            return heart != null && heart.getVisibility() == View.VISIBLE && ShopViews.texts(window).contains("Glass Horizon");
        }, 25000));

        assertTrue(window.findViewById(R.id.wishlist_imagebutton).performClick());
        // The tap only queues work; JobWork.run executes the named service, and a result above
        // zero is required before the store is read.
        assertTrue(JobWork.run("AddProductsToWishlistIntentService") > 0);
        assertTrue(storeWishlist().toString(), storeWishlist().contains(203L));

        final SDIMusicWishlistListActivity wishlist = Robolectric.buildActivity(SDIMusicWishlistListActivity.class,
            new Intent(RuntimeEnvironment.getApplication(), SDIMusicWishlistListActivity.class)).setup().get();
        final View list = wishlist.getWindow().getDecorView();
        assertTrue("wishlist: " + ShopViews.texts(list), Idle.until(() -> ShopViews.texts(list).contains("Glass Horizon"), 15000));

        // Taps the heart on the same release screen again, this time to remove the release, then
        // runs the matching remove service.
        assertTrue(window.findViewById(R.id.wishlist_imagebutton).performClick());
        assertTrue(JobWork.run("RemoveProductsFromWishlistIntentService") > 0);
        assertFalse(storeWishlist().toString(), storeWishlist().contains(203L));
    }
}
