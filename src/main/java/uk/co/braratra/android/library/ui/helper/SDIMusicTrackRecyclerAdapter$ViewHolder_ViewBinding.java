/*
 * Connects the four row views of a track list view holder to its fields, and clears them again on
 * unbind. The constructor looks up each view by id in the row view and casts it to the expected
 * type. unbind nulls the same four fields.
 */
package uk.co.braratra.android.library.ui.helper;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.ui.widget.SDIDownloadButton;

public class SDIMusicTrackRecyclerAdapter$ViewHolder_ViewBinding implements Unbinder {
  private SDIMusicTrackRecyclerAdapter.ViewHolder target;

  public SDIMusicTrackRecyclerAdapter$ViewHolder_ViewBinding(SDIMusicTrackRecyclerAdapter.ViewHolder target,
      View source) {
    this.target = target;

    // Utils.findRequiredViewAsType throws if the id is missing or the view has another type; the
    // quoted field name is only used in that error message.
    target.mTitleTextView = Utils.findRequiredViewAsType(source, R.id.primary_textview, "field 'mTitleTextView'", TextView.class);
    target.mArtistsTextView = Utils.findRequiredViewAsType(source, R.id.secondary_textview, "field 'mArtistsTextView'", TextView.class);
    target.mNowPlayingIcon = Utils.findRequiredViewAsType(source, R.id.now_playing_icon, "field 'mNowPlayingIcon'", ImageView.class);
    target.mDownloadButton = Utils.findRequiredViewAsType(source, R.id.download_button, "field 'mDownloadButton'", SDIDownloadButton.class);
  }

  @Override
  public void unbind() {
    SDIMusicTrackRecyclerAdapter.ViewHolder target = this.target;
    // unbind works once per binding: a second call finds target already null and throws instead of
    // doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTitleTextView = null;
    target.mArtistsTextView = null;
    target.mNowPlayingIcon = null;
    target.mDownloadButton = null;
  }
}
