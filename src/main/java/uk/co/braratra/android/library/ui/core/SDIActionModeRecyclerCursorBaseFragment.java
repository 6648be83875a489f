/*
 * Provides RecyclerView multi-select with a contextual action bar for fragments whose adapter is a
 * JSACustomCursorRecyclerAdapter. Click positions are shifted by getSelectionOffset into indices
 * before they are stored in a SparseBooleanArray, and item views mirror that array through their
 * activated state. A long press selects an index and starts the support action mode, and taps then
 * toggle indices while it runs. Ending the mode clears both the array and the adapter's selected
 * indices and refreshes the adapter. No header or footer test is made here.
 */
package uk.co.braratra.android.library.ui.core;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import nz.co.meldavia.android.widget.adapter.JSACustomCursorRecyclerAdapter;

import uk.co.braratra.android.library.ui.helper.SDIRecyclerItemClickListener;
import uk.co.braratra.android.library.ui.helper.adapter.SelectionDelegate;
import uk.co.braratra.android.library.util.SDIActivityUtil;

public abstract class SDIActionModeRecyclerCursorBaseFragment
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
	public SDIActionModeRecyclerCursorBaseFragment() {
		super();

		// Built in the constructor so the selection can be queried before views exist; each
		// instance starts empty.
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
			// The existing mode is kept and only its title and menu are refreshed.
			updateContextualActionBar();
		}


	}

	// ==================================================================================
	//	ActionMode.Callback
	// ==================================================================================

	@Override
	public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {

		// A zero or negative id returns false at once and stops the mode; an empty array inflates
		// nothing and returns true.
		for (final int menuResource : getActionModeMenuResourceIds()) {
			if (menuResource > 0) {
				mode.getMenuInflater().inflate(menuResource, menu);
			} else {
				return false;
			}
		}

		// The host activity must be an SDIGlobalActivity or this cast throws.
		SDIActivityUtil.onPrepareOptionsMenu((SDIGlobalActivity) getActivity(), menu);

		return true;
	}

	@Override
	public void onDestroyActionMode(final ActionMode mode) {

		// Field, array and adapter indices are all cleared before the adapter is notified, so
		// items redraw unselected.
		mActionMode = null;
		clearChoices();
		getAdapter().notifyDataSetChanged();
	}

	// ==================================================================================
	//	Abstract Contract
	// ==================================================================================

	protected abstract int[] getActionModeMenuResourceIds();

	protected abstract JSACustomCursorRecyclerAdapter getAdapter();

	// ==================================================================================
	//	Contextual Action Bar
	// ==================================================================================

	/**
	 * Call this from sub-classes when they need to replace the
	 * options menu with a contextual action bar.
	 */
	protected void startContextualActionBar() {
		// Needs an AppCompatActivity host; the mode is stored before updateContextualActionBar
		// uses it.
		mActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(this);
		updateContextualActionBar();
	}

	protected void updateContextualActionBar() {

		final int checkedItemCount = getSelectedCount();

		// The title is the selection size as text, so four selected rows show "4".
		mActionMode.setTitle(Integer.toString(checkedItemCount));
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

	/**
	 * Only an active mode is invalidated, which makes it prepare its menu again.
	 */
	protected void invalidateActionMode() {
		if (mActionMode != null) {
			mActionMode.invalidate();
		}
	}

	// ==================================================================================
	//	SDIRecyclerItemClickListener.OnItemClickListener
	// ==================================================================================

	@Override
	public boolean onItemClick(final View child, final int position) {
		// Example: with an offset of 1, adapter position 4 is stored as index 3.
		final int indexPosition = position - getSelectionOffset();

		final boolean isInActionMode = mActionMode != null;
		// With no mode the index is deselected and false is returned. With a mode on a
		// non-clickable index it is deselected and true is returned. Otherwise the index flips and
		// the title is updated.
		if (!isInActionMode || !isOnItemClickable(indexPosition)) {
			setItemChecked(indexPosition, false); // wipe
			if (!isInActionMode) {
				return false;
			}

			if (!isOnItemClickable(indexPosition)) {
				return true;
			}
		}

		// Update the item in the array, and our view
		setItemChecked(indexPosition, !isItemSelected(indexPosition));
		child.setActivated(isItemSelected(indexPosition));

		updateContextualActionBar();

		return true;
	}

	/**
	 * Default 0 keeps positions unchanged; a subclass returning 2 maps adapter position 2 to index
	 * 0.
	 */
	protected int getSelectionOffset() {
		return 0;
	}

	@Override
	public boolean onItemLongClick(final View child, final int position) {
		final int indexPosition = position - getSelectionOffset();

		// While a mode runs the long press is left unhandled; a non-clickable index is consumed
		// without starting one.
		if (mActionMode != null) {
			return false;
		}
		if (!isOnItemClickable(indexPosition)) {
			return true;
		}

		setItemChecked(indexPosition, !isItemSelected(indexPosition));
		child.setActivated(isItemSelected(indexPosition));
		startContextualActionBar();
		return true;
	}

	// ==================================================================================
	//	Selection Methods
	// ==================================================================================

	private void setItemChecked(final int position, final boolean value) {

		// Deleting rather than storing false keeps size() equal to the number of selected indices.
		if (!value) {
			mSelectedPositions.delete(position);
		} else {
			mSelectedPositions.put(position, true);
		}
	}

	@Override
	public boolean isItemSelected(final int position) {
		// Indices never put read as false, since that is SparseBooleanArray.get's default.
		return mSelectedPositions.get(position);
	}

	private void clearChoices() {
		mSelectedPositions.clear();
		// The adapter keeps its own selected indices, and they are cleared as well so both stay in
		// step.
		getAdapter().clearSelectedIndices();
	}

	// ==================================================================================
	//	Utility Methods
	// ==================================================================================

	protected int getSelectedCount() {
		return mSelectedPositions.size();
	}

	protected SparseBooleanArray getSelectedPositions() {
		// Hands out the live array, so changes made by callers alter the selection directly.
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

	protected boolean isOnItemClickable(final int position) {
		// Default true; a false result keeps the index from being selected by either handler.
		return true;
	}
}
