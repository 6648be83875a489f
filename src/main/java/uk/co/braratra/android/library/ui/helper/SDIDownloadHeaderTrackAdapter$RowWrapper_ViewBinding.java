/*
 * Assigns the heading and no-downloads text views of an SDIDownloadHeaderTrackAdapter.RowWrapper
 * from a row view, and clears them again on unbind. Each lookup fails if the view id is missing or
 * the view is not a TextView. unbind nulls both fields and may run only once; a second call throws
 * because target was already cleared.
 */
package uk.co.braratra.android.library.ui.helper;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import uk.co.braratra.android.R;

public class SDIDownloadHeaderTrackAdapter$RowWrapper_ViewBinding implements Unbinder {
  private SDIDownloadHeaderTrackAdapter.RowWrapper target;

  @UiThread
  public SDIDownloadHeaderTrackAdapter$RowWrapper_ViewBinding(SDIDownloadHeaderTrackAdapter.RowWrapper target,
      View source) {
    this.target = target;

    target.mHeadingTextView = Utils.findRequiredViewAsType(source, R.id.heading_textview, "field 'mHeadingTextView'", TextView.class);
    target.mNoDownloadsTextView = Utils.findRequiredViewAsType(source, R.id.no_downloads_textview, "field 'mNoDownloadsTextView'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SDIDownloadHeaderTrackAdapter.RowWrapper target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mHeadingTextView = null;
    target.mNoDownloadsTextView = null;
  }
}
