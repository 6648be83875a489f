/*
 * ButterKnife view binding that assigns the fragment's list, loading, error, error-text and
 * retry-button views from the inflated layout, and clears them again in unbind.
 */
package uk.co.braratra.android.library.ui.shop.home;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import uk.co.braratra.android.R;

public class SDIShopHomeSectionedListFragment_ViewBinding implements Unbinder {
  private SDIShopHomeSectionedListFragment target;

  public SDIShopHomeSectionedListFragment_ViewBinding(SDIShopHomeSectionedListFragment target,
      View source) {
    this.target = target;

    // The required lookups throw if a view with the given id is missing, or if it cannot be cast
    // to the requested type. The message names the field.
    target.mRecyclerView = Utils.findRequiredViewAsType(source, android.R.id.list, "field 'mRecyclerView'", RecyclerView.class);
    target.mLoadingLayout = Utils.findRequiredView(source, R.id.loading_layout, "field 'mLoadingLayout'");
    target.mErrorLayout = Utils.findRequiredView(source, R.id.empty_release_list, "field 'mErrorLayout'");
    target.mErrorTextView = Utils.findRequiredViewAsType(source, R.id.error_textview, "field 'mErrorTextView'", TextView.class);
    target.mErrorButton = Utils.findRequiredViewAsType(source, R.id.retry_button, "field 'mErrorButton'", Button.class);
  }

  @Override
  public void unbind() {
    SDIShopHomeSectionedListFragment target = this.target;
    // A second unbind call fails, because the first call clears the target reference.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields drops the fragment's references to the views, so they are not held after
    // unbinding.
    target.mRecyclerView = null;
    target.mLoadingLayout = null;
    target.mErrorLayout = null;
    target.mErrorTextView = null;
    target.mErrorButton = null;
  }
}
