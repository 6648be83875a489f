/*
 * Maps a genre with a string id, a name and a count to rows of the "sdigenre" table. Instance
 * methods write the fields through save or update and read a row with loadFrom. Static lookups
 * open the application's readable database themselves, query by string id, by row id or for all
 * rows, and build each result object with loadFrom. Genres sort by name ignoring case.
 */
package uk.co.braratra.android.library.eo;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.util.JSAArrayUtil;

import uk.co.braratra.android.library.SDIApplication;

public class SDIGenre implements Comparable<SDIGenre> {

	// DB
	public static final String ID = "_id";
	public static final String SDIID = "sdiid";
	public static final String COUNT = "count";
	public static final String NAME = "name";
	public static final String SDIGENRE = "sdigenre";
	
	/**
	 * The row id is set by save or loadFrom; sdiId is a string here, not a number as in SDIFormat.
	 */
	private long _id;
	private String sdiId;
	private long count;
	private String name;

	public long get_id() {
		return _id;
	}

	public void set_id(long _id) {
		this._id = _id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSdiId() {
		return sdiId;
	}

	public void setSdiId(String sdiId) {
		this.sdiId = sdiId;
	}

	public long getCount() {
		return count;
	}

	public void setCount(long count) {
		this.count = count;
	}

	
	/**
	 * Save into database.
	 */
	public void save(SQLiteDatabase database) {
		
		ContentValues values = new ContentValues();
		values.put(SDIID, getSdiId());
		values.put(COUNT, getCount());
		values.put(NAME, getName());
		
		// Stores whatever insert returns, so a failed insert leaves the id at -1.
		set_id(database.insert(SDIGENRE, SDIID, values));
	}
	
	public void update(SQLiteDatabase database) {
		
		ContentValues values = new ContentValues();
		values.put(SDIID, getSdiId());
		values.put(COUNT, getCount());
		values.put(NAME, getName());
		
		// Matches both the string id and the row id; the count of updated rows is not returned.
		database.update(SDIGENRE, values, SDIID + "=? AND " + ID + "=?", new String[] { String.valueOf(getSdiId()), String.valueOf(get_id()) });
	}
	
	/**
	 * Load from cursor.
	 * @return the populated object.
	 */
	public SDIGenre loadFrom(Cursor c) {
		
		// Cursor should always be moved before calling this method!!
		set_id(c.getLong(c.getColumnIndex(ID)));
		// Reads the cursor's current row, which the caller must already have positioned.
		setSdiId(c.getString(c.getColumnIndex(SDIID)));
		setCount(c.getLong(c.getColumnIndex(COUNT)));
		setName(c.getString(c.getColumnIndex(NAME)));
		
		return this;
	}
	
	/**
	 * Get from database.
	 * @return a populated object.
	 */
	public static SDIGenre getBySdiId(String sdiId) {
		
		// Returns the first matching row, or null when none match.
		List<SDIGenre> genres = getBySdiIds(JSAArrayUtil.toArrayList(new String[] { sdiId }));
		if (genres.size() == 0)
			return null;
		
		return genres.get(0);
	}

	/**
	 * Get genres from disk.
	 * @return the locally stored genres with the given sdi ids.
	 */
	public static List<SDIGenre> getBySdiIds(List<String> sdiIds) {
		
		List<SDIGenre> result = new ArrayList<SDIGenre>();
		// The IN list is built from "?" and sdiIds.size() through JSAArrayUtil, so each id is
		// bound as a query argument rather than placed into the SQL text.
		Cursor c = SDIApplication.getDbHelper().getReadableDatabase().rawQuery("SELECT * FROM " + SDIGENRE + " WHERE " + SDIID + " IN (" + JSAArrayUtil.join(JSAArrayUtil.add(new ArrayList<String>(), "?", 0, sdiIds.size()), ", ") + ")", JSAArrayUtil.toArray(sdiIds, String.class));
		try {
			c.moveToFirst();
			while (!c.isAfterLast()) {
				result.add(new SDIGenre().loadFrom(c));
				c.moveToNext();
			}
			
		} finally {
			// The finally block closes the cursor even when loading a row throws.
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
		return result;
	}

	/**
	 * Get from database.
	 * @return a populated genre.
	 */
	public static SDIGenre getById(String id) {
		
		List<SDIGenre> genres = getByIds(JSAArrayUtil.toArrayList(new String[] { id }));
		if (genres.size() == 0)
			return null;
		
		return genres.get(0);
	}

	/**
	 * Get genres from disk.
	 * @return the locally stored genres with the given database ids.
	 */
	public static List<SDIGenre> getByIds(List<String> ids) {
		
		List<SDIGenre> result = new ArrayList<SDIGenre>();
		// Same query shape as getBySdiIds but filtered on the row-id column.
		Cursor c = SDIApplication.getDbHelper().getReadableDatabase().rawQuery("SELECT * FROM " + SDIGENRE + " WHERE " + ID + " IN (" + JSAArrayUtil.join(JSAArrayUtil.add(new ArrayList<String>(), "?", 0, ids.size()), ", ") + ")", JSAArrayUtil.toArray(ids, String.class));
		try {
			c.moveToFirst();
			while (!c.isAfterLast()) {
				result.add(new SDIGenre().loadFrom(c));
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
	 * Get genres from disk.
	 * @return all the locally stored genres.
	 */
	public static List<SDIGenre> getAllGenres() {
		
		Cursor c = null;

		try {

			c = SDIApplication.getDbHelper().getReadableDatabase().rawQuery("SELECT * FROM " + SDIGENRE, null);
			// An empty table returns a new empty list; the finally block still closes the cursor
			// on this early return.
			if (!c.moveToFirst())
				return new ArrayList<SDIGenre>();

			// Pre-sized from the row count, since every row is loaded.
			List<SDIGenre> genres = new ArrayList<SDIGenre>(c.getCount());
			while (!c.isAfterLast()) {
				genres.add(new SDIGenre().loadFrom(c));
				c.moveToNext();
			}
			return genres;
		} finally {
			if (c != null && !c.isClosed())
				c.close();
		}
	}
	
  @Override
  public String toString() {
  	return getName();
  }

	@Override
	public int compareTo(SDIGenre rhs) {
		
		// Compares lower-cased names, so "rock" and "Rock" rank equal; both genres need a non-null
		// name.
		return getName().toLowerCase().compareTo(rhs.getName().toLowerCase());
	}
}
