/*
 * Performs Dagger member injection for the chart track list fragment. attach asks the linker for a
 * binding for each of the four injected fields, plus the members binding of the base fragment.
 * getDependencies reports all five as member-injection dependencies. injectMembers copies each
 * binding's instance into the fragment before handing it to the base fragment's binding. get
 * builds a new fragment and injects it the same way. attach must run first, because every binding
 * field is null until then.
 */
package uk.co.braratra.android.library.ui.shop.charts;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.ui.core.SDIBaseDaggerFragment;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;

/**
 * 
 * Generated from: members/uk.co.braratra.android.library.ui.shop.charts.SDIShopChartsTrackListFragment
 */
public final class SDIShopChartsTrackListFragment$$InjectAdapter extends Binding<SDIShopChartsTrackListFragment> {
  private Binding<SDIApplicationModel> mModel;
  private Binding<SDIDbHelper> mDbHelper;
  private Binding<SDIRuntimeConfig> mRuntimeConfig;
  private Binding<SDIAnalyticsUtil.AnalyticsTracker> mAnalyticsTracker;
  private Binding<SDIBaseDaggerFragment> superBinding;

  public SDIShopChartsTrackListFragment$$InjectAdapter() {
    // The false flag marks this binding as not a singleton, so each call to get builds a separate
    // fragment.
    super("uk.co.braratra.android.library.ui.shop.charts.SDIShopChartsTrackListFragment", "members/uk.co.braratra.android.library.ui.shop.charts.SDIShopChartsTrackListFragment", false, SDIShopChartsTrackListFragment.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    mModel = (Binding<SDIApplicationModel>) linker.requestBinding("uk.co.braratra.android.library.SDIApplicationModel", SDIShopChartsTrackListFragment.class, getClass().getClassLoader());
    mDbHelper = (Binding<SDIDbHelper>) linker.requestBinding("uk.co.braratra.android.library.eo.SDIDbHelper", SDIShopChartsTrackListFragment.class, getClass().getClassLoader());
    mRuntimeConfig = (Binding<SDIRuntimeConfig>) linker.requestBinding("uk.co.braratra.android.library.config.SDIRuntimeConfig", SDIShopChartsTrackListFragment.class, getClass().getClassLoader());
    mAnalyticsTracker = (Binding<SDIAnalyticsUtil.AnalyticsTracker>) linker.requestBinding("uk.co.braratra.android.library.util.SDIAnalyticsUtil$AnalyticsTracker", SDIShopChartsTrackListFragment.class, getClass().getClassLoader());
    // The base fragment is requested by its "members/" key, so this binding injects its fields
    // rather than providing an instance.
    superBinding = (Binding<SDIBaseDaggerFragment>) linker.requestBinding("members/uk.co.braratra.android.library.ui.core.SDIBaseDaggerFragment", SDIShopChartsTrackListFragment.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All five are member-injection dependencies, because the fragment itself is built by its
    // no-argument constructor and needs no constructor arguments.
    injectMembersBindings.add(mModel);
    injectMembersBindings.add(mDbHelper);
    injectMembersBindings.add(mRuntimeConfig);
    injectMembersBindings.add(mAnalyticsTracker);
    injectMembersBindings.add(superBinding);
  }

  @Override
  public SDIShopChartsTrackListFragment get() {
    SDIShopChartsTrackListFragment result = new SDIShopChartsTrackListFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SDIShopChartsTrackListFragment object) {
    object.mModel = mModel.get();
    object.mDbHelper = mDbHelper.get();
    object.mRuntimeConfig = mRuntimeConfig.get();
    object.mAnalyticsTracker = mAnalyticsTracker.get();
    // The subclass fields are filled first, then the base fragment's own injected fields.
    superBinding.injectMembers(object);
  }

}
