/*
 * Wires SDIPlayerBarFragment into a Dagger 1 object graph. attach asks the linker for three
 * bindings: the service launcher, the application model and the members adapter of
 * SDIBaseDaggerFragment. getDependencies reports all three as members-injection dependencies. get
 * and injectMembers then fill the fragment's two fields and hand the object to the base-class
 * adapter. attach must run before get or injectMembers, because the binding fields stay null until
 * then.
 */
package uk.co.braratra.android.library.ui.custom;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.service.SDIPlayerServiceLauncher;
import uk.co.braratra.android.library.ui.core.SDIBaseDaggerFragment;

public final class SDIPlayerBarFragment$$InjectAdapter extends Binding<SDIPlayerBarFragment> {
  private Binding<SDIPlayerServiceLauncher> mPlayerServiceLauncher;
  private Binding<SDIApplicationModel> mModel;
  private Binding<SDIBaseDaggerFragment> supertype;

  public SDIPlayerBarFragment$$InjectAdapter() {
    // The first key lets the graph provide the fragment itself and the second lets it inject
    // members; false marks it as not a singleton, so each get call builds a new fragment.
    super("uk.co.braratra.android.library.ui.custom.SDIPlayerBarFragment", "members/uk.co.braratra.android.library.ui.custom.SDIPlayerBarFragment", false, SDIPlayerBarFragment.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    mPlayerServiceLauncher = (Binding<SDIPlayerServiceLauncher>) linker.requestBinding("uk.co.braratra.android.library.service.SDIPlayerServiceLauncher", SDIPlayerBarFragment.class, getClass().getClassLoader());
    mModel = (Binding<SDIApplicationModel>) linker.requestBinding("uk.co.braratra.android.library.SDIApplicationModel", SDIPlayerBarFragment.class, getClass().getClassLoader());
    // The "members/" key asks for the base class's injector rather than a provider, so fields
    // inherited from SDIBaseDaggerFragment get injected too.
    supertype = (Binding<SDIBaseDaggerFragment>) linker.requestBinding("members/uk.co.braratra.android.library.ui.core.SDIBaseDaggerFragment", SDIPlayerBarFragment.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mPlayerServiceLauncher);
    injectMembersBindings.add(mModel);
    injectMembersBindings.add(supertype);
  }

  @Override
  public SDIPlayerBarFragment get() {
    SDIPlayerBarFragment result = new SDIPlayerBarFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SDIPlayerBarFragment object) {
    object.mPlayerServiceLauncher = mPlayerServiceLauncher.get();
    object.mModel = mModel.get();
    // The subclass fields are set first, and the base-class fields are filled afterwards on the
    // same object.
    supertype.injectMembers(object);
  }

}
