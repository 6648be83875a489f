/*
 * Supplies the cast objects used for remote playback: a VideoCastManager and a MediaRouteSelector
 * built from SDIRuntimeConfig settings, plus a MediaRouter.Callback, all as singletons. The first
 * and last use the Context passed to the constructor. SDIRuntimeConfig comes from another module,
 * hence complete = false.
 */
package uk.co.braratra.android.library.dagger;

import android.app.Activity;
import android.content.Context;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.libraries.cast.companionlibrary.cast.CastConfiguration;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;

import dagger.Provides;

import javax.inject.Singleton;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.service.playerservice.remote.SDIMediaRouterCallback;
import uk.co.braratra.android.library.service.playerservice.remote.chromecast.SDIChromecastKeyEventCallback;
import uk.co.braratra.android.library.service.playerservice.remote.chromecast.SDIChromecastMediaPlayer;
import uk.co.braratra.android.library.service.playerservice.remote.ffmpeg.SDIVLCMediaPlayer;

@dagger.Module(complete = false, injects = {
        SDIApplication.class,
        SDIChromecastMediaPlayer.class,
        SDIChromecastKeyEventCallback.class,
        SDIMediaRouterCallback.class,
        SDIVLCMediaPlayer.class
}, library = true)
public class SDIRemoteMediaModule {
    private final Context mContext;

    public SDIRemoteMediaModule(Context context) {
        mContext = context;
    }

    @Provides @Singleton
    public VideoCastManager provideVideoCastManager(SDIRuntimeConfig runtimeConfig) {
        // The Chromecast application id is the only setting read from the config here; debug mode
        // is switched on and Activity.class is given as the target activity.
        CastConfiguration castConfiguration = new CastConfiguration.Builder(runtimeConfig.getChromecastApplicationId()).enableDebug().setTargetActivity(Activity.class).build();
        // @Singleton means initialize runs once per graph rather than on each injection.
        return VideoCastManager.initialize(mContext, castConfiguration);
    }

    @Provides @Singleton
    public MediaRouteSelector provideMediaRouteSelector(SDIRuntimeConfig runtimeConfig) {
        MediaRouteSelector.Builder builder = new MediaRouteSelector.Builder();
        // When Chromecast is disabled the selector gets no control category. When it is enabled,
        // the selector gets exactly one: the cast category for the configured application id.
        if (runtimeConfig.isChromecastEnabled()) {
            builder.addControlCategory(CastMediaControlIntent.categoryForCast(runtimeConfig.getChromecastApplicationId()));
        }
        return builder.build();
    }

    @Provides @Singleton
    public MediaRouter.Callback provideMediaRouterCallback() {
        // One SDIMediaRouterCallback per graph, given the module's Context.
        return new SDIMediaRouterCallback(mContext);
    }
}
