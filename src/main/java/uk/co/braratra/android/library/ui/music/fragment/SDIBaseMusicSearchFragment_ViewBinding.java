/*
 * Finds the fragment's five views by id in the inflated layout and assigns them to its
 * package-visible fields. unbind nulls the fields so the retained fragment drops its references to
 * the destroyed layout. unbind works only once per binding.
 */
package uk.co.braratra.android.library.ui.music.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import uk.co.braratra.android.R;

public class SDIBaseMusicSearchFragment_ViewBinding implements Unbinder {
  private SDIBaseMusicSearchFragment target;

  @UiThread
  public SDIBaseMusicSearchFragment_ViewBinding(SDIBaseMusicSearchFragment target, View source) {
    this.target = target;

    // Each lookup throws if the id is missing from the layout or, for the typed lookups, if the
    // view has a different type.
    target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.progress_bar, "field 'mProgressBar'", ProgressBar.class);
    target.mRecyclerView = Utils.findRequiredViewAsType(source, android.R.id.list, "field 'mRecyclerView'", RecyclerView.class);
    target.mEmpty = Utils.findRequiredView(source, android.R.id.empty, "field 'mEmpty'");
    target.mToolbar = Utils.findRequiredViewAsType(source, uk.co.braratra.android.library.R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.mFragmentLayout = Utils.findRequiredView(source, R.id.fragment_layout, "field 'mFragmentLayout'");
  }

  @Override
  @CallSuper
  public void unbind() {
    SDIBaseMusicSearchFragment target = this.target;
    // A second unbind call throws, because target is cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mProgressBar = null;
    target.mRecyclerView = null;
    target.mEmpty = null;
    target.mToolbar = null;
    target.mFragmentLayout = null;
  }
}
