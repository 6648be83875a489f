/*
 * Turns shop row clicks into screen launches: a release or a chart track opens the release screen
 * with the "up_home_finish" flag, and a buy click is passed unchanged to SDIShopReleaseUtil
 * together with its route value.
 */
package uk.co.braratra.android.library.util;

import android.content.Context;
import android.support.v4.app.Fragment;

import uk.co.braratra.android.library.eo.SDIChartTrack;
import uk.co.braratra.android.library.eo.SDIShopRelease;
import uk.co.braratra.android.library.ui.SDIShopReleaseActivity;
import uk.co.braratra.android.library.ui.helper.SDIShopReleaseUtil;

public class SDIShopArtistUtil {

	// region Public Methods

	public static void onRowItemClick(Context context, SDIShopRelease release) {
		SDIShopReleaseActivity.startActivity(context, new SDIShopReleaseActivity.ActivityExtras(release), "up_home_finish");
	}

	public static void onRowItemClick(Context context, SDIChartTrack track) {
		// A chart track has no release object to pass, so the extras are filled field by field
		// from the track's release artist, cover, title and version, plus the track's own id.
		SDIShopReleaseActivity.ActivityExtras extras = new SDIShopReleaseActivity.ActivityExtras();
		extras.mReleaseArtistName = track.getArtistName();
		extras.mReleaseArtistSdiId = track.getArtistSdiId();
		extras.mReleaseCoverUrl = track.getCoverUrl();
		extras.mReleaseSdiId = track.getReleaseSdiId();
		extras.mReleaseTitle = track.getReleaseTitle();
		extras.mReleaseVersion = track.getReleaseVersion();
		extras.mTrackSdiId = track.getSdiId();

		// Uses the same flag as the release overload, so both click paths open the screen the same
		// way.
		SDIShopReleaseActivity.startActivity(context, extras, "up_home_finish");
	}

	public static void onBuyItemClick(Fragment fragment, SDIShopRelease release, String routeToShopVariety) {
		SDIShopReleaseUtil.onBuyItemClick(fragment, release, routeToShopVariety);
	}

	// endregion Public Methods
}
