/*
 * Fills the fragment's list, loading and empty-layout view fields from an inflated root view and
 * clears them on unbind. The constructor looks each view up by id and throws if one is missing, or
 * if the list is not a ListView. unbind works only once; a second call throws
 * IllegalStateException.
 */
package uk.co.braratra.android.library.ui.fragment;

import android.view.View;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import uk.co.braratra.android.R;

public class SDIMusicWishlistListFragment_ViewBinding implements Unbinder {
  private SDIMusicWishlistListFragment target;

  public SDIMusicWishlistListFragment_ViewBinding(SDIMusicWishlistListFragment target,
      View source) {
    this.target = target;

    target.mListView = Utils.findRequiredViewAsType(source, android.R.id.list, "field 'mListView'", ListView.class);
    target.mLoadingLayout = Utils.findRequiredView(source, R.id.loading_layout, "field 'mLoadingLayout'");
    target.mErrorLayout = Utils.findRequiredView(source, R.id.empty_release_list, "field 'mErrorLayout'");
  }

  @Override
  public void unbind() {
    SDIMusicWishlistListFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mListView = null;
    target.mLoadingLayout = null;
    target.mErrorLayout = null;
  }
}
