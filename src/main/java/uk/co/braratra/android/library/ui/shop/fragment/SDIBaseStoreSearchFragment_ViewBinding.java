/*
 * Finds the fragment's four views in the inflated layout and assigns them to its fields; `unbind`
 * nulls them again and throws if called twice.
 */
package uk.co.braratra.android.library.ui.shop.fragment;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import uk.co.braratra.android.R;

public class SDIBaseStoreSearchFragment_ViewBinding implements Unbinder {
  private SDIBaseStoreSearchFragment target;

  public SDIBaseStoreSearchFragment_ViewBinding(SDIBaseStoreSearchFragment target, View source) {
    this.target = target;

    // The required lookups throw if the id is missing or the view has the wrong type, and the
    // message names the field.
    target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.progress_bar, "field 'mProgressBar'", ProgressBar.class);
    target.mRecyclerView = Utils.findRequiredViewAsType(source, android.R.id.list, "field 'mRecyclerView'", RecyclerView.class);
    target.mToolbar = Utils.findRequiredViewAsType(source, uk.co.braratra.android.library.R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    // The empty view is bound as a plain View with no type check.
    target.mEmpty = Utils.findRequiredView(source, android.R.id.empty, "field 'mEmpty'");
  }

  @Override
  public void unbind() {
    SDIBaseStoreSearchFragment target = this.target;
    // The target is cleared before the fields, so a second unbind fails fast instead of running
    // twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mProgressBar = null;
    target.mRecyclerView = null;
    target.mToolbar = null;
    target.mEmpty = null;
  }
}
