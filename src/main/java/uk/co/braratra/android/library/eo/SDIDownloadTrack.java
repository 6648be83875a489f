/*
 * Maps rows of the sdidownloadtrack SQLite table, which lists tracks queued for download with
 * their download state and source, to SDIDownloadTrack objects and back. Instances are filled from
 * a cursor by loadFrom and written by insert or update. Static helpers look up single rows, build
 * lists, track id lists and counts filtered by state and source, reset failed rows and delete
 * rows, all on a SQLiteDatabase passed in by the caller. The filter helpers bind states first and
 * sources second as string arguments, in the same order as the placeholders in their WHERE
 * clauses. The schema is built by replaying versioned steps in upgradeTable, and createTable takes
 * that same path, so new and upgraded databases end with the same columns.
 */
package uk.co.braratra.android.library.eo;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.database.JSADbBase;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSAStringUtil;

import uk.co.braratra.android.library.SDIApplication;

/**
 * Holds one table row. The deprecated fields are still read by loadFrom and written by insert and
 * update, so every column survives a load and save cycle.
 */
public class SDIDownloadTrack implements Serializable {

	private static final long serialVersionUID = 3607280293308568211L;

	/**
	 * Table name used by every query, delete, update and schema statement below.
	 */
	public static final String SDIDOWNLOADTRACK = "sdidownloadtrack";

	public static final String ID = "_id";
	public static final String SDIID = "sdiid";
	@Deprecated
	public static final String FORMATSDIID = "formatsdiid";
	@Deprecated
	public static final String TITLE = "title";
	@Deprecated
	public static final String VERSION = "version";
	@Deprecated
	public static final String ARTISTS = "artists";
	public static final String TRACKID = "trackid"; // links to SDITrack
	/**
	 * Besides these three values, the column also holds the negative DOWNLOAD_STATUS_FAILURE and
	 * DOWNLOAD_STATUS_NO_LICENSES codes declared below.
	 */
	public static final String DOWNLOADSTATE = "downloadstate"; // 0 incomplete, 1 complete, 2 in progress
	@Deprecated
	public static final String SHOULDQUEUEINPLAYER = "shouldqueueinplayer";
	@Deprecated
	public static final String DOWNLOADDATE = "downlaoddate";

	/**
	 * Holds the DownloadSource constant's name as text. It is added by upgradeTable_23to24 as NOT
	 * NULL, with USER_DOWNLOAD as the default.
	 */
	public static final String DOWNLOAD_SOURCE = "downloadsource";

	public static final int DOWNLOAD_STATUS_INCOMPLETE = 0; // must be zero as its the default value
	public static final int DOWNLOAD_STATUS_IN_PROGRESS = 2;
	public static final int DOWNLOAD_STATUS_COMPLETE = 1;

	/**
	 * Negative codes share the downloadstate column. restoreFailedDownload and
	 * restoreFailedDownloads reset only FAILURE rows to INCOMPLETE, so NO_LICENSES rows stay as
	 * they are.
	 */
	public static final int DOWNLOAD_STATUS_FAILURE = -1;
	public static final int DOWNLOAD_STATUS_NO_LICENSES = -2;

	private long _id;
	/**
	 * -1 marks an id that has not been set. isTrackInDownloadQueue rejects a track id of -1 for
	 * the same reason.
	 */
	private long sdiId = -1;
	@Deprecated
	private int shouldQueueInPlayer = 0;
	private int downloadState = DOWNLOAD_STATUS_INCOMPLETE;
	@Deprecated
	private long downloadDate = 0;
	@Deprecated
	private String title = "";
	@Deprecated
	private String version = "";
	@Deprecated
	private String artists = "";
	private long trackId = -1;
	@Deprecated
	private long formatSdiId = -1;

	/**
	 * May be null on objects built with the no-argument constructor. insert and update then store
	 * USER_DOWNLOAD, but the field itself stays null.
	 */
	private DownloadSource mDownloadSource;

	public SDIDownloadTrack() { }

	/**
	 * Starts a new queue entry in the incomplete state. _id stays 0 until set, because insert does
	 * not write the generated row id back.
	 */
	public SDIDownloadTrack(long trackId, long trackSdiId, DownloadSource downloadSource) {
		this.trackId = trackId;
		this.sdiId = trackSdiId;
		this.mDownloadSource = downloadSource;
		this.downloadState = DOWNLOAD_STATUS_INCOMPLETE;
	}

	public long get_id() {
		return this._id;
	}

	public void set_id(long _id) {
		this._id = _id;
	}

	public long getSdiId() {
		return this.sdiId;
	}

	public void setSdiId(long sdiId) {
		this.sdiId = sdiId;
	}

	@Deprecated
	public int getShouldQueueInPlayer() {
		return this.shouldQueueInPlayer;
	}

	@Deprecated
	public void setShouldQueueInPlayer(int shouldQueueInPlayer) {
		this.shouldQueueInPlayer = shouldQueueInPlayer;
	}

	public int getDownloadState() {
		return this.downloadState;
	}

	/**
	 * Returns this so that a state change can be chained, for example with setDownloadSource
	 * before update.
	 */
	public SDIDownloadTrack setDownloadState(int downloadState) {
		this.downloadState = downloadState;
		return this;
	}

	@Deprecated
	public long getDownloadDate() {
		return this.downloadDate;
	}

	@Deprecated
	public void setDownloadDate(long downloadDate) {
		this.downloadDate = downloadDate;
	}

	@Deprecated
	public String getTitle() {
		return this.title;
	}

	@Deprecated
	public void setTitle(String title) {
		this.title = title;
	}

	@Deprecated
	public String getVersion() {
		return this.version;
	}

	@Deprecated
	public void setVersion(String version) {
		this.version = version;
	}

	@Deprecated
	public String getArtists() {
		return this.artists;
	}

	@Deprecated
	public void setArtists(String artists) {
		this.artists = artists;
	}

	public long getTrackId() {
		return this.trackId;
	}

	public void setTrackId(long trackId) {
		this.trackId = trackId;
	}

	@Deprecated
	public long getFormatSdiId() {
		return this.formatSdiId;
	}

	@Deprecated
	public void setFormatSdiId(long formatSdiId) {
		this.formatSdiId = formatSdiId;
	}

	public DownloadSource getDownloadSource() {
		return mDownloadSource;
	}

	/**
	 * Returns this for chaining, like setDownloadState.
	 */
	public SDIDownloadTrack setDownloadSource(DownloadSource downloadSource) {
		this.mDownloadSource = downloadSource;
		return this;
	}

	@Deprecated
	public static SDIDownloadTrack getDownloadTrackForSdiId(long sdiidDownloadTrack) {
		// Same lookup as the overload below, run on the application's readable database.
		return getDownloadTrackForSdiId(SDIApplication.getDbHelper().getReadableDatabase(), sdiidDownloadTrack);
	}

	/**
	 * Matches the sdiid column and returns the first matching row as an object, or null when no
	 * row matches. The cursor is closed on every path, including when loadFrom throws.
	 */
	public static SDIDownloadTrack getDownloadTrackForSdiId(SQLiteDatabase dbHandler, long sdiidDownloadTrack) {
		SDIDownloadTrack result = null;
		Cursor cursor = null;
		String[] saSelectionArgs = new String[] {
				String.valueOf(sdiidDownloadTrack) };

		try {
			cursor = dbHandler.rawQuery("SELECT * FROM "
					+ SDIDownloadTrack.SDIDOWNLOADTRACK + " WHERE "
					+ SDIDownloadTrack.SDIID + "=?", saSelectionArgs);
			if (cursor.moveToFirst()) {
				result = new SDIDownloadTrack().loadFrom(cursor);
				// Closes the cursor right after the row is read. The finally block checks isClosed
				// so that it does not close the cursor a second time.
				cursor.close();
			}
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * Despite the parameter name, the value is compared with the _id primary key, so at most one
	 * row can match.
	 */
	public static SDIDownloadTrack getDownloadTrackForId(SQLiteDatabase dbHandler, long sdiidDownloadTrack) {
		SDIDownloadTrack result = null;
		Cursor cursor = null;
		String[] saSelectionArgs = new String[] {
				String.valueOf(sdiidDownloadTrack) };

		try {
			cursor = dbHandler.rawQuery("SELECT * FROM "
					+ SDIDownloadTrack.SDIDOWNLOADTRACK + " WHERE "
					+ SDIDownloadTrack.ID + "=?", saSelectionArgs);
			if (cursor.moveToFirst()) {
				result = new SDIDownloadTrack().loadFrom(cursor);
				cursor.close();
			}
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * Looks up by the linked track id and returns the first match or null. upgradeTable_23to24
	 * removes duplicate track ids, so one row per track is expected.
	 */
	public static SDIDownloadTrack getDownloadTrackForTrackId(SQLiteDatabase dbHandler, long lTrackId) {
		SDIDownloadTrack downloadTrack = null;
		Cursor cursor = null;
		String[] saSelectionArgs = new String[] {
				String.valueOf(lTrackId) };

		try {
			cursor = dbHandler.rawQuery("SELECT * FROM "
					+ SDIDownloadTrack.SDIDOWNLOADTRACK + " WHERE "
					+ SDIDownloadTrack.TRACKID + "=?", saSelectionArgs);
			if (cursor.moveToFirst()) {
				downloadTrack = new SDIDownloadTrack().loadFrom(cursor);
				cursor.close();
			}
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return downloadTrack;
	}

	/**
	 * Deletes every row whose source is in downloadSources, whatever its state, and returns
	 * SQLite's count of deleted rows. The placeholder list built by JSAStringUtil.repeat must have
	 * one entry per element of whereArgs.
	 */
	public static int deleteAll(SQLiteDatabase database, DownloadSource[] downloadSources) {
		String[] whereArgs = new String[downloadSources.length];
		for(int i = 0; i < downloadSources.length; i++) {
			whereArgs[i] = downloadSources[i].toString();
		}
		String whereClause = DOWNLOAD_SOURCE + " IN (" + JSAStringUtil.repeat("?", ", ", downloadSources.length) + ")";
		return database.delete(SDIDownloadTrack.SDIDOWNLOADTRACK, whereClause, whereArgs);
	}

	public static int deleteCompleted(SQLiteDatabase database, DownloadSource[] downloadSources) {
		String[] whereArgs = new String[downloadSources.length + 1];
		// The state argument goes first because "downloadstate = ?" comes before the IN list in
		// the clause. With two sources, the arguments are the complete state followed by the two
		// source names.
		whereArgs[0] = Integer.toString(DOWNLOAD_STATUS_COMPLETE);
		for(int i = 0; i < downloadSources.length; i++) {
			whereArgs[i + 1] = downloadSources[i].toString();
		}
		String whereClause = DOWNLOADSTATE + " = ? AND " + DOWNLOAD_SOURCE + " IN (" + JSAStringUtil.repeat("?", ", ", downloadSources.length) + ")";
		return database.delete(SDIDownloadTrack.SDIDOWNLOADTRACK, whereClause, whereArgs);
	}

	/**
	 * Reads the cursor's current row into this object and returns it. Every column is looked up by
	 * name, so the cursor must come from a SELECT * on this table. A cursor limited to track ids,
	 * like the one from getDownloadTrackIdsCursor, does not carry these columns.
	 */
	public SDIDownloadTrack loadFrom(Cursor cursor) {
		this.set_id(cursor.getLong(cursor.getColumnIndex(ID)));
		this.setSdiId(cursor.getLong(cursor.getColumnIndex(SDIID)));
		this.setTrackId(cursor.getLong(cursor.getColumnIndex(TRACKID)));
		this.setArtists(cursor.getString(cursor.getColumnIndex(ARTISTS)));
		this.setTitle(cursor.getString(cursor.getColumnIndex(TITLE)));
		this.setVersion(cursor.getString(cursor.getColumnIndex(VERSION)));
		this.setDownloadDate(cursor.getLong(cursor.getColumnIndex(DOWNLOADDATE)));
		this.setDownloadState(cursor.getInt(cursor.getColumnIndex(DOWNLOADSTATE)));
		this.setShouldQueueInPlayer(cursor.getInt(cursor.getColumnIndex(SHOULDQUEUEINPLAYER)));
		this.setFormatSdiId(cursor.getLong(cursor.getColumnIndex(FORMATSDIID)));
		// Enum.valueOf throws when the stored text is not the name of a DownloadSource constant,
		// so renaming a constant breaks rows already saved under the old name.
		this.setDownloadSource(DownloadSource.valueOf(cursor.getString(cursor.getColumnIndex(DOWNLOAD_SOURCE))));
		return this;
	}

	/**
	 * Writes every column except _id, which SQLite generates. SDIID is passed as the null-column
	 * hack. The method returns false only when SQLiteDatabase.insert reports -1.
	 */
	public boolean insert(SQLiteDatabase database) {
		ContentValues contentValues = new ContentValues();
		contentValues.put(SDIID, this.getSdiId());
		contentValues.put(TITLE, this.getTitle());
		contentValues.put(VERSION, this.getVersion());
		contentValues.put(ARTISTS, this.getArtists());
		contentValues.put(TRACKID, this.getTrackId());
		contentValues.put(DOWNLOADSTATE, this.getDownloadState());
		contentValues.put(SHOULDQUEUEINPLAYER, this.getShouldQueueInPlayer());
		contentValues.put(DOWNLOADDATE, this.getDownloadDate());
		contentValues.put(FORMATSDIID, this.getFormatSdiId());
		DownloadSource downloadSource = this.getDownloadSource();
		if(downloadSource == null) {
			downloadSource = DownloadSource.USER_DOWNLOAD;
		}
		contentValues.put(DOWNLOAD_SOURCE, downloadSource.toString());
		// The new row id is not copied into _id. Later updates go by sdiid, so they do not depend
		// on it.
		return database.insert(SDIDOWNLOADTRACK, SDIID, contentValues) != -1;
	}

	/**
	 * Rewrites every stored column of each row whose sdiid equals this object's sdiId. Returns
	 * true when at least one row changed.
	 */
	public boolean update(SQLiteDatabase database) {
		ContentValues contentValues = new ContentValues();
		contentValues.put(SDIID, this.getSdiId());
		contentValues.put(TITLE, this.getTitle());
		contentValues.put(VERSION, this.getVersion());
		contentValues.put(ARTISTS, this.getArtists());
		contentValues.put(TRACKID, this.getTrackId());
		contentValues.put(DOWNLOADSTATE, this.getDownloadState());
		contentValues.put(SHOULDQUEUEINPLAYER, this.getShouldQueueInPlayer());
		contentValues.put(DOWNLOADDATE, this.getDownloadDate());
		contentValues.put(FORMATSDIID, this.getFormatSdiId());
		DownloadSource downloadSource = this.getDownloadSource();
		if(downloadSource == null) {
			downloadSource = DownloadSource.USER_DOWNLOAD;
		}
		contentValues.put(DOWNLOAD_SOURCE, downloadSource.toString());
		// Matching by sdiid means that changing sdiId on the object makes the update miss the
		// stored row.
		return database.update(SDIDOWNLOADTRACK, contentValues, SDIID + "=?", new String[] {String.valueOf(this.getSdiId())}) != 0;
	}

	/**
	 * Plain query over every row and column, in SQLite's default order.
	 */
	public static String getAllDownloadTracksQueryString() {
		return new StringBuilder("SELECT * FROM ")
				.append(SDIDOWNLOADTRACK)
				.toString();
	}

	// when not including all sources, only user downloads are returned
	public static String getDownloadQueueTracksQueryString(boolean shouldIncludeAllSources) {
		// Builds a join query for the download queue screen. Each result row pairs a download
		// entry's state and source with its track's display columns and artist name.
		StringBuilder sqlQueryBuilder = new StringBuilder();
		sqlQueryBuilder.append("SELECT ");
		sqlQueryBuilder.append(SDIDownloadTrack.SDIDOWNLOADTRACK).append(".").append(SDIDownloadTrack.DOWNLOADSTATE).append(", ");
		sqlQueryBuilder.append(SDIDownloadTrack.SDIDOWNLOADTRACK).append(".").append(SDIDownloadTrack.DOWNLOAD_SOURCE).append(", ");
		sqlQueryBuilder.append("sditrack._id, ");
		sqlQueryBuilder.append("sditrack.sdiid, ");
		sqlQueryBuilder.append("sditrack.title, ");
		sqlQueryBuilder.append("sditrack.version, ");
		sqlQueryBuilder.append("sditrack.tracktype, ");
		sqlQueryBuilder.append("sditrack.track_media_type, ");
		sqlQueryBuilder.append("sditrack.sditrack_cachestate, ");
		sqlQueryBuilder.append("sditrack.streamable, ");
		sqlQueryBuilder.append("sdiartist.name ");
		sqlQueryBuilder.append("FROM ");
		sqlQueryBuilder.append(SDIDownloadTrack.SDIDOWNLOADTRACK).append(" ");
		sqlQueryBuilder.append("INNER JOIN ");
		sqlQueryBuilder.append("sditrack ");
		// The inner join drops queue entries whose trackid has no matching sditrack row.
		sqlQueryBuilder.append("ON sditrack._id = ").append(SDIDownloadTrack.SDIDOWNLOADTRACK).append(".").append(SDIDownloadTrack.TRACKID).append(" ");
		// The left outer joins keep tracks that have no artist, with a null name. A track with two
		// artists gives two result rows.
		sqlQueryBuilder.append("LEFT OUTER JOIN ");
		sqlQueryBuilder.append("sditrackartist ");
		sqlQueryBuilder.append("ON sditrackartist.trackid = sditrack._id ");
		sqlQueryBuilder.append("LEFT OUTER JOIN ");
		sqlQueryBuilder.append("sdiartist ");
		sqlQueryBuilder.append("ON sdiartist._id = sditrackartist.artistid ");
		// Excludes completed entries by comparing with the quoted value '1', so incomplete,
		// in-progress, failed and no-licence entries stay in the queue.
		sqlQueryBuilder.append("WHERE ").append(SDIDownloadTrack.DOWNLOADSTATE).append(" != '").append(SDIDownloadTrack.DOWNLOAD_STATUS_COMPLETE).append("' ");
		if(shouldIncludeAllSources == false) {
			sqlQueryBuilder.append("AND ").append(SDIDownloadTrack.DOWNLOAD_SOURCE).append(" = '").append(DownloadSource.USER_DOWNLOAD).append("' ");
		}
		// Sorting state descending puts in-progress (2) first, then incomplete (0), failure (-1)
		// and no-licences (-2). Within a state, sorting source descending places USER_DOWNLOAD
		// before AUTO_UPGRADE, because the text compares as larger.
		sqlQueryBuilder.append("ORDER BY ").append(SDIDownloadTrack.SDIDOWNLOADTRACK).append(".").append(SDIDownloadTrack.DOWNLOADSTATE).append(" DESC, ");
		sqlQueryBuilder.append(SDIDownloadTrack.SDIDOWNLOADTRACK).append(".").append(SDIDownloadTrack.DOWNLOAD_SOURCE).append(" DESC ");
		return sqlQueryBuilder.toString();
	}

	public static List<? extends SDIDownloadTrack> getDownloadTracks(SQLiteDatabase dbHandler,
																	 int[] saDownloadStates,
																	 DownloadSource[] daDownloadSources) {
		// Calls the full overload with no sort order and no limit, so rows come back in SQLite's
		// default order.
		return getDownloadTracks(dbHandler, saDownloadStates, daDownloadSources, null, null);
	}

	public static List<? extends SDIDownloadTrack> getDownloadTracks(SQLiteDatabase dbHandler,
																	 int[] saDownloadStates,
																	 DownloadSource[] daDownloadSources,
																	 String sSortOrder,
																	 Integer iLimit) {
		// Empty state or source arrays make getDownloadTracksCursor throw IllegalArgumentException
		// before any query runs.
		Cursor oDbCursor = getDownloadTracksCursor(dbHandler, saDownloadStates, daDownloadSources, sSortOrder, iLimit);
		List<SDIDownloadTrack> oDtReturnList;
		try {
			oDtReturnList = new ArrayList<SDIDownloadTrack>(oDbCursor.getCount());
			// On an empty cursor, moveToFirst fails and isAfterLast is already true, so the loop
			// is skipped and an empty list is returned.
			oDbCursor.moveToFirst();
			while (!oDbCursor.isAfterLast()) {
				oDtReturnList.add(new SDIDownloadTrack().loadFrom(oDbCursor));
				oDbCursor.moveToNext();
			}
		} finally {
			oDbCursor.close();
		}
		return oDtReturnList;
	}

	/**
	 * A row must match both lists. For example, states {0, 2} with source {USER_DOWNLOAD} give
	 * three bound arguments, used as "downloadstate IN (?, ?) AND downloadsource IN (?)". A null
	 * sSortOrder or iLimit leaves that clause out of the query.
	 */
	private static Cursor getDownloadTracksCursor(SQLiteDatabase dbHandler,
												  int[] saDownloadStates,
												  DownloadSource[] daDownloadSources,
												  String sSortOrder,
												  Integer iLimit) {
		// Sanity check
		if (saDownloadStates.length == 0 || daDownloadSources.length == 0) {
			throw new IllegalArgumentException();
		}

		// Convert the download states and sources to a set of strings
		String[] sDtDownloadWhereArgs = new String[saDownloadStates.length + daDownloadSources.length];
		// States fill the first slots and sources follow at offset saDownloadStates.length,
		// matching the order of the two IN lists in the clause.
		for (int i = 0; i < saDownloadStates.length; i++) {
			sDtDownloadWhereArgs[i] = Integer.toString(saDownloadStates[i]);
		}
		for (int i = 0; i < daDownloadSources.length; i++) {
			sDtDownloadWhereArgs[saDownloadStates.length + i] = daDownloadSources[i].toString();
		}

		// Fetch the local download tracks
		String sDtDownloadWhereClause = SDIDownloadTrack.DOWNLOADSTATE +
				" IN (" + JSAStringUtil.repeat("?", ", ", saDownloadStates.length) + ")" +
				" AND " + SDIDownloadTrack.DOWNLOAD_SOURCE +
				" IN (" + JSAStringUtil.repeat("?", ", ", daDownloadSources.length) + ")";

		// A null column list selects all columns, which loadFrom needs.
		return dbHandler.query(
				SDIDownloadTrack.SDIDOWNLOADTRACK,
				null,
				sDtDownloadWhereClause,
				sDtDownloadWhereArgs,
				null,
				null,
				sSortOrder,
				iLimit != null ? Integer.toString(iLimit) : null
		);
	}

	/**
	 * Deletes by the linked track id, not by _id, and returns true when at least one row was
	 * removed.
	 */
	public static boolean delete(long trackId, SQLiteDatabase database) {
		return database.delete(SDIDownloadTrack.SDIDOWNLOADTRACK, SDIDownloadTrack.TRACKID + "=?", new String[] {String.valueOf(trackId)}) != 0;
	}

	/**
	 * Same as the full overload with no ordering and no limit.
	 */
	public static List<Long> getDownloadTrackIds(
			SQLiteDatabase database,
			int[] downloadStates,
			DownloadSource[] downloadSources)
	{
		Cursor cursor = getDownloadTrackIdsCursor(database, downloadStates, downloadSources, null, null);
		List<Long> trackIds;
		try {
			trackIds = new ArrayList<Long>(cursor.getCount());
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				// Column 0 is TRACKID, the only column getDownloadTrackIdsCursor selects.
				trackIds.add(cursor.getLong(0));
				cursor.moveToNext();
			}
		}
		finally {
			cursor.close();
		}
		return trackIds;
	}

	public static List<Long> getDownloadTrackIds(
			SQLiteDatabase database,
			int[] downloadStates,
			DownloadSource[] downloadSources,
			String downloadtrack_trackid_order,
			Integer limit)
	{
		// The order string is passed straight to SQLite as ORDER BY, so it has to name columns of
		// this table, such as trackid.
		Cursor cursor = getDownloadTrackIdsCursor(database, downloadStates, downloadSources, downloadtrack_trackid_order, limit);
		List<Long> trackIds;
		try {
			trackIds = new ArrayList<Long>(cursor.getCount());
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				trackIds.add(cursor.getLong(0));
				cursor.moveToNext();
			}
		}
		finally {
			cursor.close();
		}
		return trackIds;
	}

	/**
	 * Same filter and argument layout as getDownloadTracksCursor, but it selects only TRACKID. Its
	 * cursors cannot be given to loadFrom.
	 */
	private static Cursor getDownloadTrackIdsCursor(
			SQLiteDatabase database,
			int[] downloadStates,
			DownloadSource[] downloadSources,
			String downloadtrack_trackid_order,
			Integer limit)
	{
		// Sanity check
		if (downloadStates.length == 0 || downloadSources.length == 0) {
			throw new IllegalArgumentException();
		}

		// Convert the download states and sources to a set of strings
		String[] sDtDownloadWhereArgs = new String[downloadStates.length + downloadSources.length];
		for (int i = 0; i < downloadStates.length; i++) {
			sDtDownloadWhereArgs[i] = Integer.toString(downloadStates[i]);
		}
		for (int i = 0; i < downloadSources.length; i++) {
			sDtDownloadWhereArgs[downloadStates.length + i] = downloadSources[i].toString();
		}

		// Fetch the local download tracks
		String sWhereClauseStates = SDIDownloadTrack.DOWNLOADSTATE + " IN (" + JSAStringUtil.repeat("?", ", ", downloadStates.length) + ")";
		String sWhereClauseSources = SDIDownloadTrack.DOWNLOAD_SOURCE + " IN (" + JSAStringUtil.repeat("?", ", ", downloadSources.length) + ")";
		String sWhereClause = sWhereClauseStates + " AND " + sWhereClauseSources;

		return database.query(
				SDIDownloadTrack.SDIDOWNLOADTRACK,
				new String[]{SDIDownloadTrack.TRACKID},
				sWhereClause,
				sDtDownloadWhereArgs,
				null,
				null,
				downloadtrack_trackid_order,
				limit != null ? Integer.toString(limit) : null
		);
	}

	/**
	 * The four state counters below differ only in the single state they pass to
	 * getDownloadStateCount. Null or empty input throws before any query runs.
	 */
	public static int getCompleteCount(SQLiteDatabase database, DownloadSource[] downloadSources) {
		if (database == null || downloadSources == null || downloadSources.length == 0) {
			throw new IllegalArgumentException();
		}
		return getDownloadStateCount(database, new int[]{DOWNLOAD_STATUS_COMPLETE}, downloadSources);
	}

	public static int getIncompleteCount(SQLiteDatabase database, DownloadSource[] downloadSources) {
		if (database == null || downloadSources == null || downloadSources.length == 0) {
			throw new IllegalArgumentException();
		}
		return getDownloadStateCount(database, new int[]{DOWNLOAD_STATUS_INCOMPLETE}, downloadSources);
	}

	public static int getInProgressCount(SQLiteDatabase database, DownloadSource[] downloadSources) {
		if (database == null || downloadSources == null || downloadSources.length == 0) {
			throw new IllegalArgumentException();
		}
		return getDownloadStateCount(database, new int[]{DOWNLOAD_STATUS_IN_PROGRESS}, downloadSources);
	}

	public static int getFailureCount(SQLiteDatabase database, DownloadSource[] downloadSources) {
		if (database == null || downloadSources == null || downloadSources.length == 0) {
			throw new IllegalArgumentException();
		}
		return getDownloadStateCount(database, new int[]{DOWNLOAD_STATUS_FAILURE}, downloadSources);
	}

	/**
	 * Counts rows whose state is in downloadStates and whose source is in downloadSources. For
	 * example, states {-1, -2} with both sources count every failed or no-licence row.
	 */
	public static int getDownloadStateCount(SQLiteDatabase database, int[] downloadStates, DownloadSource[] downloadSources) {
		if (database == null || downloadStates == null || downloadSources == null) {
			throw new IllegalArgumentException();
		}
		if (downloadStates.length == 0 || downloadSources.length == 0) {
			throw new IllegalArgumentException();
		}

		// Convert the download states and sources to a set of strings
		String[] sDtDownloadWhereArgs = new String[downloadStates.length + downloadSources.length];
		for (int i = 0; i < downloadStates.length; i++) {
			sDtDownloadWhereArgs[i] = Integer.toString(downloadStates[i]);
		}
		for (int i = 0; i < downloadSources.length; i++) {
			sDtDownloadWhereArgs[downloadStates.length + i] = downloadSources[i].toString();
		}

		// Count the local download tracks
		String sWhereClauseStates = SDIDownloadTrack.DOWNLOADSTATE + " IN (" + JSAStringUtil.repeat("?", ", ", downloadStates.length) + ")";
		String sWhereClauseSources = SDIDownloadTrack.DOWNLOAD_SOURCE + " IN (" + JSAStringUtil.repeat("?", ", ", downloadSources.length) + ")";
		String sWhereClause = sWhereClauseStates + " AND " + sWhereClauseSources;

		// COUNT(*) is read as a long and narrowed to int.
		return (int) DatabaseUtils.longForQuery(database, "SELECT COUNT(*) FROM " + SDIDownloadTrack.SDIDOWNLOADTRACK + " WHERE " + sWhereClause, sDtDownloadWhereArgs);
	}

	/**
	 * Counts every row, whatever its state or source.
	 */
	public static int getCount(SQLiteDatabase database) {
		return (int) DatabaseUtils.longForQuery(database, "SELECT COUNT(*) FROM " + SDIDownloadTrack.SDIDOWNLOADTRACK, null);
	}

	/**
	 * True when any row, in any state including complete, links to the track. -1 is rejected as
	 * the unset track id.
	 */
	public static boolean isTrackInDownloadQueue(SQLiteDatabase database, long lTrackId) {
		if (database == null || lTrackId == -1) {
			throw new IllegalArgumentException();
		}
		return (int) DatabaseUtils.longForQuery(database, "SELECT COUNT(*) FROM " + SDIDownloadTrack.SDIDOWNLOADTRACK + " WHERE " + SDIDownloadTrack.TRACKID + " = ?", new String[]{Long.toString(lTrackId)}) != 0;
	}

	public static boolean isTrackInDownloadQueue(SQLiteDatabase database, long lTrackId, DownloadSource[] downloadSources) {
		if (database == null || lTrackId == -1 || downloadSources == null || downloadSources.length == 0) {
			throw new IllegalArgumentException();
		}

		// The track id goes in slot 0 to match the first placeholder. The source names follow in
		// the order of the IN list.
		String[] downloadSourceArgs = new String[downloadSources.length + 1];
		downloadSourceArgs[0] = Long.toString(lTrackId);
		for (int i = 0; i < downloadSources.length; i++) {
			downloadSourceArgs[i + 1] = downloadSources[i].toString();
		}

		String sWhereClause = SDIDownloadTrack.TRACKID + " = ? AND " + SDIDownloadTrack.DOWNLOAD_SOURCE +
				" IN (" + JSAStringUtil.repeat("?", ", ", downloadSources.length) + ")";

		return (int) DatabaseUtils.longForQuery(
				database, "SELECT COUNT(*) FROM " + SDIDownloadTrack.SDIDOWNLOADTRACK + " WHERE " + sWhereClause, downloadSourceArgs
		) != 0;
	}

	/**
	 * Reinitialise the download track of the given track if it is in failure state
	 */
	public static int restoreFailedDownload(SQLiteDatabase database, long lTrackId) {
		// Only a row that is both in the failure state and linked to lTrackId is reset to
		// incomplete. The return value is SQLite's count of updated rows, 0 when the track was not
		// in the failure state.
		ContentValues contentValues = new ContentValues();
		contentValues.put(DOWNLOADSTATE, DOWNLOAD_STATUS_INCOMPLETE);
		String whereClause = DOWNLOADSTATE + " = ? AND " + TRACKID + " = ?";
		String[] whereArgs = new String[]{Integer.toString(DOWNLOAD_STATUS_FAILURE), Long.toString(lTrackId)};
		return database.update(SDIDownloadTrack.SDIDOWNLOADTRACK, contentValues, whereClause, whereArgs);
	}

	/**
	 * Reinitialise all download tracks in failure state
	 */
	public static int restoreFailedDownloads(SQLiteDatabase database, DownloadSource[] downloadSources) {
		// Null or empty input throws. An empty source list would leave the IN list without
		// placeholders.
		if (database == null || downloadSources == null) {
			throw new IllegalArgumentException();
		}
		if (downloadSources.length == 0) {
			throw new IllegalArgumentException();
		}

		String[] args = new String[downloadSources.length + 1];
		// The failure state is bound first because "downloadstate = ?" comes before the source IN
		// list.
		args[0] = Integer.toString(DOWNLOAD_STATUS_FAILURE);
		for (int i = 0; i < downloadSources.length; i++) {
			args[i + 1] = downloadSources[i].toString();
		}

		String whereClauseStates = DOWNLOADSTATE + " = ?";
		String whereClauseSources = DOWNLOAD_SOURCE + " IN (" + JSAStringUtil.repeat("?", ", ", downloadSources.length) + ")";
		String whereClause = whereClauseStates + " AND " + whereClauseSources;

		ContentValues contentValues = new ContentValues();
		contentValues.put(DOWNLOADSTATE, DOWNLOAD_STATUS_INCOMPLETE);
		return database.update(SDIDownloadTrack.SDIDOWNLOADTRACK, contentValues, whereClause, args);
	}

	public static void createTable(SQLiteDatabase db) {
		// Creates the table by replaying every migration step from version 1 to 36. All four
		// guards in upgradeTable pass, so the create, formatsdiid, version and downloadsource
		// steps run in that order.
		upgradeTable(db, 1, 36);
	}

	/**
	 * Creates only the first set of columns. formatsdiid, version and downloadsource are added
	 * later by upgradeTable, so calling this alone gives a table that loadFrom and insert cannot
	 * fully use.
	 */
	public static void createTableInternal(SQLiteDatabase db) {
		String query = "CREATE TABLE " + SDIDownloadTrack.SDIDOWNLOADTRACK +
				" (" + SDIDownloadTrack.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
				SDIDownloadTrack.TITLE + " TEXT, " +
				SDIDownloadTrack.DOWNLOADSTATE + " INTEGER, " +
				SDIDownloadTrack.DOWNLOADDATE + " INTEGER, " +
				SDIDownloadTrack.TRACKID + " INTEGER, " +
				SDIDownloadTrack.ARTISTS + " TEXT, " +
				SDIDownloadTrack.SHOULDQUEUEINPLAYER + " INTEGER, " +
				SDIDownloadTrack.SDIID + " INTEGER);";
		db.execSQL(query);
	}

	@SuppressWarnings("deprecation")
	public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
		// A step runs when the range from oldVersion to newVersion crosses its boundary. For
		// example, going from 10 to 24 runs only the 10to11 and 23to24 steps, and going from 24 to
		// 30 runs none.
		if (oldVersion <= 2 && newVersion >= 3) {
			upgradeTable_2to3(db, oldVersion, newVersion);
		}

		if (oldVersion <= 3 && newVersion >= 4) {
			upgradeTable_3to4(db, oldVersion, newVersion);
		}

		if (oldVersion <= 10 && newVersion >= 11) {
			upgradeTable_10to11(db, oldVersion, newVersion);
		}

		if (oldVersion <= 23 && newVersion >= 24) {
			upgradeTable_23to24(db, oldVersion, newVersion);
		}
	}

	private static void upgradeTable_2to3(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Creation happens at step 2to3, which is why createTable starts from version 1.
		createTableInternal(db);
	}

	private static void upgradeTable_3to4(SQLiteDatabase db, int oldVersion, int newVersion) {
		// DEFAULT -1 gives existing rows the same unset value as the formatSdiId field's initial
		// value.
		db.execSQL("ALTER TABLE " + SDIDOWNLOADTRACK + " ADD COLUMN " + FORMATSDIID + " INTEGER DEFAULT -1");
	}

	private static void upgradeTable_10to11(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("ALTER TABLE " + SDIDOWNLOADTRACK + " ADD COLUMN " + VERSION + " TEXT");
	}

	/**
	 * Adds the source column and an index on it. It then deletes every row except the lowest rowid
	 * for each trackid; for example, rows 3 and 7 with trackid 5 leave only row 3. The trackid
	 * index is created only after that cleanup.
	 */
	private static void upgradeTable_23to24(SQLiteDatabase db, int oldVersion, int newVersion) {
		// ALTER DownloadTrack Table - DownloadSource
		List<String> daSdiDownloadTrack_DownloadSource = new ArrayList<String>();
		daSdiDownloadTrack_DownloadSource.add(SDIDownloadTrack.DOWNLOAD_SOURCE);
		daSdiDownloadTrack_DownloadSource.add("TEXT");
		daSdiDownloadTrack_DownloadSource.add("NOT NULL");
		daSdiDownloadTrack_DownloadSource.add("DEFAULT '" + DownloadSource.USER_DOWNLOAD.toString() + "'");
		// SQLite needs a non-null default to add a NOT NULL column to a table that already has
		// rows. With the default, existing rows become USER_DOWNLOAD.
		db.execSQL("ALTER TABLE " + SDIDOWNLOADTRACK + " ADD COLUMN " + JSAArrayUtil.join(daSdiDownloadTrack_DownloadSource, " ") + ";");

		// ADD Index for DownloadSource
		db.execSQL(JSADbBase.buildCreateIndexSQL(SDIDOWNLOADTRACK, false, true, new String[]{DOWNLOAD_SOURCE}));

		// DELETE Download tracks with duplicate trackids
		db.execSQL("DELETE FROM "+ SDIDOWNLOADTRACK + " WHERE _ROWID_ NOT IN (SELECT MIN(_ROWID_) FROM " + SDIDOWNLOADTRACK + " GROUP BY " + SDIDownloadTrack.TRACKID + ")");

		// ADD Index for TrackId
		db.execSQL(JSADbBase.buildCreateIndexSQL(SDIDOWNLOADTRACK, false, true, new String[]{SDIDownloadTrack.TRACKID}));
	}

	/**
	 * Constants are stored by name in the downloadsource column and read back with valueOf, so
	 * renaming or removing one breaks rows already stored.
	 */
	public static enum DownloadSource {
		USER_DOWNLOAD,
		AUTO_UPGRADE
	}
	
}
