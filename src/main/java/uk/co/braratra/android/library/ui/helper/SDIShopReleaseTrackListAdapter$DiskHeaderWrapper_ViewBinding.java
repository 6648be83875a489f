/*
 * Butter Knife view binding for a disk heading row. The constructor looks up the required primary
 * text view in the row and stores it on the holder. unbind clears it, and a second unbind throws
 * IllegalStateException because target is already null.
 */
package uk.co.braratra.android.library.ui.helper;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import uk.co.braratra.android.R;

public class SDIShopReleaseTrackListAdapter$DiskHeaderWrapper_ViewBinding implements Unbinder {
  private SDIShopReleaseTrackListAdapter.DiskHeaderWrapper target;

  public SDIShopReleaseTrackListAdapter$DiskHeaderWrapper_ViewBinding(
      SDIShopReleaseTrackListAdapter.DiskHeaderWrapper target, View source) {
    this.target = target;

    target.mDiskHeaderTextView = Utils.findRequiredViewAsType(source, R.id.primary_textview, "field 'mDiskHeaderTextView'", TextView.class);
  }

  @Override
  public void unbind() {
    SDIShopReleaseTrackListAdapter.DiskHeaderWrapper target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mDiskHeaderTextView = null;
  }
}
