package nz.co.meldavia.android.widget.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import java.lang.reflect.Constructor;
import java.util.List;

import nz.co.meldavia.android.log.JSAAndroidLogger;
import nz.co.meldavia.android.log.JSALogger;
import nz.co.meldavia.android.util.JSAObjectUtil;

/**
 * Provides a custom {@link CursorRecyclerAdapter} with view holders,
 * so the number of {@code findViewById} calls are kept at a minimum.
 *
 * @param <W> type of class to wrap row layout
 */
public abstract class JSACustomCursorRecyclerAdapter<W extends JSACustomViewHolder> extends CursorRecyclerAdapter implements AbsListView.RecyclerListener {

    private static final String TAG = "JSACustomCursorRecyclerAdapter";

    private final LayoutInflater mLayoutInflater;
    /**
     * Indexed by viewType in inflateRow, so view types must be 0 to length minus 1.
     */
    private final int[] mResourceIds;

    private final Class<W> mWrapperClass;
    private Constructor<W> mWrapperConstructor;
    /**
     * Exactly one of this and mWrapperConstructor is set after initialisation; both stay null if
     * lookup failed.
     */
    private Constructor<W> mWrapperContextConstructor;
    private final Context mThemedContext;

    private JSACustomArrayRecyclerAdapter.OnListItemClickListener mOnListItemClickListener;

    private final String mUniqueLongIdColumnName;

    private final JSALogger mLogger;

    private final JSAAdapterSelectionMixin mSelectionMixin = new JSAAdapterSelectionMixin();


    /**
     * Initialises adapter with a single resource, context and cursor.
     *
     * @param wrapperClass row wrapper class
     * @param themedContext themed context to inflate row views from
     * @param cursor data to display
     * @param layoutResourceId row layout resource id
     */
    public JSACustomCursorRecyclerAdapter(Class<W> wrapperClass, Context themedContext, Cursor cursor, int layoutResourceId) {
        this(wrapperClass, themedContext, cursor, new int[] { layoutResourceId });
    }

    /**
     * Initialise adapter with resources, context and cursor.
     *
     * @param wrapperClass row wrapper class
     * @param themedContext themed context to inflate row views from
     * @param cursor data to display
     * @param layoutResourceIds row layout resource ids
     */
    public JSACustomCursorRecyclerAdapter(Class<W> wrapperClass, Context themedContext, Cursor cursor, int[] layoutResourceIds) {
        this(wrapperClass, themedContext, cursor, layoutResourceIds, null);
    }

    /**
     * Initialises adapter with a single resource, context and cursor.
     *
     * @param wrapperClass row wrapper class
     * @param themedContext themed context to inflate row views from
     * @param cursor data to display
     * @param layoutResourceId row layout resource id
     * @param uniqueLongIdColumnName name of the column with unique (distinct) values
     */
    public JSACustomCursorRecyclerAdapter(Class<W> wrapperClass, Context themedContext, Cursor cursor, int layoutResourceId, String uniqueLongIdColumnName) {
        this(wrapperClass, themedContext, cursor, new int[] { layoutResourceId }, uniqueLongIdColumnName);
    }

    /**
     * Initialise adapter with resources, context and cursor.
     *
     * @param wrapperClass row wrapper class
     * @param themedContext themed context to inflate row views from
     * @param cursor data to display
     * @param layoutResourceIds row layout resource ids
     * @param uniqueLongIdColumnName name of the column with unique (distinct) values
     */
    public JSACustomCursorRecyclerAdapter(Class<W> wrapperClass, Context themedContext, Cursor cursor, int[] layoutResourceIds, String uniqueLongIdColumnName) {
        this(wrapperClass, themedContext, cursor, layoutResourceIds, uniqueLongIdColumnName, new JSAAndroidLogger());
    }

    /**
     * Initialise adapter with resources, context and cursor.
     *
     * @param wrapperClass row wrapper class
     * @param themedContext themed context to inflate row views from
     * @param cursor data to display
     * @param layoutResourceIds row layout resource ids
     * @param uniqueLongIdColumnName name of the column with unique (distinct) values
     * @param logger logs exceptions and messages
     */
    public JSACustomCursorRecyclerAdapter(Class<W> wrapperClass, Context themedContext, Cursor cursor, int[] layoutResourceIds, String uniqueLongIdColumnName, JSALogger logger) {
        // Only the cursor is passed up; the context is kept locally for inflation and wrappers.
        super(cursor);
        mLayoutInflater = (LayoutInflater) themedContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mWrapperClass = wrapperClass;
        mThemedContext = themedContext;
        mResourceIds = layoutResourceIds;
        mUniqueLongIdColumnName = uniqueLongIdColumnName;
        mLogger = logger;

        // Runs after mLogger is assigned, since a failed lookup logs through it.
        initialiseWrapperConstructor();
    }

    /**
     * Initialises the constructor which will create the row wrapper.
     */
    @SuppressWarnings("unchecked")
    protected void initialiseWrapperConstructor() {
        try {
            // The (Context, View) constructor is preferred; the (View) one is only looked up when
            // this is absent.
            mWrapperContextConstructor = JSAObjectUtil.getDeclaredConstructorNoException(mWrapperClass, Context.class, View.class);
            if (mWrapperContextConstructor != null) {
                mWrapperContextConstructor.setAccessible(true);
            } else {
                mWrapperConstructor = mWrapperClass.getDeclaredConstructor(View.class);
                mWrapperConstructor.setAccessible(true);
            }
        } catch (Exception e) {
            // A non-static inner class lacks a plain (View) constructor, leaving both constructors
            // null.
            mLogger.e(TAG, "error initialising row wrapper constructor, ensure wrapper class is static: " + mWrapperClass, e);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public W onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = inflateRow(viewType, parent);
        W wrapper;
        try {
            if (mWrapperContextConstructor != null) {
                wrapper = mWrapperContextConstructor.newInstance(getContext(), row);
            } else {
                wrapper = mWrapperConstructor.newInstance(row);
            }
            // The listener is attached only at creation; changing it later does not reach holders
            // already created.
            if (mOnListItemClickListener != null) {
                wrapper.setOnListItemClickListener(mOnListItemClickListener);
            }
            return wrapper;
        } catch (Exception e) {
            mLogger.e(TAG, "error creating row wrapper, ensure wrapper class is static: " + mWrapperClass, e);
            // Returning null from onCreateViewHolder makes RecyclerView fail, so a wrapper
            // creation error surfaces there.
            return null;
        }
    }

    @Override
    public void onBindViewHolderCursor(final JSACustomViewHolder viewHolder, final Cursor cursor) {
        @SuppressWarnings("unchecked")
        final W wrapper = (W)viewHolder;
        // Unlike the list adapter, exceptions from updateRow are not caught here.
        updateRow(wrapper, cursor);
    }

    /**
     * Implement this to update a row wrapper with cursor data.
     *
     * @param wrapper the row wrapper
     * @param cursor the cursor
     */
    protected abstract void updateRow(W wrapper, Cursor cursor);

    /**
     * Inflate a view given the resource id.
     *
     * @param viewType resource id
     * @param parent view  group to pass to {@link android.view.LayoutInflater#inflate(int, ViewGroup, boolean)}
     * @return inflated view
     */
    protected View inflateRow(int viewType, ViewGroup parent) {
        // viewType is used directly as an index into mResourceIds; out-of-range types throw
        // ArrayIndexOutOfBoundsException.
        int layoutId = mResourceIds[viewType];
        View row = mLayoutInflater.inflate(layoutId, parent, false);
        return row;
    }

    /**
     * Gets a layout inflater for this adapters themed context.
     *
     * @return layout inflater to inflate row views from
     */
    protected LayoutInflater getLayoutInflater() {
        return mLayoutInflater;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onMovedToScrapHeap(View row) {
        try {
            // Rows whose tag is not a W fail the cast and are logged, not thrown.
            W wrapper = (W)row.getTag();
            onRowRecycled(wrapper);
        } catch (Exception e) {
            mLogger.e(TAG, "error recycling row", e);
        }
    }

    /**
     * Method stub to handle any additional recycle work.
     *
     * @param wrapper row wrapper
     */
    protected void onRowRecycled(W wrapper) { }


    /**
     * Gets the adapter's context.
     *
     * @return context
     */
    public Context getContext() {
        return mThemedContext;
    }

    @Override
    public long getItemId(int position) {
        if (mUniqueLongIdColumnName == null) {
            return super.getItemId(position);
        }

        Cursor cursor = getCursor();
        // A missing cursor or an out-of-range position yields id 0, which can clash with a real
        // row whose id is 0.
        if (cursor == null) {
            return 0;
        }
        if (!cursor.moveToPosition(position)) {
            return 0;
        }
        // Throws IllegalArgumentException if the named column is absent from the cursor.
        int columnIndex = cursor.getColumnIndexOrThrow(mUniqueLongIdColumnName);
        long data = cursor.getLong(columnIndex);
        return data;
    }

    public void setSelectedIndex(int index) {
        // The mixin returns false when nothing changed, so no redundant rebind is requested.
        if (!mSelectionMixin.setSelectedIndex(index)) {
            return;
        }
        notifyDataSetChanged();
    }

    public void setSelectedIndices(List<Integer> indices) {
        if (!mSelectionMixin.setSelectedIndices(indices)) {
            return;
        }
        notifyDataSetChanged();
    }

    public void selectIndex(int index) {
        if (!mSelectionMixin.selectIndex(index)) {
            return;
        }
        notifyDataSetChanged();
    }

    public void unselectIndex(int index) {
        if (!mSelectionMixin.unselectIndex(index)) {
            return;
        }
        notifyDataSetChanged();
    }

    public void clearSelectedIndices() {
        if (!mSelectionMixin.clearSelectedIndices()) {
            return;
        }
        notifyDataSetChanged();
    }

    public void toggleIndexSelection(int index) {
        if (!mSelectionMixin.toggleIndexSelection(index)) {
            return;
        }
        notifyDataSetChanged();
    }

    public int getSelectedIndex() {
        return mSelectionMixin.getSelectedIndex();
    }

    public List<Integer> getSelectedIndices() {
        return mSelectionMixin.getSelectedIndices();
    }

    public boolean isIndexSelected(int index) {
        return mSelectionMixin.isIndexSelected(index);
    }

    /**
     * Sets the item click listener which will be attached to every item view holder.
     *
     * @param onListItemClickListener item click listener - null removes & does not update attached rows
     */
    public void setOnListItemClickListener(JSACustomArrayRecyclerAdapter.OnListItemClickListener onListItemClickListener) {
        // Only holders created after this call receive the new listener.
        mOnListItemClickListener = onListItemClickListener;
    }
}
