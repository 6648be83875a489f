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
 * A {@link dagger.internal.Binding} implementation defined for {@link uk.co.braratra.commons.eo.server.playlist.SCMDeletePlaylistJob}
 */
public final class SCMDeletePlaylistJob$$InjectAdapter extends Binding<SCMDeletePlaylistJob> implements MembersInjector<SCMDeletePlaylistJob> {

  private Binding<SCMServerEndpoints> mServerEndpoints;
  private Binding<RequestQueue> mRequestQueue;
  private Binding<SCMServerUtil.OauthConsumer> mOauthConsumer;
  private Binding<Serializer> mSerializer;
  private Binding<JDHDaggerBackgroundJob> supertype;

  /**
   * Constructor
   */
  public SCMDeletePlaylistJob$$InjectAdapter() {
    // The binding key starts with "members/", so this adapter only injects fields and never
    // constructs the job.
    super(null, "members/uk.co.braratra.commons.eo.server.playlist.SCMDeletePlaylistJob", false, SCMDeletePlaylistJob.class);
  }

  /**
   * Request the bindings for the {@link javax.inject.Inject} annotated fields from the linker
   *
   * @param linker The linker
   */
  @Override
  public void attach(Linker linker) {

    // Each dependency is looked up by its fully qualified name; nested classes use '$', as in
    // SCMServerUtil$OauthConsumer.
    mServerEndpoints = (Binding<SCMServerEndpoints>) linker.requestBinding("uk.co.braratra.commons.module.core.SCMServerEndpoints", SCMDeletePlaylistJob.class, getClass().getClassLoader());
    mRequestQueue = (Binding<RequestQueue>) linker.requestBinding("com.android.volley.RequestQueue", SCMDeletePlaylistJob.class, getClass().getClassLoader());
    mOauthConsumer = (Binding<SCMServerUtil.OauthConsumer>) linker.requestBinding("uk.co.braratra.commons.util.SCMServerUtil$OauthConsumer", SCMDeletePlaylistJob.class, getClass().getClassLoader());
    mSerializer = (Binding<Serializer>) linker.requestBinding("org.simpleframework.xml.Serializer", SCMDeletePlaylistJob.class, getClass().getClassLoader());
    // Also requests the member binding of the superclass, so the fields injected by
    // JDHDaggerBackgroundJob are filled as well.
    supertype = (Binding<JDHDaggerBackgroundJob>) linker.requestBinding("members/nz.co.braranex.android.job.JDHDaggerBackgroundJob", SCMDeletePlaylistJob.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Collect the bindings this adapter depends on
   *
   * @param getBindings The bindings needed to get an instance
   * @param injectMembersBindings The bindings needed to inject the members
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {

    // All bindings are listed as member-injection dependencies; none is needed to build the
    // object, since this adapter never builds one.
    injectMembersBindings.add(mServerEndpoints);
    injectMembersBindings.add(mRequestQueue);
    injectMembersBindings.add(mOauthConsumer);
    injectMembersBindings.add(mSerializer);
    injectMembersBindings.add(supertype);
  }

  /**
   * Inject the previously linked objects into the {@link SCMDeletePlaylistJob} class fields
   *
   * @param object The constructed {@link SCMDeletePlaylistJob} with {@link javax.inject.Inject} annotated fields to be linked
   */
  @Override
  public void injectMembers(SCMDeletePlaylistJob object) {

    // The field order follows the declarations; the superclass fields are injected last.
    object.mServerEndpoints = mServerEndpoints.get();
    object.mRequestQueue = mRequestQueue.get();
    object.mOauthConsumer = mOauthConsumer.get();
    object.mSerializer = mSerializer.get();
    // The superclass injection must stay, or the fields of JDHDaggerBackgroundJob are left unset.
    supertype.injectMembers(object);
  }
}
