/*
 * Maps the sdireleaseartist join table, which links local release ids to local artist ids. An
 * instance holds one row and can insert itself; the rest is static and works on a database passed
 * in. Deprecated overloads fetch the app's shared database helper instead. Lookups come as open
 * cursors, or as lists and values built on those cursors; the list, name and existence helpers
 * close every cursor they open, while the callers of the cursor methods must close those
 * themselves. The name and SDI id lookups resolve an artist only when a release has exactly one
 * link.
 */
package uk.co.braratra.android.library.eo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import java.util.ArrayList;
import java.util.List;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;

public class SDIReleaseArtist {

    /**
     * Table and column names shared by all the SQL built below.
     */
    public static final String SDIRELEASEARTIST = "sdireleaseartist";
    public static final String ID = "_id";
    public static final String RELEASEID = "releaseid";
    public static final String ARTISTID = "artistid";
    /**
     * Row id. insert leaves it out of the values and does not store the new row id back into it.
     */
    private long _id;
    private long artistId;
    private long releaseId;

    public long get_id() {
        return _id;
    }

    public void set_id(long _id) {
        this._id = _id;
    }

    public long getArtistId() {
        return artistId;
    }

    public void setArtistId(long artistId) {
        this.artistId = artistId;
    }

    public long getReleaseId() {
        return releaseId;
    }

    public void setReleaseId(long releaseId) {
        this.releaseId = releaseId;
    }

    public void insert(final SQLiteDatabase db) {
        final ContentValues values = new ContentValues();
        values.put(RELEASEID, getReleaseId());
        values.put(ARTISTID, getArtistId());
        // The artist column is named as the null-column hack. The returned row id is not kept, so
        // this object's _id stays as it was.
        db.insert(SDIRELEASEARTIST, ARTISTID, values);
    }

    public static boolean delete(long releaseId, final SQLiteDatabase db) {
        // True if at least one row was removed; it has the same effect as deleteForRelease.
        return db.delete(SDIRELEASEARTIST, RELEASEID + "=?", new String[]{String.valueOf(releaseId)}) != 0;
    }

    public static boolean deleteForArtist(long artistId, final SQLiteDatabase db) {
        return db.delete(SDIRELEASEARTIST, ARTISTID + "=?", new String[]{String.valueOf(artistId)}) != 0;
    }

    public static boolean deleteForRelease(final long releaseId, final SQLiteDatabase db) {
        return db.delete(SDIRELEASEARTIST, RELEASEID + "=?", new String[]{String.valueOf(releaseId)}) != 0;
    }

    @Deprecated
    public static boolean isReleaseArtistLocal(final long releaseId, final long artistId){
        return isReleaseArtistLocal(SDIApplication.getDbHelper().getReadableDatabase(), releaseId, artistId);
    }

    public static boolean isReleaseArtistLocal(final SQLiteDatabase db, final long releaseId, final long artistId){
        boolean isLocal = false;
        Cursor cursor = null;
        try{
            // Both ids are passed as bound parameters. The row count then separates an absent link
            // (0), a present link (1) and duplicated links.
            cursor = db.rawQuery("SELECT * " +
                    " FROM " + SDIRELEASEARTIST +
                    " WHERE " + RELEASEID + "=?" +
                    " AND " + ARTISTID + "=?", new String[]{String.valueOf(releaseId), String.valueOf(artistId)});
            switch(cursor.getCount()){
                case 0:
                    isLocal = false;
                    break;
                case 1:
                    isLocal = true;
                    break;
                default:
                    // More than one identical link breaks the one-row-per-pair rule and is raised
                    // as an error rather than counted as present; the finally block still closes
                    // the cursor.
                    throw new IllegalStateException("more than 1 track artist stored with releaseId: " + releaseId + " and artistId: " + artistId);
            }
        }
        finally{
            if(null != cursor){
                cursor.close();
            }
        }
        return isLocal;
    }

    @Deprecated
    public static List<Long> getArtistIdsForRelease(final long releaseId){
        return getArtistIdsForRelease(SDIApplication.getDbHelper().getReadableDatabase(), releaseId);
    }

    public static List<Long> getArtistIdsForRelease(final SQLiteDatabase db,
                                                    final long releaseId){

       final Cursor cursor = getArtistsForRelease(db, releaseId);
       try{
           List<Long> artistIds = new ArrayList<Long>();
           // Column 0 is artistid, the only column the cursor query projects. An empty cursor
           // gives an empty list, and the cursor is closed even if reading fails.
           for(cursor.moveToFirst(); false == cursor.isAfterLast(); cursor.moveToNext()){
               artistIds.add(cursor.getLong(0));
           }
           return artistIds;
       }
       finally{
           cursor.close();
       }
    }

    @Deprecated
    public static Cursor getArtistsForRelease(final long releaseId){
        return getArtistsForRelease(SDIApplication.getDbHelper().getReadableDatabase(), releaseId);
    }

    public static Cursor getArtistsForRelease(final SQLiteDatabase db, final long releaseId){
        final String selectionArgs[] = new String[]{String.valueOf(releaseId)};
        SQLiteQueryBuilder sqb = new SQLiteQueryBuilder();
        sqb.setTables(SDIRELEASEARTIST);
        sqb.appendWhere(RELEASEID + "=?");
        // Projects only the table-qualified artist id. The cursor comes back open and the caller
        // must close it.
        return sqb.query(db, new String[]{SDIRELEASEARTIST + "." + ARTISTID}, null, selectionArgs, null, null, null);
    }

    /**
     * Unlike the similar methods, this takes no database and reads through the shared helper by
     * way of the deprecated cursor overload.
     */
    public static List<Long> getReleaseIdsForArtist(final long artistId){
        final Cursor cursor = getReleasesForArtist(artistId);
        try{
            List<Long> releaseIds = new ArrayList<Long>();
            // Column 0 is releaseid, the only projected column; an empty cursor gives an empty
            // list.
            for(cursor.moveToFirst(); false == cursor.isAfterLast(); cursor.moveToNext()){
                releaseIds.add(cursor.getLong(0));
            }
            return releaseIds;
        }
        finally{
            cursor.close();
        }
    }

    @Deprecated
    public static Cursor getReleasesForArtist(final long artistId){
        return getReleasesForArtist(SDIApplication.getDbHelper().getReadableDatabase(), artistId);
    }

    public static Cursor getReleasesForArtist(final SQLiteDatabase db, final long artistId){
        final String selectionArgs[] = new String[]{String.valueOf(artistId)};
        final SQLiteQueryBuilder sqb = new SQLiteQueryBuilder();
        sqb.setTables(SDIRELEASEARTIST);
        sqb.appendWhere(ARTISTID + "=?");
        return sqb.query(db, new String[]{SDIRELEASEARTIST + "." + RELEASEID}, null, selectionArgs, null, null, null);
    }

    @Deprecated
    public static String getArtistNameForReleaseId(final long releaseId){
        return getArtistNameForReleaseId(SDIApplication.getDbHelper().getReadableDatabase(), releaseId);
    }

    public static String getArtistNameForReleaseId(final SQLiteDatabase db, final long releaseId){
        final Context context = SDIApplication.getApplication().getApplicationContext();
        // Starts from the various-artists string, which is kept when a release has zero links or
        // several. For example, two links give various artists. One link gives that artist's name,
        // or the unknown-artist string if the artist row is missing.
        String artistName = context.getString(R.string.various_artists);
        Cursor cursor = null;
        try{
            cursor = getArtistsForRelease(db, releaseId);
            if(null != cursor && cursor.getCount() == 1){
                cursor.moveToFirst();
                long artistId = cursor.getLong(cursor.getColumnIndex(ARTISTID));
                SDIArtist artist = SDIArtist.getById(db, artistId);
                if(null != artist){
                    artistName = artist.getName();
                }
                else{
                    artistName = context.getString(R.string.unknown_artist_name);
                }
            }
        }
        finally{
            if(null != cursor){
                cursor.close();
            }
        }
        return artistName;
    }

    @Deprecated
    public static long getArtistSdiidForReleaseId(final long releaseId, final Context context){
        return getArtistSdiidForReleaseId(SDIApplication.getDbHelper().getReadableDatabase(), releaseId, context);
    }

    public static long getArtistSdiidForReleaseId(final SQLiteDatabase db, final long releaseId, final Context context){
        Cursor cursor = null;
        try{
            cursor = getArtistsForRelease(db, releaseId);
            // Returns the artist's SDI id only for a single link whose artist row exists. Zero
            // links, several links or a missing artist all fall through to -1.
            if(null != cursor && cursor.getCount() == 1){
                cursor.moveToFirst();
                final long artistId = cursor.getLong(cursor.getColumnIndex(ARTISTID));
                final SDIArtist artist = SDIArtist.getById(db, artistId);
                if(null != artist){
                    return artist.getSdiId();
                }
            }
            return -1;
        }
        finally{
            if(null != cursor){
                cursor.close();
            }
        }
    }
}
