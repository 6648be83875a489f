/*
 * Builds SDIShopGenreReleaseListFragment instances and fills their injected members through
 * dependency-injection bindings. attach must run first: it looks up the bindings for
 * SDIRuntimeConfig and for the members of SDIBaseDaggerListFragment. Until then both fields are
 * null and get or injectMembers would fail. getDependencies reports both lookups as
 * members-injection dependencies. get creates a fragment with the no-argument constructor and
 * passes it to injectMembers, which sets the config field and then runs the supertype's injection.
 */
package uk.co.braratra.android.library.ui.fragment;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.ui.core.SDIBaseDaggerListFragment;

public final class SDIShopGenreReleaseListFragment$$InjectAdapter extends Binding<SDIShopGenreReleaseListFragment> {
  private Binding<SDIRuntimeConfig> mRuntimeConfig;
  private Binding<SDIBaseDaggerListFragment> supertype;

  public SDIShopGenreReleaseListFragment$$InjectAdapter() {
    // The first key provides the fragment and the "members/" key injects into an existing one;
    // false marks the binding as not a singleton.
    super("uk.co.braratra.android.library.ui.fragment.SDIShopGenreReleaseListFragment", "members/uk.co.braratra.android.library.ui.fragment.SDIShopGenreReleaseListFragment", false, SDIShopGenreReleaseListFragment.class);
  }

  @Override
  public void attach(Linker linker) {
    mRuntimeConfig = (Binding<SDIRuntimeConfig>) linker.requestBinding("uk.co.braratra.android.library.config.SDIRuntimeConfig", SDIShopGenreReleaseListFragment.class, getClass().getClassLoader());
    // Requesting the "members/" key gets a binding that injects the base class's fields into an
    // object, not one that constructs a base-class instance.
    supertype = (Binding<SDIBaseDaggerListFragment>) linker.requestBinding("members/uk.co.braratra.android.library.ui.core.SDIBaseDaggerListFragment", SDIShopGenreReleaseListFragment.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mRuntimeConfig);
    injectMembersBindings.add(supertype);
  }

  @Override
  public SDIShopGenreReleaseListFragment get() {
    SDIShopGenreReleaseListFragment result = new SDIShopGenreReleaseListFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SDIShopGenreReleaseListFragment object) {
    object.mRuntimeConfig = mRuntimeConfig.get();
    // The subclass field is set first and then the superclass members are injected into the same
    // object.
    supertype.injectMembers(object);
  }

}
