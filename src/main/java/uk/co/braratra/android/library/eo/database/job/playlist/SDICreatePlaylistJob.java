/*
 * Creates a new playlist under a name not yet in use and fills it with tracks, all inside one
 * database transaction. Callers pack the name and track ids with buildBundle, and the bundle
 * overload of execute unpacks them and passes them to execute(name, trackIds). That method inserts
 * the playlist row, runs SDIAddTracksToPlaylistJob on the new playlist, and commits only if both
 * steps succeed. A broadcast goes out after the transaction ends, and only when the result code
 * reached SUCCESS.
 */
package uk.co.braratra.android.library.eo.database.job.playlist;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.broadcast.JSABroadcastSender;
import nz.co.meldavia.android.runnable.JSAShowDebugToastRunnable;
import nz.co.meldavia.android.util.JSALogUtil;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDIPlaylist;
import uk.co.braratra.commons.util.SCMServerUtil;

public class SDICreatePlaylistJob extends JSABackgroundJob.SimpleBackgroundJob<SDICreatePlaylistJob.Result> {

	private static final String NAME = "name";
	private static final String TRACK_IDS = "track_ids";

	/**
	 * Set once at construction and used for the add-tracks job and the broadcast, in place of any
	 * context passed to execute.
	 */
	private final Context mContext;

	/**
	 * Both arguments are required: a null name or a null id array throws here, before any bundle
	 * is built.
	 */
	public static Bundle buildBundle(final String playlistName, final long[] trackIds) {
		if (playlistName == null || trackIds == null) {
			throw new IllegalArgumentException();
		}
		final Bundle bundle = new Bundle();
		bundle.putString(NAME, playlistName);
		bundle.putLongArray(TRACK_IDS, trackIds);
		return bundle;
	}

	public SDICreatePlaylistJob(final Context context) {
		super();
		if (context == null) {
			throw new NullPointerException("context cannot be null");
		}
		mContext = context;
	}

	@Override
	public Result execute(final Context context, final Bundle parameters, final Handler handler) throws Exception {
		final String name = parameters.getString(NAME);
		final long[] trackIds = parameters.getLongArray(TRACK_IDS);
		// The context argument is not passed on; the rest of the work uses the context given to
		// the constructor.
		return execute(name, trackIds);
	}

	public Result execute(final String name, final long[] trackIds) throws Exception {
		// The name check runs before the transaction begins, so a duplicate name ends the call
		// with an exception and no database write.
		final SDIPlaylist existingPlaylist = SDIPlaylist.getPlaylistForName(name);
		if (existingPlaylist != null) {
			throw new Exception("playlist with name \"" + name + "\" already exists.");
		}

		final SQLiteDatabase SQLiteDatabase = SDIApplication.getDbHelper().getWritableDatabase();
		// This stays FAILURE_UNKNOWN on every early return. setTransactionSuccessful is then
		// skipped, so endTransaction rolls back, and the finally block sends no broadcast.
		int resultCode = ResultCode.FAILURE_UNKNOWN;
		long playlistId;
		int trackCount;

		SQLiteDatabase.beginTransaction();
		try {
			final String creatorEmail = SDIApplication.getApplicationModel().getUserEmail();
			// -1 is the default passed when no user id is stored, and in that case the playlist is
			// created with a null creator id.
			final long creatorUserId = SDIApplication.getApplicationModel().getUserId(-1L);

			// create the playlist
			final SDIPlaylist playlist = new SDIPlaylist(name, creatorEmail, creatorUserId != -1L ? Long.valueOf(creatorUserId) : null);
			playlistId = playlist.insert(SQLiteDatabase);
			// A return of -1 from insert means the row was not written, so the job reports failure
			// and the transaction is rolled back.
			if (playlistId == -1L) {
				return new Result(resultCode);
			}

			// add the tracks to the playlist
			final SDIAddTracksToPlaylistJob.Result result = new SDIAddTracksToPlaylistJob().execute(mContext, playlist, trackIds);
			if (!result.isSuccess()) {
				return new Result(resultCode);
			}
			// A successful add-tracks result is always built with a count, so this unboxing does
			// not meet null.
			trackCount = result.getAddedTrackCount();
			resultCode = ResultCode.SUCCESS;
			SQLiteDatabase.setTransactionSuccessful();
			return new Result(resultCode, playlistId, trackCount);
		} finally {
			SQLiteDatabase.endTransaction();
			// Sent after endTransaction and only on the path that marked the transaction
			// successful.
			if (ResultCode.isSuccess(resultCode)) {
				JSABroadcastSender.sendBroadcast(mContext, "playlist_added_by_user_to_database");
			}
		}
	}

	@Override
	public Result handleException(final Context context, final Bundle parameters, final Exception e, final Handler handler) {
		JSAShowDebugToastRunnable.show(context, "problem adding tracks to playlist", Toast.LENGTH_LONG);
		JSALogUtil.e("problem creating playlist", e, SDICreatePlaylistJob.class);
		return new Result(ResultCode.FAILURE_UNKNOWN);
	}

	public static final class ResultCode extends SCMServerUtil.GenericResultCode {
	}

	/**
	 * The failure constructor leaves the playlist id and track count null, so check isSuccess
	 * before reading them.
	 */
	public static final class Result {

		private final int mResultCode;
		private final Long mPlaylistId;
		private final Integer mTrackCount;

		private Result(int resultCode) {
			mResultCode = resultCode;
			mPlaylistId = null;
			mTrackCount = null;
		}

		private Result(int resultCode, long playlistId, int trackCount) {
			mResultCode = resultCode;
			mPlaylistId = playlistId;
			mTrackCount = trackCount;
		}

		public int getResultCode() {
			return mResultCode;
		}

		public Long getPlaylistId() {
			return mPlaylistId;
		}

		public Integer getTrackCount() {
			return mTrackCount;
		}

		public boolean isSuccess() {
			return ResultCode.isSuccess(mResultCode);
		}

		public boolean isFailure() {
			return ResultCode.isFailure(mResultCode);
		}
	}
}
