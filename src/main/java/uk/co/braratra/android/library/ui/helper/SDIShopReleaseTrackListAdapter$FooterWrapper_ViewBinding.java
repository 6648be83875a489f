/*
 * Butter Knife view binding for the release footer. The constructor finds the footer layout, tag
 * group, tag FlowLayout and label text view and assigns them to the holder, and findRequiredView
 * fails if any id is absent. unbind clears target first and then nulls the same four fields, so
 * calling it twice throws IllegalStateException.
 */
package uk.co.braratra.android.library.ui.helper;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.wefika.flowlayout.FlowLayout;

import uk.co.braratra.android.R;

public class SDIShopReleaseTrackListAdapter$FooterWrapper_ViewBinding implements Unbinder {
  private SDIShopReleaseTrackListAdapter.FooterWrapper target;

  public SDIShopReleaseTrackListAdapter$FooterWrapper_ViewBinding(
      SDIShopReleaseTrackListAdapter.FooterWrapper target, View source) {
    this.target = target;

    target.mReleaseFooterLayout = Utils.findRequiredView(source, R.id.release_footer_layout, "field 'mReleaseFooterLayout'");
    target.mReleaseTagsGroup = Utils.findRequiredView(source, R.id.release_tags_group, "field 'mReleaseTagsGroup'");
    // The tags layout is cast to FlowLayout, which the adapter fills with one text view per tag.
    target.mReleaseTagsLayout = Utils.findRequiredViewAsType(source, R.id.release_tags_layout, "field 'mReleaseTagsLayout'", FlowLayout.class);
    target.mReleaseLabelTextView = Utils.findRequiredViewAsType(source, R.id.release_label_textview, "field 'mReleaseLabelTextView'", TextView.class);
  }

  @Override
  public void unbind() {
    SDIShopReleaseTrackListAdapter.FooterWrapper target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mReleaseFooterLayout = null;
    target.mReleaseTagsGroup = null;
    target.mReleaseTagsLayout = null;
    target.mReleaseLabelTextView = null;
  }
}
