/*
 * Connects ItemTouchHelper to a small adapter interface. Drags move rows vertically, swipes in
 * either horizontal direction dismiss them, and the adapter is told of each step.
 */
package uk.co.braratra.android.library.util.recyclerutil;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

/**
 * Lets an {@link ItemTouchHelper} drag rows up and down and swipe them away; the adapter is told
 * of each move, each dismissal and the end of each drag.
 */
public class SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback {

	/**
	 * The adapter side of the callback.
	 */
	public interface ItemTouchHelperAdapter {

		/**
		 * Called at each step of a drag, once for every row passed, so a long drag gives several
		 * calls.
		 */
		void onItemMove(int fromPosition, int toPosition);

		void onItemDismiss(int position);

		void onClearView(int position);
	}

	private final ItemTouchHelperAdapter mAdapter;

	public SimpleItemTouchHelperCallback(ItemTouchHelperAdapter adapter) {
		mAdapter = adapter;
	}

	/**
	 * With long press off, a drag begins only when ItemTouchHelper.startDrag is called.
	 */
	@Override
	public boolean isLongPressDragEnabled() {
		// Drags start from the row's grabber.
		return false;
	}

	@Override
	public boolean isItemViewSwipeEnabled() {
		return true;
	}

	@Override
	public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
		// START and END follow the layout direction, so swipes behave the same in right-to-left
		// layouts.
		return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.START | ItemTouchHelper.END);
	}

	@Override
	public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
		mAdapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
		// Returning true tells the helper the move took place, so it keeps tracking the row at its
		// new position.
		return true;
	}

	@Override
	public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
		mAdapter.onItemDismiss(viewHolder.getAdapterPosition());
	}

	@Override
	public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
		super.clearView(recyclerView, viewHolder);
		// super resets the row's view first; then the adapter is told the drag or swipe has ended.
		// After a removal, the position may be NO_POSITION (-1).
		mAdapter.onClearView(viewHolder.getAdapterPosition());
	}
}
