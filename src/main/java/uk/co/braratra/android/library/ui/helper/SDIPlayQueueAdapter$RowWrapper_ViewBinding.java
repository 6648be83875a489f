/*
 * Binds the views of one play-queue row into the fields of a RowWrapper and clears them again. The
 * constructor does the binding and unbind undoes it, and unbind may be called only once per
 * binding.
 */
package uk.co.braratra.android.library.ui.helper;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.ui.widget.SDIDownloadButton;

public class SDIPlayQueueAdapter$RowWrapper_ViewBinding implements Unbinder {
  private SDIPlayQueueAdapter.RowWrapper target;

  /**
   * Each lookup is required, so a row layout that lacks any of these view ids, or holds a view of
   * the wrong type, fails here rather than later with a null field.
   */
  public SDIPlayQueueAdapter$RowWrapper_ViewBinding(SDIPlayQueueAdapter.RowWrapper target,
      View source) {
    this.target = target;

    target.mTrackTextView = Utils.findRequiredViewAsType(source, R.id.primary_textview, "field 'mTrackTextView'", TextView.class);
    target.mArtistTextView = Utils.findRequiredViewAsType(source, R.id.secondary_textview, "field 'mArtistTextView'", TextView.class);
    target.mGrabberImageView = Utils.findRequiredView(source, R.id.grabber_icon, "field 'mGrabberImageView'");
    target.mPlayProgressBar = Utils.findRequiredViewAsType(source, R.id.progress_small, "field 'mPlayProgressBar'", ProgressBar.class);
    target.mNowPlayingImageView = Utils.findRequiredViewAsType(source, R.id.now_playing_icon, "field 'mNowPlayingImageView'", ImageView.class);
    target.mDownloadButton = Utils.findRequiredViewAsType(source, R.id.download_button, "field 'mDownloadButton'", SDIDownloadButton.class);
    target.mImageView = Utils.findRequiredViewAsType(source, R.id.release_icon, "field 'mImageView'", ImageView.class);
  }

  @Override
  public void unbind() {
    SDIPlayQueueAdapter.RowWrapper target = this.target;
    // The target reference is cleared before the fields, so a second unbind call finds null and
    // throws instead of clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTrackTextView = null;
    target.mArtistTextView = null;
    target.mGrabberImageView = null;
    target.mPlayProgressBar = null;
    target.mNowPlayingImageView = null;
    target.mDownloadButton = null;
    target.mImageView = null;
  }
}
