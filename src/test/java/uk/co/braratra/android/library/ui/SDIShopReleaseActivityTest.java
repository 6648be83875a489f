/*
 * Robolectric tests of the release screen, each opened through getStartActivityIntent with UP_HOME
 * and an ActivityExtras naming the release. Each test polls the window's texts through ShopViews
 * until the expected strings show. The last test stops StoreStandIn to make loading fail, finds
 * the retry button in the error row, restarts StoreStandIn and checks that retrying loads the
 * tracks.
 */
package uk.co.braratra.android.library.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
import uk.co.braratra.standin.StoreStandIn;

/** B5: a release shows its tracks, review, tags and recommended releases. */
@RunWith(StoreTestRunner.class)
@Config(qualifiers = "w360dp-h2400dp")
public class SDIShopReleaseActivityTest {

    @Test
    public void releaseShowsTracksReviewTagsAndRecommendations() throws Exception {
        StoreStandIn.start();
        final SDIShopReleaseActivity.ActivityExtras extras = new SDIShopReleaseActivity.ActivityExtras();
        extras.mReleaseSdiId = 201L;
        final Intent intent = SDIShopReleaseActivity.getStartActivityIntent(RuntimeEnvironment.getApplication(), extras, SDIShopReleaseActivity.UP_HOME);
        final Activity activity = Robolectric.buildActivity(SDIShopReleaseActivity.class, intent).setup().get();
        final View window = activity.getWindow().getDecorView();
        assertTrue("release: " + ShopViews.texts(window), Idle.until(() -> {
            List<String> texts = ShopViews.texts(window);
            // Exact matches are used for single-view texts, while the review and tags are checked
            // against all texts joined, because they may sit inside longer strings.
            return texts.contains("Safe Harbour") && texts.contains("Breakwater")
                && texts.contains("Harbour Lights")
                && String.join("\n", texts).contains("A warm, windswept record")
                && String.join("\n", texts).contains("Indie")
                // recommended: releases sharing a tag (rock, indie)
                && texts.contains("Lantern Season");
        }, 25000));
    }

    /** A pre-order's release date reads month first for a US user: 5 March 2027 is 03/05/27. */
    @Test
    public void preOrderShowsUsReleaseDate() throws Exception {
        StoreStandIn.start();
        final SDIShopReleaseActivity.ActivityExtras extras = new SDIShopReleaseActivity.ActivityExtras();
        // Release 205 is the pre-order; its date must show as 03/05/27, month first.
        extras.mReleaseSdiId = 205L;
        final Intent intent = SDIShopReleaseActivity.getStartActivityIntent(RuntimeEnvironment.getApplication(), extras, SDIShopReleaseActivity.UP_HOME);
        final View window = Robolectric.buildActivity(SDIShopReleaseActivity.class, intent).setup().get().getWindow().getDecorView();
        assertTrue("release: " + ShopViews.texts(window), Idle.until(() -> ShopViews.texts(window).contains("03/05/27"), 25000));
    }

    @Test
    public void releaseThatCannotLoadOffersRetry() throws Exception {
        StoreStandIn.start().stop();
        // These are declared outside the try so the retry can be clicked after finally has
        // restarted StoreStandIn.
        final View retry;
        final View window;
        try {
            final SDIShopReleaseActivity.ActivityExtras extras = new SDIShopReleaseActivity.ActivityExtras();
            extras.mReleaseSdiId = 201L;
            final Intent intent = SDIShopReleaseActivity.getStartActivityIntent(RuntimeEnvironment.getApplication(), extras, SDIShopReleaseActivity.UP_HOME);
            final Activity activity = Robolectric.buildActivity(SDIShopReleaseActivity.class, intent).setup().get();
            window = activity.getWindow().getDecorView();
            final String lost = activity.getString(R.string.connectivity_lost_try_again);
            // The error row is found by the connectivity_lost_try_again text, and the retry button
            // is looked up in that same row.
            assertTrue("error: " + ShopViews.texts(window), Idle.until(() -> ShopViews.withText(window, lost) != null, 25000));
            retry = ShopViews.inRowOf(window, lost, R.id.retry_button);
            assertEquals(View.VISIBLE, retry.getVisibility());
        } finally {
            // This runs even when an assertion fails, so the store is back up both for the retry
            // below and for later tests.
            StoreStandIn.start();
        }
        // The click happens only after StoreStandIn is running again, so the retried load can
        // succeed and show "Breakwater".
        retry.performClick();
        assertTrue("retried: " + ShopViews.texts(window), Idle.until(() -> ShopViews.texts(window).contains("Breakwater"), 25000));
    }
}
