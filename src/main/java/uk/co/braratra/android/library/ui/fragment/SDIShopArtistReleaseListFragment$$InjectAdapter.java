/*
 * Dagger binding that creates and injects the release-list fragment. attach() must run first: it
 * asks the linker for the runtime-config binding and for the members-only binding of the base
 * fragment. getDependencies() reports both as member-injection dependencies. get() constructs a
 * fragment and injects it, and injectMembers() sets the config field before handing the same
 * object to the base-class binding.
 */
package uk.co.braratra.android.library.ui.fragment;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.ui.core.SDIBaseDaggerFragment;

public final class SDIShopArtistReleaseListFragment$$InjectAdapter extends Binding<SDIShopArtistReleaseListFragment> {
  private Binding<SDIRuntimeConfig> mRuntimeConfig;
  private Binding<SDIBaseDaggerFragment> supertype;

  public SDIShopArtistReleaseListFragment$$InjectAdapter() {
    // The first key provides instances and the "members/" key injects fields only; false marks the
    // binding as not a singleton.
    super("uk.co.braratra.android.library.ui.fragment.SDIShopArtistReleaseListFragment", "members/uk.co.braratra.android.library.ui.fragment.SDIShopArtistReleaseListFragment", false, SDIShopArtistReleaseListFragment.class);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    mRuntimeConfig = (Binding<SDIRuntimeConfig>) linker.requestBinding("uk.co.braratra.android.library.config.SDIRuntimeConfig", SDIShopArtistReleaseListFragment.class, getClass().getClassLoader());
    supertype = (Binding<SDIBaseDaggerFragment>) linker.requestBinding("members/uk.co.braratra.android.library.ui.core.SDIBaseDaggerFragment", SDIShopArtistReleaseListFragment.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mRuntimeConfig);
    injectMembersBindings.add(supertype);
  }

  @Override
  public SDIShopArtistReleaseListFragment get() {
    SDIShopArtistReleaseListFragment result = new SDIShopArtistReleaseListFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SDIShopArtistReleaseListFragment object) {
    object.mRuntimeConfig = mRuntimeConfig.get();
    // Delegating to the supertype binding fills fields declared on the base fragment, which this
    // adapter does not set itself.
    supertype.injectMembers(object);
  }

}
