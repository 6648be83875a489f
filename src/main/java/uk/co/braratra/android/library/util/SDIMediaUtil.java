package uk.co.braratra.android.library.util;

import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.MediaRouteDialogFactory;
import android.support.v7.media.MediaRouteSelector;
import android.view.Menu;
import android.view.MenuItem;

import uk.co.braratra.android.library.ui.ThemeableMediaRouteActionProvider;

/**
 * General media related utility functions
 */
public class SDIMediaUtil {

    /**
     * Setup an instance of a {@link android.support.v7.app.MediaRouteButton}
     * @param menu the {@link android.view.Menu} containing the media route {@link android.view.MenuItem}
     * @param menuButtonResId resource id of the {@link android.view.MenuItem} holding the media route action provider
     * @param routeSelector selector used to determine the type of routes that can connect to this button
     * @param dialogFactory an optional factory for creating custom chromecast select dialogs
     * @return the {@link android.view.MenuItem} found in the menu
     */
    public static MenuItem initialiseMediaRouterButton(Menu menu, int menuButtonResId, MediaRouteSelector routeSelector, MediaRouteDialogFactory dialogFactory) {
        // This assumes the item exists and its action provider is a
        // ThemeableMediaRouteActionProvider. A missing item or another provider type throws.
        final MenuItem mediaRouteItem = menu.findItem(menuButtonResId);
        final ThemeableMediaRouteActionProvider mediaProvider =
                (ThemeableMediaRouteActionProvider) MenuItemCompat.getActionProvider(mediaRouteItem);

        // set up route selector and dialog factory
        mediaProvider.setRouteSelector(routeSelector);
        // A null factory leaves the provider's existing dialog factory in place.
        if(dialogFactory != null) {
            mediaProvider.setDialogFactory(dialogFactory);
        }
        return mediaRouteItem;
    }
}
