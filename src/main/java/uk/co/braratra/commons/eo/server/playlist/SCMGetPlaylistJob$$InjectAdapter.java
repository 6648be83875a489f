/*
 * Supplies the injected fields of a playlist job. attach asks the linker for one binding per
 * injected field, plus the members binding of the base job class. getDependencies reports all six
 * bindings so the graph can link and check them. injectMembers then copies each binding's value
 * into the job's package-private fields. attach must run first, because every binding field stays
 * null until the linker fills it.
 */
package uk.co.braratra.commons.eo.server.playlist;

import com.android.volley.RequestQueue;
import com.fasterxml.jackson.databind.ObjectMapper;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nz.co.braranex.android.job.JDHDaggerBackgroundJob;

import org.simpleframework.xml.Serializer;

import uk.co.braratra.commons.module.core.SCMServerEndpoints;
import uk.co.braratra.commons.util.SCMServerUtil;

/**
 * Injects the ivars of instances of SCMGetPlaylistJob.
 */
public final class SCMGetPlaylistJob$$InjectAdapter extends Binding<SCMGetPlaylistJob> implements MembersInjector<SCMGetPlaylistJob> {

    private Binding<SCMServerEndpoints> mServerEndpoints;
    private Binding<RequestQueue> mRequestQueue;
    private Binding<ObjectMapper> mObjectMapper;
    private Binding<SCMServerUtil.OauthConsumer> mOauthConsumer;
    private Binding<Serializer> mSerializer;
    private Binding<JDHDaggerBackgroundJob> supertype;

    public SCMGetPlaylistJob$$InjectAdapter() {
        // With a null provide key and only a members key, this binding can inject fields into an
        // existing job but cannot create one, and false turns off singleton caching.
        super(null, "members/uk.co.braratra.commons.eo.server.playlist.SCMGetPlaylistJob", false, SCMGetPlaylistJob.class);
    }

    @Override
    public void attach(final Linker linker) {
        mServerEndpoints = (Binding<SCMServerEndpoints>) linker.requestBinding("uk.co.braratra.commons.module.core.SCMServerEndpoints", SCMGetPlaylistJob.class, getClass().getClassLoader());
        mRequestQueue = (Binding<RequestQueue>) linker.requestBinding("com.android.volley.RequestQueue", SCMGetPlaylistJob.class, getClass().getClassLoader());
        mObjectMapper = (Binding<ObjectMapper>) linker.requestBinding("com.fasterxml.jackson.databind.ObjectMapper", SCMGetPlaylistJob.class, getClass().getClassLoader());
        mOauthConsumer = (Binding<SCMServerUtil.OauthConsumer>) linker.requestBinding("uk.co.braratra.commons.util.SCMServerUtil$OauthConsumer", SCMGetPlaylistJob.class, getClass().getClassLoader());
        mSerializer = (Binding<Serializer>) linker.requestBinding("org.simpleframework.xml.Serializer", SCMGetPlaylistJob.class, getClass().getClassLoader());
        // The two extra flags relax the lookup for the base class: it need not declare injectable
        // members, and it is treated as a library binding.
        supertype = (Binding<JDHDaggerBackgroundJob>) linker.requestBinding("members/nz.co.braranex.android.job.JDHDaggerBackgroundJob", SCMGetPlaylistJob.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(final Set<Binding<?>> getBindings, final Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(mServerEndpoints);
        injectMembersBindings.add(mRequestQueue);
        injectMembersBindings.add(mObjectMapper);
        injectMembersBindings.add(mOauthConsumer);
        injectMembersBindings.add(mSerializer);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(final SCMGetPlaylistJob object) {
        object.mServerEndpoints = mServerEndpoints.get();
        object.mRequestQueue = mRequestQueue.get();
        object.mObjectMapper = mObjectMapper.get();
        object.mOauthConsumer = mOauthConsumer.get();
        object.mSerializer = mSerializer.get();
        // The subclass fields are set first, then the base job injects its own fields through its
        // members binding.
        supertype.injectMembers(object);
    }

}
