/*
 * Base for adapters that decorate another RecyclerView adapter. By default, item count, view
 * types, ids, view holder creation and binding all go to the wrapped adapter unchanged. An
 * observer registered in the constructor re-fires every change notice of the wrapped adapter on
 * this one. Subclasses override methods to add their own behaviour.
 */
package uk.co.braratra.android.library.ui.helper;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 * An adapter that shows the rows of another adapter: it hands every call on to the wrapped adapter
 * and passes the wrapped adapter's change notices on to its own observers.
 */
@SuppressWarnings("unchecked")
public abstract class RecyclerAdapterWrapper extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final RecyclerView.Adapter mWrapped;

    public RecyclerAdapterWrapper(final RecyclerView.Adapter wrapped) {
        mWrapped = wrapped;
        // The RecyclerView observes only the wrapper; without this forwarding it would never see
        // changes to the wrapped adapter's data.
        mWrapped.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                notifyItemRangeChanged(positionStart, itemCount);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notifyItemRangeInserted(positionStart, itemCount);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                notifyItemRangeRemoved(positionStart, itemCount);
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                // A move is sent as a full refresh, because notifyItemMoved moves only a single
                // item and an itemCount above 1 could not be forwarded as it is.
                notifyDataSetChanged();
            }
        });
    }

    public RecyclerView.Adapter getWrappedAdapter() {
        return mWrapped;
    }

    @Override
    public int getItemCount() {
        return mWrapped.getItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        return mWrapped.getItemViewType(position);
    }

    @Override
    public long getItemId(int position) {
        return mWrapped.getItemId(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return mWrapped.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        mWrapped.onBindViewHolder(holder, position);
    }
}
