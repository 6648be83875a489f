/*
 * Injects the four dependencies of a SCMSyncRemoteUserPlaylistsJob into an existing instance
 * rather than constructing one. attach asks the Linker for a binding for each field and for the
 * superclass's members binding. getDependencies reports all five as members-injection
 * dependencies. injectMembers copies each binding's value into the job's package-visible fields
 * and then lets the superclass binding fill the inherited fields. attach must run before
 * injectMembers, because every binding field stays null until then.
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

public final class SCMSyncRemoteUserPlaylistsJob$$InjectAdapter extends Binding<SCMSyncRemoteUserPlaylistsJob> implements MembersInjector<SCMSyncRemoteUserPlaylistsJob> {

    private Binding<SCMServerEndpoints> mServerEndpoints;
    private Binding<RequestQueue> mRequestQueue;
    private Binding<SCMServerUtil.OauthConsumer> mOauthConsumer;
    private Binding<SCMServerPlaylistJobLauncher> mJobLauncher;
    private Binding<JDHDaggerBackgroundJob> supertype;

    public SCMSyncRemoteUserPlaylistsJob$$InjectAdapter() {
        // The null provide key and the "members/" key make this binding inject fields only, with
        // false marking it as non-singleton.
        super(null, "members/uk.co.braratra.commons.eo.server.playlist.SCMSyncRemoteUserPlaylistsJob", false, SCMSyncRemoteUserPlaylistsJob.class);
    }

    @Override
    public void attach(final Linker linker) {
        mServerEndpoints = (Binding<SCMServerEndpoints>) linker.requestBinding("uk.co.braratra.commons.module.core.SCMServerEndpoints", SCMSyncRemoteUserPlaylistsJob.class, SCMSyncRemoteUserPlaylistsJob$$InjectAdapter.class.getClassLoader());
        mRequestQueue = (Binding<RequestQueue>) linker.requestBinding("com.android.volley.RequestQueue", SCMSyncRemoteUserPlaylistsJob.class, SCMSyncRemoteUserPlaylistsJob$$InjectAdapter.class.getClassLoader());
        mOauthConsumer = (Binding<SCMServerUtil.OauthConsumer>) linker.requestBinding("uk.co.braratra.commons.util.SCMServerUtil$OauthConsumer", SCMSyncRemoteUserPlaylistsJob.class, SCMSyncRemoteUserPlaylistsJob$$InjectAdapter.class.getClassLoader());
        mJobLauncher = (Binding<SCMServerPlaylistJobLauncher>) linker.requestBinding("uk.co.braratra.commons.eo.server.playlist.launcher.SCMServerPlaylistJobLauncher", SCMSyncRemoteUserPlaylistsJob.class, SCMSyncRemoteUserPlaylistsJob$$InjectAdapter.class.getClassLoader());
        // The superclass binding is keyed with "members/" so it fills the fields of this same
        // object instead of creating another.
        supertype = (Binding<JDHDaggerBackgroundJob>) linker.requestBinding("members/nz.co.braranex.android.job.JDHDaggerBackgroundJob", SCMSyncRemoteUserPlaylistsJob.class, SCMSyncRemoteUserPlaylistsJob$$InjectAdapter.class.getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(final Set<Binding<?>> getBindings, final Set<Binding<?>> injectMembersBindings) {
        // All five go into the members-injection set and none into getBindings, since the job is
        // never constructed through this binding.
        injectMembersBindings.add(mServerEndpoints);
        injectMembersBindings.add(mRequestQueue);
        injectMembersBindings.add(mOauthConsumer);
        injectMembersBindings.add(mJobLauncher);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(final SCMSyncRemoteUserPlaylistsJob object) {
        object.mServerEndpoints = mServerEndpoints.get();
        object.mRequestQueue = mRequestQueue.get();
        object.mOauthConsumer = mOauthConsumer.get();
        object.mJobLauncher = mJobLauncher.get();
        // Inherited fields are filled last, after this class's own four fields.
        supertype.injectMembers(object);
    }

}
