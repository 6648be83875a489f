/*
 * Looks up the cover image view of a TrackPagerAdapterView and clears it again, following
 * ButterKnife's Unbinder contract. The constructor stores the target, finds R.id.cover_imageview
 * under the source view and assigns it to the target's field; unbind drops both references and can
 * succeed only once.
 */
package uk.co.braratra.android.library.ui.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.imageloader.SDIVolleyNetworkImageView;

public class SDIMusicPlayerFragment$TrackPagerAdapterView_ViewBinding implements Unbinder {
  private SDIMusicPlayerFragment.TrackPagerAdapterView target;

  @UiThread
  public SDIMusicPlayerFragment$TrackPagerAdapterView_ViewBinding(SDIMusicPlayerFragment.TrackPagerAdapterView target) {
    // The target is also used as the view tree to search.
    this(target, target);
  }

  @UiThread
  public SDIMusicPlayerFragment$TrackPagerAdapterView_ViewBinding(SDIMusicPlayerFragment.TrackPagerAdapterView target,
      View source) {
    this.target = target;

    // findRequiredViewAsType fails if the id is absent or the view has another type; the quoted
    // field name is used in that failure message.
    target.mReleaseCoverImageView = Utils.findRequiredViewAsType(source, R.id.cover_imageview, "field 'mReleaseCoverImageView'", SDIVolleyNetworkImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SDIMusicPlayerFragment.TrackPagerAdapterView target = this.target;
    // A second unbind throws instead of doing nothing, because target was nulled by the first
    // call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mReleaseCoverImageView = null;
  }
}
