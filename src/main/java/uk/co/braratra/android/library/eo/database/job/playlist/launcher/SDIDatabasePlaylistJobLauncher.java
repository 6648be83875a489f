/*
 * Gives callers one object for editing playlists in the database: adding tracks or new playlists
 * through the job classes, moving and deleting tracks, reading a playlist's tracks, and deleting
 * playlists. The database helper is injected in the constructor and used by most methods. Moving
 * or deleting a track also stamps the playlist's last-modified time. The move, track-delete and
 * soft-delete methods send a broadcast only after every step returned success.
 */
package uk.co.braratra.android.library.eo.database.job.playlist.launcher;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.inject.Inject;

import nz.co.braranex.android.util.JDHInjectUtil;
import nz.co.meldavia.android.background.JSABackgroundJobLauncher;
import nz.co.meldavia.android.broadcast.JSABroadcastSender;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.eo.SDIPlaylist;
import uk.co.braratra.android.library.eo.SDIPlaylistTrack;
import uk.co.braratra.android.library.eo.database.job.playlist.SDIAddTracksToPlaylistJob;
import uk.co.braratra.android.library.eo.database.job.playlist.SDICreatePlaylistJob;
import uk.co.braratra.android.library.playlist.SDIDataPlaylistTrack;
import uk.co.braratra.android.library.playlist.SDIDataPlaylistTrackCursor;

public class SDIDatabasePlaylistJobLauncher extends JSABackgroundJobLauncher {

	/**
	 * Filled by JDHInjectUtil.inject in the constructor; every method that reads it relies on that
	 * injection having run.
	 */
	@Inject SDIDbHelper mDbHelper;

	public SDIDatabasePlaylistJobLauncher(final Context context) {
		super(context);
		JDHInjectUtil.inject(context, this);
	}

	/**
	 * With only an id, the job reloads the playlist from the database to get the name it puts in
	 * the result.
	 */
	public SDIAddTracksToPlaylistJob.Result addTracksToPlaylist(final long playlistId, final long[] trackIds) throws Exception {
		return new SDIAddTracksToPlaylistJob().execute(getContext(), playlistId, trackIds);
	}

	public SDIAddTracksToPlaylistJob.Result addTracksToPlaylist(final SDIPlaylist playlist, final long[] trackIds) throws Exception {
		return new SDIAddTracksToPlaylistJob().execute(getContext(), playlist, trackIds);
	}

	/**
	 * Throws if a playlist with this name already exists, because the create job checks names
	 * before it writes anything.
	 */
	public SDICreatePlaylistJob.Result addPlaylist(final String playlistName, final long[] trackIds) throws Exception {
		return new SDICreatePlaylistJob(getContext()).execute(playlistName, trackIds);
	}

	public boolean movePlaylistTrack(final long playlistId, final int trackPosition, final int newPosition) {
		// The && short-circuits, so the timestamp is updated only after a successful move. If the
		// timestamp update fails, the call returns false and sends no broadcast, even though the
		// move was already made.
		final boolean success = SDIPlaylistTrack.movePlaylistTrack(getContext(), mDbHelper.getWritableDatabase(), playlistId, trackPosition, newPosition)
			&& updatePlaylistLastModificationTimestamp(playlistId, Calendar.getInstance());
		if (success) {
			JSABroadcastSender.sendBroadcast(getContext(), "playlist_track_moved_by_user_in_database");
		}
		return success;
	}

	public List<SDIDataPlaylistTrack> getDataPlaylistTracks(final long playlistId) {
		final SDIDataPlaylistTrackCursor playlistTrackCursor = SDIPlaylistTrack.getAllPlaylistTracksCursor(getContext(), mDbHelper.getReadableDatabase(), playlistId, true, false);
		try {
			// Sized from the cursor count, so an empty playlist gives an empty list. The finally
			// block closes the cursor even if reading a row throws.
			final ArrayList<SDIDataPlaylistTrack> playlistTracks = new ArrayList<SDIDataPlaylistTrack>(playlistTrackCursor.getCount());
			for (playlistTrackCursor.moveToFirst(); !playlistTrackCursor.isAfterLast(); playlistTrackCursor.moveToNext()) {
				playlistTracks.add(playlistTrackCursor.getPlaylistTrack());
			}
			return playlistTracks;
		} finally {
			playlistTrackCursor.close();
		}
	}

	public boolean deletePlaylistTrack(final long playlistId, final long playlistTrackId) {
		// The track row is deleted by playlistTrackId alone, and playlistId is used only for the
		// timestamp. The same short-circuit and broadcast rule as in movePlaylistTrack apply here.
		final boolean success = SDIPlaylistTrack.deletePlaylistTrack(mDbHelper.getWritableDatabase(), playlistTrackId)
			&& updatePlaylistLastModificationTimestamp(playlistId, Calendar.getInstance());
		if (success) {
			JSABroadcastSender.sendBroadcast(getContext(), "playlist_track_deleted_by_user_in_database");
		}
		return success;
	}

	public boolean updatePlaylistTrackCount(final long playlistId) {
		// SDIAddTracksToPlaylistJob calls this inside its transaction, after it inserts the
		// tracks.
		return SDIPlaylist.updatePlaylistTrackCount(mDbHelper.getReadableDatabase(), playlistId);
	}

	public boolean updatePlaylistLastModificationTimestamp(final long playlistId, final Calendar calendar) {
		return SDIPlaylist.updateLastModifiedTimestamp(mDbHelper.getWritableDatabase(), playlistId, calendar);
	}

	/**
	 * Marks the playlist as deleted instead of removing its row. The load and the update run in
	 * one transaction. A missing playlist or a failed update returns false before
	 * setTransactionSuccessful, so nothing is committed and no broadcast is sent.
	 */
	public boolean softDeletePlaylist(final long playlistId) {
		// Takes the database from SDIApplication, not from the injected mDbHelper.
		final SQLiteDatabase db = SDIApplication.getDbHelper().getWritableDatabase();

		db.beginTransaction();
		try {
			final SDIPlaylist playlist = SDIPlaylist.getPlaylistCursor(db, playlistId).loadFirstPlaylistAndClose();
			if (playlist == null) {
				return false;
			}
			playlist.setDeleted(true);
			if (!playlist.update(db)) {
				return false;
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		// Reached only on the committed path, after endTransaction.
		JSABroadcastSender.sendBroadcast(getContext(), "playlist_soft_deleted_by_user_in_database");
		return true;
	}

	/**
	 * Removes the playlist row outright through SDIPlaylist.delete, unlike softDeletePlaylist.
	 */
	public @Deprecated boolean deletePlaylist(final long playlistId) {
		return SDIPlaylist.delete(playlistId, SDIApplication.getDbHelper().getWritableDatabase());
	}

	/**
	 * Deletes by the playlist's id, so getId is the only part of the passed object that is read.
	 */
	public @Deprecated boolean deletePlaylist(final SDIPlaylist playlist) {
		final SQLiteDatabase SQLiteDatabase = SDIApplication.getDbHelper().getWritableDatabase();
		return SDIPlaylist.delete(playlist.getId(), SQLiteDatabase);
	}

}
