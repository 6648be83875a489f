/*
 * Butter Knife view binding for the release header holder. The constructor resolves twelve
 * required views from the inflated header: title, artist, date, packages and status texts, the
 * wishlist image button, the buy and download buttons and their layout, the review text and
 * layout, and a spacer. Each is assigned straight to the holder's package-visible fields. unbind
 * releases the holder and nulls every field in the same order. Any id missing from the header
 * layout makes the constructor fail rather than leave a null field.
 */
package uk.co.braratra.android.library.ui.helper;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import uk.co.braratra.android.library.R;

public class SDIShopReleaseTrackListAdapter$HeaderWrapper_ViewBinding implements Unbinder {
  private SDIShopReleaseTrackListAdapter.HeaderWrapper target;

  public SDIShopReleaseTrackListAdapter$HeaderWrapper_ViewBinding(
      SDIShopReleaseTrackListAdapter.HeaderWrapper target, View source) {
    this.target = target;

    // Only the spacer id is resolved through the library module's R class; every other id comes
    // from the application R class named in full.
    target.mSpacer = Utils.findRequiredView(source, R.id.spacer, "field 'mSpacer'");
    target.mReleaseTitleTextView = Utils.findRequiredViewAsType(source, uk.co.braratra.android.R.id.release_title_textview, "field 'mReleaseTitleTextView'", TextView.class);
    target.mReleaseArtistTextView = Utils.findRequiredViewAsType(source, uk.co.braratra.android.R.id.release_artist_textview, "field 'mReleaseArtistTextView'", TextView.class);
    target.mReleaseDateTextView = Utils.findRequiredViewAsType(source, uk.co.braratra.android.R.id.release_date_textview, "field 'mReleaseDateTextView'", TextView.class);
    target.mReleasePackagesTextView = Utils.findRequiredViewAsType(source, uk.co.braratra.android.R.id.release_packages_textview, "field 'mReleasePackagesTextView'", TextView.class);
    target.mReleaseStatus = Utils.findRequiredViewAsType(source, uk.co.braratra.android.R.id.release_status_textview, "field 'mReleaseStatus'", TextView.class);
    target.mWishlistButton = Utils.findRequiredViewAsType(source, uk.co.braratra.android.R.id.wishlist_imagebutton, "field 'mWishlistButton'", ImageButton.class);
    target.mBuyDownloadButtonLayout = Utils.findRequiredView(source, uk.co.braratra.android.R.id.buy_download_button_layout, "field 'mBuyDownloadButtonLayout'");
    target.mBuyButton = Utils.findRequiredViewAsType(source, uk.co.braratra.android.R.id.buy_button, "field 'mBuyButton'", Button.class);
    target.mDownloadButton = Utils.findRequiredViewAsType(source, uk.co.braratra.android.R.id.download_button, "field 'mDownloadButton'", Button.class);
    target.mReviewTextView = Utils.findRequiredViewAsType(source, uk.co.braratra.android.R.id.review_textview, "field 'mReviewTextView'", TextView.class);
    target.mReviewLayout = Utils.findRequiredView(source, uk.co.braratra.android.R.id.review_layout, "field 'mReviewLayout'");
  }

  @Override
  public void unbind() {
    SDIShopReleaseTrackListAdapter.HeaderWrapper target = this.target;
    // target is cleared before the fields are nulled, so a repeated unbind fails fast instead of
    // touching a released holder.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mSpacer = null;
    target.mReleaseTitleTextView = null;
    target.mReleaseArtistTextView = null;
    target.mReleaseDateTextView = null;
    target.mReleasePackagesTextView = null;
    target.mReleaseStatus = null;
    target.mWishlistButton = null;
    target.mBuyDownloadButtonLayout = null;
    target.mBuyButton = null;
    target.mDownloadButton = null;
    target.mReviewTextView = null;
    target.mReviewLayout = null;
  }
}
