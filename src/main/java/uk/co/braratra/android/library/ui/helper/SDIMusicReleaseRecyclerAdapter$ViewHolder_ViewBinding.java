/*
 * Fills the three view fields of a release-list row holder from its row view, and clears them on
 * unbind. A missing id, or a text view of another class, makes the lookup throw with the quoted
 * field name. unbind throws when it has already run.
 */
package uk.co.braratra.android.library.ui.helper;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import uk.co.braratra.android.R;

public class SDIMusicReleaseRecyclerAdapter$ViewHolder_ViewBinding implements Unbinder {
  private SDIMusicReleaseRecyclerAdapter.ViewHolder target;

  public SDIMusicReleaseRecyclerAdapter$ViewHolder_ViewBinding(SDIMusicReleaseRecyclerAdapter.ViewHolder target,
      View source) {
    this.target = target;

    target.mReleaseTextView = Utils.findRequiredViewAsType(source, R.id.primary_textview, "field 'mReleaseTextView'", TextView.class);
    target.mArtistTextView = Utils.findRequiredViewAsType(source, R.id.secondary_textview, "field 'mArtistTextView'", TextView.class);
    // Looked up without a type, because the holder only hides this view.
    target.mDowloadButton = Utils.findRequiredView(source, R.id.download_button, "field 'mDowloadButton'");
  }

  @Override
  public void unbind() {
    SDIMusicReleaseRecyclerAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mReleaseTextView = null;
    target.mArtistTextView = null;
    target.mDowloadButton = null;
  }
}
