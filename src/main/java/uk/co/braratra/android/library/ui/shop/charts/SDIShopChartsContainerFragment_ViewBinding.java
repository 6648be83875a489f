/*
 * ButterKnife binder that looks up the indicator, pager and progress bar by id in the fragment's
 * inflated layout and stores them in its fields. ButterKnife.bind in onCreateView creates it, and
 * unbind clears those fields again.
 */
package uk.co.braratra.android.library.ui.shop.charts;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.astuetz.PagerSlidingTabStrip;

import nz.co.meldavia.android.widget.JSAViewPager;

import uk.co.braratra.android.R;

public class SDIShopChartsContainerFragment_ViewBinding implements Unbinder {
  private SDIShopChartsContainerFragment target;

  @UiThread
  public SDIShopChartsContainerFragment_ViewBinding(SDIShopChartsContainerFragment target, View source) {
    this.target = target;

    // Throws if the view is missing or has the wrong type; the quoted field name is used in that
    // error message.
    target.mPageIndicator = Utils.findRequiredViewAsType(source, R.id.indicator, "field 'mPageIndicator'", PagerSlidingTabStrip.class);
    target.mViewPager = Utils.findRequiredViewAsType(source, R.id.viewpager, "field 'mViewPager'", JSAViewPager.class);
    target.mProgressBar = Utils.findRequiredViewAsType(source, uk.co.braratra.android.library.R.id.progressBar, "field 'mProgressBar'", ProgressBar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SDIShopChartsContainerFragment target = this.target;
    // unbind works once; a second call throws because the target has already been cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mPageIndicator = null;
    target.mViewPager = null;
    target.mProgressBar = null;
  }
}
