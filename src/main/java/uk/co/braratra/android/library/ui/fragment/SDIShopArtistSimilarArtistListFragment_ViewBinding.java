/*
 * Looks up three views in the fragment's inflated layout by id and assigns them to its fields,
 * failing with a message naming the field if a required view is absent or has the wrong type.
 * unbind nulls those fields and drops the target reference, and a second unbind throws
 * IllegalStateException.
 */
package uk.co.braratra.android.library.ui.fragment;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import uk.co.braratra.android.R;

public class SDIShopArtistSimilarArtistListFragment_ViewBinding implements Unbinder {
  private SDIShopArtistSimilarArtistListFragment target;

  public SDIShopArtistSimilarArtistListFragment_ViewBinding(SDIShopArtistSimilarArtistListFragment target,
      View source) {
    this.target = target;

    // The recycler view and the message view are type-checked, while the loading layout is taken
    // as a plain View.
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerview, "field 'mRecyclerView'", RecyclerView.class);
    target.mLoadingRelativeLayout = Utils.findRequiredView(source, R.id.loading_layout, "field 'mLoadingRelativeLayout'");
    target.mErrorLayout = Utils.findRequiredViewAsType(source, R.id.empty_textview, "field 'mErrorLayout'", TextView.class);
  }

  @Override
  public void unbind() {
    SDIShopArtistSimilarArtistListFragment target = this.target;
    // Clearing the target first is what lets a repeated unbind be detected.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecyclerView = null;
    target.mLoadingRelativeLayout = null;
    target.mErrorLayout = null;
  }
}
