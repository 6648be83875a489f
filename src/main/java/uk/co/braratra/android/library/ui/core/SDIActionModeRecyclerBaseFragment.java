/*
 * Gives a RecyclerView fragment multi-select with a contextual action bar. Selection lives in a
 * SparseBooleanArray keyed by adapter position, and item views mirror it through their activated
 * state. SDIRecyclerItemClickListener taps reach onItemClick and onItemLongClick: a long press
 * selects an item and starts the support action mode, and taps then toggle items. Ending the mode
 * clears the array and refreshes the adapter. Subclasses supply the adapter, the bar title and the
 * header or footer test.
 */
package uk.co.braratra.android.library.ui.core;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import uk.co.braratra.android.library.ui.helper.SDIRecyclerItemClickListener;
import uk.co.braratra.android.library.ui.helper.adapter.SelectionDelegate;
import uk.co.braratra.android.library.util.SDIActivityUtil;

public abstract class SDIActionModeRecyclerBaseFragment
		extends SDIBaseDaggerFragment
		implements SelectionDelegate,
		ActionMode.Callback,
		SDIRecyclerItemClickListener.OnItemClickListener {

	// ==================================================================================
	//	Fields
	// ==================================================================================

	private ActionMode mActionMode;

	// Mapping each position to a boolean
	private SparseBooleanArray mSelectedPositions;

	/**
	 * Default constructor
	 */
	public SDIActionModeRecyclerBaseFragment() {
		super();

		// Created in the constructor so isItemSelected and getSelectedCount work before any view
		// exists; a new instance starts with nothing selected.
		mSelectedPositions = new SparseBooleanArray();
	}

	// ==================================================================================
	//	Lifecycle
	// ==================================================================================

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();

		// A mode still recorded on start is refreshed so the bar shows the current selection.
		if (mActionMode != null) {
			// Unlike the list variants, the existing mode is kept and only its title and menu are
			// refreshed.
			updateContextualActionBar();
		}
	}

	// ==================================================================================
	//	ActionMode.Callback
	// ==================================================================================

	@Override
	public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {

		// The first id that is zero or negative returns false and so prevents the mode; an empty
		// array still returns true.
		for (final int menuResource : getActionModeMenuResourceIds()) {
			if (menuResource > 0) {
				mode.getMenuInflater().inflate(menuResource, menu);
			} else {
				return false;
			}
		}

		// Requires the host activity to be an SDIGlobalActivity, otherwise the cast throws.
		SDIActivityUtil.onPrepareOptionsMenu((SDIGlobalActivity) getActivity(), menu);

		return true;
	}

	@Override
	public void onDestroyActionMode(final ActionMode mode) {

		// Clearing the field and the array before notifying the adapter means bound items are
		// redrawn against an empty selection.
		mActionMode = null;
		clearChoices();
		getAdapter().notifyDataSetChanged();
	}

	// ==================================================================================
	//	Abstract Contract
	// ==================================================================================

	protected abstract int[] getActionModeMenuResourceIds();

	protected abstract Toolbar getToolbar();

	protected abstract RecyclerView.Adapter getAdapter();

	protected abstract CharSequence getActionModeTitle();

	protected abstract boolean isHeaderOrFooter(final int position);

	// ==================================================================================
	//	Contextual Action Bar
	// ==================================================================================

	/**
	 * Call this from sub-classes when they need to replace the
	 * options menu with a contextual action bar.
	 */
	protected void startContextualActionBar() {
		// The host must be an AppCompatActivity; the mode is stored first because
		// updateContextualActionBar dereferences it.
		mActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(this);
		updateContextualActionBar();
	}

	protected void updateContextualActionBar() {

		final int checkedItemCount = getSelectedCount();
		// The title comes from getActionModeTitle, so a subclass that wants the count in it can
		// build it from getSelectedCount.
		mActionMode.setTitle(getActionModeTitle());
		mActionMode.invalidate();
	}

	protected boolean isInActionMode() {
		return mActionMode != null;
	}

	public void finishActionMode() {
		if (mActionMode == null) {
			return;
		}
		mActionMode.finish();
	}

	// ==================================================================================
	//	SDIRecyclerItemClickListener.OnItemClickListener
	// ==================================================================================

	@Override
	public boolean onItemClick(final View child, final int position) {

		// With no mode, or on a header or footer, the item is deselected and false returned. With
		// a mode on a non-clickable position it is deselected and true returned. Otherwise the
		// selection flips.
		final boolean isInActionMode = mActionMode != null && !isHeaderOrFooter(position);
		if (!isInActionMode || !isOnItemClickable(position)) {
			setItemSelected(position, false); // wipe
			if (!isInActionMode) {
				return false;
			}

			if (!isOnItemClickable(position)) {
				return true;
			}
		}

		// Update the item in the array, and our view
		setItemSelected(position, !isItemSelected(position));
		// The view's activated state is set directly so the tapped item changes at once, without
		// waiting for a rebind.
		child.setActivated(isItemSelected(position));

		updateContextualActionBar();

		return true;
	}

	@Override
	public boolean onItemLongClick(final View child, final int position) {
		// All three cases return false, including a non-clickable position, so the long press is
		// left unhandled.
		if ((mActionMode != null || isHeaderOrFooter(position)) || !isOnItemClickable(position)) {
			return false;
		}

		setItemSelected(position, !isItemSelected(position));
		child.setActivated(isItemSelected(position));
		startContextualActionBar();
		return true;
	}

	// ==================================================================================
	//	Selection Methods
	// ==================================================================================

	private void setItemSelected(final int position, final boolean selected) {

		// Deleting instead of storing false keeps only selected positions in the array, so size()
		// equals the selection count.
		if (!selected) {
			mSelectedPositions.delete(position);
		} else {
			mSelectedPositions.put(position, true);
		}
	}

	@Override
	public boolean isItemSelected(final int position) {
		// SparseBooleanArray.get returns false for a position that was never put, so unknown
		// positions read as unselected.
		return mSelectedPositions.get(position);
	}

	private void clearChoices() {
		mSelectedPositions.clear();
	}

	// ==================================================================================
	//	Utility Methods
	// ==================================================================================

	protected int getSelectedCount() {
		return mSelectedPositions.size();
	}

	/**
	 * Returns the live array, so any change a caller makes changes the selection itself.
	 */
	protected SparseBooleanArray getSelectedPositions() {
		return mSelectedPositions;
	}

	// ==================================================================================
	//	ActionMode.Callback
	// ==================================================================================

	@Override
	public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
		return false;
	}

	@Override
	public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
		return false;
	}

	/**
	 * Default true; returning false keeps a position out of the selection in both handlers.
	 */
	protected boolean isOnItemClickable(final int position) {
		return true;
	}
}
