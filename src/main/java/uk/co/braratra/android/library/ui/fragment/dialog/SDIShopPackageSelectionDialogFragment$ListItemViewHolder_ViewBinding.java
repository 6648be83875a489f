/*
 * Looks up the four views of one package-list row in a source view and stores them in the holder's
 * fields, then clears them again in unbind(). The constructor must run first, and unbind() may run
 * only once per instance, since a second call finds the target already null and throws.
 */
package uk.co.braratra.android.library.ui.fragment.dialog;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import uk.co.braratra.android.R;

public final class SDIShopPackageSelectionDialogFragment$ListItemViewHolder_ViewBinding implements Unbinder {
  private SDIShopPackageSelectionDialogFragment.ListItemViewHolder target;

  @UiThread
  public SDIShopPackageSelectionDialogFragment$ListItemViewHolder_ViewBinding(SDIShopPackageSelectionDialogFragment.ListItemViewHolder target,
      View source) {
    this.target = target;

    // Each lookup fails when its id is absent from the source view, and the quoted field name goes
    // into the error message.
    target.mLayout = Utils.findRequiredView(source, R.id.package_item_layout, "field 'mLayout'");
    target.mDescription = Utils.findRequiredViewAsType(source, R.id.description_textview, "field 'mDescription'", TextView.class);
    target.mWasPrice = Utils.findRequiredViewAsType(source, R.id.was_textview, "field 'mWasPrice'", TextView.class);
    target.mPrice = Utils.findRequiredViewAsType(source, R.id.price_textview, "field 'mPrice'", TextView.class);
  }

  @Override
  public void unbind() {
    SDIShopPackageSelectionDialogFragment.ListItemViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is nulled before its fields are cleared, so any later unbind() call reaches the
    // exception above.
    this.target = null;

    target.mLayout = null;
    target.mDescription = null;
    target.mWasPrice = null;
    target.mPrice = null;
  }
}
