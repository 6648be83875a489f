/*
 * Checks that signing in with a locker runs the locker sync: afterwards exactly one track row with
 * sdiid 309 carries the expected title.
 */
package uk.co.braratra.android.library.service;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

import uk.co.braratra.android.StoreTestRunner;
import uk.co.braratra.android.library.MusicTestSupport;

@RunWith(StoreTestRunner.class)
public class SDILockerTrackUpdaterTest {

    /** D1: signing in syncs the locker: the purchased release's tracks land in the database. */
    @Test
    public void signInSyncsLocker() throws Exception {
        MusicTestSupport.signInWithLocker();
        assertEquals(1, MusicTestSupport.count("SELECT count(*) FROM sditrack WHERE sdiid = 309 AND title = 'The Copper Kettle'"));
    }
}
