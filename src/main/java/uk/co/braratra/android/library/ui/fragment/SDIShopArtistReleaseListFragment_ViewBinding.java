/*
 * Finds three views by id in the inflated fragment layout and stores them in the fragment's
 * fields, checking that two of them have the expected types. A required view that is missing
 * throws at bind time. unbind() sets all three fields and the target to null.
 */
package uk.co.braratra.android.library.ui.fragment;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import uk.co.braratra.android.R;

public class SDIShopArtistReleaseListFragment_ViewBinding implements Unbinder {
  private SDIShopArtistReleaseListFragment target;

  public SDIShopArtistReleaseListFragment_ViewBinding(SDIShopArtistReleaseListFragment target,
      View source) {
    this.target = target;

    target.mLoadingRelativeLayout = Utils.findRequiredView(source, R.id.loading_layout, "field 'mLoadingRelativeLayout'");
    target.mErrorLayout = Utils.findRequiredViewAsType(source, R.id.empty_release_list, "field 'mErrorLayout'", LinearLayout.class);
    target.mRecyclerView = Utils.findRequiredViewAsType(source, android.R.id.list, "field 'mRecyclerView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    SDIShopArtistReleaseListFragment target = this.target;
    // A second unbind finds the target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mLoadingRelativeLayout = null;
    target.mErrorLayout = null;
    target.mRecyclerView = null;
  }
}
