/*
 * Hands SDIRemoteMediaModule's three provider methods to the object graph. getBindings registers
 * one adapter per method under the key of its return type. Each adapter that needs
 * SDIRuntimeConfig requests it in attach, reports it in getDependencies, and in get calls the
 * module method with its value. The static arrays repeat the module annotation: the five injected
 * classes as members keys, and no static injections or included modules.
 */
package uk.co.braratra.android.library.dagger;

import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;

import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;

import dagger.internal.Binding;
import dagger.internal.BindingsGroup;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import java.util.Set;

import uk.co.braratra.android.library.config.SDIRuntimeConfig;

/**
 * Module adapter that contributes the bindings provided by {@link SDIRemoteMediaModule}.
 *
 * @see SDIRemoteMediaModule
 */
public final class SDIRemoteMediaModule$$ModuleAdapter extends ModuleAdapter<SDIRemoteMediaModule> {
    /**
     * Each entry is "members/" plus a fully qualified class name, in the same order as the injects
     * list on SDIRemoteMediaModule.
     */
    private static final String[] INJECTS = { "members/uk.co.braratra.android.library.SDIApplication", "members/uk.co.braratra.android.library.service.playerservice.remote.chromecast.SDIChromecastMediaPlayer", "members/uk.co.braratra.android.library.service.playerservice.remote.chromecast.SDIChromecastKeyEventCallback", "members/uk.co.braratra.android.library.service.playerservice.remote.SDIMediaRouterCallback", "members/uk.co.braratra.android.library.service.playerservice.remote.ffmpeg.SDIVLCMediaPlayer" };
    private static final Class<?>[] STATIC_INJECTIONS = { };
    private static final Class<?>[] INCLUDES = { };

    public SDIRemoteMediaModule$$ModuleAdapter() {
        // complete false lets these bindings depend on SDIRuntimeConfig, which no binding here
        // provides. library true means a binding the graph never uses is not reported as an error.
        super(SDIRemoteMediaModule.class, INJECTS, STATIC_INJECTIONS, false /*overrides*/, INCLUDES, false /*complete*/, true /*library*/);
    }

    @Override public void getBindings(BindingsGroup map, SDIRemoteMediaModule  module) {
        // The keys are unqualified type names, with nested classes written with a dollar sign as
        // in MediaRouter$Callback. They must match the keys requested by the classes that inject
        // these types.
        map.contributeProvidesBinding("com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager", new ProvideVideoCastManagerProvidesAdapter(module));
        map.contributeProvidesBinding("android.support.v7.media.MediaRouteSelector", new ProvideMediaRouteSelectorProvidesAdapter(module));
        map.contributeProvidesBinding("android.support.v7.media.MediaRouter$Callback", new ProvideMediaRouterCallbackProvidesAdapter(module));
    }

    /**
     * A {@code Binding<VideoCastManager>} backed by {@link SDIRemoteMediaModule#provideVideoCastManager}.
     */
    public static final class ProvideVideoCastManagerProvidesAdapter extends ProvidesBinding<VideoCastManager> {
        private final SDIRemoteMediaModule module;
        private Binding<SDIRuntimeConfig> runtimeConfig;

        public ProvideVideoCastManagerProvidesAdapter(SDIRemoteMediaModule module) {
            // true marks the binding as singleton, matching @Singleton on the module method, so
            // the graph reuses the first VideoCastManager it obtains.
            super("com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager", true, "uk.co.braratra.android.library.dagger.SDIRemoteMediaModule", "provideVideoCastManager");
            this.module = module;
            setLibrary(true);
        }

        @Override public void attach(Linker linker) {
            // SDIRuntimeConfig is a parameter of the module method, so it is linked here and
            // listed under getBindings rather than injectMembersBindings.
            runtimeConfig = (Binding<SDIRuntimeConfig>) linker.requestBinding("uk.co.braratra.android.library.config.SDIRuntimeConfig", SDIRemoteMediaModule.class, getClass().getClassLoader());
        }

        @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
            getBindings.add(runtimeConfig);
        }

        @Override public VideoCastManager get() {
            // runtimeConfig is null until attach runs, so calling get before linking would throw a
            // NullPointerException.
            return module.provideVideoCastManager(runtimeConfig.get());
        }
    }

    /**
     * A {@code Binding<MediaRouteSelector>} backed by {@link SDIRemoteMediaModule#provideMediaRouteSelector}.
     */
    public static final class ProvideMediaRouteSelectorProvidesAdapter extends ProvidesBinding<MediaRouteSelector> {
        private final SDIRemoteMediaModule module;
        private Binding<SDIRuntimeConfig> runtimeConfig;

        public ProvideMediaRouteSelectorProvidesAdapter(SDIRemoteMediaModule module) {
            super("android.support.v7.media.MediaRouteSelector", true, "uk.co.braratra.android.library.dagger.SDIRemoteMediaModule", "provideMediaRouteSelector");
            this.module = module;
            setLibrary(true);
        }

        @Override public void attach(Linker linker) {
            runtimeConfig = (Binding<SDIRuntimeConfig>) linker.requestBinding("uk.co.braratra.android.library.config.SDIRuntimeConfig", SDIRemoteMediaModule.class, getClass().getClassLoader());
        }

        @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
            getBindings.add(runtimeConfig);
        }

        @Override public MediaRouteSelector get() {
            // The config is read on each call here, but the singleton flag means the graph calls
            // this only once.
            return module.provideMediaRouteSelector(runtimeConfig.get());
        }
    }

    /**
     * A {@code Binding<MediaRouter.Callback>} backed by {@link SDIRemoteMediaModule#provideMediaRouterCallback}.
     */
    public static final class ProvideMediaRouterCallbackProvidesAdapter extends ProvidesBinding<MediaRouter.Callback> {
        private final SDIRemoteMediaModule module;

        /**
         * provideMediaRouterCallback takes no arguments, so this adapter overrides neither attach
         * nor getDependencies and needs no linker lookups.
         */
        public ProvideMediaRouterCallbackProvidesAdapter(SDIRemoteMediaModule module) {
            super("android.support.v7.media.MediaRouter$Callback", true, "uk.co.braratra.android.library.dagger.SDIRemoteMediaModule", "provideMediaRouterCallback");
            this.module = module;
            setLibrary(true);
        }

        @Override public MediaRouter.Callback get() {
            return module.provideMediaRouterCallback();
        }
    }
}
