/*
 * Lets a Dagger object graph create and inject SDIShopEditorialListFragment. attach must run
 * first: it asks the linker for the SDIApplicationModel binding and for the base fragment's
 * members binding. get and injectMembers then use them to fill mModel and the inherited injected
 * fields.
 */
package uk.co.braratra.android.library.ui.fragment;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.ui.core.SDIBaseDaggerFragment;

/**
 * The Injector for this Fragment.
 */
public final class SDIShopEditorialListFragment$$InjectAdapter extends Binding<SDIShopEditorialListFragment> {
  private Binding<SDIApplicationModel> mModel;
  private Binding<SDIBaseDaggerFragment> supertype;

  public SDIShopEditorialListFragment$$InjectAdapter() {
    // Registered under both a provide key and a members key, and not as a singleton, so each get
    // call builds a new fragment.
    super("uk.co.braratra.android.library.ui.fragment.SDIShopEditorialListFragment", "members/uk.co.braratra.android.library.ui.fragment.SDIShopEditorialListFragment", false, SDIShopEditorialListFragment.class);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    mModel = (Binding<SDIApplicationModel>) linker.requestBinding("uk.co.braratra.android.library.SDIApplicationModel", SDIShopEditorialListFragment.class, getClass().getClassLoader());
    // The trailing flags let linking succeed even when the base class declares no injected fields
    // of its own.
    supertype = (Binding<SDIBaseDaggerFragment>) linker.requestBinding("members/uk.co.braratra.android.library.ui.core.SDIBaseDaggerFragment", SDIShopEditorialListFragment.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both go in the members set because they serve field injection only; no constructor arguments
    // are injected.
    injectMembersBindings.add(mModel);
    injectMembersBindings.add(supertype);
  }

  @Override
  public SDIShopEditorialListFragment get() {
    SDIShopEditorialListFragment result = new SDIShopEditorialListFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SDIShopEditorialListFragment object) {
    object.mModel = mModel.get();
    // Runs after this class's own field is set, filling the fields the base fragment declares.
    supertype.injectMembers(object);
  }

}
