/*
 * Wires up and releases the view fields of the artist row holder. The constructor looks up five
 * views in an inflated row and stores them on the holder, and unbind clears them again. The
 * constructor must run once per holder before its fields are read, and unbind may be called only
 * once.
 */
package uk.co.braratra.android.library.ui.helper;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.imageloader.SDIVolleyNetworkImageView;

public class SDIArtistAdapter$RowWrapper_ViewBinding implements Unbinder {
  private SDIArtistAdapter.RowWrapper target;

  public SDIArtistAdapter$RowWrapper_ViewBinding(SDIArtistAdapter.RowWrapper target, View source) {
    this.target = target;

    target.mPrimaryTextView = Utils.findRequiredViewAsType(source, R.id.primary_textview, "field 'mPrimaryTextView'", TextView.class);
    target.mSecondaryTextView = Utils.findRequiredViewAsType(source, R.id.secondary_textview, "field 'mSecondaryTextView'", TextView.class);
    target.mDowloadButton = Utils.findRequiredView(source, R.id.download_button, "field 'mDowloadButton'");
    target.mNowPlayingIcon = Utils.findRequiredView(source, R.id.now_playing_icon, "field 'mNowPlayingIcon'");
    target.mImageView = Utils.findRequiredViewAsType(source, R.id.release_icon, "field 'mImageView'", SDIVolleyNetworkImageView.class);
  }

  @Override public void unbind() {
    SDIArtistAdapter.RowWrapper target = this.target;
    // A second unbind finds target already null and throws, so clearing twice is reported rather
    // than ignored.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mPrimaryTextView = null;
    target.mSecondaryTextView = null;
    target.mDowloadButton = null;
    target.mNowPlayingIcon = null;
    target.mImageView = null;
  }
}
