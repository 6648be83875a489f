/*
 * A deprecated one-row adapter whose only row is a header view, which the subclass builds once
 * through newView and which is then cached. Every position returns that same view, reports it as
 * sticking to the top, and exposes the single view type id the subclass supplies.
 */
package nz.co.meldavia.android.widget.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

import nz.co.meldavia.android.util.JSAIntegerUtil;
import nz.co.meldavia.android.widget.JSACategoryHeaderListWrapper;

/**
 * 
 * @see JSAMergeAdapter
 */
@Deprecated
public abstract class JSACategoryHeaderListAdapter extends BaseAdapter implements
        JSACategoryHeaderListWrapper.StickyListAdapter,
        JSACategoryHeaderListWrapper.NewViewListAdapter,
        JSAViewTypeIndexedAdapter {

    protected View mView;

    @Override
    public abstract View newView(int position, ViewGroup parent);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // newView runs once; later calls reuse the first view whatever position, convertView or
        // parent they pass.
        if (mView == null)
            mView = newView(position, parent);

        return mView;
    }

    @Override
    public Object getItem(final int position) {
        // Stays null until getView has run once.
        return mView;
    }

    @Override
    public int getCount() {
        return 1;
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    /**
     * @see {@link JSAViewTypeIndexedAdapter#getItemViewTypeIds()}
     */
    @Override
    public List<Integer> getItemViewTypeIds() {
        // Wraps the subclass's single id in a one-element list, for example 3 becomes [3].
        return JSAIntegerUtil.toArrayList(new int[] {getItemViewTypeId()});
    }

    @Override
    public boolean willStickToTop(final int position) {
        return true;
    }

    /**
     * this can return {@link Adapter#IGNORE_ITEM_VIEW_TYPE}
     * 
     * @see {@link Adapter#getItemViewType(int)}
     */
    protected abstract int getItemViewTypeId();
}
