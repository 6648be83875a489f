/*
 * Records when a named action last happened, as an action string plus a millisecond time, and
 * stores it in a table with one row per action. isCacheRefreshRequired looks up the stored row for
 * an action through the application's database helper and compares its age against a timeout. The
 * nested ActionTimestampDatabase maps instances to and from rows for the JSADbBase persistence
 * base and reports the action column as the unique column.
 */
package uk.co.braratra.android.library.eo;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import nz.co.meldavia.android.database.JSADbBase;
import nz.co.meldavia.android.tuple.JSATuple;

import uk.co.braratra.android.library.SDIApplication;

public class SDIActionTimestamp {

	private String mAction;
	private long mTimestamp;

	/**
	 * Column names are prefixed with the table name, so "sdiactiontimestamp_action" and
	 * "sdiactiontimestamp_timestamp" match the columns createTable builds.
	 */
	public static final String SDIACTIONTIMESTAMP = "sdiactiontimestamp";
	public static final String ACTION = SDIACTIONTIMESTAMP + "_action";
	public static final String TIMESTAMP = SDIACTIONTIMESTAMP + "_timestamp";

	public SDIActionTimestamp(String action) {
		// Stamps the action with the current wall-clock time in milliseconds since the epoch.
		this(action, new Date().getTime());
	}
	
	public SDIActionTimestamp(String action, long timestamp) {
		// The action is the table's primary key and the unique id, so a null action is refused at
		// construction.
		if(action == null) throw new IllegalArgumentException();
		mAction = action;
		mTimestamp = timestamp;
	}
	
	public String getAction() {
		return mAction;
	}
	
	public long getTimestamp() {
		return mTimestamp;
	}
	
	/**
	 * Returns true if no timestamp is stored for the action or the stored one is older than
	 * {@code refreshTimeoutDuration} milliseconds.
	 * @param action
	 * @param refreshTimeoutDuration
	 * @return
	 */
	public static boolean isCacheRefreshRequired(String action, long refreshTimeoutDuration){
		
		SDIDbHelper dbHelper = SDIApplication.getDbHelper();
		SDIActionTimestamp timestamp = dbHelper.getActionTimestampDatabase().getItem(action, dbHelper.getReadableDatabase(), false);
		
		// An action with no stored row counts as never refreshed.
		if(timestamp == null){
			return true;
		}
		
		long currentTimeInMilli = new Date().getTime();
		// Example: timeout 60000, now 1000000 gives 940000, so a stored 930000 needs a refresh
		// while 950000 does not; a stored time exactly equal to the cutoff does not.
		return (currentTimeInMilli - refreshTimeoutDuration) > timestamp.getTimestamp() ? true : false;
	}
	
	public static class ActionTimestampDatabase extends JSADbBase<SDIActionTimestamp, JSADbBase.QueryParams, JSADbBase.UpdateParams>{

		@Override
		protected String getUniqueColumnName() {
			return ACTION;
		}

		@Override
		protected String getUniqueId(SDIActionTimestamp item) {
			return item.mAction;
		}

		@Override
		protected ContentValues getContentValuesForInsert(SDIActionTimestamp item, SQLiteDatabase db, UpdateParams updateParams) {
			return getContentValuesForInsertOrUpdate(item, db, updateParams);
		}

		@Override
		protected ContentValues getContentValuesForUpdate(SDIActionTimestamp item, SQLiteDatabase db, UpdateParams updateParams) {
			return getContentValuesForInsertOrUpdate(item, db, updateParams);
		}
		
		private ContentValues getContentValuesForInsertOrUpdate(SDIActionTimestamp item, SQLiteDatabase db, UpdateParams updateParams){
			ContentValues values = new ContentValues();
			// Insert and update write the same two columns, so an update replaces the stored time
			// for that action.
			values.put(ACTION, item.mAction);
			values.put(TIMESTAMP, item.mTimestamp);
			return values;
		}

		@Override
		public SDIActionTimestamp loadItemFromCursor(Cursor c, SQLiteDatabase db, boolean close, QueryParams queryParams) {
			String action = c.getString(c.getColumnIndex(ACTION));
			long stamp = c.getLong(c.getColumnIndex(TIMESTAMP));
			return new SDIActionTimestamp(action, stamp);
		}

		@Override
		public void createTable(SQLiteDatabase db) throws Exception {
			List<JSATuple> columns = new ArrayList<JSATuple>();
			// TEXT PRIMARY KEY on the action keeps at most one timestamp row per action.
			columns.add(new JSATuple(ACTION, "TEXT PRIMARY KEY"));
			columns.add(new JSATuple(TIMESTAMP, "INTEGER NOT NULL"));
			db.execSQL(buildCreateTableSQL(columns));
		}

		@Override
		public String getTableName() {
			return SDIACTIONTIMESTAMP;
		}

		@Override
		public void upgradeTable(SQLiteDatabase db, int oldVer, int newVer) throws Exception {
			// no upgrades necessary
		}
		
	}
	
}
