/*
 * Opens the shop home screen on its genres, taps a genre and checks the genre screen's intent. It
 * then builds that screen from the recorded intent and waits for its lists. The store is started
 * here without a reset. The genre screen is built by hand from
 * shadowOf(home).getNextStartedActivity(), because the click only records the intent.
 */
package uk.co.braratra.android.library.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

import uk.co.braratra.android.Idle;
import uk.co.braratra.android.ShopViews;
import uk.co.braratra.android.StoreTestRunner;
import uk.co.braratra.android.library.ui.SDIShopGenreReleaseArtistListsActivity;
import uk.co.braratra.android.library.ui.SDIShopHomeActivity;
import uk.co.braratra.standin.StoreStandIn;

/** B3: the genres item lists the store's genres; a genre opens its release and artist lists. */
@RunWith(StoreTestRunner.class)
@Config(qualifiers = "w360dp-h2400dp")
public class SDIShopGenreListFragmentTest {

    @Test
    public void genreOpensItsReleasesAndArtists() throws Exception {
        StoreStandIn.start();
        // The int 2 is the start argument under which the home screen lists genres here. The wait
        // below needs both Folk and Dance among the window's texts.
        final Intent intent = SDIShopHomeActivity.getStartActivityIntent(RuntimeEnvironment.getApplication(), 2, null);
        final Activity home = Robolectric.buildActivity(SDIShopHomeActivity.class, intent).setup().get();
        final View window = home.getWindow().getDecorView();
        assertTrue("genres: " + ShopViews.texts(window), Idle.until(() ->
            ShopViews.texts(window).contains("Folk") && ShopViews.texts(window).contains("Dance"), 20000));

        // clickRow must find and click a row showing "Folk". The intent it led to is then read
        // from the home activity's shadow.
        assertTrue(ShopViews.clickRow(window, "Folk"));
        final Intent genre = shadowOf(home).getNextStartedActivity();
        assertNotNull(genre);
        assertEquals(SDIShopGenreReleaseArtistListsActivity.class.getName(), genre.getComponent().getClassName());

        // the genre screen is opened for the tapped genre: its name and tag code
        assertTrue(genre.getExtras().toString(), genre.getExtras().keySet().stream().anyMatch(k -> "folk".equals(genre.getExtras().get(k))));
        // Both checks search the extras' values instead of named keys, so they hold whatever keys
        // the screen uses. The lowercase "folk" and the display name "Folk" must each be present.
        assertTrue(genre.getExtras().toString(), genre.getExtras().keySet().stream().anyMatch(k -> "Folk".equals(genre.getExtras().get(k))));

        // the genre screen lists that genre's releases and artists from the store
        final Activity lists = Robolectric.buildActivity(SDIShopGenreReleaseArtistListsActivity.class, genre).setup().get();
        final View listsWindow = lists.getWindow().getDecorView();
        // A release and an artist of the genre must both appear before the list is checked for
        // what is absent.
        assertTrue("genre lists: " + ShopViews.texts(listsWindow), Idle.until(() ->
            ShopViews.texts(listsWindow).contains("Kettle Songs") && ShopViews.texts(listsWindow).contains("The Copper Kettles"), 20000));
        // "Northern Tides" must be absent, so the lists hold only the tapped genre's items and not
        // everything in the store.
        assertFalse(ShopViews.texts(listsWindow).toString(), ShopViews.texts(listsWindow).contains("Northern Tides"));
    }
}
