/*
 * Reads and writes playlists and their tracks in the local SQLite database behind the
 * SDIPlaylistPortal interface. The constructor injects the database helper and the application
 * model, which the methods then use to get readable or writable databases. Reads open a cursor,
 * copy each row into a data object and close the cursor in a finally block. Writes that touch
 * several rows run inside one transaction that is marked successful only at the end, so an early
 * return rolls back everything written before it.
 */
package uk.co.braratra.android.library.eo.database.portal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.inject.Inject;

import nz.co.braranex.android.util.JDHInjectUtil;

import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.eo.SDIPlaylist;
import uk.co.braratra.android.library.eo.SDIPlaylistTrack;
import uk.co.braratra.android.library.eo.portal.SDIPlaylistPortal;
import uk.co.braratra.android.library.playlist.SDIDataPlaylist;
import uk.co.braratra.android.library.playlist.SDIDataPlaylistCursor;
import uk.co.braratra.android.library.playlist.SDIDataPlaylistTrack;
import uk.co.braratra.android.library.playlist.SDIDataPlaylistTrackCursor;
import uk.co.braratra.android.library.playlist.SDIPlayableDataPlaylistTrack;
import uk.co.braratra.commons.model.object.playlist.SCMPlaylist;
import uk.co.braratra.commons.model.object.playlist.SCMPlaylistTrack;

public class SDIDatabasePlaylistPortal implements SDIPlaylistPortal {

	/*
		Injected - Constructor
	 */

	@Inject
	SDIDbHelper mDbHelper;
	/**
	 * Supplies the current user's id and email, which insertPlaylist stamps onto each new
	 * playlist.
	 */
	@Inject
	SDIApplicationModel mApplicationModel;

	/*
		Members
	 */

	private final Context mContext;

	/*
		Lifecycle
	 */

	public SDIDatabasePlaylistPortal(final Context context) {
		// Injection runs first, so the helper and model fields are set before any method can be
		// called. The injected fields are package-visible because the inject adapter assigns them
		// directly.
		JDHInjectUtil.inject(context, this);

		mContext = context;
	}

	/*
		Public API
	 */

	@Override
	public boolean updatePlaylistDetails(final long playlistId, final String name, final SCMPlaylist.PlaylistVisibility visibility, final Calendar lastModifiedCal) throws IOException {
		// Load, modify, save: the row is read from the readable database, converted to the
		// database model, given the new name, visibility and timestamp, then written back. A
		// missing playlist returns false without writing.
		final SDIDataPlaylistCursor playlistCursor = SDIPlaylist.getPlaylistCursor(mDbHelper.getReadableDatabase(), playlistId);
		final SDIDataPlaylist playlist = playlistCursor.loadFirstDataPlaylistAndClose();
		if (playlist == null) return false;
		final SDIPlaylist dbPlaylist = playlist.toDatabasePlaylist();
		dbPlaylist.setName(name);
		dbPlaylist.setVisibility(visibility);
		dbPlaylist.setLastModifiedTimestamp(lastModifiedCal);
		return dbPlaylist.update(mDbHelper.getWritableDatabase());
	}

	@Override
	public List<? extends SDIDataPlaylist> getPlaylistsWithoutTracks() {

		final SDIDataPlaylistCursor cursor = SDIPlaylist.getAllCurrentUserPlaylistsCursor(mDbHelper.getReadableDatabase());
		final List<SDIDataPlaylist> playlists;

		try {
			playlists = new ArrayList<>(cursor.getCount());

			// On an empty cursor moveToFirst fails and isAfterLast is already true, so the loop is
			// skipped and an empty list is returned.
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
				final SDIDataPlaylist api = new SDIDataPlaylist(cursor);
				playlists.add(api);
			}
		} finally {
			cursor.close();
		}

		return playlists;
	}

	@Override
	public SDIDataPlaylist getPlaylistWithoutTracks(final long playlistId) {
		final SDIDataPlaylistCursor playlistCursor = SDIPlaylist.getPlaylistCursor(mDbHelper.getReadableDatabase(), playlistId);
		return playlistCursor.loadFirstDataPlaylistAndClose();
	}

	@Override
	public List<? extends SDIDataPlaylistTrack> getPlaylistTracks(final long playlistId) {
		// Defaults to leaving out unavailable tracks.
		return getPlaylistTracks(playlistId, false);
	}

	@Override
	public List<? extends SDIDataPlaylistTrack> getPlaylistTracks(final long playlistId, final boolean includeUnavailableTracks) {

		// Builds each element with getPlayablePlaylistTrack, the same call
		// getPlayablePlaylistTracks uses; only the declared list type is wider.
		final SDIDataPlaylistTrackCursor cursor = SDIPlaylistTrack.getAllPlaylistTracksCursor(mContext, mDbHelper.getReadableDatabase(), playlistId, true, includeUnavailableTracks);
		final List<SDIDataPlaylistTrack> playableTracks;

		try {
			playableTracks = new ArrayList<>(cursor.getCount());

			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
				final SDIDataPlaylistTrack api = cursor.getPlayablePlaylistTrack();
				playableTracks.add(api);
			}
		} finally {
			cursor.close();
		}

		return playableTracks;
	}

	@Override
	public List<SDIPlayableDataPlaylistTrack> getPlayablePlaylistTracks(final long playlistId) {
		return getPlayablePlaylistTracks(playlistId, false);
	}

	@Override
	public List<SDIPlayableDataPlaylistTrack> getPlayablePlaylistTracks(final long playlistId, final boolean includeUnavailableTracks) {

		final SDIDataPlaylistTrackCursor cursor = SDIPlaylistTrack.getAllPlaylistTracksCursor(mContext, mDbHelper.getReadableDatabase(), playlistId, true, includeUnavailableTracks);
		final List<SDIPlayableDataPlaylistTrack> playableTracks;

		try {
			playableTracks = new ArrayList<>(cursor.getCount());

			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
				final SDIPlayableDataPlaylistTrack api = cursor.getPlayablePlaylistTrack();
				playableTracks.add(api);
			}
		} finally {
			cursor.close();
		}

		return playableTracks;
	}

	@Override
	public boolean updatePlaylistTracks(final long playlistId, final List<? extends SCMPlaylistTrack> tracks) {

		final SQLiteDatabase writableDatabase = mDbHelper.getWritableDatabase();

		// Everything from the delete to the count update is one transaction. If any insert returns
		// -1 the method returns false before setTransactionSuccessful, and endTransaction in the
		// finally rolls back the delete and the earlier inserts, leaving the old tracks in place.
		writableDatabase.beginTransaction();

		try {
			SDIPlaylistTrack.deletePlaylistTracks(playlistId, writableDatabase);

			for (int i = 0; i < tracks.size(); i++) {
				final SCMPlaylistTrack parsedPlaylistTrack = tracks.get(i);
				// The loop index becomes the stored position, so the order of the given list sets
				// the playlist order: for example, the third element is stored at position 2.
				final SDIPlaylistTrack databasePlaylistTrack = new SDIPlaylistTrack(mContext, parsedPlaylistTrack, playlistId, i);
				final long inserted = databasePlaylistTrack.insert(writableDatabase);
				if (inserted == -1) return false;
			}

			// The track count is refreshed after the rows are replaced, inside the same
			// transaction, so it rolls back with them if the commit never happens.
			SDIPlaylist.updatePlaylistTrackCount(writableDatabase, playlistId);
			writableDatabase.setTransactionSuccessful();
			return true;
		} finally {
			writableDatabase.endTransaction();
		}
	}

	@Override
	public boolean updatePlaylistExternalId(final long playlistId, final String syncExternalId) {
		// Same load-modify-save path as updatePlaylistDetails, changing only the sync external id.
		final SDIDataPlaylistCursor playlistCursor = SDIPlaylist.getPlaylistCursor(mDbHelper.getReadableDatabase(), playlistId);
		final SDIDataPlaylist playlist = playlistCursor.loadFirstDataPlaylistAndClose();
		if (playlist == null) return false;
		final SDIPlaylist dbPlaylist = playlist.toDatabasePlaylist();
		dbPlaylist.setSyncExternalId(syncExternalId);
		return dbPlaylist.update(mDbHelper.getWritableDatabase());
	}

	@Override
	public boolean deletePlaylist(final long playlistId) {
		// The playlist row is deleted first, and its tracks are deleted only when that succeeds.
		// The outcome of the track delete does not change the result.
		final boolean deleted = SDIPlaylist.delete(playlistId, mDbHelper.getWritableDatabase());
		if (!deleted) return false;
		SDIPlaylistTrack.deletePlaylistTracks(playlistId, mDbHelper.getWritableDatabase());
		return true;
	}

	@Override
	public long insertPlaylist(final SCMPlaylist<?> playlist) throws IOException {
		// Both checks run before any database work. A null track list, or a declared count that
		// disagrees with the list length (say 10 declared but 9 listed), throws IOException and
		// nothing is written.
		if (playlist.getTracks() == null) throw new IOException("playlist tracks cannot be null: " + playlist);
		if (playlist.getTracks().size() != playlist.getTrackCount()) throw new IOException("track count: " + playlist.getTrackCount() + " does not match track list length: " + playlist.getTracks().size());
		final SQLiteDatabase writableDatabase = mDbHelper.getWritableDatabase();
		// A user id of -1 from the model is passed on as a null user id rather than as -1.
		final long currentUserId = mApplicationModel.getUserId(-1);
		final SDIPlaylist databasePlaylist = new SDIPlaylist(playlist, mApplicationModel.getUserEmail(), currentUserId == -1L ? null : currentUserId);

		// The playlist row and its tracks go in together. A -1 from either insert returns -1
		// before the transaction is marked successful, so the playlist row is rolled back too.
		writableDatabase.beginTransaction();

		try {
			final long playlistDatabaseId = databasePlaylist.insert(writableDatabase);
			if (playlistDatabaseId == -1) return -1;
			for (int i = 0; i < playlist.getTracks().size(); i++) {
				final SCMPlaylistTrack parsedPlaylistTrack = playlist.getTracks().get(i);
				// Each track points at the new playlist's row id and takes its list index as its
				// position.
				final SDIPlaylistTrack databasePlaylistTrack = new SDIPlaylistTrack(mContext, parsedPlaylistTrack, playlistDatabaseId, i);
				final long trackInsertId = databasePlaylistTrack.insert(writableDatabase);
				if (trackInsertId == -1) return -1;
			}
			writableDatabase.setTransactionSuccessful();
			return playlistDatabaseId;
		} finally {
			writableDatabase.endTransaction();
		}
	}

	@Override
	public boolean updatePlaylistTracksExternalIds(final long playlistId, final List<? extends SCMPlaylistTrack> braraTraTracks) {

		final SQLiteDatabase writableDatabase = mDbHelper.getWritableDatabase();

		// the stored tracks are matched to the given tracks by position: the track count and each
		// track title must agree, so the caller must keep the tracks in the stored order.

		writableDatabase.beginTransaction();

		// Declared outside the try so the finally can close it only when it was opened.
		SDIDataPlaylistTrackCursor playlistTracksCursor = null;

		try {
			playlistTracksCursor = SDIPlaylistTrack.getAllPlaylistTracksCursor(mContext, writableDatabase, playlistId, true, false);
			// A count mismatch returns false before any update, and endTransaction then ends the
			// transaction without changes.
			if (playlistTracksCursor.getCount() != braraTraTracks.size()) return false;

			for (int i = 0; i < braraTraTracks.size(); i++) {
				// compare our data tracks with stored 7digital tracks.
				playlistTracksCursor.moveToPosition(i);
				final SDIDataPlaylistTrack dbTrack = playlistTracksCursor.getPlaylistTrack();
				final SCMPlaylistTrack eosTrack = braraTraTracks.get(i);

				if (!eosTrack.getTitle().equals(dbTrack.getTitle())) return false;
				// Each update must touch exactly one row. Zero or several rows returns false,
				// which rolls back all ids already written in this loop.
				final int result = SDIPlaylistTrack.updatePlaylistTrackExternalIds(writableDatabase, dbTrack.getDatabaseId(), eosTrack.getPlaylistExternalId(), eosTrack.getExternalId());
				if (result != 1) {
					return false;
				}
			}

			writableDatabase.setTransactionSuccessful();
		} finally {
			if (playlistTracksCursor != null) playlistTracksCursor.close();
			writableDatabase.endTransaction();
		}

		// Reached only after setTransactionSuccessful, since every failure path returns false
		// inside the try.
		return true;
	}

}
