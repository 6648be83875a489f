/*
 * Checks the shop's artist screen against StoreStandIn. Artist 101 is opened through its start
 * intent in a tall window, and the texts collected from the view tree are polled for release,
 * track and similar-artist names. A second test starts and then stops the store so loading fails,
 * and expects the list fragment's error text to show and its progress bar to be gone. A third test
 * feeds the top-tracks parser a reply without an XML declaration.
 */
package uk.co.braratra.android.library.ui;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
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
import uk.co.braratra.android.library.eo.server.job.SDIGetArtistTopTracksJob;
import uk.co.braratra.android.library.ui.fragment.SDIShopArtistDetailsListFragment;
import uk.co.braratra.standin.StoreStandIn;

/** B6: an artist shows its releases and top tracks, and the next tab its similar artists. */
@RunWith(StoreTestRunner.class)
@Config(qualifiers = "w360dp-h2400dp")
public class SDIShopArtistDetailsActivityTest {

    @Test
    public void artistShowsReleasesTopTracksAndSimilarArtists() throws Exception {
        StoreStandIn.start();
        final Intent intent = SDIShopArtistDetailsActivity.getStartActivityIntent(RuntimeEnvironment.getApplication(), 101L, "Harbour Lights", "home");
        final Activity activity = Robolectric.buildActivity(SDIShopArtistDetailsActivity.class, intent).setup().get();
        final View window = activity.getWindow().getDecorView();
        // The on-screen texts go into the failure message, so a timeout shows what was actually
        // displayed.
        assertTrue("artist: " + ShopViews.texts(window), Idle.until(() -> {
            List<String> texts = ShopViews.texts(window);
            return texts.contains("Northern Tides") && texts.contains("Lantern Season") && texts.contains("Safe Harbour");
        }, 25000));
        // similar artists (sharing a tag) are the next tab
        ShopViews.find(window, android.support.v4.view.ViewPager.class).setCurrentItem(1);
        // Switching tabs loads the second page, so it gets its own polling window of 20000 ms.
        assertTrue("similar: " + ShopViews.texts(window), Idle.until(() -> ShopViews.texts(window).contains("The Copper Kettles"), 20000));
    }

    @Test
    public void artistThatCannotLoadShowsErrorInsteadOfSpinner() throws Exception {
        // Stopping the store right after starting it leaves the screen's requests unanswerable;
        // the finally block starts it again for the tests that follow.
        StoreStandIn.start().stop();
        try {
            final Intent intent = SDIShopArtistDetailsActivity.getStartActivityIntent(RuntimeEnvironment.getApplication(), 101L, "Harbour Lights", "home");
            final FragmentActivity activity = Robolectric.buildActivity(SDIShopArtistDetailsActivity.class, intent).setup().get();
            assertTrue("spinner stays", Idle.until(() -> {
                // The fragments are searched on every poll because the list fragment may not have
                // a view yet; until it does, the loop returns false and polling continues.
                for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
                    if (fragment instanceof SDIShopArtistDetailsListFragment && fragment.getView() != null) {
                        return fragment.getView().findViewById(R.id.error_textview).getVisibility() == View.VISIBLE
                            && fragment.getView().findViewById(R.id.progress_bar).getVisibility() == View.GONE;
                    }
                }
                return false;
            }, 25000));
        } finally {
            StoreStandIn.start();
        }
    }

    @Test
    public void topTracksReplyWithoutXmlDeclarationGivesNoTracks() {
        // For this reply, parseResponse returns null rather than throwing.
        assertNull(SDIGetArtistTopTracksJob.parseResponse("<response status=\"error\"><error code=\"2001\"/></response>", 101L));
    }
}
