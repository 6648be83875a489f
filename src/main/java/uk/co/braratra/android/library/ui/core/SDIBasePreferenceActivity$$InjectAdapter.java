/*
 * Injects the activity's model field for the dependency injection library, then hands the same
 * object to the parent class's members binding. attach must run before injectMembers, because it
 * fills the two bindings that injectMembers reads.
 */
package uk.co.braratra.android.library.ui.core;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nz.co.braranex.android.compat.ui.JDHDaggerAppCompatActivity;

import uk.co.braratra.android.library.SDIApplicationModel;

/**
 * {@link dagger.MembersInjector} implementation for {@link uk.co.braratra.android.library.ui.core.SDIBasePreferenceActivity}.
 * This injector injects {@code @Inject} fields and invokes the superclass
 * injector.
 */
public final class SDIBasePreferenceActivity$$InjectAdapter extends Binding<SDIBasePreferenceActivity> {
  private Binding<SDIApplicationModel> mModel;
  private Binding<JDHDaggerAppCompatActivity> supertype;

  public SDIBasePreferenceActivity$$InjectAdapter() {
    // The key has the "members/" prefix, so this binding only injects fields of an existing
    // instance, and the false argument marks it as not a singleton.
    super(null, "members/uk.co.braratra.android.library.ui.core.SDIBasePreferenceActivity", false, SDIBasePreferenceActivity.class);
  }

  @Override public void attach(Linker linker) {
    mModel = (Binding<SDIApplicationModel>) linker.requestBinding("uk.co.braratra.android.library.SDIApplicationModel", SDIBasePreferenceActivity.class, getClass().getClassLoader());
    supertype = (Binding<JDHDaggerAppCompatActivity>) linker.requestBinding("members/nz.co.braranex.android.compat.ui.JDHDaggerAppCompatActivity", SDIBasePreferenceActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mModel);
    injectMembersBindings.add(supertype);
  }

  /**
   * The field is set first and the parent binding runs afterwards, so one call fills both levels
   * of the class.
   */
  @Override public void injectMembers(SDIBasePreferenceActivity object) {
    object.mModel = mModel.get();
    supertype.injectMembers(object);
  }
}
