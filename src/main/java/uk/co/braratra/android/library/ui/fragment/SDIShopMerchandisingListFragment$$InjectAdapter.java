/*
 * Dagger binding that both creates and field-injects the merchandising list fragment. attach()
 * must run first, because it asks the Linker for the two bindings used later, and those stay null
 * until then. get() builds a new fragment and injectMembers() fills an existing one. Both paths go
 * through injectFragment(), which sets the data hub field and then hands the object to the
 * superclass's member injection.
 */
package uk.co.braratra.android.library.ui.fragment;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import javax.inject.Provider;

import uk.co.braratra.android.library.datahub.SDIDataHub;
import uk.co.braratra.android.library.ui.core.SDIBaseFragment;

public final class SDIShopMerchandisingListFragment$$InjectAdapter extends Binding<SDIShopMerchandisingListFragment> implements Provider<SDIShopMerchandisingListFragment>, MembersInjector<SDIShopMerchandisingListFragment> {
  private Binding<SDIDataHub> dataHubBinding;
  private Binding<SDIBaseFragment> baseFragmentBinding;

  @Override
  public SDIShopMerchandisingListFragment get() {
    return createFragment();
  }

  @Override
  public void injectMembers(SDIShopMerchandisingListFragment fragment) {
    injectFragment(fragment);
  }

  public SDIShopMerchandisingListFragment$$InjectAdapter() {
    // Registers under the plain key and the members/ key, not as a singleton, so each get() builds
    // a new instance.
    super("uk.co.braratra.android.library.ui.fragment.SDIShopMerchandisingListFragment", "members/uk.co.braratra.android.library.ui.fragment.SDIShopMerchandisingListFragment", false, SDIShopMerchandisingListFragment.class);
  }

  @Override
  public void attach(Linker linker) {
    dataHubBinding = (Binding<SDIDataHub>) linker.requestBinding("uk.co.braratra.android.library.datahub.SDIDataHub", SDIShopMerchandisingListFragment.class, getClass().getClassLoader());
    // The members/ key requests SDIBaseFragment's field-injection binding rather than a provider
    // of it.
    baseFragmentBinding = (Binding<SDIBaseFragment>) linker.requestBinding("members/uk.co.braratra.android.library.ui.core.SDIBaseFragment", SDIShopMerchandisingListFragment.class, getClass().getClassLoader(), false, true);
  }

  public SDIShopMerchandisingListFragment createFragment() {
    SDIShopMerchandisingListFragment result = new SDIShopMerchandisingListFragment();
    injectFragment(result);
    return result;
  }

  public void injectFragment(SDIShopMerchandisingListFragment object) {
    object.mDataHub = dataHubBinding.get();
    // This call runs after mDataHub is set, so superclass fields are filled after this class's own
    // field.
    baseFragmentBinding.injectMembers(object);
  }
}
