/*
 * Looks up the merchandising grid fragment's recycler view, loading layout and error layout in the
 * source view and stores them in its fields; unbind sets them back to null. The error layout is
 * the view with id empty_release_list. Calling unbind twice throws IllegalStateException.
 */
package uk.co.braratra.android.library.ui.shop.fragment;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import uk.co.braratra.android.R;

public class SDIShopMerchandisingGridFragment_ViewBinding implements Unbinder {
  private SDIShopMerchandisingGridFragment target;

  public SDIShopMerchandisingGridFragment_ViewBinding(SDIShopMerchandisingGridFragment target, View source) {
    this.target = target;

    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerview, "field 'mRecyclerView'", RecyclerView.class);
    target.mLoadingLayout = Utils.findRequiredView(source, R.id.loading_layout, "field 'mLoadingLayout'");
    target.mErrorLayout = Utils.findRequiredView(source, R.id.empty_release_list, "field 'mErrorLayout'");
  }

  @Override
  public void unbind() {
    SDIShopMerchandisingGridFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecyclerView = null;
    target.mLoadingLayout = null;
    target.mErrorLayout = null;
  }
}
