/*
 * Wires the injected fields of a SCMAddPlaylistTracksJob through Dagger's runtime linker. attach
 * must run first: it looks up bindings for the server endpoints, request queue, object mapper and
 * OAuth consumer, plus the members binding of the JDHDaggerBackgroundJob superclass.
 * getDependencies reports all five of these bindings as field dependencies. injectMembers then
 * copies each resolved value into the job's package-visible fields and passes the same object to
 * the superclass binding.
 */
package uk.co.braratra.commons.eo.server.playlist;

import com.android.volley.RequestQueue;
import com.fasterxml.jackson.databind.ObjectMapper;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nz.co.braranex.android.job.JDHDaggerBackgroundJob;

import uk.co.braratra.commons.module.core.SCMServerEndpoints;
import uk.co.braratra.commons.util.SCMServerUtil;

/**
 * <p>Dagger injection adapter for job.</p>
 */
public final class SCMAddPlaylistTracksJob$$InjectAdapter extends Binding<SCMAddPlaylistTracksJob> implements MembersInjector<SCMAddPlaylistTracksJob> {

    private Binding<SCMServerEndpoints> mServerEndpoints;
    private Binding<RequestQueue> mRequestQueue;
    private Binding<ObjectMapper> mObjectMapper;
    private Binding<SCMServerUtil.OauthConsumer> mOauthConsumer;
    /**
     * Members binding of the superclass, used so the parent's own injected fields are filled as
     * well.
     */
    private Binding<JDHDaggerBackgroundJob> supertype;

    public SCMAddPlaylistTracksJob$$InjectAdapter() {
        // This binding has no provide key, only a members key, so it can inject an existing job
        // but cannot construct one; it is not a singleton.
        super(null, "members/uk.co.braratra.commons.eo.server.playlist.SCMAddPlaylistTracksJob", false, SCMAddPlaylistTracksJob.class);
    }

    @Override
    public void attach(final Linker linker) {
        mServerEndpoints = (Binding<SCMServerEndpoints>) linker.requestBinding("uk.co.braratra.commons.module.core.SCMServerEndpoints", SCMAddPlaylistTracksJob.class, getClass().getClassLoader());
        mRequestQueue = (Binding<RequestQueue>) linker.requestBinding("com.android.volley.RequestQueue", SCMAddPlaylistTracksJob.class, getClass().getClassLoader());
        mObjectMapper = (Binding<ObjectMapper>) linker.requestBinding("com.fasterxml.jackson.databind.ObjectMapper", SCMAddPlaylistTracksJob.class, getClass().getClassLoader());
        mOauthConsumer = (Binding<SCMServerUtil.OauthConsumer>) linker.requestBinding("uk.co.braratra.commons.util.SCMServerUtil$OauthConsumer", SCMAddPlaylistTracksJob.class, getClass().getClassLoader());
        // With mustHaveInjections false, the superclass does not need any @Inject members of its
        // own for this lookup to succeed.
        supertype = (Binding<JDHDaggerBackgroundJob>) linker.requestBinding("members/nz.co.braranex.android.job.JDHDaggerBackgroundJob", SCMAddPlaylistTracksJob.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(final Set<Binding<?>> injectMembersBindings, final Set<Binding<?>> injectMembersFieldBindings) {
        injectMembersFieldBindings.add(mServerEndpoints);
        injectMembersFieldBindings.add(mRequestQueue);
        injectMembersFieldBindings.add(mObjectMapper);
        injectMembersFieldBindings.add(mOauthConsumer);
        injectMembersFieldBindings.add(supertype);
    }

    @Override
    public void injectMembers(final SCMAddPlaylistTracksJob object) {
        // Each get() here depends on attach having assigned the binding fields first.
        object.mServerEndpoints = mServerEndpoints.get();
        object.mRequestQueue = mRequestQueue.get();
        object.mObjectMapper = mObjectMapper.get();
        object.mOauthConsumer = mOauthConsumer.get();
        // This runs after this class's fields are set, so the superclass binding fills the
        // inherited fields on the same object.
        supertype.injectMembers(object);
    }
}
