/*
 * Finds each row view by id inside the inflated row and stores it in the matching RowWrapper
 * field; unbind clears those fields again. Every lookup except the duration one is required and
 * fails with the quoted field name when the id is missing or has the wrong type. The duration
 * lookup is optional and leaves the field null when the layout lacks that view. This is why the
 * adapter null-checks mDurationTextView before using it. Only one unbind call is allowed per
 * binding.
 */
package uk.co.braratra.android.library.ui.helper;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.ui.widget.SDIDownloadButton;

public class SDIMusicTrackAdapter$RowWrapper_ViewBinding implements Unbinder {
  private SDIMusicTrackAdapter.RowWrapper target;

  @UiThread
  public SDIMusicTrackAdapter$RowWrapper_ViewBinding(SDIMusicTrackAdapter.RowWrapper target, View source) {
    this.target = target;

    target.mTitleTextView = Utils.findRequiredViewAsType(source, R.id.primary_textview, "field 'mTitleTextView'", TextView.class);
    target.mArtistsTextView = Utils.findRequiredViewAsType(source, R.id.secondary_textview, "field 'mArtistsTextView'", TextView.class);
    // No type is passed here because the grabber field is declared as a plain View.
    target.mGrabberImageView = Utils.findRequiredView(source, R.id.grabber_icon, "field 'mGrabberImageView'");
    target.mDownloadButton = Utils.findRequiredViewAsType(source, R.id.download_button, "field 'mDownloadButton'", SDIDownloadButton.class);
    target.mReleaseImageView = Utils.findRequiredViewAsType(source, R.id.release_icon, "field 'mReleaseImageView'", ImageView.class);
    target.mPlayProgressBar = Utils.findRequiredViewAsType(source, R.id.progress_small, "field 'mPlayProgressBar'", ProgressBar.class);
    target.mNowPlayingImageView = Utils.findRequiredViewAsType(source, R.id.now_playing_icon, "field 'mNowPlayingImageView'", ImageView.class);
    // Optional lookup: the field stays null on row layouts without a duration view.
    target.mDurationTextView = Utils.findOptionalViewAsType(source, R.id.track_duration_textview, "field 'mDurationTextView'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SDIMusicTrackAdapter.RowWrapper target = this.target;
    // A second unbind call throws, because the target was cleared by the first one.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target reference is dropped before the fields are cleared, so a repeated call hits the
    // check above.
    this.target = null;

    target.mTitleTextView = null;
    target.mArtistsTextView = null;
    target.mGrabberImageView = null;
    target.mDownloadButton = null;
    target.mReleaseImageView = null;
    target.mPlayProgressBar = null;
    target.mNowPlayingImageView = null;
    target.mDurationTextView = null;
  }
}
