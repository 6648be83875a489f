/*
 * Connects a ViewHolder's view fields to the views found in its inflated row, and clears them
 * again when unbound. The constructor fills every field from the source view at once. unbind then
 * nulls the same fields and drops the target, so each binding can be unbound only once.
 */
package uk.co.braratra.android.library.ui.helper.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import uk.co.braratra.android.R;

public class SDIStoreSearchResultRecyclerAdapter$ViewHolder_ViewBinding implements Unbinder {
  private SDIStoreSearchResultRecyclerAdapter.ViewHolder target;

  public SDIStoreSearchResultRecyclerAdapter$ViewHolder_ViewBinding(SDIStoreSearchResultRecyclerAdapter.ViewHolder target, View source) {
    this.target = target;

    // The required lookups throw an exception naming the field when the id is missing from the row
    // or the view has the wrong type.
    target.mPrimaryTextView = Utils.findRequiredViewAsType(source, R.id.primary_textview, "field 'mPrimaryTextView'", TextView.class);
    target.mSecondaryTextView = Utils.findRequiredViewAsType(source, R.id.secondary_textview, "field 'mSecondaryTextView'", TextView.class);
    target.mBuyButton = Utils.findRequiredViewAsType(source, R.id.buy_item_button, "field 'mBuyButton'", Button.class);
    target.mAlbumOnlyTextView = Utils.findRequiredViewAsType(source, R.id.album_only_textview, "field 'mAlbumOnlyTextView'", TextView.class);
    target.mNumberTextView = Utils.findRequiredView(source, R.id.number_textview, "field 'mNumberTextView'");
    target.mBuyLayout = Utils.findRequiredViewAsType(source, R.id.buy_layout, "field 'mBuyLayout'", ViewGroup.class);
    // Only the release icon is optional, so this field stays null when the layout has no view with
    // that id.
    target.mReleaseImageView = Utils.findOptionalViewAsType(source, R.id.release_icon, "field 'mReleaseImageView'", ImageView.class);
  }

  @Override
  public void unbind() {
    SDIStoreSearchResultRecyclerAdapter.ViewHolder target = this.target;
    // A null target means unbind has already run, so a second call throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mPrimaryTextView = null;
    target.mSecondaryTextView = null;
    target.mBuyButton = null;
    target.mAlbumOnlyTextView = null;
    target.mNumberTextView = null;
    target.mBuyLayout = null;
    target.mReleaseImageView = null;
  }
}
