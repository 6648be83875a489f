/*
 * Dagger members-injection binding for SDIApplicationJobLauncher: attach resolves the application
 * model binding and the superclass's members binding. injectMembers then sets the model field and
 * passes the same object on to the superclass. The launcher's constructor calls the inject utility
 * on itself, so this binding runs on an existing instance and never constructs one.
 */
package uk.co.braratra.android.library.eo.application.launcher;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nz.co.meldavia.android.background.JSABackgroundJobLauncher;

import uk.co.braratra.android.library.SDIApplicationModel;

public final class SDIApplicationJobLauncher$$InjectAdapter extends Binding<SDIApplicationJobLauncher> {
  private Binding<SDIApplicationModel> mApplicationModel;
  private Binding<JSABackgroundJobLauncher> supertype;

  public SDIApplicationJobLauncher$$InjectAdapter() {
    // A null provide key makes this binding inject only; it never creates a launcher.
    super(null, "members/uk.co.braratra.android.library.eo.application.launcher.SDIApplicationJobLauncher", false, SDIApplicationJobLauncher.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    mApplicationModel = (Binding<SDIApplicationModel>) linker.requestBinding("uk.co.braratra.android.library.SDIApplicationModel", SDIApplicationJobLauncher.class, getClass().getClassLoader());
    // The "members/" key with mustHaveInjections false allows a superclass with no injected
    // fields.
    supertype = (Binding<JSABackgroundJobLauncher>) linker.requestBinding("members/nz.co.meldavia.android.background.JSABackgroundJobLauncher", SDIApplicationJobLauncher.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mApplicationModel);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(SDIApplicationJobLauncher object) {
    object.mApplicationModel = mApplicationModel.get();
    // Called after the model field is set, so the superclass fields are filled on the same
    // instance.
    supertype.injectMembers(object);
  }
}
