/*
 * Connects the views in a playlist track row's layout to the fields of its row holder, and later
 * detaches them. The constructor looks up each view by resource id in the inflated row and stores
 * it on the holder; ButterKnife's required lookups throw if an id is missing or, for the typed
 * ones, if the view has the wrong class. unbind clears every field again.
 */
package uk.co.braratra.android.library.ui.helper.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.ui.widget.SDIDownloadButton;

public class SDIPlaylistTrackRecyclerAdapter$RowWrapper_ViewBinding implements Unbinder {
  private SDIPlaylistTrackRecyclerAdapter.RowWrapper target;

  public SDIPlaylistTrackRecyclerAdapter$RowWrapper_ViewBinding(SDIPlaylistTrackRecyclerAdapter.RowWrapper target,
      View source) {
    this.target = target;

    target.mTrackTitle = Utils.findRequiredViewAsType(source, R.id.primary_textview, "field 'mTrackTitle'", TextView.class);
    target.mTrackArtistNames = Utils.findRequiredViewAsType(source, R.id.secondary_textview, "field 'mTrackArtistNames'", TextView.class);
    // The grabber field is declared as a plain View, so it is looked up without a class check.
    target.mGrabberImageView = Utils.findRequiredView(source, R.id.grabber_icon, "field 'mGrabberImageView'");
    target.mDownloadButton = Utils.findRequiredViewAsType(source, R.id.download_button, "field 'mDownloadButton'", SDIDownloadButton.class);
    target.mCoverImageView = Utils.findRequiredViewAsType(source, R.id.release_icon, "field 'mCoverImageView'", ImageView.class);
    target.mPlayProgressBar = Utils.findRequiredViewAsType(source, R.id.progress_small, "field 'mPlayProgressBar'", ProgressBar.class);
    target.mNowPlayingImageView = Utils.findRequiredViewAsType(source, R.id.now_playing_icon, "field 'mNowPlayingImageView'", ImageView.class);
  }

  @Override
  public void unbind() {
    SDIPlaylistTrackRecyclerAdapter.RowWrapper target = this.target;
    // unbind works only once per binding; a second call fails here because the target was cleared
    // on the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is cleared before its fields are nulled, so a repeat call stops at the check
    // above.
    this.target = null;

    target.mTrackTitle = null;
    target.mTrackArtistNames = null;
    target.mGrabberImageView = null;
    target.mDownloadButton = null;
    target.mCoverImageView = null;
    target.mPlayProgressBar = null;
    target.mNowPlayingImageView = null;
  }
}
