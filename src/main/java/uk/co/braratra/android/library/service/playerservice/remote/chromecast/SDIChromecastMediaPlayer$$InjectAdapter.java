package uk.co.braratra.android.library.service.playerservice.remote.chromecast;

import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.service.playerservice.remote.SDISingleRemoteMediaPlayer;

/**
 * A binding for members of {@link SDIChromecastMediaPlayer}. Note that this
 * implementation does not perform member injection on inherited members: it only
 * handles members directly declared on {@code SDIChromecastMediaPlayer}.
 */
public final class SDIChromecastMediaPlayer$$InjectAdapter extends Binding<SDIChromecastMediaPlayer> {

  private Binding<VideoCastManager> mVideoCastManager;
  private Binding<SDIRuntimeConfig> mRuntimeConfig;
  private Binding<SDIDbHelper> mDbHelper;
  private Binding<SDISingleRemoteMediaPlayer> supertype;

  public SDIChromecastMediaPlayer$$InjectAdapter() {
    // The key has a "members/" prefix, so this binding only injects fields into an existing
    // instance and never constructs one.
    super(null, "members/uk.co.braratra.android.library.service.playerservice.remote.chromecast.SDIChromecastMediaPlayer", false, SDIChromecastMediaPlayer.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependencies. This method is called once
   * at initialization time.
   *
   * @param linker the linker used to obtain the bindings that this method
   *        depends on.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    mVideoCastManager = (Binding<VideoCastManager>) linker.requestBinding("com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager", SDIChromecastMediaPlayer.class, getClass().getClassLoader());
    mRuntimeConfig = (Binding<SDIRuntimeConfig>) linker.requestBinding("uk.co.braratra.android.library.config.SDIRuntimeConfig", SDIChromecastMediaPlayer.class, getClass().getClassLoader());
    mDbHelper = (Binding<SDIDbHelper>) linker.requestBinding("uk.co.braratra.android.library.eo.SDIDbHelper", SDIChromecastMediaPlayer.class, getClass().getClassLoader());
    // The superclass's own injected fields are handled by its members binding, requested here as a
    // library binding that need not exist.
    supertype = (Binding<SDISingleRemoteMediaPlayer>) linker.requestBinding("members/uk.co.braratra.android.library.service.playerservice.remote.SDISingleRemoteMediaPlayer", SDIChromecastMediaPlayer.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mVideoCastManager);
    injectMembersBindings.add(mRuntimeConfig);
    injectMembersBindings.add(mDbHelper);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(SDIChromecastMediaPlayer object) {
    object.mVideoCastManager = mVideoCastManager.get();
    object.mRuntimeConfig = mRuntimeConfig.get();
    object.mDbHelper = mDbHelper.get();
    // Own fields are set first, then the superclass binding fills in inherited members.
    supertype.injectMembers(object);
  }

}
