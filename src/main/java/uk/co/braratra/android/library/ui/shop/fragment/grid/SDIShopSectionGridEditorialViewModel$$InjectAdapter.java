/*
 * Dagger 1 binding that creates and fills an SDIShopSectionGridEditorialViewModel. attach looks up
 * the SDIDataHub binding by its key, and getDependencies reports it as a members-injection
 * dependency. get builds an instance and injectMembers assigns its mDataHub. attach has to run
 * before get or injectMembers, because mDataHub is null until it does.
 */
package uk.co.braratra.android.library.ui.shop.fragment.grid;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import uk.co.braratra.android.library.datahub.SDIDataHub;

public final class SDIShopSectionGridEditorialViewModel$$InjectAdapter extends Binding<SDIShopSectionGridEditorialViewModel> {
  private Binding<SDIDataHub> mDataHub;

  public SDIShopSectionGridEditorialViewModel$$InjectAdapter() {
    // Passes the provide key (the class name), the members key (the same name with "members/" in
    // front) and false for singleton, so every get call builds a new instance.
    super("uk.co.braratra.android.library.ui.shop.fragment.grid.SDIShopSectionGridEditorialViewModel", "members/uk.co.braratra.android.library.ui.shop.fragment.grid.SDIShopSectionGridEditorialViewModel", false, SDIShopSectionGridEditorialViewModel.class);
  }

  @Override
  public void attach(Linker linker) {
    mDataHub = (Binding<SDIDataHub>) linker.requestBinding("uk.co.braratra.android.library.datahub.SDIDataHub", SDIShopSectionGridEditorialViewModel.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mDataHub);
  }

  @Override
  public SDIShopSectionGridEditorialViewModel get() {
    // The view model's constructor already asks the application object graph to inject it.
    // injectMembers then assigns mDataHub again from this binding.
    SDIShopSectionGridEditorialViewModel result = new SDIShopSectionGridEditorialViewModel();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SDIShopSectionGridEditorialViewModel object) {
    object.mDataHub = mDataHub.get();
  }

}
