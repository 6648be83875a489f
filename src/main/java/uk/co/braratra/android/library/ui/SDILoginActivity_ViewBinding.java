/*
 * Connects the login layout's views to SDILoginActivity's fields and routes the forgot-password
 * button's clicks to onForgotPasswordClick, then undoes all of it in unbind. The constructor runs
 * the base binding first and looks up each id under the given root view, so the layout must
 * already be set. unbind works once only: it clears target and throws on a second call.
 */
package uk.co.braratra.android.library.ui;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.rengwuxian.materialedittext.MaterialEditText;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.ui.core.SDIBaseActivity_ViewBinding;

public class SDILoginActivity_ViewBinding extends SDIBaseActivity_ViewBinding {
  private SDILoginActivity target;

  private View forgotPasswordView;

  public SDILoginActivity_ViewBinding(SDILoginActivity target) {
    // When only the activity is given, its window's decor view is the root searched for every id.
    this(target, target.getWindow().getDecorView());
  }

  public SDILoginActivity_ViewBinding(final SDILoginActivity target, View source) {
    super(target, source);

    this.target = target;

    View view;
    // Each required lookup throws an error naming the field when the id is missing or the view has
    // another type.
    target.mEmailAddressEditText = Utils.findRequiredViewAsType(source, R.id.email_edittext, "field 'mEmailAddressEditText'", MaterialEditText.class);
    target.mPasswordEditText = Utils.findRequiredViewAsType(source, R.id.password_edittext, "field 'mPasswordEditText'", MaterialEditText.class);
    target.mTermsCheckBox = Utils.findRequiredViewAsType(source, R.id.terms_checkbox, "field 'mTermsCheckBox'", CheckBox.class);
    target.mTermsLayout = Utils.findRequiredView(source, R.id.terms_layout, "field 'mTermsLayout'");
    target.mTermsTextView = Utils.findRequiredViewAsType(source, R.id.terms_textview, "field 'mTermsTextView'", TextView.class);
    target.mTermsErrorTextView = Utils.findRequiredViewAsType(source, R.id.terms_error_textview, "field 'mTermsErrorTextView'", TextView.class);
    target.loginButton = Utils.findRequiredViewAsType(source, R.id.login_button, "field 'loginButton'", Button.class);
    // The forgot-password view is kept in its own field so that unbind can remove its listener
    // after the activity's fields are cleared.
    view = Utils.findRequiredView(source, R.id.forgot_password_button, "field 'mForgotPasswordButton' and method 'onForgotPasswordClick'");
    target.mForgotPasswordButton = Utils.castView(view, R.id.forgot_password_button, "field 'mForgotPasswordButton'", Button.class);
    forgotPasswordView = view;
    // The debouncing listener ignores a second click arriving in quick succession, so one tap
    // opens the page once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onForgotPasswordClick();
      }
    });

  }

  @Override
  public void unbind() {
    SDILoginActivity target = this.target;
    // A null target means unbind already ran, so a second call throws instead of clearing the
    // fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mEmailAddressEditText = null;
    target.mPasswordEditText = null;
    target.mTermsCheckBox = null;
    target.mTermsLayout = null;
    target.mTermsTextView = null;
    target.mTermsErrorTextView = null;
    target.loginButton = null;
    target.mForgotPasswordButton = null;

    forgotPasswordView.setOnClickListener(null);
    forgotPasswordView = null;

    super.unbind();
  }
}
