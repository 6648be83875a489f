/*
 * Generated ButterKnife binding that assigns the progress dialog's three view fields from an
 * inflated layout and clears them on unbind.
 */
package uk.co.braratra.android.library.ui.fragment.dialog;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import uk.co.braratra.android.R;

public class SDIProgressDialogFragment_ViewBinding implements Unbinder {
  private SDIProgressDialogFragment target;

  @UiThread
  public SDIProgressDialogFragment_ViewBinding(SDIProgressDialogFragment target, View source) {
    this.target = target;

    // findRequiredViewAsType throws when the id is absent or the view has another type; the quoted
    // field name goes into that error message.
    target.mDialogLayout = Utils.findRequiredViewAsType(source, R.id.dialog_progress_layout, "field 'mDialogLayout'", LinearLayout.class);
    target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.progress_bar, "field 'mProgressBar'", ProgressBar.class);
    target.mProgressMessage = Utils.findRequiredViewAsType(source, R.id.progress_message, "field 'mProgressMessage'", TextView.class);
  }

  @Override
  public void unbind() {
    SDIProgressDialogFragment target = this.target;
    // The cleared target makes a second unbind throw instead of passing silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mDialogLayout = null;
    target.mProgressBar = null;
    target.mProgressMessage = null;
  }
}
