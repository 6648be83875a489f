/*
 * Fills the five view fields of an artist-details row holder from its row view, and clears them
 * again on unbind. The constructor looks up each view by id. A lookup throws, naming the quoted
 * field, when the id is missing from the row, and the typed lookups also throw when the view has
 * another class. unbind may run only once for each binding.
 */
package uk.co.braratra.android.library.ui.helper;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.imageloader.SDIVolleyNetworkImageView;

public class SDIMusicArtistDetailsCursorRecyclerAdapter$ViewHolder_ViewBinding implements Unbinder {
  /**
   * Holder being bound. unbind sets this to null, so a second call can be detected and rejected.
   */
  private SDIMusicArtistDetailsCursorRecyclerAdapter.ViewHolder target;

  public SDIMusicArtistDetailsCursorRecyclerAdapter$ViewHolder_ViewBinding(SDIMusicArtistDetailsCursorRecyclerAdapter.ViewHolder target,
      View source) {
    this.target = target;

    target.mReleaseTextView = Utils.findRequiredViewAsType(source, R.id.primary_textview, "field 'mReleaseTextView'", TextView.class);
    target.mArtistTextView = Utils.findRequiredViewAsType(source, R.id.secondary_textview, "field 'mArtistTextView'", TextView.class);
    // The download button and now-playing icon are looked up without a type, because the holder
    // only changes their visibility.
    target.mDownloadButton = Utils.findRequiredView(source, R.id.download_button, "field 'mDownloadButton'");
    target.mReleaseImageView = Utils.findRequiredViewAsType(source, R.id.release_icon, "field 'mReleaseImageView'", SDIVolleyNetworkImageView.class);
    target.mNowPlayingIcon = Utils.findRequiredView(source, R.id.now_playing_icon, "field 'mNowPlayingIcon'");
  }

  @Override
  public void unbind() {
    SDIMusicArtistDetailsCursorRecyclerAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mReleaseTextView = null;
    target.mArtistTextView = null;
    target.mDownloadButton = null;
    target.mReleaseImageView = null;
    target.mNowPlayingIcon = null;
  }
}
