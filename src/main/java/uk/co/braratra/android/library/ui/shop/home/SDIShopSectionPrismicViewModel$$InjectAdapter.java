/*
 * Lets Dagger both create and field-inject SDIShopSectionPrismicViewModel. get() constructs the
 * view model and passes it to injectMembers. injectMembers sets mDataHub, then defers to the base
 * view model's members binding for the inherited fields.
 */
package uk.co.braratra.android.library.ui.shop.home;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import uk.co.braratra.android.library.datahub.SDIDataHub;

public final class SDIShopSectionPrismicViewModel$$InjectAdapter extends Binding<SDIShopSectionPrismicViewModel> {
  private Binding<SDIDataHub> mDataHub;
  private Binding<SDIShopSectionBaseViewModel> supertype;

  public SDIShopSectionPrismicViewModel$$InjectAdapter() {
    // Because a provide key is given, unlike in the abstract base's adapter, the graph can create
    // instances through get().
    super("uk.co.braratra.android.library.ui.shop.home.SDIShopSectionPrismicViewModel", "members/uk.co.braratra.android.library.ui.shop.home.SDIShopSectionPrismicViewModel", false, SDIShopSectionPrismicViewModel.class);
  }

  @Override
  public void attach(Linker linker) {
    mDataHub = (Binding<SDIDataHub>) linker.requestBinding("uk.co.braratra.android.library.datahub.SDIDataHub", SDIShopSectionPrismicViewModel.class, getClass().getClassLoader());
    supertype = (Binding<SDIShopSectionBaseViewModel>) linker.requestBinding("members/uk.co.braratra.android.library.ui.shop.home.SDIShopSectionBaseViewModel", SDIShopSectionPrismicViewModel.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mDataHub);
    // The supertype binding is listed as a dependency so that the inherited field bindings get
    // linked too.
    injectMembersBindings.add(supertype);
  }

  @Override
  public SDIShopSectionPrismicViewModel get() {
    SDIShopSectionPrismicViewModel result = new SDIShopSectionPrismicViewModel();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SDIShopSectionPrismicViewModel object) {
    object.mDataHub = mDataHub.get();
    // The subclass field is set first, then the inherited ones.
    supertype.injectMembers(object);
  }

}
