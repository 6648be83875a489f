/*
 * Adds a contextual action bar with multi-select to a ListFragment. A long press checks a row and
 * starts the support action mode, and taps routed through onListItemClick toggle rows while it is
 * active. When the mode ends, all checks and the fallback counter are cleared. onActivityCreated
 * must run first to register the long-click listener and multiple choice mode. mActionMode being
 * non-null is the shared signal that selection is active, and subclasses supply the menu ids and
 * the adapter to refresh.
 */
package uk.co.braratra.android.library.ui.core;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import nz.co.meldavia.android.util.JSADeviceUtil;

import uk.co.braratra.android.library.util.SDIActivityUtil;

/**
 * A subclass of {@link SDIBaseDaggerListFragment} that provides a contextual action bar,
 * instead of updating the options menu.
 */
public abstract class SDIActionModeBaseListFragment extends SDIBaseDaggerListFragment implements ActionMode.Callback, AdapterView.OnItemLongClickListener {

	/**
	 * Non-null only between startContextualActionBar and onDestroyActionMode; the click handlers
	 * and bar updates depend on it.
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

		getListView().setOnItemLongClickListener(this);
		// Multiple choice lets the list keep its own checked state, which the click handlers read
		// back.
		getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
	}

	@Override
	public void onStart() {
		super.onStart();
		// A mode still recorded on restart is replaced by a freshly started one, which redisplays
		// the bar.
		if (mActionMode != null) {
			startContextualActionBar();
		}
	}

	// ==================================================================================
	//	ActionMode.Callback
	// ==================================================================================

	@Override
	public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
		// Returning false at the first id that is zero or negative stops the mode from being
		// created; an empty array inflates nothing and returns true.
		for (final int menuResource : getActionModeMenuResourceIds()) {
			if (menuResource > 0) {
				mode.getMenuInflater().inflate(menuResource, menu);
			} else {
				return false;
			}
		}
		// Requires the activity to be an SDIGlobalActivity; any other activity makes the cast
		// throw.
		SDIActivityUtil.onPrepareOptionsMenu((SDIGlobalActivity) getActivity(), menu);
		return true;
	}

	@Override
	public void onDestroyActionMode(final ActionMode mode) {
		// Clearing the field, the list's checks and the counter together keeps them in step, and
		// the adapter notification redraws rows without their checked look.
		mActionMode = null;
		getListView().clearChoices();
		mCheckedItemCount = 0;
		getActionModeAdapter().notifyDataSetChanged();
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

	protected abstract BaseAdapter getActionModeAdapter();

	// ==================================================================================
	//	Contextual Action Bar
	// ==================================================================================

	/**
	 * Call this from sub-classes when they need to replace the
	 * options menu with a contextual action bar.
	 */
	protected void startContextualActionBar() {
		// The host must be an AppCompatActivity; the mode is stored before
		// updateContextualActionBar dereferences it.
		mActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(this);
		updateContextualActionBar();
	}

	protected void updateContextualActionBar() {
		// For example, two checked rows set the title to "2", and invalidate then asks the mode to
		// prepare its menu again.
		final int checkedItemCount = getCheckedItemCountCompat();
		mActionMode.setTitle(Integer.toString(checkedItemCount));
		mActionMode.invalidate();
	}

	protected int getCheckedItemCountCompat() {
		// The list count is used when JSADeviceUtil.isHoneycomb is true; otherwise it is the
		// counter maintained by the handlers.
		return (JSADeviceUtil.isHoneycomb()) ?
				getListView().getCheckedItemCount() : mCheckedItemCount;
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

	protected void invalidateActionMode() {
		if (mActionMode != null) {
			mActionMode.invalidate();
		}
	}

	// ==================================================================================
	//	List item clicks
	// ==================================================================================

	@Override
	public final void onListItemClick(final ListView listView, final View view, final int position, final long id) {
		// Final so that every list tap goes through the selection logic; subclasses override the
		// overload below instead.
		onItemClick(listView, view, position, id);
	}

	/**
	 * The list has already toggled the row when this runs, so the read state is the new one. With
	 * no mode, or on a header or footer, the row is unchecked and false is returned. With a mode
	 * on a non-clickable row it is unchecked and true is returned. Otherwise the counter goes up
	 * by one for checked and down by one for unchecked.
	 */
	protected boolean onItemClick(final ListView listView, final View view, final int position, final long id) {
		final boolean isInActionMode = mActionMode != null && !isHeaderOrFooter(position);
		if (!isInActionMode || !isOnItemClickable(position)) {
			getListView().setItemChecked(position, false); // wipe
			if (!isInActionMode) {
				return false;
			}

			if (!isOnItemClickable(position)) {
				return true;
			}
		}

		final boolean isItemChecked = getListView().isItemChecked(position);
		mCheckedItemCount += (isItemChecked) ? 1 : -1;

		updateContextualActionBar();
		return true;
	}

	// ==================================================================================
	//	AdapterView.OnItemLongClickListener
	// ==================================================================================

	@Override
	public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		// False leaves the long press unhandled while a mode already runs or on a header or
		// footer; a non-clickable row is consumed without a mode.
		if ((mActionMode != null) || isHeaderOrFooter(position)) {
			return false;
		}
		if (!isOnItemClickable(position)) {
			return true;
		}

		final boolean isItemChecked = getListView().isItemChecked(position);
		getListView().setItemChecked(position, !isItemChecked);
		// The state was read before toggling, so a row that was unchecked now counts as one more.
		mCheckedItemCount += (isItemChecked) ? -1 : 1;
		startContextualActionBar();
		return true;
	}

	/**
	 * Example: 2 headers, 1 footer and a count of 12, which includes them, make positions 0, 1 and
	 * 11 headers or footers.
	 */
	protected boolean isHeaderOrFooter(final int position) {
		final int numHeaders = getListView().getHeaderViewsCount();
		final int numFooters = getListView().getFooterViewsCount();
		final int listCount = getListView().getCount();

		return position < numHeaders || position >= listCount - numFooters;
	}

	// ==================================================================================
	//	ActionMode.Callback
	// ==================================================================================

	@Override
	public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
		// False means the menu was not changed; subclasses can override it to update items after
		// invalidate.
		return false;
	}

	@Override
	public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
		return false;
	}

	/**
	 * The default lets every row be checked; returning false excludes a position from both
	 * handlers.
	 */
	protected boolean isOnItemClickable(final int position) {
		return true;
	}
}
