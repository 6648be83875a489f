package nz.co.meldavia.android.widget.adapter;

import android.view.View;
import android.view.ViewGroup;

import nz.co.meldavia.android.widget.JSACategoryHeaderListWrapper;

/**
 * exists purely for the fact that StickyListAdapter requires implementation and
 * there may be multiple different implementations in the same
 * {@link ListAdapter} use along the lines of {@link JSAMergeAdapter}
 */
@Deprecated
public class JSACategoryListAdapter extends JSAMergeAdapter implements
        JSACategoryHeaderListWrapper.StickyListAdapter,
        JSACategoryHeaderListWrapper.NewViewListAdapter {

    @Override
    public boolean willStickToTop(final int position) {
        // Position is in merged coordinates; a missing or non-sticky child adapter never sticks.
        JSAViewTypeIndexedAdapter adapter = getAdapter(position);

        if (adapter == null)
            return false;

        if (!(adapter instanceof JSACategoryHeaderListWrapper.StickyListAdapter))
            return false;

        // The child is asked with its own local position, not the merged one.
        return ((JSACategoryHeaderListWrapper.StickyListAdapter) adapter).willStickToTop(getAdapterPosition(position));
    }

    @Override
    public View newView(final int position, final ViewGroup parent) {
        JSAViewTypeIndexedAdapter adapter = getAdapter(position);

        // Returns null when no child adapter owns the position or the child cannot create views
        // this way.
        if (adapter == null)
            return null;

        if (!(adapter instanceof JSACategoryHeaderListWrapper.NewViewListAdapter))
            return null;

        return ((JSACategoryHeaderListWrapper.NewViewListAdapter) adapter).newView(getAdapterPosition(position),
                parent);
    }

}
