package uk.co.braratra.android.library.ui.shop.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.widget.SearchView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.simpleframework.xml.core.Persister;

import uk.co.braratra.android.Idle;
import uk.co.braratra.android.R;
import uk.co.braratra.android.ShopViews;
import uk.co.braratra.android.StoreTestRunner;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.search.SDIReleaseSearchResult;
import uk.co.braratra.android.library.eo.server.xml.SDIRawXmlRelease;
import uk.co.braratra.android.library.ui.SDIShopSearchActivity;
import uk.co.braratra.android.library.ui.shop.SDIShopSearchViewAllListActivity;
import uk.co.braratra.standin.StoreStandIn;

/** B4: a store search lists its matches, "view all" every match of one kind; a submitted query is searched and kept as a suggestion; one matching nothing says so. */
@RunWith(StoreTestRunner.class)
@Config(qualifiers = "w360dp-h2400dp")
public class SDIShopSearchFragmentTest {

    @Test
    public void searchListsMatchesViewAllAndKeepsSubmittedQuery() throws Exception {
        StoreStandIn.start();
        final Intent search = SDIShopSearchActivity.getStartActivityIntent(RuntimeEnvironment.getApplication(), "harbour");
        final Activity activity = Robolectric.buildActivity(SDIShopSearchActivity.class, search).setup().get();
        final View window = activity.getWindow().getDecorView();
        // five tracks match (title "Safe Harbour", artist "Harbour Lights"): the overview shows four
        assertTrue("results: " + ShopViews.texts(window), Idle.until(() -> ShopViews.texts(window).contains("Safe Harbour"), 20000));
        // the search box is at the top, above the results
        final int[] box = new int[2];
        final int[] results = new int[2];
        // getLocationInWindow fills x into index 0 and y into index 1; only the y values are
        // compared.
        ShopViews.find(window, SearchView.class).getLocationInWindow(box);
        window.findViewById(android.R.id.list).getLocationInWindow(results);
        assertTrue(box[1] + " " + results[1], box[1] < results[1]);

        // "view all" of the tracks
        final String allTracks = activity.getString(R.string.search_header_all_tracks);
        // Waits for the all-tracks header so its row can be searched for the view-all button.
        assertTrue("view all tracks: " + ShopViews.texts(window), Idle.until(() -> ShopViews.withText(window, allTracks) != null, 20000));
        final View viewAll = ShopViews.inRowOf(window, allTracks, R.id.view_all_button);
        viewAll.performClick();
        final Intent all = shadowOf(activity).getNextStartedActivity();
        // The click must start the view-all list activity, which is then built from that same
        // intent.
        assertEquals(SDIShopSearchViewAllListActivity.class.getName(), all.getComponent().getClassName());
        final Activity list = Robolectric.buildActivity(SDIShopSearchViewAllListActivity.class, all).setup().get();
        final View listWindow = list.getWindow().getDecorView();
        assertTrue("all tracks: " + ShopViews.texts(listWindow), Idle.until(() -> {
            java.util.List<String> texts = ShopViews.texts(listWindow);
            // Every one of the five matching tracks must be in the full list, though the overview
            // shows only four.
            return texts.contains("Safe Harbour") && texts.contains("Salt on the Glass") && texts.contains("Northern Tides")
                && texts.contains("Breakwater") && texts.contains("Lantern Season (Radio Edit)");
        }, 20000));

        // a query the user submits is searched and becomes a recent-search suggestion
        ShopViews.find(window, SearchView.class).setQuery("kettle", true);
        assertTrue("submitted: " + ShopViews.texts(window), Idle.until(() -> ShopViews.texts(window).contains("Kettle Songs"), 20000));
        // Builds the suggestion query URI from the app's configured provider authority plus
        // SearchManager's query path.
        final Uri suggestions = Uri.parse("content://" + SDIApplication.getRuntimeConfig().getSearchSuggestionProviderAuthority() + "/" + SearchManager.SUGGEST_URI_PATH_QUERY);
        assertTrue("no suggestion", Idle.until(() -> {
            // The argument "ket" acts as the typed prefix; try-with-resources closes the cursor on
            // each poll, and a null cursor just counts as no match yet.
            try (Cursor cursor = activity.getContentResolver().query(suggestions, null, null, new String[]{"ket"}, null)) {
                while (cursor != null && cursor.moveToNext()) {
                    // A row counts only if its suggest-query column is exactly "kettle".
                    if ("kettle".equals(cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY)))) {
                        return true;
                    }
                }
            }
            return false;
        }, 10000));

        // a query matching nothing says so
        final String noResults = activity.getString(R.string.sorry_your_search_returned_no_results);
        // The no-results text must be absent beforehand, so the later wait proves that the new
        // query produced it.
        assertFalse(ShopViews.texts(window).toString(), ShopViews.texts(window).contains(noResults));
        ShopViews.find(window, SearchView.class).setQuery("zzyzx", true);
        assertTrue("no match: " + ShopViews.texts(window), Idle.until(() -> ShopViews.texts(window).contains(noResults), 20000));
        // The earlier "kettle" results must be gone once the empty answer shows.
        assertFalse(ShopViews.texts(window).toString(), ShopViews.texts(window).contains("Kettle Songs"));
    }

    @Test
    public void releaseResultWithoutDownloadHasNoPackagesNorDate() throws Exception {
        // The XML gives only an id, a title, an artist and an image, with no package or
        // release-date elements.
        final SDIRawXmlRelease release = new Persister().read(SDIRawXmlRelease.class,
            "<release id=\"1\"><title>Kettle Songs</title><artist id=\"2\"><name>Harbour Lights</name></artist><image>http://x/1.jpg</image></release>");
        final SDIReleaseSearchResult result = new SDIReleaseSearchResult(release);
        // A release without packages yields an empty list rather than null, and is not
        // purchasable.
        assertTrue(result.getPackages().isEmpty());
        assertFalse(result.isPurchasable());
        // The missing date stays null in both the wrapper and the parsed release.
        assertNull(result.getReleaseDate());
        assertNull(release.getReleaseDate());
    }
}
