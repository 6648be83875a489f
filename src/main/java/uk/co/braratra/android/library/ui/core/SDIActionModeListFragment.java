/*
 * This is the ListFragment counterpart of the action-mode selection base. A long click on a
 * selectable row checks it and starts an action mode, list item clicks toggle rows while the mode
 * is up, and ending the mode clears all checks and the tally. It works on the fragment's own
 * ListView through the framework's choice calls and gives subclasses isActionModeActive and
 * invalidateActionMode. When the fragment starts again with a mode recorded, the checked rows and
 * the count are carried over into a replacement mode.
 */
package uk.co.braratra.android.library.ui.core;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import nz.co.meldavia.android.util.JSADeviceUtil;

public abstract class SDIActionModeListFragment extends SDIListFragment implements AdapterView.OnItemLongClickListener, ActionMode.Callback {

    /**
     * Non-null from showActionMode until onDestroyActionMode; isActionModeActive and every click
     * path test it.
     */
    private ActionMode actionMode;
    /**
     * Own tally of checked rows; getCheckedCount reads it only when JSADeviceUtil.isHoneycomb() is
     * false, and onStart saves and restores it around a restarted mode.
     */
    private int selectedCount = 0;

    protected boolean isActionModeActive() {
        return actionMode != null;
    }

    @Override
    public void onActivityCreated(Bundle inSavedInstanceState) {
        super.onActivityCreated(inSavedInstanceState);
        getListView().setOnItemLongClickListener(this);
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
    }

    @Override
    public void onStart() {
        super.onStart();
        // re-create the action mode if one was active
        if (actionMode != null) {
            // keep the checked rows and count, since ending the old mode clears them
            final SparseBooleanArray checked = getListView().getCheckedItemPositions();
            // A copy is taken because getCheckedItemPositions hands back the list's own array,
            // which clearChoices in onDestroyActionMode would empty.
            final SparseBooleanArray saved = new SparseBooleanArray();
            for (int i = 0; checked != null && i < checked.size(); i++) {
                saved.put(checked.keyAt(i), checked.valueAt(i));
            }
            final int savedCount = selectedCount;
            // showActionMode sets actionMode and refreshes the subtitle before the rows are put
            // back, so updateActionMode runs again once the saved count is restored.
            showActionMode();
            for (int i = 0; i < saved.size(); i++) {
                getListView().setItemChecked(saved.keyAt(i), saved.valueAt(i));
            }
            selectedCount = savedCount;
            updateActionMode();
        }
    }

    protected abstract int[] getMenuResIds();

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Inflated in array order; a zero or negative id stops with false, so the mode is not
        // created.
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
        actionMode = null;
        // The adapter is notified after clearing so rows drawn as checked are redrawn unchecked.
        getListView().clearChoices();
        selectedCount = 0;
        getAdapter().notifyDataSetChanged();
    }

    protected void showActionMode() {
        actionMode = getSherlockActivity().startActionMode(this);
        updateActionMode();
    }

    protected void updateActionMode() {
        // Requires a live mode; invalidate leads to onPrepareActionMode, which returns false here
        // unless overridden.
        int numSelected = getCheckedCount();
        actionMode.setTitle(getActionModeTitle());
        actionMode.setSubtitle(formatSubtitle(numSelected));
        actionMode.invalidate();
    }

    protected abstract CharSequence formatSubtitle(int inNumItems);

    protected abstract CharSequence getActionModeTitle();

    @SuppressLint("NewApi")
    protected int getCheckedCount() {
        // selectedCount is used only when JSADeviceUtil.isHoneycomb() is false, so it must track every
        // toggle.
        return (JSADeviceUtil.isHoneycomb()) ? getListView().getCheckedItemCount() : selectedCount;
    }

    public void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    protected void invalidateActionMode() {
        // Unlike updateActionMode, this does nothing when no mode is live.
        if (actionMode != null) {
            actionMode.invalidate();
        }
    }

    @Override
    public final void onListItemClick(ListView l, View v, int position, long id) {
        // Final so every list click passes through toggleItem; subclasses change behaviour through
        // toggleItem, isSelectable or isHeaderOrFooter.
        toggleItem(l, v, position, id);
    }

    protected boolean toggleItem(ListView l, View v, int inPosition, long inId) {
        // The checked state read here is taken as the state after the click: newly checked adds 1,
        // newly unchecked subtracts 1. Otherwise the row is forced back to unchecked.
        if (actionMode != null && !isHeaderOrFooter(inPosition) && isSelectable(inPosition)) {
            selectedCount += getListView().isItemChecked(inPosition) ? 1 : -1;
            updateActionMode();
            return true;
        }
        getListView().setItemChecked(inPosition, false);
        return false;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int inPosition, long id) {
        // Only when no mode is live is the row flipped here, with the tally adjusted before the
        // mode starts so its first subtitle includes it.
        if (actionMode == null && !isHeaderOrFooter(inPosition) && isSelectable(inPosition)) {
            final boolean selected = getListView().isItemChecked(inPosition);
            getListView().setItemChecked(inPosition, !selected);
            selectedCount += !selected ? 1 : -1;
            showActionMode();
            return true;
        }
        return false;
    }

    protected abstract BaseAdapter getAdapter();

    protected boolean isHeaderOrFooter(int inPosition) {
        // getCount includes header and footer rows: with 1 header, 0 footers and getCount() 5,
        // position 0 is rejected and positions 1 to 4 pass.
        final int headerCount = getListView().getHeaderViewsCount();
        final int footerCount = getListView().getFooterViewsCount();
        final int count = getListView().getCount();
        return (inPosition < headerCount || inPosition >= count - footerCount);
    }

    protected boolean isSelectable(int inPosition) {
        return true;
    }
}
