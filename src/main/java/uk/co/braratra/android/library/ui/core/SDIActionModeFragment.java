/*
 * Turns a list supplied by the subclass into a multi-select list driven by an action mode. A long
 * click on a selectable row checks it and starts the mode. While the mode is up, each click
 * toggles a row and refreshes the mode's title and count subtitle. Clicks without a mode leave the
 * row unchecked. Ending the mode clears every check, resets the tally and redraws the rows through
 * the adapter. Subclasses provide the list, adapter, menu resources and texts, and
 * onActivityCreated must run before any click so the listeners and choice mode are in place.
 */
package uk.co.braratra.android.library.ui.core;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import nz.co.meldavia.android.util.JSADeviceUtil;
import nz.co.meldavia.android.util.JSAListUtil;

public abstract class SDIActionModeFragment extends SDIFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, ActionMode.Callback {

    /**
     * Set by showActionMode and cleared by onDestroyActionMode; the click handlers test it to tell
     * selection mode from normal mode.
     */
    private ActionMode actionMode;
    /**
     * Fallback tally of checked items, used by getCheckedCount only when JSADeviceUtil.isHoneycomb() is
     * false; it is reset to 0 whenever the action mode is destroyed.
     */
    private int selectedCount = 0;

    @Override
    public void onActivityCreated(Bundle inSavedInstanceState) {
        super.onActivityCreated(inSavedInstanceState);
        getListView().setOnItemClickListener(this);
        getListView().setOnItemLongClickListener(this);
        JSAListUtil.setChoiceMode(getListView(), AbsListView.CHOICE_MODE_MULTIPLE);
    }

    @Override
    public void onStart() {
        super.onStart();
        // re-create the action mode if one was active
        if (actionMode != null) {
            // showActionMode starts a new mode in place of the recorded one and refreshes its
            // title and subtitle.
            showActionMode();
        }
    }

    protected abstract int[] getMenuResIds();

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Menu resources are inflated in array order into one menu; the first id that is zero or
        // negative ends the loop with false, which tells the action mode not to be created.
        for (int resId : getMenuResIds()) {
            if (resId > 0) {
                mode.getMenuInflater().inflate(resId, menu);
            } else {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // notifyDataSetChanged is needed so rows still drawn as checked are redrawn once the
        // choices are cleared.
        actionMode = null;
        JSAListUtil.clearChoices(getListView());
        selectedCount = 0;
        getAdapter().notifyDataSetChanged();
    }

    protected void showActionMode() {
        actionMode = getSherlockActivity().startActionMode(this);
        updateActionMode();
    }

    protected void updateActionMode() {
        // Requires a live mode; invalidate makes the mode call onPrepareActionMode, so subclasses
        // can adapt menu items to the new count.
        int numSelected = getCheckedCount();
        actionMode.setTitle(getActionModeTitle());
        actionMode.setSubtitle(formatSubtitle(numSelected));
        actionMode.invalidate();
    }

    protected abstract CharSequence formatSubtitle(int inNumItems);

    protected abstract CharSequence getActionModeTitle();

    @SuppressLint("NewApi")
    protected int getCheckedCount() {
        // When JSADeviceUtil.isHoneycomb() is false, the count comes from selectedCount, so every toggle
        // path must keep that field up to date.
        return (JSADeviceUtil.isHoneycomb()) ? getListView().getCheckedItemCount() : selectedCount;
    }

    public void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent instanceof AbsListView) {
            toggleItem((AbsListView) parent, view, position, id);
        }
    }

    protected boolean toggleItem(AbsListView inParent, View inView, int inPosition, long inId) {
        // The checked state read here is taken as the state after the click: a newly checked row
        // adds 1 to selectedCount and a newly unchecked one subtracts 1. With no mode, or on a
        // header, footer or unselectable row, the row is forced back to unchecked.
        if (actionMode != null && !isHeaderOrFooter(inPosition) && isSelectable(inPosition)) {
            selectedCount += JSAListUtil.isItemChecked(getListView(), inPosition) ? 1 : -1;
            updateActionMode();
            return true;
        }
        JSAListUtil.setItemChecked(getListView(), inPosition, false);
        return false;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Starts selection only when no mode is live. The row is flipped here and selectedCount
        // adjusted before the mode is shown, so the first subtitle already counts it.
        if (actionMode == null && !isHeaderOrFooter(position) && isSelectable(position)) {
            final boolean selected = JSAListUtil.isItemChecked(getListView(), position);
            JSAListUtil.setItemChecked(getListView(), position, !selected);
            selectedCount += !selected ? 1 : -1;
            showActionMode();
            return true;
        }
        return false;
    }

    protected abstract BaseAdapter getAdapter();

    protected boolean isHeaderOrFooter(int inPosition) {
        // Only a ListView has headers and footers; any other list reports none. Positions count
        // headers first: with 2 headers, 1 footer and getCount() 10, positions 0, 1 and 9 are
        // rejected and 2 to 8 pass.
        if (getListView() instanceof ListView) {
            final ListView list = ((ListView) getListView());
            final int headerCount = list.getHeaderViewsCount();
            final int footerCount = list.getFooterViewsCount();
            final int count = list.getCount();
            return (inPosition < headerCount || inPosition >= count - footerCount);
        }
        return false;
    }

    /**
     * Hook for subclasses to keep rows out of selection; returning false makes a click uncheck the
     * row and a long click do nothing.
     */
    protected boolean isSelectable(int inPosition) {
        return true;
    }

    protected abstract AbsListView getListView();
}
