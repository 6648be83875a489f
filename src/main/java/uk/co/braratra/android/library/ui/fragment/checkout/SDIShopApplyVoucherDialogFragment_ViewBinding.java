/*
 * Sets the voucher dialog's code field and progress layout from views found in the given source
 * view, and clears both on unbind.
 */
package uk.co.braratra.android.library.ui.fragment.checkout;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import uk.co.braratra.android.R;

public class SDIShopApplyVoucherDialogFragment_ViewBinding implements Unbinder {
  private SDIShopApplyVoucherDialogFragment target;

  public SDIShopApplyVoucherDialogFragment_ViewBinding(SDIShopApplyVoucherDialogFragment target,
      View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is missing or the view has another type, and the
    // field name appears in the message.
    target.mVoucherCodeEditText = Utils.findRequiredViewAsType(source, R.id.voucher_edittext, "field 'mVoucherCodeEditText'", EditText.class);
    target.mProgressLayout = Utils.findRequiredViewAsType(source, R.id.progress_layout, "field 'mProgressLayout'", ViewGroup.class);
  }

  @Override
  public void unbind() {
    SDIShopApplyVoucherDialogFragment target = this.target;
    // Clearing target below makes a second unbind throw instead of passing silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mVoucherCodeEditText = null;
    target.mProgressLayout = null;
  }
}
