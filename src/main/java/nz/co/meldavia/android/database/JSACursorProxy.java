package nz.co.meldavia.android.database;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;

/**
 * A cursor that passes every call to the cursor it wraps; subclasses add typed getters or change single calls.
 */
public class JSACursorProxy extends CursorWrapper {

    public JSACursorProxy(Cursor cursor) {
        super(cursor);
    }

    /**
     * A proxy that knows the query of its cursor, so that another cursor over the same rows can be opened
     * (for example on another thread) with {@link #clone(SQLiteDatabase)}.
     */
    public static class CloneableCursorProxy extends JSACursorProxy {

        private final String mSql;
        private final String[] mSelectionArgs;

        public CloneableCursorProxy(Cursor cursor, String sql, String[] selectionArgs) {
            super(cursor);
            mSql = sql;
            mSelectionArgs = selectionArgs;
        }

        /**
         * @return a new cursor of the same query on the database; the caller closes it
         */
        public Cursor clone(SQLiteDatabase database) {
            return database.rawQuery(mSql, mSelectionArgs);
        }
    }

    /**
     * A proxy for a cursor owned by someone else (a loader): closing the proxy leaves that cursor open, so an adapter
     * may close the proxy when it changes cursor.
     */
    public static class BackgroundCursorProxy extends JSACursorProxy {

        private boolean mClosed;

        public BackgroundCursorProxy(Cursor cursor) {
            super(cursor);
        }

        @Override
        public void close() {
            mClosed = true;
        }

        @Override
        public boolean isClosed() {
            return mClosed || super.isClosed();
        }
    }
}
