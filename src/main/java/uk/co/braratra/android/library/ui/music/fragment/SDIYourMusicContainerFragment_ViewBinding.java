/*
 * Sets the fragment's pager and tab strip fields from the inflated layout, throwing if either view
 * id is missing or has the wrong type. unbind nulls both fields and drops the target, so a second
 * unbind throws IllegalStateException.
 */
package uk.co.braratra.android.library.ui.music.fragment;

import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.astuetz.PagerSlidingTabStrip;

import uk.co.braratra.android.R;

public class SDIYourMusicContainerFragment_ViewBinding implements Unbinder {
  private SDIYourMusicContainerFragment target;

  public SDIYourMusicContainerFragment_ViewBinding(SDIYourMusicContainerFragment target,
      View source) {
    this.target = target;

    target.mViewPager = Utils.findRequiredViewAsType(source, R.id.viewpager, "field 'mViewPager'", ViewPager.class);
    target.mIndicator = Utils.findRequiredViewAsType(source, R.id.indicator, "field 'mIndicator'", PagerSlidingTabStrip.class);
  }

  @Override
  public void unbind() {
    SDIYourMusicContainerFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mViewPager = null;
    target.mIndicator = null;
  }
}
