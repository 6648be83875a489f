/*
 * Connects the fragment's five view fields to views in its inflated layout and clears them again.
 * The constructor looks each field up by id in the source view and fails if a view is missing or
 * of the wrong type. unbind nulls the same fields and may run only once per binding.
 */
package uk.co.braratra.android.library.ui.fragment;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.ui.widget.SDISimpleSectionTitleIndicator;

import xyz.danoz.recyclerviewfastscroller.vertical.VerticalRecyclerViewFastScroller;

public class SDIShopGenreListFragment_ViewBinding implements Unbinder {
  private SDIShopGenreListFragment target;

  public SDIShopGenreListFragment_ViewBinding(SDIShopGenreListFragment target, View source) {
    this.target = target;

    // The recycler view is looked up by the platform list id rather than an app-defined id.
    target.mRecyclerView = Utils.findRequiredViewAsType(source, android.R.id.list, "field 'mRecyclerView'", RecyclerView.class);
    target.mErrorLayout = Utils.findRequiredView(source, R.id.empty_release_list, "field 'mErrorLayout'");
    target.mLoadingLayout = Utils.findRequiredView(source, R.id.loading_layout, "field 'mLoadingLayout'");
    target.mFastScroller = Utils.findRequiredViewAsType(source, R.id.fast_scroller, "field 'mFastScroller'", VerticalRecyclerViewFastScroller.class);
    target.mSectionTitleIndicator = Utils.findRequiredViewAsType(source, R.id.fast_scroller_section_title_indicator, "field 'mSectionTitleIndicator'", SDISimpleSectionTitleIndicator.class);
  }

  @Override
  public void unbind() {
    SDIShopGenreListFragment target = this.target;
    // A second unbind throws, because the first one has already cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecyclerView = null;
    target.mErrorLayout = null;
    target.mLoadingLayout = null;
    target.mFastScroller = null;
    target.mSectionTitleIndicator = null;
  }
}
