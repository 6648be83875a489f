/*
 * Lets Dagger both create and field-inject SDIShopSectionMerchandisingViewModel. get() builds an
 * instance with the no-argument constructor and hands it to injectMembers. injectMembers sets
 * mDataHub, then defers to the base view model's members binding for the inherited fields.
 */
package uk.co.braratra.android.library.ui.shop.home;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import uk.co.braratra.android.library.datahub.SDIDataHub;

public final class SDIShopSectionMerchandisingViewModel$$InjectAdapter extends Binding<SDIShopSectionMerchandisingViewModel> {
  private Binding<SDIDataHub> mDataHub;
  private Binding<SDIShopSectionBaseViewModel> supertype;

  public SDIShopSectionMerchandisingViewModel$$InjectAdapter() {
    // A provide key is given here, unlike in the abstract base's adapter, so the graph can supply
    // instances through get().
    super("uk.co.braratra.android.library.ui.shop.home.SDIShopSectionMerchandisingViewModel", "members/uk.co.braratra.android.library.ui.shop.home.SDIShopSectionMerchandisingViewModel", false, SDIShopSectionMerchandisingViewModel.class);
  }

  @Override
  public void attach(Linker linker) {
    mDataHub = (Binding<SDIDataHub>) linker.requestBinding("uk.co.braratra.android.library.datahub.SDIDataHub", SDIShopSectionMerchandisingViewModel.class, getClass().getClassLoader());
    supertype = (Binding<SDIShopSectionBaseViewModel>) linker.requestBinding("members/uk.co.braratra.android.library.ui.shop.home.SDIShopSectionBaseViewModel", SDIShopSectionMerchandisingViewModel.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mDataHub);
    // Listing the supertype binding as a dependency makes the graph link the inherited field
    // bindings as well.
    injectMembersBindings.add(supertype);
  }

  @Override
  public SDIShopSectionMerchandisingViewModel get() {
    SDIShopSectionMerchandisingViewModel result = new SDIShopSectionMerchandisingViewModel();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SDIShopSectionMerchandisingViewModel object) {
    object.mDataHub = mDataHub.get();
    // The subclass field is filled before the inherited ones.
    supertype.injectMembers(object);
  }

}
