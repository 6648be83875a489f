/*
 * Looks up an audio file in the external media store by its exact absolute path to find its album
 * id, then looks up that album's art path. It stores the art file in the application model under
 * the track file. The result holds the album id, 0 when no media row matches, and the art file,
 * null when there is none. With no matching media row the method returns early and leaves the
 * model untouched. handleException shows a debug toast and yields null.
 */
package uk.co.braratra.android.library.eo.database.job;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.runnable.JSAShowDebugToastRunnable;

import uk.co.braratra.android.library.SDIApplication;

public class SDIGetMediaStoreInfoJob extends JSABackgroundJob.SimpleBackgroundJob<SDIGetMediaStoreInfoJob.Result> {

	// constants
    private static final String TRACK = "track";

	// result class
	public static class Result {
		public int albumId;
		public File albumArt;
	}

	// factory methods
    public static Bundle buildBundle(File track) {

        Bundle dataBundle = new Bundle();
        // The file is stored as a serializable extra, and execute reads it back with the same key.
        dataBundle.putSerializable(TRACK, track);

        return dataBundle;
    }

	// overridden methods
	@Override
	public Result execute(Context context, Bundle dataBundle, Handler uiHandler) throws Exception {

		// get resolver, parameters
        final ContentResolver contentResolver = context.getContentResolver();
        final File track = (File)dataBundle.getSerializable(TRACK);

		final Result result = new Result();
		Cursor cursor;

		// find album ID
		cursor = contentResolver.query(
			MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
			new String[] { MediaStore.Audio.Media.ALBUM_ID },
			MediaStore.Audio.Media.DATA + "=?",
			new String[] { track.getAbsolutePath() },
			null
		);
		// The outcome is kept in a flag so the cursor can be closed before the early return.
		boolean gotAlbumId = cursor.moveToFirst();
		if (gotAlbumId) {
			// The column index is looked up by name because the projection holds this single
			// column.
			result.albumId = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
		}
		cursor.close();
		if (!gotAlbumId) {

			// without album ID, can't get file path to album art file
			return result;
		}

		// get album art file path, if found, convert to file instance
		cursor = contentResolver.query(
			MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
			new String[] { MediaStore.Audio.Albums.ALBUM_ART },
			MediaStore.Audio.Albums._ID + "=?",
			new String[] { Integer. toString(result.albumId) },
			null
		);
		cursor.moveToFirst();
		final String albumArtPath = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));
		// A null art path leaves albumArt null, and that null is still written to the application
		// model below.
		if (albumArtPath != null) {
			result.albumArt = new File(albumArtPath);
		}
		cursor.close();

		// put album art in application model
		SDIApplication.getApplicationModel().setAlbumArt(track, result.albumArt);

		return result;
	}
	@Override
	public Result handleException(Context context, Bundle dataBundle, Exception e, Handler uiHandler) {

		JSAShowDebugToastRunnable.show(context, "problem retrieving release tracks", Toast.LENGTH_LONG);

		return null;
	}
}
