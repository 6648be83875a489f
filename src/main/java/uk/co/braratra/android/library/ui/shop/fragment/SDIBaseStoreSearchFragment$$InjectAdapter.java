/*
 * Injects the search fragment's four `@Inject` fields for Dagger and then hands the same object to
 * the superclass's members binding. `attach` must run first: it resolves each dependency's binding
 * from the Linker by key string, and until then the binding fields are null. `getDependencies`
 * reports all five bindings as member-injection dependencies. `injectMembers` then copies each
 * resolved value into the fragment.
 */
package uk.co.braratra.android.library.ui.shop.fragment;

import dagger.internal.Binding;
import dagger.internal.Linker;

import de.greenrobot.event.EventBus;

import java.util.Set;

import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.ui.core.SDIBaseDaggerFragment;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;

public final class SDIBaseStoreSearchFragment$$InjectAdapter extends Binding<SDIBaseStoreSearchFragment> {
  private Binding<SDIApplicationModel> mModel;
  private Binding<SDIAnalyticsUtil.AnalyticsTracker> mTracker;
  private Binding<SDIRuntimeConfig> mRuntimeConfig;
  private Binding<EventBus> mEventBus;
  private Binding<SDIBaseDaggerFragment> supertype;

  public SDIBaseStoreSearchFragment$$InjectAdapter() {
    // The null provide key means the graph cannot construct this fragment; it can only fill the
    // members of an existing instance. The "members/" key marks this as a members binding, and
    // false means it is not a singleton.
    super(null, "members/uk.co.braratra.android.library.ui.shop.fragment.SDIBaseStoreSearchFragment", false, SDIBaseStoreSearchFragment.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    mModel = (Binding<SDIApplicationModel>) linker.requestBinding("uk.co.braratra.android.library.SDIApplicationModel", SDIBaseStoreSearchFragment.class, getClass().getClassLoader());
    mTracker = (Binding<SDIAnalyticsUtil.AnalyticsTracker>) linker.requestBinding("uk.co.braratra.android.library.util.SDIAnalyticsUtil$AnalyticsTracker", SDIBaseStoreSearchFragment.class, getClass().getClassLoader());
    mRuntimeConfig = (Binding<SDIRuntimeConfig>) linker.requestBinding("uk.co.braratra.android.library.config.SDIRuntimeConfig", SDIBaseStoreSearchFragment.class, getClass().getClassLoader());
    mEventBus = (Binding<EventBus>) linker.requestBinding("de.greenrobot.event.EventBus", SDIBaseStoreSearchFragment.class, getClass().getClassLoader());
    // The "members/" prefix asks for the superclass's members-injection binding rather than a
    // provider of an SDIBaseDaggerFragment instance.
    supertype = (Binding<SDIBaseDaggerFragment>) linker.requestBinding("members/uk.co.braratra.android.library.ui.core.SDIBaseDaggerFragment", SDIBaseStoreSearchFragment.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All five go into the members set and none into the get set, since the fragment is never
    // created through the graph.
    injectMembersBindings.add(mModel);
    injectMembersBindings.add(mTracker);
    injectMembersBindings.add(mRuntimeConfig);
    injectMembersBindings.add(mEventBus);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(SDIBaseStoreSearchFragment object) {
    object.mModel = mModel.get();
    object.mTracker = mTracker.get();
    object.mRuntimeConfig = mRuntimeConfig.get();
    object.mEventBus = mEventBus.get();
    // Superclass injection runs after this class's own fields are assigned, on the same object.
    supertype.injectMembers(object);
  }
}
