/*
 * Injects three fields into an already-built SDIMediaRouterCallback for Dagger v1: a
 * VideoCastManager, an SDIPlayerServiceLauncher and an SDIRuntimeConfig. The linker calls attach
 * first, which looks up each field's binding by key. getDependencies then reports those bindings,
 * and injectMembers copies their values into the target's fields. Calling injectMembers before
 * attach would throw a NullPointerException on the unset bindings.
 */
package uk.co.braratra.android.library.service.playerservice.remote;

import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.service.SDIPlayerServiceLauncher;

/**
 * A class representing the compile-time generated Dagger v1 annotations.
 */
public final class SDIMediaRouterCallback$$InjectAdapter extends Binding<uk.co.braratra.android.library.service.playerservice.remote.SDIMediaRouterCallback> {
  private Binding<com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager> mVideoCastManager;
  private Binding<uk.co.braratra.android.library.service.SDIPlayerServiceLauncher> mPlayerServiceLauncher;
  private Binding<uk.co.braratra.android.library.config.SDIRuntimeConfig> mRuntimeConfig;

  public SDIMediaRouterCallback$$InjectAdapter() {
    // The provide key is null, so this binding is registered only under the "members/" key. It can
    // inject fields into an existing instance but cannot construct one.
    super(null, "members/uk.co.braratra.android.library.service.playerservice.remote.SDIMediaRouterCallback", NOT_SINGLETON, uk.co.braratra.android.library.service.playerservice.remote.SDIMediaRouterCallback.class);
  }

  /**
   * Used internally to link bindings/providers together at run time according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")

  public void attach(Linker linker) {
    // Each key is a fully qualified class name. The callback class is passed as the type that
    // requires the binding.
    mVideoCastManager = (Binding<com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager>) linker.requestBinding("com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager", uk.co.braratra.android.library.service.playerservice.remote.SDIMediaRouterCallback.class, getClass().getClassLoader());
    mPlayerServiceLauncher = (Binding<uk.co.braratra.android.library.service.SDIPlayerServiceLauncher>) linker.requestBinding("uk.co.braratra.android.library.service.SDIPlayerServiceLauncher", uk.co.braratra.android.library.service.playerservice.remote.SDIMediaRouterCallback.class, getClass().getClassLoader());
    mRuntimeConfig = (Binding<uk.co.braratra.android.library.config.SDIRuntimeConfig>) linker.requestBinding("uk.co.braratra.android.library.config.SDIRuntimeConfig", uk.co.braratra.android.library.service.playerservice.remote.SDIMediaRouterCallback.class, getClass().getClassLoader());
  }

  /**
   * Used internally to collect dependencies for the provider method(s)/constructor.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three bindings go into the members-injection set and none into getBindings, because they
    // fill fields rather than constructor arguments.
    injectMembersBindings.add(mVideoCastManager);
    injectMembersBindings.add(mPlayerServiceLauncher);
    injectMembersBindings.add(mRuntimeConfig);
  }

  @Override
  public void injectMembers(uk.co.braratra.android.library.service.playerservice.remote.SDIMediaRouterCallback object) {
    // Each get() reads the binding that attach linked. With NOT_SINGLETON, whether a call returns
    // a shared instance depends on that binding.
    object.mVideoCastManager = mVideoCastManager.get();
    object.mPlayerServiceLauncher = mPlayerServiceLauncher.get();
    object.mRuntimeConfig = mRuntimeConfig.get();
  }

}
