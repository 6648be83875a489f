/*
 * Binds the biography fragment's views for ButterKnife. The constructor finds five views by id in
 * the inflated layout and assigns them to the fragment's fields, and unbind sets those fields back
 * to null.
 */
package uk.co.braratra.android.library.ui.fragment;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import nz.co.meldavia.android.widget.JSAObservableScrollView;

import uk.co.braratra.android.R;

public class SDIShopArtistBiographyFragment_ViewBinding implements Unbinder {
  private SDIShopArtistBiographyFragment target;

  public SDIShopArtistBiographyFragment_ViewBinding(SDIShopArtistBiographyFragment target,
      View source) {
    this.target = target;

    // findRequiredViewAsType fails if the id is missing or the view has another type. The quoted
    // text names the field in that failure.
    target.mScrollView = Utils.findRequiredViewAsType(source, R.id.scrollview, "field 'mScrollView'", JSAObservableScrollView.class);
    target.mBioTextView = Utils.findRequiredViewAsType(source, R.id.bio_textview, "field 'mBioTextView'", TextView.class);
    target.mLicenseTextView = Utils.findRequiredViewAsType(source, R.id.license_textview, "field 'mLicenseTextView'", TextView.class);
    target.mLoadingRelativeLayout = Utils.findRequiredView(source, R.id.loading_layout, "field 'mLoadingRelativeLayout'");
    target.mErrorLayout = Utils.findRequiredViewAsType(source, R.id.error_layout, "field 'mErrorLayout'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    SDIShopArtistBiographyFragment target = this.target;
    // Unbinding works only once: the first call sets target to null, so a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mScrollView = null;
    target.mBioTextView = null;
    target.mLicenseTextView = null;
    target.mLoadingRelativeLayout = null;
    target.mErrorLayout = null;
  }
}
