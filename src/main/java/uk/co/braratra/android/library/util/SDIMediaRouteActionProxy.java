package uk.co.braratra.android.library.util;

import android.content.Context;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.app.MediaRouteDialogFactory;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;

import java.lang.ref.WeakReference;

/**
 * Helper class for using a {@link MediaRouteButton} from action bar
 * or action menu item.
 * <p>
 * You'll need to provide the context and a reference to the button instance,
 * and may set a state change listener.  You should configure the proxy with your
 * desired route selector and dialog factory.
 * </p>
 */
public class SDIMediaRouteActionProxy {

    /**
     * Represents the connection state of this proxy.
     * Derived from the state of the selected route.
     */
    public enum ProxyState {
        /** No routes available. */
        NO_ROUTES_AVAILABLE,

        /** Some routes available. */
        ROUTES_AVAILABLE,

        /** Currently connecting to a route. */
        ROUTE_CONNECTING,

        /** Currently connected to a route. */
        ROUTE_CONNECTED,
    }

    /**
     * Notified when the state of the media route action proxy changes.
     */
    public interface OnProxyStateChangedListener {
        /**
         * Called when the state changes.
         * @param state The new state.
         */
        void onMediaRouteActionProxyStateChanged(ProxyState state);
    }

    private final MediaRouteButton mButton;
    private final MediaRouter mRouter;
    private final MediaRouterCallback mCallback;

    private OnProxyStateChangedListener mOnProxyStateChangedListener;
    /**
     * Starts empty, so no router callback is registered until a non-empty selector is set.
     */
    private MediaRouteSelector mSelector = MediaRouteSelector.EMPTY;
    private MediaRouteDialogFactory mDialogFactory = MediaRouteDialogFactory.getDefault();
    private ProxyState mState = ProxyState.NO_ROUTES_AVAILABLE;


    /**
     * Creates a media route action proxy.
     *
     * @param context The context.
     * @param button The button, must not be null.
     */
    public SDIMediaRouteActionProxy(Context context, MediaRouteButton button) {
        if(context == null) {
            throw new NullPointerException("context cannot be null");
        }
        if(button == null) {
            throw new NullPointerException("button cannot be null");
        }

        mRouter = MediaRouter.getInstance(context);
        mCallback = new MediaRouterCallback(this);

        mButton = button;
    }

    /**
     * Sets the state change listener.
     */
    public void setOnProxyStateChangedListener(OnProxyStateChangedListener listener) {
        mOnProxyStateChangedListener = listener;
    }

    /**
     * Sets the route selector for finding suitable routes.
     *
     * @param selector The selector, must not be null.
     */
    public void setRouteSelector(MediaRouteSelector selector) {
        if(selector == null) {
            throw new IllegalArgumentException("selector must not be null");
        }

        // Equal selectors return early, so repeating the same selector never re-registers the
        // callback or re-notifies the listener.
        if(!mSelector.equals(selector)) {
            // An empty selector is never registered with the router, so only a non-empty previous
            // selector has a callback to remove.
            if(!mSelector.isEmpty()) {
                mRouter.removeCallback(mCallback);
            }
            if(!selector.isEmpty()) {
                mRouter.addCallback(selector, mCallback);
            }
            mSelector = selector;
            mButton.setRouteSelector(selector);
            // The state is recomputed at once, so the listener hears about the new selector
            // without waiting for a router event.
            updateState();
        }
    }

    public void setDialogFactory(MediaRouteDialogFactory factory) {
        if(factory == null) {
            throw new IllegalArgumentException("factory must not be null");
        }

        // This is a reference comparison, so the button is only updated when a different factory
        // instance is passed.
        if(mDialogFactory != factory) {
            mDialogFactory = factory;
            mButton.setDialogFactory(factory);
        }
    }

    private void updateState() {
        // The default route is ignored, so a device with only its own speaker reports
        // NO_ROUTES_AVAILABLE.
        boolean routeExists = mRouter.isRouteAvailable(mSelector, MediaRouter.AVAILABILITY_FLAG_IGNORE_DEFAULT_ROUTE);
        MediaRouter.RouteInfo route = routeExists ? mRouter.getSelectedRoute() : null;
        // A selected route counts only if it is not the default route and matches the current
        // selector.
        boolean routeSelected = route != null && !route.isDefault() && route.matchesSelector(mSelector);
        boolean connecting = route != null && routeSelected && route.isConnecting();

        final ProxyState state;
        // The checks run in priority order: no routes, then connecting, then connected, then
        // merely available.
        if(!routeExists) {
            state = ProxyState.NO_ROUTES_AVAILABLE;
        } else if(connecting) {
            state = ProxyState.ROUTE_CONNECTING;
        } else if(routeSelected) {
            state = ProxyState.ROUTE_CONNECTED;
        } else {
            state = ProxyState.ROUTES_AVAILABLE;
        }

        // The listener fires only on an actual change, so repeated router events with the same
        // outcome stay silent.
        if(state != mState) {
            mState = state;
            if(mOnProxyStateChangedListener != null) {
                mOnProxyStateChangedListener.onMediaRouteActionProxyStateChanged(state);
            }
        }
    }

    /**
     * Holds the proxy weakly, so the router's reference to this callback does not keep the proxy
     * alive.
     */
    private static final class MediaRouterCallback extends MediaRouter.Callback {
        private final WeakReference<SDIMediaRouteActionProxy> mProxyWeak;

        public MediaRouterCallback(SDIMediaRouteActionProxy proxy) {
            mProxyWeak = new WeakReference<SDIMediaRouteActionProxy>(proxy);
        }

        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
            refreshRoute(router);
        }

        @Override
        public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
            refreshRoute(router);
        }

        @Override
        public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) {
            refreshRoute(router);
        }

        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
            refreshRoute(router);
        }

        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
            refreshRoute(router);
        }

        @Override
        public void onProviderAdded(MediaRouter router, MediaRouter.ProviderInfo provider) {
            refreshRoute(router);
        }

        @Override
        public void onProviderRemoved(MediaRouter router, MediaRouter.ProviderInfo provider) {
            refreshRoute(router);
        }

        @Override
        public void onProviderChanged(MediaRouter router, MediaRouter.ProviderInfo provider) {
            refreshRoute(router);
        }

        private void refreshRoute(MediaRouter router) {
            SDIMediaRouteActionProxy proxy = mProxyWeak.get();
            if(proxy != null) {
                proxy.updateState();
            } else {
                // Once the proxy has been collected, the callback unregisters itself on the next
                // router event.
                router.removeCallback(this);
            }
        }
    }

    /**
     * Show the dialog to choose a media route.
     * @return True if the dialog was shown, false if not.
     */
    public boolean showDialog() {
        return mButton.showDialog();
    }

    public ProxyState getState() {
        return mState;
    }

    /**
     * Gets the currently selected route.
     * @return The selected route.
     */
    public MediaRouter.RouteInfo getSelectedRoute() {
        return mRouter.getSelectedRoute();
    }
}
