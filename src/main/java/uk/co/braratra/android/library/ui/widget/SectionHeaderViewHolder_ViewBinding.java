/*
 * Assigns the section header holder's title TextView and view-all Button from the item view,
 * checking that each has the stated type, and sets both back to null on unbind. A missing id or a
 * wrong type throws at bind time, and a second unbind throws IllegalStateException.
 */
package uk.co.braratra.android.library.ui.widget;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import uk.co.braratra.android.R;

public class SectionHeaderViewHolder_ViewBinding implements Unbinder {
  private SectionHeaderViewHolder target;

  public SectionHeaderViewHolder_ViewBinding(SectionHeaderViewHolder target, View source) {
    this.target = target;

    target.mTitleTextView = Utils.findRequiredViewAsType(source, R.id.section_title_text_view, "field 'mTitleTextView'", TextView.class);
    target.mViewAllButton = Utils.findRequiredViewAsType(source, R.id.view_all_button, "field 'mViewAllButton'", Button.class);
  }

  @Override
  public void unbind() {
    SectionHeaderViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTitleTextView = null;
    target.mViewAllButton = null;
  }
}
