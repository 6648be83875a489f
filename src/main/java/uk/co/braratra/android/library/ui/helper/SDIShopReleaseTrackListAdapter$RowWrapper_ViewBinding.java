/*
 * Butter Knife view binding for a track row holder. The constructor resolves the row's twelve
 * required views: the row and buy/download layouts, the left icon, the track number, the play and
 * buy progress bars, the title, artist and duration texts, the buy button, the download button and
 * the album-only label. Typed lookups cast each view to the class the adapter expects. unbind
 * clears target and then nulls every field, so a second call throws IllegalStateException.
 */
package uk.co.braratra.android.library.ui.helper;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.ui.widget.SDIDownloadButton;

public class SDIShopReleaseTrackListAdapter$RowWrapper_ViewBinding implements Unbinder {
  private SDIShopReleaseTrackListAdapter.RowWrapper target;

  public SDIShopReleaseTrackListAdapter$RowWrapper_ViewBinding(
      SDIShopReleaseTrackListAdapter.RowWrapper target, View source) {
    this.target = target;

    target.mRowLayout = Utils.findRequiredView(source, R.id.row_layout, "field 'mRowLayout'");
    target.mBuyDownloadLayout = Utils.findRequiredView(source, R.id.buy_download_layout, "field 'mBuyDownloadLayout'");
    target.mLeftIconImageView = Utils.findRequiredViewAsType(source, R.id.left_icon_imageview, "field 'mLeftIconImageView'", ImageView.class);
    target.mTrackNumberTextView = Utils.findRequiredViewAsType(source, R.id.track_number_textview, "field 'mTrackNumberTextView'", TextView.class);
    target.mPlayProgressBar = Utils.findRequiredViewAsType(source, R.id.progress_small, "field 'mPlayProgressBar'", ProgressBar.class);
    // The title uses the shared primary_textview id, the same id the disk heading binding looks up
    // in its own layout.
    target.mTitleTextView = Utils.findRequiredViewAsType(source, R.id.primary_textview, "field 'mTitleTextView'", TextView.class);
    target.mTrackArtistTextView = Utils.findRequiredViewAsType(source, R.id.track_artist_textview, "field 'mTrackArtistTextView'", TextView.class);
    target.mTrackDurationTextView = Utils.findRequiredViewAsType(source, R.id.track_duration_textview, "field 'mTrackDurationTextView'", TextView.class);
    target.mBuyButton = Utils.findRequiredViewAsType(source, R.id.buy_release_button, "field 'mBuyButton'", Button.class);
    target.mBuyProgressBar = Utils.findRequiredViewAsType(source, R.id.buy_progress, "field 'mBuyProgressBar'", ProgressBar.class);
    // Typed as SDIDownloadButton so the adapter can set its track id, state and click listener
    // without casting.
    target.mDownloadButton = Utils.findRequiredViewAsType(source, R.id.download_button, "field 'mDownloadButton'", SDIDownloadButton.class);
    target.mAlbumOnlyTextView = Utils.findRequiredViewAsType(source, R.id.album_only_textview, "field 'mAlbumOnlyTextView'", TextView.class);
  }

  @Override
  public void unbind() {
    SDIShopReleaseTrackListAdapter.RowWrapper target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRowLayout = null;
    target.mBuyDownloadLayout = null;
    target.mLeftIconImageView = null;
    target.mTrackNumberTextView = null;
    target.mPlayProgressBar = null;
    target.mTitleTextView = null;
    target.mTrackArtistTextView = null;
    target.mTrackDurationTextView = null;
    target.mBuyButton = null;
    target.mBuyProgressBar = null;
    target.mDownloadButton = null;
    target.mAlbumOnlyTextView = null;
  }
}
