/*
 * Dagger binding that fills the two injected fields of SDIUpdateCustomDownloadDirectoryJob, then
 * passes the object to the binding for JDHDaggerBackgroundJob's members. attach must run before
 * injectMembers, because it resolves the three bindings that injectMembers reads.
 */
package uk.co.braratra.android.library.eo.application.job;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nz.co.braranex.android.job.JDHDaggerBackgroundJob;

import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.eo.database.portal.SDIDatabaseStorageFolderPortal;

public final class SDIUpdateCustomDownloadDirectoryJob$$InjectAdapter extends Binding<SDIUpdateCustomDownloadDirectoryJob> {
  private Binding<SDIDatabaseStorageFolderPortal> mStorageFolderPortal;
  private Binding<SDIApplicationModel> mApplicationModel;
  private Binding<JDHDaggerBackgroundJob> supertype;

  public SDIUpdateCustomDownloadDirectoryJob$$InjectAdapter() {
    // The binding has no provide key, only a members key, and is not a singleton: it injects
    // fields into an existing job rather than constructing one.
    super(null, "members/uk.co.braratra.android.library.eo.application.job.SDIUpdateCustomDownloadDirectoryJob", false, SDIUpdateCustomDownloadDirectoryJob.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    mStorageFolderPortal = (Binding<SDIDatabaseStorageFolderPortal>) linker.requestBinding("uk.co.braratra.android.library.eo.database.portal.SDIDatabaseStorageFolderPortal", SDIUpdateCustomDownloadDirectoryJob.class, getClass().getClassLoader());
    mApplicationModel = (Binding<SDIApplicationModel>) linker.requestBinding("uk.co.braratra.android.library.SDIApplicationModel", SDIUpdateCustomDownloadDirectoryJob.class, getClass().getClassLoader());
    // Requests members injection for the superclass so that its own injected fields are set too.
    supertype = (Binding<JDHDaggerBackgroundJob>) linker.requestBinding("members/nz.co.braranex.android.job.JDHDaggerBackgroundJob", SDIUpdateCustomDownloadDirectoryJob.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Lists all three bindings as members-injection dependencies so the linker resolves them
    // before they are used.
    injectMembersBindings.add(mStorageFolderPortal);
    injectMembersBindings.add(mApplicationModel);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(SDIUpdateCustomDownloadDirectoryJob object) {
    // Each get() supplies the instance from its binding, and the superclass fields are filled
    // last.
    object.mStorageFolderPortal = mStorageFolderPortal.get();
    object.mApplicationModel = mApplicationModel.get();
    supertype.injectMembers(object);
  }
}
