/*
 * Checks the recent-search suggestion provider. Two queries are saved through the bridge, then the
 * provider is queried through the ContentResolver at the search suggestion URI. query builds that
 * URI from the configured authority and passes the typed text as the single selection argument.
 * suggest reads each row's first text column and icon column.
 */
package uk.co.braratra.android.library.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import uk.co.braratra.android.Idle;
import uk.co.braratra.android.StoreTestRunner;
import uk.co.braratra.android.library.SDIApplication;

@RunWith(StoreTestRunner.class)
public class SDISearchSuggestionProviderImplTest {

    /** Saved searches come back as the SearchView asks for them: matching the typed text, with the app's icon; none for no text. */
    @Test
    public void recentSearchesAreSuggested() throws Exception {
        SDISearchSuggestionProviderImpl.getBridge(RuntimeEnvironment.getApplication(), SDIApplication.getRuntimeConfig())
            .saveRecentQuery("copper kettle", null);
        SDISearchSuggestionProviderImpl.getBridge(RuntimeEnvironment.getApplication(), SDIApplication.getRuntimeConfig())
            .saveRecentQuery("blue river", null);
        // The saved queries may not show at once, so the test waits for both; the wait's own
        // result is not asserted, because the assertions below check the same thing.
        Idle.until(() -> suggest("copp").size() == 1 && suggest("blue").size() == 1, 5000);

        List<String[]> rows = suggest("copp");
        assertEquals(1, rows.size());
        assertEquals("copper kettle", rows.get(0)[0]);
        // The icon must be an android.resource URI inside this app's package.
        assertTrue(rows.get(0)[1], rows.get(0)[1].startsWith("android.resource://" + RuntimeEnvironment.getApplication().getPackageName() + "/"));
        assertEquals(1, suggest("blue").size());
        // Empty text gives a null cursor rather than an empty one.
        assertNull(query(""));
    }

    private static Cursor query(String text) {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri uri = Uri.parse("content://" + SDIApplication.getRuntimeConfig().getSearchSuggestionProviderAuthority()
            + "/" + SearchManager.SUGGEST_URI_PATH_QUERY);
        // The text goes in as the one selection argument, matched by the ? in the selection.
        return resolver.query(uri, null, " ?", new String[] {text}, null);
    }

    private static List<String[]> suggest(String text) {
        List<String[]> rows = new ArrayList<>();
        // suggest needs a non-null cursor, which is why the empty-text case is checked through
        // query directly.
        try (Cursor c = query(text)) {
            while (c.moveToNext()) {
                rows.add(new String[] {c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)),
                    c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_ICON_1))});
            }
        }
        return rows;
    }
}
