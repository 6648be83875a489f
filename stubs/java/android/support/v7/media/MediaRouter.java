/*
 * Stand-in for android.support.v7.media.MediaRouter of the support library mediarouter-v7, which no registry
 * serves here. This machine has no media route provider: the only route is the default one (the device's own
 * speaker), so no cast route is ever found and no callback is ever called.
 */
package android.support.v7.media;

import android.content.Context;
import android.content.IntentFilter;

import java.util.Collections;
import java.util.List;

public final class MediaRouter {

    public static final int AVAILABILITY_FLAG_IGNORE_DEFAULT_ROUTE = 1 << 0;

    private static MediaRouter sInstance;

    private final RouteInfo mDefaultRoute = new RouteInfo();

    private MediaRouter() {
    }

    /**
     * The context is ignored and no thread is checked, unlike the support library, whose
     * getInstance throws IllegalArgumentException on a null context.
     */
    public static synchronized MediaRouter getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MediaRouter();
        }
        return sInstance;
    }

    public void addCallback(MediaRouteSelector selector, Callback callback) {
        addCallback(selector, callback, 0);
    }

    /**
     * A null selector or callback is accepted and nothing is stored, whereas the support library
     * throws IllegalArgumentException for either and calls the callback as routes change.
     */
    public void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
        // No route is ever added, changed or selected here, so the callback is never called.
    }

    public void removeCallback(Callback callback) {
    }

    public RouteInfo getSelectedRoute() {
        return mDefaultRoute;
    }

    public boolean isRouteAvailable(MediaRouteSelector selector, int flags) {
        // The default route is the only route.
        if ((flags & AVAILABILITY_FLAG_IGNORE_DEFAULT_ROUTE) != 0) {
            return false;
        }
        return mDefaultRoute.matchesSelector(selector);
    }

    public void addRemoteControlClient(Object remoteControlClient) {
    }

    public void removeRemoteControlClient(Object remoteControlClient) {
    }

    public static final class RouteInfo {
        private final List<IntentFilter> mControlFilters;

        RouteInfo() {
            IntentFilter liveAudio = new IntentFilter();
            liveAudio.addCategory("android.media.intent.category.LIVE_AUDIO");
            mControlFilters = Collections.singletonList(liveAudio);
        }

        public boolean isDefault() {
            return true;
        }

        public boolean isConnecting() {
            return false;
        }

        public List<IntentFilter> getControlFilters() {
            return mControlFilters;
        }

        public boolean matchesSelector(MediaRouteSelector selector) {
            return selector.matchesControlFilters(mControlFilters);
        }
    }

    public static final class ProviderInfo {
        ProviderInfo() {
        }
    }

    public static abstract class Callback {
        public void onRouteSelected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteUnselected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteAdded(MediaRouter router, RouteInfo route) {
        }

        public void onRouteRemoved(MediaRouter router, RouteInfo route) {
        }

        public void onRouteChanged(MediaRouter router, RouteInfo route) {
        }

        public void onProviderAdded(MediaRouter router, ProviderInfo provider) {
        }

        public void onProviderRemoved(MediaRouter router, ProviderInfo provider) {
        }

        public void onProviderChanged(MediaRouter router, ProviderInfo provider) {
        }
    }
}
