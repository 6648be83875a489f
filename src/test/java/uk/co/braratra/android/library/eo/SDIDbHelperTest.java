/*
 * Exercises the app's SQLite helper: the schema it creates, storing and reading tracks tied to a
 * release, wiping the signed-in user's tables with and without playlists, and updating one
 * credit-card row. Every test opens the writable database through SDIApplication's helper. The
 * count helper runs count(*) over a table name, or over a table with a WHERE clause appended.
 */
package uk.co.braratra.android.library.eo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.HashSet;
import java.util.Set;

import uk.co.braratra.android.StoreTestRunner;
import uk.co.braratra.android.library.SDIApplication;

@RunWith(StoreTestRunner.class)
public class SDIDbHelperTest {

    /** The app's database is created at schema 36 with every table the jobs read and write. */
    @Test
    public void createsCurrentSchema() {
        SQLiteDatabase db = SDIApplication.getDbHelper().getWritableDatabase();
        // The version must equal the schema constant, so adding a new schema version means
        // updating this assertion.
        assertEquals(SDIDbHelper.SCHEMA_VERSION_36, db.getVersion());
        Set<String> tables = new HashSet<>();
        // Names are lower-cased, so the check ignores the case in which the tables were declared;
        // try-with-resources closes the cursor.
        try (Cursor c = db.rawQuery("SELECT lower(name) FROM sqlite_master WHERE type = 'table'", null)) {
            while (c.moveToNext()) {
                tables.add(c.getString(0));
            }
        }
        for (String table : new String[] {"sditrack", "sdiformat", "sdidownloadtrack", "sdirelease", "sdiartist",
                "sdiwishlistproduct", "sdiplaylist", "sdiplaylisttrack", "sditrackformat", "sditrackartist",
                "sdireleaseartist", "sdiscrobble", "sdicreditcard", "sdireleasegenre", "sdiactiontimestamp",
                "sdiartistgenre", "sdiuseractiontimestamp", "sdinewrelease", "sdieditorialrelease", "sdichartrelease",
                "sdicharttrack", "sdigenre", "sdichartartist", "sdistoragefolder", "sdicachetrack"}) {
            assertTrue("missing table " + table, tables.contains(table));
        }
    }

    /** A track of a release is stored and read back by sdi id; signing out wipes them but keeps playlists unless asked. */
    @Test
    public void storesTracksWithReleaseAndWipesUserTables() {
        SDIDbHelper helper = SDIApplication.getDbHelper();
        SQLiteDatabase db = helper.getWritableDatabase();
        SDIRelease release = new SDIRelease();
        release.setSdiId(8001);
        release.setTitle("Kitchen Songs");
        SDITrack track = new SDITrack();
        track.setSdiId(9001);
        // insert returns the new row id of the release, which becomes the track's release id.
        track.setReleaseId(release.insert(db));
        track.setTitle("Copper Kettle");
        long id = track.insert(db);
        // The lookup needs the sdi id and a track type; 0 finds this track, whose type was never
        // set.
        SDITrack read = SDITrack.getBySdiIdAndType(db, 9001, 0);
        assertNotNull(read);
        assertEquals(id, read.get_id());
        assertEquals("Copper Kettle", read.getTitle());
        // getById reads by the row id that insert returned, which is a second key to the same row.
        assertEquals(id, SDITrack.getById(db, id).get_id());

        // A playlist owned by the signed-in email shows what each wipe keeps.
        new SDIPlaylist("Road", "test@example.com", 1L).insert(db);
        // With false, the track is removed but the playlist row stays.
        helper.wipeLoggedInUserDatabaseTables(db, false);
        assertNull(SDITrack.getBySdiIdAndType(db, 9001, 0));
        assertEquals(1, count(db, "sdiplaylist"));
        // With true, the playlists are removed too.
        helper.wipeLoggedInUserDatabaseTables(db, true);
        assertEquals(0, count(db, "sdiplaylist"));
    }

    /** Updating a stored card that has no remote id yet leaves the other such cards as they were. */
    @Test
    public void updatesOnlyTheCardWithoutRemoteId() {
        SQLiteDatabase db = SDIApplication.getDbHelper().getWritableDatabase();
        SDICreditCard first = new SDICreditCard();
        first.setCardHolderName("Ann");
        // save returns the row id, and keeping it on first gives update a row to address; second's
        // id is never set on it.
        first.set_id(first.save(db));
        SDICreditCard second = new SDICreditCard();
        second.setCardHolderName("Bob");
        second.save(db);
        first.setCardHolderName("Ann Lee");
        // Only first's row may change, so Bob's row must keep its name.
        first.update(db);
        assertEquals(1, count(db, "sdicreditcard WHERE cardholdername = 'Bob'"));
        assertEquals(1, count(db, "sdicreditcard WHERE cardholdername = 'Ann Lee'"));
    }

    /**
     * getLong(0) reads the single count column of the first row.
     */
    private static long count(SQLiteDatabase db, String table) {
        try (Cursor c = db.rawQuery("SELECT count(*) FROM " + table, null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }
}
