package nz.co.meldavia.android.widget.adapter;

import android.content.Context;
import android.view.View;

/**
 * A wrapper for rows in {@link JSACustomArrayAdapter} and {@link JSACustomCursorAdapter}.
 */
public class JSACustomRowWrapper {

    /**
     * Null when the (View) constructor was used; callers must then take the context from the row.
     */
    protected final Context mContext;
    protected final View mRow;


    /**
     * Initialises a new JSACustomRowWrapper with a base context.
     * Used with row layouts that do not specify any style,
     * so their context is the same as the activity's.
     *
     * @param baseContext context of the base activity/ui-component
     * @param row row view
     */
    public JSACustomRowWrapper (Context baseContext, View row) {
        // The adapters use this constructor when the wrapper class declares it, passing the themed
        // context.
        mContext = baseContext;
        mRow = row;
    }

    /**
     * Initialises a new JSACustomRowWrapper without a context.
     * Used with rows that inflate views from row's context
     * (ie. that contain a style).
     *
     * @param row row view
     */
    public JSACustomRowWrapper (View row) {
        // Used by the adapters only when no (Context, View) constructor is declared.
        mContext = null;
        mRow = row;
    }

    /**
     * Get the context associate with the adapter's parent activity (or base context).
     *
     * @return activity-related context
     */
    public Context getContext() {
        return mContext;
    }

    /**
     * Gets the backing row view.
     *
     * @return row view
     */
    public View getRow() {
        return mRow;
    }
}
