package uk.co.braratra.commons.module.core;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A reflection-free map of the bindings used to inject members of instances of {@link uk.co.braratra.commons.module.core.SCMServerEndpointsImpl}.
 *
 * This class is generated and should not be modified.
 */
public final class SCMServerEndpointsImpl$$InjectAdapter
    extends Binding<SCMServerEndpointsImpl> implements MembersInjector<SCMServerEndpointsImpl> {
  /**
   * Resolved lazily in attach; null until the linker has run.
   */
  private Binding<SCMServerConfig> mServerConfig;

  public SCMServerEndpointsImpl$$InjectAdapter() {
    // The members/ key prefix marks a members-only binding; a null provide key means this adapter
    // cannot construct the class.
    super(null, "members/uk.co.braratra.commons.module.core.SCMServerEndpointsImpl", false, SCMServerEndpointsImpl.class);
  }

  // Request the bindings used by the members. These will be linked by the runtime.
  @Override public void attach(Linker linker) {
    // The requested key must equal the provided key for SCMServerConfig, or linking fails.
    mServerConfig = (Binding<SCMServerConfig>) linker.requestBinding("uk.co.braratra.commons.module.core.SCMServerConfig", SCMServerEndpointsImpl.class, getClass().getClassLoader());
  }

  // Report the bindings needed to inject members.
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mServerConfig);
  }

  // Inject the members of the given object using the bindings linked above.
  @Override public void injectMembers(SCMServerEndpointsImpl object) {
    // Writes the field directly, which needs it to be non-private and in the same package.
    object.mServerConfig = mServerConfig.get();
  }
}
