/*
 * ButterKnife view binding for SDIShopSectionGridFragment. The constructor looks up each required
 * view in the inflated layout by id and assigns it to the fragment's matching field. unbind nulls
 * those fields and the stored target, and it can only succeed once per binding.
 */
package uk.co.braratra.android.library.ui.shop.fragment.grid;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import uk.co.braratra.android.R;

public class SDIShopSectionGridFragment_ViewBinding implements Unbinder {
  private SDIShopSectionGridFragment target;

  public SDIShopSectionGridFragment_ViewBinding(SDIShopSectionGridFragment target, View source) {
    this.target = target;

    // Each lookup throws if the id is absent from the layout, and the field name is included in
    // the message. The ...AsType variants also check the view's class.
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerview, "field 'mRecyclerView'", RecyclerView.class);
    target.mLoadingLayout = Utils.findRequiredView(source, R.id.loading_layout, "field 'mLoadingLayout'");
    target.mErrorLayout = Utils.findRequiredView(source, R.id.empty_release_list, "field 'mErrorLayout'");
    target.mErrorMessageTextView = Utils.findRequiredViewAsType(source, R.id.error_textview, "field 'mErrorMessageTextView'", TextView.class);
    target.mRetryButton = Utils.findRequiredViewAsType(source, R.id.retry_button, "field 'mRetryButton'", Button.class);
  }

  @Override
  public void unbind() {
    SDIShopSectionGridFragment target = this.target;
    // A second unbind call throws. Clearing target before the fields marks the binding as spent.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecyclerView = null;
    target.mLoadingLayout = null;
    target.mErrorLayout = null;
    target.mErrorMessageTextView = null;
    target.mRetryButton = null;
  }
}
