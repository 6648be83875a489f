/*
 * Shop item that also keeps a row id and a chart number, held as text, and maps itself to the
 * sdichartartist table. save and insert add a row and keep the new row id, update rewrites the
 * rows that share its chart number, and loadFrom fills the object from the current cursor row.
 * Static helpers fetch by chart number, list all rows or a limited number, count rows and delete
 * rows by chart number.
 */
package uk.co.braratra.android.library.eo;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * SDIChartArtist is an extension of {@link SDIShopItem} that is stored in the
 * {@code sdichartartist} table together with its {@code chartNumber}.
 */
public class SDIChartArtist extends SDIShopItem {

	public static final String SDICHARTARTIST = "sdichartartist";
	public static final String ID = "_id";
	public static final String SDIID = "sdiid";
	public static final String NAME = "name";
	public static final String CHARTNUMBER = "chartnumber";
	public static final String ARTISTIMAGEURL = "artistimageurl";

	private static final long serialVersionUID = -4084318575719598007L;

	/**
	 * Row id from the table; insert and save store whatever db.insert returns, which is -1 when
	 * the insert fails.
	 */
	private long _id;
	private String chartNumber;
	

	public long get_id() {
		return _id;
	}

	public void set_id(long _id) {
		this._id = _id;
	}

	@Override
	public String getChartNumber() {
		return chartNumber;
	}

	@Override
	public void setChartNumber(String chartNumber) {
		this.chartNumber = chartNumber;
	}
	
	public void save(SQLiteDatabase db){
		ContentValues cv = new ContentValues();
		cv.put(SDIID, getArtistSdiId());
		cv.put(NAME, getArtistName());
		cv.put(CHARTNUMBER, getChartNumber());
		cv.put(ARTISTIMAGEURL, getArtistImageUrl());
		// CHARTNUMBER is the null-column hack; the returned row id replaces _id.
		long newId = db.insert(SDICHARTARTIST, CHARTNUMBER, cv);

		set_id(newId);
	}
	
	public void update(SQLiteDatabase db){
		ContentValues cv = new ContentValues();
		cv.put(SDIID, getArtistSdiId());
		cv.put(NAME, getArtistName());
		cv.put(CHARTNUMBER, getChartNumber());
		cv.put(ARTISTIMAGEURL, getArtistImageUrl());
		// Matches on chart number rather than _id, so every row with that chart number gets these
		// values; String.valueOf turns a null chart number into the text "null".
		db.update(SDICHARTARTIST, cv, CHARTNUMBER + "=?", new String[]{ String.valueOf(getChartNumber()) });
	}
	
	/**
	 * Every named column must be in the cursor's projection; returns this so a new instance can be
	 * loaded in one expression.
	 */
	public SDIChartArtist loadFrom(Cursor c) {
		set_id(c.getLong(c.getColumnIndex(ID)));
		setArtistSdiId(c.getLong(c.getColumnIndex(SDIID)));
		setArtistName(c.getString(c.getColumnIndex(NAME)));
		setChartNumber(c.getString(c.getColumnIndex(CHARTNUMBER)));
		setArtistImageUrl(c.getString(c.getColumnIndex(ARTISTIMAGEURL)));
		return this;
	}

	public static SDIChartArtist getByChartNumber(String chartNumber, SQLiteDatabase db) {
		SDIChartArtist artist = null;
		Cursor cursor = null;
		String[] whereArgs = new String[] { chartNumber };

		// A closed database gives null without running a query.
		if (db.isOpen()) {
			try {
				cursor = db.rawQuery("SELECT * FROM " + SDICHARTARTIST + " WHERE " + CHARTNUMBER + "=?",
						whereArgs);
				// When several rows share the chart number, only the first row the query returns
				// is loaded.
				if (cursor.moveToFirst()) {
					artist = new SDIChartArtist().loadFrom(cursor);
				}
				cursor.close();
			} finally {
				if (cursor != null && !cursor.isClosed())
					cursor.close();
			}
		}
		return artist;
	}
	
	/**
	 * Deletes the chart artists with the given chart number; always returns null.
	 * @param chartNumber
	 * @param db
	 * @return
	 */
	public static SDIChartArtist deleteByChartNumber(String chartNumber, SQLiteDatabase db) {
		SDIChartArtist artist = null;
		String[] whereArgs = new String[] { chartNumber };

		if (db.isOpen()) {
			db.delete(SDICHARTARTIST, CHARTNUMBER + "=?", whereArgs);
		}
		return artist;
	}

	/**
	 * Get all chart artist data from the database.
	 * @param db
	 * @return
	 */
	public static ArrayList<SDIChartArtist> getAllChartArtists(SQLiteDatabase db) {
		// Stays null when the table is empty, so callers get null rather than an empty list.
		ArrayList<SDIChartArtist> artistList = null;
		Cursor cursor = null;

		try {
			String sql = "SELECT * FROM " + SDICHARTARTIST;
			cursor = db.rawQuery(sql, null);
			if (cursor.moveToFirst()) {
				artistList = new ArrayList<SDIChartArtist>(cursor.getCount());

				// Walks from the first row to past the last, adding one loaded artist per row.
				while (!cursor.isAfterLast()) {
					SDIChartArtist item = new SDIChartArtist();
					item.loadFrom(cursor);
					artistList.add(item);
					cursor.moveToNext();
				}
			}

		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return artistList;
	}

	public static ArrayList<SDIChartArtist> getChartArtists(SQLiteDatabase db, int amount) {
		ArrayList<SDIChartArtist> artistList = null;
		Cursor cursor = null;

		try {
			String sql = "SELECT * FROM " + SDICHARTARTIST + " LIMIT ?";
			String[] whereArgs = new String[] { Integer.toString(amount) };
			// The limit is bound as a string argument to the LIMIT placeholder.
			cursor = db.rawQuery(sql, whereArgs);
			// Unlike getAllChartArtists, this always builds a list, so no rows gives an empty list
			// rather than null.
			artistList = new ArrayList<SDIChartArtist>(cursor.getCount());

			// On an empty cursor isAfterLast is already true, so the loop body never runs.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				SDIChartArtist item = new SDIChartArtist();
				item.loadFrom(cursor);
				artistList.add(item);

				cursor.moveToNext();
			}
		} finally {

			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return artistList;
	}

	public static long getAllChartArtistsCount(SQLiteDatabase db) {
		// Counts every row in the table with no filter.
		return DatabaseUtils.queryNumEntries(db, SDICHARTARTIST);
	}

	/**
	 * Stores a chart artist in the database.
	 * @param db
	 */
	public void insert(SQLiteDatabase db) {
		ContentValues cv = new ContentValues();
		cv.put(SDIID, getArtistSdiId());
		cv.put(NAME, getArtistName());
		cv.put(CHARTNUMBER, getChartNumber());
		cv.put(ARTISTIMAGEURL, getArtistImageUrl());

		long newId = db.insert(SDICHARTARTIST, CHARTNUMBER, cv);

		this.set_id(newId);
	}
	
	/**
	 * Removes all chart artists whose chart number is greater than {@code chartNumberVal}
	 * @param db
	 * @param chartNumberVal
	 * @return
	 */
	public static int deleteChartArtistsChartNumberGreaterThan(SQLiteDatabase db, int chartNumberVal) {
		// Compares chart numbers as integers, not text; example: with 10, rows "9", "10" and "11"
		// leave only "11" deleted, and the count of removed rows is returned.
		return db.delete(SDICHARTARTIST, "CAST(" + CHARTNUMBER + " AS INTEGER) > ?", new String[]{Integer.toString(chartNumberVal)});
	}
}
