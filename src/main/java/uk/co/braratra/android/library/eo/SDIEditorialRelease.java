/*
 * Stores editorial releases, shop releases tagged with an integer type, as rows of one SQLite
 * table and reads them back. insert and loadFrom map fields to and from columns. The static
 * helpers query rows by type, count them, or replace all rows of a type inside one transaction.
 * createTable and upgradeTable build the schema by running version steps in order.
 */
package uk.co.braratra.android.library.eo;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSAFloatUtil;

import uk.co.braratra.android.library.SDIApplication;

public class SDIEditorialRelease extends SDIShopRelease {

    private static final long serialVersionUID = -404463994188339954L;

    /**
     * Table name, used both in queries and as the target of insert and delete.
     */
    public static final String SDIEDITORIALRELEASE = "sdieditorialrelease";

    public static final String TYPE = "type";

    /**
     * Editorial category stored in the type column, and the value that every query here filters
     * on.
     */
    int type;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Passing sdiid as the null-column hack lets SQLite insert a row even if every other value is
     * empty. SQLiteDatabase.insert returns -1 on failure, and that value is then stored as the id.
     */
    public void insert(SQLiteDatabase db) {
        ContentValues cv = new ContentValues();
        cv.put(TYPE, getType());
        cv.put("sdiid", getSdiId());
        cv.put("title", getTitle());
        cv.put("artistsdiid", getArtistSdiId());
        cv.put("artistname", getArtistName());
        cv.put("price", getPrice());
        cv.put("formattedprice", getFormattedPrice());
        cv.put("retail_price", getRetailPrice());
        cv.put("formatted_retail_price", getFormattedRetailPrice());
        cv.put("currency_code", getCurrencyCode());
        cv.put("coverurl", getCoverUrl());
        cv.put("releasedate", getReleaseDate());
        cv.put("artistimageurl", getArtistImageUrl());
        cv.put("label", getLabel());
        long id = db.insert(SDIEDITORIALRELEASE, "sdiid", cv);
        set_id(id);
    }

    /**
     * Reads the row the cursor is on and does not move it. Prices are read as strings and parsed,
     * so a null or unparsable value becomes 0.0.
     */
    public SDIEditorialRelease loadFrom(Cursor c) {
        set_id(c.getLong(c.getColumnIndex("_id")));
        setType(c.getInt(c.getColumnIndex(TYPE)));
        setSdiId(c.getLong(c.getColumnIndex("sdiid")));
        setTitle(c.getString(c.getColumnIndex("title")));
        setArtistSdiId(c.getLong(c.getColumnIndex("artistsdiid")));
        setArtistName(c.getString(c.getColumnIndex("artistname")));
        setPrice(JSAFloatUtil.toValidFloatOrDefault(c.getString(c.getColumnIndex("price")), 0.0F));
        setRetailPrice(JSAFloatUtil.toValidFloatOrDefault(c.getString(c.getColumnIndex("retail_price")), 0.0F));
        setCurrencyCode(c.getString(c.getColumnIndex("currency_code")));
        setCoverUrl(c.getString(c.getColumnIndex("coverurl")));
        setReleaseDate(c.getString(c.getColumnIndex("releasedate")));
        setArtistImageUrl(c.getString(c.getColumnIndex("artistimageurl")));
        setLabel(c.getString(c.getColumnIndex("label")));
        return this;
    }

    /**
     * Turns each editorial key into a type through SDIShopItem and then runs the integer-type
     * query.
     */
    public static List<SDIEditorialRelease> getEditorialReleases(SQLiteDatabase normalDB, String... keys) {
        ArrayList<Integer> typesFromKeys = JSAArrayUtil.map(keys, new JSAArrayUtil.MapFunction<String, Integer>() {

            @Override
            public Integer map(String from) {
                return SDIShopItem.getShopItemTypeForEditorialKey(from);
            }
        });
        int[] types = JSAArrayUtil.toPrimitive(JSAArrayUtil.toArray(typesFromKeys, Integer.class));

        return getEditorialReleases(normalDB, types);
    }

    /**
     * Builds one placeholder and one string argument per type. For example, types {3, 5} give
     * "type IN (?,?)" with arguments {"3", "5"}.
     */
    public static List<SDIEditorialRelease> getEditorialReleases(SQLiteDatabase normalDB, int... types) {
        ArrayList<String> typeStrings = JSAArrayUtil.map(JSAArrayUtil.fromPrimitive(types), new JSAArrayUtil.MapFunction<Integer, String>() {
            @Override
            public String map(Integer from) {
                return from.toString();
            }
        });

        // one "?" placeholder per type for the IN clause
        ArrayList<String> replacements = JSAArrayUtil.map(typeStrings, new JSAArrayUtil.MapFunction<String, String>() {
            @Override
            public String map(String from) {
                return "?";
            }
        });

        String[] args = JSAArrayUtil.toArray(typeStrings, String.class);
        String join = JSAArrayUtil.join(replacements, ",");

        Cursor c = null;
        ArrayList<SDIEditorialRelease> result = null;
        try {
            // Only the placeholder list is joined into the SQL. The type values are bound as
            // arguments.
            c = normalDB.rawQuery("SELECT * FROM " + SDIEDITORIALRELEASE + " WHERE " + TYPE + " IN (" + join + ")", args);

            // When no rows match, the method returns null rather than an empty list. The finally
            // block still closes the cursor.
            if (!c.moveToFirst()) {
                return null;
            }

            // Sized from the cursor's row count, so the list does not grow while rows are added
            // one by one.
            result = new ArrayList<SDIEditorialRelease>(c.getCount());
            while (!c.isAfterLast()) {
                result.add(new SDIEditorialRelease().loadFrom(c));
                c.moveToNext();
            }
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }

        return result;
    }

    /**
     * Opens its own readable database from the application helper. It narrows SQLite's long count
     * to int.
     */
    public static int getEditorialReleaseCount(int type) {
        SQLiteDatabase readableDatabase = SDIApplication.getDbHelper().getReadableDatabase();
        return (int) DatabaseUtils.longForQuery(readableDatabase, "SELECT COUNT(*) FROM " + SDIEDITORIALRELEASE + " WHERE " + TYPE + "=?", new String[] {Integer.toString(type)});
    }

    /**
     * Each row is written with the release's own type field, so the releases in the collection are
     * expected to carry this same type already.
     */
    public static void replaceAllOfType(int type, List<SDIEditorialRelease> collection) {
        SQLiteDatabase writableDatabase = SDIApplication.getDbHelper().getWritableDatabase();
        writableDatabase.beginTransaction();
        try {
            // If the delete or any insert throws, setTransactionSuccessful is never reached.
            // endTransaction then rolls back, and the old rows of this type remain.
            writableDatabase.delete(SDIEDITORIALRELEASE, TYPE + "=?", new String[] { Integer.toString(type) });
            for (SDIEditorialRelease release : collection) {
                release.insert(writableDatabase);
            }
            writableDatabase.setTransactionSuccessful();
        } finally {
            writableDatabase.endTransaction();
        }
    }

    @Override
    public boolean equals(Object o) {
        // Checks the subclass before calling super.equals, so any object that is not an
        // SDIEditorialRelease is unequal, and then also compares type.
        if (!(o instanceof SDIEditorialRelease)) {
            return false;
        }
        SDIEditorialRelease otherRelease = (SDIEditorialRelease) o;
        return super.equals(otherRelease) && type == otherRelease.type;
    }

    @Override
    public boolean deepEquals(Object o) {
        // Runs the superclass's field comparison first and only then checks the class and compares
        // type.
        if (!super.deepEquals(o)) {
            return false;
        }

        if (!(o instanceof SDIEditorialRelease)) {
            return false;
        }

        SDIEditorialRelease otherRelease = (SDIEditorialRelease) o;
        
        return (type == otherRelease.type);
    }
    
    /**
     * Calling upgradeTable with versions 1 and 36 runs every step below, which builds the latest
     * schema from nothing.
     */
    public static void createTable(SQLiteDatabase database) {
        upgradeTable(database, 1, 36);
    }

    /**
     * Each step runs when the range from oldVersion to newVrsion crosses its boundary. For
     * example, going from 9 to 28 runs 9to10, 26to27 and 27to28, but not 7to8, because the table
     * already exists. The steps have to stay in this order.
     */
    public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVrsion) {
        if (oldVersion <= 7 && newVrsion >= 8) {
            upgradeTable_7to8(db, oldVersion, newVrsion);
        }

        if (oldVersion <= 9 && newVrsion >= 10) {
            upgradeTable_9to10(db, oldVersion, newVrsion);
        }

        if (oldVersion <= 26 && newVrsion >= 27) {
            upgradeTable_26to27(db, oldVersion, newVrsion);
        }

        if (oldVersion <= 27 && newVrsion >= 28) {
            upgradeTable_27to28(db, oldVersion, newVrsion);
        }
    }

    /**
     * Creates the table. The later steps only add columns to it.
     */
    private static void upgradeTable_7to8(SQLiteDatabase db, int oldVersion, int newVrsion) {
        db.execSQL("CREATE TABLE sdieditorialrelease (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, sdiid INTEGER, artistsdiid INTEGER, title TEXT, artistname TEXT, price TEXT, formattedprice TEXT, artistimageurl TEXT, label TEXT, coverurl TEXT, releasedate TEXT);");
    }

    private static void upgradeTable_9to10(SQLiteDatabase db, int oldVersion, int newVrsion) {
        db.execSQL("ALTER TABLE sdieditorialrelease ADD COLUMN shareurl TEXT");
        db.execSQL("ALTER TABLE sdieditorialrelease ADD COLUMN version TEXT");
    }

    private static void upgradeTable_26to27(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The retail price column is REAL, while price is TEXT.
        db.execSQL("ALTER TABLE " + SDIEDITORIALRELEASE + " ADD COLUMN retail_price REAL");
        db.execSQL("ALTER TABLE " + SDIEDITORIALRELEASE + " ADD COLUMN formatted_retail_price TEXT");
    }

    private static void upgradeTable_27to28(SQLiteDatabase database, int oldVersion, int newVersion) {
        database.execSQL("ALTER TABLE " + SDIEDITORIALRELEASE + " ADD COLUMN currency_code TEXt");
    }

    /**
     * Every instance returns the same hash. This stays consistent with equals whatever the fields
     * hold, so hash-based collections end up relying on equals to tell instances apart.
     */
    @Override
    public int hashCode() {
        return 22;
    }
}
