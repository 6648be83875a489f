package uk.co.braratra.android.library.eo.database.job.playlist;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import java.util.Calendar;
import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.broadcast.JSABroadcastSender;
import nz.co.meldavia.android.runnable.JSAShowDebugToastRunnable;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSAFilterUtil;
import nz.co.meldavia.android.util.JSALogUtil;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDIPlaylist;
import uk.co.braratra.android.library.eo.SDIPlaylistTrack;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.eo.database.job.playlist.launcher.SDIDatabasePlaylistJobLauncher;
import uk.co.braratra.android.library.playlist.SDIDataPlaylistCursor;
import uk.co.braratra.commons.util.SCMServerUtil;

/**
 * A {@link JSABackgroundJob} for adding {@link SDITrack}s to an {@link uk.co.braratra.android.library.eo.SDIPlaylist}.
 */
public class SDIAddTracksToPlaylistJob extends JSABackgroundJob.SimpleBackgroundJob<SDIAddTracksToPlaylistJob.Result> {

	/**
	 * Bundle keys shared by buildBundle and execute. When both a playlist and an index are
	 * present, execute uses the playlist and ignores the index.
	 */
	private static final String PLAYLIST = "playlist";
	private static final String PLAYLIST_INDEX = "playlist_index";
	private static final String TRACK_IDS = "track_ids";

	/**
	 * Builds a {@link Bundle} for executing the Job with the specified parameters.
	 *
	 * @param playlistIndex the cursor index of the {@link uk.co.braratra.android.library.eo.SDIPlaylist} to add the specified {@link SDITrack}s to.
	 * @param trackIds      an the ids of the {@link SDITrack}s to add to the specified {@link uk.co.braratra.android.library.eo.SDIPlaylist}.
	 * @return a {@link Bundle} containing the Job parameters.
	 */
	public static Bundle buildBundle(final int playlistIndex, final long[] trackIds) {
		// A null array is rejected here, when the bundle is built, rather than later inside the
		// job.
		if (trackIds == null) {
			throw new IllegalArgumentException();
		}
		final Bundle bundle = new Bundle();
		// The int is boxed to an Integer and stored as a Serializable. getInt in execute reads it
		// back.
		bundle.putSerializable(PLAYLIST_INDEX, playlistIndex);
		bundle.putLongArray(TRACK_IDS, trackIds);
		return bundle;
	}

	/**
	 * Builds a {@link Bundle} for executing the Job with the specified parameters.
	 *
	 * @param playlist the {@link uk.co.braratra.android.library.eo.SDIPlaylist} to add the specified {@link SDITrack}s to.
	 * @param trackIds an the ids of the {@link SDITrack}s to add to the specified {@link uk.co.braratra.android.library.eo.SDIPlaylist}.
	 * @return a {@link Bundle} containing the Job parameters.
	 */
	public static Bundle buildBundle(final SDIPlaylist playlist, final long[] trackIds) {
		if (playlist == null || trackIds == null) {
			throw new IllegalArgumentException();
		}
		final Bundle bundle = new Bundle();
		bundle.putSerializable(PLAYLIST, playlist);
		bundle.putLongArray(TRACK_IDS, trackIds);
		return bundle;
	}

	@Override
	public Result execute(final Context context, final Bundle parameters, final Handler handler) throws Exception {
		final SDIPlaylist playlist = (SDIPlaylist) parameters.getSerializable(PLAYLIST);
		// Defaults to position 0 when the key is absent. The value is only used when no playlist
		// was bundled.
		final int playlistIndex = parameters.getInt(PLAYLIST_INDEX, 0);
		final long[] trackIds = parameters.getLongArray(TRACK_IDS);

		// A bundled playlist takes precedence over the cursor index.
		if (playlist == null) {
			return execute(context, playlistIndex, trackIds);
		} else {
			return execute(context, playlist, trackIds);
		}
	}

	/**
	 * Executes this Job to add the specified {@link SDITrack}s to the specified {@link uk.co.braratra.android.library.eo.SDIPlaylist}.
	 *
	 * @param context       the {@link android.content.Context}.
	 * @param playlistIndex the cursor index of the {@link uk.co.braratra.android.library.eo.SDIPlaylist} to add the specified {@link SDITrack}s to.
	 * @param trackIds      an the ids of the {@link SDITrack}s to add to the specified {@link uk.co.braratra.android.library.eo.SDIPlaylist}.
	 * @return a {@link Result} representing whether or not the {@link SDITrack}s were successfully added to the specified {@link uk.co.braratra.android.library.eo.SDIPlaylist}.
	 * @throws Exception
	 */
	public @Deprecated Result execute(final Context context, final int playlistIndex, final long[] trackIds) throws Exception {
		// The index is resolved against the current user's playlists at run time. If that list
		// changes between buildBundle and execute, the same index can refer to a different
		// playlist.
		final SDIDataPlaylistCursor playlistCursor = SDIPlaylist.getAllCurrentUserPlaylistsCursor(SDIApplication.getDbHelper().getReadableDatabase());
		final SDIPlaylist playlist;
		try {
			playlistCursor.moveToPosition(playlistIndex);
			playlist = new SDIPlaylist(playlistCursor);
		} finally {
			// The playlist is copied out of the cursor before this close, so the cursor never
			// outlives this block.
			playlistCursor.close();
		}

		return execute(context, playlist, trackIds);
	}

	/**
	 * Executes this Job to add the specified {@link SDITrack}s to the specified {@link uk.co.braratra.android.library.eo.SDIPlaylist}.
	 *
	 * @param context    the {@link android.content.Context}.
	 * @param playlist   the {@link uk.co.braratra.android.library.eo.SDIPlaylist} to add the specified {@link SDITrack}s to.
	 * @param trackIds   an the ids of the {@link SDITrack}s to add to the specified {@link uk.co.braratra.android.library.eo.SDIPlaylist}.
	 * @return a {@link Result} representing whether or not the {@link SDITrack}s were successfully added to the specified {@link uk.co.braratra.android.library.eo.SDIPlaylist}.
	 * @throws Exception
	 */
	public Result execute(final Context context, final SDIPlaylist playlist, final long[] trackIds) throws Exception {
		// Passing the known name lets executeInternal skip reloading the playlist.
		return executeInternal(context, playlist.getId(), trackIds, playlist.getName());
	}

	/**
	 * Executes this Job to add the specified {@link SDITrack}s to the specified {@link uk.co.braratra.android.library.eo.SDIPlaylist}.
	 *
	 * @param context    the {@link android.content.Context}.
	 * @param playlistId the {@link long} identifier of the {@link uk.co.braratra.android.library.eo.SDIPlaylist} to add the specified {@link SDITrack}s to.
	 * @param trackIds   an the ids of the {@link SDITrack}s to add to the specified {@link uk.co.braratra.android.library.eo.SDIPlaylist}.
	 * @return a {@link Result} representing whether or not the {@link SDITrack}s were successfully added to the specified {@link uk.co.braratra.android.library.eo.SDIPlaylist}.
	 * @throws Exception
	 */
	public Result execute(final Context context, long playlistId, final long[] trackIds) throws Exception {
		// A null name makes executeInternal load the playlist so the result can carry its name.
		return executeInternal(context, playlistId, trackIds, null);
	}

	private Result executeInternal(final Context context, final long playlistId, final long[] trackIds, final String playlistName) throws Exception {
		final SQLiteDatabase db = SDIApplication.getDbHelper().getReadableDatabase();
		int addedCount;
		// resultCode keeps the value handleException also returns unless the block reaches its
		// last step. The finally block reads it to decide whether to broadcast.
		int resultCode = ResultCode.FAILURE_UNKNOWN;

		// The track inserts and the two playlist updates run in one transaction. If either update
		// returns false, the early return ends the transaction without success and the inserts
		// roll back.
		db.beginTransaction();
		try {
			addedCount = addToPlaylist(context, db, playlistId, trackIds);
			final SDIDatabasePlaylistJobLauncher launcher = SDIApplication.getDatabasePlaylistJobLauncher();
			// Because of &&, the timestamp is not touched when the count update returns false.
			if (!(launcher.updatePlaylistTrackCount(playlistId) && launcher.updatePlaylistLastModificationTimestamp(playlistId, Calendar.getInstance()))) {
				return new Result(resultCode);
			}

			final SDIPlaylist playlist;
			// The playlist is loaded only when the caller gave no name.
			if (playlistName == null) {
				playlist = SDIPlaylist.getPlaylistCursor(db, playlistId).loadFirstPlaylistAndClose();
			} else {
				playlist = null;
			}
			resultCode = ResultCode.SUCCESS;
			db.setTransactionSuccessful();
			return new Result(resultCode, playlist != null ? playlist.getName() : playlistName, addedCount);
		} finally {
			// endTransaction commits only if setTransactionSuccessful was reached. An early return
			// or an exception rolls back.
			db.endTransaction();
			// The broadcast follows endTransaction, so listeners are notified only on the success
			// path, never after a rollback.
			if (ResultCode.isSuccess(resultCode)) {
				JSABroadcastSender.sendBroadcast(context, "playlist_tracks_added_to_playlist_by_user_in_database");
			}
		}

	}

	/**
	 * Adds the specified {@link SDITrack}s to the specified {@link uk.co.braratra.android.library.eo.SDIPlaylist}.
	 *
	 * @param context    the {@link android.content.Context}.
	 * @param db         the {@link android.database.sqlite.SQLiteDatabase} to use.
	 * @param playlistId the {@link long} identifier of the {@link uk.co.braratra.android.library.eo.SDIPlaylist} to add the specified {@link SDITrack}s to.
	 * @param trackIds   an the ids of the {@link SDITrack}s to add to the specified {@link uk.co.braratra.android.library.eo.SDIPlaylist}.
	 * @return the number of {@link SDITrack}s added.
	 */
	private static int addToPlaylist(final Context context, final SQLiteDatabase db, final long playlistId, final long[] trackIds) {
		// New tracks are appended after the existing ones. With 3 tracks already present, two
		// added tracks get positions 3 and 4.
		int initialPosition = SDIPlaylist.getPlaylistTrackCount(db, playlistId);
		final List<SDITrack> tracks = JSAArrayUtil.map(JSAArrayUtil.fromPrimitive(trackIds), new JSAArrayUtil.MapFunction<Long, SDITrack>() {
			@Override
			public SDITrack map(final Long trackId) {
				return SDITrack.getById(db, trackId);
			}
		});
		// Ids with no matching track are dropped before positions are assigned, so positions stay
		// contiguous. Ids [a, unknown, b] on a 3-track playlist give positions 3 and 4 and a count
		// of 2. An empty array inserts nothing and returns 0.
		JSAArrayUtil.filterInPlace(tracks, new JSAFilterUtil.NonNullFilterFunction<SDITrack>());
		for (int i = 0; i < tracks.size(); i++) {
			final SDITrack track = tracks.get(i);
			addToPlaylist(context, db, playlistId, track, initialPosition + i);
		}
		// The count covers only tracks actually inserted, not the number of ids passed in.
		return tracks.size();
	}

	/**
	 * Adds an {@link SDITrack} to the specified {@link uk.co.braratra.android.library.eo.SDIPlaylist}.
	 *
	 * @param context    the {@link android.content.Context}.
	 * @param db         the {@link android.database.sqlite.SQLiteDatabase} to use.
	 * @param playlistId the id of the {@link uk.co.braratra.android.library.eo.SDIPlaylist} to add the {@link SDITrack} to.
	 * @param track      the {@link SDITrack} to add to the specified {@link uk.co.braratra.android.library.eo.SDIPlaylist}.
	 * @param position   the position of the {@link SDITrack} in the specified {@link uk.co.braratra.android.library.eo.SDIPlaylist}.
	 */
	private static void addToPlaylist(final Context context, final SQLiteDatabase db, final long playlistId, final SDITrack track, final int position) {
		new SDIPlaylistTrack(context, track, playlistId, position).insert(db);
	}

	@Override
	public Result handleException(final Context context, final Bundle parameters, final Exception e, final Handler handler) {
		SDIApplication.isDebugging();
		JSAShowDebugToastRunnable.show(context, "error in " + getClass().getSimpleName(), Toast.LENGTH_LONG);
		JSALogUtil.e("error in " + getClass().getSimpleName(), e);
		// Any exception produces the same code as a failed update, with null name and count.
		return new Result(ResultCode.FAILURE_UNKNOWN);
	}

	/**
	 * A collection of result codes that may be returned by this Job.
	 */
	public static final class ResultCode extends SCMServerUtil.GenericResultCode {
	}

	/**
	 * Represents the Result of this Job.
	 */
	public static final class Result {

		private final int mResultCode;
		private final Integer mAddedTrackCount;
		private final String mPlaylistName;

		/**
		 * Used on failure paths. getPlaylistName and getAddedTrackCount return null for such
		 * results.
		 */
		private Result(final int resultCode) {
			mResultCode = resultCode;
			mPlaylistName = null;
			mAddedTrackCount = null;
		}

		private Result(final int resultCode, final String playlistName, final int addedTrackCount) {
			mResultCode = resultCode;
			mPlaylistName = playlistName;
			mAddedTrackCount = addedTrackCount;
		}

		public int getResultCode() {
			return mResultCode;
		}

		public Integer getAddedTrackCount() {
			return mAddedTrackCount;
		}

		public String getPlaylistName() {
			return mPlaylistName;
		}

		public boolean isSuccess() {
			return ResultCode.isSuccess(mResultCode);
		}

		public boolean isFailure() {
			return ResultCode.isFailure(mResultCode);
		}
	}
}
