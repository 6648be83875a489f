/*
 * Fills the seven view fields of a TrackRow holder with views looked up by id in the given row
 * view, and sets them all back to null on unbind. The constructor does all the lookups at once, so
 * a holder is fully wired as soon as this object exists. unbind drops the target first, which
 * makes the binding single-use.
 */
package uk.co.braratra.android.library.ui.helper;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.ui.widget.SDIDownloadButton;

public class SDIMusicReleaseTrackRecyclerAdapter$TrackRow_ViewBinding implements Unbinder {
  private SDIMusicReleaseTrackRecyclerAdapter.TrackRow target;

  public SDIMusicReleaseTrackRecyclerAdapter$TrackRow_ViewBinding(SDIMusicReleaseTrackRecyclerAdapter.TrackRow target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if an id is missing from the layout or its view has another
    // type, and the quoted field name appears in that error, so the track row layout must contain
    // all seven ids.
    target.mRowLayout = Utils.findRequiredViewAsType(source, R.id.row_layout, "field 'mRowLayout'", RelativeLayout.class);
    target.mTrackNumberTextView = Utils.findRequiredViewAsType(source, R.id.track_number_textview, "field 'mTrackNumberTextView'", TextView.class);
    target.mPlayProgressBar = Utils.findRequiredViewAsType(source, R.id.progress_small, "field 'mPlayProgressBar'", ProgressBar.class);
    target.mTitleTextView = Utils.findRequiredViewAsType(source, R.id.primary_textview, "field 'mTitleTextView'", TextView.class);
    target.mArtistTextView = Utils.findRequiredViewAsType(source, R.id.track_artist_textview, "field 'mArtistTextView'", TextView.class);
    target.mLeftIconImageView = Utils.findRequiredViewAsType(source, R.id.left_icon_imageview, "field 'mLeftIconImageView'", ImageView.class);
    target.mDownloadButton = Utils.findRequiredViewAsType(source, R.id.download_button, "field 'mDownloadButton'", SDIDownloadButton.class);
  }

  @Override
  public void unbind() {
    SDIMusicReleaseTrackRecyclerAdapter.TrackRow target = this.target;
    // A second unbind throws instead of clearing the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Every field set in the constructor is cleared here, so the holder keeps no views after
    // unbinding.
    target.mRowLayout = null;
    target.mTrackNumberTextView = null;
    target.mPlayProgressBar = null;
    target.mTitleTextView = null;
    target.mArtistTextView = null;
    target.mLeftIconImageView = null;
    target.mDownloadButton = null;
  }
}
