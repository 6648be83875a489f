/*
 * Looks up the five views of a RowWrapper row by id and stores them in its fields, and clears
 * those fields again on unbind.
 */
package uk.co.braratra.android.library.ui.helper;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.imageloader.SDIVolleyNetworkImageView;

public class SDIMusicArtistDetailsAdapter$RowWrapper_ViewBinding implements Unbinder {
  private SDIMusicArtistDetailsAdapter.RowWrapper target;

  public SDIMusicArtistDetailsAdapter$RowWrapper_ViewBinding(SDIMusicArtistDetailsAdapter.RowWrapper target, View source) {
    this.target = target;

    // The required lookups throw when a view with that id is missing from the row layout, so the
    // layout must contain all five ids.
    target.mReleaseTextView = Utils.findRequiredViewAsType(source, R.id.primary_textview, "field 'mReleaseTextView'", TextView.class);
    target.mArtistTextView = Utils.findRequiredViewAsType(source, R.id.secondary_textview, "field 'mArtistTextView'", TextView.class);
    target.mDownloadButton = Utils.findRequiredView(source, R.id.download_button, "field 'mDownloadButton'");
    target.mReleaseImageView = Utils.findRequiredViewAsType(source, R.id.release_icon, "field 'mReleaseImageView'", SDIVolleyNetworkImageView.class);
    target.mNowPlayingIcon = Utils.findRequiredView(source, R.id.now_playing_icon, "field 'mNowPlayingIcon'");
  }

  @Override
  public void unbind() {
    SDIMusicArtistDetailsAdapter.RowWrapper target = this.target;
    // A second unbind throws because the target was already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is cleared before the fields so that any later unbind call fails fast.
    this.target = null;

    target.mReleaseTextView = null;
    target.mArtistTextView = null;
    target.mDownloadButton = null;
    target.mReleaseImageView = null;
    target.mNowPlayingIcon = null;
  }
}
