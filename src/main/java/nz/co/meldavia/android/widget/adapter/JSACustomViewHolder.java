package nz.co.meldavia.android.widget.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import nz.co.meldavia.android.proguard.JSAKeep;

/**
 * A view holder for rows in {@link nz.co.meldavia.android.widget.adapter.JSACustomArrayRecyclerAdapter} and {@link nz.co.meldavia.android.widget.adapter.JSACustomCursorRecyclerAdapter}.
 */
@JSAKeep
public abstract class JSACustomViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    /**
     * Null when the (View) constructor was used.
     */
    protected final Context mContext;
    protected final View mRow;

    private JSACustomArrayRecyclerAdapter.OnListItemClickListener mOnListItemClickListener;


    /**
     * Initialises a new JSACustomViewHolder without a context
     * and sets a click listener on the row.
     * Used with rows that inflate views from row's context
     * (ie. that contain a style).
     *
     * @param row row view
     */
    @JSAKeep
    protected JSACustomViewHolder(View row) {
        // The row must be non-null: RecyclerView.ViewHolder rejects a null item view.
        super(row);

        mContext = null;
        mRow = row;
        // The holder itself is the click listener, so clicks anywhere on the row reach onClick.
        mRow.setOnClickListener(this);
    }

    /**
     * Initialises a new JSACustomViewHolder with a base context
     * and sets a click listener on the row.
     * Used with row layouts that do not specify any style,
     * so their context is the same as the activity's.
     *
     * @param baseContext context of the base activity/ui-component
     * @param row row view
     */
    @JSAKeep
    public JSACustomViewHolder (Context baseContext, View row) {
        super(row);

        mContext = baseContext;
        mRow = row;
        mRow.setOnClickListener(this);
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

    /**
     * Sets the item click listener which is notified when this row is clicked.
     *
     * @param onListItemClickListener item click listener - null removes
     */
    public void setOnListItemClickListener(JSACustomArrayRecyclerAdapter.OnListItemClickListener onListItemClickListener) {
        // Applies immediately, since onClick reads the field on each click.
        mOnListItemClickListener = onListItemClickListener;
    }

    @Override
    public void onClick(View view) {
        if (mOnListItemClickListener != null) {
            // getPosition gives the holder's adapter position at the time of the click, not the
            // position it was bound at.
            mOnListItemClickListener.onListItemClick(view, getPosition());
        }
    }
}
