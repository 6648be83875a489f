package nz.co.meldavia.android.widget.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * RecyclerView version of the merge adapter. Each sub-adapter's view types are renumbered into one
 * shared range, so types from different adapters cannot clash.
 */
public class JSAMergeRecyclerAdapter<T extends RecyclerView.Adapter> extends RecyclerView.Adapter {

	protected ArrayList<LocalAdapter> mAdapters;
	protected ForwardingDataSetObserver observer;

	/**
	 * Remembers which sub-adapter bound each holder, so recycling is passed back to that adapter.
	 */
	private final Map<RecyclerView.ViewHolder, AdapterPosition<T>> mViewHolderPosition;

	/**
	 * Last merged view type given out. It only grows, so every number is unique across all
	 * sub-adapters.
	 */
	private int mViewTypeIndex;
	private Context mContext;

	public JSAMergeRecyclerAdapter(Context context) {
		mViewTypeIndex = 0;
		mViewHolderPosition = new HashMap<>();
		mAdapters = new ArrayList<>();
		mContext = context;
		observer = new ForwardingDataSetObserver();
	}

	/**
	 * Adds the subadapter at the end of the list.
	 * Make sure to call this from the UI thread.
	 */
	public void addAdapter(T adapter) {
		addAdapter(mAdapters.size(), adapter);
	}

	/**
	 * Add the subadapter at a specific location to the list.
	 * Make sure to call this from the UI thread.
	 */
	public void addAdapter(int index, T adapter) {
		LocalAdapter localAdapter = new LocalAdapter(adapter);
		mAdapters.add(index, localAdapter);
		adapter.registerAdapterDataObserver(localAdapter.mObserver);
		// The insert is reported at the merged position of the sub-adapter's first item.
		notifyItemRangeInserted(getItemOffset(index), adapter.getItemCount());
	}

	private int getItemOffset(int index) {
		int offset = 0;
		for (int i = 0; i < index; i++)
			offset += mAdapters.get(i).mAdapter.getItemCount();
		return offset;
	}

	/**
	 * Clears the MergeAdapter and removes all subadapters.
	 * Any registered views will also be removed.
	 *
	 * Make sure to call this from the UI thread.
	 */
	public void clear()
		{
		// Remove all adapters via last to first and calling the removeAdapter function
		// to ensure the appropriate callbacks are called
		// Starts at size, one past the last index; removeAdapter ignores out-of-range indices, so
		// that pass does nothing.
		for (int i = getSubAdapterCount(); i>=0; i--)
			removeAdapter(i);
		}

	/**
	 * Removes a subadapter.
	 *
	 * Make sure to call this from the UI thread.
	 */
	public void removeAdapter(T adapter) {
		int index = getSubAdapters().indexOf(adapter);

		if (index != -1) {
			removeAdapter(index);
		}
	}

	/**
	 * Removes a subadapter at a specific index.
	 * Make sure to call this from the UI thread.
	 */
	public void removeAdapter(int index) {
		if (index >= 0 && index < mAdapters.size()) {
			LocalAdapter removed = mAdapters.remove(index);
			try {
				removed.mAdapter.unregisterAdapterDataObserver(removed.mObserver);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}

			notifyItemRangeRemoved(getItemOffset(index), removed.mAdapter.getItemCount());
		}
	}

	/**
	 * Get the index of a specific adapter in the subadapter list.

	 * Make sure to call this from the UI thread.
	 *
	 * @return index of adapter, -1 if not found
	 */
	public int indexOfAdapter(T adapter) {
		List<T> all = getSubAdapters();
		if (all != null && all.size() > 0) {
			return all.indexOf(adapter);
		}
		return -1;
	}

	/**
	 * Get a count of all added subadapters
	 *
	 * @return subadapter count
	 */
	public int getSubAdapterCount() {
		return mAdapters.size();
	}

	/**
	 * Get a subadapter at a specific index
	 *
	 * @return subadapter
	 */
	public T getSubAdapter(int index) {
		return mAdapters.get(index).mAdapter;
	}

	/**
	 * Get a list of subadapters
	 *
	 * @return subadapters
	 */
	public List<T> getSubAdapters() {
		ArrayList<T> subAdapters = new ArrayList<>();
		for (LocalAdapter localAdapter : this.mAdapters) {
			subAdapters.add(localAdapter.mAdapter);
		}

		return subAdapters;
	}

	/**
	 * Add a view at the end of the list.
	 *
	 * Make sure to call this from the UI thread.
	 */
	public void addView(View view) {
		final List<View> list = new ArrayList<>(1);
		list.add(view);
		addViews(list);
	}

	/**
	 * Remove a view from the MergeAdapter.
	 * This will iterate over all subadapaters and
	 * check if the specified view is in a ViewsAdapter and if so,
	 * remove it through ViewsAdapter.removeView().
	 *
	 * Make sure to call this from the UI thread.
	 */
	public void removeView(View view) {
		List<T> all = getSubAdapters();
		for (T o : all) {
			if (o instanceof ViewsAdapter) {
				ViewsAdapter a = (ViewsAdapter) o;
				if (a.hasView(view)) {
					int position = a.views.indexOf(view);
					a.removeView(view);
					a.notifyItemRemoved(position);
				}
			}
		}
	}

	@Override
	public void onViewRecycled(RecyclerView.ViewHolder holder) {

		final AdapterPosition<T> adapterPosition;
		// Removing the entry keeps the map from holding holders that are no longer in use.
		adapterPosition = mViewHolderPosition.remove(holder);

		// Every holder is expected to pass through onBindViewHolder first.
		if (adapterPosition == null) {
			throw new IllegalStateException("no adapter position for holder: "
					+ holder);
		}

		adapterPosition.mAdapter.onViewRecycled(holder);
	}

	public void addViews(List<View> views) {
		// Unchecked cast: ViewsAdapter is stored as T, so callers with a narrower T can receive it
		// from getSubAdapter.
		addAdapter((T) new ViewsAdapter(mContext, views));
	}

	@Override
	public int getItemCount() {
		int result = 0;

		for (LocalAdapter data : mAdapters) {
			result += data.mAdapter.getItemCount();
		}

		return result;
	}

	/**
	 * Returns the shared LocalAdapter with mLocalPosition set to the offset inside it. For
	 * example, with counts 2 and 4, position 3 gives the second adapter with local position 1. The
	 * result is null past the end, and it is only valid until the next call.
	 */
	public JSAMergeRecyclerAdapter<T>.LocalAdapter getAdapterOffsetForItem(final int position)
		{
		int offset = 0;
		int count = getSubAdapterCount();
		for (int i = 0; i < count; i++)
			{
			LocalAdapter candidate = mAdapters.get(i);
			int size = candidate.mAdapter.getItemCount();

			if (position < (offset + size))
				{
				candidate.mLocalPosition = position - offset;
				return (candidate);
				}

			offset += size;
			}

		return null;
		}

	/**
	 * This method is used to cache Integer view types instead of recalculate
	 *
	 * @param position position to check.
	 * @return merged view type mapped to the sub-adapter's view type.
	 */
	@Override
	public int getItemViewType(int position) {
		LocalAdapter localAdapter = getAdapterOffsetForItem(position);

		int type = localAdapter.mAdapter.getItemViewType(localAdapter.mLocalPosition);

		// Looks up the merged number already given to this sub-type, scanning the map by value.
		if (localAdapter.mViewTypesMap.containsValue(type)) {
			for (Map.Entry<Integer, Integer> entry : localAdapter.mViewTypesMap.entrySet()) {
				if (entry.getValue() == type) {
					return entry.getKey();
				}
			}
		}

		// First time this sub-adapter shows this type: give it a new merged number and record
		// which sub-type it stands for.
		mViewTypeIndex++;
		localAdapter.mViewTypesMap.put(mViewTypeIndex, type);

		return mViewTypeIndex;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		for (LocalAdapter localAdapter : mAdapters) {
			// Merged type numbers are unique, so at most one sub-adapter's map contains the key.
			if (localAdapter.mViewTypesMap.containsKey(viewType)) {
				return localAdapter.mAdapter.onCreateViewHolder(viewGroup, localAdapter.mViewTypesMap.get(viewType));
			}
		}
		return null;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
		LocalAdapter localAdapter = getAdapterOffsetForItem(position);
		localAdapter.mAdapter.onBindViewHolder(viewHolder, localAdapter.mLocalPosition);
		mViewHolderPosition.put(viewHolder, new AdapterPosition<T>(localAdapter.mAdapter, position));
	}

	@Override
	public long getItemId(int position) {
		// The merged position is used as the id, so ids change whenever items move.
		return position;
	}

	// Inner object to reference the offset for each adapter
	public class LocalAdapter {
		public final T mAdapter;
		/**
		 * Working value written by getAdapterOffsetForItem, not a stored property of the adapter.
		 */
		public int mLocalPosition;
		/**
		 * Maps merged view type to the sub-adapter's own view type.
		 */
		public Map<Integer, Integer> mViewTypesMap;
		final ForwardingDataSetObserver mObserver;

		public LocalAdapter(T adapter) {
			mLocalPosition = 0;
			mViewTypesMap = new HashMap<>();
			mAdapter = adapter;
			mObserver = new ForwardingDataSetObserver(adapter);
		}
	}

	/**
	 * Forwards range notifications with the sub-adapter's positions shifted by the offsets of
	 * earlier adapters.
	 */
	private class ForwardingDataSetObserver extends RecyclerView.AdapterDataObserver {

		private final T mSource;

		ForwardingDataSetObserver() {
			this(null);
		}

		ForwardingDataSetObserver(T source) {
			mSource = source;
		}

		private int offset() {
			for (int i = 0; i < mAdapters.size(); i++)
				if (mAdapters.get(i).mAdapter == mSource)
					return getItemOffset(i);
			return 0;
		}

		@Override
		public void onChanged() {
			notifyDataSetChanged();
		}

		@Override
		public void onItemRangeChanged(int positionStart, int itemCount) {
			super.onItemRangeChanged(positionStart, itemCount);
			notifyItemRangeChanged(offset() + positionStart, itemCount);
		}

		@Override
		public void onItemRangeInserted(int positionStart, int itemCount) {
			super.onItemRangeInserted(positionStart, itemCount);
			notifyItemRangeInserted(offset() + positionStart, itemCount);
		}

		@Override
		public void onItemRangeRemoved(int positionStart, int itemCount) {
			super.onItemRangeRemoved(positionStart, itemCount);
			notifyItemRangeRemoved(offset() + positionStart, itemCount);
		}
	}

	/**
	 * A {@link android.support.v7.widget.RecyclerView.ViewHolder} for
	 * {@link nz.co.meldavia.android.widget.adapter.JSAMergeRecyclerAdapter.ViewsAdapter}.
	 */
	public static class ViewsViewHolder extends RecyclerView.ViewHolder {

		public ViewsViewHolder(View itemView) {
			super(itemView);
		}
	}

	/**
	 * Simple sub-adapter for holding Views without the use of adapters
	 */
	public static class ViewsAdapter extends RecyclerView.Adapter {

		private List<View> views = null;
		private Context context;

		/**
		 * Constructor suitable for adding individual views after instantiation
		 *
		 * @param count number of blank views
		 */
		public ViewsAdapter(Context context, int count) {
			setHasStableIds(true);
			this.context = context;
			// Fills the list with null placeholders, so the list holds count entries.
			this.views = new ArrayList<View>(count);
			for (int i=0; i<count; i++)
				this.views.add(null);
		}

		/**
		 * Constructor suitable for passing a pre-built list of views for the adapter to use.
		 * <p/>
		 * The adapter will keep the reference so do not mutate outside of the adapter.
		 *
		 * @param views a pre-built list of views to use.
		 */
		public ViewsAdapter(Context context, List<View> views) {
			setHasStableIds(true);
			this.context = context;
			// Keeps the caller's list itself, so outside changes show up in the item count.
			this.views = views;
		}

		@Override
		public int getItemCount() {
			return this.views.size();
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int position) {
			// The view type equals the position, so the type argument here indexes directly into
			// views.
			View view = views.get(position);
			if (view == null)
				view = newView(position, parent);
			ViewsViewHolder viewHolder = new ViewsViewHolder(view);

			return viewHolder;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

		}

		/**
		 * Used to test if view is in adapter
		 */
		public boolean hasView(View v) {
			return views.contains(v);
		}

		/**
		 * Used to remove specified view from adapter
		 *
		 * @return true if the view was found and removed
		 */
		public boolean removeView(View v) {
			if (!views.contains(v))
				return false;

			views.remove(v);
			return true;
		}

		/**
		 * Override this method to return an inflated view for the given position.
		 *
		 * @param position position of the view
		 * @param parent   the parent the view will be attached to
		 * @return Return an inflated view, bound to the parent and ready for use
		 */

		protected View newView(int position, ViewGroup parent) {
			throw new RuntimeException("You must override newView()!");
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Because each position has its own type, every holder wraps the one fixed view for that
		 * position.
		 */
		@Override
		public int getItemViewType(int position) {
			/*
			 * Return a different view type for each position so that no views are recycled.
			 */
			return position;
		}
	}

	private static final class AdapterPosition<T extends RecyclerView.Adapter> {

		private final T mAdapter;

		private final int mPosition;

		public AdapterPosition(T adapter, int position) {
			mAdapter = adapter;
			mPosition = position;
		}

	}
}
