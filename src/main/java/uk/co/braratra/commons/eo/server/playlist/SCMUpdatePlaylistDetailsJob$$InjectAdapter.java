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

/** Auto-generated, do not edit. */
public final class SCMUpdatePlaylistDetailsJob$$InjectAdapter extends Binding<SCMUpdatePlaylistDetailsJob> implements MembersInjector<SCMUpdatePlaylistDetailsJob> {
    private Binding<SCMServerEndpoints> mServerEndpoints;
    private Binding<RequestQueue> mRequestQueue;
    private Binding<ObjectMapper> mObjectMapper;
    private Binding<Serializer> mSerializer;
    private Binding<SCMServerUtil.OauthConsumer> mOauthConsumer;
    private Binding<JDHDaggerBackgroundJob> superBinding;

    public SCMUpdatePlaylistDetailsJob$$InjectAdapter() {
        super(null, "members/uk.co.braratra.commons.eo.server.playlist.SCMUpdatePlaylistDetailsJob", false, SCMUpdatePlaylistDetailsJob.class);
    }
    
    @Override
    public void attach(Linker linker) {
      mServerEndpoints = (Binding<SCMServerEndpoints>) linker.requestBinding("uk.co.braratra.commons.module.core.SCMServerEndpoints", SCMUpdatePlaylistDetailsJob.class, getClass().getClassLoader());
      mRequestQueue = (Binding<RequestQueue>) linker.requestBinding("com.android.volley.RequestQueue", SCMUpdatePlaylistDetailsJob.class, getClass().getClassLoader());
      mObjectMapper = (Binding<ObjectMapper>) linker.requestBinding("com.fasterxml.jackson.databind.ObjectMapper", SCMUpdatePlaylistDetailsJob.class, getClass().getClassLoader());
      mSerializer = (Binding<Serializer>) linker.requestBinding("org.simpleframework.xml.Serializer", SCMUpdatePlaylistDetailsJob.class, getClass().getClassLoader());
      mOauthConsumer = (Binding<SCMServerUtil.OauthConsumer>) linker.requestBinding("uk.co.braratra.commons.util.SCMServerUtil$OauthConsumer", SCMUpdatePlaylistDetailsJob.class, getClass().getClassLoader());
      superBinding = (Binding<JDHDaggerBackgroundJob>) linker.requestBinding("members/nz.co.braranex.android.job.JDHDaggerBackgroundJob", SCMUpdatePlaylistDetailsJob.class, getClass().getClassLoader(), false, true);
    }
    
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      injectMembersBindings.add(mServerEndpoints);
      injectMembersBindings.add(mRequestQueue);
      injectMembersBindings.add(mObjectMapper);
      injectMembersBindings.add(mSerializer);
      injectMembersBindings.add(mOauthConsumer);
      injectMembersBindings.add(superBinding);
    }
    
    @Override
    public void injectMembers(SCMUpdatePlaylistDetailsJob object) {
      object.mServerEndpoints = mServerEndpoints.get();
      object.mRequestQueue = mRequestQueue.get();
      object.mObjectMapper = mObjectMapper.get();
      object.mSerializer = mSerializer.get();
      object.mOauthConsumer = mOauthConsumer.get();
      superBinding.injectMembers(object);
    }
}
