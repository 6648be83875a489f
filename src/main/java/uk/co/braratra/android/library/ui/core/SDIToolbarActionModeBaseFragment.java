/*
 * Drives a list selection mode. A long press on an ordinary row checks it and opens an action
 * mode, clicks then toggle rows while the mode is open, and closing the mode clears every check.
 * onActivityCreated must run first, because it attaches this fragment as the list's click
 * listeners and switches the list to multiple choice. The checked count is kept by hand, and each
 * change refreshes the mode's title.
 */
package uk.co.braratra.android.library.ui.core;

import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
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
 * A Fragment to have a standard User Interface, utilising a Toolbar Action Mode
 * where items are selected by a long press and then toggled by clicking them.
 */
public abstract class SDIToolbarActionModeBaseFragment extends SDIBaseDaggerFragment implements ActionMode.Callback, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener
{
////////
//
//  Private Variables
//
////////

    /**
     *  {@link android.view.ActionMode} instance, null if not active.
     */
    private ActionMode mActionMode;

    /**
     * Count of checked items in the current 'action mode'
     */
    private int mCheckedItemCount = 0;

////////
//
//  Abstract Methods
//
////////

    protected abstract AbsListView getAbsListView();
    protected abstract BaseAdapter getAdapter();
    protected abstract CharSequence getActionModeTitle();
    protected abstract int[] getActionModeMenuResourceIds();

////////
//
//  Overridden Life Cycle Methods
//
////////

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        getAbsListView().setOnItemClickListener(this);
        getAbsListView().setOnItemLongClickListener(this);
        JSAListUtil.setChoiceMode(getAbsListView(), AbsListView.CHOICE_MODE_MULTIPLE);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // mActionMode survives on the fragment, and the mode itself stays open while the fragment
        // is stopped, so it is only refreshed when the fragment restarts.
        if(mActionMode != null)
        {
            updateContextualActionBar();
        }
    }

////////
//
//  Implemented Methods - Action Mode
//
////////

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu)
    {
        // Each resource id is inflated into the mode's menu in order. An id of zero or less
        // returns false, which aborts the action mode, so startActionMode gives back null.
        for(int menuId : getActionModeMenuResourceIds())
        {
            if(menuId > 0)
            {
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(menuId, menu);

            }
            else
            {
                return false;
            }
        }
        SDIActivityUtil.onPrepareOptionsMenu((SDIGlobalActivity) getActivity(), menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu)
    {
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item)
    {
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode)
    {
        // Runs whenever the mode closes, including through finishActionMode. It resets the mode,
        // the checks and the count, then notifies the adapter so the rows redraw unchecked.
        mActionMode = null;
        JSAListUtil.clearChoices(getAbsListView());
        mCheckedItemCount = 0;
        getAdapter().notifyDataSetChanged();
    }

////////
//
//  Protected Methods
//
////////

    protected void startContextualActionBar()
    {
        // startActionMode can return null, for instance when onCreateActionMode refused, so the
        // title is updated only for a mode that actually opened.
        mActionMode = getActivity().startActionMode(this);
        if(mActionMode != null)
        {
            updateContextualActionBar();
        }
    }

    protected void updateContextualActionBar()
    {
        getCheckedItemCountCompat();
        mActionMode.setTitle(getActionModeTitle());
        mActionMode.invalidate(); // Causes onPrepareActionMode callback.
    }

    protected int getCheckedItemCountCompat()
    {
        // Reads the list's own count when JSADeviceUtil.isHoneycomb() is true, and otherwise the
        // count kept by the click handlers.
        return JSADeviceUtil.isHoneycomb() ? getAbsListView().getCheckedItemCount() : mCheckedItemCount;
    }

    protected boolean isInActionMode()
    {
        return mActionMode != null;
    }

    public void finishActionMode()
    {
        if(mActionMode == null)
        {
            return;
        }
        mActionMode.finish();
    }

    protected void invalidateActionMode()
    {
        if(mActionMode != null)
        {
            mActionMode.invalidate();
        }
    }

////////
//
//  Implemented Methods - AdapterView.OnItemClickListener and OnItemLongClickListener.
//
////////

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
    {
        if(!(adapterView instanceof AbsListView))
        {
            return;
        }
        onItemClick((AbsListView) adapterView, view, position, id);
    }

    protected boolean onItemClick(AbsListView adapterView, View view, int position, long id)
    {
        // Only a row click while a mode is open counts. Outside a mode, or on a header, footer or
        // unclickable row, the row is forced unchecked. The method then returns false outside a
        // mode and true for an unclickable row inside one.
        boolean isActionModeClick = mActionMode != null && !isHeaderOrFooter(position);
        if(!isActionModeClick || !isOnItemClickable(position))
        {
            JSAListUtil.setItemChecked(getAbsListView(), position, false);
            if(!isActionModeClick)
            {
                return false;
            }
            if(!isOnItemClickable(position))
            {
                return true;
            }
        }

        // The row's current check state in the list decides the count: checked adds one and
        // unchecked subtracts one. For example, with two rows checked, a click that leaves a third
        // row checked makes the count three.
        boolean isChecked = JSAListUtil.isItemChecked(getAbsListView(), position);
        mCheckedItemCount += isChecked ? 1 : -1;
        updateContextualActionBar();
        return true;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id)
    {
        // A long press opens a mode only when none is open and the row is an ordinary, clickable
        // one. The row's check is flipped by hand and counted, and returning true consumes the
        // press.
        boolean isStartActionClick = mActionMode == null && !isHeaderOrFooter(position);
        if(isStartActionClick && isOnItemClickable(position))
        {
            boolean isChecked = JSAListUtil.isItemChecked(getAbsListView(), position);
            JSAListUtil.setItemChecked(getAbsListView(), position, !isChecked);
            mCheckedItemCount += !isChecked ? 1 : -1;
            startContextualActionBar();
            return true;
        }
        return false;
    }

    protected boolean isOnItemClickable(int position) {
        return true; // Can be overridden by implementations of this class
    }

    protected boolean isHeaderOrFooter(int position)
    {
        if(!(getAbsListView() instanceof ListView))
        {
            return false;
        }
        ListView listView = (ListView) getAbsListView();
        int headerCount = listView.getHeaderViewsCount();
        int footerCount = listView.getFooterViewsCount();
        int count = listView.getCount();

        // For example, with one header, one footer and a count of ten, positions 0 and 9 are the
        // header and footer and positions 1 to 8 are rows. Lists that are not a ListView never
        // report a header or footer.
        return position < headerCount || position >= count - footerCount;
    }
}
