/*
 * Runs a raw SQL query on a background thread and delivers the cursor to the loader's client. The
 * loader owns the last delivered cursor: it closes it when a newer one replaces it, when a load is
 * canceled, and when the loader is reset. With CloneableCursorLoader, the cursors are
 * CloneableCursorProxy objects, so a close from this loader is deferred while background proxies
 * still wrap them.
 */
package nz.co.meldavia.android.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.AsyncTaskLoader;

/**
 * A loader of the cursor of a raw SQL query on a database. {@link #onContentChanged()} loads it again. The
 * selection (the SQL) and its arguments may be changed; the change takes effect at the next load.
 */
public class JSASQLiteDatabaseCursorLoader extends AsyncTaskLoader<Cursor> {

    private final SQLiteDatabase mDatabase;
    private String mSelection;
    private String[] mSelectionArgs;
    /**
     * Holds the last delivered cursor. onStartLoading redelivers it, and it is closed when
     * replaced or reset.
     */
    private Cursor mCursor;

    public JSASQLiteDatabaseCursorLoader(Context context, String selection, String[] selectionArgs, SQLiteDatabase database) {
        super(context);
        mSelection = selection;
        mSelectionArgs = selectionArgs;
        mDatabase = database;
    }

    public void setSelection(String selection) {
        mSelection = selection;
    }

    public void setSelectionArgs(String[] selectionArgs) {
        mSelectionArgs = selectionArgs;
    }

    protected String getSelection() {
        return mSelection;
    }

    protected String[] getSelectionArgs() {
        return mSelectionArgs;
    }

    protected Cursor query(String selection, String[] selectionArgs) {
        return mDatabase.rawQuery(selection, selectionArgs);
    }

    @Override
    public Cursor loadInBackground() {
        // The selection is read once, so a concurrent setSelection cannot change it between the
        // null check and the query. A null selection yields a null result.
        final String selection = mSelection;
        if (selection == null) {
            return null;
        }
        final Cursor cursor = query(selection, mSelectionArgs);
        if (cursor != null) {
            // fill the cursor window here, off the main thread
            cursor.getCount();
        }
        return cursor;
    }

    @Override
    public void deliverResult(Cursor cursor) {
        // After a reset, nobody takes the result, so it is closed here instead of being kept.
        if (isReset()) {
            if (cursor != null) {
                cursor.close();
            }
            return;
        }
        final Cursor oldCursor = mCursor;
        mCursor = cursor;
        // A stopped loader still stores the cursor, so onStartLoading can deliver it later.
        if (isStarted()) {
            super.deliverResult(cursor);
        }
        // The old cursor is closed only after the new one is delivered, so the client has switched
        // before its data goes away. It is skipped when it is the same cursor or already closed.
        if (oldCursor != null && oldCursor != cursor && !oldCursor.isClosed()) {
            oldCursor.close();
        }
    }

    @Override
    protected void onStartLoading() {
        // Redelivers the cached cursor at once, then reloads only on a content change or when
        // nothing is cached yet.
        if (mCursor != null) {
            deliverResult(mCursor);
        }
        if (takeContentChanged() || mCursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(Cursor cursor) {
        // Results of canceled loads are never delivered, so they are closed here.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        // Stopping first cancels any pending load, whose result is then closed in onCanceled.
        onStopLoading();
        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
        }
        mCursor = null;
    }

    /**
     * A loader whose cursors are {@link JSACursorProxy.CloneableCursorProxy}s of its query.
     */
    public static class CloneableCursorLoader extends JSASQLiteDatabaseCursorLoader {

        public CloneableCursorLoader(Context context, String selection, String[] selectionArgs, SQLiteDatabase database) {
            super(context, selection, selectionArgs, database);
        }

        @Override
        protected Cursor query(String selection, String[] selectionArgs) {
            final Cursor cursor = super.query(selection, selectionArgs);
            // A null query result passes through unwrapped. Otherwise the proxy keeps the SQL and
            // arguments the query actually used.
            return cursor == null ? null : new JSACursorProxy.CloneableCursorProxy(cursor, selection, selectionArgs);
        }
    }
}
