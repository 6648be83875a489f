/*
 * Dagger 1 binding adapter that fills the injected fields of SCMSyncUserPlaylistsJob. The key
 * starts with "members/" and the provide key is null, so it only performs members injection and
 * never constructs the job. The Linker calls attach first to resolve the four field bindings and
 * the superclass binding. getDependencies then reports them for graph validation. injectMembers
 * assigns each field and lets the superclass adapter inject inherited members.
 */
package uk.co.braratra.commons.eo.server.playlist;

import com.android.volley.RequestQueue;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nz.co.braranex.android.job.JDHDaggerBackgroundJob;

import uk.co.braratra.commons.eo.server.playlist.launcher.SCMServerPlaylistJobLauncher;
import uk.co.braratra.commons.module.core.SCMServerEndpoints;
import uk.co.braratra.commons.util.SCMServerUtil;

public final class SCMSyncUserPlaylistsJob$$InjectAdapter extends Binding<SCMSyncUserPlaylistsJob>
    implements MembersInjector<SCMSyncUserPlaylistsJob> {
  private Binding<SCMServerEndpoints> mServerEndpoints;
  private Binding<RequestQueue> mRequestQueue;
  private Binding<SCMServerUtil.OauthConsumer> mOauthConsumer;
  private Binding<SCMServerPlaylistJobLauncher> mJobLauncher;
  /**
   * Binding for the superclass's own members, so fields injected on JDHDaggerBackgroundJob are
   * also set.
   */
  private Binding<JDHDaggerBackgroundJob> supertype;

  public SCMSyncUserPlaylistsJob$$InjectAdapter() {
    // False marks the binding as not a singleton. The class argument is recorded as what requires
    // the binding in error messages.
    super(null, "members/uk.co.braratra.commons.eo.server.playlist.SCMSyncUserPlaylistsJob", false, SCMSyncUserPlaylistsJob.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Every field binding is null until this runs, so injectMembers throws NullPointerException if
    // it is called before attach.
    mServerEndpoints = (Binding<SCMServerEndpoints>) linker.requestBinding("uk.co.braratra.commons.module.core.SCMServerEndpoints", SCMSyncUserPlaylistsJob.class, getClass().getClassLoader());
    mRequestQueue = (Binding<RequestQueue>) linker.requestBinding("com.android.volley.RequestQueue", SCMSyncUserPlaylistsJob.class, getClass().getClassLoader());
    mOauthConsumer = (Binding<SCMServerUtil.OauthConsumer>) linker.requestBinding("uk.co.braratra.commons.util.SCMServerUtil$OauthConsumer", SCMSyncUserPlaylistsJob.class, getClass().getClassLoader());
    mJobLauncher = (Binding<SCMServerPlaylistJobLauncher>) linker.requestBinding("uk.co.braratra.commons.eo.server.playlist.launcher.SCMServerPlaylistJobLauncher", SCMSyncUserPlaylistsJob.class, getClass().getClassLoader());
    // The extra false and true arguments ask for the superclass members binding without requiring
    // it to have injectable members, and mark it as a library binding.
    supertype = (Binding<JDHDaggerBackgroundJob>) linker.requestBinding("members/nz.co.braranex.android.job.JDHDaggerBackgroundJob", SCMSyncUserPlaylistsJob.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All five go into the members-injection set because they are only used to inject fields, not
    // to provide the job.
    injectMembersBindings.add(mServerEndpoints);
    injectMembersBindings.add(mRequestQueue);
    injectMembersBindings.add(mOauthConsumer);
    injectMembersBindings.add(mJobLauncher);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(SCMSyncUserPlaylistsJob object) {
    // Each get() asks the bound provider for an instance at injection time.
    object.mServerEndpoints = mServerEndpoints.get();
    object.mRequestQueue = mRequestQueue.get();
    object.mOauthConsumer = mOauthConsumer.get();
    object.mJobLauncher = mJobLauncher.get();
    // Runs last, after this class's own fields, so the superclass is injected through its own
    // adapter.
    supertype.injectMembers(object);
  }
}
