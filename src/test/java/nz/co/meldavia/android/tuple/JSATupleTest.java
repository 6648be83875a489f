/*
 * Checks value equality of JSATuple and JSATriple in two ways. The first goes through
 * SDITrackHelper's legacy file list, where a format equal to one already given adds no candidates.
 * The second uses tuples directly as HashMap keys, where null members take part in equality and
 * member position matters.
 */
package nz.co.meldavia.android.tuple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.co.braratra.android.StoreTestRunner;
import uk.co.braratra.android.library.SDITrackHelper;
import uk.co.braratra.android.library.eo.SDIFormat;
import uk.co.braratra.android.library.eo.SDITrack;

@RunWith(StoreTestRunner.class)
public class JSATupleTest {

    /** SDITrackHelper keeps the legacy file candidates of a track in a set of (file, format) tuples: equal tuples count once. */
    @Test
    public void equalTuplesAreOneCandidateOrKey() {
        final SDITrack track = new SDITrack();
        track.setSdiId(301L);
        track.setTitle("Safe Harbour");
        track.setTrackType(0);
        final SDIFormat mp3 = new SDIFormat(17L, 320, "MP3");
        final SDIFormat sameMp3 = new SDIFormat(17L, 320, "MP3");
        final SDIFormat m4a = new SDIFormat(2L, 256, "M4A");
        final File dir = RuntimeEnvironment.getApplication().getFilesDir();

        final List<JSATuple<File, SDIFormat>> files =
            SDITrackHelper.getPotentialServerTrackLegacyFiles(dir, track, Arrays.asList(m4a, mp3, sameMp3));
        // m4a, mp3 and an equal copy of mp3 give six candidates, so the copy adds nothing. The
        // expected order is mp3's id-suffixed .mp3 first, then m4a's .m4a and .aac names, then the
        // .mp3 name without a format id, with an m4a candidate last.
        assertEquals(files.toString(), 6, files.size());
        assertEquals(mp3, files.get(0).getB());
        assertTrue(files.get(0).getA().getName().endsWith("_301_17.mp3"));
        assertTrue(files.get(1).getA().getName().endsWith("_301_2.m4a"));
        assertTrue(files.get(2).getA().getName().endsWith("_301_2.aac"));
        assertTrue(files.get(3).getA().getName().endsWith("_301.mp3"));
        assertEquals(m4a, files.get(5).getB());

        final Map<JSATuple<String, String>, Integer> map = new HashMap<JSATuple<String, String>, Integer>();
        map.put(new JSATuple<String, String>("oauth_token", null), 1);
        // The two equal keys with a null second member replace each other, leaving value 2;
        // swapping the members makes a different key, so the map ends with two entries.
        map.put(new JSATuple<String, String>("oauth_token", null), 2);
        map.put(new JSATuple<String, String>(null, "oauth_token"), 3);
        assertEquals(2, map.size());
        assertEquals(Integer.valueOf(2), map.get(new JSATuple<String, String>("oauth_token", null)));
        // A tuple never equals a triple even when the triple's first two members match and its
        // third is null, and triples that differ only in the third member are unequal.
        assertNotEquals(new JSATuple<String, String>("a", "b"), new JSATriple<String, String, String>("a", "b", null));
        assertNotEquals(new JSATriple<String, String, String>("a", "b", "c"), new JSATriple<String, String, String>("a", "b", "d"));
    }
}
