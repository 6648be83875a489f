/*
 * Stores and queries the link rows that tie tracks to artists in the sditrackartist table, each
 * holding one track id and one artist id. An instance carries a single link to insert, while the
 * static methods delete links by either side and read them back, joining against the sditrack and
 * sdiartist tables by their string names. Methods ending in Cursor return an open cursor that the
 * caller must close. Their list, array, count and name wrappers consume that cursor and close it
 * in a finally block.
 */
package uk.co.braratra.android.library.eo;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSAStringUtil;

import uk.co.braratra.android.library.SDIApplication;

/**
 * Database class for tracks and artist many to many relationship
 */
public class SDITrackArtist {

    /**
     * Table name; the column names below are also used qualified with it, as in
     * sditrackartist.trackid, inside join queries.
     */
    public static final String SDITRACKARTIST = "sditrackartist";
    public static final String ID = "_id";
    public static final String TRACKID = "trackid";
    public static final String ARTISTID = "artistid";
    /**
     * Row id; insert never writes it, so the database assigns it.
     */
    private long _id;
    private long trackId;
    private long artistId;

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

    public long getArtistId() {
        return artistId;
    }

    public void setArtistId(long artistId) {
        this.artistId = artistId;
    }

    /**
     * Writes the track and artist ids as a new row; ARTISTID is passed as the null-column hack,
     * which SQLite uses only when the values are empty.
     */
    public void insert(SQLiteDatabase db) {
        ContentValues cv = new ContentValues();
        cv.put(TRACKID, getTrackId());
        cv.put(ARTISTID, getArtistId());
        db.insert(SDITRACKARTIST, ARTISTID, cv);
    }

    /**
     * Removes every link for the track and returns true when at least one row went, false when
     * none matched.
     */
    public static boolean delete(long trackId, SQLiteDatabase db) {
        return 0 != db.delete(SDITRACKARTIST, TRACKID + "=?",
                new String[] {String.valueOf(trackId)});
    }

    /**
     * Deletes track artist where sd track id matches
     */
    public static boolean deleteForTrack(long trackId, SQLiteDatabase db) {
        return 0 != db.delete(SDITRACKARTIST, TRACKID + "=?",
                new String[] {String.valueOf(trackId)});
    }

    /**
     * Deletes track artist where artist id matches
     */
    public static boolean deleteForArtist(long artistId, SQLiteDatabase db) {
        return 0 != db.delete(SDITRACKARTIST, ARTISTID + "=?",
                new String[] {String.valueOf(artistId)});
    }

    /**
     * Gets track count by artist id
     */

    public static int getTrackCountForArtist(SQLiteDatabase readableDatabase, long artistId) {
        // Counts by running the full join query, so the result is the number of links for the
        // artist whose track id matches an sditrack row; the cursor is closed even if getCount
        // throws.
        Cursor cursor = getAllTracksByArtistCursor(
                readableDatabase, artistId);
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    /**
     * Get track by artist
     * 
     * @param artistId
     * @return tracks ordered by sdi id
     */
    @Deprecated
    public static Cursor getAllTracksByArtistCursor(long artistId) {
        // Uses the readable database from the application-wide helper instead of one supplied by
        // the caller.
        return getAllTracksByArtistCursor(SDIApplication.getDbHelper().getReadableDatabase(), artistId);
    }

    public static Cursor getAllTracksByArtistCursor(SQLiteDatabase db, long artistId) {
        String[] args = {
            String.valueOf(artistId)
        };
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        // Two tables listed with a comma form an implicit join; the where clause below supplies
        // the join condition.
        qb.setTables(
                SDITRACKARTIST + "," + "sditrack");
        // The artist id binds to the single ?, and the trackid = sditrack._id term keeps only
        // pairs where the link points at an existing track row.
        qb.appendWhere(SDITRACKARTIST + "."
                + ARTISTID + "=? AND " + SDITRACKARTIST + "." + TRACKID + "="
                + "sditrack" + "." + "_id");
        // Returns link id, track id and four sditrack columns, sorted by sditrack.sdiid; the
        // caller owns and must close the cursor.
        return qb.query(db, new String[] {
                SDITRACKARTIST + "." + ID,
                SDITRACKARTIST + "." + TRACKID,
                "sditrack" + "." + "sdiid",
                "sditrack" + "." + "title",
                "sditrack" + "." + "downloaddate",
                "sditrack" + "." + "purchasedate"}, null, args, null, null,
                "sditrack" + "."
                        + "sdiid");
    }

    /**
     * Get all the artist ids for a given track db id.
     * 
     * @param db
     * @param trackDbId
     * @return the artist ids
     */
    public static List<Long> getArtistIdsForTrack(SQLiteDatabase db, long trackDbId) {
        Cursor cursor = SDITrackArtist.getArtistIdsForTrackCursor(db, trackDbId);
        try {
            List<Long> artistIds = new ArrayList<Long>();
            // Column 0 is artistid, the only column the cursor selects; a track with no links
            // gives an empty list.
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                long artistId = cursor.getLong(0);
                artistIds.add(artistId);
            }
            return artistIds;
        } finally {
            cursor.close();
        }
    }

    /**
     * Given a list of tracks, obtain a list of the unique artists that appear on those tracks.
     * 
     * @param db
     * @param trackIds
     * @return a list of artist ids
     */
    public static List<Long> getArtistIdsForTracks(SQLiteDatabase db, long... trackIds) {
        // Same loop as the single-track version, but the cursor is grouped by artist id, so each
        // artist appears once even when it is on several of the tracks.
        Cursor cursor = SDITrackArtist.getArtistIdsForTracksCursor(db, trackIds);
        try {
            List<Long> artistIds = new ArrayList<Long>();
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                long artistId = cursor.getLong(0);
                artistIds.add(artistId);
            }
            return artistIds;
        } finally {
            cursor.close();
        }
    }

    public static Cursor getArtistIdsForTrackCursor(SQLiteDatabase db, long trackDbId) {
        String[] args = {String.valueOf(trackDbId)};
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(SDITrackArtist.SDITRACKARTIST);
        // Unqualified trackid is unambiguous because only one table is queried.
        qb.appendWhere(TRACKID + "=?");
        return qb.query(db, new String[]{SDITRACKARTIST + '.' + ARTISTID}, null, args, null, null,
                null);
    }

    public static Cursor getArtistIdsForTracksCursor(SQLiteDatabase db, long... trackIds) {
        // Boxes each id and turns it into its decimal text so the ids can be joined with commas
        // for the IN clause.
        List<String> trackIdStrings = JSAArrayUtil.map(JSAArrayUtil.fromPrimitive(trackIds),
                new JSAArrayUtil.MapFunction<Long, String>() {
                    @Override
                    public String map(Long id) {
                        return Long.toString(id);
                    }
                });
        String idList = JSAArrayUtil.join(trackIdStrings, ",");
        // The ids are written into the IN clause as literal numbers, not bound as arguments;
        // grouping by artistid collapses duplicates, so tracks 4 and 9 both linked to artist 2
        // yield a single row for 2.
        return db.query(SDITRACKARTIST, new String[]{
                ARTISTID,
        }, TRACKID + " IN (" + idList + ")", null, ARTISTID, null, null);
    }

    public static long[] getTrackIdsForArtists(SQLiteDatabase db, long[] artistIds) {
        // A null database or id array is rejected before any query runs.
        if ((db == null) || (artistIds == null)) {
            throw new IllegalArgumentException();
        }
        long[] trackIds = null;
        Cursor cursor = null;
        try {
            cursor = getTrackIdsForArtistsCursor(db, artistIds);
            // The array is sized from the row count and each row writes to its own cursor
            // position, so slots 0 to count-1 are filled in query order.
            trackIds = new long[cursor.getCount()];
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                trackIds[cursor.getPosition()] = cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return trackIds;
    }

    public static Cursor getTrackIdsForArtistsCursor(SQLiteDatabase db, long[] artistIds) {
        if ((db == null) || (artistIds == null)) {
            throw new IllegalArgumentException();
        }
        String placeHolder = "?";
        String placeHolders = JSAStringUtil.repeat(placeHolder, ", ", artistIds.length);
        // args holds one string per artist id in input order, for example {"3", "7"} for ids 3 and
        // 7, to bind to the placeholders requested for artistIds.length.
        String[] args = new String[artistIds.length];
        for (int i = 0; i < artistIds.length; i++) {
            args[i] = Long.toString(artistIds[i]);
        }
        // There is no GROUP BY here, so a track linked to several of the given artists appears
        // once per matching artist.
        return db.query(SDITRACKARTIST, new String[] {TRACKID}, ARTISTID + " IN (" + placeHolders +
                ")", args, null, null, null);
    }

    /**
     * Returns a list of artists that appear on a certain track.
     * 
     * @param db
     * @param trackDbId
     */
    public static List<SDIArtist> getArtistsForTrack(SQLiteDatabase db, long trackDbId) {
        Cursor cursor = getArtistsForTrackCursor(db, trackDbId);
        List<SDIArtist> artists = null;
        try {
            artists = new ArrayList<SDIArtist>();
            // Each row carries only the sdiartist columns selected by the join and is turned into
            // an artist by SDIArtist.loadFrom.
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                SDIArtist artist = new SDIArtist().loadFrom(cursor);
                artists.add(artist);
            }
        } finally {
            cursor.close();
        }

        return artists;
    }

    public static Cursor getArtistsForTrackCursor(SQLiteDatabase db, long trackDbId) {
        String[] args = {Long.toString(trackDbId),};
        // Selects sdiartist.* through an inner join, so a link whose artist id has no sdiartist
        // row is dropped; the track id binds to the single ?.
        String query = "SELECT" + " " + "sdiartist" + ".*" + " " + "FROM" + " " +
                SDITrackArtist.SDITRACKARTIST + " " + "INNER JOIN" + " " + "sdiartist" +
                " " + "ON" + " " + "sdiartist" + '.' + "_id" + " = " +
                SDITrackArtist.SDITRACKARTIST + '.' + ARTISTID + " " + "WHERE" + " " +
                SDITrackArtist.SDITRACKARTIST + '.' + TRACKID + " = ?";
        Cursor cursor = db.rawQuery(query, args);
        
        return cursor;
    }

    public static boolean isTrackArtistLocal(SQLiteDatabase db, long trackId, long artistId) {
        Cursor c = null;
        try {
            // Matches on both ids at once; the switch then treats zero rows as absent, one as
            // present, and any other count as a broken uniqueness rule by throwing
            // IllegalStateException.
            c = db.rawQuery("SELECT * "
                    + " FROM " + SDITrackArtist.SDITRACKARTIST
                    + " WHERE " + SDITrackArtist.TRACKID + "=? AND " + SDITrackArtist.ARTISTID
                    + "=?", new String[] {
                            String.valueOf(trackId), String.valueOf(artistId)});
            int count = c.getCount();
            switch (count) {
                default:
                    throw new IllegalStateException("more than 1 track artist stored with trackId: " + trackId
                            + " and artistId: " + artistId);
                case 1:
                    return true;
                case 0:
                    return false;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * 
     * @param trackId
     * @Deprecated Please use {@link #getArtistNamesForTrackId(SQLiteDatabase, long)}
     */
    @Deprecated
    public static String getArtistNamesForTrackId(long trackId) {
        // Delegates with the application-wide readable database.
        return getArtistNamesForTrackId(
                SDIApplication.getDbHelper().getReadableDatabase(), trackId);
    }

    /**
     * Find all the artists for a given track and concatenates their names together with a comma
     * between each name. The order of the names is the same as the cursor obtained from
     * {@link #getArtistIdsForTrackCursor(SQLiteDatabase, long)}
     * 
     * @param db
     *            database
     * @param trackId
     *            identifier for track
     * @return string name
     */
    public static String getArtistNamesForTrackId(SQLiteDatabase db, long trackId) {
        StringBuffer names = new StringBuffer();
        Cursor trackArtistCursor = null;
        try {

            trackArtistCursor = SDITrackArtist.getArtistIdsForTrackCursor(db, trackId);

            // A null or empty cursor returns an empty string before moveToFirst is reached.
            if (trackArtistCursor == null || 0 == trackArtistCursor.getCount()) {
                return names.toString();
            }
            trackArtistCursor.moveToFirst();
            
            while (!trackArtistCursor.isAfterLast()) {
                long artistId = trackArtistCursor
                        .getLong(trackArtistCursor.getColumnIndex(SDITrackArtist.ARTISTID));
                // One extra artist lookup per link row, with names appended in the order the link
                // cursor returns them.
                SDIArtist sdiArtist = SDIArtist.getById(db, artistId);
                names.append(sdiArtist.getName());
                // Advancing before appending the separator puts ", " only between names: with
                // artists A and B the loop writes "A", then ", ", then "B" and stops, giving "A,
                // B".
                trackArtistCursor.moveToNext();
                if (!trackArtistCursor.isAfterLast()) {
                    names.append(", ");
                }
            }
        } finally {
            if (trackArtistCursor != null) {
                trackArtistCursor.close();
            }
        }

        return names.toString();
    }
}
