/*
 * Maps one row of the sdiplaylist SQLite table to a mutable object and holds the static queries,
 * writes and schema steps for that table. An instance can be built from a new name, an API
 * playlist model, a row cursor or a data playlist. insert and update then write its fields back as
 * ContentValues. Most read queries limit rows to the signed-in user's email from the application
 * model, also admitting unowned rows, and return null when no email is known. Each static update
 * helper reloads a row by id, changes one field and writes the row back inside a single
 * transaction. createTable builds a minimal table and then replays the upgrade steps, so new and
 * upgraded databases end with the same columns.
 */
package uk.co.braratra.android.library.eo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;

import nz.co.meldavia.android.util.JSACalendarUtil;
import nz.co.meldavia.android.util.JSALogUtil;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.SDIConstants;
import uk.co.braratra.android.library.playlist.SDIDataPlaylist;
import uk.co.braratra.android.library.playlist.SDIDataPlaylistCursor;
import uk.co.braratra.commons.model.object.playlist.SCMPlaylist;

/**
 * Class encapsulating all data stored against a playlist in the database.
 */
public final class SDIPlaylist implements Serializable {

    private static final long serialVersionUID = -5357392102534972994L;

    public static final String SDIPLAYLIST = "sdiplaylist";
    /**
     * Android cursor adapters expect a row id column named _id; update, delete and
     * getPlaylistCursor all match rows on it.
     */
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_NAME = "name";
    /**
     * Owner email column; update never writes it, so only insert and the two ownership helpers set
     * it.
     */
    public static final String COLUMN_USER_EMAIL = "user";
    public static final String COLUMN_USER_ID = "sdiplaylist_user_id";
    public static final String COLUMN_SYNC_EXTERNAL_ID = "sdiplaylist_sync_external_id";
    public static final String COLUMN_VISIBILITY = "sdiplaylist_visibility";
    public static final String COLUMN_LAST_MODIFIED_TIMESTAMP = "sdiplaylist_last_modified_timestamp";
    public static final String COLUMN_DELETED = "sdiplaylist_deleted";
    public static final String COLUMN_TRACK_COUNT = "sdiplaylist_track_count";

    /**
     * Row id; stays 0 until insert, setId or a load sets it. update uses it as its WHERE key.
     */
    private long mId;
    private String mName = "";
    /**
     * When null, insert stores the application's current user email instead.
     */
    private String mUserEmail;
    private Long mUserId;
    private String mSyncExternalId;
    /**
     * insert and update also store a null visibility as PRIVATE.
     */
    private SCMPlaylist.PlaylistVisibility mVisibility = SCMPlaylist.PlaylistVisibility.PRIVATE;
    /**
     * Written as text through JSACalendarUtil.encodeCalendar.
     */
    private Calendar mLastModifiedTimestamp;
    private boolean mDeleted = false;
    private int mTrackCount;

    /**
     * Builds an in-memory playlist with a fixed id from SDIConstants rather than a database row
     * id. User email, user id and timestamp stay null, visibility stays PRIVATE, and the track
     * count is 0.
     */
    private SDIPlaylist(int localId, String name) {
        mId = localId;
        mName = name;
    }

    /**
     * Creates an unsaved playlist: mId stays 0 until insert, and the timestamp is the moment of
     * construction. The user id may be null, while name and email are checked.
     */
    public SDIPlaylist(String name, String userEmail, Long userId) {
        if (name == null) throw new NullPointerException("name cannot be null");
        if (userEmail == null) throw new NullPointerException("user email cannot be null");
        mName = name;
        mUserEmail = userEmail;
        mUserId = userId;
        mSyncExternalId = null;
        mVisibility = SCMPlaylist.PlaylistVisibility.PRIVATE;
        mLastModifiedTimestamp = Calendar.getInstance();
        mDeleted = false;
        mTrackCount = 0;
    }

    /**
     * Constructor using a model playlist from an API.
     *
     * @param p The model playlist (API model).
     */
    public SDIPlaylist(SCMPlaylist<?> p, String userEmail, Long userId) {

        if (p == null) throw new NullPointerException("playlist cannot be null");
        if (userEmail == null) throw new NullPointerException("user email cannot be null");

        // Copies the API fields but leaves mId at 0, so the playlist must be inserted or given an
        // id before update can find its row; deleted always starts false whatever the API holds.
        mName = p.getName();
        mUserEmail = userEmail;
        mUserId = userId;
        mSyncExternalId = p.getExternalId();
        mVisibility = p.getVisibility();
        mLastModifiedTimestamp = p.getLastModifiedTimestamp();
        mDeleted = false;
        mTrackCount = p.getTrackCount();
    }

    /**
     * Constructor using a database cursor.
     *
     * @param cursor The database cursor.
     */
    public SDIPlaylist(SDIDataPlaylistCursor cursor) {
        if (cursor == null) {
            throw new NullPointerException("cursor cannot be null");
        }

        // Reads only the cursor's current row, so the caller must position the cursor first.
        mId = cursor.getDatabaseId();
        mName = cursor.getName();
        mUserEmail = cursor.getUserEmail();
        mUserId = cursor.getUserId();
        mSyncExternalId = cursor.getExternalId();
        mVisibility = cursor.getVisibility();
        mLastModifiedTimestamp = cursor.getLastModifiedTimestamp();
        mDeleted = cursor.isDeleted();
        mTrackCount = cursor.getTrackCount();
    }

    /**
     * Constructor using a {@link uk.co.braratra.android.library.playlist.SDIDataPlaylist} object.
     *
     * @param p The data playlist.
     */
    public SDIPlaylist(SDIDataPlaylist p) {
        if (p == null) {
            throw new NullPointerException("p cannot be null");
        }

        mId = p.getDatabaseId();
        mName = p.getName();
        mUserEmail = p.getUserEmail();
        mUserId = p.getUserId();
        mSyncExternalId = p.getExternalId();
        mVisibility = p.getVisibility();
        mLastModifiedTimestamp = p.getLastModifiedTimestamp();
        mDeleted = p.isDeleted();
        mTrackCount = p.getTrackCount();
    }

    /**
     * Returns the playlist database ID, useful to locate the playlist in the application database.
     *
     * @return The playlist database id.
     */
    public long getId() {
        return mId;
    }

    /**
     * Set the database ID of this playlist.
     *
     * @param id The playlist database id.
     */
    public void setId(long id) {
        // Changing the id retargets which row a later update writes.
        mId = id;
    }

    /**
     * Returns the playlist name.
     *
     * @return The playlist name.
     */
    public String getName() {
        return mName;
    }

    /**
     * Sets the playlist name.
     *
     * @param name The playlist name.
     */
    public void setName(String name) {
        mName = name;
    }

    @Deprecated
    public String getUserEmail() {
        return mUserEmail;
    }

    public void setUserEmail(String userEmail) {
        mUserEmail = userEmail;
    }

    public Long getUserId() {
        return mUserId;
    }

    public void setUserId(Long userId) {
        mUserId = userId;
    }

    public String getSyncExternalId() {
        return mSyncExternalId;
    }

    public void setSyncExternalId(String syncExternalId) {
        mSyncExternalId = syncExternalId;
    }

    public SCMPlaylist.PlaylistVisibility getVisibility() {
        return mVisibility;
    }

    public void setVisibility(SCMPlaylist.PlaylistVisibility visibility) {
        mVisibility = visibility;
    }

    public Calendar getLastModifiedTimestamp() {
        return mLastModifiedTimestamp;
    }

    public void setLastModifiedTimestamp(Calendar lastModifiedTimestamp) {
        mLastModifiedTimestamp = lastModifiedTimestamp;
    }

    public boolean isDeleted() {
        return mDeleted;
    }

    public void setDeleted(boolean deleted) {
        mDeleted = deleted;
    }

    public int getTrackCount() {
        return mTrackCount;
    }

    public void setTrackCount(int trackCount) {
        mTrackCount = trackCount;
    }

    @Deprecated
    public static ArrayList<SDIPlaylist> getAllCurrentUserPlaylists() {
        SQLiteDatabase db = SDIApplication.getDbHelper().getReadableDatabase();
        return getAllCurrentUserPlaylists(db);
    }

    /**
     * Turns the scoped cursor into a list, returning an empty list when no user email is known;
     * the finally block closes the cursor even if building a row throws.
     */
    public static ArrayList<SDIPlaylist> getAllCurrentUserPlaylists(SQLiteDatabase db) {
        ArrayList<SDIPlaylist> playlists = new ArrayList<SDIPlaylist>();

        SDIDataPlaylistCursor cursor = getAllCurrentUserPlaylistsCursor(db);
        if (cursor == null) {
            return playlists;
        }

        try {
            // On an empty cursor isAfterLast is already true after moveToFirst, so the loop body
            // never runs.
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                playlists.add(new SDIPlaylist(cursor));
            }

        } finally {
            cursor.close();
        }

        return playlists;
    }

    @Deprecated
    public static SDIDataPlaylistCursor getAllCurrentUserPlaylistsCursor() {
        SQLiteDatabase db = SDIApplication.getDbHelper().getReadableDatabase();
        return getAllCurrentUserPlaylistsCursor(db);
    }

    /**
     * Returns null when no user email is known; otherwise the caller owns the cursor and must
     * close it. Rows match when they carry this email, or when both email and user id are null. A
     * row with a null email but a set user id is therefore excluded. Results are ordered by name.
     */
    public static SDIDataPlaylistCursor getAllCurrentUserPlaylistsCursor(SQLiteDatabase db) {

        String userEmail = SDIApplication.getApplicationModel().getUserEmail();
        if (userEmail == null) {
            return null;
        }

        Cursor rawCursor = db.rawQuery("SELECT * FROM " +
                SDIPLAYLIST +
                " WHERE (" +
                COLUMN_USER_EMAIL +
                " = ?" +
                " OR (" +
                COLUMN_USER_EMAIL +
                " IS NULL AND " +
                COLUMN_USER_ID +
                " IS NULL))" +
                " ORDER BY " +
                COLUMN_NAME,
                new String[] { userEmail });

        return new SDIDataPlaylistCursor(rawCursor);
    }

    /**
     * Same result shape as getAllCurrentUserPlaylists, but rows with the deleted flag set are left
     * out.
     */
    public static ArrayList<SDIPlaylist> getAllCurrentUndeletedUserPlaylists(SQLiteDatabase db) {
        ArrayList<SDIPlaylist> playlists = new ArrayList<SDIPlaylist>();

        SDIDataPlaylistCursor cursor = getAllCurrentUndeletedUserPlaylistsCursor(db);
        if (cursor == null) {
            return playlists;
        }

        try {
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                playlists.add(new SDIPlaylist(cursor));
            }

        } finally {
            cursor.close();
        }

        return playlists;
    }

    public static SDIDataPlaylistCursor getAllCurrentUndeletedUserPlaylistsCursor(SQLiteDatabase db) {

        String userEmail = SDIApplication.getApplicationModel().getUserEmail();
        if (userEmail == null) {
            return null;
        }

        // The deleted column has INTEGER affinity, so SQLite compares the text '0' as the number 0
        // and keeps only rows that insert or update stored with deleted 0.
        Cursor rawCursor = db.rawQuery("SELECT * FROM " +
                SDIPLAYLIST +
                " WHERE (" +
                COLUMN_USER_EMAIL +
                " = ?" +
                " OR (" +
                COLUMN_USER_EMAIL +
                " IS NULL AND " +
                COLUMN_USER_ID +
                " IS NULL))" +
                " AND " +
                COLUMN_DELETED +
                " == '0'" +
                " ORDER BY " +
                COLUMN_NAME,
                new String[] { userEmail });

        return new SDIDataPlaylistCursor(rawCursor);
    }
    
    /**
     * Count the number of tracks in the given playlist.
     *
     * @param db The database.
     * @param playlistId The playlist id.
     * @return The number of tracks in the playlist.
     */
    public static int getPlaylistTrackCount(SQLiteDatabase db, long playlistId) {
        // Counts track rows whose playlistid matches; longForQuery reads the single COUNT value,
        // which is then narrowed to int.
        String query = "SELECT COUNT(*) FROM sdiplaylisttrack WHERE playlistid = ?";
        return (int) DatabaseUtils.longForQuery(db, query, new String[] { Long.toString(playlistId) });
    }

    /**
     * Insert this playlist into the table.
     *
     * @param db The database connection.
     * @return The unique database id for the inserted row, or -1 on error.
     */
    public long insert(SQLiteDatabase db) {
        
        // The model is read only to supply a fallback email; that fallback may itself be null.
        SDIApplicationModel applicationModel = SDIApplication.getApplicationModel();

        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME, mName);
        values.put(COLUMN_USER_EMAIL, mUserEmail != null ? mUserEmail : applicationModel.getUserEmail());
        values.put(COLUMN_USER_ID, mUserId);
        values.put(COLUMN_SYNC_EXTERNAL_ID, mSyncExternalId);
        // Maps PUBLIC to 0 and every other value, null included, to PRIVATE's 1.
        values.put(COLUMN_VISIBILITY, mVisibility == null ? VisibilityColumn.PRIVATE.mValue : (mVisibility == SCMPlaylist.PlaylistVisibility.PUBLIC ? VisibilityColumn.PUBLIC : VisibilityColumn.PRIVATE).mValue);
        values.put(COLUMN_LAST_MODIFIED_TIMESTAMP, JSACalendarUtil.encodeCalendar(mLastModifiedTimestamp));
        values.put(COLUMN_DELETED, mDeleted ? 1 : 0);
        values.put(COLUMN_TRACK_COUNT, mTrackCount);

        try {
            // COLUMN_NAME is the null-column hack needed for an otherwise empty row.
            // SQLiteDatabase.insert reports most failures by returning -1 rather than throwing,
            // and that -1 is also stored in mId; on the catch path mId keeps its old value.
            mId = db.insert(SDIPLAYLIST, COLUMN_NAME, values);
            return mId;
        } catch (SQLiteException e) {
            JSALogUtil.e("error inserting playlist", e);
            return -1;
        }
    }

    /**
     * Updates this playlist in the table.
     *
     * @param db The database connection.
     * @return true if it succeeded, otherwise false.
     */
    public boolean update(SQLiteDatabase db) {
        // The email column is left out, so update never changes a row's owner. Every other column
        // is rewritten from the fields, so stale fields overwrite newer stored values.
        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME, mName);
        values.put(COLUMN_USER_ID, mUserId);
        values.put(COLUMN_SYNC_EXTERNAL_ID, mSyncExternalId);
        values.put(COLUMN_VISIBILITY, mVisibility == null ? VisibilityColumn.PRIVATE.mValue : (mVisibility == SCMPlaylist.PlaylistVisibility.PUBLIC ? VisibilityColumn.PUBLIC : VisibilityColumn.PRIVATE).mValue);
        values.put(COLUMN_LAST_MODIFIED_TIMESTAMP, JSACalendarUtil.encodeCalendar(mLastModifiedTimestamp));
        values.put(COLUMN_DELETED, mDeleted ? 1 : 0);
        values.put(COLUMN_TRACK_COUNT, mTrackCount);
        // Succeeds only when exactly one row changed; an id matching no row gives 0 and returns
        // false.
        return db.update(SDIPLAYLIST, values, COLUMN_ID + "=?", new String[] { String.valueOf(getId()) }) == 1;
    }

    public static boolean updateLastModifiedTimestamp(SQLiteDatabase db, long playlistId, Calendar lastModifiedTimestamp) {
        // Android's beginTransaction opens an exclusive transaction. Returning false before
        // setTransactionSuccessful makes endTransaction roll back any change.
        db.beginTransaction();
        try {
            // A null playlist from the loader is treated as no such row.
            SDIPlaylist dp = getPlaylistCursor(db, playlistId).loadFirstPlaylistAndClose();
            if (dp == null) {
                return false;
            }
            dp.setLastModifiedTimestamp(lastModifiedTimestamp);
            if (!dp.update(db)) {
                return false;
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Reached only after the transaction was marked successful.
        return true;
    }

    public static boolean updateTrackCount(SQLiteDatabase db, long playlistId) {
        db.beginTransaction();
        try {
            // The count is taken inside the same exclusive transaction as the write, so no other
            // writer can change the track table in between.
            int trackCount = getPlaylistTrackCount(db, playlistId);
            SDIPlaylist dp = getPlaylistCursor(db, playlistId).loadFirstPlaylistAndClose();
            if (dp == null) {
                return false;
            }
            dp.setTrackCount(trackCount);
            if (!dp.update(db)) {
                return false;
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return true;
    }

    public static boolean updatePlaylistName(SQLiteDatabase db, long playlistId, String name) {
        db.beginTransaction();
        try {
            // Reloads the full row so the other columns are rewritten with their current values,
            // not stale ones.
            SDIPlaylist ccp = getPlaylistCursor(db, playlistId).loadFirstPlaylistAndClose();
            if (ccp == null) {
                return false;
            }
            ccp.setName(name);
            if (!ccp.update(db)) {
                return false;
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return true;
    }

    public static SDIDataPlaylistCursor getPlaylistCursor(SQLiteDatabase db, long playlistId) {
        // The caller owns the returned cursor and must close it; the id is bound as a string
        // argument.
        Cursor rawCursor = db.rawQuery("SELECT * FROM " + SDIPLAYLIST + " WHERE " + SDIPlaylist.COLUMN_ID + "= ?", new String[] { Long.toString(playlistId) });
        return new SDIDataPlaylistCursor(rawCursor);
    }

    /**
     * Finds a playlist by exact name among rows with the current email or a null email; unlike the
     * list queries it ignores user id. With several matches the first row returned wins. Returns
     * null when no email is known or nothing matches.
     */
    public static SDIPlaylist getPlaylistForName(String playlistName) {
        
        SQLiteDatabase db = SDIApplication.getDbHelper().getReadableDatabase();
        String userEmail = SDIApplication.getApplicationModel().getUserEmail();
        if (userEmail == null) {
            return null;
        }
        
        SDIDataPlaylistCursor cursor = new SDIDataPlaylistCursor(db.rawQuery(
                "SELECT * FROM " + SDIPLAYLIST + " WHERE " + COLUMN_NAME + "= ? " + "AND (" + COLUMN_USER_EMAIL + "= ? OR " + COLUMN_USER_EMAIL + " IS NULL)", new String[] { playlistName, userEmail }));
        try {
            if (cursor.moveToFirst()) {
                // The playlist is built before the finally block closes the cursor, so the
                // returned object no longer depends on it.
                return new SDIDataPlaylist(cursor).toDatabasePlaylist();
            }
            return null;

        } finally {
            cursor.close();
        }
    }

    /**
     * Substring search: a term of rock becomes the pattern %rock%, so My Rock Mix matches because
     * SQLite's LIKE ignores ASCII case by default. No ORDER BY is given. Returns null when no
     * email is known, otherwise a cursor the caller must close.
     */
    public static SDIDataPlaylistCursor getPlaylistsForSearch(SQLiteDatabase db, String searchTerm) {

        String userEmail = SDIApplication.getApplicationModel().getUserEmail();
        if (userEmail == null) {
            return null;
        }

        String sql = "SELECT * FROM " + SDIPLAYLIST + " WHERE " + COLUMN_NAME + " LIKE ? " +
                     "AND (" + COLUMN_USER_EMAIL + "= ? OR " + COLUMN_USER_EMAIL + " IS NULL)";
        Cursor rawCursor = db.rawQuery(sql, new String[] { "%" + searchTerm + "%", userEmail });
        return new SDIDataPlaylistCursor(rawCursor);
    }

    /**
     * Looks up by row id only, with no user scoping; returns null when no row has that id.
     */
    public static SDIPlaylist getPlaylistForId(long id) {
        SQLiteDatabase db = SDIApplication.getDbHelper().getReadableDatabase();
        
        SDIDataPlaylistCursor cursor = getPlaylistCursor(db, id);
        try {
            if (cursor.moveToFirst()) {
                return new SDIDataPlaylist(cursor).toDatabasePlaylist();
            }
            return null;

        } finally {
            cursor.close();
        }
    }

    /**
     * Removes the row outright, unlike the deleted flag; returns true when at least one row was
     * removed.
     */
    public static boolean delete(long playlistId, SQLiteDatabase db) {
        String whereClause = COLUMN_ID + "=?";
        String[] whereArgs = new String[] { String.valueOf(playlistId) };

        int deleteCount = db.delete(SDIPLAYLIST, whereClause, whereArgs);
        return deleteCount != 0;
    }

    /**
     * Claims every unowned row, where email and user id are both null, for the given user; returns
     * how many rows changed.
     */
    public static int setUnknownPlaylistsAgainstUser(String userEmail, Long userId) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_USER_EMAIL, userEmail);
        values.put(COLUMN_USER_ID, userId);
        SQLiteDatabase db = SDIApplication.getDbHelper().getWritableDatabase();
        return db.update(SDIPLAYLIST, values, COLUMN_USER_EMAIL + " IS NULL AND " + COLUMN_USER_ID + " IS NULL", null);
    }

    /**
     * Fills in the user id only on rows with this email that have no id yet, leaving rows that
     * already have an id untouched.
     */
    public static int setPlaylistsUserIdForEmail(SQLiteDatabase db, String userEmail, long userId) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_USER_ID, userId);
        return db.update(SDIPLAYLIST, values, COLUMN_USER_EMAIL + " = ? AND " + COLUMN_USER_ID + " IS NULL", new String[] { userEmail });
    }

    /**
     * Like updateTrackCount, but when the stored count already equals the live count it skips the
     * write, still commits and returns true.
     */
    public static boolean updatePlaylistTrackCount(SQLiteDatabase db, long playlistId) {
        if (db == null) {
            throw new NullPointerException("database cannot be null");
        }
        
        db.beginTransaction();
        try {
            SDIDataPlaylist dp = getPlaylistCursor(db, playlistId).loadFirstDataPlaylistAndClose();
            if (dp == null) {
                return false;
            }

            int playlistTrackCount = getPlaylistTrackCount(db, playlistId);
            if (playlistTrackCount == dp.getTrackCount()) {
                db.setTransactionSuccessful();
                return true;
            }

            // Converts to the database playlist only when a write is needed, then rewrites the row
            // with the new count.
            SDIPlaylist p = dp.toDatabasePlaylist();
            p.setTrackCount(playlistTrackCount);
            if (!p.update(db)) {
                return false;
            }

            db.setTransactionSuccessful();

        } finally {
            db.endTransaction();
        }
        return true;
    }

    /**
     * Create the 'Recently Downloaded' playlist.
     *
     * @return The Recently Downloaded playlist.
     */
    public static SDIPlaylist newRecentlyDownloadedPlaylist(Context context) {
        // The id comes from SDIConstants and the name from string resources; nothing is written to
        // the database.
        return new SDIPlaylist(SDIConstants.RECENTLY_DOWNLOADED_PLAYLIST_ID,
                               context.getString(R.string._camel_recently_downloaded));
    }

    /**
     * Create a 'Current Play Queue' local playlist, which represents the most current play queue.
     *
     * @return The Current Play Queue playlist.
     */
    public static SDIPlaylist newCurrentPlayQueuePlaylist(Context context) {
        return new SDIPlaylist(SDIConstants.CURRENT_PLAY_QUEUE_PLAYLIST_ID,
                               context.getString(R.string.current_play_queue));
    }

    /**
     * Create the database table.
     * @param db The database connection.
     */
    public static void createTable(SQLiteDatabase db) {
        // Only id and name are created here; the remaining columns come from upgradeTable, so
        // fresh and upgraded databases share the same ALTER statements.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + SDIPLAYLIST + " ("
                + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_NAME + " TEXT)");
        // Version 1 to 36 satisfies both step conditions, so both upgrade steps run.
        upgradeTable(db, 1, 36);
    }

    /**
     * Upgrade the database table.
     *
     * @param db The database.
     * @param oldVersion The old database version.
     * @param newVersion The new database version.
     */
    public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A step runs when the version range crosses its boundary: 20 to 30 runs only the 28-to-29
        // step, and 10 to 12 runs neither. The 28-to-29 step filters on the email column added
        // here, so this order must hold.
        if (oldVersion <= 12 && newVersion >= 13) {
            upgradeTable_12to13(db, oldVersion, newVersion);
        }
        if (oldVersion <= 28 && newVersion >= 29) {
            upgradeTable_28to29(db, oldVersion, newVersion);
        }
    }

    private static void upgradeTable_12to13(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("ALTER TABLE " + SDIPLAYLIST + " ADD COLUMN " + COLUMN_USER_EMAIL + " TEXT");
    }

    private static void upgradeTable_28to29(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("ALTER TABLE " + SDIPLAYLIST + " ADD COLUMN " + COLUMN_USER_ID + " INTEGER");
        db.execSQL("ALTER TABLE " + SDIPLAYLIST + " ADD COLUMN " + COLUMN_SYNC_EXTERNAL_ID + " INTEGER");
        // Existing rows get PRIVATE's stored value, 1, through the column default.
        db.execSQL("ALTER TABLE " + SDIPLAYLIST + " ADD COLUMN " + COLUMN_VISIBILITY + " INTEGER NOT NULL DEFAULT '" + VisibilityColumn.PRIVATE.mValue + "'");
        db.execSQL("ALTER TABLE " + SDIPLAYLIST + " ADD COLUMN " + COLUMN_LAST_MODIFIED_TIMESTAMP + " TEXT");
        // Existing rows start undeleted with a track count of 0 until the recount below.
        db.execSQL("ALTER TABLE " + SDIPLAYLIST + " ADD COLUMN " + COLUMN_DELETED + " INTEGER NOT NULL DEFAULT '0'");
        db.execSQL("ALTER TABLE " + SDIPLAYLIST + " ADD COLUMN " + COLUMN_TRACK_COUNT + " INTEGER NOT NULL DEFAULT '0'");

        // Set every 'last modified timestamp' to the current timestamp.
        String currentCalendar = JSACalendarUtil.encodeCalendar(Calendar.getInstance());
        // The encoded timestamp is bound as an argument rather than concatenated into the SQL.
        db.execSQL("UPDATE " + SDIPLAYLIST + " SET " + COLUMN_LAST_MODIFIED_TIMESTAMP + " = ?", new String[] { currentCalendar });

        // Assign the current user id to the playlists stored against the current user email.
        long previousUserId = SDIApplication.getApplicationModel().getUserId(-1);
        // getUserId returns the passed -1 when no id is stored. Rows are updated only when both id
        // and email are known, and rows with another or null email keep a null user id.
        String previousEmail = SDIApplication.getApplicationModel().getUserEmail();
        if (previousUserId != -1 && previousEmail != null) { // log on check
            db.execSQL("UPDATE " + SDIPLAYLIST + " SET " + COLUMN_USER_ID + " = ? WHERE " + COLUMN_USER_EMAIL + " = ?", new String[] { Long.toString(previousUserId), previousEmail });
        }

        // Set the track count of existing playlists if the playlist track table exists.
        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='sdiplaylisttrack';", null);
        // The track table may not exist when this step runs, and querying a missing table would
        // fail, so sqlite_master is checked first.
        boolean trackTableExists = cursor.getCount() != 0;
        cursor.close();
        if (trackTableExists) {
            // A correlated subquery recounts each playlist's tracks by matching playlistid to that
            // row's _id.
            db.execSQL("UPDATE " + SDIPLAYLIST + " SET " + COLUMN_TRACK_COUNT + " = (SELECT COUNT(*) FROM sdiplaylisttrack WHERE playlistid = " + SDIPLAYLIST + "." + COLUMN_ID + ")");
        }
    }

    /**
     * The playlist visibility as stored in the database.
     */
    public enum VisibilityColumn {

        /**
         * These integers are what the visibility column stores, so changing them would misread
         * existing rows.
         */
        PUBLIC(0),
        PRIVATE(1);

        private final int mValue;

        VisibilityColumn(int value) {
            mValue = value;
        }

        /**
         * Scans all constants for a matching stored value; an unknown value such as 2 throws
         * IllegalArgumentException.
         */
        public static VisibilityColumn fromValue(int value) {
            for (VisibilityColumn column : values()) {
                if (column.mValue == value) {
                    return column;
                }
            }
            throw new IllegalArgumentException("invalid value: " + value);
        }
    }
}
