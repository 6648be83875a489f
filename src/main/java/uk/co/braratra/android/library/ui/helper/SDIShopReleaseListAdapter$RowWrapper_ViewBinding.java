/*
 * Fills the view fields of SDIShopReleaseListAdapter.RowWrapper from a row view by id, for the
 * ButterKnife.bind call in that wrapper's constructor, and clears them again in unbind. The title,
 * artist and image views are required, while the number view, buy button and progress bar may be
 * absent and then stay null.
 */
package uk.co.braratra.android.library.ui.helper;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.imageloader.SDIVolleyNetworkImageView;

public class SDIShopReleaseListAdapter$RowWrapper_ViewBinding implements Unbinder {
  private SDIShopReleaseListAdapter.RowWrapper target;

  public SDIShopReleaseListAdapter$RowWrapper_ViewBinding(SDIShopReleaseListAdapter.RowWrapper target,
      View source) {
    this.target = target;

    // Required lookups throw when the id is absent, while optional lookups leave the field null
    // instead.
    target.mTitleTextView = Utils.findRequiredViewAsType(source, R.id.primary_textview, "field 'mTitleTextView'", TextView.class);
    target.mArtistTextView = Utils.findRequiredViewAsType(source, R.id.secondary_textview, "field 'mArtistTextView'", TextView.class);
    target.mNumberTextView = Utils.findOptionalViewAsType(source, R.id.number_textview, "field 'mNumberTextView'", TextView.class);
    target.mImageView = Utils.findRequiredViewAsType(source, R.id.release_icon, "field 'mImageView'", SDIVolleyNetworkImageView.class);
    target.mBuyButton = Utils.findOptionalViewAsType(source, R.id.buy_item_button, "field 'mBuyButton'", Button.class);
    target.mPurchaseProgressBar = Utils.findOptionalViewAsType(source, R.id.buy_progress_small, "field 'mPurchaseProgressBar'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    SDIShopReleaseListAdapter.RowWrapper target = this.target;
    // A second unbind throws, because the first one drops the target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTitleTextView = null;
    target.mArtistTextView = null;
    target.mNumberTextView = null;
    target.mImageView = null;
    target.mBuyButton = null;
    target.mPurchaseProgressBar = null;
  }
}
