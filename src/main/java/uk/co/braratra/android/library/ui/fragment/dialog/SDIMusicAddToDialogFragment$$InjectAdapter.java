package uk.co.braratra.android.library.ui.fragment.dialog;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.service.SDIPlayerServiceLauncher;

public final class SDIMusicAddToDialogFragment$$InjectAdapter extends Binding<SDIMusicAddToDialogFragment> {
  private Binding<SDIApplicationModel> mModel;
  private Binding<SDIPlayerServiceLauncher> mPlayerServiceLauncher;

  public SDIMusicAddToDialogFragment$$InjectAdapter() {
    // Keys are the class name and its "members/" form; false marks the binding as not singleton.
    super("uk.co.braratra.android.library.ui.fragment.dialog.SDIMusicAddToDialogFragment", "members/uk.co.braratra.android.library.ui.fragment.dialog.SDIMusicAddToDialogFragment", false, SDIMusicAddToDialogFragment.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    // Bindings are looked up by fully qualified type name and must exist in the graph at link
    // time.
    mModel = (Binding<SDIApplicationModel>)linker.requestBinding("uk.co.braratra.android.library.SDIApplicationModel", SDIMusicAddToDialogFragment.class, getClass().getClassLoader());
    mPlayerServiceLauncher = (Binding<SDIPlayerServiceLauncher>)linker.requestBinding("uk.co.braratra.android.library.service.SDIPlayerServiceLauncher", SDIMusicAddToDialogFragment.class, getClass().getClassLoader());
  }

  /**
   * Used internally to gather the entire set of Binding objects necessary to
   * create an instance of SDIMusicAddToDialogFragment
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mModel);
    injectMembersBindings.add(mPlayerServiceLauncher);
  }

  /**
   * Returns a fully injected instance of the T type.
   * <p/>
   * As a general rule, this should not be invoked from application code, except
   * in tests.
   *
   * @return a fully injected instance
   */
  @Override
  public SDIMusicAddToDialogFragment get() {
    SDIMusicAddToDialogFragment result = new SDIMusicAddToDialogFragment();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the specified instance of
   * SDIMusicAddToDialogFragment.
   *
   * @param object instance of SDIMusicAddToDialogFragment in which to inject
   * members.
   */
  @Override
  public void injectMembers(SDIMusicAddToDialogFragment object) {
    // Assigns the fields directly, so they must stay non-private.
    object.mModel = mModel.get();
    object.mPlayerServiceLauncher = mPlayerServiceLauncher.get();
  }
}
