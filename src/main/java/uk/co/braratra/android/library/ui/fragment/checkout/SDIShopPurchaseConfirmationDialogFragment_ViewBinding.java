/*
 * Finds eight views of the purchase confirmation dialog in a source view and stores them in that
 * fragment's fields. unbind then sets each field to null. Every lookup is required, so a layout
 * missing any of these ids fails in the constructor.
 */
package uk.co.braratra.android.library.ui.fragment.checkout;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import uk.co.braratra.android.R;

public class SDIShopPurchaseConfirmationDialogFragment_ViewBinding implements Unbinder {
  private SDIShopPurchaseConfirmationDialogFragment target;

  public SDIShopPurchaseConfirmationDialogFragment_ViewBinding(SDIShopPurchaseConfirmationDialogFragment target,
      View source) {
    this.target = target;

    target.mProgressLayout = Utils.findRequiredViewAsType(source, R.id.progress_layout, "field 'mProgressLayout'", ViewGroup.class);
    target.mProgressTextView = Utils.findRequiredViewAsType(source, R.id.progress_textview, "field 'mProgressTextView'", TextView.class);
    // The content id comes from the library's own R class and the list id from the platform's
    // android.R, while the other ids come from the imported R.
    target.mContent = Utils.findRequiredViewAsType(source, uk.co.braratra.android.library.R.id.content, "field 'mContent'", ViewGroup.class);
    target.mListView = Utils.findRequiredViewAsType(source, android.R.id.list, "field 'mListView'", ListView.class);
    target.mTotalPriceTextView = Utils.findRequiredViewAsType(source, R.id.total_price_textview, "field 'mTotalPriceTextView'", TextView.class);
    // mPaymentHeader is stored as a plain View, so this lookup makes no type check.
    target.mPaymentHeader = Utils.findRequiredView(source, R.id.pay_with_textview, "field 'mPaymentHeader'");
    target.mPaymentMethodSpinner = Utils.findRequiredViewAsType(source, R.id.card_spinner, "field 'mPaymentMethodSpinner'", Spinner.class);
    target.mBannerImageView = Utils.findRequiredViewAsType(source, R.id.banner_imageview, "field 'mBannerImageView'", ImageView.class);
  }

  @Override
  public void unbind() {
    SDIShopPurchaseConfirmationDialogFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Setting target to null first makes any later unbind throw.
    this.target = null;

    // Setting the fields to null drops the fragment's references to these views.
    target.mProgressLayout = null;
    target.mProgressTextView = null;
    target.mContent = null;
    target.mListView = null;
    target.mTotalPriceTextView = null;
    target.mPaymentHeader = null;
    target.mPaymentMethodSpinner = null;
    target.mBannerImageView = null;
  }
}
