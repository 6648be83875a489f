package nz.co.meldavia.android.widget.adapter;

import android.content.Context;

import java.util.List;

/**
 * A {@link android.widget.ArrayAdapter} which uses flexible rows.
 *
 * @param <W> type of wrapper to use for rows
 * @param <T> array data type
 */
public class JSAFlexibleArrayAdapter<T, W extends JSACustomRowWrapper> extends JSACustomArrayAdapter<T, W> {

    private JSAFlexibleRow<T, W> mRow;


    /**
     * Initialises adapter with a single resource, context and array data.
     *
     * @param row row
     * @param wrapperClass row wrapper class
     * @param themedContext themed context to inflate row views from
     * @param layoutResourceId row layout resource id
     * @param items array data to display
     */
    public JSAFlexibleArrayAdapter(JSAFlexibleRow<T, W> row, Class<W> wrapperClass, Context themedContext, int layoutResourceId, T[] items) {
        // Delegates so the null check on row is written once per item type.
        this(row, wrapperClass, themedContext, new int[] { layoutResourceId }, items);
    }

    /**
     * Initialise adapter with resources, context and array data.
     *
     * @param row row
     * @param wrapperClass row wrapper class
     * @param themedContext themed context to inflate row views from
     * @param layoutResourceIds row layout resource ids
     * @param items array data to display
     */
    public JSAFlexibleArrayAdapter(JSAFlexibleRow<T, W> row, Class<W> wrapperClass, Context themedContext, int[] layoutResourceIds, T[] items) {
        // The super constructor runs before the null check, so a null row still throws, but only
        // after the base adapter is set up.
        super(wrapperClass, themedContext, layoutResourceIds, items);

        if (row == null) {
            // Rejected up front because updateRow dereferences mRow for every row.
            throw new IllegalArgumentException("flexible row cannot be null");
        }
        mRow = row;
    }

    /**
     * Initialises adapter with a single resource, context and array data.
     *
     * @param row row
     * @param wrapperClass row wrapper class
     * @param themedContext themed context to inflate row views from
     * @param layoutResourceId row layout resource id
     * @param items array data to display
     */
    public JSAFlexibleArrayAdapter(JSAFlexibleRow<T, W> row, Class<W> wrapperClass, Context themedContext, int layoutResourceId, List<T> items) {
        this(row, wrapperClass, themedContext, new int[] { layoutResourceId }, items);
    }

    /**
     * Initialise adapter with resources, context and array data.
     *
     * @param row row
     * @param wrapperClass row wrapper class
     * @param themedContext themed context to inflate row views from
     * @param layoutResourceIds row layout resource ids
     * @param items array data to display
     */
    public JSAFlexibleArrayAdapter(JSAFlexibleRow<T, W> row, Class<W> wrapperClass, Context themedContext, int[] layoutResourceIds, List<T> items) {
        super(wrapperClass, themedContext, layoutResourceIds, items);

        if (row == null) {
            throw new IllegalArgumentException("flexible row cannot be null");
        }
        mRow = row;
    }

    @Override
    protected void updateRow(W wrapper, T item) {
        // Array rows have no cursor, so the cursor argument is always null here.
        mRow.updateRow(wrapper, null, item);
    }
}
