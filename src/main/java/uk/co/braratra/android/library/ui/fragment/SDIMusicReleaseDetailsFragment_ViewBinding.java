/*
 * Binds the release details fragment's cover image, loading layout and root coordinator layout by
 * resource id, and clears them in unbind(). The order and rules match the player binding.
 */
package uk.co.braratra.android.library.ui.fragment;

import android.support.design.widget.CoordinatorLayout;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.imageloader.SDIVolleyNetworkImageView;

public class SDIMusicReleaseDetailsFragment_ViewBinding implements Unbinder {
  private SDIMusicReleaseDetailsFragment target;

  public SDIMusicReleaseDetailsFragment_ViewBinding(SDIMusicReleaseDetailsFragment target,
      View source) {
    this.target = target;

    target.mReleaseCoverImageView = Utils.findRequiredViewAsType(source, R.id.release_cover_imageview, "field 'mReleaseCoverImageView'", SDIVolleyNetworkImageView.class);
    // No cast is applied here, so the loading layout is assigned as the View found.
    target.mLoadingLayout = Utils.findRequiredView(source, R.id.loading_layout, "field 'mLoadingLayout'");
    target.mFragmentLayout = Utils.findRequiredViewAsType(source, R.id.fragment_layout, "field 'mFragmentLayout'", CoordinatorLayout.class);
  }

  @Override
  public void unbind() {
    SDIMusicReleaseDetailsFragment target = this.target;
    // The null target marks a binding that was already cleared, so calling unbind() twice throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mReleaseCoverImageView = null;
    target.mLoadingLayout = null;
    target.mFragmentLayout = null;
  }
}
