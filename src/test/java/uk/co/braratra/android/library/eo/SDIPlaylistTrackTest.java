/*
 * Checks that moving a playlist track keeps the positions consistent when the moved track has two
 * artist links. A playlist of three locker tracks is created through the job launcher, a second
 * artist link is inserted for the first track, and that track is moved to the end. Each track's
 * position is then read back by joining playlist tracks to tracks on sdi id and track type.
 */
package uk.co.braratra.android.library.eo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;

import uk.co.braratra.android.StoreTestRunner;
import uk.co.braratra.android.library.MusicTestSupport;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.database.job.playlist.launcher.SDIDatabasePlaylistJobLauncher;

@RunWith(StoreTestRunner.class)
public class SDIPlaylistTrackTest {

    /** D5: the first track of a playlist, credited to two artists, is dragged to the end: it goes there and the others move up. */
    @Test
    public void movesTrackWithTwoArtists() throws Exception {
        MusicTestSupport.signInWithLocker();
        long[] tracks = {MusicTestSupport.trackId(309), MusicTestSupport.trackId(310), MusicTestSupport.trackId(311)};
        SDIDatabasePlaylistJobLauncher launcher = SDIApplication.getDatabasePlaylistJobLauncher();
        assertTrue(launcher.addPlaylist("Road trip", tracks).isSuccess());
        // Links track 0 to the first artist it isn't already linked to, so it ends up with two
        // artists; the same id fills both placeholders.
        SDIApplication.getDbHelper().getWritableDatabase().execSQL("INSERT INTO sditrackartist (trackid, artistid) SELECT ?, _id FROM sdiartist"
            + " WHERE _id NOT IN (SELECT artistid FROM sditrackartist WHERE trackid = ?) LIMIT 1", new Object[] {tracks[0], tracks[0]});
        // count returns the first column of the first row, so here it yields the playlist's _id.
        long playlist = MusicTestSupport.count("SELECT _id FROM sdiplaylist WHERE name = 'Road trip'");

        // Moves the track at position 0 to position 2.
        assertTrue(launcher.movePlaylistTrack(playlist, 0, 2));
        long[] positions = new long[3];
        for (int i = 0; i < 3; i++) {
            positions[i] = MusicTestSupport.count("SELECT p.position FROM sdiplaylisttrack p JOIN sditrack t ON t.sdiid = p.tracksdiid"
                + " AND t.tracktype = p.tracktype WHERE p.playlistid = ? AND t._id = ?", Long.toString(playlist), Long.toString(tracks[i]));
        }
        // Track 0 ends at position 2, and tracks 1 and 2 move up to positions 0 and 1.
        assertEquals("[2, 0, 1]", Arrays.toString(positions));
    }
}
