/*
 * Builds and migrates the app's SQLite database. A fresh install runs onCreate, which creates
 * every table at its current shape: some through the table classes' createTable, some with raw SQL
 * here, the genre and timestamp tables through the four helper objects, and the cache tables
 * through createCaches. An existing install runs onUpgrade, which lets each table class upgrade
 * itself and then walks a version chain that adds the raw-SQL tables in the step where each first
 * appeared. Both paths must end with the same columns. The remaining methods empty groups of
 * tables inside a transaction, insert one fixed artist row, build index SQL and list the typed
 * tables for the superclass.
 */
package uk.co.braratra.android.library.eo;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.LinkedHashMap;
import java.util.Map;

import nz.co.meldavia.android.database.JSASQLiteOpenHelper;
import nz.co.meldavia.android.database.JSATypedDbBase;
import nz.co.meldavia.android.database.JSATypedDbHelper;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSALogUtil;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.eo.database.model.SDIDbeCacheTrack;
import uk.co.braratra.android.library.eo.database.model.SDIDbeStorageFolder;
import uk.co.braratra.android.library.eo.database.table.SDIDbCacheTrack;
import uk.co.braratra.android.library.eo.database.table.SDIDbStorageFolder;

public class SDIDbHelper extends JSATypedDbHelper
{
    /**
     * Used only by the first constructor; the second constructor takes its own database name.
     */
    private static final String DATABASE_NAME                = "musicstore.db";
    
    // version numbers, used for db upgrading
    public static final int     FIRST_SCHEMA_VERSION         = 1;
    public static final int     SCHEMA_VERSION_1             = 1;
    public static final int     SCHEMA_VERSION_2             = 2;
    public static final int     SCHEMA_VERSION_3             = 3;
    public static final int     SCHEMA_VERSION_4             = 4;
    public static final int     SCHEMA_VERSION_5             = 5;
    public static final int     SCHEMA_VERSION_6             = 6;
    public static final int     SCHEMA_VERSION_7             = 7;
    public static final int     SCHEMA_VERSION_8             = 8;
    public static final int     SCHEMA_VERSION_9             = 9;
    public static final int     SCHEMA_VERSION_10            = 10;
    public static final int     SCHEMA_VERSION_11            = 11;
    public static final int     SCHEMA_VERSION_12            = 12;
    public static final int     SCHEMA_VERSION_13            = 13;
    public static final int     SCHEMA_VERSION_14            = 14;
    public static final int     SCHEMA_VERSION_15            = 15;
    public static final int     SCHEMA_VERSION_16            = 16;
    /**
     * There are no constants for 17 and 18; onUpgrade uses the literal 18 at that point in the
     * chain.
     */
    public static final int     SCHEMA_VERSION_19            = 19;
    public static final int     SCHEMA_VERSION_20            = 20;
    public static final int     SCHEMA_VERSION_21            = 21;
    public static final int     SCHEMA_VERSION_22            = 22;
    public static final int     SCHEMA_VERSION_23            = 23;
    public static final int     SCHEMA_VERSION_24            = 24;
    public static final int     SCHEMA_VERSION_25            = 25;
    public static final int     SCHEMA_VERSION_26            = 26;
    public static final int     SCHEMA_VERSION_27            = 27;
    public static final int     SCHEMA_VERSION_28            = 28;
    public static final int     SCHEMA_VERSION_29            = 29;
    public static final int     SCHEMA_VERSION_30            = 30;
    public static final int     SCHEMA_VERSION_31            = 31;
    public static final int     SCHEMA_VERSION_32            = 32;
    public static final int     SCHEMA_VERSION_33            = 33;
    public static final int     SCHEMA_VERSION_34            = 34;
    public static final int     SCHEMA_VERSION_35            = 35;
    public static final int     SCHEMA_VERSION_36            = 36;
    
    /**
     * The first constructor passes this as the schema version, and onUpgrade's chain must end at
     * this value. Adding version 37 means a new block after the one for 36 and new range checks so
     * that 36 still reaches it.
     */
    public static final int     CURRENT_SCHEMA_VERSION       = SCHEMA_VERSION_36;
    
    /**
     * One instance of each helper lives as long as this object. onCreate, the upgrade blocks and
     * the getters all use these same instances, so callers get the objects that created the
     * tables.
     */
    private final SDIReleaseGenre.ReleaseGenreDatabase RELEASE_GENRE_DATABASE = new SDIReleaseGenre.ReleaseGenreDatabase();
    private final SDIArtistGenre.ArtistGenreDatabase   ARTIST_GENRE_DATABASE  = new SDIArtistGenre.ArtistGenreDatabase();
    private final SDIActionTimestamp.ActionTimestampDatabase ACTION_TIMESTAMP_DATABASE = new SDIActionTimestamp.ActionTimestampDatabase();
    private final SDIUserActionTimestamp.UserActionTimestampDatabase USER_ACTION_TIMESTAMP_DATABASE = new SDIUserActionTimestamp.UserActionTimestampDatabase();

    /*
     * Constructors
     */
    
    public SDIDbHelper(Context pContext)
    {
        // create the helper with the specified database name and the current schema version
        super(new JSASQLiteOpenHelper.DefaultConfig(
                pContext,
                DATABASE_NAME,
                CURRENT_SCHEMA_VERSION
        ));
    }
    
    /*
     * Use for creating a database with a specific version/schema.
     */
    public SDIDbHelper(Context pContext, String pDatabaseName, int pVersionNumber)
    {
        // Unlike the first constructor, this one skips DefaultConfig and passes the given name and
        // version straight to the superclass, with null as the third argument.
        super(pContext, pDatabaseName, null, pVersionNumber);
    }
    
    /*
     * Member Functions : Definitions
     */
    
    @Override
    public void onCreate(SQLiteDatabase pDb)
    {
        // The superclass runs first; this class then adds its own tables.
        super.onCreate(pDb);

        // The table classes build their current schemas here, so on a fresh install none of the
        // upgrade blocks below need to run for them.
        SDITrack.createTable(pDb);
        SDIFormat.createTable(pDb);
        SDIDownloadTrack.createTable(pDb);
        SDIRelease.createTable(pDb);
        SDIArtist.createTable(pDb);
        SDIWishlistProduct.createTable(pDb);
        SDIPlaylist.createTable(pDb);
        SDIPlaylistTrack.createTable(pDb);
        
        // This and the next two tables link rows by id: tracks to formats, tracks to artists and
        // releases to artists.
        pDb.execSQL("CREATE TABLE sditrackformat (_id INTEGER PRIMARY KEY AUTOINCREMENT, trackid INTEGER, formatid INTEGER);");
        
        pDb.execSQL("CREATE TABLE sditrackartist (_id INTEGER PRIMARY KEY AUTOINCREMENT, trackid INTEGER, artistid INTEGER);");
        
        pDb.execSQL("CREATE TABLE sdireleaseartist (_id INTEGER PRIMARY KEY AUTOINCREMENT, releaseid INTEGER, artistid INTEGER);");
        
        // Same statement as the block for version 3 in onUpgrade; the two must be kept in step or
        // fresh and upgraded installs will differ.
        pDb.execSQL("CREATE TABLE sdiscrobble (_id INTEGER PRIMARY KEY AUTOINCREMENT, trackid INTEGER, title TEXT, duration INTEGER, playtimestamp INTEGER, artistname TEXT, albumname TEXT, albumartistname TEXT, tracknumber INTEGER, sentstatus INTEGER);");
        
        // Column names come from SDICreditCard's constants so its queries match this table.
        // is_default is declared here, while an upgraded install gets it only from
        // upgradeToVersion17, there as NOT NULL with a default of 0.
        pDb.execSQL("CREATE TABLE " + SDICreditCard.SDICREDITCARD + " (" + SDICreditCard.ID
                + " INTEGER PRIMARY KEY AUTOINCREMENT, " + SDICreditCard.SDIID + " INTEGER, "
                + SDICreditCard.CARDHOLDERNAME + " TEXT, " + SDICreditCard.EXPIRYDATE + " TEXT, "
                + SDICreditCard.LAST4DIGITS + " TEXT, " + SDICreditCard.TYPE + " TEXT, " + SDICreditCard.IS_DEFAULT
                + " INTEGER" + ");");

        // Each helper table is created in its own try, so a failure is logged, the other tables
        // are still created and onCreate does not throw.
        try
        {
            this.RELEASE_GENRE_DATABASE.createTable(pDb);
        }
        catch (Exception e)
        {
            JSALogUtil.e("error creating database", e, SDIDbHelper.class);
        }
        try
        {
            this.ACTION_TIMESTAMP_DATABASE.createTable(pDb);
        }
        catch (Exception e)
        {
            JSALogUtil.e("error creating database", e, SDIDbHelper.class);
        }
        try
        {
            this.ARTIST_GENRE_DATABASE.createTable(pDb);
        }
        catch (Exception e)
        {
            JSALogUtil.e("error creating database", e, SDIDbHelper.class);
        }
        try
        {
            this.USER_ACTION_TIMESTAMP_DATABASE.createTable(pDb);
        }
        catch (Exception e)
        {
            JSALogUtil.e("error creating database", e, SDIDbHelper.class);
        }

        // create each of the cache tables
        this.createCaches(pDb);
    }

    /**
     * Create all cache tables.
     *
     * @param pDb The database handle.
     */
    private void createCaches(SQLiteDatabase pDb)
    {
        // Cache tables are grouped here so onCreate builds them all in one call; in onUpgrade the
        // same tables are added across several blocks.
        SDINewRelease.createTable(pDb);
        SDIEditorialRelease.createTable(pDb);
        SDIChartRelease.createTable(pDb);
        SDIChartTrack.createTable(pDb);

        // Same statement as in the version 5 block of onUpgrade; sdiid is TEXT here but INTEGER in
        // sdichartartist.
        pDb.execSQL("CREATE TABLE sdigenre (_id INTEGER PRIMARY KEY AUTOINCREMENT, count INTEGER, name TEXT, sdiid TEXT);");

        pDb.execSQL("CREATE TABLE sdichartartist (_id INTEGER PRIMARY KEY AUTOINCREMENT, sdiid INTEGER, chartnumber TEXT, artistimageurl TEXT, name TEXT);");
    }
    
    /**
     * Order matters: the superclass runs, then each table class upgrades its own table from
     * pOldVersion, then the chain below handles tables built here with raw SQL.
     */
    @Override
    public void onUpgrade(SQLiteDatabase pDb, int pOldVersion, int pNewVersion)
    {
        super.onUpgrade(pDb, pOldVersion, pNewVersion);

        // Each table class gets both versions and decides its own steps, which is why these
        // classes have no blocks in the chain.
        SDITrack.upgradeTable(pDb, pOldVersion, pNewVersion);
        SDIFormat.upgradeTable(pDb, pOldVersion, pNewVersion);
        SDIDownloadTrack.upgradeTable(pDb, pOldVersion, pNewVersion);
        SDIRelease.upgradeTable(pDb, pOldVersion, pNewVersion);
        SDIArtist.upgradeTable(pDb, pOldVersion, pNewVersion);
        SDINewRelease.upgradeTable(pDb, pOldVersion, pNewVersion);
        SDIEditorialRelease.upgradeTable(pDb, pOldVersion, pNewVersion);
        SDIChartRelease.upgradeTable(pDb, pOldVersion, pNewVersion);
        SDIChartTrack.upgradeTable(pDb, pOldVersion, pNewVersion);
        SDIWishlistProduct.upgradeTable(pDb, pOldVersion, pNewVersion);
        SDIPlaylist.upgradeTable(pDb, pOldVersion, pNewVersion);
        SDIPlaylistTrack.upgradeTable(pDb, pOldVersion, pNewVersion);

        // The steps form a chain: each block checks the current version and advances it one step.
        // An install at pOldVersion therefore runs every later block in turn. Example: from
        // version 20, the blocks for 20 onwards run, ending at 36.
        int theVersion = pOldVersion;
        // Blocks with no SQL still advance theVersion; without them the chain would stop, and
        // every later block would be skipped.
        if (theVersion == SCHEMA_VERSION_1)
        {
            theVersion = SCHEMA_VERSION_2;
        }
        
        if (theVersion == SCHEMA_VERSION_2)
        {
            theVersion = SCHEMA_VERSION_3;
        }
        
        // From version 3, this block creates sdiscrobble, and every later block then runs in turn
        // up to 36.
        if (theVersion == SCHEMA_VERSION_3)
        {
            // created the scrobble table
            pDb.execSQL("CREATE TABLE sdiscrobble (_id INTEGER PRIMARY KEY AUTOINCREMENT, trackid INTEGER, title TEXT, duration INTEGER, playtimestamp INTEGER, artistname TEXT, albumname TEXT, albumartistname TEXT, tracknumber INTEGER, sentstatus INTEGER);");
            
            theVersion = SCHEMA_VERSION_4;
        }
        
        if (theVersion == SCHEMA_VERSION_4)
        {
            theVersion = SCHEMA_VERSION_5;
        }
        
        // The card table made here has no is_default column; upgradeToVersion17 adds it later in
        // the chain. The genre cache table is created in the same step.
        if (theVersion == SCHEMA_VERSION_5)
        {
            pDb.execSQL("CREATE TABLE " + SDICreditCard.SDICREDITCARD + " (" + SDICreditCard.ID
                    + " INTEGER PRIMARY KEY AUTOINCREMENT, " + SDICreditCard.SDIID + " INTEGER, "
                    + SDICreditCard.CARDHOLDERNAME + " TEXT, " + SDICreditCard.EXPIRYDATE + " TEXT, "
                    + SDICreditCard.LAST4DIGITS + " TEXT, " + SDICreditCard.TYPE + " TEXT" + ");");
            
            // created the genre cache table
            pDb.execSQL("CREATE TABLE sdigenre (_id INTEGER PRIMARY KEY AUTOINCREMENT, count INTEGER, name TEXT, sdiid TEXT);");
            theVersion = SCHEMA_VERSION_6;
        }
        
        if (theVersion == SCHEMA_VERSION_6)
        {
            theVersion = SCHEMA_VERSION_7;
        }
        
        if (theVersion == SCHEMA_VERSION_7)
        {
            // created the chartartists table
            pDb.execSQL("CREATE TABLE sdichartartist (_id INTEGER PRIMARY KEY AUTOINCREMENT, sdiid INTEGER, chartnumber TEXT, artistimageurl TEXT, name TEXT);");
            theVersion = SCHEMA_VERSION_8;
        }
        
        if (theVersion == SCHEMA_VERSION_8)
        {
            theVersion = SCHEMA_VERSION_9;
        }
        
        if (theVersion == SCHEMA_VERSION_9)
        {
            theVersion = SCHEMA_VERSION_10;
        }
        
        if (theVersion == SCHEMA_VERSION_10)
        {
            // no operation required.
            theVersion = SCHEMA_VERSION_11;
        }
        
        if (theVersion == SCHEMA_VERSION_11)
        {
            // no operation required.
            theVersion = SCHEMA_VERSION_12;
        }
        
        if (theVersion == SCHEMA_VERSION_12)
        {
            // no operation required.
            theVersion = SCHEMA_VERSION_13;
        }

        // Both tables are created in separate tries, so one failure is logged and the other is
        // still created before the chain moves on to 14.
        if (theVersion == SCHEMA_VERSION_13)
        {
            try
            {
                this.RELEASE_GENRE_DATABASE.createTable(pDb);
            }
            catch (Exception e)
            {
                JSALogUtil.e("error upgrading database", e, SDIDbHelper.class);
            }
            try
            {
                this.ACTION_TIMESTAMP_DATABASE.createTable(pDb);
            }
            catch (Exception e)
            {
                JSALogUtil.e("error upgrading database", e, SDIDbHelper.class);
            }
            theVersion = SCHEMA_VERSION_14;
        }

        // Set by the blocks for 14, 23, 31 and 33 and read after the chain to decide on a locker
        // resync. A start at 33 sets it in the block for 33; a start at 34 or 35 skips every block
        // that sets it, so no sync runs.
        boolean isUpgradeFromV19OrAbove = false;
        if (theVersion == SCHEMA_VERSION_14)
        {
            isUpgradeFromV19OrAbove = true;
            theVersion = SCHEMA_VERSION_15;
        }

        if (theVersion == SCHEMA_VERSION_15)
        {
            theVersion = SCHEMA_VERSION_16;
        }

        // No block handles 17, so after the version 17 changes theVersion goes straight to 18.
        if (theVersion == SCHEMA_VERSION_16)
        {
            this.upgradeToVersion17(pDb);

            theVersion = 18;
        }

        // The artist genre table is created in its own try; a failure is logged and the chain
        // still advances to 19.
        if (theVersion == 18)
        {
            try
            {
                this.ARTIST_GENRE_DATABASE.createTable(pDb);
            }
            catch (Exception e)
            {
                JSALogUtil.e("error upgrading database", e, SDIDbHelper.class);
            }

            theVersion = SCHEMA_VERSION_19;
        }

        if (theVersion == SCHEMA_VERSION_19)
        {
            theVersion = SCHEMA_VERSION_20;
        }

        if (theVersion == SCHEMA_VERSION_20)
        {
            theVersion = SCHEMA_VERSION_21;
        }

        // A failure to create the user action timestamp table is logged, and the chain still moves
        // on to 22.
        if (theVersion == SCHEMA_VERSION_21)
        {
            try
            {
                this.USER_ACTION_TIMESTAMP_DATABASE.createTable(pDb);
            }
            catch (Exception e)
            {
                JSALogUtil.e("error upgrading database", e, SDIDbHelper.class);
            }

            theVersion = SCHEMA_VERSION_22;
        }

        // This step changes a cache preference, not the schema, and reaches it through the
        // application model.
        if (theVersion == SCHEMA_VERSION_22)
        {
            // expire chart cache tracks from a previous version
            SDIApplication.getApplicationModel().getPreferencesModel()
                    .setCacheExpiryDate("cache_chart_tracks_date_indexed", 1L);

            theVersion = SCHEMA_VERSION_23;
        }

        // the locker tracks are resynced when upgrading through these versions
        if (theVersion == SCHEMA_VERSION_23)
        {
            theVersion = SCHEMA_VERSION_24;
            isUpgradeFromV19OrAbove = true;
        }

        // Versions 24 through 30 need no schema changes of their own here.
        if (theVersion >= SCHEMA_VERSION_24 && theVersion < SCHEMA_VERSION_31)
        {
            theVersion = SCHEMA_VERSION_31;
        }

        if (theVersion == SCHEMA_VERSION_31)
        {
            theVersion = SCHEMA_VERSION_32;
            isUpgradeFromV19OrAbove = true;
        }

        if (theVersion == SCHEMA_VERSION_32)
        {
            theVersion = SCHEMA_VERSION_33;
        }

        if (theVersion == SCHEMA_VERSION_33)
        {
            isUpgradeFromV19OrAbove = true;
            theVersion = SCHEMA_VERSION_34;
        }

        // Starts at 34 or 35 land here directly; every other start that reached 34 through the
        // chain also ends at 36.
        if (theVersion >= SCHEMA_VERSION_34 && theVersion < SCHEMA_VERSION_36)
        {
            theVersion = SCHEMA_VERSION_36;
        }


        SDIApplication.getApplication().getApplicationContext();
        // The sync runs only after every schema step is done, so it works against the upgraded
        // tables.
        if (isUpgradeFromV19OrAbove)
        {
            SDIApplication.getDataHub().syncLockerTracks(true);
        }
    }
    
    /**
     * The ALTER must come first: getMostRecentCard loads through loadFrom, which reads is_default
     * and needs the column. After the ALTER every existing row holds 0.
     */
    private void upgradeToVersion17(SQLiteDatabase pDb)
    {
        pDb.execSQL("ALTER TABLE " + SDICreditCard.SDICREDITCARD + " ADD COLUMN " + SDICreditCard.IS_DEFAULT
                + " INTEGER NOT NULL DEFAULT 0");
        
        // Picks the row with the highest _id; this is null when the table is empty or the database
        // is not open, and then no card becomes the default.
        SDICreditCard theCard = SDICreditCard.getMostRecentCard(pDb);
        if (theCard != null)
        {
            theCard.setIsDefault(1);
            // update matches on sdiId (on _id for a card still at -1), so any other card rows with
            // the same sdiId also become the default.
            theCard.update(pDb);
        }
    }
    
    /*
     * Member Functions : Definitions
     */
    
    public void wipeLoggedInUserDatabaseTables(SQLiteDatabase pDb, boolean pWipePlaylists)
    {
        // All deletes share one transaction: if any DELETE throws, setTransactionSuccessful is
        // skipped and endTransaction rolls every table back, so none is left half-wiped.
        pDb.beginTransaction();
        try
        {
            wipeDatabaseTable(pDb, "sdiactiontimestamp");
            wipeDatabaseTable(pDb, "sdiartist");
            wipeDatabaseTable(pDb, "sdiartistgenre");
            wipeDatabaseTable(pDb, "sdicachetrack");
            wipeDatabaseTable(pDb, SDICreditCard.SDICREDITCARD);
            wipeDatabaseTable(pDb, "sdidownloadtrack");

            // With pWipePlaylists false, the playlist, playlist track, wishlist and user action
            // timestamp tables keep their rows, while everything else for the user is cleared.
            if (pWipePlaylists)
            {
                wipeDatabaseTable(pDb, "sdiplaylist");
            }

            if (pWipePlaylists)
            {
                wipeDatabaseTable(pDb, "sdiplaylisttrack");
            }

            wipeDatabaseTable(pDb, "sdirelease");
            wipeDatabaseTable(pDb, "sdireleaseartist");
            wipeDatabaseTable(pDb, "sdireleasegenre");
            wipeDatabaseTable(pDb, "sdiscrobble");
            wipeDatabaseTable(pDb, "sditrack");
            wipeDatabaseTable(pDb, "sditrackartist");
            wipeDatabaseTable(pDb, "sditrackformat");

            if (pWipePlaylists)
            {
                // SQLite matches table names regardless of case, so this upper-case name reaches
                // the same table the wishlist class uses.
                wipeDatabaseTable(pDb, "SDIWISHLISTPRODUCT");
            }

            if (pWipePlaylists)
            {
                wipeDatabaseTable(pDb, "sdiuseractiontimestamp");
            }

            pDb.setTransactionSuccessful();
        }
        finally
        {
            pDb.endTransaction();
        }
    }
    
    /**
     * Wipe the shop cache tables in the database.
     *
     * @param pDb The database to wipe the tables for.
     */
    public void wipeShopCacheDatabaseTables(SQLiteDatabase pDb, boolean pPopulateCacheFirst)
    {
        // Like the user wipe, the deletes here commit together or not at all.
        pDb.beginTransaction();
        
        try
        {
            wipeDatabaseTable(pDb, "sdichartartist");
            wipeDatabaseTable(pDb, "sdichartrelease");
            wipeDatabaseTable(pDb, "sdicharttrack");
            wipeDatabaseTable(pDb, "sdieditorialrelease");
            wipeDatabaseTable(pDb, "sdigenre");
            wipeDatabaseTable(pDb, "sdinewrelease");
            
            // The model calls run before the transaction is marked successful, so if one throws,
            // the table deletes also roll back. Their in-memory changes are not part of the
            // database transaction.
            SDIApplicationModel theModel = SDIApplication.getApplicationModel();
            theModel.getPreferencesModel().clearDatabaseCacheDates();
            theModel.getShopHomeModel().clearHasRequestedSectionReleases();
            theModel.getShopHomeModel().clearSectionReleases();

            pDb.setTransactionSuccessful();
        }
        finally
        {
            pDb.endTransaction();
        }
    }
    
    /**
     * Wipes a single table out.
     * 
     * @param pDb The database to wipe the table for.
     */
    private static final void wipeDatabaseTable(SQLiteDatabase pDb, String pTable)
    {
        // Removes every row but keeps the table and its schema. The name is concatenated into the
        // SQL, and every caller here passes a fixed name.
        pDb.execSQL("DELETE FROM " + pTable);
    }
    
    /*
     * Member Functions : Definitions
     */
    
    public void insertVariousArtistsArtist()
    {
        // The helper opens its own writable handle here instead of taking one as the other methods
        // do.
        SQLiteDatabase theDb = getWritableDatabase();
        
        // Nothing here checks for an existing row, so each call runs the insert again. The sdiid
        // and the two zero dates are fixed values.
        theDb.execSQL("INSERT INTO sdiartist (sdiid, purchasedate, downloaddate, artisttype, name, appearsas, url, share_url) VALUES("
                + "209"
                + ",0,0,0,'Various Artists','Various Artists','http://www.music-store.example/artists/various-artists/?partner=YOUR_PARTNER_ID','http://www.music-store.example/artists/various-artists/?partner=YOUR_PARTNER_ID');");
    }

    /*
     * Member Functions : Getters
     */

    public SDIReleaseGenre.ReleaseGenreDatabase getReleaseGenreDatabase()
    {
        return RELEASE_GENRE_DATABASE;
    }

    public SDIArtistGenre.ArtistGenreDatabase getArtistGenreDatabase()
    {
        return ARTIST_GENRE_DATABASE;
    }

    public SDIActionTimestamp.ActionTimestampDatabase getActionTimestampDatabase()
    {
        return ACTION_TIMESTAMP_DATABASE;
    }

    public SDIUserActionTimestamp.UserActionTimestampDatabase getUserActionTimestampDatabase()
    {
        return USER_ACTION_TIMESTAMP_DATABASE;
    }

    /**
     * Null or empty pColumns throws IllegalArgumentException. Example, with join placing the
     * separator between elements: table sditrack, columns trackid and formatid give CREATE INDEX
     * trackid_formatid_idx ON sditrack (trackid, formatid);. The index name comes from the columns
     * only, not the table.
     */
    protected String buildCreateIndexSQL(String pTable, String... pColumns)
    {
        if (pColumns == null || pColumns.length == 0)
        {
            throw new IllegalArgumentException();
        }
        String theIndexName = JSAArrayUtil.join(pColumns, "_") + "_idx";
        String theColumns = JSAArrayUtil.join(pColumns, ", ");
        String theSql = "CREATE INDEX " + theIndexName + " ON " + pTable + " (" + theColumns + ");";
        return theSql;
    }

    /**
     * Keyed by entity class, with each table object built for pSchemaVersion. A LinkedHashMap
     * keeps insertion order, so iteration yields the storage folder table before the cache track
     * table.
     */
    @Override
    protected Map<Class<?>, JSATypedDbBase<?>> getTableMap(Context pContext, int pSchemaVersion)
    {
        Map<Class<?>, JSATypedDbBase<?>> theMap = new LinkedHashMap<Class<?>, JSATypedDbBase<?>>();
        SDIDbStorageFolder theDbStorageFolder = new SDIDbStorageFolder(this, pSchemaVersion);
        theMap.put(SDIDbeStorageFolder.class, theDbStorageFolder);
        SDIDbCacheTrack theCacheTrack = new SDIDbCacheTrack(pContext, this, pSchemaVersion);
        theMap.put(SDIDbeCacheTrack.class, theCacheTrack);

        return theMap;
    }
}
