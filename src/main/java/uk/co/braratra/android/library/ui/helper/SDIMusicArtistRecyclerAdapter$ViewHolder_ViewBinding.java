/*
 * Fills the four view fields of an artist-list row holder from its row view, and clears them on
 * unbind. Each lookup throws, naming the quoted field, when the id is missing, and the typed
 * lookups also throw when the view's class does not match. After unbind the fields are null, and a
 * second unbind throws.
 */
package uk.co.braratra.android.library.ui.helper;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import uk.co.braratra.android.R;

public class SDIMusicArtistRecyclerAdapter$ViewHolder_ViewBinding implements Unbinder {
  private SDIMusicArtistRecyclerAdapter.ViewHolder target;

  public SDIMusicArtistRecyclerAdapter$ViewHolder_ViewBinding(SDIMusicArtistRecyclerAdapter.ViewHolder target,
      View source) {
    this.target = target;

    target.mPrimaryTextView = Utils.findRequiredViewAsType(source, R.id.primary_textview, "field 'mPrimaryTextView'", TextView.class);
    target.mSecondaryTextView = Utils.findRequiredViewAsType(source, R.id.secondary_textview, "field 'mSecondaryTextView'", TextView.class);
    target.mDowloadButton = Utils.findRequiredView(source, R.id.download_button, "field 'mDowloadButton'");
    // The image is looked up only as an ImageView, so any ImageView subclass at release_icon
    // passes this lookup.
    target.mImageView = Utils.findRequiredViewAsType(source, R.id.release_icon, "field 'mImageView'", ImageView.class);
  }

  @Override
  public void unbind() {
    SDIMusicArtistRecyclerAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mPrimaryTextView = null;
    target.mSecondaryTextView = null;
    target.mDowloadButton = null;
    target.mImageView = null;
  }
}
