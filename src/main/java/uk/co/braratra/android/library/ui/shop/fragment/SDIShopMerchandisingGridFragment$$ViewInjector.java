/*
 * Binds the merchandising grid fragment's three view fields from a source view by resource id, and
 * clears them again. The string passed to findRequiredView names the field for the failure message
 * when a view is missing.
 */
package uk.co.braratra.android.library.ui.shop.fragment;

import android.support.v7.widget.RecyclerView;

import butterknife.ButterKnife;

import uk.co.braratra.android.R;

public class SDIShopMerchandisingGridFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final uk.co.braratra.android.library.ui.shop.fragment.SDIShopMerchandisingGridFragment target, Object source) {
    target.mRecyclerView = (RecyclerView) finder.findRequiredView(source, R.id.recyclerview, "field 'mRecyclerView'");
    target.mLoadingLayout = finder.findRequiredView(source, R.id.loading_layout, "field 'mLoadingLayout'");
    target.mErrorLayout = finder.findRequiredView(source, R.id.empty_release_list, "field 'mErrorLayout'");
  }

  /**
   * Nulls exactly the fields that inject fills, so the fragment stops holding views from a layout
   * that has been torn down.
   */
  public static void reset(uk.co.braratra.android.library.ui.shop.fragment.SDIShopMerchandisingGridFragment target) {
    target.mRecyclerView = null;
    target.mLoadingLayout = null;
    target.mErrorLayout = null;
  }
}
