package uk.co.braratra.android.library.eo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSADeviceUtil;
import nz.co.meldavia.android.util.JSAObjectUtil;

import uk.co.braratra.android.library.playlist.SDIDataPlaylistTrackCursor;
import uk.co.braratra.android.library.playlist.SDIPlaylistTrackBipolarValues;
import uk.co.braratra.commons.model.object.playlist.SCMPlaylistTrack;
import uk.co.braratra.commons.model.proxy.playlist.SCMPlaylistTrackBipolarProxy;

/**
 * SDI persistence object for a playlist track, stored locally in a playlist.
 */
public final class SDIPlaylistTrack implements Parcelable {

    /** Constants. */
    private static final boolean DEBUG = false;

    /** Table name for this object in SQlite database. */
    public static final String SDIPLAYLISTTRACK = "sdiplaylisttrack";

    /** Column name for the playlist ID. */
    public static final String COLUMN_PLAYLIST_ID = "playlistid";

    /** Column name for the SDI ID of the track that appears in this playlist. */
    public static final String COLUMN_TRACK_SDI_ID = "tracksdiid";

    /** Column name for the track type of the track that appears in this playlist. */
    public static final String COLUMN_TRACK_TYPE = "tracktype";

    public static final String COLUMN_SYNC_SOURCE = "sdiplaylisttrack_sync_source";

    /**
     * Column name for the external ID of a track that has been synced from another service. Null for a track not added
     * through sync.
     */
    public static final String COLUMN_SYNC_EXTERNAL_ID = "sdiplaylisttrack_sync_external_id";

    /**
     * Column name for the external ID of a playlist that a track has been synced from.
     */
    public static final String COLUMN_SYNC_PLAYLIST_EXTERNAL_ID = "sdiplaylisttrack_sync_playlist_external_id";

    /** Column name for cached track info of a synced track. */
    public static final String COLUMN_SYNC_CACHED_TRACK_INFO = "sdiplaylisttrack_cached_track_info";

    /**
     * Column name for the "table-alias" track type in playlist tracks.
     * Use this instead of tracktype when reading the playlist track's type from joined queries.
     */
    public static final String AS_COLUMN_TRACK_TYPE = "sdiplaylisttrack_track_type";

    /** Column name for the ID of the playlist track (i.e. pointer to a single track existing within a playlist). */
    public static final String COLUMN_ID = BaseColumns._ID;

    /** Column name for the position the track appears at in a playlist. */
    public static final String COLUMN_POSITION = "position";

    /** Object properties. */
    private long mDatabaseId;
    private long mPlaylistDatabaseId;
    private Long mTrackSdiId;
    private int mTrackType;
    private int mPosition;
    private String mSyncSource;
    private String mSyncExternalId;
    private String mSyncPlaylistExternalId;
    private SDIPlaylistTrackBipolarValues mSyncCachedTrackInfo;

    /**
     * Create a new playlist track object from a local track, to be inserted into the playlist.
     * @param context A valid context.
     * @param localTrack The local version of the track.
     * @param playlistDatabaseId The database ID of the playlist.
     * @param position The position to insert the track at.
     */
    public SDIPlaylistTrack(Context context, SDITrack localTrack, long playlistDatabaseId, int position) {
        mPlaylistDatabaseId = playlistDatabaseId;
        mTrackType = localTrack.getTrackType();
        mTrackSdiId = localTrack.getTrackSdiId();
        mPosition = position;
        mSyncSource = null;
        mSyncExternalId = null;
        mSyncPlaylistExternalId = null;
        mSyncCachedTrackInfo = null;
    }

    /**
     * Create a new playlist track object, to be inserted into the playlist.
     * @param playlistTrack The bipolar version of the object.
     * @param playlistDatabaseId The database ID of the playlist.
     * @param position The position to insert the track at.
     */
    public SDIPlaylistTrack(Context context, SCMPlaylistTrack playlistTrack, long playlistDatabaseId, int position) {
        SCMPlaylistTrackBipolarProxy bipolar = new SCMPlaylistTrackBipolarProxy(playlistTrack);
        mPlaylistDatabaseId = playlistDatabaseId;
        // Track type 0 marks a cloud track and 1 marks a device track, matching the tracktype
        // comparisons in the queries below.
        mTrackType = bipolar.isCloudTrack() ? 0 : 1;
        // Cloud tracks use the SDI ID. A device track is only resolved to its media store ID when
        // it came from this same device. A track from another device gets a null ID, so it will
        // not match any sditrack row.
        mTrackSdiId = bipolar.isCloudTrack() ? Long.valueOf(bipolar.getSdiId()) : JSAObjectUtil.equals(bipolar.getDeviceId(), JSADeviceUtil.getDeviceId(context)) ? Long.valueOf(bipolar.getMediaStoreId()) : null;
        mPosition = position;
        mSyncSource = playlistTrack.getSource();
        mSyncExternalId = playlistTrack.getExternalId();
        mSyncPlaylistExternalId = playlistTrack.getPlaylistExternalId();
        // The bipolar values are kept so the track can still be described when the local track
        // lookup finds nothing.
        mSyncCachedTrackInfo = new SDIPlaylistTrackBipolarValues(playlistTrack);
    }

    /**
     * Get the ID of this object. This is the ID of the object used internally within SQLite - it's not an SDI ID.
     * @return The internal ID of the object.
     */
    public long getId() {
        return mDatabaseId;
    }

    /**
     * Set the ID of this object. This is the ID of the object used internally within SQLite - it's not an SDI ID
     * @param id The internal ID of the object.
     */
    public void setId(long id) {
        mDatabaseId = id;
    }

    /**
     * @return The SDI ID of this track.
     */
    public Long getTrackSdiId() {
        return mTrackSdiId;
    }

    /**
     * Set the SDI ID of the track.
     */
    public void setTrackSdiId(Long trackSdiId) {
        this.mTrackSdiId = trackSdiId;
    }

    /**
     * @return The type of this track.
     */
    public int getTrackType() {
        return mTrackType;
    }

    /**
     * Set the type of this track.
     */
    public void setTrackType(int trackType) {
        this.mTrackType = trackType;
    }

    /**
     * @return The position of the track in a playlist.
     */
    public int getPosition() {
        return mPosition;
    }

    /**
     * Set the position of the track in a playlist.
     * @param position The position of the track in a playlist.
     */
    public void setPosition(int position) {
        this.mPosition = position;
    }

    /**
     * @return The ID of the playlist the track is in.
     */
    public long getPlaylistId() {
        return mPlaylistDatabaseId;
    }

    /**
     * Set the ID of the playlist this track should belong to.
     * @param playlistId The ID of the playlist this track should belong to.
     */
    public void setPlaylistId(long playlistId) {
        this.mPlaylistDatabaseId = playlistId;
    }

    public String getSyncSource() {
        return mSyncSource;
    }

    public void setSyncSource(String syncSource) {
        mSyncSource = syncSource;
    }

    /**
     * @return The external ID from the sync source.
     */
    public String getSyncExternalId() {
        return mSyncExternalId;
    }

    /**
     * Set the external ID from the sync source.
     * @param syncExternalId The external ID from the sync source.
     */
    public void setSyncExternalId(String syncExternalId) {
        mSyncExternalId = syncExternalId;
    }

    /**
     * @return The external ID of the playlist from the sync source.
     */
    public String getSyncPlaylistExternalId() {
        return mSyncPlaylistExternalId;
    }

    /**
     * Set the external ID of the playlist from the sync source.
     */
    public void setSyncPlaylistExternalId(String syncPlaylistExternalId) {
        mSyncPlaylistExternalId = syncPlaylistExternalId;
    }

    /**
     * Get the track IDs of all tracks in the specified playlist, ordered by position.
     */
    public static List<Long> getPlaylistTrackTrackIds(SQLiteDatabase database, long playlistId) {
        Cursor cursor = getPlaylistTrackTrackIdsCursor(database, playlistId);
        List<Long> trackIds = new ArrayList<Long>();
        try {
            // On an empty cursor moveToFirst leaves it after the last row, so the loop does not
            // run and an empty list is returned.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // Column 0 is sditrack._id, the local track row ID, not the SDI ID.
                trackIds.add(cursor.getLong(0));
                cursor.moveToNext();
            }
        } finally {
            cursor.close();
        }
        return trackIds;
    }

    /**
     * Get a cursor which will contain all track IDs belonging to the specified playlist.
     * @param database  Database.
     * @param playlistId    The ID of the playlist we are getting tracks for.
     * @return A cursor where each track has a column "_id".
     */
    public static Cursor getPlaylistTrackTrackIdsCursor(
            SQLiteDatabase database,
            long playlistId) {
        return database.rawQuery(
                "SELECT sditrack._id " +
                        "FROM " + SDIPlaylistTrack.SDIPLAYLISTTRACK + " " +
                        "INNER JOIN sditrack " +
                        "ON sditrack.sdiid = " + SDIPlaylistTrack.SDIPLAYLISTTRACK + "." + SDIPlaylistTrack.COLUMN_TRACK_SDI_ID + " " +
                        "AND sditrack.tracktype = " + SDIPlaylistTrack.SDIPLAYLISTTRACK + "." + SDIPlaylistTrack.COLUMN_TRACK_TYPE + " " +
                        "WHERE " + COLUMN_PLAYLIST_ID + " = ? " +
                        "ORDER BY " + SDIPlaylistTrack.SDIPLAYLISTTRACK + "." + SDIPlaylistTrack.COLUMN_POSITION,
                new String[] { String.valueOf(playlistId) });
    }

    /**
     * Get a cursor to the tracks in a playlist, which should be ready for use in a playlist view, with associated
     * album and artist.
     * @param context A valid context.
     * @param database  Database.
     * @param playlistId    The ID of the playlist we are querying for.
     * @param includeLooseCloudTracks    If false, only tracks with track type 0 are included.
     * @param cachedTracksOnly   If true, cloud tracks must be cached.
     * @return A cursor which should be ready for use in a playlist view.
     */
    public static SDIDataPlaylistTrackCursor getAllPlaylistTracksCursor(
            Context context,
            SQLiteDatabase database,
            long playlistId,
            boolean includeLooseCloudTracks,
            boolean cachedTracksOnly) {

        // Create the query.
        StringBuilder query = new StringBuilder();
        query.append("SELECT ");
        query.append(SDIPlaylistTrack.SDIPLAYLISTTRACK + ".*, ");
        // The playlist's own track type is aliased because sditrack.tracktype is also selected,
        // and the two column names would otherwise clash in the cursor.
        query.append(SDIPlaylistTrack.SDIPLAYLISTTRACK + "." + SDIPlaylistTrack.COLUMN_TRACK_TYPE + " AS " + SDIPlaylistTrack.AS_COLUMN_TRACK_TYPE + ", ");
        query.append("sditrack._id AS sditrack_id, ");
        query.append("sditrack.sdiid AS sditrack_sdiid, ");
        query.append("sditrack.title AS sditrack_title, ");
        query.append("sditrack.version AS sditrack_version, ");
        query.append("sditrack.track_media_type, ");
        query.append("sditrack.shareurl, ");
        query.append("sditrack.tracknumber, ");
        query.append("sditrack.sditrack_cachestate, ");
        query.append("sditrack.tracktype, ");
        query.append("sditrack.duration, ");
        query.append("sditrack.streamable, ");
        query.append("sdiartist._id AS sdiartist_id, ");
        query.append("sdiartist.sdiid AS sdiartist_sdiid, ");
        query.append("sdiartist.name AS sdiartist_name, ");
        query.append("sdirelease._id AS sdirelease_id, ");
        query.append("sdirelease.sdiid AS sdirelease_sdiid, ");
        query.append("sdirelease.title AS sdirelease_title, ");
        query.append("sdirelease.version AS sdirelease_version, ");
        query.append("sdirelease.releaseddate, ");
        query.append("sdirelease.image, ");
        query.append("sdirelease.url, ");
        query.append("sdirelease.sdirelease_available ");
        query.append("FROM " + SDIPlaylistTrack.SDIPLAYLISTTRACK + " ");
        // Outer joins keep playlist rows that have no matching sditrack, such as unresolved synced
        // tracks; their track columns read as null. Both the SDI ID and the type must match,
        // because cloud IDs and media store IDs can share the same number.
        query.append("LEFT OUTER JOIN sditrack ON sditrack.sdiid = " + SDIPlaylistTrack.SDIPLAYLISTTRACK + "." + SDIPlaylistTrack.COLUMN_TRACK_SDI_ID + " AND sditrack.tracktype = " + SDIPlaylistTrack.SDIPLAYLISTTRACK + "." + SDIPlaylistTrack.COLUMN_TRACK_TYPE + " ");
        // A track with several artists produces one row per artist, so a playlist entry can appear
        // more than once in this cursor.
        query.append("LEFT OUTER JOIN sditrackartist ON sditrackartist.trackid = sditrack._id ");
        query.append("LEFT OUTER JOIN sdiartist ON sdiartist._id = sditrackartist.artistid ");
        query.append("LEFT JOIN sdirelease ON sdirelease._id = sditrack.releaseid ");

        query.append("WHERE " + SDIPlaylistTrack.COLUMN_PLAYLIST_ID + " = ? ");

        if (!includeLooseCloudTracks) {
            // Only cloud tracks (type 0) are kept, which also drops device tracks.
            query.append("AND " + SDIPlaylistTrack.SDIPLAYLISTTRACK + "." + SDIPlaylistTrack.COLUMN_TRACK_TYPE + " = 0 ");
        }

        if (cachedTracksOnly) {
            // Device tracks (type 1) always pass, while cloud tracks pass only when cached. Rows
            // with no joined sditrack fail both tests and are dropped.
            query.append("AND ( sditrack.tracktype = 1 OR sditrack.sditrack_cachestate IN ('" + SDITrack.CacheState.STREAM_TRACK_CACHED.toString() + "', '" + SDITrack.CacheState.DOWNLOAD_TRACK_CACHED.toString() + "') ) ");
        }

        query.append("ORDER BY " + SDIPlaylistTrack.COLUMN_POSITION);
        String[] args = new String[] { String.valueOf(playlistId) };

        return new SDIDataPlaylistTrackCursor(context, database.rawQuery(query.toString(), args));
    }

    /**
     * Move a playlist track within the order.
     *
     * @param context A valid context
     * @param database Database in which the playlist is contained.
     * @param playlistId The ID of the playlist in which the movement is taking place.
     * @param currentPosition The current position of the playlist track.
     * @param newPosition The position to move the track to.
     * @return True if the move was successful, false if not.
     */
    public static boolean movePlaylistTrack(
            Context context,
            SQLiteDatabase database,
            long playlistId,
            int currentPosition,
            int newPosition) {

        // Make sure there's something to move.
        if (currentPosition == newPosition) {
            // Returning false here means nothing was moved. The method returns true for any other
            // pair, even if no row needed updating.
            return false;
        }

        // Setup flags which will control the updates.
        List<JSATuple<Long, Integer>> updates = new ArrayList<JSATuple<Long, Integer>>();
        int lowerBound = Math.min(currentPosition, newPosition);
        int upperBound = Math.max(currentPosition, newPosition);
        boolean movingDown = (currentPosition < newPosition);

        // Perform the reordering within a transaction.
        database.beginTransaction();
        try {

            // Get all tracks for the playlist.
            Cursor cursor = database.query(
                    SDIPLAYLISTTRACK,
                    new String[] { COLUMN_ID, COLUMN_POSITION },
                    COLUMN_PLAYLIST_ID + " = ?",
                    new String[] { String.valueOf(playlistId) },
                    null, null, COLUMN_POSITION);
            try {

                // Set the new position for each track.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {

                    // Adjust the position if necessary
                    int adjustedPosition = cursor.getPosition();
                    // Rows are renumbered from the cursor index, not the stored position, so the
                    // stored positions are assumed to be contiguous from 0 in cursor order.
                    // Example: moving 1 to 4 gives 1 becoming 4, rows 2, 3 and 4 becoming 1, 2 and
                    // 3, and rows outside 1..4 left where they are.
                    if (adjustedPosition >= lowerBound && adjustedPosition <= upperBound) {
                        if (adjustedPosition == currentPosition) {
                            adjustedPosition = newPosition;
                        } else if (movingDown) {
                            adjustedPosition -= 1;
                        } else {
                            adjustedPosition += 1;
                        }
                    }

                    // Flag as outdated if the position is wrong.
                    if (adjustedPosition != cursor.getInt(cursor.getColumnIndex(COLUMN_POSITION))) {
                        long playlistTrackId = cursor.getLong(cursor.getColumnIndex(COLUMN_ID));
                        updates.add(new JSATuple<Long, Integer>(playlistTrackId, adjustedPosition));
                    }

                    cursor.moveToNext();
                }

            } finally {
                cursor.close();
            }

            // Apply all updates.
            for (JSATuple<Long, Integer> update : updates) {
                // Updates are collected first and applied only after the cursor is closed, so the
                // query is never read while its own rows are being changed.
                ContentValues values = new ContentValues();
                values.put(COLUMN_POSITION, update.getB());
                database.update(
                        SDIPLAYLISTTRACK,
                        values,
                        COLUMN_ID + " = ?",
                        new String[] { Long.toString(update.getA()) });
            }

            // Commit the transaction.
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

        return true;
    }

    /**
     * Insert this object into the relevant database.
     * @param database Database to insert the object into.
     * @return Sqlite ID of the inserted object.
     */
    public long insert(SQLiteDatabase database) {

        // Populate values.
        ContentValues values = new ContentValues();
        values.put(COLUMN_PLAYLIST_ID, mPlaylistDatabaseId);
        values.put(COLUMN_TRACK_SDI_ID, mTrackSdiId);
        values.put(COLUMN_POSITION, mPosition);
        values.put(COLUMN_TRACK_TYPE, mTrackType);
        values.put(COLUMN_SYNC_SOURCE, mSyncSource);
        values.put(COLUMN_SYNC_EXTERNAL_ID, mSyncExternalId);
        values.put(COLUMN_SYNC_PLAYLIST_EXTERNAL_ID, mSyncPlaylistExternalId);
        // A null cache is stored as a SQL NULL rather than as an encoded empty value.
        values.put(COLUMN_SYNC_CACHED_TRACK_INFO, mSyncCachedTrackInfo != null ? SDIPlaylistTrackBipolarValues.encodeNoException(mSyncCachedTrackInfo) : null);

        // Insert the playlist track into the correct table.
        mDatabaseId = database.insert(SDIPLAYLISTTRACK, COLUMN_TRACK_SDI_ID, values);
        return mDatabaseId;
    }

    /**
     * Update this object in the specified database.
     * @param database Database to update the object in.
     */
    public void update(SQLiteDatabase database) {

        // Populate the conent values
        ContentValues values = new ContentValues();
        values.put(COLUMN_PLAYLIST_ID, mPlaylistDatabaseId);
        values.put(COLUMN_TRACK_SDI_ID, mTrackSdiId);
        values.put(COLUMN_POSITION, mPosition);
        values.put(COLUMN_TRACK_TYPE, mTrackType);
        values.put(COLUMN_SYNC_SOURCE, mSyncSource);
        values.put(COLUMN_SYNC_EXTERNAL_ID, mSyncExternalId);
        values.put(COLUMN_SYNC_PLAYLIST_EXTERNAL_ID, mSyncPlaylistExternalId);
        values.put(COLUMN_SYNC_CACHED_TRACK_INFO, mSyncCachedTrackInfo != null ? SDIPlaylistTrackBipolarValues.encodeNoException(mSyncCachedTrackInfo) : null);

        // Update the row.
        database.update(SDIPLAYLISTTRACK, values, "_id=?", new String[] { String.valueOf(mDatabaseId) });
    }

    /**
     * Delete tracks from the playlist.
     * This will also delete sync cached tracks!
     */
    public static int deletePlaylistTracks(long localPlaylistId, SQLiteDatabase database) {
        // Removes every entry of the playlist, synced entries included. The return value is the
        // number of rows deleted.
        return database.delete(
                SDIPlaylistTrack.SDIPLAYLISTTRACK,
                COLUMN_PLAYLIST_ID + "=?",
                new String[] { String.valueOf(localPlaylistId) });
    }

    /**
     * @see #deletePlaylistTrack(android.database.sqlite.SQLiteDatabase, long)
     */
    @Deprecated
    public static int deletePlaylistTrack(SQLiteDatabase database, long playlistId, long trackSdiId, int trackType) {
        String whereClause =
                SDIPlaylistTrack.COLUMN_PLAYLIST_ID + " = ? AND " +
                        SDIPlaylistTrack.COLUMN_TRACK_SDI_ID + " = ? AND " +
                        SDIPlaylistTrack.COLUMN_TRACK_TYPE + " = ?";

        // All entries of that track in the playlist are removed, including repeated entries at
        // different positions.
        return database.delete(
                SDIPlaylistTrack.SDIPLAYLISTTRACK,
                whereClause,
                new String[] { String.valueOf(playlistId), String.valueOf(trackSdiId), String.valueOf(trackType)});
    }

    /**
     * Delete a specific playlist track.
     * @param database SQLite database to do the delete on.
     * @param playlistTrackId The ID of the track instance within a playlist.
     * @return bool if deleted.
     */
    public static boolean deletePlaylistTrack(SQLiteDatabase database, long playlistTrackId) {
        String whereClause = SDIPlaylistTrack.COLUMN_ID + " = ?";
        String[] whereArgs = new String[] { Long.toString(playlistTrackId) };
        // Deleting by primary key removes at most one row, so a false result means no row had this
        // ID.
        return database.delete(SDIPLAYLISTTRACK, whereClause, whereArgs) == 1;
    }

    /**
     * Update a local playlist track's external ID and external ID of its playlist.
     *
     * @param database Database to update the playlist track in.
     * @param playlistTrackId The ID of the local playlist track to update.
     * @param playlistExternalId The playlist external ID.
     * @param trackExternalId The playlist track external ID.
     * @return Number of rows updated.
     */
    public static int updatePlaylistTrackExternalIds(SQLiteDatabase database, long playlistTrackId, String playlistExternalId, String trackExternalId) {
        ContentValues values = new ContentValues();
        values.put(SDIPlaylistTrack.COLUMN_SYNC_PLAYLIST_EXTERNAL_ID, playlistExternalId);
        values.put(SDIPlaylistTrack.COLUMN_SYNC_EXTERNAL_ID, trackExternalId);
        String whereClause = SDIPlaylistTrack.COLUMN_ID + " = ?";
        String[] whereArgs = new String[] { Long.toString(playlistTrackId) };
        return database.update(SDIPlaylistTrack.SDIPLAYLISTTRACK, values, whereClause, whereArgs);
    }

    /**
     * Create the table, up to most recent version.
     * @param database Database to create the table.
     */
    public static void createTable(SQLiteDatabase database) {
        createTableRaw(database);
        // Builds the base schema and then runs every upgrade step, so a fresh install ends up with
        // the same columns as an upgraded one.
        upgradeTable(database, 1, 36);
    }

    /**
     * Creates the initial table structure.
     * You should always upgrade directly after using this method.
     * @param database
     */
    private static void createTableRaw(SQLiteDatabase database) {
        String sqlUpdate =
                "CREATE TABLE IF NOT EXISTS " +
                        SDIPlaylistTrack.SDIPLAYLISTTRACK + " (" +
                        COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        SDIPlaylistTrack.COLUMN_PLAYLIST_ID + " INTEGER, " +
                        SDIPlaylistTrack.COLUMN_TRACK_SDI_ID + " INTEGER, " +
                        SDIPlaylistTrack.COLUMN_TRACK_TYPE + " INTEGER, " +
                        SDIPlaylistTrack.COLUMN_POSITION + " INTEGER" + " " +
                        ");";
        database.execSQL(sqlUpdate);
    }

    /**
     * Update the table, up to specified version.
     * @param database Database to update the table in.
     */
    public static void upgradeTable(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Each step runs when its starting version falls within the range, so any old version
        // applies every later step in order. Steps that add columns must run in ascending order.
        if (oldVersion <= 5 && newVersion >= 6) {
            upgradeTable_5to6(database, oldVersion, newVersion);
        }

        if (oldVersion <= 6 && newVersion >= 7) {
            upgradeTable_6to7(database, oldVersion, newVersion);
        }

        if (oldVersion <= 8 && newVersion >= 9) {
            upgradeTable_8to9(database, oldVersion, newVersion);
        }

        if (oldVersion <= 10 && newVersion >= 11) {
            upgradeTable_10to11(database, oldVersion, newVersion);
        }

        if (oldVersion <= 28 && newVersion >= 29) {
            upgradeTable_28to29(database, oldVersion, newVersion);
        }

        if (oldVersion <= 29 && newVersion >= 30) {
            upgradeTable_29to30(database, oldVersion, newVersion);
        }
    }

    /**
     * Upgrade table from 5 to 6
     */
    private static void upgradeTable_5to6(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Drop the old table and recreate.
        String destroyTable = "DROP TABLE IF EXISTS " + SDIPLAYLISTTRACK;
        // Every existing playlist entry is discarded at this step.
        database.execSQL(destroyTable);

        // Create the initial table structure.
        createTableRaw(database);
    }

    private static void upgradeTable_6to7(SQLiteDatabase database, int oldVersion, int newVersion) {
        // No upgrade necessary.
    }

    private static void upgradeTable_8to9(SQLiteDatabase database, int oldVersion, int newVersion) {
        // No upgrade necessary.
    }

    private static void upgradeTable_10to11(SQLiteDatabase database, int oldVersion, int newVersion) {
        // No upgrade necessary.
    }

    /**
     * Upgrade playlist sync properties.
     */
    private static void upgradeTable_28to29(SQLiteDatabase database, int oldVersion, int newVersion) {
        // The ALTER statements are not guarded, so running this step twice fails because the
        // column already exists.
        database.execSQL("ALTER TABLE " + SDIPLAYLISTTRACK + " ADD COLUMN " + COLUMN_SYNC_EXTERNAL_ID + " TEXT");
        database.execSQL("ALTER TABLE " + SDIPLAYLISTTRACK + " ADD COLUMN " + COLUMN_SYNC_PLAYLIST_EXTERNAL_ID + " TEXT");
    }

    /**
     * Upgrade playlist sync properties.
     */
    private static void upgradeTable_29to30(SQLiteDatabase database, int oldVersion, int newVersion) {
        // The sync source and cached info columns are added here, and the sync ID columns in the
        // earlier step. Readers must tolerate them all being null for rows created before these
        // steps.
        database.execSQL("ALTER TABLE " + SDIPLAYLISTTRACK + " ADD COLUMN " + COLUMN_SYNC_SOURCE + " TEXT");
        database.execSQL("ALTER TABLE " + SDIPLAYLISTTRACK + " ADD COLUMN " + COLUMN_SYNC_CACHED_TRACK_INFO + " TEXT");
    }

    /** Parcelable implementation. */
    @Override
    public int describeContents() {
        return 0;
    }

    /** Parcelable implementation. */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The read order in the Parcel constructor must match this write order exactly.
        dest.writeLong(mDatabaseId);
        dest.writeLong(mPlaylistDatabaseId);
        // writeValue is used because the ID may be null, which writeLong cannot carry.
        dest.writeValue(mTrackSdiId);
        dest.writeInt(mTrackType);
        dest.writeInt(mPosition);
        dest.writeString(mSyncSource);
        dest.writeString(mSyncExternalId);
        dest.writeString(mSyncPlaylistExternalId);
        dest.writeParcelable(mSyncCachedTrackInfo, flags);
    }

    /** Parcelable implementation. */
    protected SDIPlaylistTrack(Parcel in) {
        mDatabaseId = in.readLong();
        mPlaylistDatabaseId = in.readLong();
        // The class loader of Long is passed so a boxed or null value reads back the same way it
        // was written.
        mTrackSdiId = (Long) in.readValue(Long.class.getClassLoader());
        mTrackType = in.readInt();
        mPosition = in.readInt();
        mSyncSource = in.readString();
        mSyncExternalId = in.readString();
        mSyncPlaylistExternalId = in.readString();
        mSyncCachedTrackInfo = in.readParcelable(SDIPlaylistTrackBipolarValues.class.getClassLoader());
    }

    /** Parcelable implementation. */
    public static final Parcelable.Creator<SDIPlaylistTrack> CREATOR = new Parcelable.Creator<SDIPlaylistTrack>() {
        @Override
        public SDIPlaylistTrack createFromParcel(Parcel source) {
            return new SDIPlaylistTrack(source);
        }

        @Override
        public SDIPlaylistTrack[] newArray(int size) {
            return new SDIPlaylistTrack[size];
        }
    };
}
