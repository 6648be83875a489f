/*
 * Tells Dagger's linker how to build a SDIShopArtistDetailsListFragment and fill its injected
 * fields. attach resolves bindings for the application model, the runtime config and the base
 * fragment's members. getDependencies reports all three as members-injection dependencies, and
 * get() constructs the fragment before handing it to injectMembers.
 */
package uk.co.braratra.android.library.ui.fragment;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.ui.core.SDIBaseDaggerFragment;

/**
 * A {@link dagger.internal.Binding} which creates instances of
 * {@link SDIShopArtistDetailsListFragment} and injects their members.
 */
public final class SDIShopArtistDetailsListFragment$$InjectAdapter extends Binding<SDIShopArtistDetailsListFragment> {
  private Binding<SDIApplicationModel> mModel;
  private Binding<SDIRuntimeConfig> mRuntimeConfig;
  private Binding<SDIBaseDaggerFragment> supertype;

  public SDIShopArtistDetailsListFragment$$InjectAdapter() {
    // The first key provides the fragment itself and the "members/" key serves members injection
    // only. The false flag marks the binding as not a singleton.
    super("uk.co.braratra.android.library.ui.fragment.SDIShopArtistDetailsListFragment", "members/uk.co.braratra.android.library.ui.fragment.SDIShopArtistDetailsListFragment", false, SDIShopArtistDetailsListFragment.class);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    mModel = (Binding<SDIApplicationModel>) linker.requestBinding("uk.co.braratra.android.library.SDIApplicationModel", SDIShopArtistDetailsListFragment.class, getClass().getClassLoader());
    mRuntimeConfig = (Binding<SDIRuntimeConfig>) linker.requestBinding("uk.co.braratra.android.library.config.SDIRuntimeConfig", SDIShopArtistDetailsListFragment.class, getClass().getClassLoader());
    // The "members/" key asks for the base fragment's field injection rather than a provider, so
    // base class fields are filled in the same pass.
    supertype = (Binding<SDIBaseDaggerFragment>) linker.requestBinding("members/uk.co.braratra.android.library.ui.core.SDIBaseDaggerFragment", SDIShopArtistDetailsListFragment.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Nothing goes into getBindings because the fragment is built with its no-argument
    // constructor.
    injectMembersBindings.add(mModel);
    injectMembersBindings.add(mRuntimeConfig);
    injectMembersBindings.add(supertype);
  }

  @Override
  public SDIShopArtistDetailsListFragment get() {
    SDIShopArtistDetailsListFragment result = new SDIShopArtistDetailsListFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SDIShopArtistDetailsListFragment object) {
    // Fields are assigned directly, so they must stay visible to this package.
    object.mModel = mModel.get();
    object.mRuntimeConfig = mRuntimeConfig.get();
    // Base class fields are injected after this class's own.
    supertype.injectMembers(object);
  }

}
