/*
 * Binds the seven view fields of SDIChartTopTracksRecyclerAdapter.ViewHolder from a row through
 * ButterKnife, and clears them again on unbind. Every lookup is required: a missing id or a wrong
 * view type throws during binding, and the message names the field. unbind nulls each field and
 * may run only once.
 */
package uk.co.braratra.android.library.ui.helper.adapter;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.ui.widget.SDIDownloadButton;

public class SDIChartTopTracksRecyclerAdapter$ViewHolder_ViewBinding implements Unbinder {
  /**
   * Holder being bound. It is nulled on unbind, which is how a second unbind is detected.
   */
  private SDIChartTopTracksRecyclerAdapter.ViewHolder target;

  public SDIChartTopTracksRecyclerAdapter$ViewHolder_ViewBinding(SDIChartTopTracksRecyclerAdapter.ViewHolder target, View source) {
    this.target = target;

    target.mTitleTextView = Utils.findRequiredViewAsType(source, R.id.primary_textview, "field 'mTitleTextView'", TextView.class);
    target.mChartNumberTextView = Utils.findRequiredViewAsType(source, R.id.track_number_textview, "field 'mChartNumberTextView'", TextView.class);
    target.mBuyButton = Utils.findRequiredViewAsType(source, R.id.buy_release_button, "field 'mBuyButton'", Button.class);
    target.mAlbumOnlyTextView = Utils.findRequiredViewAsType(source, R.id.album_only_textview, "field 'mAlbumOnlyTextView'", TextView.class);
    target.mPurchaseProgressBar = Utils.findRequiredViewAsType(source, R.id.buy_progress, "field 'mPurchaseProgressBar'", ProgressBar.class);
    target.mPlayProgressBar = Utils.findRequiredViewAsType(source, R.id.progress_small, "field 'mPlayProgressBar'", ProgressBar.class);
    target.mDownloadButton = Utils.findRequiredViewAsType(source, R.id.download_button, "field 'mDownloadButton'", SDIDownloadButton.class);
  }

  @Override
  public void unbind() {
    SDIChartTopTracksRecyclerAdapter.ViewHolder target = this.target;
    // A repeated unbind throws IllegalStateException rather than clearing the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTitleTextView = null;
    target.mChartNumberTextView = null;
    target.mBuyButton = null;
    target.mAlbumOnlyTextView = null;
    target.mPurchaseProgressBar = null;
    target.mPlayProgressBar = null;
    target.mDownloadButton = null;
  }
}
