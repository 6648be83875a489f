/*
 * ButterKnife view binding for SDIAddCreditCardView. The constructor looks up each of the form's
 * twelve child views by id in source and assigns it to the matching field, and unbind sets those
 * fields back to null. The single-argument constructor uses the view as its own source, so the ids
 * must already exist among its inflated children.
 */
package uk.co.braratra.android.library.ui.custom;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import uk.co.braratra.android.R;

public class SDIAddCreditCardView_ViewBinding implements Unbinder {
  /**
   * Holds the view so that unbind knows what to clear; it is null after unbind.
   */
  private SDIAddCreditCardView target;

  public SDIAddCreditCardView_ViewBinding(SDIAddCreditCardView target) {
    this(target, target);
  }

  public SDIAddCreditCardView_ViewBinding(SDIAddCreditCardView target, View source) {
    this.target = target;

    // findRequiredViewAsType needs each id to resolve to a view of the given type; the quoted
    // field name appears in its failure message.
    target.mCardTypeSpinner = Utils.findRequiredViewAsType(source, R.id.card_type_spinner, "field 'mCardTypeSpinner'", Spinner.class);
    target.mCardNumberEditText = Utils.findRequiredViewAsType(source, R.id.card_number_edittext, "field 'mCardNumberEditText'", EditText.class);
    target.mCardNumberErrorTextView = Utils.findRequiredViewAsType(source, R.id.card_number_error_message_textview, "field 'mCardNumberErrorTextView'", TextView.class);
    target.mCardNameEditText = Utils.findRequiredViewAsType(source, R.id.card_holder_name_edittext, "field 'mCardNameEditText'", EditText.class);
    target.mCardNameErrorTextView = Utils.findRequiredViewAsType(source, R.id.card_holder_error_message_textview, "field 'mCardNameErrorTextView'", TextView.class);
    target.mPostCodeEditText = Utils.findRequiredViewAsType(source, R.id.post_code_edittext, "field 'mPostCodeEditText'", EditText.class);
    target.mPostCodeErrorTextView = Utils.findRequiredViewAsType(source, R.id.post_code_error_message_textview, "field 'mPostCodeErrorTextView'", TextView.class);
    target.mMonthSpinner = Utils.findRequiredViewAsType(source, R.id.expiry_month_spinner, "field 'mMonthSpinner'", Spinner.class);
    target.mYearSpinner = Utils.findRequiredViewAsType(source, R.id.expiry_year_spinner, "field 'mYearSpinner'", Spinner.class);
    target.mExpiryDateErrorTextView = Utils.findRequiredViewAsType(source, R.id.expiry_date_error_message_textview, "field 'mExpiryDateErrorTextView'", TextView.class);
    target.mCardVerificationCodeEditText = Utils.findRequiredViewAsType(source, R.id.card_verification_code_edittext, "field 'mCardVerificationCodeEditText'", EditText.class);
    target.mCVCErrorTextView = Utils.findRequiredViewAsType(source, R.id.card_verification_error_message_textview, "field 'mCVCErrorTextView'", TextView.class);
  }

  @Override
  public void unbind() {
    SDIAddCreditCardView target = this.target;
    // target is cleared on the first call, so a second unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After this the view's validators and listeners, which read these fields, must no longer run.
    target.mCardTypeSpinner = null;
    target.mCardNumberEditText = null;
    target.mCardNumberErrorTextView = null;
    target.mCardNameEditText = null;
    target.mCardNameErrorTextView = null;
    target.mPostCodeEditText = null;
    target.mPostCodeErrorTextView = null;
    target.mMonthSpinner = null;
    target.mYearSpinner = null;
    target.mExpiryDateErrorTextView = null;
    target.mCardVerificationCodeEditText = null;
    target.mCVCErrorTextView = null;
  }
}
