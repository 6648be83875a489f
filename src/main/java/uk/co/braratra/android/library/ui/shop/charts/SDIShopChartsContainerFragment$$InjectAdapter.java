/*
 * Dagger binding that creates the charts container fragment and fills its injected fields. attach
 * resolves three bindings: the runtime config, the application model and the members binding of
 * the base Dagger fragment. getDependencies reports all three as members-injection dependencies.
 * get builds a fresh fragment and passes it to injectMembers. attach must run before get or
 * injectMembers, because the binding fields stay null until then.
 */
package uk.co.braratra.android.library.ui.shop.charts;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.ui.core.SDIBaseDaggerFragment;

public final class SDIShopChartsContainerFragment$$InjectAdapter extends Binding<SDIShopChartsContainerFragment> {
  private Binding<SDIRuntimeConfig> mRuntimeConfig;
  private Binding<SDIApplicationModel> mModel;
  private Binding<SDIBaseDaggerFragment> supertype;

  public SDIShopChartsContainerFragment$$InjectAdapter() {
    // The first key is used to provide instances and the second to inject members; the false flag
    // marks this binding as not a singleton.
    super("uk.co.braratra.android.library.ui.shop.charts.SDIShopChartsContainerFragment", "members/uk.co.braratra.android.library.ui.shop.charts.SDIShopChartsContainerFragment", false, SDIShopChartsContainerFragment.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    mRuntimeConfig = (Binding<SDIRuntimeConfig>) linker.requestBinding("uk.co.braratra.android.library.config.SDIRuntimeConfig", SDIShopChartsContainerFragment.class, getClass().getClassLoader());
    mModel = (Binding<SDIApplicationModel>) linker.requestBinding("uk.co.braratra.android.library.SDIApplicationModel", SDIShopChartsContainerFragment.class, getClass().getClassLoader());
    // The "members/" key asks for the base class's field injection rather than for a way to
    // provide a base fragment instance.
    supertype = (Binding<SDIBaseDaggerFragment>) linker.requestBinding("members/uk.co.braratra.android.library.ui.core.SDIBaseDaggerFragment", SDIShopChartsContainerFragment.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mRuntimeConfig);
    injectMembersBindings.add(mModel);
    injectMembersBindings.add(supertype);
  }

  @Override
  public SDIShopChartsContainerFragment get() {
    SDIShopChartsContainerFragment result = new SDIShopChartsContainerFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SDIShopChartsContainerFragment object) {
    // Each field takes whatever its own binding's get returns at the moment of injection.
    object.mRuntimeConfig = mRuntimeConfig.get();
    object.mModel = mModel.get();
    // The base class's own injected members are filled in after this class's two fields.
    supertype.injectMembers(object);
  }

}
