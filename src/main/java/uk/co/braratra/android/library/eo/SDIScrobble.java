/*
 * Models one row of the "sdiscrobble" table, with the column names, field defaults and instance
 * methods to insert, update and load a row. The sentstatus column splits rows into two groups.
 * getAllUnsentScrobbles reads back the SCROBBLE_UNSENT rows, deleteSentScrobbles removes the
 * SCROBBLE_SENT rows, and update rewrites a row by _id, so a changed status moves that row from
 * one group to the other. save does not store the new row id back into _id. A scrobble needs its
 * id from loadFrom or set_id before update can reach the right row.
 */
package uk.co.braratra.android.library.eo;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Scrobble data stored in the local database together with its sent status.
 */
public class SDIScrobble implements Serializable {

    public static final String SDISCROBBLE = "sdiscrobble";

    /**
     * "_id" is the key column that update matches on and that loadFrom reads back.
     */
    public static final String ID = "_id";
    public static final String TRACKID = "trackid";
    public static final String TITLE = "title";
    public static final String DURATION = "duration";
    public static final String PLAYTIMESTAMP = "playtimestamp";
    public static final String ARTISTNAME = "artistname";
    public static final String ALBUMNAME = "albumname";
    public static final String ALBUMARTISTNAME = "albumartistname";
    public static final String TRACKNUMBER = "tracknumber";
    public static final String SENTSTATUS = "sentstatus";

    /**
     * The only status values used in queries here: new objects start unsent, and only these two
     * values are selected or deleted.
     */
    public static final int SCROBBLE_UNSENT = 0;
    public static final int SCROBBLE_SENT = 1;

    private static final long serialVersionUID = 1332028811625805496L;

    /**
     * Stays 0 until loadFrom or set_id assigns it; neither save nor the insert result changes it.
     */
    private long _id;

    /**
     * A fresh object has -1 for track id, duration and track number, 0 for the timestamp, empty
     * strings for the names, and an unsent status.
     */
    private long trackId = -1;
    private String title = "";
    private long duration = -1;
    private long playTimestamp = 0;
    private String artistName = "";
    private String albumName = "";
    private String albumArtistName = "";
    private int trackNumber = -1;
    private int sentStatus = SCROBBLE_UNSENT;

    public long get_id() {
        return _id;
    }

    public void set_id(long _id) {
        this._id = _id;
    }

    public long getTrackId() {
        return trackId;
    }

    public void setTrackId(long trackId) {
        this.trackId = trackId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getPlayTimestamp() {
        return playTimestamp;
    }

    public void setPlayTimestamp(long playTimestamp) {
        this.playTimestamp = playTimestamp;
    }

    public String getArtistName() {
        return artistName;
    }

    public void setArtistName(String artistName) {
        this.artistName = artistName;
    }

    public String getAlbumName() {
        return albumName;
    }

    public void setAlbumName(String albumName) {
        this.albumName = albumName;
    }

    public String getAlbumArtistName() {
        return albumArtistName;
    }

    public void setAlbumArtistName(String albumArtistName) {
        this.albumArtistName = albumArtistName;
    }

    public int getTrackNumber() {
        return trackNumber;
    }

    public void setTrackNumber(int trackNumber) {
        this.trackNumber = trackNumber;
    }

    public int getSentStatus() {
        return sentStatus;
    }

    public void setSentStatus(int sentStatus) {
        this.sentStatus = sentStatus;
    }

    /**
     * Writes every column except _id, so SQLite assigns the row id. The result of
     * SQLiteDatabase.insert is the new row id, or -1 on error. Because nine values are always
     * present, the TRACKID null-column hack never takes effect.
     */
    public long save(SQLiteDatabase db) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(TRACKID, getTrackId());
        contentValues.put(TITLE, getTitle());
        contentValues.put(DURATION, getDuration());
        contentValues.put(PLAYTIMESTAMP, getPlayTimestamp());
        contentValues.put(ARTISTNAME, getArtistName());
        contentValues.put(ALBUMNAME, getAlbumName());
        contentValues.put(ALBUMARTISTNAME, getAlbumArtistName());
        contentValues.put(TRACKNUMBER, getTrackNumber());
        contentValues.put(SENTSTATUS, getSentStatus());
        return db.insert(SDISCROBBLE, TRACKID, contentValues);
    }

    /**
     * Matches on _id as a string argument; an object whose _id was never set targets row 0.
     */
    public void update(SQLiteDatabase db) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(TRACKID, getTrackId());
        contentValues.put(TITLE, getTitle());
        contentValues.put(DURATION, getDuration());
        contentValues.put(PLAYTIMESTAMP, getPlayTimestamp());
        contentValues.put(ARTISTNAME, getArtistName());
        contentValues.put(ALBUMNAME, getAlbumName());
        contentValues.put(ALBUMARTISTNAME, getAlbumArtistName());
        contentValues.put(TRACKNUMBER, getTrackNumber());
        contentValues.put(SENTSTATUS, getSentStatus());
        db.update(SDISCROBBLE, contentValues, ID + "=?", new String[]{String.valueOf(get_id())});
    }

    /**
     * Returns null for a null cursor or one with no columns; otherwise it fills this object from
     * the cursor's current row and returns it. The cursor must already be positioned on a row. A
     * NULL text column replaces the empty-string default with null.
     */
    public SDIScrobble loadFrom(Cursor cursor) {
        if (cursor == null || cursor.getColumnCount() == 0) {
            return null;
        }
        set_id(cursor.getLong(cursor.getColumnIndex(ID)));
        setTrackId(cursor.getLong(cursor.getColumnIndex(TRACKID)));
        setTitle(cursor.getString(cursor.getColumnIndex(TITLE)));
        setDuration(cursor.getLong(cursor.getColumnIndex(DURATION)));
        setPlayTimestamp(cursor.getLong(cursor.getColumnIndex(PLAYTIMESTAMP)));
        setArtistName(cursor.getString(cursor.getColumnIndex(ARTISTNAME)));
        setAlbumName(cursor.getString(cursor.getColumnIndex(ALBUMNAME)));
        setAlbumArtistName(cursor.getString(cursor.getColumnIndex(ALBUMARTISTNAME)));
        setTrackNumber(cursor.getInt(cursor.getColumnIndex(TRACKNUMBER)));
        setSentStatus(cursor.getInt(cursor.getColumnIndex(SENTSTATUS)));
        return this;
    }

    public static List<SDIScrobble> getAllUnsentScrobbles(SQLiteDatabase db) {
        List<SDIScrobble> scrobbles = new ArrayList<SDIScrobble>();
        Cursor cursor = getAllUnsentScrobblesCursor(db);
        // no cursor when the database is closed
        if (cursor == null) {
            return scrobbles;
        }

        try {
            // On an empty result the cursor ends up after the last row, so the loop never runs and
            // an empty list is returned.
            cursor.moveToFirst();
            while(!cursor.isAfterLast()) {
                SDIScrobble scrobble = new SDIScrobble();
                scrobble.loadFrom(cursor);
                scrobbles.add(scrobble);
                cursor.moveToNext();
            }
        } finally {
            // Closing in finally frees the cursor even if loading a row throws partway through.
            if (cursor != null) {
                cursor.close();
            }
        }

        return scrobbles;
    }

    public static Cursor getAllUnsentScrobblesCursor(SQLiteDatabase db) {
        // A closed database returns null instead of querying, and getAllUnsentScrobbles turns that
        // into an empty list.
        if (!db.isOpen()) {
            return null;
        }
        // The status is passed as a bound argument ("0" for unsent), so every unsent row is
        // selected with all of its columns.
        return db.rawQuery("SELECT * FROM " + SDISCROBBLE + " WHERE " + SENTSTATUS + "=?", new String[]{String.valueOf(SCROBBLE_UNSENT)});
    }

    public static void deleteSentScrobbles(SQLiteDatabase db) {
        // Removes only rows marked sent; unsent rows stay for the next read.
        db.delete(SDISCROBBLE, SENTSTATUS + "=?", new String[]{String.valueOf(SCROBBLE_SENT)});
    }
}
