/*
 * Binds the drawer's feedback text view into its field after the base class's bindings are made.
 * findRequiredViewAsType fails if the view is absent or not a TextView. unbind nulls the field and
 * then unbinds the base; calling unbind a second time throws IllegalStateException.
 */
package uk.co.braratra.android.library.ui.fragment;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.internal.Utils;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.ui.core.SDIBaseNavigationDrawerFragment_ViewBinding;

public class SDIShopNavigationDrawer_ViewBinding extends SDIBaseNavigationDrawerFragment_ViewBinding {
  private SDIShopNavigationDrawer target;

  @UiThread
  public SDIShopNavigationDrawer_ViewBinding(SDIShopNavigationDrawer target, View source) {
    super(target, source);

    this.target = target;

    target.mFeedbackTextView = Utils.findRequiredViewAsType(source, R.id.feedback_textview, "field 'mFeedbackTextView'", TextView.class);
  }

  @Override
  public void unbind() {
    SDIShopNavigationDrawer target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first makes any later unbind call hit the IllegalStateException check.
    this.target = null;

    target.mFeedbackTextView = null;

    super.unbind();
  }
}
