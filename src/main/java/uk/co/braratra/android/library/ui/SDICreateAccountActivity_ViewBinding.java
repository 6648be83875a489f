/*
 * Binds the create-account screen's views into fields of SDICreateAccountActivity and sends
 * create-account button clicks to onSignUpClick, on top of the base activity's bindings. The
 * constructor first lets the superclass bind its own views. It then looks up each view by id under
 * the source view, casts it to the field's type, and attaches a click listener. unbind undoes this
 * in reverse: it clears the fields and the listener, then calls super.unbind. The target field is
 * non-null from construction until the first unbind, and calling unbind a second time throws
 * IllegalStateException.
 */
package uk.co.braratra.android.library.ui;

import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.ui.core.SDIBaseActivity_ViewBinding;

public class SDICreateAccountActivity_ViewBinding extends SDIBaseActivity_ViewBinding {
  private SDICreateAccountActivity target;

  private View createAccountButton;

  public SDICreateAccountActivity_ViewBinding(SDICreateAccountActivity target) {
    // Uses the window's decor view as the lookup root, so the activity's layout must already be
    // set when this constructor runs.
    this(target, target.getWindow().getDecorView());
  }

  public SDICreateAccountActivity_ViewBinding(final SDICreateAccountActivity target, View source) {
    super(target, source);

    this.target = target;

    // findRequiredViewAsType fails if the id is missing or the view has a different class, and the
    // quoted field name is used in that error.
    target.mScrollView = Utils.findRequiredViewAsType(source, R.id.scrollview, "field 'mScrollView'", ScrollView.class);
    target.mEmailAddressEditText = Utils.findRequiredViewAsType(source, R.id.email_edittext, "field 'mEmailAddressEditText'", EditText.class);
    target.mPasswordEditText = Utils.findRequiredViewAsType(source, R.id.password_edittext, "field 'mPasswordEditText'", EditText.class);
    target.mErrorTextView = Utils.findRequiredViewAsType(source, R.id.error_textview, "field 'mErrorTextView'", TextView.class);
    target.mTermsCheckBox = Utils.findRequiredViewAsType(source, R.id.terms_checkbox, "field 'mTermsCheckBox'", CheckBox.class);
    target.mTermsTextView = Utils.findRequiredViewAsType(source, R.id.terms_textview, "field 'mTermsTextView'", TextView.class);
    target.mTermsErrorTextView = Utils.findRequiredViewAsType(source, R.id.terms_error_textview, "field 'mTermsErrorTextView'", TextView.class);
    target.mNewsletterSwitch = Utils.findRequiredViewAsType(source, R.id.newsletter_switch, "field 'mNewsletterSwitch'", SwitchCompat.class);
    target.mTermsAndConditionsTextView = Utils.findRequiredViewAsType(source, R.id.terms_and_conditions_textview, "field 'mTermsAndConditionsTextView'", TextView.class);
    View view;
    view = Utils.findRequiredView(source, R.id.create_account_button, "method 'onSignUpClick'");
    // Kept in a field so unbind can detach the listener from the same view.
    createAccountButton = view;
    // A debouncing listener drops clicks that arrive in quick succession, so a fast double tap
    // should not start sign-up twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSignUpClick();
      }
    });
  }

  @Override
  public void unbind() {
    // Copying target to a local before nulling the field lets the fields be cleared while later
    // calls see the cleared state and throw.
    SDICreateAccountActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mScrollView = null;
    target.mEmailAddressEditText = null;
    target.mPasswordEditText = null;
    target.mErrorTextView = null;
    target.mTermsCheckBox = null;
    target.mTermsTextView = null;
    target.mTermsErrorTextView = null;
    target.mNewsletterSwitch = null;
    target.mTermsAndConditionsTextView = null;

    // Removing the listener drops the anonymous listener's reference to the activity, which was
    // captured in the constructor.
    createAccountButton.setOnClickListener(null);
    createAccountButton = null;

    // The superclass is unbound last, the mirror of the constructor, where it bound first.
    super.unbind();
  }
}
