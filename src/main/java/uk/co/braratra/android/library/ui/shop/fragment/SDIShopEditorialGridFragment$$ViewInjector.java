/*
 * Butter Knife binder for the fragment's views: inject looks up three required views by id in the
 * source and assigns them to the fragment's fields, and reset sets all three fields back to null
 * so the fragment stops referencing a view hierarchy that is gone.
 */
package uk.co.braratra.android.library.ui.shop.fragment;

import android.support.v7.widget.RecyclerView;

import butterknife.ButterKnife;

import uk.co.braratra.android.R;

public class SDIShopEditorialGridFragment$$ViewInjector {

    public static void inject(final ButterKnife.Finder finder, final SDIShopEditorialGridFragment target, final Object source) {
        target.mRecyclerView = (RecyclerView) finder.findRequiredView(source, R.id.recyclerview, "field 'mRecyclerView'");
        target.mLoadingLayout = finder.findRequiredView(source, R.id.loading_layout, "field 'mLoadingLayout'");
        target.mErrorLayout = finder.findRequiredView(source, R.id.empty_release_list, "field 'mErrorLayout'");
    }

    public static void reset(final SDIShopEditorialGridFragment target) {
        target.mRecyclerView = null;
        target.mLoadingLayout = null;
        target.mErrorLayout = null;
    }
}
