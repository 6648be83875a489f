/*
 * Dagger 1 members-injection binding for the key callback's lazy cast-manager field: attach asks
 * the linker for the Lazy binding, getDependencies reports it for graph validation, and
 * injectMembers copies the Lazy into the field, so attach must run before any injection.
 */
package uk.co.braratra.android.library.service.playerservice.remote.chromecast;

import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;

import dagger.Lazy;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code dagger.MembersInjector} for {@link SDIChromecastKeyEventCallback}.
 */
public final class SDIChromecastKeyEventCallback$$InjectAdapter extends Binding<SDIChromecastKeyEventCallback> {
  private Binding<Lazy<VideoCastManager>> mVideoCastManager;

  public SDIChromecastKeyEventCallback$$InjectAdapter() {
    // A null provide key with the "members/" key makes this a members-only binding, and false
    // marks it as not a singleton.
    super(null, "members/uk.co.braratra.android.library.service.playerservice.remote.chromecast.SDIChromecastKeyEventCallback", false, SDIChromecastKeyEventCallback.class);
  }

  @Override public void attach(Linker linker) {
    // The requested key is the Lazy type itself, so the cast manager is only obtained when get()
    // is called.
    mVideoCastManager = (Binding<Lazy<VideoCastManager>>) linker.requestBinding("dagger.Lazy<com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager>", SDIChromecastKeyEventCallback.class, getClass().getClassLoader());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mVideoCastManager);
  }

  @Override public void injectMembers(SDIChromecastKeyEventCallback object) {
    object.mVideoCastManager = mVideoCastManager.get();
  }

}
