/*
 * Lets a Dagger 1 object graph create and fill SDIShopHomeSectionedListFragment. attach asks the
 * Linker for the bindings of the four injected field types and for the members of
 * SDIBaseDaggerFragment, and keeps them in fields. injectMembers later reads those bindings into
 * the fragment's fields and then hands the same object to the supertype binding. get builds a
 * fragment with the no-argument constructor and runs injectMembers on it, so attach must have run
 * before get or injectMembers is called.
 */
package uk.co.braratra.android.library.ui.fragment;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import javax.inject.Provider;

import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.datahub.SDIDataHub;
import uk.co.braratra.android.library.ui.core.SDIBaseDaggerFragment;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;

public final class SDIShopHomeSectionedListFragment$$InjectAdapter extends Binding<SDIShopHomeSectionedListFragment> implements Provider<SDIShopHomeSectionedListFragment>, MembersInjector<SDIShopHomeSectionedListFragment> {
  private Binding<SDIAnalyticsUtil.AnalyticsTracker> analyticsTrackerBinding;
  private Binding<SDIApplicationModel> modelBinding;
  private Binding<SDIRuntimeConfig> runtimeConfigBinding;
  private Binding<SDIDataHub> dataHubBinding;
  private Binding<SDIBaseDaggerFragment> supertypeBinding;

  public SDIShopHomeSectionedListFragment$$InjectAdapter() {
    // The first string is the key for providing the fragment and the second is the key for
    // injecting its members. The false makes the binding unscoped, so each get builds a new
    // fragment.
    super("uk.co.braratra.android.library.ui.fragment.SDIShopHomeSectionedListFragment", "members/uk.co.braratra.android.library.ui.fragment.SDIShopHomeSectionedListFragment", false, SDIShopHomeSectionedListFragment.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    analyticsTrackerBinding = (Binding<SDIAnalyticsUtil.AnalyticsTracker>) linker.requestBinding("uk.co.braratra.android.library.util.SDIAnalyticsUtil$AnalyticsTracker", SDIShopHomeSectionedListFragment.class, getClass().getClassLoader());
    modelBinding = (Binding<SDIApplicationModel>) linker.requestBinding("uk.co.braratra.android.library.SDIApplicationModel", SDIShopHomeSectionedListFragment.class, getClass().getClassLoader());
    runtimeConfigBinding = (Binding<SDIRuntimeConfig>) linker.requestBinding("uk.co.braratra.android.library.config.SDIRuntimeConfig", SDIShopHomeSectionedListFragment.class, getClass().getClassLoader());
    dataHubBinding = (Binding<SDIDataHub>) linker.requestBinding("uk.co.braratra.android.library.datahub.SDIDataHub", SDIShopHomeSectionedListFragment.class, getClass().getClassLoader());
    // The superclass is requested under its members/ key, so it contributes only field injection
    // in injectMembers and never a separate instance.
    supertypeBinding = (Binding<SDIBaseDaggerFragment>) linker.requestBinding("members/uk.co.braratra.android.library.ui.core.SDIBaseDaggerFragment", SDIShopHomeSectionedListFragment.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public SDIShopHomeSectionedListFragment get() {
    SDIShopHomeSectionedListFragment result = new SDIShopHomeSectionedListFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SDIShopHomeSectionedListFragment object) {
    object.mAnalyticsTracker = analyticsTrackerBinding.get();
    object.mModel = modelBinding.get();
    object.mRuntimeConfig = runtimeConfigBinding.get();
    object.mDataHub = dataHubBinding.get();
    // This class's own fields are set first, and then the superclass binding fills the fields
    // declared in SDIBaseDaggerFragment on the same object.
    supertypeBinding.injectMembers(object);
  }

}
