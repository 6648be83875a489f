/*
 * Binds and clears the fragment's RecyclerView for ButterKnife. The constructor looks up the
 * required view with android.R.id.list in the source view and stores it in the fragment. unbind
 * clears that field and the target, and a second unbind throws IllegalStateException.
 */
package uk.co.braratra.android.library.ui.shop.charts;

import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class SDIShopChartsTrackListFragment_ViewBinding implements Unbinder {
  private SDIShopChartsTrackListFragment target;

  @UiThread
  public SDIShopChartsTrackListFragment_ViewBinding(SDIShopChartsTrackListFragment target,
      View source) {
    this.target = target;

    target.mRecyclerView = Utils.findRequiredViewAsType(source, android.R.id.list, "field 'mRecyclerView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    SDIShopChartsTrackListFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecyclerView = null;
  }
}
