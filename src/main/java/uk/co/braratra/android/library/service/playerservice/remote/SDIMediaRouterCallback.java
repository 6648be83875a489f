/*
 * Watches media router route changes and acts only on routes whose control filters carry the Cast
 * category for the configured Chromecast application id. For those routes it forwards the event to
 * the cast companion library's callback. It then tells the player service launcher which remote
 * player type to use: CHROMECAST on selection, and a conditional switch to DEFAULT on unselection.
 */
package uk.co.braratra.android.library.service.playerservice.remote;

import android.content.Context;
import android.content.IntentFilter;
import android.support.v7.media.MediaRouter;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.libraries.cast.companionlibrary.cast.CastMediaRouterCallback;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;

import javax.inject.Inject;

import nz.co.braranex.android.util.JDHInjectUtil;
import nz.co.meldavia.android.util.JSALogUtil;

import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.service.SDIPlayerService;
import uk.co.braratra.android.library.service.SDIPlayerServiceLauncher;

/**
 *
 *	Capture media route callbacks
 *
 */
public class SDIMediaRouterCallback extends MediaRouter.Callback
{
	@Inject VideoCastManager mVideoCastManager;
	@Inject SDIPlayerServiceLauncher mPlayerServiceLauncher;
	@Inject SDIRuntimeConfig mRuntimeConfig;

	private final CastMediaRouterCallback mChromecastMediaRouterCallback;

	public SDIMediaRouterCallback(Context context) {
		// Injection must run first because the next line reads mVideoCastManager, which stays null
		// until it is injected.
		JDHInjectUtil.inject(context, this);

		mChromecastMediaRouterCallback = new CastMediaRouterCallback(mVideoCastManager);
	}

	@Override
	public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
		// Routes that are not Chromecast routes are ignored entirely.
		if (isChromecastRoute(route)) {
			mChromecastMediaRouterCallback.onRouteSelected(router, route);

			mPlayerServiceLauncher.externalSetRemoteMediaPlayerType(SDIPlayerService.RemoteMediaPlayerType.CHROMECAST, null);
		}
	}

	@Override
	public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
		if (isChromecastRoute(route)) {
			mChromecastMediaRouterCallback.onRouteUnselected(router, route);

			// CHROMECAST is passed as the condition argument alongside the DEFAULT target.
			mPlayerServiceLauncher.externalSetRemoteMediaPlayerTypeConditional(SDIPlayerService.RemoteMediaPlayerType.DEFAULT, SDIPlayerService.RemoteMediaPlayerType.CHROMECAST);
		}
	}

	private boolean isChromecastRoute(final MediaRouter.RouteInfo route) {
		// The category is rebuilt from the runtime config on every call rather than cached.
		return containsCategory(route, CastMediaControlIntent.categoryForCast(mRuntimeConfig.getChromecastApplicationId()));
	}

	private boolean containsCategory(final MediaRouter.RouteInfo route, final String category) {
		for (IntentFilter filter : route.getControlFilters()) {
			try {
				// getCategory(0) throws on a filter with no categories. The exception is caught so
				// that logging never stops the scan.
				JSALogUtil.i("Filter for route:" + filter.getCategory(0));
			} catch(Exception e) {
				e.printStackTrace();
			}

			// The first matching filter returns true. A route with no filters, or no match, falls
			// through to false.
			if (filter.hasCategory(category)) {
				return true;
			}
		}

		return false;
	}
}
