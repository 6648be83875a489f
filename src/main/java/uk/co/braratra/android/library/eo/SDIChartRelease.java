/*
 * Stores chart-ranked releases in the SQLite table sdichartrelease and reads them back, matching
 * rows by their chart number. An instance is written with insert or update from the fields it
 * inherits plus chartNumber, and is rebuilt from a cursor row by loadFrom. The static helpers run
 * the queries, turn each row into an object through loadFrom or straight into a shop item, and
 * close their cursors in finally blocks so that early returns still release them. createTable
 * replays the same versioned upgrade steps that upgradeTable uses, so the table has one schema
 * history and a new column needs a new step there.
 */
package uk.co.braratra.android.library.eo;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import nz.co.meldavia.android.util.JSAFloatUtil;

public class SDIChartRelease extends SDIShopRelease {
	private static final long serialVersionUID = 422045013586888859L;
	/**
	 * Kept as text, matching the TEXT column; it is compared as a number only in
	 * deleteChartReleasesChartNumberGreaterThan, through a CAST.
	 */
	String chartNumber;

	public static final String SDICHARTRELEASE = "sdichartrelease";
	public static final String CHARTNUMBER = "chartnumber";
	
	public String getChartNumber() {
		return chartNumber;
	}
	
	public void setChartNumber(String chartNumber) {
		this.chartNumber = chartNumber;
	}
	
	/**
	 * The row id that SQLite returns is stored with set_id; db.insert reports a failed insert as
	 * -1, which then becomes the id. CHARTNUMBER is passed as the column SQLite may set to null if
	 * the values were ever empty.
	 */
	public void insert(final SQLiteDatabase db) {
		final ContentValues v = new ContentValues();
		v.put("sdiid", getSdiId());
		v.put("title", getTitle());
		v.put("version", getVersion());
		v.put("artistsdiid", getArtistSdiId());
		v.put("artistname", getArtistName());
		v.put(CHARTNUMBER, getChartNumber());
		v.put("price", getPrice());
		v.put("formattedprice", getFormattedPrice());
		v.put("onsale", getOnSale());
		v.put("retail_price", getRetailPrice());
		v.put("formatted_retail_price", getFormattedRetailPrice());
		v.put("currency_code", getCurrencyCode());
		v.put("coverurl", getCoverUrl());
		v.put("releasedate", getReleaseDate());
		v.put("artistimageurl", getArtistImageUrl());
		v.put("label", getLabel());
		v.put("shareurl", getRawShareUrl());
		set_id(db.insert(SDICHARTRELEASE, CHARTNUMBER, v));
	}
	
	/**
	 * _id is not written, so it keeps its value; the WHERE clause matches on chart number, so
	 * every row with this chart number is overwritten.
	 */
	public void update(final SQLiteDatabase db) {
		final ContentValues v = new ContentValues();
		v.put("sdiid", getSdiId());
		v.put("title", getTitle());
		v.put("version", getVersion());
		v.put("artistsdiid", getArtistSdiId());
		v.put("artistname", getArtistName());
		v.put(CHARTNUMBER, getChartNumber());
		v.put("price", getPrice());
		v.put("formattedprice", getFormattedPrice());
		v.put("onsale", getOnSale());
		v.put("retail_price", getRetailPrice());
		v.put("formatted_retail_price", getFormattedRetailPrice());
		v.put("currency_code", getCurrencyCode());
		v.put("coverurl", getCoverUrl());
		v.put("releasedate", getReleaseDate());
		v.put("artistimageurl", getArtistImageUrl());
		v.put("label", getLabel());
		v.put("shareurl", getRawShareUrl());
		db.update(SDICHARTRELEASE,
				v,
				CHARTNUMBER + "=?",
				new String[] {String.valueOf(getChartNumber())});
	}
	
	/**
	 * Columns are looked up by name, so the column order of SELECT * does not matter. Prices are
	 * read as strings and parsed by JSAFloatUtil with 0 passed as the fallback, whichever column
	 * type the upgrade created.
	 */
	public SDIChartRelease loadFrom(final Cursor c) {
		set_id(c.getLong(c.getColumnIndex("_id")));
		setSdiId(c.getLong(c.getColumnIndex("sdiid")));
		setTitle(c.getString(c.getColumnIndex("title")));
		setVersion(c.getString(c.getColumnIndex("version")));
		setArtistSdiId(c.getLong(c.getColumnIndex("artistsdiid")));
		setArtistName(c.getString(c.getColumnIndex("artistname")));
		setChartNumber(c.getString(c.getColumnIndex(CHARTNUMBER)));
		setPrice(JSAFloatUtil.toValidFloatOrDefault(c.getString(c.getColumnIndex("price")), 0));
		setRetailPrice(JSAFloatUtil.toValidFloatOrDefault(c.getString(c.getColumnIndex("retail_price")), 0));
		setCurrencyCode(c.getString(c.getColumnIndex("currency_code")));
		setCoverUrl(c.getString(c.getColumnIndex("coverurl")));
		setReleaseDate(c.getString(c.getColumnIndex("releasedate")));
		setArtistImageUrl(c.getString(c.getColumnIndex("artistimageurl")));
		setLabel(c.getString(c.getColumnIndex("label")));
		setRawShareUrl(c.getString(c.getColumnIndex("shareurl")));
		return this;
	}
	
	/**
	 * Loads the chart release with the given chart number from the database.
	 * @param chartNumber the chart number to look up
	 * @param db the database
	 * @return the release, or null if none is found or the database is closed
	 */
	public static SDIChartRelease getByChartNumber(String chartNumber, SQLiteDatabase db) {
		
		// The chart number is bound as an argument instead of being joined into the SQL.
		String[] args = new String[]{chartNumber};
		Cursor c = null;
		if(db.isOpen()) {
			try {
				c = db.rawQuery("SELECT * FROM " + SDICHARTRELEASE + " WHERE " + CHARTNUMBER + "=?", args);
				// Only the first matching row is returned, even if more rows share the chart
				// number.
				if(c.moveToFirst()) {
					return new SDIChartRelease().loadFrom(c);
				}
			} finally {
				if (null != c && !c.isClosed()) {
					c.close();
				}
			}
		}
		return null;
		
	}

	/**
	 * Removes every row with this chart number and always returns null; when the database is
	 * closed it does nothing.
	 */
	public static SDIChartRelease deleteByChartNumber(final String chartNumber, SQLiteDatabase db) {
		final String[] args = new String[] {chartNumber};
		if(db.isOpen()) {
			db.delete(SDICHARTRELEASE, CHARTNUMBER + "=?", args);
		}
		return null;
	}

	public static ArrayList<SDIChartRelease> getChartReleases(SQLiteDatabase db, final int count) {
		Cursor c = null;
		
		try {
			// There is no ORDER BY, so which rows fall inside the limit follows SQLite's scan
			// order, not chart order.
			c = db.rawQuery("SELECT * FROM " + SDICHARTRELEASE + " LIMIT ?", new String[] {Integer.toString(count)});
			ArrayList<SDIChartRelease> releases = new ArrayList<SDIChartRelease>(c.getCount());
			
			// The result is ignored on purpose: on an empty cursor isAfterLast is already true, so
			// the loop is skipped and an empty list comes back.
			c.moveToFirst();
			while (!c.isAfterLast()) {
				releases.add(new SDIChartRelease().loadFrom(c));
				c.moveToNext();
			}
			return releases; }
		 finally {
			if (null != c && !c.isClosed()) {
				c.close();
			}
		}
	}
	
	public static ArrayList<SDIChartRelease> getAllChartReleases(SQLiteDatabase db) {
		
		Cursor c = null;		
		try {
			c = db.rawQuery("SELECT * FROM " + SDICHARTRELEASE, null);
			// Unlike getChartReleases, an empty table gives null, not an empty list, so callers
			// must check for null.
			if (c.moveToFirst()) {
				ArrayList<SDIChartRelease> releases = new ArrayList<SDIChartRelease>(c.getCount());
				while (!c.isAfterLast()) {
					releases.add(new SDIChartRelease().loadFrom(c));
					c.moveToNext();
				}
				return releases; }
			return null;
		}
		 finally {
			if (null != c && !c.isClosed()) {
				c.close();
			}
		}
	}
	
	public static int deleteChartReleasesChartNumberGreaterThan(SQLiteDatabase db, final int chartNumber) {
		// The CAST makes the comparison numeric. With chartNumber 40, rows "41" and "100" are
		// deleted and "9" is kept, whereas a text comparison would rank "9" above "41". Returns
		// the number of rows deleted.
		return db.delete(SDICHARTRELEASE, "CAST(" + CHARTNUMBER + " AS INTEGER) > ?", new String[] {Integer.toString(chartNumber)});
	}

	/**
	 * Maps each row straight into an SDIReleaseShopItem tagged as a chart release, without
	 * creating an SDIChartRelease; like getAllChartReleases, it returns null for an empty table.
	 */
	public static ArrayList<SDIReleaseShopItem> getAllChartReleasesAsChartItems(SQLiteDatabase db) {
		
		Cursor c = null;		
		try {
			c = db.rawQuery("SELECT * FROM " + SDICHARTRELEASE, null);
			if (c.moveToFirst()) {
				ArrayList<SDIReleaseShopItem> items = new ArrayList<SDIReleaseShopItem>(c.getCount());
				while (!c.isAfterLast()) {
					SDIReleaseShopItem shopItem = new SDIReleaseShopItem(0);
					shopItem.setReleaseSdiId(c.getLong(c.getColumnIndex("sdiid")));
					shopItem.setReleaseTitle(c.getString(c.getColumnIndex("title")));
					shopItem.setReleaseVersion(c.getString(c.getColumnIndex("version")));
					shopItem.setArtistSdiId(c.getLong(c.getColumnIndex("artistsdiid")));
					shopItem.setArtistName(c.getString(c.getColumnIndex("artistname")));
					shopItem.setChartNumber(c.getString(c.getColumnIndex(CHARTNUMBER)));
					shopItem.setPrice(JSAFloatUtil.toValidFloatOrDefault(c.getString(c.getColumnIndex("price")), 0));
					shopItem.setRetailPrice(JSAFloatUtil.toValidFloatOrDefault(c.getString(c.getColumnIndex("retail_price")), 0));
					shopItem.setCurrencyCode(c.getString(c.getColumnIndex("currency_code")));
					// The cover URL column fills the item's release image URL.
					shopItem.setReleaseImageUrl(c.getString(c.getColumnIndex("coverurl")));
					shopItem.setReleaseDate(c.getString(c.getColumnIndex("releasedate")));
					shopItem.setArtistImageUrl(c.getString(c.getColumnIndex("artistimageurl")));
					shopItem.setLabel(c.getString(c.getColumnIndex("label")));
					shopItem.setType(SDIShopItem.SDI_ITEM_TYPE_CHART_RELEASE);
					shopItem.setRawShareUrl(c.getString(c.getColumnIndex("shareurl")));
					items.add(shopItem);
					c.moveToNext();
				}
				return items; }
			return null;
		}
		 finally {
			if (null != c && !c.isClosed()) {
				c.close();
			}
		}
	}

	public static long getAllChartReleasesCount(SQLiteDatabase db) {
		// Runs a count of all rows without loading them.
		return DatabaseUtils.queryNumEntries(db, SDICHARTRELEASE);
	}
	
	/**
	 * Create our SDIChartRelease table by applying every schema change
	 * from the first version onwards.
	 * @param db the database
	 */
	public static void createTable(SQLiteDatabase db) {
		// Starting at 1 makes every step run in order, beginning with the CREATE in 5to6. The
		// upper bound 36 lies above the last step, 33, so a step placed beyond 36 would also need
		// this number raised.
		SDIChartRelease.upgradeTable(db, 1, 36);
	}

	/**
	 * We change schemas with each version of the database.
	 * @param db the database
	 * @param oldVersion the current schema version
	 * @param newVersion the target schema version
	 */
	public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Each step runs when the range from oldVersion to newVersion crosses its boundary, and
		// the steps run in ascending order so each ALTER finds the table it changes. For example,
		// old 9 and new 28 runs 9to10, 26to27 and 27to28.
		if(oldVersion <= 5 && newVersion >= 6)
			SDIChartRelease.upgradeTable_5to6(db, oldVersion, newVersion);
		if(oldVersion <= 7 && newVersion >= 8)
			SDIChartRelease.upgradeTable_7to8(db, oldVersion, newVersion);
		if(oldVersion <= 9 && newVersion >= 10)
			SDIChartRelease.upgradeTable_9to10(db, oldVersion, newVersion);
		if(oldVersion <= 26 && newVersion >= 27)
			SDIChartRelease.upgradeTable_26to27(db, oldVersion, newVersion);
		if(oldVersion <= 27 && newVersion >= 28)
			SDIChartRelease.upgradeTable_27to28(db, oldVersion, newVersion);
		if(oldVersion <= 32 && newVersion >= 33)
			SDIChartRelease.upgradeTable_32to33(db, oldVersion, newVersion);
	}
	
	private static void upgradeTable_32to33(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Rows that already exist get 0 in the new column.
		db.execSQL("ALTER TABLE " + SDICHARTRELEASE + " ADD COLUMN onsale INTEGER DEFAULT 0");
	}
	
	private static void upgradeTable_27to28(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("ALTER TABLE " + SDICHARTRELEASE + " ADD COLUMN currency_code TEXT");
	}
	
	private static void upgradeTable_26to27(SQLiteDatabase db, int oldVersion, int newVersion) {
		// retail_price is REAL while price is TEXT; both are read through getString and parsed in
		// the same way.
		db.execSQL("ALTER TABLE " + SDICHARTRELEASE + " ADD COLUMN retail_price REAL");
		db.execSQL("ALTER TABLE " + SDICHARTRELEASE + " ADD COLUMN formatted_retail_price TEXT");
	}


	private static void upgradeTable_5to6(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The table first appears at version 6 with only these columns, and later columns arrive
		// through the ALTER steps. Adding a column here instead would make those ALTERs fail as
		// duplicates when createTable replays them.
		db.execSQL(
				"CREATE TABLE " + SDICHARTRELEASE + 
				" (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "sdiid INTEGER, "
					+ "artistsdiid INTEGER, "
					+ "title TEXT, "
					+ "artistname TEXT, "
					+ CHARTNUMBER + " TEXT, "
					+ "price TEXT, "
					+ "formattedprice TEXT, "
					+ "coverurl TEXT, "
					+ "releasedate TEXT);"
				);
	}
	
	private static void upgradeTable_7to8(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("ALTER TABLE " + SDICHARTRELEASE + " ADD COLUMN artistimageurl TEXT");
		db.execSQL("ALTER TABLE " + SDICHARTRELEASE + " ADD COLUMN label TEXT");
	}

	private static void upgradeTable_9to10(SQLiteDatabase db, int oldVersion, int newVersion) {
		// version is added here, so the version column read by loadFrom and the item mapper exists
		// only from schema 10 on.
		db.execSQL("ALTER TABLE " + SDICHARTRELEASE + " ADD COLUMN shareurl TEXT");
		db.execSQL("ALTER TABLE " + SDICHARTRELEASE + " ADD COLUMN version TEXT");
	}
}
