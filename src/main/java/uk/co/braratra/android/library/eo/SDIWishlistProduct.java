/*
 * Keeps one user's wishlist entries, each a release or a track of a release, in the local SQLite
 * table SDIWISHLISTPRODUCT, and maps them to and from shop items. Entries are built from a server
 * wishlist response or from a purchasable release or track; pricing and share behaviour are passed
 * to SDIPurchasableItem.Helper and the runtime config. Rows are keyed by release id, track id and
 * user for update, delete and exists; save inserts and records the new row id. The table is
 * created and migrated through one versioned upgrade chain, whose steps must run in order because
 * the later steps alter the table the first one creates.
 */
package uk.co.braratra.android.library.eo;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSAFloatUtil;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.model.SDIPackage;
import uk.co.braratra.android.library.eo.server.job.SDIGetWishlistJob;
import uk.co.braratra.android.library.ui.helper.SDIPurchasableItem;
import uk.co.braratra.android.library.ui.helper.SDIPurchasableRelease;
import uk.co.braratra.android.library.ui.helper.SDIPurchasableTrack;
import uk.co.braratra.android.library.ui.helper.SDISharableItem;

public class SDIWishlistProduct extends SDIShopItem implements SDIPurchasableItem, SDIPurchasableItem.Setter, SDISharableItem {

    /**
     * Needed for Java serialization of this class.
     */
    private static final long serialVersionUID = 1732293885519848367L;

    /**
     * Table name, used in every SQL statement below.
     */
    public static final String SDIWISHLISTPRODUCT      = "SDIWISHLISTPRODUCT";

    /**
     * Column names; each string is used both in the schema and as a ContentValues key, so renaming
     * one needs a matching schema change.
     */
    public static final String RELEASE_SDIID           = "release_sdiid";
    public static final String TRACK_SDIID             = "track_sdiid";
    public static final String RELEASE_TITLE           = "release_title";
    public static final String TRACK_TITLE             = "track_title";
    public static final String RELEASE_VERSION         = "release_version";
    public static final String TRACK_VERSION           = "track_version";
    public static final String PRICE                   = "price";
    /**
     * The three columns added by the later migrations carry the table-name prefix inside the
     * column name, unlike the earlier columns.
     */
    public static final String RETAIL_PRICE            = "SDIWISHLISTPRODUCT_retail_price";
    public static final String FORMATTED_PRICE         = "formatted_price";
    public static final String FORMATTED_RETAIL_PRICE  = "SDIWISHLISTPRODUCT_formatted_price";
    public static final String CURRENCY_CODE           = "SDIWISHLISTPRODUCT_currency_code";
    public static final String COVER_URL               = "cover_url";
    public static final String ARTIST_NAME             = "artist_name";
    public static final String ARTIST_SDIID            = "artist_sdiid";
    public static final String RELEASE_DATE            = "release_date";
    public static final String SHARE_URL               = "share_url";
    public static final String LAST_UPDATE_TIMESTAMP   = "last_update_timestamp";
    public static final String USER                    = "user";
    /**
     * Row id; AUTOINCREMENT in the schema means ids keep rising, so ordering by it gives insertion
     * order.
     */
    public static final String ID                      = "_id";
    public static final String RELEASE_MEDIA_TYPE      = "release_media_type";

    /**
     * Milliseconds since the epoch; stays 0 for entries built from a server response, since that
     * constructor never sets it.
     */
    private long mLastUpdateTimestamp = 0;
    private String mUser;

    /**
     * Filled by save with the insert result (-1 on failure) or by loadFrom from the row; not used
     * as a key by update or delete.
     */
    private long _id;

    /**
     * Starts as an empty list, so getPackages falls back to the legacy price helper until packages
     * are set.
     */
    private List<? extends SDIPackage> mPackages = new ArrayList<SDIPackage>();

    public SDIWishlistProduct() { }

    /**
     * A response item with a nested release is a track: the release fields come from the nested
     * release and the item's own title and version become the track's. Without one, the item
     * itself is the release and no track fields are set. No price, image, share URL or timestamp
     * is copied here.
     */
    public SDIWishlistProduct(SDIGetWishlistJob.WishlistResponseItem wishlistResponseItem, String user) {

        final boolean hasTrack = wishlistResponseItem.release != null;
        setReleaseSdiId(wishlistResponseItem.releaseId);
        setReleaseTitle(hasTrack ? wishlistResponseItem.release.title : wishlistResponseItem.title);
        setReleaseVersion(hasTrack ? wishlistResponseItem.release.version : wishlistResponseItem.version);
        setArtistName(hasTrack ? wishlistResponseItem.release.artistAppearsAs : wishlistResponseItem.artistAppearsAs);

        if (hasTrack) {
            setTrackSdiId(wishlistResponseItem.trackId);
            setTrackTitle(wishlistResponseItem.title);
            setTrackVersion(wishlistResponseItem.version);
        }

        setUser(user);
    }

    /**
     * Release-only entry, so no track id is set; the timestamp is the creation time.
     */
    public SDIWishlistProduct(final SDIPurchasableRelease purchasableRelease, final String user) {

        setReleaseSdiId(purchasableRelease.getSdiId());
        setReleaseTitle(purchasableRelease.getTitle());
        setReleaseVersion(purchasableRelease.getVersion());
        setReleaseImageUrl(purchasableRelease.getImageUrl());
        setReleaseDate(purchasableRelease.getReleaseDate());
        setArtistSdiId(purchasableRelease.getArtistSdiId());
        setArtistName(purchasableRelease.getArtistName());
        // The release and this object are passed to SDIPurchasableItem.Helper.transfer.
        SDIPurchasableItem.Helper.transfer(purchasableRelease, this);
        setRawShareUrl(purchasableRelease.getRawShareUrl());
        setLastUpdateTimestamp(new Date().getTime());
        setUser(user);
    }

    /**
     * Track entry: release id, title, version, image and date come from the release, while the
     * artist, track fields and share URL come from the track.
     */
    public SDIWishlistProduct(final SDIPurchasableRelease purchasableRelease, final SDIPurchasableTrack purchasableTrack, final String user) {

        setReleaseSdiId(purchasableRelease.getSdiId());
        setReleaseTitle(purchasableRelease.getTitle());
        setReleaseVersion(purchasableRelease.getVersion());
        setReleaseImageUrl(purchasableRelease.getImageUrl());
        setReleaseDate(purchasableRelease.getReleaseDate());
        setArtistSdiId(purchasableTrack.getArtistSdiId());
        setArtistName(purchasableTrack.getTrackArtist());
        setTrackSdiId(purchasableTrack.getSdiId());
        setTrackTitle(purchasableTrack.getTitle());
        setTrackVersion(purchasableTrack.getVersion());
        // The track, not the release, is passed to transfer.
        SDIPurchasableItem.Helper.transfer(purchasableTrack, this);
        setRawShareUrl(purchasableTrack.getRawShareUrl());
        setLastUpdateTimestamp(new Date().getTime());
        setUser(user);
    }

    public long get_id() {
        return _id;
    }

    public long getLastUpdateTimestamp() {
        return mLastUpdateTimestamp;
    }

    public String getUser() {
        return mUser;
    }

    public void set_id(final long id) {
        _id = id;
    }

    public void setLastUpdateTimestamp(final long lastUpdateTimestamp) {
        mLastUpdateTimestamp = lastUpdateTimestamp;
    }

    public void setUser(final String user) {
        mUser = user;
    }

    @Override
    public boolean isPurchasable() {
        return SDIPurchasableItem.Helper.isPurchasable(this);
    }

    @Override
    public float getDisplayPrice() {
        return SDIPurchasableItem.Helper.getDisplayPrice(this);
    }

    @Override
    public String getFormattedDisplayPrice() {
        return SDIPurchasableItem.Helper.getFormattedDisplayPrice(this);
    }

    @Override
    public boolean isDisplayPriceFree() {
        return SDIPurchasableItem.Helper.isDisplayPriceFree(this);
    }

    /**
     * A track id of -1 marks a release-only entry; rows saved for releases store whatever track id
     * the entry held.
     */
    public boolean isTrack() {
        return getTrackSdiId() != -1;
    }

    @Override
    public boolean isShareable() {
        // Shareable only when a raw share URL is non-empty; the displayed URL is built separately
        // by the runtime config.
        return !TextUtils.isEmpty(getRawShareUrl());
    }

    @Override
    public String getDisplayShareUrl() {
        return SDIApplication.getRuntimeConfig().getDisplayShareUrl(this);
    }

    /**
     * Stores the given list reference as-is.
     */
    public void setPackages(final List<? extends SDIPackage> packages) {
        mPackages = packages;
    }

    @Override
    public List<? extends SDIPackage> getPackages() {
        // When no packages are set but a legacy price helper exists, the helper's package list is
        // returned instead.
        if (mLegacyPriceHelper != null && JSAArrayUtil.isEmpty(mPackages)) {
            return mLegacyPriceHelper.getPackage();
        }
        else {
            return mPackages;
        }
    }

    /**
     * Writes every column, including nulls, as a new row; no uniqueness is enforced, so callers
     * check exists first if duplicates matter.
     */
    public boolean save(final SQLiteDatabase db) {
        final ContentValues values = new ContentValues();
        values.put(RELEASE_SDIID,           getReleaseSdiId());
        values.put(TRACK_SDIID,             getTrackSdiId());
        values.put(RELEASE_TITLE,           getReleaseTitle());
        values.put(TRACK_TITLE,             getTrackTitle());
        values.put(RELEASE_VERSION,         getReleaseVersion());
        values.put(TRACK_VERSION,           getTrackVersion());
        values.put(ARTIST_SDIID,            getArtistSdiId());
        values.put(ARTIST_NAME,             getArtistName());
        values.put(PRICE,                   getPrice());
        values.put(FORMATTED_PRICE,         getFormattedPrice());
        values.put(RETAIL_PRICE,            getRetailPrice());
        values.put(FORMATTED_RETAIL_PRICE,  getFormattedRetailPrice());
        values.put(CURRENCY_CODE,           getCurrencyCode());
        values.put(COVER_URL,               getImageUrl());
        values.put(RELEASE_DATE,            getReleaseDate());
        values.put(SHARE_URL,               getRawShareUrl());
        values.put(LAST_UPDATE_TIMESTAMP,   getLastUpdateTimestamp());
        values.put(USER,                    getUser());

        // RELEASE_SDIID is the null-column hack for SQLite inserts; insert returns the new row id
        // or -1 on error, which becomes both _id and the result.
        final long insertionResult = db.insert(SDIWISHLISTPRODUCT, RELEASE_SDIID, values);
        set_id(insertionResult);
        return insertionResult != -1;
    }

    /**
     * Finds rows by release id, track id and user, and rewrites them. Titles, artist name, prices,
     * timestamp and user are always written, even when null.
     */
    public void update(final SQLiteDatabase db) {
        final ContentValues values = new ContentValues();
        values.put(RELEASE_SDIID,   getReleaseSdiId());
        values.put(TRACK_SDIID,     getTrackSdiId());
        values.put(RELEASE_TITLE,   getReleaseTitle());
        values.put(TRACK_TITLE,     getTrackTitle());
        values.put(ARTIST_NAME,     getArtistName());
        // Version, artist id, cover URL, release date and share URL are only written when present
        // (non-empty, or not -1), so an item with less data keeps the stored values; e.g. an item
        // with an empty image URL leaves cover_url unchanged.
        if (!TextUtils.isEmpty(getReleaseVersion()))
            values.put(RELEASE_VERSION, getReleaseVersion());
        if (!TextUtils.isEmpty(getTrackVersion()))
            values.put(TRACK_VERSION, getTrackVersion());
        if (getArtistSdiId() != -1)
            values.put(ARTIST_SDIID,   getArtistSdiId());

        values.put(PRICE,                   getPrice());
        values.put(FORMATTED_PRICE,         getFormattedPrice());
        values.put(RETAIL_PRICE,            getRetailPrice());
        values.put(FORMATTED_RETAIL_PRICE,  getFormattedRetailPrice());
        values.put(CURRENCY_CODE,           getCurrencyCode());

        if (!TextUtils.isEmpty(getImageUrl()))
            values.put(COVER_URL,           getImageUrl());
        if (!TextUtils.isEmpty(getReleaseDate()))
            values.put(RELEASE_DATE,        getReleaseDate());
        if (!TextUtils.isEmpty(getRawShareUrl()))
            values.put(SHARE_URL,           getRawShareUrl());
        values.put(LAST_UPDATE_TIMESTAMP,   getLastUpdateTimestamp());
        values.put(USER,                    getUser());

        // Matches zero or more rows; the affected count is ignored, so an entry that was never
        // saved changes nothing silently.
        db.update(SDIWISHLISTPRODUCT,
                  values,
                  RELEASE_SDIID + " =? AND " + TRACK_SDIID + " =? AND " + USER + " =? ",
                  new String[] {
                          Long.toString(getReleaseSdiId()),
                          Long.toString(getTrackSdiId()),
                          getUser()
                  });
    }

    /**
     * Starts an unjoined thread with the application's writable database and returns at once; the
     * caller is not told when or whether the update finished.
     */
    public void updateInNewThread() {
        new Thread() {
            @Override
            public void run() {
                final SQLiteDatabase db = SDIApplication.getDbHelper().getWritableDatabase();
                update(db);
            }
        }.start();
    }

    /**
     * The cursor must already sit on a row that has every column read here, as a SELECT * on this
     * table gives. Formatted prices are not read back.
     */
    public SDIWishlistProduct loadFrom(Cursor cursor) {

        /*
         * Grab all values
         */
        set_id(             cursor.getLong(     cursor.getColumnIndex(ID)));
        setReleaseSdiId(    cursor.getLong(     cursor.getColumnIndex(RELEASE_SDIID)));
        setTrackSdiId(      cursor.getLong(     cursor.getColumnIndex(TRACK_SDIID)));
        setReleaseTitle(    cursor.getString(   cursor.getColumnIndex(RELEASE_TITLE)));
        setTrackTitle(      cursor.getString(   cursor.getColumnIndex(TRACK_TITLE)));
        setReleaseVersion(  cursor.getString(   cursor.getColumnIndex(RELEASE_VERSION)));
        setTrackVersion(    cursor.getString(   cursor.getColumnIndex(TRACK_VERSION)));
        setArtistSdiId(     cursor.getLong(     cursor.getColumnIndex(ARTIST_SDIID)));
        setArtistName(      cursor.getString(   cursor.getColumnIndex(ARTIST_NAME)));
        // Prices are read as text whatever their stored type (PRICE is TEXT, RETAIL_PRICE REAL)
        // and passed through JSAFloatUtil.toValidFloatOrDefault with 0f as the fallback.
        setPrice(           JSAFloatUtil.toValidFloatOrDefault(cursor.getString(   cursor.getColumnIndex(PRICE)), 0f));
        setRetailPrice(     JSAFloatUtil.toValidFloatOrDefault(cursor.getString(   cursor.getColumnIndex(RETAIL_PRICE)),0f));
        setCurrencyCode(                                       cursor.getString(   cursor.getColumnIndex(CURRENCY_CODE)));
        setReleaseImageUrl( cursor.getString(   cursor.getColumnIndex(COVER_URL)));
        setReleaseDate(     cursor.getString(   cursor.getColumnIndex(RELEASE_DATE)));
        setRawShareUrl(     cursor.getString(   cursor.getColumnIndex(SHARE_URL)));
        setLastUpdateTimestamp(cursor.getLong(  cursor.getColumnIndex(LAST_UPDATE_TIMESTAMP)));
        setUser(            cursor.getString(   cursor.getColumnIndex(USER)));

        return this;
    }

    /**
     * Returns false for a null or closed database without querying. Otherwise it deletes by
     * release id, track id and user and reports true only when exactly one row went; if two saved
     * rows share the key, both are removed and false is returned.
     */
    public boolean delete(final SQLiteDatabase db) {
        return db != null && db.isOpen() && db.delete(SDIWISHLISTPRODUCT,
                                                      RELEASE_SDIID + " =? AND " + TRACK_SDIID + " =? AND " + USER + " =? ",
                                                      new String[] {
                                                              Long.toString(getReleaseSdiId()),
                                                              Long.toString(getTrackSdiId()),
                                                              getUser()
                                                      }) == 1;
    }

    /**
     * Returns a new list, newest saved first through _id DESC; an empty table gives an empty list.
     */
    public static List<SDIWishlistProduct> getAllWishlistProducts(final SQLiteDatabase db, final String user) {

        final List<SDIWishlistProduct> result = new ArrayList<SDIWishlistProduct>();
        final String query = "SELECT * " +
                             "FROM " + SDIWISHLISTPRODUCT + " " +
                             "WHERE " + USER + " =?" + " " +
                             "ORDER BY " + ID + " DESC";
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(query, new String[] { user });
            // On an empty cursor moveToFirst leaves it after the last row, so the loop below does
            // not run.
            if(cursor == null) return result;

            cursor.moveToFirst();
            while(!cursor.isAfterLast()) {
                // A fresh object per row, since loadFrom fills and returns the instance it is
                // called on.
                result.add(new SDIWishlistProduct().loadFrom(cursor));
                cursor.moveToNext();
            }
        } finally {
            // Closed in finally so the cursor is released even if loading a row throws.
            if(cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return result;
    }

    public static boolean exists(final SQLiteDatabase db, final SDIWishlistProduct potentialEntity) {
        return exists(db, potentialEntity.getReleaseSdiId(), potentialEntity.getTrackSdiId(), potentialEntity.getUser());
    }

    /**
     * Returns false without querying for a null or closed database or a release id of -1. A
     * release-only entry is looked up with the track id it holds.
     */
    public static boolean exists(final SQLiteDatabase db, final long releaseSdiId, final long trackSdiId, final String user) {

        boolean bRet;
        if(db == null || !db.isOpen() || releaseSdiId == -1) return false;

        final String query = "SELECT * " +
                             "FROM " + SDIWISHLISTPRODUCT + " " +
                             "WHERE " + RELEASE_SDIID + " =? AND " + TRACK_SDIID + " =? AND " + USER + " =? ";
        Cursor cursor = null;
        try {
            final String[] whereArgs = new String[] {
                    Long.toString(releaseSdiId),
                    Long.toString(trackSdiId),
                    user
            };
            cursor = db.rawQuery(query, whereArgs);
            // Any matching row counts, so duplicates still give true.
            bRet = cursor.getCount() != 0;
        }
        finally {
            if(cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return bRet;
    }

    /**
     * True when at least one of the user's rows was removed, false when the user had none or the
     * database is closed.
     */
    public static boolean deleteAll(final SQLiteDatabase db, final String user) {
        if(!db.isOpen()) return false;

        return db.delete(SDIWISHLISTPRODUCT,
                         USER + " =? ",
                         new String[] {
                                 user
                         }) != 0;
    }

    /**
     * Runs the full migration chain from version 1, which passes every gate below, so a new table
     * gets the base schema plus the retail price and currency columns.
     */
    public static void createTable(final SQLiteDatabase db) {
        upgradeTable(db, 1, 36);
    }

    /**
     * Each step runs when the range from oldVersion to newVersion crosses its boundary, in
     * ascending order. For example, upgrading 26 to 28 skips creation and runs 26to27 then 27to28;
     * upgrading 21 to 26 changes nothing. The ALTER steps assume the table already exists.
     */
    public static void upgradeTable(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        if(oldVersion <= 20 && newVersion >= 21) {
            upgradeTable_20to21(db, oldVersion, newVersion);
        }

        if(oldVersion <= 26 && newVersion >= 27) {
            upgradeTable_26to27(db, oldVersion, newVersion);
        }

        if(oldVersion <= 27 && newVersion >= 28) {
            upgradeTable_27to28(db, oldVersion, newVersion);
        }
    }

    /**
     * Base schema. PRICE is stored as TEXT, while the later RETAIL_PRICE column is REAL. IF NOT
     * EXISTS lets the statement run safely on a table that is already there.
     */
    private static void upgradeTable_20to21(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + SDIWISHLISTPRODUCT + " (" +
                ID                      + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                RELEASE_SDIID           + " INTEGER, " +
                TRACK_SDIID             + " INTEGER, " +
                RELEASE_TITLE           + " TEXT, " +
                TRACK_TITLE             + " TEXT, " +
                RELEASE_VERSION         + " TEXT, " +
                TRACK_VERSION           + " TEXT, " +
                ARTIST_SDIID            + " INTEGER, " +
                ARTIST_NAME             + " TEXT, " +
                PRICE                   + " TEXT, " +
                FORMATTED_PRICE         + " TEXT, " +
                COVER_URL               + " TEXT, " +
                RELEASE_DATE            + " TEXT, " +
                LAST_UPDATE_TIMESTAMP   + " INTEGER, " +
                SHARE_URL               + " TEXT, " +
                USER                    + " TEXT" +
                ");");
    }

    /**
     * Adds the retail price columns; existing rows get NULL in both.
     */
    private static void upgradeTable_26to27(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        db.execSQL("ALTER TABLE " + SDIWISHLISTPRODUCT + " ADD COLUMN " + RETAIL_PRICE + " REAL");
        db.execSQL("ALTER TABLE " + SDIWISHLISTPRODUCT + " ADD COLUMN " + FORMATTED_RETAIL_PRICE + " TEXT");
    }

    private static void upgradeTable_27to28(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // SQLite type names are case-insensitive, so this column gets TEXT affinity; existing rows
        // get NULL.
        db.execSQL("ALTER TABLE " + SDIWISHLISTPRODUCT + " ADD COLUMN " + CURRENCY_CODE + " TEXt");
    }


}
