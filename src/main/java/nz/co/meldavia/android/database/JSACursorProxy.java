package nz.co.meldavia.android.database;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;

/**
 * A cursor that passes every call to the cursor it wraps; subclasses add typed getters or change single calls.
 */
public class JSACursorProxy extends CursorWrapper {

    /** background proxies open over this proxy, and whether it was closed while they were */
    private int mBackgroundProxyCount;
    private boolean mClosePending;
    /** the rows that background proxies over this proxy show at most */
    private int mRowLimit = Integer.MAX_VALUE;

    public JSACursorProxy(Cursor cursor) {
        super(cursor);
    }

    /**
     * Closes the cursor, or, while background proxies over it are open (an adapter still shows its rows), once the
     * last of them is closed.
     */
    @Override
    public void close() {
        mClosePending = true;
        if (mBackgroundProxyCount == 0) {
            super.close();
        }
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
         * A proxy whose background proxies show at most rowLimit of its rows (a list showing the first few of all).
         */
        public CloneableCursorProxy(Cursor cursor, String sql, String[] selectionArgs, int rowLimit) {
            this(cursor, sql, selectionArgs);
            super.mRowLimit = rowLimit;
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
     * may close the proxy when it changes cursor. A {@link JSACursorProxy} that its owner closes meanwhile (a loader
     * delivering a newer one) stays open for this proxy, and closes with the last such proxy.
     */
    public static class BackgroundCursorProxy extends JSACursorProxy {

        private boolean mClosed;

        public BackgroundCursorProxy(Cursor cursor) {
            super(cursor);
            if (cursor instanceof JSACursorProxy) {
                ((JSACursorProxy) cursor).mBackgroundProxyCount++;
            }
        }

        @Override
        public void close() {
            if (!mClosed && getWrappedCursor() instanceof JSACursorProxy) {
                final JSACursorProxy owned = (JSACursorProxy) getWrappedCursor();
                if (--owned.mBackgroundProxyCount == 0 && owned.mClosePending) {
                    owned.close();
                }
            }
            mClosed = true;
        }

        /**
         * @return the rows of the wrapped cursor, at most the row limit of a {@link JSACursorProxy} wrapped
         */
        @Override
        public int getCount() {
            return getWrappedCursor() instanceof JSACursorProxy ? Math.min(super.getCount(), ((JSACursorProxy) getWrappedCursor()).mRowLimit) : super.getCount();
        }

        @Override
        public boolean isClosed() {
            return mClosed || super.isClosed();
        }
    }
}
