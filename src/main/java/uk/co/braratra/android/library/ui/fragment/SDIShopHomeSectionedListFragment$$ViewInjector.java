/*
 * Binds the fragment's RecyclerView, loading layout and error layout from the inflated view into
 * its fields through ButterKnife, and reset nulls all three again.
 */
package uk.co.braratra.android.library.ui.fragment;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.ButterKnife;

import uk.co.braratra.android.R;

public class SDIShopHomeSectionedListFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final uk.co.braratra.android.library.ui.fragment.SDIShopHomeSectionedListFragment target, Object source) {
    // The list is found by the platform id android.R.id.list, while the other two views use the
    // app's own R ids. findRequiredView fails with the quoted field name when an id is absent.
    target.mRecyclerView = (RecyclerView) finder.findRequiredView(source, android.R.id.list, "field 'mRecyclerView'");
    target.mLoadingLayout = (View) finder.findRequiredView(source, R.id.loading_layout, "field 'mLoadingLayout'");
    target.mErrorLayout = (View) finder.findRequiredView(source, R.id.empty_release_list, "field 'mErrorLayout'");
  }

  public static void reset(uk.co.braratra.android.library.ui.fragment.SDIShopHomeSectionedListFragment target) {
    target.mRecyclerView = null;
    target.mLoadingLayout = null;
    target.mErrorLayout = null;
  }
}
