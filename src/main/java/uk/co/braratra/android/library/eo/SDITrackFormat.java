/*
 * Links tracks to audio formats through the sditrackformat table and decides which formats are
 * worth storing. Incoming formats go through insertTrackFormats, either as SDIFormat objects or as
 * locker file formats converted to them. That method drops types not in
 * SDIConstants.SUPPORTED_MEDIA_TYPE_CODES, stores each format once by its sdi id, and then adds a
 * link row unless contains already finds one. The read methods load a track's link rows and
 * resolve each one to an SDIFormat with one lookup per row.
 */
package uk.co.braratra.android.library.eo;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.util.JSAArrayUtil;

import uk.co.braratra.android.library.SDIConstants;
import uk.co.braratra.commons.model.object.locker.SCMLockerTrackFileFormat;

/**
 * Database class for tracks and formats many to many relationship
 */
public class SDITrackFormat {

    public static final String SDITRACKFORMAT = "sditrackformat";
    public static final String ID = "_id";
    public static final String TRACKID = "trackid";
    public static final String FORMATDBID = "formatid";

    private long _id;
    private long trackId;
    /**
     * Database id of the linked format row, not its sdi id; it is stored in the formatid column.
     */
    private long formatDbId;

    public long get_id() {
        return _id;
    }

    public void set_id(long _id) {
        this._id = _id;
    }

    public long getFormatDbId() {
        return formatDbId;
    }

    public void setFormatDbId(long formatId) {
        this.formatDbId = formatId;
    }

    public long getTrackId() {
        return trackId;
    }

    public void setTrackId(long trackId) {
        this.trackId = trackId;
    }

    /**
     * Inserts into sqlite db
     * 
     * @param db
     * @return true if the row was inserted
     */
    public boolean insert(SQLiteDatabase db) {
        ContentValues cv = new ContentValues();
        cv.put(TRACKID, getTrackId());
        cv.put(FORMATDBID, getFormatDbId());

        // SQLiteDatabase.insert returns -1 on failure, which becomes false here; TRACKID is the
        // null-column hack.
        long id = db.insert(SDITRACKFORMAT, TRACKID, cv);
        return id != -1;
    }

    /**
     * Gets formats by sdi track id
     * 
     * @param trackId
     * @param db
     *            database
     * @return list of sdi formats
     */
    public static List<SDIFormat> getFormatsForTrackId(SQLiteDatabase db, long trackId) {
        Cursor cursor = null;
        try {
            cursor = db
                    .rawQuery(
                            "SELECT * FROM " + SDITrackFormat.SDITRACKFORMAT + " WHERE "
                                    + SDITrackFormat.TRACKID + "=?",
                            new String[] {String.valueOf(trackId)});

            //quick pre-emptive optimisation
            List<SDIFormat> formats = new ArrayList<SDIFormat>(cursor.getCount());

            // Each link row costs one SDIFormat.getByDbId query; a track with no links returns an
            // empty list.
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                long formatId = cursor
                        .getLong(cursor.getColumnIndex(SDITrackFormat.FORMATDBID));
                formats.add(SDIFormat.getByDbId(db, formatId));
            }
            return formats;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    public static boolean contains(SQLiteDatabase db, long trackId, long formatDbId) {
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT * "
                            + " FROM " + SDITrackFormat.SDITRACKFORMAT
                            + " WHERE " + SDITrackFormat.TRACKID + "=? AND " + SDITrackFormat.FORMATDBID
                            + "=?", new String[] {
                    String.valueOf(trackId), String.valueOf(formatDbId)});
            // Zero rows means no link and one means linked; more than one throws
            // IllegalStateException because each track and format pair is expected to be stored
            // once.
            int count = c.getCount();
            switch (count) {
                default:
                    throw new IllegalStateException("more than 1 track format stored with trackId: " + trackId
                            + " and formatDbId: " + formatDbId);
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

    public static boolean isTrackFormatSupported(String fileFormat) {
        // Compares case-insensitively against each supported code, so "mp3" matches a listed
        // "MP3"; fileFormat must be non-null because equalsIgnoreCase is called on it.
        for (int i = 0; i < SDIConstants.SUPPORTED_MEDIA_TYPE_CODES.length; i++) {
            if (fileFormat.equalsIgnoreCase(SDIConstants.SUPPORTED_MEDIA_TYPE_CODES[i])) {
                return true;
            }
        }

        return false;
    }

    /**
     * Don't insert unsupported formats. Further, don't insert any given format if it's already
     * been inserted, and link each supported format to the track.
     * 
     * @param formatsUnknown
     *            formats that we don't know whether they've been stored or not.
     */
    public static void insertTrackFormats(SQLiteDatabase db, long trackDbId,
            List<? extends SDIFormat> formatsUnknown) {
        // All format and link inserts share one transaction, and setTransactionSuccessful is
        // reached only if the loop finishes, so any thrown IllegalStateException makes
        // endTransaction roll back every insert made by this call.
        db.beginTransaction();
        try {
            for (SDIFormat formatUnknown : formatsUnknown) {
                if (!SDITrackFormat.isTrackFormatSupported(formatUnknown.getFileFormat())) {
                    // this is a format we don't need/want.
                    continue;
                }

                // insert the format if it hasn't been stored yet.
                SDIFormat sdiFormat = SDIFormat.getBySdiId(formatUnknown.getSdiId(), db);
                // A format already stored under the same sdi id is reused instead of the incoming
                // object; otherwise the incoming object is inserted and then treated as the stored
                // one.
                if (sdiFormat == null) {
                    if (!formatUnknown.insert(db)) {
                        throw new IllegalStateException("failed to insert new format: "
                                + formatUnknown);
                    } else {
                        sdiFormat = formatUnknown;
                    }
                }

                // Skipping an existing link means repeated calls, or a list naming the same format
                // twice, add only one link per track and format, because reads inside the
                // transaction see rows inserted earlier in the loop.
                if (SDITrackFormat.contains(db, trackDbId, sdiFormat.getDbId())) {
                    continue;
                }
                SDITrackFormat trackFormat = new SDITrackFormat();
                trackFormat.setFormatDbId(sdiFormat.getDbId());
                trackFormat.setTrackId(trackDbId);

                if (!trackFormat.insert(db)) {
                    throw new IllegalStateException("failed to inset new track format: " +
                            trackFormat);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Converts the locker formats and inserts them, skipping unsupported formats and formats
     * that have already been inserted.
     */
    public static void insertLockerTrackFormats(SQLiteDatabase db, long trackDbId,
            List<? extends SCMLockerTrackFileFormat> formats) {

        // Copies sdi id, bitrate, DRM-free flag and file format into a new SDIFormat; no database
        // id is set here, so each result relies on the lookup or insert in insertTrackFormats.
        List<SDIFormat> sdiFormats =
                JSAArrayUtil.map(formats, new JSAArrayUtil.MapFunction<SCMLockerTrackFileFormat, SDIFormat>() {
                    @Override
                    public SDIFormat map(SCMLockerTrackFileFormat input) {
                        SDIFormat sdiFormat = new SDIFormat();
                        sdiFormat.setSdiId(input.getSdiId());
                        sdiFormat.setBitrate(input.getBitrate());
                        sdiFormat.setDrmfree(input.isDrmFree());
                        sdiFormat.setFileFormat(input.getFileFormat());
                        return sdiFormat;
                    }
                });

        // Support filtering, duplicate checks and the transaction all come from this call.
        insertTrackFormats(db, trackDbId, sdiFormats);
    }

    public static boolean isFormatFlacOnlyForTrackId(SQLiteDatabase readableDatabase, long trackDbId) {
        Cursor cursor = null;
        try {
            cursor = readableDatabase.rawQuery
                    ("SELECT * FROM " + SDITrackFormat.SDITRACKFORMAT + " WHERE "
                            + SDITrackFormat.TRACKID + "=?",
                            new String[] {String.valueOf(trackDbId)});
            // Resolves link rows to formats in the same way as getFormatsForTrackId.
            List<SDIFormat> formats = new ArrayList<SDIFormat>(cursor.getCount());

            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                long formatId = cursor.getLong(cursor.getColumnIndex(SDITrackFormat.FORMATDBID));
                formats.add(SDIFormat.getByDbId(readableDatabase, formatId));
            }
            
            // Returns false at the first format that is not HD; a track with no linked formats
            // returns true because the loop never runs.
            for (SDIFormat format : formats) {
                if (!format.isHDFormat())
                    return false;
            }
            return true;
            
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

    }
}
