package nz.co.meldavia.android.widget.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import nz.co.meldavia.android.log.JSAAndroidLogger;
import nz.co.meldavia.android.log.JSALogger;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSAIntegerUtil;
import nz.co.meldavia.android.util.JSAObjectUtil;

/**
 * syntactic sugar around using ArrayAdapter in combination when a row requires
 * more than one object for example ArrayList<Object>:
 * Object.get(ImageView.class)
 * 
 * @warning ensure that any subclass wrappers are declared static otherwise a
 *          runtime error will be thrown
 * 
 * @see Helper class accompanying this is the {@link JSACustomRowWrapper}
 */
public abstract class JSACustomArrayAdapter<T, W extends JSACustomRowWrapper> //
        extends //
        ArrayAdapter<T> implements //
        JSAViewTypeIndexedAdapter, //
        AbsListView.RecyclerListener {

    private static final String TAG = JSACustomArrayAdapter.class.getSimpleName();

    /*
     * member variables
     */
    private final LayoutInflater mLayoutInflater;

    /*
     * wrapper constructor related
     */
    private final Class<W> mWrapperClass;
    private Constructor<W> mWrapperConstructor, mWrapperContextConstructor;

    /*
     * functionality
     */
    private final JSAAdapterSelectionMixin mSelectionMixin;

    /*
     * multiple resource ids support
     */
    private final int[] mResourceIds;

    /*
     * logging support
     */
    private final JSALogger mLogger;

    /**
     * 
     * @param wrapperClass
     *            class that is the wrapper for enclosure of the everything
     *            required to go through populating a row
     * @param context
     *            {@link Context}
     * @param resource
     *            resource view id to use when creating an instance or null/-1
     *            if this wrapper creates a new/already has a view that the
     *            wrapper is associating itself with
     * @param objects
     *            the objects to represent in the ListView
     */
    public JSACustomArrayAdapter(final Class<W> wrapperClass, final Context context, final int resource,
            final T[] objects) {
        this(wrapperClass, context, new int[] {resource}, objects);
    }

    /**
     * @param wrapperClass
     *            class that is the wrapper for enclosure of the everything
     *            required to go through populating a row
     * @param context
     *            {@link Context}
     * @param resources
     *            resource view ids to use when creating an instance or null/-1
     *            if this wrapper creates a new/already has a view that the
     *            wrapper is associating itself with
     * @param objects
     *            the objects to represent in the ListView
     */
    public JSACustomArrayAdapter(final Class<W> wrapperClass, final Context context, final int[] resources,
            final T[] objects) {
        this(wrapperClass, context, resources, objects, new JSAAndroidLogger());
    }

    /**
     * @param wrapperClass
     *            class that is the wrapper for enclosure of the everything
     *            required to go through populating a row
     * @param context
     *            {@link Context}
     * @param resources
     *            resource view ids to use when creating an instance or null/-1
     *            if this wrapper creates a new/already has a view that the
     *            wrapper is associating itself with
     * @param objects
     *            the objects to represent in the ListView
     * @param logger
     *            to log stuff with
     */
    @SuppressWarnings("unchecked")
    public JSACustomArrayAdapter(final Class<W> wrapperClass, final Context context, final int[] resources,
            final T[] objects, final JSALogger logger) {
        // A null array becomes an empty one; an array-backed list cannot grow, so later adds go
        // through addAllSupport's error path.
        super(context, resources[0], objects == null ? (T[]) new Object[0] : objects);

        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mSelectionMixin = new JSAAdapterSelectionMixin();

        mWrapperClass = wrapperClass;
        mResourceIds = resources;
        mLogger = logger;

        initialiseWrapperConstructor();
    }

    /**
     * @param wrapperClass
     *            class that is the wrapper for enclosure of the everything
     *            required to go through populating a row
     * @param context
     *            {@link Context}
     * @param resource
     *            resource view id to use when creating an instance
     * @param objects
     *            the objects to represent in the ListView
     */
    public JSACustomArrayAdapter(final Class<W> wrapperClass, final Context context, final int resource,
            final List<? extends T> objects) {
        this(wrapperClass, context, new int[] {resource}, objects);
    }

    public JSACustomArrayAdapter(final Class<W> wrapperClass, final Context context, final int[] resources,
            final List<? extends T> objects) {
        this(wrapperClass, context, resources, objects, new JSAAndroidLogger());
    }

    /**
     * @param wrapperClass
     *            class that is the wrapper for enclosure of the everything
     *            required to go through populating a row
     * @param context
     *            {@link Context}
     * @param resources
     *            resource view ids to use when creating an instance or null/-1
     *            if this wrapper creates a new/already has a view that the
     *            wrapper is associating itself with
     * @param objects
     *            the objects to represent in the ListView
     * @param logger
     *            to log stuff with
     */
    @SuppressWarnings("unchecked")
    public JSACustomArrayAdapter(final Class<W> wrapperClass, final Context context, final int[] resources,
            final List<? extends T> objects, final JSALogger logger) {
        // The caller's list is used directly, not copied, so outside changes to it change the rows
        // shown.
        super(context, resources[0], objects == null ? new ArrayList<T>() : (List<T>) objects);

        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mSelectionMixin = new JSAAdapterSelectionMixin();

        mWrapperClass = wrapperClass;
        mResourceIds = resources;
        mLogger = logger;

        initialiseWrapperConstructor();
    }

    /**
     * initialise constructor reference for efficienct creation of wrappers
     */
    @SuppressWarnings("unchecked")
    protected void initialiseWrapperConstructor() {
        // A (Context, View) constructor is preferred; only when it is absent is a (View)
        // constructor looked up.
        Class<?>[] paramTypes = new Class<?>[] {Context.class, View.class};

        try {
            mWrapperContextConstructor = //
                    JSAObjectUtil.getDeclaredConstructorNoException(mWrapperClass, paramTypes);

            if (mWrapperContextConstructor != null) {
                // setAccessible lets private or package-private constructors in nested wrapper
                // classes be used.
                mWrapperContextConstructor.setAccessible(true);

            } else {
                mWrapperConstructor = mWrapperClass.getDeclaredConstructor(new Class<?>[] {View.class});
                mWrapperConstructor.setAccessible(true);
            }

        } catch (final Exception e) {
            // On failure both constructors stay null and every row later fails in getView with a
            // logged error.
            mLogger.e(TAG, "error initialising row wrapper constructor, " + "ensure wrapper class is static: " //
                    + mWrapperClass, e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressWarnings("unchecked")
    public View getView(final int position, View convertView, final ViewGroup parent) {
        if (convertView == null)
            convertView = inflateRow(position, parent);

        // The wrapper rides on the row view's tag, so recycled rows reuse their wrapper instead of
        // building a new one.
        JSACustomRowWrapper wrapper = (JSACustomRowWrapper) convertView.getTag();

        if (wrapper == null) {
            try {
                if (mWrapperContextConstructor != null) {
                    wrapper = mWrapperContextConstructor.newInstance(getContext(), convertView);

                } else {
                    wrapper = mWrapperConstructor.newInstance(convertView);
                }

                convertView.setTag(wrapper);

            } catch (final Exception e) {
                mLogger.e(TAG, "error creating row wrapper, " + "ensure wrapper class is static: " + mWrapperClass, e);
                // The row is returned unpopulated rather than letting the list crash.
                return convertView;
            }
        }

        try {
            // Errors while filling a row are logged and the row still returned, so one bad item
            // doesn't stop the list.
            updateRow((W) wrapper, position);

        } catch (final RuntimeException e) {
            mLogger.e(TAG, "error updating row", e);
        }

        return convertView;
    }

    protected LayoutInflater getLayoutInflater() {
        return mLayoutInflater;
    }

    /**
     * 
     * @param position
     * @param parent
     * @return inflation of new {@link View} to use to populate in the
     *         {@link ListView}
     */
    protected View inflateRow(final int position, final ViewGroup parent) {
        // The view type is used as an index into the resource ids, so getItemViewType must return
        // 0 to resources.length - 1.
        return mLayoutInflater.inflate(mResourceIds[getItemViewType(position)], parent, false);
    }

    /**
     * method to implement to tell how to populate the row
     * 
     * @param wrapper
     *            row wrapper
     * @param object
     *            item to get from the underlying {@link ArrayAdapter}
     */
    protected abstract void updateRow(final W wrapper, final T object);

    /**
     * convenience method to safely call
     * {@link #updateRow(JSACustomRowWrapper, Object)} without need to worry
     * about the object or wrapper being null
     * 
     * @param wrapper
     * @param position
     */
    protected void updateRow(final W wrapper, final int position) {
        try {
            // getItem may throw for a bad position; that is caught and logged here.
            updateRow(wrapper, getItem(position));

        } catch (final RuntimeException e) {
            mLogger.e(TAG, "error updating row", e);
        }
    }

    /**
     * called by the list when a row is recycled, passes the row's wrapper on to
     * {@link #onRowRecycled(JSACustomRowWrapper)}
     */
    @Override
    @SuppressWarnings("unchecked")
    public void onMovedToScrapHeap(final View view) {
        try {
            // The tag is assumed to be this adapter's wrapper type; a wrong or missing tag is
            // logged, not thrown.
            onRowRecycled((W) view.getTag());

        } catch (final Exception e) {
            mLogger.e(TAG, "error recycling row", e);
        }
    }

    /**
     * android recycle method for cleanup on the row. pass this cleanup onto
     * implementing subclasses for proper handling. use case to return a row
     * back to default state or cleanup memory
     * 
     * @param wrapper
     *            wrapper for this row, can be cast to static nested class
     *            appropriately
     */
    protected void onRowRecycled(final W wrapper) {}

    /*
     * Collection methods support
     */

    /**
     * support for item by item appending from a collection, for full absolute
     * collection support use {@link #setNotifyOnChange(boolean)} and then the
     * addAll(Collection<? extends T>) method. this is just a convenience method
     * to avoid always doing that hack
     * 
     * @param collection
     *            to add
     */
    public void addAllSupport(final Collection<? extends T> collection) {
        // Uses ArrayAdapter.addAll when the platform has it, for a single change notification.
        if (addAll(this, collection))
            return;

        try {
            // Fallback adds one at a time, notifying on each add unless notify-on-change was
            // turned off.
            for (final T object : collection)
                add(object);

        } catch (final UnsupportedOperationException e) {
            // Adding to an adapter built from an array fails with UnsupportedOperationException,
            // rethrown with a clearer message.
            throw new RuntimeException("ArrayAdapter cannot be initialised with " //
                    + "T[] and then have items added (Arrays.ArrayList is static). " //
                    + "Initialise with List<T>.");
        }
    }

    /**
     * support for item by item appending from an array of items, for full
     * absolute collection support use {@link #setNotifyOnChange(boolean)} and
     * then the addAllSupport(Collection<? extends T>) method. this is just a
     * convenience method to avoid always doing that hack
     * 
     * @param objects
     *            to add
     */
    public void addAllSupport(final T[] objects) {
        addAllSupport(JSAArrayUtil.toArrayList(objects));
    }

    protected static <T> boolean addAll(final ArrayAdapter<T> adapter, final Collection<? extends T> collection) {
        // since addAll not available in API 10, but required, scan for
        // available methods then
        try {
            // Found by reflection so the code still runs on platform levels without addAll; any
            // failure returns false.
            final Method addAll = ArrayAdapter.class.getMethod("addAll", new Class<?>[] {Collection.class});

            addAll.invoke(adapter, collection);

        } catch (final Exception e) {
            return false;
        }

        return true;
    }

    /*
     * JSAViewTypeIndexedAdapter interface
     */

    /**
     * @see {@link JSAViewTypeIndexedAdapter#getItemViewTypeIds()}
     */
    @Override
    public List<Integer> getItemViewTypeIds() {
        return JSAIntegerUtil.toArrayList(mResourceIds);
    }

    /**
     * make sure the the view type count and the amount of resource ids is equal
     */
    @Override
    public int getViewTypeCount() {
        // Must equal the number of resource ids, since getItemViewType values index into them.
        return mResourceIds.length;
    }

    /*
     * selection functionality
     */

    /**
     * attempt to set the selected index to the passed in index, this is a
     * single select method so any index selected before will be replaced
     * 
     * @param row
     */
    public void setSelectedIndex(final int row) {
        // The list is refreshed only when the selection actually changed.
        if (mSelectionMixin.setSelectedIndex(row) == false)
            return;

        notifyDataSetChanged();
    }

    /**
     * set multiple selected indices. indices unseen in list will be deselected
     * 
     * @param rows
     */
    public void setSelectedIndices(final List<Integer> rows) {
        if (mSelectionMixin.setSelectedIndices(rows) == false)
            return;

        notifyDataSetChanged();
    }

    /**
     * attempt to add the passed in index to the current selected indices
     * 
     * @param row
     */
    public void selectIndex(final int row) {
        if (mSelectionMixin.selectIndex(row) == false)
            return;

        notifyDataSetChanged();
    }

    /**
     * attempt to remove the passed in index from the current selected indices
     * 
     * @param row
     */
    public void unselectIndex(final int row) {
        if (mSelectionMixin.unselectIndex(row) == false)
            return;

        notifyDataSetChanged();
    }

    /**
     * wipe all selected positions
     */
    public void clearSelectedIndices() {
        if (mSelectionMixin.clearSelectedIndices() == false)
            return;

        notifyDataSetChanged();
    }

    /**
     * attempt to toggle the select state of the passed in index from the
     * current selected indices
     * 
     * @param row
     */
    public void toggleIndexSelection(final int row) {
        if (mSelectionMixin.toggleIndexSelection(row) == false)
            return;

        notifyDataSetChanged();
    }

    /**
     * return the current selected position in the list
     * 
     * @return index of the row selected
     */
    public int getSelectedIndex() {
        return mSelectionMixin.getSelectedIndex();
    }

    /**
     * get the currently selected indices
     * 
     * @return list of currenlty selected indices in the list
     */
    public List<Integer> getSelectedIndices() {
        return mSelectionMixin.getSelectedIndices();
    }

    /**
     * return whether the index is currently selected or not
     * 
     * @param row
     * @return is the index currently selected
     */
    public boolean isIndexSelected(final int row) {
        return mSelectionMixin.isIndexSelected(row);
    }
}
