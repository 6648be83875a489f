/*
 * Wires the drawer's feedback text view after the base class binds its own views, and unbind
 * clears that field before delegating to the base unbind.
 */
package uk.co.braratra.android.library.ui.fragment;

import android.view.View;
import android.widget.TextView;

import butterknife.internal.Utils;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.ui.core.SDIBaseNavigationDrawerFragment_ViewBinding;

public class SDIMusicNavigationDrawer_ViewBinding extends SDIBaseNavigationDrawerFragment_ViewBinding {
  private SDIMusicNavigationDrawer target;

  public SDIMusicNavigationDrawer_ViewBinding(SDIMusicNavigationDrawer target, View source) {
    super(target, source);

    this.target = target;

    // ButterKnife throws if the view with this id is missing or is not a TextView, naming the
    // field in the message.
    target.mFeedbackTextView = Utils.findRequiredViewAsType(source, R.id.feedback_textview, "field 'mFeedbackTextView'", TextView.class);
  }

  @Override
  public void unbind() {
    SDIMusicNavigationDrawer target = this.target;
    // A second unbind call throws, because the target reference is cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mFeedbackTextView = null;

    super.unbind();
  }
}
