/*
 * Dagger members-injection binding that fills the four injected fields of SDISyncPlaylistsJob on
 * an existing instance and then hands the same object to its superclass's binding. The linker must
 * call attach before injectMembers, because attach is what resolves each field binding by its key
 * string. getDependencies reports those bindings so the graph can check and link them. No instance
 * is constructed here; the job is created elsewhere and only injected.
 */
package uk.co.braratra.android.library.eo.application.job.playlist;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.eo.application.launcher.SDIApplicationJobLauncher;
import uk.co.braratra.android.library.eo.portal.SDIPlaylistPortal;
import uk.co.braratra.commons.eo.server.playlist.SCMSyncUserPlaylistsJob;

public final class SDISyncPlaylistsJob$$InjectAdapter extends Binding<SDISyncPlaylistsJob> {
  private Binding<SDIDbHelper> mDbHelper;
  private Binding<SDIPlaylistPortal> mPlaylistPortal;
  private Binding<SDIApplicationModel> mApplicationModel;
  private Binding<SDIApplicationJobLauncher> mApplicationJobLauncher;
  private Binding<SCMSyncUserPlaylistsJob> supertype;

  public SDISyncPlaylistsJob$$InjectAdapter() {
    // A null provide key and a "members/" key make this a members-only binding, so it can inject
    // into an object but never create one; false means it is not a singleton.
    super(null, "members/uk.co.braratra.android.library.eo.application.job.playlist.SDISyncPlaylistsJob", false, SDISyncPlaylistsJob.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    mDbHelper = (Binding<SDIDbHelper>) linker.requestBinding("uk.co.braratra.android.library.eo.SDIDbHelper", SDISyncPlaylistsJob.class, getClass().getClassLoader());
    mPlaylistPortal = (Binding<SDIPlaylistPortal>) linker.requestBinding("uk.co.braratra.android.library.eo.portal.SDIPlaylistPortal", SDISyncPlaylistsJob.class, getClass().getClassLoader());
    mApplicationModel = (Binding<SDIApplicationModel>) linker.requestBinding("uk.co.braratra.android.library.SDIApplicationModel", SDISyncPlaylistsJob.class, getClass().getClassLoader());
    mApplicationJobLauncher = (Binding<SDIApplicationJobLauncher>) linker.requestBinding("uk.co.braratra.android.library.eo.application.launcher.SDIApplicationJobLauncher", SDISyncPlaylistsJob.class, getClass().getClassLoader());
    // The "members/" key asks for the superclass's injector rather than a provider of it; with
    // mustHaveInjections false, the superclass is allowed to have no injected fields.
    supertype = (Binding<SCMSyncUserPlaylistsJob>) linker.requestBinding("members/uk.co.braratra.commons.eo.server.playlist.SCMSyncUserPlaylistsJob", SDISyncPlaylistsJob.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every dependency goes into the members set, because all of them are field injections and
    // none is a constructor argument.
    injectMembersBindings.add(mDbHelper);
    injectMembersBindings.add(mPlaylistPortal);
    injectMembersBindings.add(mApplicationModel);
    injectMembersBindings.add(mApplicationJobLauncher);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(SDISyncPlaylistsJob object) {
    object.mDbHelper = mDbHelper.get();
    object.mPlaylistPortal = mPlaylistPortal.get();
    object.mApplicationModel = mApplicationModel.get();
    object.mApplicationJobLauncher = mApplicationJobLauncher.get();
    // Runs after the subclass fields are set, so the superclass's own injected fields are filled
    // on the same object.
    supertype.injectMembers(object);
  }
}
