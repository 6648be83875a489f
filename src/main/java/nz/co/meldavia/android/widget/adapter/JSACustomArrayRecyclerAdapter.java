package nz.co.meldavia.android.widget.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import nz.co.meldavia.android.log.JSAAndroidLogger;
import nz.co.meldavia.android.log.JSALogger;
import nz.co.meldavia.android.util.JSAIntegerUtil;
import nz.co.meldavia.android.util.JSAObjectUtil;

/**
 * a rewrite of {@link JSACustomArrayAdapter} for usage with the
 * {@link RecyclerView} instead
 * 
 * @see {@link JSACustomViewHolder} - helper class accompanying this
 */
public abstract class JSACustomArrayRecyclerAdapter<T, H extends JSACustomViewHolder> //
        extends //
        RecyclerView.Adapter<H> {

    private static final String TAG = JSACustomArrayRecyclerAdapter.class.getSimpleName();

    /*
     * member variables
     */
    private List<T> mObjects;
    private Context mContext;
    private final LayoutInflater mLayoutInflater;

    /*
     * listeners
     */
    private OnListItemClickListener mOnListItemClickListener;

    /*
     * wrapper constructor related
     */
    private final Class<H> mWrapperClass;
    private Constructor<H> mWrapperConstructor, mWrapperContextConstructor;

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
    public JSACustomArrayRecyclerAdapter(final Class<H> wrapperClass, final Context context, final int resource,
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
    public JSACustomArrayRecyclerAdapter(final Class<H> wrapperClass, final Context context, final int[] resources,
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
    public JSACustomArrayRecyclerAdapter(final Class<H> wrapperClass, final Context context, final int[] resources,
            final T[] objects, final JSALogger logger) {
        super();

        mContext = context;
        // The array is copied into a growable list so addAll and clear work; a null array throws
        // here.
        mObjects = new ArrayList<T>(Arrays.asList(objects));

        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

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
    public JSACustomArrayRecyclerAdapter(final Class<H> wrapperClass, final Context context, final int resource,
            final List<? extends T> objects) {
        this(wrapperClass, context, new int[] {resource}, objects);
    }

    public JSACustomArrayRecyclerAdapter(final Class<H> wrapperClass, final Context context, final int[] resources,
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
    public JSACustomArrayRecyclerAdapter(final Class<H> wrapperClass, final Context context, final int[] resources,
            final List<? extends T> objects, final JSALogger logger) {
        super();

        mContext = context;
        // The caller's list is kept directly, so changes made through it show after the next
        // notify.
        mObjects = objects == null ? new ArrayList<T>() : (List<T>) objects;

        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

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
        Class<?>[] paramTypes = new Class<?>[] {Context.class, View.class};

        try {
            mWrapperContextConstructor = //
                    JSAObjectUtil.getDeclaredConstructorNoException(mWrapperClass, paramTypes);

            if (mWrapperContextConstructor != null) {
                mWrapperContextConstructor.setAccessible(true);

            } else {
                mWrapperConstructor = mWrapperClass.getDeclaredConstructor(new Class<?>[] {View.class});
                mWrapperConstructor.setAccessible(true);
            }

        } catch (final Exception e) {
            mLogger.e(TAG, "error initialising view holder constructor, ensure wrapper class is static: "
                    + mWrapperClass, e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressWarnings("unchecked")
    public H onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final View view = inflateRow(viewType, parent);

        try {
            final JSACustomViewHolder holder;

            if (mWrapperContextConstructor != null) {
                // The stored context, not the parent's, is handed to the holder.
                holder = mWrapperContextConstructor.newInstance(getContext(), view);

            } else {
                holder = mWrapperConstructor.newInstance(view);
            }

            // Only holders created after the listener is set get it; existing holders keep the old
            // one.
            if (mOnListItemClickListener != null)
                holder.setOnListItemClickListener(mOnListItemClickListener);

            return (H) holder;

        } catch (final Exception e) {
            mLogger.e(TAG, "error creating row wrapper, ensure wrapper class is static: " + mWrapperClass, e);
        }

        // Returns null after a logged failure; RecyclerView does not accept a null holder.
        return null;
    }

    @Override
    public void onBindViewHolder(final H holder, final int position) {
        updateRow(holder, position);
    }

    protected LayoutInflater getLayoutInflater() {
        return mLayoutInflater;
    }

    /**
     * 
     * @param viewType
     * @param parent
     * @return inflation of new {@link View} to use to populate in the
     *         {@link RecyclerView}
     */
    protected View inflateRow(final int viewType, final ViewGroup parent) {
        // viewType indexes the resource ids directly, so getItemViewType must stay within 0 to
        // resources.length - 1.
        return mLayoutInflater.inflate(mResourceIds[viewType], parent, false);
    }

    /**
     * method to implement to tell how to populate the row
     * 
     * @param holder
     *            row wrapper
     * @param position
     *            position of the item to populate the row with
     */
    protected abstract void updateRow(final H holder, final int position);

    public T getItem(final int position) {
        return mObjects == null ? null : mObjects.get(position);
    }

    @Override
    public int getItemCount() {
        return mObjects == null ? 0 : mObjects.size();
    }

    public Context getContext() {
        return mContext;
    }

    public void addAll(final Collection<? extends T> collection) {
        mObjects.addAll(collection);

        notifyDataSetChanged();
    }

    public void addAll(final T... elements) {
        Collections.addAll(mObjects, elements);

        notifyDataSetChanged();
    }

    public void clear() {
        mObjects.clear();

        notifyDataSetChanged();
    }

    public List<Integer> getItemViewTypeIds() {
        return JSAIntegerUtil.toArrayList(mResourceIds);
    }

    @Override
    public void onViewRecycled(final H holder) {
        super.onViewRecycled(holder);
    }

    public void setOnListItemClickListener(final OnListItemClickListener listener) {
        mOnListItemClickListener = listener;
    }

    /**
     * event that a list item was clicked
     */
    public interface OnListItemClickListener {
        /**
         * fired when an item was clicked in the list
         * 
         * @param view
         *            version of the view that is returned from the adapter and
         *            was clicked
         * @param position
         *            in the list that was clicked
         */
        public void onListItemClick(final View view, final int position);
    }
}
