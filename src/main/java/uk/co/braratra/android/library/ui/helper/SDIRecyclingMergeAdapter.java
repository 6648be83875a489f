/*
 * Combines child adapters into one list adapter and forwards the list's view-recycling callbacks
 * to each child that implements AbsListView.RecyclerListener. The list only needs to register this
 * adapter as its recycler listener.
 */
package uk.co.braratra.android.library.ui.helper;

import android.view.View;
import android.widget.AbsListView;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.widget.adapter.JSAMergeAdapter;
import nz.co.meldavia.android.widget.adapter.JSAViewTypeIndexedAdapter;

public class SDIRecyclingMergeAdapter extends JSAMergeAdapter implements AbsListView.RecyclerListener {

	/**
	 * The children that implement RecyclerListener, kept in step with mAdapters by addAdapter and
	 * removeAdapter.
	 */
	private List<AbsListView.RecyclerListener> mRecyclerListeners;
	
	public SDIRecyclingMergeAdapter() {
		super();
		mRecyclerListeners = new ArrayList<AbsListView.RecyclerListener>();
	}
	
	@Override
	public void addAdapter(int position, JSAViewTypeIndexedAdapter adapter) {
		super.addAdapter(position, adapter);
		
		if (adapter instanceof AbsListView.RecyclerListener) {
			mRecyclerListeners.add((AbsListView.RecyclerListener) adapter);
		}
	}
	
	@Override
	public void removeAdapter(int position) {
		// The adapter is read before super removes it, because after removal the index points at a
		// different adapter or none.
		JSAViewTypeIndexedAdapter adapter = mAdapters.get(position);
		super.removeAdapter(position);
		if (adapter instanceof AbsListView.RecyclerListener) {
			mRecyclerListeners.remove(adapter);
		}
	}

	/**
	 * Find the index of an adapter.
	 * @param adapter The adapter to find.
	 * @return The index of the adapter. -1 if not found.
	 */
	public int indexOfAdapter(JSAViewTypeIndexedAdapter adapter) {
		if (mAdapters.contains(adapter)) {
			return mAdapters.indexOf(adapter);
		}
		return -1;
	}

	@Override
	public boolean areAllItemsEnabled() {
		// Reports every row as enabled, whatever the child adapters report.
		return true;
	}

	/**
	 * Pass the onMovedToScrapHeap event to all supported adapters.
	 */
	@Override
	public void onMovedToScrapHeap(View view) {
		// Views without a tag are not forwarded, so children only receive rows that were given a
		// tag when they were set up.
		if (view.getTag() != null && !mRecyclerListeners.isEmpty()) {
			for (AbsListView.RecyclerListener listener : mRecyclerListeners) {
				listener.onMovedToScrapHeap(view);
			}
		}
	}
}
