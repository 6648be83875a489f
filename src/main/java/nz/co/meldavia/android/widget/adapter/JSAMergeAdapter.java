/*
 * Presents an ordered list of sub-adapters as one list adapter, their items following one another
 * in list order. Each per-position call walks the sub-adapters, subtracting each count from the
 * position until it falls inside one, then delegates with that local position. View type ids from
 * all sub-adapters are merged into one list, and a merged view type is an id's index in that list.
 * One shared observer relays change and invalidation notices from every sub-adapter.
 */
package nz.co.meldavia.android.widget.adapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class JSAMergeAdapter extends BaseAdapter implements JSAViewTypeIndexedAdapter {
	/**
	 * List order sets item order: the first adapter's items come first in the merged list.
	 */
	protected ArrayList<JSAViewTypeIndexedAdapter> mAdapters = new ArrayList<JSAViewTypeIndexedAdapter>();
	/**
	 * The same observer instance is registered with every sub-adapter, so removal must unregister
	 * it to stop relaying that adapter's notices.
	 */
	protected ForwardingDataSetObserver observer = new ForwardingDataSetObserver();
	/**
	 * Built on first use from the sub-adapters' view type ids, with no duplicates. It is reset
	 * when an adapter is added, so the next use rebuilds it.
	 */
	protected List<Integer> mItemViewTypeIds;

	public JSAMergeAdapter() {
	}

	public void addAdapter(JSAViewTypeIndexedAdapter adapter) {
		addAdapter(mAdapters.size(), adapter);
	}

	public void addAdapter(int index, JSAViewTypeIndexedAdapter adapter) {
		mAdapters.add(index, adapter);
		mItemViewTypeIds = null;
		adapter.registerDataSetObserver(observer);
		this.notifyDataSetChanged();
	}

	public void removeAdapter(JSAViewTypeIndexedAdapter adapter) {
		if (!mAdapters.contains(adapter)) {
			return;
		}

		removeAdapter(mAdapters.indexOf(adapter));
	}

	public void removeAdapter(int index) {
		if (index >= 0 && index < mAdapters.size()) {
			JSAViewTypeIndexedAdapter removed = mAdapters.remove(index);
			removed.unregisterDataSetObserver(observer);
			notifyDataSetChanged();
		}
	}

	/**
	 * Converts a merged position to a position inside its sub-adapter. Example: counts 3 and 5,
	 * position 4: 4 is not below 3 and becomes 1, which is below 5, so 1 is returned. Positions at
	 * or past the total give -1.
	 */
	public int getAdapterPosition(int position) {
		for (JSAViewTypeIndexedAdapter adapter : mAdapters) {
			int count = adapter.getCount();

			if (position < count) {
				return position;
			}

			position -= count;
		}

		return -1;
	}

	/**
	 * Same walk as getAdapterPosition, but returns the owning sub-adapter, or null past the total
	 * count.
	 */
	public JSAViewTypeIndexedAdapter getAdapter(int position) {
		for (JSAViewTypeIndexedAdapter adapter : mAdapters) {
			int count = adapter.getCount();

			if (position < count) {
				return adapter;
			}

			position -= count;
		}

		return null;
	}

	@Override
	public Object getItem(int position) {
		for (JSAViewTypeIndexedAdapter adapter : mAdapters) {
			int count = adapter.getCount();

			if (position < count) {
				return adapter.getItem(position);
			}

			position -= count;
		}

		return null;
	}

	@Override
	public int getCount() {
		int result = 0;

		for (JSAViewTypeIndexedAdapter adapter : mAdapters) {
			result += adapter.getCount();
		}

		return result;
	}

	@Override
	public int getViewTypeCount() {
		// Counts distinct ids across all sub-adapters, so adapters sharing an id share one view
		// type.
		return getItemViewTypeIds().size();
	}

	@Override
	public int getItemViewType(int position) {
		for (JSAViewTypeIndexedAdapter adapter : mAdapters) {
			int count = adapter.getCount();

			if (position < count) {
				int viewTypeId = adapter.getItemViewType(position);

				return getItemViewTypeIds().indexOf(viewTypeId);
			}

			position -= count;
		}

		//No sub-adapter holds this position
		return AdapterView.ITEM_VIEW_TYPE_IGNORE;
	}

	@Override
	public boolean areAllItemsEnabled() {
		// False makes the list ask isEnabled for each position, which defers to the owning
		// sub-adapter.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		for (JSAViewTypeIndexedAdapter adapter : mAdapters) {
			int count = adapter.getCount();

			if (position < count) {
				return (adapter.isEnabled(position));
			}

			position -= count;
		}

		return false;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		for (JSAViewTypeIndexedAdapter adapter : mAdapters) {
			int count = adapter.getCount();

			if (position < count) {
				return adapter.getView(position, view, parent);
			}

			position -= count;
		}

		return null;
	}

	@Override
	public long getItemId(int position) {
		for (JSAViewTypeIndexedAdapter adapter : mAdapters) {
			int count = adapter.getCount();

			if (position < count) {
				return adapter.getItemId(position);
			}

			position -= count;
		}

		return -1;
	}

	/**
	 * Re-sends each sub-adapter notice as this adapter's own, so the list sees every change.
	 */
	private class ForwardingDataSetObserver extends DataSetObserver {
		@Override
		public void onChanged() {
			notifyDataSetChanged();
		}

		@Override
		public void onInvalidated() {
			notifyDataSetInvalidated();
		}
	}

	@Override
	public List<Integer> getItemViewTypeIds() {
		if(mItemViewTypeIds != null) {
			return mItemViewTypeIds;
		}

		// Ids are kept in first-seen order while adapters are scanned in list order, so earlier
		// adapters' ids get the lower indices.
		mItemViewTypeIds = new ArrayList<Integer>();

		for (JSAViewTypeIndexedAdapter adapter : mAdapters) {
			List<Integer> viewTypeIds = adapter.getItemViewTypeIds();

			for (int viewTypeId : viewTypeIds) {
				if (!mItemViewTypeIds.contains(viewTypeId)) {
					mItemViewTypeIds.add(viewTypeId);
				}
			}
		}

		return mItemViewTypeIds;
	}
}
