/*
 * Dagger 1 binding for SDIShopSectionGridFragment. attach resolves two bindings: SDIRuntimeConfig
 * for the fragment's own field, and the members binding of SDIBaseDaggerFragment for inherited
 * fields. get creates the fragment and injects it. injectMembers sets mRuntimeConfig first and
 * then lets the supertype binding fill the base class's injected members.
 */
package uk.co.braratra.android.library.ui.shop.fragment.grid;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.ui.core.SDIBaseDaggerFragment;

public final class SDIShopSectionGridFragment$$InjectAdapter extends Binding<SDIShopSectionGridFragment> {
  private Binding<SDIRuntimeConfig> mRuntimeConfig;
  private Binding<SDIBaseDaggerFragment> supertype;

  public SDIShopSectionGridFragment$$InjectAdapter() {
    super("uk.co.braratra.android.library.ui.shop.fragment.grid.SDIShopSectionGridFragment", "members/uk.co.braratra.android.library.ui.shop.fragment.grid.SDIShopSectionGridFragment", false, SDIShopSectionGridFragment.class);
  }

  @Override
  public void attach(Linker linker) {
    mRuntimeConfig = (Binding<SDIRuntimeConfig>) linker.requestBinding("uk.co.braratra.android.library.config.SDIRuntimeConfig", SDIShopSectionGridFragment.class, getClass().getClassLoader());
    // The members key plus the trailing false, true mark this binding as not required to have
    // injections and as a library binding. That lets the base class be resolved even if it
    // declares no injected fields.
    supertype = (Binding<SDIBaseDaggerFragment>) linker.requestBinding("members/uk.co.braratra.android.library.ui.core.SDIBaseDaggerFragment", SDIShopSectionGridFragment.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mRuntimeConfig);
    injectMembersBindings.add(supertype);
  }

  @Override
  public SDIShopSectionGridFragment get() {
    SDIShopSectionGridFragment result = new SDIShopSectionGridFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SDIShopSectionGridFragment object) {
    object.mRuntimeConfig = mRuntimeConfig.get();
    // Runs after the subclass field is set. It fills the fields declared in SDIBaseDaggerFragment
    // on the same object.
    supertype.injectMembers(object);
  }

}
