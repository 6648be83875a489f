/*
 * Wires the views of one release row into its RowWrapper holder and later clears them. Each view
 * is looked up by id inside the row's view and assigned to the holder field named in the quoted
 * message. The required lookups throw if a view is absent or is not of the requested type. unbind
 * nulls every field and may run only once.
 */
package uk.co.braratra.android.library.ui.helper.adapter.music;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.imageloader.SDIVolleyNetworkImageView;

public class SDIReleaseRecyclerAdapter$RowWrapper_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind; null means the bindings are already cleared.
   */
  private SDIReleaseRecyclerAdapter.RowWrapper target;

  public SDIReleaseRecyclerAdapter$RowWrapper_ViewBinding(SDIReleaseRecyclerAdapter.RowWrapper target,
      View source) {
    this.target = target;

    target.mReleaseTextView = Utils.findRequiredViewAsType(source, R.id.primary_textview, "field 'mReleaseTextView'", TextView.class);
    target.mArtistTextView = Utils.findRequiredViewAsType(source, R.id.secondary_textview, "field 'mArtistTextView'", TextView.class);
    target.mDownloadButton = Utils.findRequiredView(source, R.id.download_button, "field 'mDownloadButton'");
    target.mReleaseImageView = Utils.findRequiredViewAsType(source, R.id.release_icon, "field 'mReleaseImageView'", SDIVolleyNetworkImageView.class);
    target.mNowPlayingIcon = Utils.findRequiredView(source, R.id.now_playing_icon, "field 'mNowPlayingIcon'");
  }

  @Override
  public void unbind() {
    SDIReleaseRecyclerAdapter.RowWrapper target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing the target first makes any later unbind call throw at the check above.
    this.target = null;

    target.mReleaseTextView = null;
    target.mArtistTextView = null;
    target.mDownloadButton = null;
    target.mReleaseImageView = null;
    target.mNowPlayingIcon = null;
  }
}
