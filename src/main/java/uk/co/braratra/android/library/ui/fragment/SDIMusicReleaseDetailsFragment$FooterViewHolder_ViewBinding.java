/*
 * Butter Knife view binding that finds the footer's release date and label TextViews inside a
 * given view and stores them on a FooterViewHolder, then clears them on unbind. Each lookup fails
 * when the id is absent or the view has a different type. unbind may run only once; a second call
 * throws IllegalStateException.
 */
package uk.co.braratra.android.library.ui.fragment;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import uk.co.braratra.android.R;

public final class SDIMusicReleaseDetailsFragment$FooterViewHolder_ViewBinding implements Unbinder {
  private SDIMusicReleaseDetailsFragment.FooterViewHolder target;

  public SDIMusicReleaseDetailsFragment$FooterViewHolder_ViewBinding(SDIMusicReleaseDetailsFragment.FooterViewHolder target,
      View source) {
    this.target = target;

    target.mReleaseDateTextView = Utils.findRequiredViewAsType(source, R.id.release_date_textview, "field 'mReleaseDateTextView'", TextView.class);
    target.mLabelTextView = Utils.findRequiredViewAsType(source, R.id.label_textview, "field 'mLabelTextView'", TextView.class);
  }

  @Override
  public void unbind() {
    SDIMusicReleaseDetailsFragment.FooterViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mReleaseDateTextView = null;
    target.mLabelTextView = null;
  }
}
