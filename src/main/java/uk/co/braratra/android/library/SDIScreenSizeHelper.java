package uk.co.braratra.android.library;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import nz.co.meldavia.android.util.JSALogUtil;

import uk.co.braratra.android.library.ui.SDIShopArtistDetailsActivity;
import uk.co.braratra.android.library.ui.SDIShopSearchActivity;

public class SDIScreenSizeHelper {

	/**
	 * Starts the shop search for an artist that has no shop id.
	 * 
	 * @param activity Activity used for starting the new activity.
	 * @param artistName The artist name that will be searched for in the shop.
	 */
	public static void startShopActivityForNonBraraTraArtist(Activity activity, String artistName) {
		// Id -1 and browse type 1 open the shop search by name, because no artist details page can
		// be opened without a shop id.
		startShopForArtistActivity(activity, -1, 1, artistName);
	}

    /**
     * Starts the shop activity for the given artist, but only while the pioneer model reports parked.
     *
     * @param activity Activity used for starting the new activity.
     * @param artistSdiId The shop id of the artist.
     * @param browseType 0 opens the artist details, any other value opens the shop search.
     * @param artistName The artist name.
     */
    public static void startShopForArtistActivity(Activity activity, long artistSdiId, int browseType, String artistName) {

        // Shop navigation is allowed only while the pioneer model reports parked; otherwise the
        // call silently does nothing.
        final boolean allowShopNavigation = SDIUiApplication.getApplicationModel().getPioneerModel().isParked();
        if (SDIApplication.isDebugging()) {
            JSALogUtil.v("allowShopNavigation: " + allowShopNavigation);
        }

        if (!allowShopNavigation) {
            return;
        }

        activity.startActivity(getShopArtistStartActivityIntent(activity, artistSdiId, browseType, artistName));

    }

    /**
     * Browse type 0 opens artist details by id; any other value searches the shop by artist name,
     * and the id is ignored.
     */
    public static Intent getShopArtistStartActivityIntent(Context context, long artistSdiId, int browseType, String artistName) {

        if (browseType == 0) {
            return SDIShopArtistDetailsActivity.getStartActivityIntent(context, artistSdiId, artistName, "up_home_finish");
        } else {
            return SDIShopSearchActivity.getStartActivityIntent(context, artistName);
        }

    }

}
