/*
 * Fills the six injected collaborator fields of a SDIBaseMusicSearchFragment and then hands the
 * same object to the binding for its parent fragment class. attach looks up one binding per
 * dependency through the Linker by its string key. getDependencies reports all seven as
 * members-injection dependencies so the graph can check them. injectMembers copies each binding's
 * current value into the fragment's package-visible fields. attach must run before getDependencies
 * or injectMembers, because the binding fields stay null until it does.
 */
package uk.co.braratra.android.library.ui.music.fragment;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.download.SDIDownloadQueue;
import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.state.SDIDeviceState;
import uk.co.braratra.android.library.ui.core.SDIActionModeRecyclerBaseFragment;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;

/**
 * {@link Binding} for {@link uk.co.braratra.android.library.ui.music.fragment.SDIBaseMusicSearchFragment}.
 */
public final class SDIBaseMusicSearchFragment$$InjectAdapter extends Binding<SDIBaseMusicSearchFragment> {
  private Binding<SDIApplicationModel> mModel;
  private Binding<SDIDownloadQueue> mDownloadQueue;
  private Binding<SDIAnalyticsUtil.AnalyticsTracker> mTracker;
  private Binding<SDIRuntimeConfig> mRuntimeConfig;
  private Binding<SDIDbHelper> mDbHelper;
  private Binding<SDIDeviceState> mDeviceState;
  private Binding<SDIActionModeRecyclerBaseFragment> supertype;

  public SDIBaseMusicSearchFragment$$InjectAdapter() {
    // The provide key is null, so this binding can only inject fields into an existing fragment
    // and never constructs one. The "members/" key names it as a field injector, false marks it
    // non-singleton, and the class is recorded as the requester.
    super(null, "members/uk.co.braratra.android.library.ui.music.fragment.SDIBaseMusicSearchFragment", false, SDIBaseMusicSearchFragment.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    mModel = (Binding<SDIApplicationModel>) linker.requestBinding("uk.co.braratra.android.library.SDIApplicationModel", SDIBaseMusicSearchFragment.class, getClass().getClassLoader());
    mDownloadQueue = (Binding<SDIDownloadQueue>) linker.requestBinding("uk.co.braratra.android.library.download.SDIDownloadQueue", SDIBaseMusicSearchFragment.class, getClass().getClassLoader());
    mTracker = (Binding<SDIAnalyticsUtil.AnalyticsTracker>) linker.requestBinding("uk.co.braratra.android.library.util.SDIAnalyticsUtil$AnalyticsTracker", SDIBaseMusicSearchFragment.class, getClass().getClassLoader());
    mRuntimeConfig = (Binding<SDIRuntimeConfig>) linker.requestBinding("uk.co.braratra.android.library.config.SDIRuntimeConfig", SDIBaseMusicSearchFragment.class, getClass().getClassLoader());
    mDbHelper = (Binding<SDIDbHelper>) linker.requestBinding("uk.co.braratra.android.library.eo.SDIDbHelper", SDIBaseMusicSearchFragment.class, getClass().getClassLoader());
    mDeviceState = (Binding<SDIDeviceState>) linker.requestBinding("uk.co.braratra.android.library.state.SDIDeviceState", SDIBaseMusicSearchFragment.class, getClass().getClassLoader());
    // The "members/" prefix resolves to the parent class's field injector rather than a provider
    // of that type, so the parent's own @Inject fields get filled as well.
    supertype = (Binding<SDIActionModeRecyclerBaseFragment>) linker.requestBinding("members/uk.co.braratra.android.library.ui.core.SDIActionModeRecyclerBaseFragment", SDIBaseMusicSearchFragment.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every dependency goes into the members-injection set and none into the get set, because all
    // seven are only used while injecting fields and never to construct an instance.
    injectMembersBindings.add(mModel);
    injectMembersBindings.add(mDownloadQueue);
    injectMembersBindings.add(mTracker);
    injectMembersBindings.add(mRuntimeConfig);
    injectMembersBindings.add(mDbHelper);
    injectMembersBindings.add(mDeviceState);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(SDIBaseMusicSearchFragment object) {
    // Each get() may create or reuse an instance, depending on how that dependency is bound in the
    // graph.
    object.mModel = mModel.get();
    object.mDownloadQueue = mDownloadQueue.get();
    object.mTracker = mTracker.get();
    object.mRuntimeConfig = mRuntimeConfig.get();
    object.mDbHelper = mDbHelper.get();
    object.mDeviceState = mDeviceState.get();
    // The parent's fields are injected last, after this class's six fields are set.
    supertype.injectMembers(object);
  }
}
