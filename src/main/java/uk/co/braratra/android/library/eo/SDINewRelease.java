/*
 * Persists shop new releases in their own SQLite table and reads them back. save writes one row
 * from this object's getters and keeps the generated row id. loadFrom and getAllNewReleases
 * rebuild objects from rows, and getAllNewReleasesAsShopItems maps the same rows onto shop items.
 * createTable and upgradeTable build the schema in versioned steps, and the columns the readers
 * and writers use exist only after those steps have run.
 */
package uk.co.braratra.android.library.eo;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import nz.co.meldavia.android.util.JSAFloatUtil;

import uk.co.braratra.android.library.SDIApplication;

/**
 * Represents a new release of the shop, stored in its own table.
 */
public class SDINewRelease extends SDIShopRelease
{
	private static final long	serialVersionUID	= -7028765372914771449L;

	/**
	 * Table name used by every query and schema step in this class.
	 */
	public static final String	SDINEWRELEASE		= "sdinewrelease";

	public void save (SQLiteDatabase rdb)
	{
		ContentValues cv = new ContentValues();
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
		cv.put("shareurl", getRawShareUrl());
		cv.put("release_media_type", getReleaseMediaType());
		// insert returns the new row id, or -1 on failure, and that value becomes this object's
		// _id; sdiid is the column insert may set to null if the values were empty.
		set_id(rdb.insert(SDINEWRELEASE, "sdiid", cv));
	}

	public SDINewRelease loadFrom (Cursor c)
	{
		// Fills this instance from the cursor's current row and returns it for chaining after new;
		// the caller must position the cursor first. The formattedprice and formatted_retail_price
		// columns are not read here.
		set_id(c.getLong(c.getColumnIndex("_id")));
		setSdiId(c.getLong(c.getColumnIndex("sdiid")));
		setTitle(c.getString(c.getColumnIndex("title")));
		setArtistSdiId(c.getLong(c.getColumnIndex("artistsdiid")));
		setArtistName(c.getString(c.getColumnIndex("artistname")));
		// Prices are read as strings and converted with 0f passed as the fallback value.
		setPrice(JSAFloatUtil.toValidFloatOrDefault(c.getString(c.getColumnIndex("price")), 0f));
		setRetailPrice(JSAFloatUtil.toValidFloatOrDefault(c.getString(c.getColumnIndex("retail_price")), 0f));
		setCurrencyCode(c.getString(c.getColumnIndex("currency_code")));
		setCoverUrl(c.getString(c.getColumnIndex("coverurl")));
		setReleaseDate(c.getString(c.getColumnIndex("releasedate")));
		setArtistImageUrl(c.getString(c.getColumnIndex("artistimageurl")));
		setLabel(c.getString(c.getColumnIndex("label")));
		setRawShareUrl(c.getString(c.getColumnIndex("shareurl")));
		setReleaseMediaType(c.getString(c.getColumnIndex("release_media_type")));
		return this;
	}

	public static ArrayList<SDINewRelease> getAllNewReleases (SQLiteDatabase rdb)
	{
		Cursor c = null;
		try
		{
			// Newest first by releasedate, which is compared as TEXT because the column is
			// declared that way.
			c = rdb.rawQuery("SELECT * FROM " + SDINEWRELEASE + " ORDER BY releasedate DESC", null);
			// An empty table yields null, not an empty list, and the finally block still closes
			// the cursor.
			if (c.moveToFirst() == false) return null;

			ArrayList<SDINewRelease> l = new ArrayList<SDINewRelease>(c.getCount());
			while (c.isAfterLast() == false)
			{
				l.add(new SDINewRelease().loadFrom(c));
				c.moveToNext();
			}
			return l;
		} finally
		{
			if (c != null && c.isClosed() == false) c.close();
		}
	}
	
	public static ArrayList<SDIReleaseShopItem> getAllNewReleasesAsShopItems (SQLiteDatabase rdb)
	{
		Cursor c = null;
		try
		{
			c = rdb.rawQuery("SELECT * FROM " + SDINEWRELEASE + " ORDER BY releasedate DESC", null);
			if (c.moveToFirst() == false) return null;

			ArrayList<SDIReleaseShopItem> l = new ArrayList<SDIReleaseShopItem>(c.getCount());
			while (c.isAfterLast() == false)
			{
				// Each row becomes a shop item constructed with 0, marked as
				// SDIITEM_TYPE_NEW_RELEASE, with coverurl used as its release image URL.
				SDIReleaseShopItem sdi = new SDIReleaseShopItem(0);
				sdi.setReleaseSdiId(c.getLong(c.getColumnIndex("sdiid")));
				sdi.setReleaseTitle(c.getString(c.getColumnIndex("title")));
				sdi.setArtistSdiId(c.getLong(c.getColumnIndex("artistsdiid")));
				sdi.setArtistName(c.getString(c.getColumnIndex("artistname")));
				sdi.setPrice(JSAFloatUtil.toValidFloatOrDefault(c.getString(c.getColumnIndex("price")), 0f));
				sdi.setRetailPrice(JSAFloatUtil.toValidFloatOrDefault(c.getString(c.getColumnIndex("retail_price")), 0f));
				sdi.setCurrencyCode(c.getString(c.getColumnIndex("currency_code")));
				sdi.setReleaseImageUrl(c.getString(c.getColumnIndex("coverurl")));
				sdi.setReleaseDate(c.getString(c.getColumnIndex("releasedate")));
				sdi.setArtistImageUrl(c.getString(c.getColumnIndex("artistimageurl")));
				sdi.setLabel(c.getString(c.getColumnIndex("label")));
				sdi.setType(SDIShopItem.SDIITEM_TYPE_NEW_RELEASE);
				sdi.setRawShareUrl(c.getString(c.getColumnIndex("shareurl")));
				l.add(sdi);
				c.moveToNext();
			}
			return l;
		} finally
		{
			if (c != null && c.isClosed() == false) c.close();
		}
	}

	public static void deleteAll ()
	{
		SQLiteDatabase wdb = SDIApplication.getDbHelper().getWritableDatabase();
		// A null where clause removes every row.
		wdb.delete(SDINEWRELEASE, null, null);
	}

	/**
	 * Synchronized on the class, so concurrent checks run one at a time.
	 */
	public static synchronized boolean isInDatabase (long id, String price)
	{
		SQLiteDatabase rdb = SDIApplication.getDbHelper().getReadableDatabase();
		Cursor c = rdb.rawQuery("SELECT * FROM " + SDINEWRELEASE, null);
		try
		{
			if (c.moveToFirst())
			{
				// go through all results in the cursor
				while (c.isAfterLast() == false)
				{
					// A row matches only when formattedprice equals price exactly as a string and
					// sdiid equals id. For example, id 42 with price "7.99" matches only a row
					// holding sdiid 42 and formattedprice "7.99", and a null price never matches.
					if (c.getString(c.getColumnIndex("formattedprice")) != null && c.getString(c.getColumnIndex("formattedprice")).equals(price) && c.getLong(c.getColumnIndex("sdiid")) == id)
					{
						return true;
					}
					c.moveToNext();
				}
			}
		} finally
		{
			if (!c.isClosed()) c.close();
		}
		return false;
	}

	/**
	 * Creates this new release table, used for <strong>fresh</strong> installs. For any further upgrades, use upgrade table.
	 * 
	 * @param wdb The writable database.
	 */
	public static void createTable (SQLiteDatabase wdb)
	{
		// Starting at version 1 runs every step in upgradeTable: the table is created and then
		// each column addition is applied.
		upgradeTable(wdb, 1, 36);
	}
	
	
	/**
	 * Upgrades this table from one database version to another, applying every step in between.
	 * @param wdb The writable database.
	 * @param oldVersion Version of the db that this is upgrading from.
	 * @param newVersion The updated version of the db that this is upgrading to.
	 */
	public static void upgradeTable(SQLiteDatabase wdb, int oldVersion, int newVersion)
	{
		// Each step runs when the version range crosses it, in ascending order, so the table
		// exists before columns are added. Example: going from 9 to 27 runs 9to10, 14to15 and
		// 26to27; it skips 5to6 and 7to8 because 9 is above 7, and skips 27to28 because 27 is
		// below 28.
		if (oldVersion <= 5 && newVersion >= 6)
			upgradeTable_5to6(wdb, oldVersion, newVersion);

		if (oldVersion <= 7 && newVersion >= 8)
			upgradeTable_7to8(wdb, oldVersion, newVersion);
		
		if (oldVersion <= 9 && newVersion >= 10)
			upgradeTable_9to10(wdb, oldVersion, newVersion);
		
		if (oldVersion <= 14 && newVersion >= 15)
			upgradeTable_14to15(wdb, oldVersion, newVersion);
		
		if (oldVersion <= 26 && newVersion >= 27) 
			upgradeTable_26to27(wdb, oldVersion, newVersion);
		
		if (oldVersion <= 27 && newVersion >= 28) 
			upgradeTable_27to28(wdb, oldVersion, newVersion);
	}


	private static void upgradeTable_5to6 (SQLiteDatabase wdb, int oldVersion, int newVersion)
	{
		// Base table only; later steps add the remaining columns that save and loadFrom use.
		String sql = "CREATE TABLE " + SDINEWRELEASE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, sdiid INTEGER, artistsdiid"
				+ " INTEGER, title TEXT, artistname TEXT, price TEXT, formattedprice TEXT, coverurl TEXT, "
				+ "releasedate TEXT);";
		wdb.execSQL(sql);
	}


	private static void upgradeTable_7to8 (SQLiteDatabase wdb, int oldVersion, int newVersion)
	{
		wdb.execSQL("ALTER TABLE " + SDINEWRELEASE + " ADD COLUMN artistimageurl TEXT");
		wdb.execSQL("ALTER TABLE " + SDINEWRELEASE + " ADD COLUMN label TEXT");
	}
	
	
	private static void upgradeTable_9to10 (SQLiteDatabase wdb, int oldVersion, int newVersion)
	{
		wdb.execSQL("ALTER TABLE " + SDINEWRELEASE + " ADD COLUMN shareurl TEXT");
		// The version column is added here but is not written by save or read by loadFrom.
		wdb.execSQL("ALTER TABLE " + SDINEWRELEASE + " ADD COLUMN version TEXT");
	}
	
	
	private static void upgradeTable_14to15 (SQLiteDatabase wdb, int oldVersion, int newVersion)
	{
		wdb.execSQL("ALTER TABLE " + SDINEWRELEASE + " ADD COLUMN release_media_type TEXT");
	}
	
	private static void upgradeTable_26to27 (SQLiteDatabase wdb, int oldVersion, int newVersion)
	{
		// retail_price is declared REAL while price is TEXT; the readers fetch both with getString
		// and then parse them.
		wdb.execSQL("ALTER TABLE " + SDINEWRELEASE + " ADD COLUMN retail_price REAL");
		wdb.execSQL("ALTER TABLE " + SDINEWRELEASE + " ADD COLUMN formatted_retail_price TEXT");
	}
	
	private static void upgradeTable_27to28 (SQLiteDatabase wdb, int oldVersion, int newVersion)
	{
		wdb.execSQL("ALTER TABLE " + SDINEWRELEASE + " ADD COLUMN currency_code TEXt");
	}
}
