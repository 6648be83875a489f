/*
 * Records, per user, when an action last happened and uses that time to decide whether cached data
 * for the action needs refreshing. Constructors fill in the current time and the application's
 * user email when these are not given, and they reject a null action or user.
 * UserActionTimestampDatabase maps instances to and from the sdiuseractiontimestamp table, whose
 * action column is the primary key. isCacheRefreshRequired reads through that database and
 * compares the stored time with a maximum cache age.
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

/**
 * An POJO for storing the timestamp relative to an action.
 */
public class SDIUserActionTimestamp {

    public static final String SDIUSERACTIONTIMESTAMP = "sdiuseractiontimestamp";
    
    public static final String ACTION = "sdiuseractiontimestamp_action";
    public static final String TIMESTAMP = "sdiuseractiontimestamp_timestamp";
    public static final String USER = "sdiuseractiontimestamp_user";
    
    private String mAction;
    private long mTimestamp;
    private String mUser;
    
    public SDIUserActionTimestamp(String action) {
        // The timestamp is milliseconds since the epoch, taken from Date.getTime.
        this(action, new Date().getTime());
    }
    
    public SDIUserActionTimestamp(String action, long timestamp) {
        // Uses the email of the user held by the application model; if that is null, the
        // three-argument constructor throws.
        this(action, timestamp, SDIApplication.getApplicationModel().getUserEmail());
    }
    
    public SDIUserActionTimestamp(String action, long timestamp, String user) {
        // The timestamp is not checked, so any long, including zero or a negative value, is
        // accepted.
        if (action == null || user == null) {
            throw new IllegalArgumentException();
        }
        
        mAction = action;
        mTimestamp = timestamp;
        mUser = user;
    }
    
    public String getAction() {
        return mAction;
    }
    
    public long getTimestamp() {
        return mTimestamp;
    }
    
    public String getUser() {
        return mUser;
    }
    
    /**
     * Checks the current user's stored timestamp against the given cache age to see if a cache
     * refresh is required.
     */
    public static boolean isCacheRefreshRequired(String action, long cacheAgeInMillis) {
        SDIDbHelper dbHelper = SDIApplication.getDbHelper();
        JSADbBase<SDIUserActionTimestamp, JSADbBase.QueryParams, JSADbBase.UpdateParams> database =
                dbHelper.getUserActionTimestampDatabase();
        // Filters by the current user and the given action.
        List<SDIUserActionTimestamp> userActionTimestamps =
                database.getSelectedItems(SDIUserActionTimestamp.USER + " =? AND "
                        + SDIUserActionTimestamp.ACTION + " =? ", new String []{
                        SDIApplication.getApplicationModel().getUserEmail(), action},
                dbHelper.getReadableDatabase(), false);

        // No stored row for this user and action counts as never cached, so a refresh is required.
        if (userActionTimestamps == null || userActionTimestamps.isEmpty()) {
            // this is the first cache.
            return true;
        }

        long timeNowInMillis = new Date().getTime();
        // Only the first row is read; with action as the table's primary key there is at most one
        // row per action.
        SDIUserActionTimestamp actionTimestamp = userActionTimestamps.get(0);
        // Refreshes when the stored time is older than now minus the allowed age: with now 10,000,
        // age 3,000 and a stored time of 6,000, the cutoff 7,000 is later, so it refreshes, while
        // a stored time of 8,000 does not.
        if ((timeNowInMillis - cacheAgeInMillis) > actionTimestamp.getTimestamp()) {
            // cache has expired, refresh again.
            return true;
        }

        // cache is still valid no need to refresh again.
        return false;
    }

    public static class UserActionTimestampDatabase extends
            JSADbBase<SDIUserActionTimestamp, JSADbBase.QueryParams, JSADbBase.UpdateParams> {
        @Override
        public String getTableName() {
            return SDIUSERACTIONTIMESTAMP;
        }
        
        @Override
        protected String getUniqueColumnName() {
            // Rows are identified by action alone, matching the primary key in createTable, and
            // getUniqueId supplies each instance's action.
            return ACTION;
        }
        
        @Override
        protected String getUniqueId(SDIUserActionTimestamp t) {
            return t.getAction();
        }
        
        @Override
        protected ContentValues getContentValuesForInsert(SDIUserActionTimestamp t, SQLiteDatabase db,
                UpdateParams userParams) {
            // Insert and update write the same three columns.
            return getContentValuesForInsertOrUpdate(t, db, userParams);
        }
        
        @Override
        protected ContentValues getContentValuesForUpdate(SDIUserActionTimestamp t, SQLiteDatabase db,
                UpdateParams userParams) {
            return getContentValuesForInsertOrUpdate(t, db, userParams);
        }
        
        private ContentValues getContentValuesForInsertOrUpdate(SDIUserActionTimestamp t, SQLiteDatabase db,
                UpdateParams userParams) {
            ContentValues cv = new ContentValues();
            cv.put(SDIUserActionTimestamp.ACTION, t.getAction());
            cv.put(SDIUserActionTimestamp.TIMESTAMP, t.getTimestamp());
            cv.put(SDIUserActionTimestamp.USER, t.getUser());
            return cv;
        }
        
        @Override
        public SDIUserActionTimestamp loadItemFromCursor(Cursor cursor, SQLiteDatabase db,
                boolean isListQuery, QueryParams userParams) {
            String action = cursor.getString(cursor.getColumnIndex(ACTION));
            long timestamp = cursor.getLong(cursor.getColumnIndex(TIMESTAMP));
            String user = cursor.getString(cursor.getColumnIndex(USER));
            // Rows are rebuilt through the three-argument constructor, so the stored user is kept
            // rather than replaced by the current one, and a null action or user read from a row
            // throws IllegalArgumentException.
            return new SDIUserActionTimestamp(action, timestamp, user);
        }
        
        @Override
        public void createTable(SQLiteDatabase db) throws Exception {
            List columns = new ArrayList();
            // With action as TEXT PRIMARY KEY the table holds one row per action name; timestamp
            // and user are NOT NULL.
            columns.add(new JSATuple(ACTION, "TEXT PRIMARY KEY"));
            columns.add(new JSATuple(TIMESTAMP, "INTEGER NOT NULL"));
            columns.add(new JSATuple(USER, "TEXT NOT NULL"));
            db.execSQL(buildCreateTableSQL(columns, true));
        }
        
        /**
         * A version change leaves this table as it is.
         */
        @Override
        public void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) throws Exception {
            // no op
        }
    }
}
