/*
 * Dagger binding that fills the two @Inject fields of SDICacheStorageFolderStatesJob and then
 * passes the same object to the binding of its superclass. attach must run before getDependencies
 * and injectMembers, because it resolves the three bindings those methods read. Each dependency is
 * looked up through the linker by its key string.
 */
package uk.co.braratra.android.library.eo.model.job;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nz.co.meldavia.android.background.JSABackgroundJob;

import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.eo.database.portal.SDIDatabaseStorageFolderPortal;

public final class SDICacheStorageFolderStatesJob$$InjectAdapter extends Binding<SDICacheStorageFolderStatesJob> {

  private Binding<SDIDatabaseStorageFolderPortal> mStorageFolderPortal;
  private Binding<SDIApplicationModel> mApplicationModel;
  private Binding<JSABackgroundJob.SimpleBackgroundJob> supertype;

  public SDICacheStorageFolderStatesJob$$InjectAdapter() {
    // A null provider key together with the members/ key makes this a members-only binding: it
    // injects into instances created elsewhere and is not a singleton.
    super(null, "members/uk.co.braratra.android.library.eo.model.job.SDICacheStorageFolderStatesJob", false, SDICacheStorageFolderStatesJob.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    mStorageFolderPortal = (Binding<SDIDatabaseStorageFolderPortal>)linker.requestBinding("uk.co.braratra.android.library.eo.database.portal.SDIDatabaseStorageFolderPortal", SDICacheStorageFolderStatesJob.class, getClass().getClassLoader());
    mApplicationModel = (Binding<SDIApplicationModel>)linker.requestBinding("uk.co.braratra.android.library.SDIApplicationModel", SDICacheStorageFolderStatesJob.class, getClass().getClassLoader());
    // The superclass is requested by its members/ key, so its own injected fields are handled by
    // that binding rather than here.
    supertype = (Binding<JSABackgroundJob.SimpleBackgroundJob>)linker.requestBinding("members/nz.co.meldavia.android.background.JSABackgroundJob$SimpleBackgroundJob", SDICacheStorageFolderStatesJob.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mStorageFolderPortal);
    injectMembersBindings.add(mApplicationModel);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(SDICacheStorageFolderStatesJob object) {
    object.mStorageFolderPortal = mStorageFolderPortal.get();
    object.mApplicationModel = mApplicationModel.get();
    // Superclass members are injected after this class's two fields have been assigned.
    supertype.injectMembers(object);
  }

}
