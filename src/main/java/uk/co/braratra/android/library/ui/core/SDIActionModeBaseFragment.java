/*
 * Turns a list or grid fragment into a multi-select screen with a support contextual action bar. A
 * long press checks an item and starts the action mode, taps then toggle items while the mode
 * runs, and ending the mode clears every check. onActivityCreated must run first, because it makes
 * this fragment the list's click and long-click listener and turns on multiple choice. mActionMode
 * is the shared state: non-null means selection is active, and every bar update dereferences it.
 * Subclasses supply the list, its adapter and the menu resources, and may exclude positions
 * through isOnItemClickable.
 */
package uk.co.braratra.android.library.ui.core;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import nz.co.meldavia.android.util.JSADeviceUtil;
import nz.co.meldavia.android.util.JSAListUtil;

import uk.co.braratra.android.library.util.SDIActivityUtil;

/**
 * A subclass of {@link SDIBaseDaggerFragment} that provides a contextual action bar,
 * instead of updating the options menu.
 */
public abstract class SDIActionModeBaseFragment
		extends SDIBaseDaggerFragment
		implements ActionMode.Callback,
		AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {

	/**
	 * Set by startContextualActionBar and cleared in onDestroyActionMode; isInActionMode and both
	 * click handlers branch on whether it is null.
	 */
	private ActionMode mActionMode;
	// Checked item count used instead of the list's own count before Honeycomb
	private int mCheckedItemCount = 0;


	// ==================================================================================
	//	Lifecycle
	// ==================================================================================

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The fragment receives both kinds of click so they pass through the selection logic
		// below; getAbsListView must already return the list here.
		getAbsListView().setOnItemClickListener(this);
		getAbsListView().setOnItemLongClickListener(this);
		JSAListUtil.setChoiceMode(getAbsListView(), AbsListView.CHOICE_MODE_MULTIPLE);
	}

	/**
	 * If a mode is still recorded when the fragment starts again, a new one is started in its
	 * place and replaces the field.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if (mActionMode != null) {
			startContextualActionBar();
		}
	}

	// ==================================================================================
	//	ActionMode.Callback
	// ==================================================================================

	@Override
	public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
		// Menus are inflated in array order. The first id that is zero or negative makes this
		// return false, which tells the framework not to create the mode. An empty array inflates
		// nothing and still returns true.
		for (final int menuResource : getActionModeMenuResourceIds()) {
			if (menuResource > 0) {
				mode.getMenuInflater().inflate(menuResource, menu);
			} else {
				return false;
			}
		}
		// The hosting activity must be an SDIGlobalActivity, or this cast throws
		// ClassCastException.
		SDIActivityUtil.onPrepareOptionsMenu((SDIGlobalActivity) getActivity(), menu);
		return true;
	}

	/**
	 * Runs however the mode ends, including through finishActionMode. Field, list checks and
	 * manual counter are reset together so they stay consistent, and the adapter is notified so
	 * rows redraw unchecked.
	 */
	@Override
	public void onDestroyActionMode(final ActionMode mode) {
		mActionMode = null;
		JSAListUtil.clearChoices(getAbsListView());
		mCheckedItemCount = 0;
		getAdapter().notifyDataSetChanged();
	}

	// ==================================================================================
	//	Abstract Contract
	// ==================================================================================

	/**
	 * This method must be overridden to return the appropriate menu resources,
	 * or an empty array in the case that the menu contains no items.
	 *
	 * @return Valid resource Ids for menu resources, or an empty array.
	 */
	protected abstract int[] getActionModeMenuResourceIds();

	protected abstract AbsListView getAbsListView();

	protected abstract BaseAdapter getAdapter();

	// ==================================================================================
	//	Contextual Action Bar
	// ==================================================================================

	/**
	 * Call this from sub-classes when they need to replace the
	 * options menu with a contextual action bar.
	 */
	protected void startContextualActionBar() {
		// The activity must be an AppCompatActivity; the mode is stored before
		// updateContextualActionBar, which dereferences it.
		mActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(this);
		updateContextualActionBar();
	}

	/**
	 * The title is the checked count as text, so three checked rows give "3"; invalidate makes the
	 * mode prepare its menu again.
	 */
	protected void updateContextualActionBar() {
		final int checkedItemCount = getCheckedItemCountCompat();
		mActionMode.setTitle(Integer.toString(checkedItemCount));
		mActionMode.invalidate();
	}

	/**
	 * When JSADeviceUtil.isHoneycomb is true the list's own count is read; otherwise the counter
	 * kept by the click handlers is used.
	 */
	protected int getCheckedItemCountCompat() {
		return (JSADeviceUtil.isHoneycomb()) ?
				getAbsListView().getCheckedItemCount() : mCheckedItemCount;
	}

	protected boolean isInActionMode() {
		return mActionMode != null;
	}

	/**
	 * Does nothing without an active mode; finishing leads to onDestroyActionMode, which clears
	 * the selection.
	 */
	public void finishActionMode() {
		if (mActionMode == null) {
			return;
		}
		mActionMode.finish();
	}

	protected void invalidateActionMode() {
		if (mActionMode != null) {
			mActionMode.invalidate();
		}
	}

	// ==================================================================================
	//	AdapterView.OnItemClickListener
	// ==================================================================================

	@Override
	public final void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		// Only AbsListView parents reach the overload below; taps from any other adapter view are
		// ignored.
		if (!(parent instanceof AbsListView))
			return;

		onItemClick((AbsListView) parent, view, position, id);
	}

	/**
	 * In multiple choice mode the list has already toggled the tapped item before this runs, so
	 * the state read below is the new one. Trace: with no mode, or on a header or footer, the item
	 * is unchecked and false is returned. With a mode on a non-clickable position, it is unchecked
	 * and true is returned with the counter unchanged. Otherwise the counter changes by plus or
	 * minus one.
	 */
	protected boolean onItemClick(final AbsListView listView, final View view, final int position, final long id) {
		final boolean isInActionMode = mActionMode != null && !isHeaderOrFooter(position);
		if (!isInActionMode || !isOnItemClickable(position)) {
			JSAListUtil.setItemChecked(getAbsListView(), position, false); // wipe
			if (!isInActionMode) {
				return false;
			}

			if (!isOnItemClickable(position)) {
				return true;
			}
		}

		final boolean isItemChecked = JSAListUtil.isItemChecked(getAbsListView(), position);
		mCheckedItemCount += (isItemChecked) ? 1 : -1;

		updateContextualActionBar();
		return true;
	}

	// ==================================================================================
	//	AdapterView.OnItemLongClickListener
	// ==================================================================================

	@Override
	public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		// Returning false leaves the long press unhandled when a mode already runs or the row is a
		// header or footer; a non-clickable position is consumed without starting a mode.
		if ((mActionMode != null) || isHeaderOrFooter(position)) {
			return false;
		}
		if (!isOnItemClickable(position)) {
			return true;
		}

		// The state is read before the toggle, so the counter moves opposite to it: an unchecked
		// item becomes checked and adds one.
		final boolean isItemChecked = JSAListUtil.isItemChecked(getAbsListView(), position);
		JSAListUtil.setItemChecked(getAbsListView(), position, !isItemChecked);
		mCheckedItemCount += (isItemChecked) ? -1 : 1;
		startContextualActionBar();
		return true;
	}

	/**
	 * Only a ListView has headers and footers; any other AbsListView gives false. Example: 1
	 * header, 2 footers and a count of 10, which includes them, make positions 0, 8 and 9 headers
	 * or footers.
	 */
	protected boolean isHeaderOrFooter(final int position) {
		if (!(getAbsListView() instanceof ListView)) {
			return false;
		}

		final ListView listView = (ListView) getAbsListView();
		final int numHeaders = listView.getHeaderViewsCount();
		final int numFooters = listView.getFooterViewsCount();
		final int listCount = listView.getCount();

		return position < numHeaders || position >= listCount - numFooters;
	}

	// ==================================================================================
	//	ActionMode.Callback
	// ==================================================================================

	@Override
	public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
		// Returning false reports that the menu was not changed; subclasses can override it to
		// adjust items after each invalidate.
		return false;
	}

	@Override
	public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
		return false;
	}

	/**
	 * The default allows every position; returning false keeps that position from being checked by
	 * either handler.
	 */
	protected boolean isOnItemClickable(final int position) {
		return true;
	}
}
