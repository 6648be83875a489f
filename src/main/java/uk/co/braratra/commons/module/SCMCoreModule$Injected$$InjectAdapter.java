/*
 * Builds and fills SCMCoreModule.Injected for the graph. attach resolves six bindings, one per
 * named set, each wrapped in dagger.Lazy. injectMembers copies those Lazy handles into the
 * holder's fields, so no set is built until someone calls get on its handle. get constructs a new
 * holder and runs the same field injection.
 */
package uk.co.braratra.commons.module;

import com.android.volley.RequestQueue;
import com.fasterxml.jackson.databind.ObjectMapper;

import dagger.Lazy;
import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import nz.co.braranex.android.util.JDHPrioritisedObject;

import org.simpleframework.xml.Serializer;

import uk.co.braratra.commons.eo.server.login.launcher.SCMServerLoginJobLauncher;
import uk.co.braratra.commons.eo.server.playlist.launcher.SCMServerPlaylistJobLauncher;
import uk.co.braratra.commons.module.core.SCMServerEndpoints;

/**
 * A {@code javax.inject.Provider} implementation for {@link SCMCoreModule.Injected}.
 */
public final class SCMCoreModule$Injected$$InjectAdapter extends Binding<SCMCoreModule.Injected>
    implements Provider<SCMCoreModule.Injected>, MembersInjector<SCMCoreModule.Injected> {
  /**
   * Each field holds a binding for a Lazy handle, not for the set, so resolving it in attach does
   * not create the set's elements.
   */
  private Binding<Lazy<Set<JDHPrioritisedObject<RequestQueue>>>> mRequestQueues;
  private Binding<Lazy<Set<JDHPrioritisedObject<SCMServerEndpoints>>>> mServerEndpoints;
  private Binding<Lazy<Set<JDHPrioritisedObject<ObjectMapper>>>> mObjectMapper;
  private Binding<Lazy<Set<JDHPrioritisedObject<Serializer>>>> mSerializer;
  private Binding<Lazy<Set<JDHPrioritisedObject<SCMServerPlaylistJobLauncher>>>> mServerPlaylistJobLauncher;
  private Binding<Lazy<Set<JDHPrioritisedObject<SCMServerLoginJobLauncher>>>> mServerLoginJobLauncher;

  public SCMCoreModule$Injected$$InjectAdapter() {
    // The first two arguments are the provide key and the members key for Injected. False marks
    // the binding as not a singleton, so each get here returns a new holder.
    super("uk.co.braratra.commons.module.SCMCoreModule$Injected", "members/uk.co.braratra.commons.module.SCMCoreModule$Injected", false, SCMCoreModule.Injected.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // The qualifier and Set type inside the Lazy must match the key SetBinding.add used for
    // request_queue exactly, or this requests a different binding. The same holds for the five
    // lines below.
    mRequestQueues = (Binding<Lazy<Set<JDHPrioritisedObject<RequestQueue>>>>) linker.requestBinding("@javax.inject.Named(value=request_queue)/dagger.Lazy<java.util.Set<nz.co.braranex.android.util.JDHPrioritisedObject<com.android.volley.RequestQueue>>>", SCMCoreModule.Injected.class, getClass().getClassLoader());
    mServerEndpoints = (Binding<Lazy<Set<JDHPrioritisedObject<SCMServerEndpoints>>>>) linker.requestBinding("@javax.inject.Named(value=server_endpoints)/dagger.Lazy<java.util.Set<nz.co.braranex.android.util.JDHPrioritisedObject<uk.co.braratra.commons.module.core.SCMServerEndpoints>>>", SCMCoreModule.Injected.class, getClass().getClassLoader());
    mObjectMapper = (Binding<Lazy<Set<JDHPrioritisedObject<ObjectMapper>>>>) linker.requestBinding("@javax.inject.Named(value=object_mapper)/dagger.Lazy<java.util.Set<nz.co.braranex.android.util.JDHPrioritisedObject<com.fasterxml.jackson.databind.ObjectMapper>>>", SCMCoreModule.Injected.class, getClass().getClassLoader());
    mSerializer = (Binding<Lazy<Set<JDHPrioritisedObject<Serializer>>>>) linker.requestBinding("@javax.inject.Named(value=serializer)/dagger.Lazy<java.util.Set<nz.co.braranex.android.util.JDHPrioritisedObject<org.simpleframework.xml.Serializer>>>", SCMCoreModule.Injected.class, getClass().getClassLoader());
    mServerPlaylistJobLauncher = (Binding<Lazy<Set<JDHPrioritisedObject<SCMServerPlaylistJobLauncher>>>>) linker.requestBinding("@javax.inject.Named(value=server_playlist_job_launcher)/dagger.Lazy<java.util.Set<nz.co.braranex.android.util.JDHPrioritisedObject<uk.co.braratra.commons.eo.server.playlist.launcher.SCMServerPlaylistJobLauncher>>>", SCMCoreModule.Injected.class, getClass().getClassLoader());
    mServerLoginJobLauncher = (Binding<Lazy<Set<JDHPrioritisedObject<SCMServerLoginJobLauncher>>>>) linker.requestBinding("@javax.inject.Named(value=server_login_job_launcher)/dagger.Lazy<java.util.Set<nz.co.braranex.android.util.JDHPrioritisedObject<uk.co.braratra.commons.eo.server.login.launcher.SCMServerLoginJobLauncher>>>", SCMCoreModule.Injected.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All six go into injectMembersBindings because they are field dependencies. getBindings stays
    // empty since Injected is built with a no-argument constructor.
    injectMembersBindings.add(mRequestQueues);
    injectMembersBindings.add(mServerEndpoints);
    injectMembersBindings.add(mObjectMapper);
    injectMembersBindings.add(mSerializer);
    injectMembersBindings.add(mServerPlaylistJobLauncher);
    injectMembersBindings.add(mServerLoginJobLauncher);
  }

  @Override
  public SCMCoreModule.Injected get() {
    SCMCoreModule.Injected result = new SCMCoreModule.Injected();
    // Field injection runs before the holder is returned, so a holder from get is fully populated.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SCMCoreModule.Injected object) {
    // Only Lazy handles are assigned here; each set is built on the first get of its handle, which
    // in SCMCoreModule happens inside the matching picker method.
    object.mRequestQueues = mRequestQueues.get();
    object.mServerEndpoints = mServerEndpoints.get();
    object.mObjectMapper = mObjectMapper.get();
    object.mSerializer = mSerializer.get();
    object.mServerPlaylistJobLauncher = mServerPlaylistJobLauncher.get();
    object.mServerLoginJobLauncher = mServerLoginJobLauncher.get();
  }
}
