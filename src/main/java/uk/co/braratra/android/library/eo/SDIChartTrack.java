/*
 * Holds one chart entry (track, release and artist ids and titles, chart position, cover and share
 * URL, price data) and maps it to and from rows of the sdicharttrack SQLite table. Instances are
 * filled by setters or by loadFrom(Cursor), and written by insert or update, which build
 * ContentValues from the getters. Static queries turn rows into instances or into preview shop
 * items. Every price getter delegates to SDIPurchasableItem.Helper, while the three price setters
 * lazily create an SDILegacyPriceHelper whose presence makes getPackages return its package
 * instead of the stored list. The schema is built by upgradeTable, which runs each version step
 * whose boundary the old-to-new span crosses, so createTable replays every step in order.
 */
package uk.co.braratra.android.library.eo;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.util.JSAFloatUtil;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.model.SDIPackage;
import uk.co.braratra.android.library.eo.model.util.SDILegacyPriceHelper;
import uk.co.braratra.android.library.ui.helper.SDIPurchasableItem;
import uk.co.braratra.android.library.ui.helper.SDISharableTrack;

/**
 * Acts both as a purchasable item whose price state is written through the Setter interface and as
 * a sharable track for the runtime share-URL logic.
 */
public class SDIChartTrack implements SDIPurchasableItem, SDIPurchasableItem.Setter, SDISharableTrack {

    /* ***************************************************************************************
    * Properties
    * ***************************************************************************************/
    private static final long serialVersionUID = -9002218141518324201L;
    /**
     * Starts at -1 until set; getTrackSdiId returns this same value, and it is stored in the sdiid
     * column.
     */
    long sdiId = -1;
    long releaseSdiId;
    long artistSdiId;
    String title;
    String trackVersion;
    String duration;
    String chartNumber;
    String releaseTitle;
    String releaseVersion;
    String artistName;
    String coverUrl;
    /**
     * Null until set; isShareable treats null and an empty string alike.
     */
    String mRawShareUrl = null;
    /**
     * Row id in the table; set from the insert result, which SQLiteDatabase.insert makes -1 on
     * failure, or from the _id column in loadFrom.
     */
    private long _id;

    public long get_id() {
        return _id;
    }

    public void set_id(long id) {
        this._id = id;
    }

    /* ***************************************************************************************
    * SQLite column names
    * ***************************************************************************************/
    public static final String SDICHARTTRACK = "sdicharttrack";
    /**
     * These names must match the ones used by the upgradeTable steps, because loadFrom and the
     * queries look every column up by name and getColumnIndex returns -1 for a name the table
     * lacks.
     */
    public static final String ID = "_id";
    public static final String SDIID = "sdiid";
    public static final String RELEASESDIID = "releasesdiid";
    public static final String ARTISTSDIID = "artistsdiid";
    public static final String TITLE = "title";
    public static final String TRACKVERSION = "trackversion";
    public static final String DURATION = "duration";
    public static final String CHARTNUMBER = "chartnumber";
    public static final String RELEASETITLE = "releasetitle";
    public static final String RELEASEVERSION = "releaseversion";
    public static final String ARTISTNAME = "artistname";
    public static final String COVERURL = "coverurl";
    public static final String SHAREURL = "shareurl";
    public static final String FORMATTEDPRICE = "formattedprice";
    public static final String PRICE = "price";
    /**
     * Unlike the columns above, the last three names carry the table name as a prefix.
     */
    public static final String FORMATTED_RETAIL_PRICE = "sdicharttrack_formatted_retail_price";
    public static final String RETAIL_PRICE = "sdicharttrack_retail_price";
    public static final String CURRENCY_CODE = "sdicharttrack_currency_code";

    /* ***************************************************************************************
    * Properties - Getters and Setters
    * ***************************************************************************************/
    public String getTitle() {
        return title;
    }

    public String getTrackVersion() {
        return trackVersion;
    }

    public void setTrackVersion(String trackVersion) {
        this.trackVersion = trackVersion;
    }

    public long getSdiId() {
        return sdiId;
    }
    public void setTitle(String title) {
        this.title = title;
    }

    public void setSdiId(long id) {
        this.sdiId = id;
    }

    public String getDuration() {
        return duration;
    }
    /**
     * Computed by SDIPurchasableItem.Helper from this item rather than read from a field of this
     * class.
     */
    @Override
    @Deprecated
    public Float getPrice() {
        return SDIPurchasableItem.Helper.getPrice(this);
    }

    @Override
    public void setPrice(Float price) {
        // The legacy helper is created on first use by any of setPrice, setCurrencyCode or
        // setRetailPrice; once it exists, getPackages returns its package instead of mPackages.
        if(mLegacyPriceHelper == null) {
            mLegacyPriceHelper = new SDILegacyPriceHelper();
        }
        mLegacyPriceHelper.setPrice(price);
    }

    @Override
    @Deprecated
    public String getFormattedPrice() {
        return SDIPurchasableItem.Helper.getFormattedPrice(this);
    }

    /* ***************************************************************************************
    * Methods
    * ***************************************************************************************/

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getChartNumber() {
        return chartNumber;
    }

    public void setChartNumber(String chartNumber) {
        this.chartNumber = chartNumber;
    }

    @Override
    public long getReleaseSdiId() {
        return releaseSdiId;
    }

    public void setReleaseSdiId(long releaseId) {
        this.releaseSdiId = releaseId;
    }

    public long getArtistSdiId() {
        return artistSdiId;
    }

    public void setArtistSdiId(long artistId) {
        this.artistSdiId = artistId;
    }

    public String getReleaseTitle() {
        return releaseTitle;
    }

    public void setReleaseTitle(String releaseTitle) {
        this.releaseTitle = releaseTitle;
    }

    public String getReleaseVersion() {
        return releaseVersion;
    }

    public void setReleaseVersion(String releaseVersion) {
        this.releaseVersion = releaseVersion;
    }

    public String getArtistName() {
        return artistName;
    }

    public void setArtistName(String artistName) {
        this.artistName = artistName;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    /* ***************************************************************************************
    * Purchasable Item Interface Implementation
    * ***************************************************************************************/

    /**
     * Item is shareable meaning that it has a share URL to return back in {@link #getRawShareUrl()}.
     */
    @Override
    public boolean isShareable() {
        // TextUtils.isEmpty is true for both null and "", so either value makes the item not
        // shareable.
        return !TextUtils.isEmpty(mRawShareUrl);
    }

    @Override
    public boolean isReleased() {
        // Chart tracks are reported as released unconditionally, whatever their other data.
        return true;
    }

    /**
     * Returns the raw share URL, without any additional query elements, filters etc used for the
     * {@link #getDisplayShareUrl()} method.
     */
    @Override
    public String getRawShareUrl() {
        return mRawShareUrl;
    }

    /**
     * Returns the share URL for sharing this item.
     *
     * This may be different to the {@link #getRawShareUrl()} as post-processing is done
     * using the {@link SDIApplication.RuntimeConfig} *{@link SDIApplication.RuntimeConfig#getDisplayShareUrl(SDISharableTrack)} method.
     */
    @Override
    public String getDisplayShareUrl() {
        return SDIApplication.getRuntimeConfig().getDisplayShareUrl(this);
    }

    public void setRawShareUrl(String shareUrl) {
        this.mRawShareUrl = shareUrl;
    }

    @Override
    public long getTrackSdiId() {
        // Same value as getSdiId; the chart entry's own id serves as the track id for purchasing
        // and sharing.
        return sdiId;
    }

    @Override
    public String getCurrencyCode() {
        return SDIPurchasableItem.Helper.getCurrencyCode(this);
    }

    @Override
    public boolean isPurchasable() {
        return SDIPurchasableItem.Helper.isPurchasable(this);
    }


    @Override
    @Deprecated
    public Float getRetailPrice() {
        return SDIPurchasableItem.Helper.getRetailPrice(this);
    }

    @Override
    public float getDisplayPrice() {
        return SDIPurchasableItem.Helper.getDisplayPrice(this);
    }

    @Override
    @Deprecated
    public String getFormattedRetailPrice() {
        return SDIPurchasableItem.Helper.getFormattedRetailPrice(this);
    }

    @Override
    public String getFormattedDisplayPrice() {
        return SDIPurchasableItem.Helper.getFormattedDisplayPrice(this);
    }

    @Override
    public boolean getOnSale() {
        return SDIPurchasableItem.Helper.getOnSale(this);
    }

    @Override
    public boolean isDisplayPriceFree() {
        return SDIPurchasableItem.Helper.isDisplayPriceFree(this);
    }

    /**
     * Null until one of the three legacy price setters runs, and never set back to null in this
     * class, so from then on getPackages ignores mPackages.
     */
    private SDILegacyPriceHelper mLegacyPriceHelper;

    @Override
    public void setCurrencyCode(String currencyCode) {
        if(mLegacyPriceHelper == null) {
            mLegacyPriceHelper = new SDILegacyPriceHelper();
        }
        mLegacyPriceHelper.setCurrencyCode(currencyCode);
    }

    @Override
    public void setRetailPrice(Float retailPrice) {
        if(mLegacyPriceHelper == null) {
            mLegacyPriceHelper = new SDILegacyPriceHelper();
        }
        mLegacyPriceHelper.setRetailPrice(retailPrice);
    }

    /**
     * The packages of this item, returned by {@link #getPackages()} unless legacy price data was set.
     */
    private final ArrayList<SDIPackage> mPackages = new ArrayList<SDIPackage>();

    @Override
    public List<? extends SDIPackage> getPackages() {
        // After loadFrom, which always calls setPrice, this branch is taken, so a track read from
        // the database returns the helper's package and setPackages no longer shows through this
        // getter.
        if(mLegacyPriceHelper != null) {
            return mLegacyPriceHelper.getPackage();
        }
        return mPackages;
    }

    public void setPackages(List<? extends SDIPackage> packages) {
        // Copies into the final list instead of keeping the caller's list, so later changes to the
        // argument don't affect this item; a null argument makes addAll throw after the list has
        // already been cleared.
        mPackages.clear();
        mPackages.addAll(packages);
    }

    /* ***************************************************************************************
    * Database Methods
    * ***************************************************************************************/
    public void insert(SQLiteDatabase db) {

        // Writes every mapped column except _id, which AUTOINCREMENT fills; the price columns take
        // whatever the Helper-based getters compute at the moment of the call.
        final ContentValues cv = new ContentValues();
        cv.put(TITLE, getTitle());
        cv.put(TRACKVERSION, getTrackVersion());
        cv.put(SDIID, getSdiId());
        cv.put(RELEASESDIID, getReleaseSdiId());
        cv.put(ARTISTSDIID, getArtistSdiId());
        cv.put(DURATION, getDuration());
        cv.put(CHARTNUMBER, getChartNumber());
        cv.put(RELEASETITLE, getReleaseTitle());
        cv.put(RELEASEVERSION, getReleaseVersion());
        cv.put(ARTISTNAME, getArtistName());
        cv.put(COVERURL, getCoverUrl());
        cv.put(SHAREURL, getRawShareUrl());
        cv.put(PRICE, getPrice());
        cv.put(FORMATTEDPRICE, getFormattedPrice());
        cv.put(RETAIL_PRICE, getRetailPrice());
        cv.put(FORMATTED_RETAIL_PRICE, getFormattedRetailPrice());
        cv.put(CURRENCY_CODE, getCurrencyCode());
        // CHARTNUMBER is passed as the null-column hack, which SQLite uses only when cv would
        // otherwise be empty; the returned row id becomes _id.
        set_id(db.insert(SDICHARTTRACK, CHARTNUMBER, cv));
    }

    /**
     * Writes the same column set as insert but leaves _id untouched.
     */
    public void update(SQLiteDatabase db) {

        final ContentValues cv = new ContentValues();
        cv.put(TITLE, getTitle());
        cv.put(TRACKVERSION, getTrackVersion());
        cv.put(SDIID, getSdiId());
        cv.put(RELEASESDIID, getReleaseSdiId());
        cv.put(ARTISTSDIID, getArtistSdiId());
        cv.put(DURATION, getDuration());
        cv.put(CHARTNUMBER, getChartNumber());
        cv.put(RELEASETITLE, getReleaseTitle());
        cv.put(RELEASEVERSION, getReleaseVersion());
        cv.put(ARTISTNAME, getArtistName());
        cv.put(COVERURL, getCoverUrl());
        cv.put(SHAREURL, getRawShareUrl());
        cv.put(PRICE, getPrice());
        cv.put(FORMATTEDPRICE, getFormattedPrice());
        cv.put(RETAIL_PRICE, getRetailPrice());
        cv.put(FORMATTED_RETAIL_PRICE, getFormattedRetailPrice());
        cv.put(CURRENCY_CODE, getCurrencyCode());
        // Rows are matched by chart number, not by _id, so every row sharing this chart number is
        // overwritten with these values.
        final String where = CHARTNUMBER + "=?";
        // String.valueOf turns a null chart number into the text "null", which matches only a row
        // storing that exact text.
        final String[] whereArgs = new String[]{String.valueOf(getChartNumber())};

        db.update(SDICHARTTRACK, cv, where, whereArgs);

    }

    /**
     * Reads the cursor's current row, so the caller must first move it onto a row. Returns this so
     * a new instance can be filled and handed back in one expression. The two formatted price
     * columns are written by insert and update but are not read back here.
     */
    public SDIChartTrack loadFrom(Cursor cursor) {

        set_id(cursor.getLong(cursor.getColumnIndex(ID)));
        setTitle(cursor.getString(cursor.getColumnIndex(TITLE)));
        setTrackVersion(cursor.getString(cursor.getColumnIndex(TRACKVERSION)));
        setSdiId(cursor.getLong(cursor.getColumnIndex(SDIID)));
        setReleaseSdiId(cursor.getLong(cursor.getColumnIndex(RELEASESDIID)));
        setArtistSdiId(cursor.getLong(cursor.getColumnIndex(ARTISTSDIID)));
        setDuration(cursor.getString(cursor.getColumnIndex(DURATION)));
        setChartNumber(cursor.getString(cursor.getColumnIndex(CHARTNUMBER)));
        setReleaseTitle(cursor.getString(cursor.getColumnIndex(RELEASETITLE)));
        setReleaseVersion(cursor.getString(cursor.getColumnIndex(RELEASEVERSION)));
        setArtistName(cursor.getString(cursor.getColumnIndex(ARTISTNAME)));
        setCoverUrl(cursor.getString(cursor.getColumnIndex(COVERURL)));
        setRawShareUrl(cursor.getString(cursor.getColumnIndex(SHAREURL)));
        // Both price columns are read as text and passed through
        // JSAFloatUtil.toValidFloatOrDefault with 0f as the fallback; this call also creates the
        // legacy price helper.
        setPrice(JSAFloatUtil.toValidFloatOrDefault(cursor.getString(cursor.getColumnIndex(PRICE)), 0f));
        setRetailPrice(JSAFloatUtil.toValidFloatOrDefault(cursor.getString(cursor.getColumnIndex(RETAIL_PRICE)), 0f));
        setCurrencyCode(cursor.getString(cursor.getColumnIndex(CURRENCY_CODE)));
        return this;
    }

    /**
     * Uses the application's readable database obtained from SDIApplication.getDbHelper().
     */
    public static SDIChartTrack getByChartNumber(String chartNumber) {

        return getByChartNumber(chartNumber,
                SDIApplication.getDbHelper().getReadableDatabase());
    }

    /**
     * Returns the first row whose chartnumber equals the argument, or null when none does; extra
     * matching rows are ignored. The comparison is on a TEXT column, so "1" does not match a
     * stored "01".
     */
    public static SDIChartTrack getByChartNumber(String chartNumber,
            SQLiteDatabase db) {

        final String sql = "SELECT * FROM " + SDICHARTTRACK + " WHERE "
                + CHARTNUMBER + "=?";
        final String[] selectionArgs = new String[]{chartNumber};
        final Cursor cursor = db.rawQuery(sql, selectionArgs);

        // moveToFirst runs before the count check so that, when a row exists, the cursor already
        // sits on it for loadFrom.
        cursor.moveToFirst();

        final int count = cursor.getCount();

        if (count == 0) {
            cursor.close();
            return null;
        }

        final SDIChartTrack sdiChartTrack = new SDIChartTrack();
        sdiChartTrack.loadFrom(cursor);
        cursor.close();
        return sdiChartTrack;

    }

    /**
     * Loads at most limit rows in whatever order SQLite returns them, since the query has no ORDER
     * BY; the limit is bound as a string and SQLite must convert it to an integer.
     */
    public static ArrayList<SDIChartTrack> getChartTracks(SQLiteDatabase db,
            int limit) {

        Cursor cursor = null;

        try {

            final String sql = "SELECT * FROM " + SDICHARTTRACK + " LIMIT ?";
            final String[] selectionArgs = new String[]{Integer.toString(limit)};
            cursor = db.rawQuery(sql, selectionArgs);

            // The list is presized from the row count. On an empty result moveToFirst fails and
            // isAfterLast is already true, so the loop is skipped and an empty list is returned.
            final ArrayList<SDIChartTrack> chartTracks = new ArrayList<SDIChartTrack>(
                    cursor.getCount());

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {

                final SDIChartTrack chartTrack = new SDIChartTrack();
                chartTrack.loadFrom(cursor);

                chartTracks.add(chartTrack);
                cursor.moveToNext();
            }

            return chartTracks;

        } finally {

            // The finally block closes the cursor on the normal return and on any exception thrown
            // while rows are being loaded.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Same row walk as getChartTracks without a limit; an empty table yields an empty list, not
     * null.
     */
    public static ArrayList<SDIChartTrack> getAllChartTracks(SQLiteDatabase db) {

        Cursor cursor = null;

        try {

            final String sql = "SELECT * FROM " + SDICHARTTRACK;
            cursor = db.rawQuery(sql, null);

            final ArrayList<SDIChartTrack> chartTracks = new ArrayList<SDIChartTrack>(
                    cursor.getCount());

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {

                final SDIChartTrack chartTrack = new SDIChartTrack();
                chartTrack.loadFrom(cursor);

                chartTracks.add(chartTrack);
                cursor.moveToNext();
            }

            return chartTracks;

        } finally {

            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Returns the number of rows deleted. The CAST gives the expression integer affinity, so the
     * comparison is numeric: with chartNumber 40, a row holding "41" is deleted while "5" is kept,
     * even though "5" sorts after "40" as text. Text that does not start with digits casts to 0
     * and so is kept for any non-negative argument.
     */
    public static int deleteChartTracksChartNumberGreaterThan(
            SQLiteDatabase db, int chartNumber) {

        return db.delete(SDICHARTTRACK, "CAST(" + CHARTNUMBER + " AS INTEGER) > ?",
                new String[]{Integer.toString(chartNumber)});

    }

    /**
     * Builds SDIPreviewTrackShopItem objects straight from the rows instead of going through
     * loadFrom: it maps coverurl to the release image URL, tags each item with the chart-track
     * type and does not copy _id. Unlike getAllChartTracks, it returns null rather than an empty
     * list when the table has no rows.
     */
    public static ArrayList<SDIPreviewTrackShopItem> getAllChartTracksAsChartItems(SQLiteDatabase db) {

        Cursor cursor = null;

        try {

            final String sql = "SELECT * FROM " + SDICHARTTRACK;
            cursor = db.rawQuery(sql, null);

            // This early return still runs the finally block, so the cursor is closed on this path
            // too.
            if (!cursor.moveToFirst()) {
                return null;
            }

            // moveToFirst above has already placed the cursor on the first row, so the loop starts
            // reading straight away.
            final ArrayList<SDIPreviewTrackShopItem> chartTracks = new ArrayList<SDIPreviewTrackShopItem>(cursor.getCount());

            while (!cursor.isAfterLast()) {

                final SDIPreviewTrackShopItem track = new SDIPreviewTrackShopItem();

                track.setTrackTitle(cursor.getString(cursor.getColumnIndex(TITLE)));
                track.setTrackVersion(cursor.getString(cursor.getColumnIndex(TRACKVERSION)));
                track.setTrackSdiId(cursor.getLong(cursor.getColumnIndex(SDIID)));
                track.setReleaseSdiId(cursor.getLong(cursor.getColumnIndex(RELEASESDIID)));
                track.setArtistSdiId(cursor.getLong(cursor.getColumnIndex(ARTISTSDIID)));
                track.setDuration(cursor.getString(cursor.getColumnIndex(DURATION)));
                track.setChartNumber(cursor.getString(cursor.getColumnIndex(CHARTNUMBER)));
                track.setReleaseTitle(cursor.getString(cursor.getColumnIndex(RELEASETITLE)));
                track.setReleaseVersion(cursor.getString(cursor.getColumnIndex(RELEASEVERSION)));
                track.setArtistName(cursor.getString(cursor.getColumnIndex(ARTISTNAME)));
                track.setReleaseImageUrl(cursor.getString(cursor.getColumnIndex(COVERURL)));

                track.setType(SDIShopItem.SDI_ITEM_TYPE_CHART_TRACK);
                track.setRawShareUrl(cursor.getString(cursor.getColumnIndex(SHAREURL)));
                // Prices are parsed the same way as in loadFrom, with 0f as the fallback passed to
                // JSAFloatUtil.
                track.setPrice(JSAFloatUtil.toValidFloatOrDefault(cursor.getString(cursor.getColumnIndex(PRICE)), 0f));
                track.setRetailPrice(JSAFloatUtil.toValidFloatOrDefault(cursor.getString(cursor.getColumnIndex(RETAIL_PRICE)), 0f));
                track.setCurrencyCode(cursor.getString(cursor.getColumnIndex(CURRENCY_CODE)));

                chartTracks.add(track);

                cursor.moveToNext();
            }
            return chartTracks;


        } finally {

            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

        }
    }

    /**
     * Counts rows with DatabaseUtils.queryNumEntries without loading any of them.
     */
    public static long getAllChartTracksCount(SQLiteDatabase db) {

        return DatabaseUtils.queryNumEntries(db, SDICHARTTRACK);
    }

    /* ***************************************************************************************
    * Schema Helpers
    * ***************************************************************************************/
    public static void createTable(SQLiteDatabase db) {

        // Create the table in the latest schema state
        upgradeTable(db, 1, 36);

    }

    /**
     * Each step runs when the span from oldVersion to newVersion covers its boundary, and the
     * checks run in ascending order, so going from 9 to 28 runs every step from 9to10 onward. The
     * order matters because every later ALTER needs the table created by 5to6. Example: oldVersion
     * 23 and newVersion 27 run only 26to27, since 23 is above 22 and 27 is below 28.
     */
    public static void upgradeTable(SQLiteDatabase db, int oldVersion,
            int newVersion) {

        if (oldVersion <= 5 && newVersion >= 6) {
            upgradeTable_5to6(db, oldVersion, newVersion);
        }
        if (oldVersion <= 9 && newVersion >= 10) {
            upgradeTable_9to10(db, oldVersion, newVersion);
        }
        if (oldVersion <= 10 && newVersion >= 11) {
            upgradeTable_10to11(db, oldVersion, newVersion);
        }
        if (oldVersion <= 11 && newVersion >= 12) {
            upgradeTable_11to12(db, oldVersion, newVersion);
        }
        if (oldVersion <= 12 && newVersion >= 13) {
            upgradeTable_12to13(db, oldVersion, newVersion);
        }
        if (oldVersion <= 22 && newVersion >= 23) {
            upgradeTable_22to23(db, oldVersion, newVersion);
        }
        if (oldVersion <= 26 && newVersion >= 27) {
            upgradeTable_26to27(db, oldVersion, newVersion);
        }
        if (oldVersion <= 27 && newVersion >= 28) {
            upgradeTable_27to28(db, oldVersion, newVersion);
        }

    }

    /**
     * Creates the base table with an autoincrement _id. Columns added by later steps are absent
     * here, so this must run before any of them.
     */
    private static void upgradeTable_5to6(SQLiteDatabase db, int oldVersion,
            int newVersion) {

        final StringBuilder tableBuilder = new StringBuilder(
                "CREATE TABLE ").append(SDICHARTTRACK).append(" (")
                .append(ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
                .append(SDIID).append(" INTEGER, ")
                .append(RELEASESDIID).append(" INTEGER, ")
                .append(ARTISTSDIID).append(" INTEGER, ").append(TITLE)
                .append(" TEXT, ").append(DURATION).append(" TEXT, ")
                .append(CHARTNUMBER).append(" TEXT, ")
                .append(RELEASETITLE).append(" TEXT, ")
                .append(ARTISTNAME).append(" TEXT, ").append(COVERURL)
                .append(" TEXT").append(");");

        db.execSQL(tableBuilder.toString());

    }

    /**
     * Adds three TEXT columns with no error handling, so it throws if any of them already exists.
     */
    private static void upgradeTable_9to10(SQLiteDatabase db, int oldVersion,
            int newVersion) {

        String addShareUrlColumnSql = "ALTER TABLE " + SDICHARTTRACK
                + " ADD COLUMN " + SHAREURL + " TEXT";
        db.execSQL(addShareUrlColumnSql);

        String addReleaseVersionSql = "ALTER TABLE " + SDICHARTTRACK
                + " ADD COLUMN " + RELEASEVERSION + " TEXT";
        db.execSQL(addReleaseVersionSql);

        String addTrackVersionSql = "ALTER TABLE " + SDICHARTTRACK
                + " ADD COLUMN " + TRACKVERSION + " TEXT";
        db.execSQL(addTrackVersionSql);

    }

    private static void upgradeTable_10to11(SQLiteDatabase db, int oldVersion,
            int newVersion) {

        // When 9to10 has already run in the same pass, as it does from createTable, the column
        // exists and SQLite throws; catching the exception lets the later steps continue.
        try {

            String addTrackVersionSql = "ALTER TABLE " + SDICHARTTRACK
                    + " ADD COLUMN " + TRACKVERSION + " TEXT";
            db.execSQL(addTrackVersionSql);

        } catch (SQLiteException e) {
            // No Op. The table already has it
        }
    }

    private static void upgradeTable_11to12(SQLiteDatabase db, int oldVersion,
            int newVersion) {

        // Repeats the guarded trackversion addition; in a pass that already added the column, the
        // exception is caught and ignored.
        try {

            String addTrackVersionSql = "ALTER TABLE " + SDICHARTTRACK
                    + " ADD COLUMN " + TRACKVERSION + " TEXT";
            db.execSQL(addTrackVersionSql);

        } catch (SQLiteException e) {
            // No Op. The table already has it
        }
    }

    private static void upgradeTable_12to13(SQLiteDatabase db, int oldVersion,
            int newVersion) {

        // Same guarded trackversion addition as the two previous steps, so running all three in
        // one pass leaves the table unchanged after the first success.
        try {

            String addTrackVersionSql = "ALTER TABLE " + SDICHARTTRACK
                    + " ADD COLUMN " + TRACKVERSION + " TEXT";
            db.execSQL(addTrackVersionSql);

        } catch (SQLiteException e) {
            // No Op. The table already has it
        }
    }

    private static void upgradeTable_22to23(SQLiteDatabase db, int oldVersion,
            int newVersion) {

        // Price is stored as TEXT; loadFrom reads it back with getString and parses it into a
        // float.
        String addTrackPriceSql = "ALTER TABLE " + SDICHARTTRACK
                + " ADD COLUMN " + PRICE + " TEXT";
        db.execSQL(addTrackPriceSql);

        String addTrackFormattedPriceSql = "ALTER TABLE " + SDICHARTTRACK
                + " ADD COLUMN " + FORMATTEDPRICE + " TEXT";
        db.execSQL(addTrackFormattedPriceSql);

    }

    private static void upgradeTable_26to27(SQLiteDatabase db, int oldVersion,
            int newVersion) {

        // Retail price is declared REAL, unlike the TEXT price column, yet loadFrom still reads it
        // with getString before parsing.
        String addRetailPriceSql = "ALTER TABLE " + SDICHARTTRACK
                + " ADD COLUMN " + RETAIL_PRICE + " REAL";
        db.execSQL(addRetailPriceSql);

        String addFormattedRetailPriceSql = "ALTER TABLE " + SDICHARTTRACK
            + " ADD COLUMN " + FORMATTED_RETAIL_PRICE + " TEXT";
        db.execSQL(addFormattedRetailPriceSql);
    }

    private static void upgradeTable_27to28(SQLiteDatabase db, int oldVersion,
                                            int newVersion) {

        // Adds the currency code column that loadFrom and getAllChartTracksAsChartItems read back;
        // SQLite matches declared type names case-insensitively, so the column gets text affinity.
        String addCurrencyCodeSql = "ALTER TABLE " + SDICHARTTRACK
                + " ADD COLUMN " + CURRENCY_CODE + " TEXt";
        db.execSQL(addCurrencyCodeSql);
    }
}
