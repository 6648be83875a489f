/*
 * Connects a shop release row holder to the child views of its row layout and later releases them.
 * The constructor looks up each view by resource id and stores it in the holder's matching field.
 * unbind clears those fields again and may be called only once.
 */
package uk.co.braratra.android.library.ui.helper.adapter;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.imageloader.SDIVolleyNetworkImageView;

public class SDIShopReleaseListRecyclerAdapter$ViewHolder_ViewBinding implements Unbinder {
  /**
   * Set by the constructor and cleared by unbind; null means the bindings are already gone.
   */
  private SDIShopReleaseListRecyclerAdapter.ViewHolder target;

  public SDIShopReleaseListRecyclerAdapter$ViewHolder_ViewBinding(SDIShopReleaseListRecyclerAdapter.ViewHolder target,
      View source) {
    this.target = target;

    // Each lookup requires the view to exist in the row layout with the given class; the quoted
    // field name identifies the field in the error raised if it does not.
    target.mTitleTextView = Utils.findRequiredViewAsType(source, R.id.primary_textview, "field 'mTitleTextView'", TextView.class);
    target.mArtistTextView = Utils.findRequiredViewAsType(source, R.id.secondary_textview, "field 'mArtistTextView'", TextView.class);
    target.mNumberTextView = Utils.findRequiredViewAsType(source, R.id.number_textview, "field 'mNumberTextView'", TextView.class);
    target.mReleaseImageView = Utils.findRequiredViewAsType(source, R.id.release_icon, "field 'mReleaseImageView'", SDIVolleyNetworkImageView.class);
    target.mBuyButton = Utils.findRequiredViewAsType(source, R.id.buy_item_button, "field 'mBuyButton'", Button.class);
    target.mPurchaseProgressBar = Utils.findRequiredViewAsType(source, R.id.buy_progress_small, "field 'mPurchaseProgressBar'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    SDIShopReleaseListRecyclerAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is cleared before the fields so that a second unbind hits the check above and
    // throws, rather than running again.
    this.target = null;

    target.mTitleTextView = null;
    target.mArtistTextView = null;
    target.mNumberTextView = null;
    target.mReleaseImageView = null;
    target.mBuyButton = null;
    target.mPurchaseProgressBar = null;
  }
}
