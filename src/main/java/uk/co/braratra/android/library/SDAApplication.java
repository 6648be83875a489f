/*
 * Release-build application that fixes the debug and testing flags to false, tags debug toast
 * messages with a release prefix, and assembles its dependency modules by adding this build's two
 * modules to the base application's list.
 */
package uk.co.braratra.android.library;

import android.content.Context;

import nz.co.meldavia.android.runnable.JSAShowDebugToastRunnable;
import nz.co.meldavia.android.util.JSAArrayUtil;

/**
 * Application implementation for the release build.
 *
 */
public class SDAApplication extends SDIUiApplication {

    @Override
    public void onCreate() {
        super.onCreate();

        // Runs after the parent setup, so every later debug toast carries "[release] " in front of
        // its text.
        JSAShowDebugToastRunnable.setMessagePrefix("[release] ");
    }

    @Override
    protected Object[] getDaggerModules() {
        return getDaggerModules(this);
    }

    /**
     * Static so that a caller holding only a Context can build the same module array the instance
     * override returns; the base modules are passed first, followed by the build-type and
     * application modules.
     */
    public static Object[] getDaggerModules(final Context context) {
        return JSAArrayUtil.concat(
            SDIUiApplication.getDaggerModules(context),
            new Object[] { new SDABuildTypeModule(context), new SDAApplicationModule(context) },
            Object.class
        );
    }

    @Override
    public boolean isDebug() {
        return false;
    }

    @Override
    public boolean isTesting() {
        return false;
    }

}
