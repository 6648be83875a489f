package nz.co.meldavia.android.widget.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CursorAdapter;

import java.lang.reflect.Constructor;
import java.util.List;

import nz.co.meldavia.android.log.JSAAndroidLogger;
import nz.co.meldavia.android.log.JSALogger;
import nz.co.meldavia.android.util.JSAIntegerUtil;
import nz.co.meldavia.android.util.JSAObjectUtil;

/**
 * Provides a custom {@link android.widget.CursorAdapter} with row wrappers,
 * so the number of {@code findViewById} calls are kept at a minimum.
 *
 * @param <W> type of class to wrap row layout
 */
public abstract class JSACustomCursorAdapter<W extends JSACustomRowWrapper> extends CursorAdapter implements JSAViewTypeIndexedAdapter, AbsListView.RecyclerListener {

    private static final String TAG = "JSACustomCursorAdapter";

    private final LayoutInflater mLayoutInflater;
    /**
     * One layout per view type: getItemViewType must return an index into this array, and its
     * length is the view type count.
     */
    private final int[] mResourceIds;

    private final Class<W> mWrapperClass;
    /**
     * Exactly one of this and mWrapperContextConstructor is set after initialisation; both stay
     * null if lookup failed.
     */
    private Constructor<W> mWrapperConstructor;
    private Constructor<W> mWrapperContextConstructor;
    private final Context mThemedContext;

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
    public JSACustomCursorAdapter(Class<W> wrapperClass, Context themedContext, Cursor cursor, int layoutResourceId) {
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
    public JSACustomCursorAdapter(Class<W> wrapperClass, Context themedContext, Cursor cursor, int[] layoutResourceIds) {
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
    public JSACustomCursorAdapter(Class<W> wrapperClass, Context themedContext, Cursor cursor, int layoutResourceId, String uniqueLongIdColumnName) {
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
    public JSACustomCursorAdapter(Class<W> wrapperClass, Context themedContext, Cursor cursor, int[] layoutResourceIds, String uniqueLongIdColumnName) {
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
    public JSACustomCursorAdapter(Class<W> wrapperClass, Context themedContext, Cursor cursor, int[] layoutResourceIds, String uniqueLongIdColumnName, JSALogger logger) {
        // The cursor is handed to CursorAdapter here, so newView and bindView may be driven by it.
        super(themedContext, cursor);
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
                // Lets the wrapper constructor be non-public.
                mWrapperContextConstructor.setAccessible(true);
            } else {
                mWrapperConstructor = mWrapperClass.getDeclaredConstructor(View.class);
                mWrapperConstructor.setAccessible(true);
            }
        } catch (Exception e) {
            // A non-static inner wrapper class has no such constructor, as its hidden first
            // parameter is the enclosing instance; both constructors then stay null and newView
            // logs per row.
            mLogger.e(TAG, "error initialising row wrapper constructor, ensure wrapper class is static: " + mWrapperClass, e);
        }
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        return super.getView(position, view, viewGroup);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void bindView(View row, Context context, Cursor cursor) {
        // The wrapper was stored as the tag in newView; bindView only runs on recycled rows, so
        // the tag should already be set.
        W wrapper = (W)row.getTag();
        try {
            // A failing updateRow is logged rather than thrown, so one bad row does not stop the
            // list from drawing.
            updateRow(wrapper, cursor);
        } catch (RuntimeException e) {
            mLogger.e(TAG, "error updating row", e);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        // The cursor is already at the row being created, so its position selects the layout; a
        // view type outside mResourceIds throws ArrayIndexOutOfBoundsException.
        int layoutId = mResourceIds[getItemViewType(cursor.getPosition())];
        View row = mLayoutInflater.inflate(layoutId, viewGroup, false);
        W wrapper;
        try {
            if (mWrapperContextConstructor != null) {
                // The themed context, not the one passed in, is given to the wrapper.
                wrapper = mWrapperContextConstructor.newInstance(getContext(), row);
            } else {
                wrapper = mWrapperConstructor.newInstance(row);
            }
            row.setTag(wrapper);
        } catch (Exception e) {
            mLogger.e(TAG, "error creating row wrapper, ensure wrapper class is static: " + mWrapperClass, e);
            // The row is still returned, with no tag, so the list keeps working; later bindView
            // calls will then pass a null wrapper to updateRow.
            return row;
        }
        try {
            // CursorAdapter does not call bindView for a freshly created row, so the first fill is
            // done here.
            updateRow(wrapper, cursor);
        } catch (RuntimeException e) {
            mLogger.e(TAG, "error updating row", e);
        }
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
     * Implement this to update a row wrapper with cursor data.
     *
     * @param wrapper the row wrapper
     * @param cursor the cursor (may have been re-queried)
     */
    protected abstract void updateRow(W wrapper, Cursor cursor);

    /**
     * Gets the adapter's context.
     *
     * @return context
     */
    public Context getContext() {
        return mThemedContext;
    }

    @Override
    public List<Integer> getItemViewTypeIds() {
        return JSAIntegerUtil.toArrayList(mResourceIds);
    }

    @Override
    public int getViewTypeCount() {
        // Must match the number of layouts, since getItemViewType values index mResourceIds.
        return mResourceIds.length;
    }

    @Override
    public long getItemId(int position) {
        // Without an id column the default CursorAdapter id is used.
        if (mUniqueLongIdColumnName == null) {
            return super.getItemId(position);
        }

        Cursor cursor = getCursor();
        if (cursor == null) {
            // A missing cursor or an out-of-range position yields id 0, which can clash with a
            // real row whose id is 0.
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
        // The mixin returns false when the selection did not change, so no redundant redraw is
        // requested.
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
}
