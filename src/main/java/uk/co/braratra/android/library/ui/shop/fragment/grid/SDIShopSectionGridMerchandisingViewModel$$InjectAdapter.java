/*
 * Dagger 1 binding that creates and fills an SDIShopSectionGridMerchandisingViewModel. attach
 * looks up the SDIDataHub binding by key, and getDependencies reports it for members injection.
 * get builds a fresh instance and injectMembers sets its mDataHub. attach must run before get or
 * injectMembers, because mDataHub is null until it does.
 */
package uk.co.braratra.android.library.ui.shop.fragment.grid;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import uk.co.braratra.android.library.datahub.SDIDataHub;

public final class SDIShopSectionGridMerchandisingViewModel$$InjectAdapter extends Binding<SDIShopSectionGridMerchandisingViewModel> {
  private Binding<SDIDataHub> mDataHub;

  public SDIShopSectionGridMerchandisingViewModel$$InjectAdapter() {
    // The provide key is the class name and the members key adds "members/". false means not a
    // singleton, so each get call returns a new object.
    super("uk.co.braratra.android.library.ui.shop.fragment.grid.SDIShopSectionGridMerchandisingViewModel", "members/uk.co.braratra.android.library.ui.shop.fragment.grid.SDIShopSectionGridMerchandisingViewModel", false, SDIShopSectionGridMerchandisingViewModel.class);
  }

  @Override
  public void attach(Linker linker) {
    mDataHub = (Binding<SDIDataHub>) linker.requestBinding("uk.co.braratra.android.library.datahub.SDIDataHub", SDIShopSectionGridMerchandisingViewModel.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mDataHub);
  }

  @Override
  public SDIShopSectionGridMerchandisingViewModel get() {
    // The constructor already injects through the application object graph. injectMembers then
    // sets mDataHub from this binding as well.
    SDIShopSectionGridMerchandisingViewModel result = new SDIShopSectionGridMerchandisingViewModel();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SDIShopSectionGridMerchandisingViewModel object) {
    object.mDataHub = mDataHub.get();
  }

}
