/*
 * Looks up the recycler view and loading layout in an inflated view and stores them in the
 * fragment, then clears them when unbind is called. A missing or wrongly typed view makes the
 * constructor throw.
 */
package uk.co.braratra.android.library.ui.fragment;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import uk.co.braratra.android.R;

public class SDIMusicArtistDetailsFragment_ViewBinding implements Unbinder
{
    private SDIMusicArtistDetailsFragment target;

    public SDIMusicArtistDetailsFragment_ViewBinding(SDIMusicArtistDetailsFragment target, View source)
    {
        this.target = target;

        // The quoted field name is used in the exception message if the view is missing or is not
        // a RecyclerView.
        target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'mRecyclerView'", RecyclerView.class);
        target.mLoadingLayout = Utils.findRequiredView(source, R.id.loading_layout, "field 'mLoadingLayout'");
    }

    @Override
    public void unbind()
    {
        SDIMusicArtistDetailsFragment target = this.target;
        // The target is cleared on the first unbind, so a second call throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mRecyclerView = null;
        target.mLoadingLayout = null;
    }
}
