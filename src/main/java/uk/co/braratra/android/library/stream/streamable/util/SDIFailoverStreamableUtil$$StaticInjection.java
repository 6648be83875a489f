/*
 * Dagger static injection for SDIFailoverStreamableUtil: attach asks the linker for the
 * SDIDatabaseCacheTrackPortal binding, and inject then stores that binding's instance in the
 * class's static field, so attach must run before inject.
 */
package uk.co.braratra.android.library.stream.streamable.util;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

import uk.co.braratra.android.library.eo.database.portal.SDIDatabaseCacheTrackPortal;

public final class SDIFailoverStreamableUtil$$StaticInjection extends StaticInjection {
    
    /**
     * Null until attach runs; inject calls get on it.
     */
    private Binding<SDIDatabaseCacheTrackPortal> sDatabaseCacheTrackPortal;

    @Override
    public void attach(Linker linker) {
        sDatabaseCacheTrackPortal = (Binding<SDIDatabaseCacheTrackPortal>) linker.requestBinding("uk.co.braratra.android.library.eo.database.portal.SDIDatabaseCacheTrackPortal", SDIFailoverStreamableUtil.class, getClass().getClassLoader());
    }

    @Override
    public void inject() {
        SDIFailoverStreamableUtil.sDatabaseCacheTrackPortal = sDatabaseCacheTrackPortal.get();
    }
}
