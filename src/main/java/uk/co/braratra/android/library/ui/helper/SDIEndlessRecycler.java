package uk.co.braratra.android.library.ui.helper;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Endless loading adapter that wraps another adapter.
 * <p>
 * While appending is enabled an extra loading row is shown after the wrapped adapter's items;
 * binding that row triggers {@link #cacheInBackground()} to fetch more data.
 * </p>
 */
public abstract class SDIEndlessRecycler extends RecyclerAdapterWrapper {

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Constants
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public static final int VIEW_TYPE_LOADING = 2;

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Member Variables
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private View pendingView = null;
    private AtomicBoolean keepOnAppending = new AtomicBoolean(true);

    private Context context;

    /**
     * A value of -1 means no layout was given; the constructors that take no context leave it, so
     * inflating the loading row needs a subclass override.
     */
    private int pendingResource = -1;
    private boolean isSerialized = false;
    private boolean runInBackground = true;

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Constructor
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public SDIEndlessRecycler(final Context context, final RecyclerView.Adapter wrapped, int pendingResource) {
        super(wrapped);
        this.context = context;
        this.pendingResource = pendingResource;
    }

    public SDIEndlessRecycler(final Context context, final RecyclerView.Adapter wrapped, int pendingResource, final boolean keepOnAppending) {
        super(wrapped);
        this.context = context;
        this.pendingResource = pendingResource;
        setKeepOnAppending(keepOnAppending);
    }

    public SDIEndlessRecycler(final RecyclerView.Adapter wrapped) {
        super(wrapped);
    }

    public SDIEndlessRecycler(final RecyclerView.Adapter wrapped, final boolean keepOnAppending) {
        super(wrapped);
        setKeepOnAppending(keepOnAppending);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Getters/Setters
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public boolean isSerialized() {
        return isSerialized;
    }

    public void setSerialized(final boolean serialized) {
        this.isSerialized = serialized;
    }

    public void stopAppending() {
        setKeepOnAppending(false);
    }

    public void restartAppending() {
        setKeepOnAppending(true);
    }

    public void setRunInBackground(final boolean runInBackground) {
        this.runInBackground = runInBackground;
    }

    public void onDataReady() {
        // Clears the pending view and redraws so the appended rows show.
        pendingView = null;
        notifyDataSetChanged();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Over method
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public int getItemCount() {
        if (keepOnAppending.get()) {
            // One extra slot for the loading row, so 20 wrapped items report 21 while appending.
            return super.getItemCount() + 1;
        }
        return super.getItemCount();
    }

    /**
     * Returns the loading view type for the row after the wrapped adapter's items
     *
     */
    @Override
    public int getItemViewType(int position) {
        // The loading row sits at index equal to the wrapped count, e.g. 20 items put it at
        // position 20.
        if (position == getWrappedAdapter().getItemCount()) {
            return VIEW_TYPE_LOADING;
        }
        return super.getItemViewType(position);
    }

    /**
     * Creates the loading view holder for the loading view type, otherwise delegates to the wrapped adapter
     *
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        if (viewType == VIEW_TYPE_LOADING) {
            return onCreatePendingViewHolder(parent);
        } else {
            return super.onCreateViewHolder(parent, viewType);
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final int itemViewType = getItemViewType(position);
        if (itemViewType == VIEW_TYPE_LOADING) {
            onBindLoadingViewHolder(holder, itemViewType);
        } else {
            super.onBindViewHolder(holder, position);
        }
        // Reaching the extra row while appending is on is what triggers the next fetch; the
        // background path starts a task only when none is pending (pendingView is cleared in
        // onDataReady when it ends).
        if ((position == super.getItemCount()) && keepOnAppending.get()) {
            if (runInBackground) {
                if (pendingView == null) {
                    pendingView = holder.itemView;
                    executeAsyncTask(buildTask());
                }
            } else {
                // The foreground fetch runs after this layout pass, as changing the row count while
                // the RecyclerView binds this row would throw; as in the background path, the
                // return value of cacheInBackground decides whether loading continues and the
                // fetched data is appended.
                holder.itemView.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            setKeepOnAppending(cacheInBackground());
                            appendCachedData();
                        } catch (Exception e) {
                            setKeepOnAppending(onException(pendingView, e));
                        }
                    }
                });
            }
        }
    }

    /**
     * Called if an exception occurs in {@link #cacheInBackground()}
     *
     */
    protected boolean onException(final View pendingView, final Exception e) {
        Log.e("EndlessAdapter", "Exception in cacheInBackground()", e);
        return (false);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Helper methods
    ////////////////////////////////////////////////////////////////////////////////////////////////

    protected AppendTask buildTask() {
        return (new AppendTask(this));
    }

    private <T> void executeAsyncTask(AsyncTask<T,?,?> task, T... params) {
        // When not serialized, tasks run in parallel on the thread pool; when serialized, execute
        // runs them one at a time.
        if (!isSerialized) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } else {
            task.execute(params);
        }
    }

    /**
     * Notifies only on a real change, because the item count grows or shrinks by one with this
     * flag.
     */
    private void setKeepOnAppending(final boolean newValue) {
        final boolean oldValue = keepOnAppending.get();
        keepOnAppending.set(newValue);
        if (oldValue != newValue) {
            notifyDataSetChanged();
        }
    }

    /**
     * Inflate the pending resource and wrap it in a loading view holder
     *
     */
    protected RecyclerView.ViewHolder onCreatePendingViewHolder(ViewGroup parent) {
        final View rowView = LayoutInflater.from(parent.getContext()).inflate(pendingResource, parent, false);
        return (getLoadingViewHolder(rowView));
    }

    protected Context getContext() {
        return (context);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Abstract methods
    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Method that we override to actually grab data for our list.
     * <p>
     * Be careful of infinite loops!
     * </p>
     *
     */
    abstract protected boolean cacheInBackground() throws Exception;
    abstract protected void appendCachedData();
    /**
     * Return a newly create pending ViewHolder
     *
     */
    public abstract RecyclerView.ViewHolder getLoadingViewHolder(final View rootView);
    /**
     * Bind the pending ViewHolder
     *
     */
    public void onBindLoadingViewHolder(final RecyclerView.ViewHolder viewHolder, final int type) {}

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Private Classes
    ////////////////////////////////////////////////////////////////////////////////////////////////

    protected static class AppendTask extends AsyncTask<Void, Void, Exception> {

        SDIEndlessRecycler adapter = null;
        boolean tempKeep;

        protected AppendTask(final SDIEndlessRecycler adapter) {
            this.adapter = adapter;
        }

        @Override
        protected Exception doInBackground(Void ... params) {
            Exception e = null;
            try {
                // Runs off the UI thread; tempKeep stays false when this throws.
                tempKeep = adapter.cacheInBackground();
            } catch (Exception f) {
                e = f;
            }
            return (e);
        }

        @Override
        protected void onPostExecute(Exception e) {
            // Set the keep on appending
            this.adapter.setKeepOnAppending(tempKeep);
            // Append the cached data
            if (e == null) {
                this.adapter.appendCachedData();
            } else {
                this.adapter.setKeepOnAppending(this.adapter.onException(this.adapter.pendingView, e));
            }
            // Always runs, so the list refreshes after success or failure.
            this.adapter.onDataReady();
        }

    }

}
