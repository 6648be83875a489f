/*
 * Uses Butter Knife to bind the release fragment's views: the constructor finds four required
 * views by id in the inflated layout and stores them on the fragment. unbind clears those fields
 * and drops the target, so a second unbind throws.
 */
package uk.co.braratra.android.library.ui.fragment;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.imageloader.SDIVolleyNetworkImageView;

public class SDIShopReleaseFragment_ViewBinding implements Unbinder {
  private SDIShopReleaseFragment target;

  public SDIShopReleaseFragment_ViewBinding(SDIShopReleaseFragment target, View source) {
    this.target = target;

    // Each lookup fails at once if its id is missing from source; the quoted field name appears in
    // that error.
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerview, "field 'mRecyclerView'", RecyclerView.class);
    target.mErrorLayout = Utils.findRequiredView(source, R.id.empty_release_list, "field 'mErrorLayout'");
    target.mFragmentLayout = Utils.findRequiredView(source, R.id.fragment_layout, "field 'mFragmentLayout'");
    target.mReleaseCoverImageView = Utils.findRequiredViewAsType(source, R.id.albumart_imageview, "field 'mReleaseCoverImageView'", SDIVolleyNetworkImageView.class);
  }

  @Override
  public void unbind() {
    SDIShopReleaseFragment target = this.target;
    // A null target means unbind already ran, so a repeated call fails instead of silently doing
    // nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecyclerView = null;
    target.mErrorLayout = null;
    target.mFragmentLayout = null;
    target.mReleaseCoverImageView = null;
  }
}
