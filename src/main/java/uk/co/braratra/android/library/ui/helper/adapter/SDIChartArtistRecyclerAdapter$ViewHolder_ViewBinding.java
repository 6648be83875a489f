/*
 * Butter Knife view binding for the chart artist row holder: the constructor finds the primary,
 * secondary and chart number TextViews and the buy layout in the row and stores them on the
 * holder. unbind nulls them and can run only once. Every lookup is required, so a missing id makes
 * construction fail.
 */
package uk.co.braratra.android.library.ui.helper.adapter;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import uk.co.braratra.android.R;

public class SDIChartArtistRecyclerAdapter$ViewHolder_ViewBinding implements Unbinder {
  private SDIChartArtistRecyclerAdapter.ViewHolder target;

  public SDIChartArtistRecyclerAdapter$ViewHolder_ViewBinding(SDIChartArtistRecyclerAdapter.ViewHolder target,
      View source) {
    this.target = target;

    target.mPrimaryTextView = Utils.findRequiredViewAsType(source, R.id.primary_textview, "field 'mPrimaryTextView'", TextView.class);
    target.mSecondaryTextView = Utils.findRequiredViewAsType(source, R.id.secondary_textview, "field 'mSecondaryTextView'", TextView.class);
    target.mChartNumberTextView = Utils.findRequiredViewAsType(source, R.id.number_textview, "field 'mChartNumberTextView'", TextView.class);
    // The buy layout is looked up as a plain View, with no type check.
    target.mBuyLayout = Utils.findRequiredView(source, R.id.buy_layout, "field 'mBuyLayout'");
  }

  @Override
  public void unbind() {
    SDIChartArtistRecyclerAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mPrimaryTextView = null;
    target.mSecondaryTextView = null;
    target.mChartNumberTextView = null;
    target.mBuyLayout = null;
  }
}
