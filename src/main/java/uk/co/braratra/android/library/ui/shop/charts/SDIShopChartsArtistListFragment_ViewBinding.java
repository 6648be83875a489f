/*
 * ButterKnife binding that sets the fragment's mRecyclerView to the android.R.id.list view and
 * fails if that view is missing or is not a RecyclerView. unbind sets the field back to null, and
 * a second unbind throws IllegalStateException.
 */
package uk.co.braratra.android.library.ui.shop.charts;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class SDIShopChartsArtistListFragment_ViewBinding implements Unbinder {
  private SDIShopChartsArtistListFragment target;

  public SDIShopChartsArtistListFragment_ViewBinding(SDIShopChartsArtistListFragment target, View source) {
    this.target = target;

    target.mRecyclerView = Utils.findRequiredViewAsType(source, android.R.id.list, "field 'mRecyclerView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    SDIShopChartsArtistListFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecyclerView = null;
  }
}
