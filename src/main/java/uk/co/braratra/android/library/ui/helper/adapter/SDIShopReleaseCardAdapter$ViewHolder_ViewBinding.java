/*
 * Looks up the title, secondary text, price text and cover image views of a release card row by
 * resource id, casts each to its declared type and assigns it to the holder's fields, and clears
 * those same four fields on unbind.
 */
package uk.co.braratra.android.library.ui.helper.adapter;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.android.volley.toolbox.NetworkImageView;

import uk.co.braratra.android.R;

public class SDIShopReleaseCardAdapter$ViewHolder_ViewBinding implements Unbinder {
  private SDIShopReleaseCardAdapter.ViewHolder target;

  public SDIShopReleaseCardAdapter$ViewHolder_ViewBinding(SDIShopReleaseCardAdapter.ViewHolder target,
      View source) {
    this.target = target;

    target.mTitleTextView = Utils.findRequiredViewAsType(source, R.id.release_title_textview, "field 'mTitleTextView'", TextView.class);
    target.mArtistTextView = Utils.findRequiredViewAsType(source, R.id.secondary_textview, "field 'mArtistTextView'", TextView.class);
    // The buy button field is filled from the price text view id, so it holds a TextView.
    target.mBuyButton = Utils.findRequiredViewAsType(source, R.id.price_textview, "field 'mBuyButton'", TextView.class);
    target.mReleaseImageView = Utils.findRequiredViewAsType(source, R.id.release_icon, "field 'mReleaseImageView'", NetworkImageView.class);
  }

  @Override
  public void unbind() {
    SDIShopReleaseCardAdapter.ViewHolder target = this.target;
    // The target is nulled on the first unbind, so a second call throws instead of clearing the
    // fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTitleTextView = null;
    target.mArtistTextView = null;
    target.mBuyButton = null;
    target.mReleaseImageView = null;
  }
}
