/*
 * Checks that the locker sync stores each locker item once and keeps the rows linked to each
 * other. After a signed-in sync, four count queries are compared with their expected values. Two
 * forced updates then run, and the same counts must still hold. Finally the server access token is
 * cleared: an unforced update must then fail with IOException and leave the track rows in place.
 */
package uk.co.braratra.android.library.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;

import uk.co.braratra.android.JobWork;
import uk.co.braratra.android.StoreTestRunner;
import uk.co.braratra.android.library.MusicTestSupport;
import uk.co.braratra.android.library.SDIApplication;

@RunWith(StoreTestRunner.class)
@Config(shadows = JobWork.class)
public class SDILockerTrackUpdaterResyncTest {

    /**
     * The locker's release and its tracks are stored once, linked to each other; a forced resync of the same
     * locker updates them in place, and without a signed-in user no sync is made.
     */
    @Test
    public void resyncKeepsOneRowPerLockerItem() throws Exception {
        MusicTestSupport.signInWithLocker();
        SQLiteDatabase db = SDIApplication.getDbHelper().getWritableDatabase();
        String[] counts = {
            "SELECT count(*) FROM sdirelease WHERE sdiid = 204",
            "SELECT count(*) FROM sditrack WHERE sdiid IN (309, 310, 311)",
            "SELECT count(*) FROM sditrack t JOIN sdirelease r ON r._id = t.releaseid WHERE r.sdiid = 204",
            "SELECT count(*) FROM sdiartist WHERE sdiid = 209"};
        // One release, three tracks, three tracks joined to that release, and one artist;
        // expected[i] pairs with counts[i].
        long[] expected = {1, 3, 3, 1};
        for (int i = 0; i < counts.length; i++) {
            assertEquals(counts[i], expected[i], count(db, counts[i]));
        }

        // Two forced updates run back to back, so a duplicate insert on either one would raise a
        // count above its expected value.
        new SDILockerTrackUpdater(RuntimeEnvironment.getApplication(), db).update(true);
        new SDILockerTrackUpdater(RuntimeEnvironment.getApplication(), db).update(true);
        for (int i = 0; i < counts.length; i++) {
            assertEquals("after resync: " + counts[i], expected[i], count(db, counts[i]));
        }

        SDIApplication.getApplicationModel().clearServerAccessToken();
        // fail throws AssertionError, which the IOException catch does not take, so an update that
        // returns normally ends the test as a failure.
        try {
            new SDILockerTrackUpdater(RuntimeEnvironment.getApplication(), db).update(false);
            fail("synced without a user");
        } catch (IOException expectedFailure) {
            assertEquals(3, count(db, counts[1]));
        }
    }

    private static long count(SQLiteDatabase db, String sql) {
        try (Cursor c = db.rawQuery(sql, null)) {
            // Returns -1 when the query yields no row, which matches none of the expected counts;
            // try-with-resources closes the cursor on both paths.
            return c.moveToFirst() ? c.getLong(0) : -1;
        }
    }
}
