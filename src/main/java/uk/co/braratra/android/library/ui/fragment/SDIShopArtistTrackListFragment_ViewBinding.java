/*
 * Binds the fragment's three view fields to views found by id in the inflated layout, and unbind
 * sets them back to null and forgets the fragment.
 */
package uk.co.braratra.android.library.ui.fragment;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import uk.co.braratra.android.R;

public class SDIShopArtistTrackListFragment_ViewBinding implements Unbinder {
  private SDIShopArtistTrackListFragment target;

  public SDIShopArtistTrackListFragment_ViewBinding(SDIShopArtistTrackListFragment target, View source) {
    this.target = target;

    // The required lookups fail when the id is missing from the layout or the view has the wrong
    // type.
    target.mRecyclerView = Utils.findRequiredViewAsType(source, android.R.id.list, "field 'mRecyclerView'", RecyclerView.class);
    target.mLoadingRelativeLayout = Utils.findRequiredView(source, R.id.loading_layout, "field 'mLoadingRelativeLayout'");
    target.mErrorLayout = Utils.findRequiredViewAsType(source, R.id.empty_track_list, "field 'mErrorLayout'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    SDIShopArtistTrackListFragment target = this.target;
    // A second unbind throws, because the target was cleared by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecyclerView = null;
    target.mLoadingRelativeLayout = null;
    target.mErrorLayout = null;
  }
}
