/*
 * Supplies Dagger with a binding that builds the genre list fragment and fills its four injected
 * fields. attach must run first so the linker resolves each dependency binding by its key.
 * getDependencies then reports those bindings as members-injection dependencies. get and
 * injectMembers read values from them, and finish with the base fragment's own members binding.
 */
package uk.co.braratra.android.library.ui.fragment;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nz.co.meldavia.android.log.JSALogger;

import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.datahub.SDIDataHub;
import uk.co.braratra.android.library.ui.core.SDIBaseDaggerFragment;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;

/**
 * InjectAdapter implementation for {@link SDIShopGenreListFragment} for use with Dagger.
 */
public final class SDIShopGenreListFragment$$InjectAdapter extends Binding<SDIShopGenreListFragment> {
  /**
   * Each of these bindings stays null until attach resolves it through the linker.
   */
  private Binding<SDIApplicationModel> mModel;
  private Binding<SDIAnalyticsUtil.AnalyticsTracker> mAnalyticsTracker;
  private Binding<SDIDataHub> mDataHub;
  private Binding<JSALogger> mLogger;
  /**
   * The base fragment's members binding, which injects the fields declared higher up the class
   * hierarchy.
   */
  private Binding<SDIBaseDaggerFragment> supertype;

  public SDIShopGenreListFragment$$InjectAdapter() {
    // Registers both the plain key and the members/ key for the fragment class, and the false flag
    // marks the binding as not a singleton.
    super("uk.co.braratra.android.library.ui.fragment.SDIShopGenreListFragment", "members/uk.co.braratra.android.library.ui.fragment.SDIShopGenreListFragment", false, SDIShopGenreListFragment.class);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    mModel = (Binding<SDIApplicationModel>) linker.requestBinding("uk.co.braratra.android.library.SDIApplicationModel", SDIShopGenreListFragment.class, getClass().getClassLoader());
    mAnalyticsTracker = (Binding<SDIAnalyticsUtil.AnalyticsTracker>) linker.requestBinding("uk.co.braratra.android.library.util.SDIAnalyticsUtil$AnalyticsTracker", SDIShopGenreListFragment.class, getClass().getClassLoader());
    mDataHub = (Binding<SDIDataHub>) linker.requestBinding("uk.co.braratra.android.library.datahub.SDIDataHub", SDIShopGenreListFragment.class, getClass().getClassLoader());
    mLogger = (Binding<JSALogger>) linker.requestBinding("nz.co.meldavia.android.log.JSALogger", SDIShopGenreListFragment.class, getClass().getClassLoader());
    // The trailing flags ask for the supertype binding without requiring the supertype to declare
    // injections of its own.
    supertype = (Binding<SDIBaseDaggerFragment>) linker.requestBinding("members/uk.co.braratra.android.library.ui.core.SDIBaseDaggerFragment", SDIShopGenreListFragment.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mModel);
    injectMembersBindings.add(mAnalyticsTracker);
    injectMembersBindings.add(mDataHub);
    injectMembersBindings.add(mLogger);
    injectMembersBindings.add(supertype);
  }

  @Override
  public SDIShopGenreListFragment get() {
    // Uses the no-argument constructor, so the fragment is returned only after every field is
    // filled.
    SDIShopGenreListFragment result = new SDIShopGenreListFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SDIShopGenreListFragment object) {
    object.mModel = mModel.get();
    object.mAnalyticsTracker = mAnalyticsTracker.get();
    object.mDataHub = mDataHub.get();
    object.mLogger = mLogger.get();
    // The supertype's fields are injected after this class's own four fields.
    supertype.injectMembers(object);
  }

}
