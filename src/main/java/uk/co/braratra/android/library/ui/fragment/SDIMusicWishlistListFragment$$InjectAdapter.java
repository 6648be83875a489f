/*
 * Lets Dagger build and fill an SDIMusicWishlistListFragment. attach looks up bindings for the
 * three injected fields and for the parent fragment's members. getDependencies reports all four as
 * member-injection dependencies. get creates a fragment with its no-argument constructor and then
 * injects it. attach must run before get or injectMembers, because both read the binding fields
 * that attach sets.
 */
package uk.co.braratra.android.library.ui.fragment;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.ui.core.SDIToolbarActionModeBaseFragment;

public final class SDIMusicWishlistListFragment$$InjectAdapter extends Binding<SDIMusicWishlistListFragment> {
  private Binding<SDIApplicationModel> mModel;
  private Binding<SDIDbHelper> mDbHelper;
  private Binding<SDIRuntimeConfig> mRuntimeConfig;
  private Binding<SDIToolbarActionModeBaseFragment> supertype;

  public SDIMusicWishlistListFragment$$InjectAdapter() {
    // The first key is used to provide the fragment, the "members/" key to inject an existing one,
    // and false marks the binding as not a singleton.
    super("uk.co.braratra.android.library.ui.fragment.SDIMusicWishlistListFragment", "members/uk.co.braratra.android.library.ui.fragment.SDIMusicWishlistListFragment", false, SDIMusicWishlistListFragment.class);
  }

  @Override
  public void attach(Linker linker) {
    mModel = (Binding<SDIApplicationModel>) linker.requestBinding("uk.co.braratra.android.library.SDIApplicationModel", SDIMusicWishlistListFragment.class, getClass().getClassLoader());
    mDbHelper = (Binding<SDIDbHelper>) linker.requestBinding("uk.co.braratra.android.library.eo.SDIDbHelper", SDIMusicWishlistListFragment.class, getClass().getClassLoader());
    mRuntimeConfig = (Binding<SDIRuntimeConfig>) linker.requestBinding("uk.co.braratra.android.library.config.SDIRuntimeConfig", SDIMusicWishlistListFragment.class, getClass().getClassLoader());
    // Asks for the parent class's members binding, so fields declared in
    // SDIToolbarActionModeBaseFragment are injected too.
    supertype = (Binding<SDIToolbarActionModeBaseFragment>) linker.requestBinding("members/uk.co.braratra.android.library.ui.core.SDIToolbarActionModeBaseFragment", SDIMusicWishlistListFragment.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All four are member-injection dependencies, and none is needed just to construct the
    // fragment, so getBindings stays empty.
    injectMembersBindings.add(mModel);
    injectMembersBindings.add(mDbHelper);
    injectMembersBindings.add(mRuntimeConfig);
    injectMembersBindings.add(supertype);
  }

  @Override
  public SDIMusicWishlistListFragment get() {
    SDIMusicWishlistListFragment result = new SDIMusicWishlistListFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SDIMusicWishlistListFragment object) {
    object.mModel = mModel.get();
    object.mDbHelper = mDbHelper.get();
    object.mRuntimeConfig = mRuntimeConfig.get();
    // This class's own three fields are set first, then the parent's fields through its members
    // binding.
    supertype.injectMembers(object);
  }
}
