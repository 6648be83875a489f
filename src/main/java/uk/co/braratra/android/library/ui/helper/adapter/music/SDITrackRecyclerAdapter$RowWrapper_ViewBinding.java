/*
 * Binds the view fields of a track row holder by looking each one up by id in the row view, and
 * clears them again on unbind. ButterKnife.bind in the RowWrapper constructor creates it. Unbind
 * may run only once, because a second call finds target null and throws.
 */
package uk.co.braratra.android.library.ui.helper.adapter.music;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.ui.widget.SDIDownloadButton;

public class SDITrackRecyclerAdapter$RowWrapper_ViewBinding implements Unbinder {
  private SDITrackRecyclerAdapter.RowWrapper target;

  public SDITrackRecyclerAdapter$RowWrapper_ViewBinding(SDITrackRecyclerAdapter.RowWrapper target, View source) {
    this.target = target;

    target.mTitleTextView = Utils.findRequiredViewAsType(source, R.id.primary_textview, "field 'mTitleTextView'", TextView.class);
    target.mArtistsTextView = Utils.findRequiredViewAsType(source, R.id.secondary_textview, "field 'mArtistsTextView'", TextView.class);
    // The grabber is kept as a plain View, so no type cast is checked for it.
    target.mGrabberImageView = Utils.findRequiredView(source, R.id.grabber_icon, "field 'mGrabberImageView'");
    target.mDownloadButton = Utils.findRequiredViewAsType(source, R.id.download_button, "field 'mDownloadButton'", SDIDownloadButton.class);
    target.mReleaseImageView = Utils.findRequiredViewAsType(source, R.id.release_icon, "field 'mReleaseImageView'", ImageView.class);
    target.mPlayProgressBar = Utils.findRequiredViewAsType(source, R.id.progress_small, "field 'mPlayProgressBar'", ProgressBar.class);
    target.mNowPlayingImageView = Utils.findRequiredViewAsType(source, R.id.now_playing_icon, "field 'mNowPlayingImageView'", ImageView.class);
    // This is the only optional lookup: it leaves the field null when the layout has no such id,
    // which is why the adapter null-checks mDurationTextView. Every other lookup here throws when
    // its id is missing.
    target.mDurationTextView = Utils.findOptionalViewAsType(source, R.id.track_duration_textview, "field 'mDurationTextView'", TextView.class);
  }

  @Override
  public void unbind() {
    SDITrackRecyclerAdapter.RowWrapper target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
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
