package uk.co.braratra.commons.eo.server.playlist;

import com.android.volley.RequestQueue;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nz.co.braranex.android.job.JDHDaggerBackgroundJob;

import org.simpleframework.xml.Serializer;

import uk.co.braratra.commons.module.core.SCMServerEndpoints;
import uk.co.braratra.commons.util.SCMServerUtil;

/**
 * A {@link dagger.internal.Binding} implementation defined for {@link uk.co.braratra.commons.eo.server.playlist.SCMDeletePlaylistTrackJob}
 */
public final class SCMDeletePlaylistTrackJob$$InjectAdapter extends Binding<SCMDeletePlaylistTrackJob> implements MembersInjector<SCMDeletePlaylistTrackJob> {

  private Binding<SCMServerEndpoints> mServerEndpoints;
  private Binding<RequestQueue> mRequestQueue;
  private Binding<SCMServerUtil.OauthConsumer> mOauthConsumer;
  private Binding<Serializer> mSerializer;
  private Binding<JDHDaggerBackgroundJob> supertype;

  /**
   * Constructor
   */
  public SCMDeletePlaylistTrackJob$$InjectAdapter() {
    // This is a members-only binding key, so the adapter injects fields into an existing job and
    // never creates one.
    super(null, "members/uk.co.braratra.commons.eo.server.playlist.SCMDeletePlaylistTrackJob", false, SCMDeletePlaylistTrackJob.class);
  }

  /**
   * Request the bindings for the {@link javax.inject.Inject} annotated fields from the linker
   *
   * @param linker The linker
   */
  @Override
  public void attach(Linker linker) {

    // Dependencies are looked up by fully qualified name; a nested class is written with '$', as
    // in SCMServerUtil$OauthConsumer.
    mServerEndpoints = (Binding<SCMServerEndpoints>) linker.requestBinding("uk.co.braratra.commons.module.core.SCMServerEndpoints", SCMDeletePlaylistTrackJob.class, getClass().getClassLoader());
    mRequestQueue = (Binding<RequestQueue>) linker.requestBinding("com.android.volley.RequestQueue", SCMDeletePlaylistTrackJob.class, getClass().getClassLoader());
    mOauthConsumer = (Binding<SCMServerUtil.OauthConsumer>) linker.requestBinding("uk.co.braratra.commons.util.SCMServerUtil$OauthConsumer", SCMDeletePlaylistTrackJob.class, getClass().getClassLoader());
    mSerializer = (Binding<Serializer>) linker.requestBinding("org.simpleframework.xml.Serializer", SCMDeletePlaylistTrackJob.class, getClass().getClassLoader());
    // The superclass member binding is requested so that the fields of JDHDaggerBackgroundJob are
    // injected too.
    supertype = (Binding<JDHDaggerBackgroundJob>) linker.requestBinding("members/nz.co.braranex.android.job.JDHDaggerBackgroundJob", SCMDeletePlaylistTrackJob.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Collect the bindings this adapter depends on
   *
   * @param getBindings The bindings needed to get an instance
   * @param injectMembersBindings The bindings needed to inject the members
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {

    // Every binding here is needed only for member injection, because this adapter does not
    // construct instances.
    injectMembersBindings.add(mServerEndpoints);
    injectMembersBindings.add(mRequestQueue);
    injectMembersBindings.add(mOauthConsumer);
    injectMembersBindings.add(mSerializer);
    injectMembersBindings.add(supertype);
  }

  /**
   * Inject the previously linked objects into the {@link SCMDeletePlaylistTrackJob} class fields
   *
   * @param object The constructed {@link SCMDeletePlaylistTrackJob} with {@link javax.inject.Inject} annotated fields to be linked
   */
  @Override
  public void injectMembers(SCMDeletePlaylistTrackJob object) {

    // This job's own fields are set first and the superclass fields after them.
    object.mServerEndpoints = mServerEndpoints.get();
    object.mRequestQueue = mRequestQueue.get();
    object.mOauthConsumer = mOauthConsumer.get();
    object.mSerializer = mSerializer.get();
    // Without this call the fields declared in JDHDaggerBackgroundJob would stay unset.
    supertype.injectMembers(object);
  }
}
