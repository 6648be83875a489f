/*
 * Wires the views of one artist row into its RowWrapper holder and later clears them. The
 * constructor looks up each view by id inside the row's view and stores it in the matching holder
 * field. The required lookups throw if a view is absent or is not of the requested type, and the
 * quoted field name appears in that error. unbind may run once, after construction.
 */
package uk.co.braratra.android.library.ui.helper.adapter.music;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.imageloader.SDIVolleyNetworkImageView;

public class SDIArtistRecyclerAdapter$RowWrapper_ViewBinding implements Unbinder {
  /**
   * Set by the constructor and nulled by unbind; a null value here means the bindings are already
   * cleared.
   */
  private SDIArtistRecyclerAdapter.RowWrapper target;

  public SDIArtistRecyclerAdapter$RowWrapper_ViewBinding(SDIArtistRecyclerAdapter.RowWrapper target,
      View source) {
    this.target = target;

    target.mPrimaryTextView = Utils.findRequiredViewAsType(source, R.id.primary_textview, "field 'mPrimaryTextView'", TextView.class);
    target.mSecondaryTextView = Utils.findRequiredViewAsType(source, R.id.secondary_textview, "field 'mSecondaryTextView'", TextView.class);
    target.mDowloadButton = Utils.findRequiredView(source, R.id.download_button, "field 'mDowloadButton'");
    target.mNowPlayingIcon = Utils.findRequiredView(source, R.id.now_playing_icon, "field 'mNowPlayingIcon'");
    target.mImageView = Utils.findRequiredViewAsType(source, R.id.release_icon, "field 'mImageView'", SDIVolleyNetworkImageView.class);
  }

  @Override
  public void unbind() {
    SDIArtistRecyclerAdapter.RowWrapper target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is cleared before the fields, so any second unbind call fails at the check above.
    this.target = null;

    target.mPrimaryTextView = null;
    target.mSecondaryTextView = null;
    target.mDowloadButton = null;
    target.mNowPlayingIcon = null;
    target.mImageView = null;
  }
}
