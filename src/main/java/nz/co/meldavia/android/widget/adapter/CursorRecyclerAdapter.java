/*
 * Adapts a Cursor to RecyclerView by moving the shared cursor to each bound position and handing
 * it to the subclass, so after a bind the cursor rests on that row. swapCursor is the one path
 * that replaces the cursor, the constructor included. It caches the _id column index used by
 * getItemId, and changeCursor also closes the old cursor.
 */
package nz.co.meldavia.android.widget.adapter;

import android.database.Cursor;
import android.provider.BaseColumns;
import android.support.v7.widget.RecyclerView;

/**
 * A {@link RecyclerView.Adapter} of the rows of a {@link Cursor}. Item ids are the {@code _id} column, if the cursor
 * has one. Subclasses bind a view holder to the cursor moved to its row in
 * {@link #onBindViewHolderCursor(JSACustomViewHolder, Cursor)}.
 */
public abstract class CursorRecyclerAdapter extends RecyclerView.Adapter<JSACustomViewHolder> {

    private Cursor mCursor;
    /**
     * The index of the _id column, or -1 when the cursor has no such column or is null. In those
     * cases getItemId gives NO_ID.
     */
    private int mRowIdColumn;

    public CursorRecyclerAdapter(Cursor cursor) {
        swapCursor(cursor);
    }

    public abstract void onBindViewHolderCursor(JSACustomViewHolder holder, Cursor cursor);

    @Override
    public void onBindViewHolder(JSACustomViewHolder holder, int position) {
        // A failed move throws instead of binding the holder to whatever row the cursor was on.
        if (!mCursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }
        onBindViewHolderCursor(holder, mCursor);
    }

    public Cursor getCursor() {
        return mCursor;
    }

    @Override
    public int getItemCount() {
        // A null cursor shows as an empty list.
        return mCursor != null ? mCursor.getCount() : 0;
    }

    @Override
    public long getItemId(int position) {
        // This also moves the cursor. With _id in column 0 and row 3 holding 42, position 3 gives
        // 42.
        if (mCursor != null && mRowIdColumn != -1 && mCursor.moveToPosition(position)) {
            return mCursor.getLong(mRowIdColumn);
        }
        return RecyclerView.NO_ID;
    }

    /**
     * Changes to a new cursor and closes the old one.
     */
    public void changeCursor(Cursor cursor) {
        final Cursor old = swapCursor(cursor);
        if (old != null) {
            old.close();
        }
    }

    /**
     * Changes to a new cursor without closing the old one.
     *
     * @return the old cursor, or null if it is the same as the new one
     */
    public Cursor swapCursor(Cursor cursor) {
        // Passing the current cursor again returns null, so changeCursor never closes the cursor
        // still in use.
        if (cursor == mCursor) {
            return null;
        }
        final Cursor old = mCursor;
        mCursor = cursor;
        // The _id column is looked up once per cursor instead of on every getItemId call.
        mRowIdColumn = cursor != null ? cursor.getColumnIndex(BaseColumns._ID) : -1;
        // Every row is reported as changed, since the new cursor can differ in any row.
        notifyDataSetChanged();
        return old;
    }
}
