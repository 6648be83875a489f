/*
 * Supplies Dagger members injection for SDIShopSectionBaseViewModel. attach resolves one binding
 * for each injected field, plus the members binding of SDIShopSectionViewModel. getDependencies
 * reports those bindings to the graph. injectMembers copies each binding's instance into the
 * matching field, then passes the object up to the parent binding. The linker must call attach
 * before injectMembers, because every Binding field stays null until then.
 */
package uk.co.braratra.android.library.ui.shop.home;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.ui.viewmodel.SDIShopSectionViewModel;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;

public final class SDIShopSectionBaseViewModel$$InjectAdapter extends Binding<SDIShopSectionBaseViewModel> {
  private Binding<SDIAnalyticsUtil.AnalyticsTracker> mAnalyticsTracker;
  private Binding<SDIApplicationModel> mModel;
  private Binding<SDIRuntimeConfig> mRuntimeConfig;
  private Binding<SDIShopSectionViewModel> supertype;

  public SDIShopSectionBaseViewModel$$InjectAdapter() {
    // The provide key is null, so this binding can only fill the fields of an object that already
    // exists and never creates one, which fits the class being abstract. Subclass adapters request
    // the members key given here as their supertype.
    super(null, "members/uk.co.braratra.android.library.ui.shop.home.SDIShopSectionBaseViewModel", false, SDIShopSectionBaseViewModel.class);
  }

  @Override
  public void attach(Linker linker) {
    mAnalyticsTracker = (Binding<SDIAnalyticsUtil.AnalyticsTracker>) linker.requestBinding("uk.co.braratra.android.library.util.SDIAnalyticsUtil$AnalyticsTracker", SDIShopSectionBaseViewModel.class, getClass().getClassLoader());
    mModel = (Binding<SDIApplicationModel>) linker.requestBinding("uk.co.braratra.android.library.SDIApplicationModel", SDIShopSectionBaseViewModel.class, getClass().getClassLoader());
    mRuntimeConfig = (Binding<SDIRuntimeConfig>) linker.requestBinding("uk.co.braratra.android.library.config.SDIRuntimeConfig", SDIShopSectionBaseViewModel.class, getClass().getClassLoader());
    supertype = (Binding<SDIShopSectionViewModel>) linker.requestBinding("members/uk.co.braratra.android.library.ui.viewmodel.SDIShopSectionViewModel", SDIShopSectionBaseViewModel.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mAnalyticsTracker);
    injectMembersBindings.add(mModel);
    injectMembersBindings.add(mRuntimeConfig);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(SDIShopSectionBaseViewModel object) {
    object.mAnalyticsTracker = mAnalyticsTracker.get();
    object.mModel = mModel.get();
    object.mRuntimeConfig = mRuntimeConfig.get();
    // This class's own fields are filled first, then the parent's, so injection works from the
    // subclass toward the root.
    supertype.injectMembers(object);
  }

}
