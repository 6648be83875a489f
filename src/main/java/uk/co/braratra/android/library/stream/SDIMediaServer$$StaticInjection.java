/*
 * Hooks SDIMediaServer's three static fields into Dagger's object graph. attach asks the Linker
 * for bindings keyed by fully qualified class name, with SDIMediaServer as the requester. inject
 * then copies each binding's value into the matching static field. The linker must run attach
 * before inject is called.
 */
package uk.co.braratra.android.library.stream;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.eo.database.portal.SDIDatabaseCacheTrackPortal;
import uk.co.braratra.android.library.eo.database.portal.SDIDatabaseStorageFolderPortal;

public final class SDIMediaServer$$StaticInjection extends StaticInjection {
  private Binding<SDIDatabaseCacheTrackPortal> sDatabaseCacheTrackPortal;

  private Binding<SDIDatabaseStorageFolderPortal> sDatabaseStorageFolderPortal;

  private Binding<SDIRuntimeConfig> sRuntimeConfig;

  @Override
  public void attach(Linker linker) {
    sDatabaseCacheTrackPortal = (Binding<SDIDatabaseCacheTrackPortal>) linker.requestBinding("uk.co.braratra.android.library.eo.database.portal.SDIDatabaseCacheTrackPortal", SDIMediaServer.class, getClass().getClassLoader());
    sDatabaseStorageFolderPortal = (Binding<SDIDatabaseStorageFolderPortal>) linker.requestBinding("uk.co.braratra.android.library.eo.database.portal.SDIDatabaseStorageFolderPortal", SDIMediaServer.class, getClass().getClassLoader());
    sRuntimeConfig = (Binding<SDIRuntimeConfig>) linker.requestBinding("uk.co.braratra.android.library.config.SDIRuntimeConfig", SDIMediaServer.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    // Until this runs, SDIMediaServer's cache-track resolution finds null portals. The same holds
    // for the catalog caching check, which reads sRuntimeConfig.
    SDIMediaServer.sDatabaseCacheTrackPortal = sDatabaseCacheTrackPortal.get();
    SDIMediaServer.sDatabaseStorageFolderPortal = sDatabaseStorageFolderPortal.get();
    SDIMediaServer.sRuntimeConfig = sRuntimeConfig.get();
  }
}
