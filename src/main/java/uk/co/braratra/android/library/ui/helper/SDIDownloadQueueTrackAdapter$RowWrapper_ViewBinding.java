/*
 * Assigns the six views of an SDIDownloadQueueTrackAdapter.RowWrapper from a download row, and
 * nulls them on unbind. Each lookup requires its id to be present in source, so a layout lacking
 * one fails when the row is bound. unbind may run only once; a second call throws
 * IllegalStateException because target has already been cleared.
 */
package uk.co.braratra.android.library.ui.helper;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import uk.co.braratra.android.R;

public class SDIDownloadQueueTrackAdapter$RowWrapper_ViewBinding implements Unbinder {
  private SDIDownloadQueueTrackAdapter.RowWrapper target;

  @UiThread
  public SDIDownloadQueueTrackAdapter$RowWrapper_ViewBinding(SDIDownloadQueueTrackAdapter.RowWrapper target,
      View source) {
    this.target = target;

    // Every view except the divider is also checked against its declared class.
    target.mTrackTitle = Utils.findRequiredViewAsType(source, R.id.primary_textview, "field 'mTrackTitle'", TextView.class);
    target.mTrackArtists = Utils.findRequiredViewAsType(source, R.id.artist_names_or_release_title_textview, "field 'mTrackArtists'", TextView.class);
    target.mDownloadTextState = Utils.findRequiredViewAsType(source, R.id.download_byte_progress_textview, "field 'mDownloadTextState'", TextView.class);
    target.mDownloadErrorState = Utils.findRequiredViewAsType(source, R.id.download_error_imageview, "field 'mDownloadErrorState'", ImageView.class);
    target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.download_progressbar, "field 'mProgressBar'", ProgressBar.class);
    // The divider is looked up as a plain View, so no type check is needed.
    target.mDivider = Utils.findRequiredView(source, R.id.bottom_divider, "field 'mDivider'");
  }

  @Override
  @CallSuper
  public void unbind() {
    SDIDownloadQueueTrackAdapter.RowWrapper target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTrackTitle = null;
    target.mTrackArtists = null;
    target.mDownloadTextState = null;
    target.mDownloadErrorState = null;
    target.mProgressBar = null;
    target.mDivider = null;
  }
}
