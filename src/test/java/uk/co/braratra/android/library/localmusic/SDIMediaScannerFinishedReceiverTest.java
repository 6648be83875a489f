/*
 * Checks that a finished media scan adds a song from the device to the track table.
 * MediaStoreStandIn is registered as the provider for the MediaStore authority and answers every
 * query with fixed rows. Album queries get one row of art and artist; all other queries get one
 * song row shaped to the projection asked for. The test writes a 4096-byte file, points the song
 * row at it through the static sSong, enables local music and sends the scan-finished broadcast
 * straight to the receiver. It then waits for a track row with id 77 and the song's title.
 */
package uk.co.braratra.android.library.localmusic;

import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import uk.co.braratra.android.Idle;
import uk.co.braratra.android.StoreTestRunner;
import uk.co.braratra.android.library.MusicTestSupport;
import uk.co.braratra.android.library.SDIApplication;

@RunWith(StoreTestRunner.class)
public class SDIMediaScannerFinishedReceiverTest {

    /**
     * This is static because Robolectric builds the provider, not the test, so the file cannot be
     * handed to it directly. The test must set it before the broadcast, or the DATA and
     * DATE_MODIFIED lookups would throw a NullPointerException.
     */
    private static File sSong;

    /** Stands in for the device's media store: one song file on external storage. */
    public static class MediaStoreStandIn extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Any URI whose path contains "/albums" is answered as an album query; the selection,
            // its arguments and the sort order are ignored in every case.
            if (uri.getPath().contains("/albums")) {
                MatrixCursor albums = new MatrixCursor(new String[] {MediaStore.Audio.Albums.ALBUM_ART, MediaStore.Audio.Albums.ARTIST});
                albums.addRow(new Object[] {null, "Porch Band"});
                return albums;
            }
            // The cursor uses the caller's projection as its columns, so the reader finds every
            // column it asked for; a null projection would fail here.
            MatrixCursor songs = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                switch (projection[i]) {
                    case MediaStore.Audio.Media._ID: row[i] = 77; break;
                    case MediaStore.Audio.Media.TITLE: row[i] = "Porch Song"; break;
                    case MediaStore.Audio.Media.ARTIST: row[i] = "Porch Band"; break;
                    case MediaStore.Audio.Media.ARTIST_ID: row[i] = 5; break;
                    case MediaStore.Audio.Media.ALBUM: row[i] = "Porch Tapes"; break;
                    case MediaStore.Audio.Media.ALBUM_ID: row[i] = 9; break;
                    case MediaStore.Audio.Media.MIME_TYPE: row[i] = "audio/mpeg"; break;
                    // DATE_MODIFIED is in seconds while lastModified is in milliseconds, so the
                    // time is divided by 1000; for example, 5500 ms becomes 5.
                    case MediaStore.Audio.Media.DATE_MODIFIED: row[i] = sSong.lastModified() / 1000; break;
                    case MediaStore.Audio.Media.DATA: row[i] = sSong.getAbsolutePath(); break;
                    case MediaStore.Audio.Media.TRACK: row[i] = 1; break;
                    case MediaStore.Audio.Media.DURATION: row[i] = 61000; break;
                    // Any column not listed comes back null.
                    default: row[i] = null;
                }
            }
            songs.addRow(row);
            return songs;
        }
        /**
         * Every write is ignored: inserts return null, and deletes and updates report zero rows.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** D2: when the media scanner finishes, a song on the device joins your music. */
    @Test
    public void scanDeviceMusic() throws Exception {
        sSong = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "porch.mp3");
        try (FileOutputStream out = new FileOutputStream(sSong)) {
            out.write(new byte[4096]);
        }
        // Registering under MediaStore.AUTHORITY routes the app's media store queries to this
        // provider.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        // Local music is switched on before the broadcast, so the setting is in force when the
        // receiver runs.
        SDIApplication.getApplicationModel().getPreferencesModel().setShowLocalMusic(true);
        // setClass makes the broadcast explicit, so it reaches the receiver without relying on a
        // registered filter; the data URI is the folder holding the song.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, Uri.fromFile(sSong.getParentFile()))
            .setClass(RuntimeEnvironment.getApplication(), SDIMediaScannerFinishedReceiver.class));
        assertTrue(Idle.until(() -> MusicTestSupport.count("SELECT count(*) FROM sditrack WHERE sdiid = 77 AND title = 'Porch Song'") == 1, 10000));
    }
}
