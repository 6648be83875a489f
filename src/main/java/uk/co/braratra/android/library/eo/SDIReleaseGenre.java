/*
 * Holds a pair of ids, one for a release and one for a genre, and maps it to rows of the
 * "sdireleasegenre" table through the nested ReleaseGenreDatabase subclass of JSADbBase. The
 * subclass writes both ids as columns for inserts and updates alike, and rebuilds objects from
 * cursor rows by column name. It creates the table with both columns NOT NULL. Rows are identified
 * by the two ids together, so the single-key hooks throw and the multi-key hooks return both
 * values in one fixed column order. A static helper builds a per-release string key under a
 * "Caching" region.
 */
package uk.co.braratra.android.library.eo;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.database.JSADbBase;
import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSAArrayUtil;

public class SDIReleaseGenre {

    //region Column Name
    public static final String SDIRELEASEGENRE = "sdireleasegenre";

    /**
     * Column names carry the table name as a prefix, which keeps them distinct when this table's
     * columns sit beside other tables' columns in one query.
     */
    public static final String RELEASE_SDI_ID = "sdireleasegenre_release_sdi_id"; // sdi release id
    public static final String GENRE_ID = "sdireleasegenre_genre_id"; // sdi genre id
    //endregion Column Name

    //region Fields
    private long mReleaseSdiId;
    private long mGenreId;
    //endregion Fields

    //region Constructor
    public SDIReleaseGenre() {
    }

    /**
     * Stores the ids without checks; the no-argument constructor leaves both at 0 until
     * loadItemFromCursor assigns the fields directly.
     */
    public SDIReleaseGenre(long releaseSdiId, long genreId) {
        this.mReleaseSdiId = releaseSdiId;
        this.mGenreId = genreId;
    }
    //endregion Constructor

    //region Getters/Setters
    public long getReleaseSdiId() {
        return mReleaseSdiId;
    }

    public long getGenreId() {
        return mGenreId;
    }
    //endregion Getters/Setters

    //region Caching
    public static String getUpdateActionTimestamp(long releaseSdiId) {
        // For release id 42 this yields "sdi_release_genre:update:42", so every release gets its
        // own key.
        return "sdi_release_genre:update:" + releaseSdiId;
    }
    //endregion Caching

    //region SDIReleaseGenreDatabase
    public static class ReleaseGenreDatabase extends JSADbBase<SDIReleaseGenre, JSADbBase.QueryParams, JSADbBase.UpdateParams> {

        @Override
        protected String getUniqueColumnName() {
            // Thrown because a row's identity spans two columns; base-class paths must go through
            // getUniqueIds and getUniqueColumnNames instead.
            throw new IllegalStateException(SDIRELEASEGENRE + " table has no single primary key");
        }

        @Override
        public String getTableName() {
            return SDIRELEASEGENRE;
        }

        @Override
        protected String getUniqueId(SDIReleaseGenre item) {
            throw new IllegalStateException(SDIRELEASEGENRE + " table has no single primary key");
        }

        @Override
        protected String[] getUniqueIds(SDIReleaseGenre item) {
            // Order must match getUniqueColumnNames, release id first and genre id second; release
            // 7 with genre 3 gives {"7", "3"}.
            return new String[] {Long.toString(item.mReleaseSdiId), Long.toString(item.mGenreId)};
        }

        @Override
        protected ContentValues getContentValuesForInsert(SDIReleaseGenre item, SQLiteDatabase db, UpdateParams params) {
            return getContentValuesForInsertOrUpdate(item, db, params);
        }

        @Override
        protected ContentValues getContentValuesForUpdate(SDIReleaseGenre item, SQLiteDatabase db, UpdateParams params) {
            return getContentValuesForInsertOrUpdate(item, db, params);
        }

        /**
         * Insert and update share this mapping, so an update also rewrites both identifying
         * columns.
         */
        private ContentValues getContentValuesForInsertOrUpdate(SDIReleaseGenre item, SQLiteDatabase db, UpdateParams params) {
            ContentValues values = new ContentValues();
            values.put(SDIReleaseGenre.RELEASE_SDI_ID, item.mReleaseSdiId);
            values.put(SDIReleaseGenre.GENRE_ID, item.mGenreId);
            return values;
        }

        @Override
        public SDIReleaseGenre loadItemFromCursor(Cursor cursor, SQLiteDatabase db, boolean fullLoad, QueryParams queryParams) {
            SDIReleaseGenre item = new SDIReleaseGenre();
            // Columns are looked up by name, so the query's column order does not matter as long
            // as both columns are present.
            item.mReleaseSdiId = cursor.getLong(cursor.getColumnIndex(SDIReleaseGenre.RELEASE_SDI_ID));
            item.mGenreId = cursor.getLong(cursor.getColumnIndex(SDIReleaseGenre.GENRE_ID));
            return item;
        }

        @Override
        public void createTable(SQLiteDatabase db) throws Exception {
            List<JSATuple<String, String>> columns = new ArrayList<JSATuple<String, String>>();
            columns.add(new JSATuple<String, String>(SDIReleaseGenre.RELEASE_SDI_ID, "INTEGER NOT NULL"));
            columns.add(new JSATuple<String, String>(SDIReleaseGenre.GENRE_ID, "INTEGER NOT NULL"));
            // The list of both column names given to buildCreateTableSQL is the same pair that
            // getUniqueColumnNames reports.
            db.execSQL(buildCreateTableSQL(columns, JSAArrayUtil.toArrayList(new String[] {SDIReleaseGenre.RELEASE_SDI_ID, SDIReleaseGenre.GENRE_ID})));
        }

        /**
         * Left empty, so no existing table is altered when the database version changes.
         */
        @Override
        public void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) throws Exception {
        }

        @Override
        protected String[] getUniqueColumnNames() {
            return new String[] {SDIReleaseGenre.RELEASE_SDI_ID, SDIReleaseGenre.GENRE_ID};
        }
    }
    //endregion SDIReleaseGenreDatabase
}
