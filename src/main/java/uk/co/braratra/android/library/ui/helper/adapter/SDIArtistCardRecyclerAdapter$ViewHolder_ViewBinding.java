/*
 * Butter Knife view binding for the artist card holder: the constructor finds the title TextView
 * and the network image view in the row and assigns them to the holder. unbind nulls those fields,
 * so the holder no longer references the views.
 */
package uk.co.braratra.android.library.ui.helper.adapter;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.imageloader.SDIVolleyNetworkImageView;

public class SDIArtistCardRecyclerAdapter$ViewHolder_ViewBinding implements Unbinder {
  private SDIArtistCardRecyclerAdapter.ViewHolder target;

  public SDIArtistCardRecyclerAdapter$ViewHolder_ViewBinding(SDIArtistCardRecyclerAdapter.ViewHolder target,
      View source) {
    this.target = target;

    target.mArtistTextView = Utils.findRequiredViewAsType(source, R.id.artist_title_textview, "field 'mArtistTextView'", TextView.class);
    target.releaseImageView = Utils.findRequiredViewAsType(source, R.id.release_icon, "field 'releaseImageView'", SDIVolleyNetworkImageView.class);
  }

  @Override
  public void unbind() {
    SDIArtistCardRecyclerAdapter.ViewHolder target = this.target;
    // A second call to unbind fails here, because the first one set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mArtistTextView = null;
    target.releaseImageView = null;
  }
}
