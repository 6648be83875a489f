/*
 * Dagger binding that injects the fields of SDIApplicationModel. attach asks the Linker for the
 * analytics-tracker binding and for the members binding of JSAModel. getDependencies reports both
 * as member-injection dependencies, and injectMembers sets the tracker field before handing the
 * object to the supertype binding. attach must run before injectMembers, because until then both
 * bindings are null.
 */
package uk.co.braratra.android.library;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nz.co.meldavia.android.model.JSAModel;

import uk.co.braratra.android.library.util.SDIAnalyticsUtil;

public final class SDIApplicationModel$$InjectAdapter extends Binding<SDIApplicationModel> {
  private Binding<SDIAnalyticsUtil.AnalyticsTracker> mAnalyticsTracker;
  private Binding<JSAModel> supertype;

  public SDIApplicationModel$$InjectAdapter() {
    super(null, "members/uk.co.braratra.android.library.SDIApplicationModel", false, SDIApplicationModel.class);
  }

  @Override
  public void attach(Linker linker) {
    mAnalyticsTracker = (Binding<SDIAnalyticsUtil.AnalyticsTracker>) linker.requestBinding("uk.co.braratra.android.library.util.SDIAnalyticsUtil$AnalyticsTracker", SDIApplicationModel.class, getClass().getClassLoader());
    // The members/ key asks for the parent class's field injection rather than for a way to build
    // a JSAModel instance.
    supertype = (Binding<JSAModel>) linker.requestBinding("members/nz.co.meldavia.android.model.JSAModel", SDIApplicationModel.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mAnalyticsTracker);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(SDIApplicationModel object) {
    object.mAnalyticsTracker = mAnalyticsTracker.get();
    supertype.injectMembers(object);
  }
}
