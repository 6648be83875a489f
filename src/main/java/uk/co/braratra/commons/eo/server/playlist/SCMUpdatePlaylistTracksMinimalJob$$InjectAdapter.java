/*
 * Sets the four injected fields of the minimal playlist-update job from Dagger bindings, then
 * passes the same instance to the parent job class's members binding. attach looks up each
 * dependency by key through the Linker, and getDependencies reports those bindings to the graph.
 * injectMembers reads each binding's current value into the job's package-private fields. attach
 * has to run before injectMembers, because every binding field is null until it does.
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

/**
 * Members injector binding for {@link uk.co.braratra.commons.eo.server.playlist.SCMUpdatePlaylistTracksMinimalJob}.
 */
public final class SCMUpdatePlaylistTracksMinimalJob$$InjectAdapter extends Binding<SCMUpdatePlaylistTracksMinimalJob> implements MembersInjector<SCMUpdatePlaylistTracksMinimalJob> {

    private Binding<SCMServerPlaylistJobLauncher> mPlaylistJobLauncher;
    private Binding<SCMServerEndpoints> mServerEndpoints;
    private Binding<RequestQueue> mRequestQueue;
    private Binding<SCMServerUtil.OauthConsumer> mOauthConsumer;
    private Binding<JDHDaggerBackgroundJob> supertype;

    public SCMUpdatePlaylistTracksMinimalJob$$InjectAdapter() {
        // Dagger 1's Binding constructor takes a null provide key because this class only injects
        // members into existing instances, a members key, false for not a singleton, and the class
        // that needs it.
        super(null, "members/uk.co.braratra.commons.eo.server.playlist.SCMUpdatePlaylistTracksMinimalJob", false, uk.co.braratra.commons.eo.server.playlist.SCMUpdatePlaylistTracksMinimalJob.class);
    }

    @Override
    public void attach(Linker linker) {
        // Keys are fully qualified class names, and a nested class uses its binary name with a
        // dollar sign, as in the OauthConsumer key below.
        mPlaylistJobLauncher = (Binding<SCMServerPlaylistJobLauncher>) linker.requestBinding("uk.co.braratra.commons.eo.server.playlist.launcher.SCMServerPlaylistJobLauncher", uk.co.braratra.commons.eo.server.playlist.SCMUpdatePlaylistTracksMinimalJob.class, getClass().getClassLoader());
        mServerEndpoints = (Binding<SCMServerEndpoints>) linker.requestBinding("uk.co.braratra.commons.module.core.SCMServerEndpoints", uk.co.braratra.commons.eo.server.playlist.SCMUpdatePlaylistTracksMinimalJob.class, getClass().getClassLoader());
        mRequestQueue = (Binding<RequestQueue>) linker.requestBinding("com.android.volley.RequestQueue", uk.co.braratra.commons.eo.server.playlist.SCMUpdatePlaylistTracksMinimalJob.class, getClass().getClassLoader());
        mOauthConsumer = (Binding<SCMServerUtil.OauthConsumer>) linker.requestBinding("uk.co.braratra.commons.util.SCMServerUtil$OauthConsumer", uk.co.braratra.commons.eo.server.playlist.SCMUpdatePlaylistTracksMinimalJob.class, getClass().getClassLoader());
        // The members prefix asks for the parent class's members injector rather than an instance
        // of it, and the two flags are passed as false and true.
        supertype = (Binding<JDHDaggerBackgroundJob>) linker.requestBinding("members/nz.co.braranex.android.job.JDHDaggerBackgroundJob", uk.co.braratra.commons.eo.server.playlist.SCMUpdatePlaylistTracksMinimalJob.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All five bindings go in the members set and getBindings stays empty, because the job is
        // not built through this binding, only filled in.
        injectMembersBindings.add(mPlaylistJobLauncher);
        injectMembersBindings.add(mServerEndpoints);
        injectMembersBindings.add(mRequestQueue);
        injectMembersBindings.add(mOauthConsumer);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(SCMUpdatePlaylistTracksMinimalJob members) {
        // The job's own fields are assigned first, and the parent's members are injected last
        // through the supertype binding.
        members.mPlaylistJobLauncher = mPlaylistJobLauncher.get();
        members.mServerEndpoints = mServerEndpoints.get();
        members.mRequestQueue = mRequestQueue.get();
        members.mOauthConsumer = mOauthConsumer.get();
        supertype.injectMembers(members);
    }
}
