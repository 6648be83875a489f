/*
 * Connects a TrackHeadingRow holder's title field to the R.id.primary_textview view found inside
 * the given row view, and clears that field again on unbind.
 */
package uk.co.braratra.android.library.ui.helper;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import uk.co.braratra.android.R;

public class SDIMusicReleaseTrackRecyclerAdapter$TrackHeadingRow_ViewBinding implements Unbinder {
  private SDIMusicReleaseTrackRecyclerAdapter.TrackHeadingRow target;

  public SDIMusicReleaseTrackRecyclerAdapter$TrackHeadingRow_ViewBinding(SDIMusicReleaseTrackRecyclerAdapter.TrackHeadingRow target,
      View source) {
    this.target = target;

    target.mTitleTextView = Utils.findRequiredViewAsType(source, R.id.primary_textview, "field 'mTitleTextView'", TextView.class);
  }

  @Override
  public void unbind() {
    SDIMusicReleaseTrackRecyclerAdapter.TrackHeadingRow target = this.target;
    // Only one unbind is allowed, because the first call nulls the target and a second call then
    // throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTitleTextView = null;
  }
}
