/*
 * Injects the fields of SDIUpdateLoggedInUserIdJob through Dagger's linker. attach requests
 * bindings for the server login job launcher, the application model and the members of its
 * superclass, and getDependencies reports all three so the graph can link them before use.
 * injectMembers then sets mServerLoginJobLauncher and mApplicationModel on the job and finally
 * hands it to the superclass binding. attach must complete before injectMembers, because until
 * then the binding fields are null.
 */
package uk.co.braratra.android.library.eo.application.job;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nz.co.braranex.android.job.JDHDaggerJob;

import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.commons.eo.server.login.launcher.SCMServerLoginJobLauncher;

public final class SDIUpdateLoggedInUserIdJob$$InjectAdapter extends Binding<SDIUpdateLoggedInUserIdJob> {
  private Binding<SCMServerLoginJobLauncher> mServerLoginJobLauncher;
  private Binding<SDIApplicationModel> mApplicationModel;
  private Binding<JDHDaggerJob> supertype;

  public SDIUpdateLoggedInUserIdJob$$InjectAdapter() {
    // Declared as a members-only binding: a null provide key means the graph fills fields on an
    // existing job instead of constructing it.
    super(null, "members/uk.co.braratra.android.library.eo.application.job.SDIUpdateLoggedInUserIdJob", false, SDIUpdateLoggedInUserIdJob.class);
  }

  @Override
  public void attach(Linker linker) {
    mServerLoginJobLauncher = (Binding<SCMServerLoginJobLauncher>) linker.requestBinding("uk.co.braratra.commons.eo.server.login.launcher.SCMServerLoginJobLauncher", SDIUpdateLoggedInUserIdJob.class, getClass().getClassLoader());
    mApplicationModel = (Binding<SDIApplicationModel>) linker.requestBinding("uk.co.braratra.android.library.SDIApplicationModel", SDIUpdateLoggedInUserIdJob.class, getClass().getClassLoader());
    // The superclass is requested under its members/ key, so its own injected fields are handled
    // by its binding rather than repeated here.
    supertype = (Binding<JDHDaggerJob>) linker.requestBinding("members/nz.co.braranex.android.job.JDHDaggerJob", SDIUpdateLoggedInUserIdJob.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mServerLoginJobLauncher);
    injectMembersBindings.add(mApplicationModel);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(SDIUpdateLoggedInUserIdJob object) {
    // Both fields are set before the superclass injection, so the job's own dependencies are in
    // place when the superclass binding runs.
    object.mServerLoginJobLauncher = mServerLoginJobLauncher.get();
    object.mApplicationModel = mApplicationModel.get();
    supertype.injectMembers(object);
  }

}
