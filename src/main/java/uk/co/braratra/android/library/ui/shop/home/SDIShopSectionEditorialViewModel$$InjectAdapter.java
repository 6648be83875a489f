/*
 * Lets Dagger both create and field-inject SDIShopSectionEditorialViewModel. get() builds an
 * instance with the no-argument constructor and passes it to injectMembers. injectMembers sets
 * mDataHub, then defers to the base view model's members binding for the inherited fields.
 */
package uk.co.braratra.android.library.ui.shop.home;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import uk.co.braratra.android.library.datahub.SDIDataHub;

public final class SDIShopSectionEditorialViewModel$$InjectAdapter extends Binding<SDIShopSectionEditorialViewModel> {
  private Binding<SDIDataHub> mDataHub;
  private Binding<SDIShopSectionBaseViewModel> supertype;

  public SDIShopSectionEditorialViewModel$$InjectAdapter() {
    // Unlike the base adapter, this one gives a provide key, so the graph can hand out instances
    // through get().
    super("uk.co.braratra.android.library.ui.shop.home.SDIShopSectionEditorialViewModel", "members/uk.co.braratra.android.library.ui.shop.home.SDIShopSectionEditorialViewModel", false, SDIShopSectionEditorialViewModel.class);
  }

  @Override
  public void attach(Linker linker) {
    mDataHub = (Binding<SDIDataHub>) linker.requestBinding("uk.co.braratra.android.library.datahub.SDIDataHub", SDIShopSectionEditorialViewModel.class, getClass().getClassLoader());
    supertype = (Binding<SDIShopSectionBaseViewModel>) linker.requestBinding("members/uk.co.braratra.android.library.ui.shop.home.SDIShopSectionBaseViewModel", SDIShopSectionEditorialViewModel.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mDataHub);
    // Listing the supertype binding as a dependency makes the graph link the base class's field
    // bindings as well.
    injectMembersBindings.add(supertype);
  }

  @Override
  public SDIShopSectionEditorialViewModel get() {
    SDIShopSectionEditorialViewModel result = new SDIShopSectionEditorialViewModel();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SDIShopSectionEditorialViewModel object) {
    object.mDataHub = mDataHub.get();
    // The own field is set first, then the inherited ones.
    supertype.injectMembers(object);
  }

}
