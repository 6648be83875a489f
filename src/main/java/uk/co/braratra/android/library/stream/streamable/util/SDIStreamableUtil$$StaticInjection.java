/*
 * Dagger static injection that fills SDIStreamableUtil's static storage folder portal field. The
 * linker must call attach first, which resolves the portal binding by its key. Only then may
 * inject run, which copies a portal instance into the static field; calling inject before attach
 * fails on the still-null binding.
 */
package uk.co.braratra.android.library.stream.streamable.util;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

import uk.co.braratra.android.library.eo.database.portal.SDIDatabaseStorageFolderPortal;

/**
 * {@link StaticInjection} for {@link SDIStreamableUtil}.
 */
public final class SDIStreamableUtil$$StaticInjection extends StaticInjection
{

    /**
     * Set by attach and read by inject; it is null until attach has run.
     */
    private Binding<SDIDatabaseStorageFolderPortal> sDatabaseStorageFolderPortal;

    public SDIStreamableUtil$$StaticInjection() {
    }

    @Override public void attach(Linker linker) {
        sDatabaseStorageFolderPortal = (Binding<SDIDatabaseStorageFolderPortal>) linker.requestBinding("uk.co.braratra.android.library.eo.database.portal.SDIDatabaseStorageFolderPortal", SDIStreamableUtil.class, getClass().getClassLoader());
    }

    @Override public void inject() {
        SDIStreamableUtil.sDatabaseStorageFolderPortal = sDatabaseStorageFolderPortal.get();
    }

}
