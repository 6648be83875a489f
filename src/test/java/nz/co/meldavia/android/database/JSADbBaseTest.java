/*
 * Runs the release-genre and action-timestamp tables on the application's writable database. It
 * covers composite-key inserts, selects, ordering, limits and deletes, and the action timestamp as
 * the stale-cache test against a maximum age. It also loads a cursor through
 * CloneableCursorLoader, wraps it in a proxy that closes alone, and clones it to pick up new rows.
 */
package nz.co.meldavia.android.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Arrays;
import java.util.List;

import uk.co.braratra.android.StoreTestRunner;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDIActionTimestamp;
import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.eo.SDIReleaseGenre;

/** The app's tables on its own database helper, as the genre jobs use them. */
@RunWith(StoreTestRunner.class)
public class JSADbBaseTest {

    @Test
    public void compositeKeyTableStoresEachPairOnceAndSelectsAndDeletesByKey() {
        final SDIDbHelper dbHelper = SDIApplication.getDbHelper();
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        final SDIReleaseGenre.ReleaseGenreDatabase table = dbHelper.getReleaseGenreDatabase();

        assertTrue(table.insertOrUpdateItems(Arrays.asList(new SDIReleaseGenre(201, 1), new SDIReleaseGenre(201, 2), new SDIReleaseGenre(202, 1)), db));
        // storing a pair again updates its row instead of adding one
        assertTrue(table.insertOrUpdateItem(new SDIReleaseGenre(201, 2), db));
        // Three rows, not four: the pair (201, 2) was stored twice but kept once.
        assertEquals(3, table.getAllItems(db, false).size());

        // Selects on the release column alone, matching (201, 1) and (201, 2).
        final List<SDIReleaseGenre> ofRelease = table.getSelectedItems(SDIReleaseGenre.RELEASE_SDI_ID, "201", db, false);
        assertEquals(2, ofRelease.size());
        assertNotNull(table.getItem(new SDIReleaseGenre(202, 1), db, false));
        assertNull(table.getItem(new SDIReleaseGenre(202, 2), db, false));
        // With no selection and GENRE_ID descending, a limit of 2 returns two of the three rows.
        assertEquals(2, table.getSelectedItems(null, null, db, false, true, SDIReleaseGenre.GENRE_ID + " DESC", 2).size());
        // A limit of 1 in descending GENRE_ID order keeps the highest genre, 2.
        assertEquals(2L, table.getSelectedItems(null, null, db, false, false, SDIReleaseGenre.GENRE_ID + " DESC", 1).get(0).getGenreId());

        assertEquals(1, table.deleteItem(new SDIReleaseGenre(201, 1), db));
        // Deleting a pair that is already gone reports 0 rows, not an error.
        assertEquals(0, table.deleteItem(new SDIReleaseGenre(201, 1), db));
        // Selecting on both key columns finds the single remaining (201, 2) row.
        assertEquals(1, table.getSelectedItems(new String[] { SDIReleaseGenre.RELEASE_SDI_ID, SDIReleaseGenre.GENRE_ID },
            new String[] { "201", "2" }, db, false).size());
        assertEquals(2, table.getAllItems(db, false).size());
    }

    @Test
    public void actionTimestampDecidesWhetherTheCacheIsStale() {
        final SDIDbHelper dbHelper = SDIApplication.getDbHelper();
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        final String action = SDIReleaseGenre.getUpdateActionTimestamp(201);
        // With no timestamp stored for the action, a refresh is required.
        assertTrue(SDIActionTimestamp.isCacheRefreshRequired(action, 60000L));

        final SDIActionTimestamp.ActionTimestampDatabase table = dbHelper.getActionTimestampDatabase();
        // Stored 120000 ms ago: stale against a 60000 ms limit, fresh against 600000 ms.
        assertTrue(table.insertOrUpdateItem(new SDIActionTimestamp(action, System.currentTimeMillis() - 120000L), db));
        assertTrue(SDIActionTimestamp.isCacheRefreshRequired(action, 60000L));
        assertFalse(SDIActionTimestamp.isCacheRefreshRequired(action, 600000L));
        // saving the action again replaces its time
        assertTrue(table.insertOrUpdateItem(new SDIActionTimestamp(action), db));
        // The one-argument timestamp falls within 60000 ms, so the cache now counts as fresh.
        assertFalse(SDIActionTimestamp.isCacheRefreshRequired(action, 60000L));
        assertEquals(1, table.getSelectedItems(SDIActionTimestamp.ACTION, action, db, false).size());
        // updateItem on a row that was never inserted returns false rather than inserting it.
        assertFalse(table.updateItem(new SDIActionTimestamp("never stored"), db));
    }

    /** As the artist screen loads its rows: a cloneable cursor from the loader, shown through a proxy the adapter may close. */
    @Test
    public void loaderCursorCanBeClonedAndItsAdapterProxyClosedAlone() {
        final SDIDbHelper dbHelper = SDIApplication.getDbHelper();
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        final SDIReleaseGenre.ReleaseGenreDatabase table = dbHelper.getReleaseGenreDatabase();
        assertTrue(table.insertOrUpdateItems(Arrays.asList(new SDIReleaseGenre(201, 1), new SDIReleaseGenre(201, 2)), db));

        final Cursor cursor = new JSASQLiteDatabaseCursorLoader.CloneableCursorLoader(SDIApplication.getApplication(),
            "SELECT * FROM " + SDIReleaseGenre.SDIRELEASEGENRE + " WHERE " + SDIReleaseGenre.RELEASE_SDI_ID + " = ?", new String[] { "201" }, db)
            .loadInBackground();
        // Two rows: (201, 1) and (201, 2), as inserted just above.
        assertEquals(2, cursor.getCount());
        final JSACursorProxy.BackgroundCursorProxy adapterCursor = new JSACursorProxy.BackgroundCursorProxy(cursor);
        // Closing the proxy marks only the proxy closed; the loader's cursor stays open for
        // cloning.
        adapterCursor.close();
        assertTrue(adapterCursor.isClosed());
        assertFalse(cursor.isClosed());

        assertTrue(table.insertItem(new SDIReleaseGenre(201, 3), db));
        // The clone sees the row inserted after loading: 3 rows against the original's 2.
        final Cursor clone = ((JSACursorProxy.CloneableCursorProxy) cursor).clone(db);
        assertEquals(3, clone.getCount());
        assertEquals(3, table.loadItemsFromCursor(clone, db, false, true).size());
        // Reading the clone through loadItemsFromCursor leaves it closed, while the original still
        // needs the explicit close below.
        assertTrue(clone.isClosed());
        cursor.close();
    }
}
