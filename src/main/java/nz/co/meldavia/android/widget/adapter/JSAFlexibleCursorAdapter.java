package nz.co.meldavia.android.widget.adapter;

import android.content.Context;
import android.database.Cursor;

/**
 * A {@link android.widget.CursorAdapter} which uses flexible rows.
 *
 * @param <W> type of wrapper to use for rows
 * @param <T> array data type
 */
public class JSAFlexibleCursorAdapter<T, W extends JSACustomRowWrapper> extends JSACustomCursorAdapter<W> {

    private JSAFlexibleRow<T, W> mRow;


    /**
     * Initialises adapter with a single resource, context and cursor data.
     *
     * @param row row
     * @param wrapperClass row wrapper class
     * @param themedContext themed context to inflate row views from
     * @param cursor cursor data to display
     * @param layoutResourceId row layout resource id
     */
    public JSAFlexibleCursorAdapter(JSAFlexibleRow<T, W> row, Class<W> wrapperClass, Context themedContext, Cursor cursor, int layoutResourceId) {
        this(row, wrapperClass, themedContext, cursor, new int[] { layoutResourceId });
    }

    /**
     * Initialise adapter with resources, context and cursor data.
     *
     * @param row row
     * @param wrapperClass row wrapper class
     * @param themedContext themed context to inflate row views from
     * @param cursor cursor data to display
     * @param layoutResourceIds row layout resource ids
     */
    public JSAFlexibleCursorAdapter(JSAFlexibleRow<T, W> row, Class<W> wrapperClass, Context themedContext, Cursor cursor, int[] layoutResourceIds) {
        // The super constructor runs before the null check, so a null row still throws after
        // setup.
        super(wrapperClass, themedContext, cursor, layoutResourceIds);

        if (row == null) {
            throw new IllegalArgumentException("flexible row cannot be null");
        }
        mRow = row;
    }

    @Override
    protected void updateRow(W wrapper, Cursor cursor) {
        // Cursor rows have no item object, so the item argument is always null; cursor-backed rows
        // must read from the cursor.
        mRow.updateRow(wrapper, cursor, null);
    }
}
