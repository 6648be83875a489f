/*
 * Wires the runtime config into the playlist cloud track's static field. attach asks the linker
 * for the binding of that type, and inject then copies the binding's value into the static field,
 * so attach has to run before inject.
 */
package uk.co.braratra.android.library.playlist;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

import uk.co.braratra.android.library.config.SDIRuntimeConfig;

public final class SDIPlayableDataPlaylistCloudTrack$$StaticInjection extends StaticInjection {
  private Binding<SDIRuntimeConfig> sRuntimeConfig;

  @Override public void attach(Linker linker) {
    sRuntimeConfig = (Binding<SDIRuntimeConfig>) linker.requestBinding("uk.co.braratra.android.library.config.SDIRuntimeConfig", SDIPlayableDataPlaylistCloudTrack.class, getClass().getClassLoader());
  }

  @Override public void inject() {
    SDIPlayableDataPlaylistCloudTrack.sRuntimeConfig = sRuntimeConfig.get();
  }
}
