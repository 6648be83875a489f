/*
 * Maps the device's Play Services status to three outcomes and reads the installed Play Services
 * version for display.
 */
package uk.co.braratra.android.library.util;

import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

/**
 * Checks the Google Play Services app on the device.
 */
public class SDIGooglePlayServicesUtil {

	public enum PlayServicesResult {
		AVAILABLE,
		OUT_OF_DATE,
		UNAVAILABLE
	}

	/**
	 * Only SUCCESS and SERVICE_VERSION_UPDATE_REQUIRED get their own outcomes; any other code,
	 * such as missing, disabled or invalid, becomes UNAVAILABLE.
	 */
	public static PlayServicesResult checkPlayServices(Context context) {
		final int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
		if (resultCode == ConnectionResult.SUCCESS) {
			return PlayServicesResult.AVAILABLE;
		}
		if (resultCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
			return PlayServicesResult.OUT_OF_DATE;
		}
		return PlayServicesResult.UNAVAILABLE;
	}

	/**
	 * Returns the version name of the installed Play Services app, or "N/A".
	 */
	public static String getPlayServicesVersion(Context context) {
		try {
			// Flags 0 fetch only the basic package info, which is enough for versionName.
			return context.getPackageManager().getPackageInfo(GoogleApiAvailability.GOOGLE_PLAY_SERVICES_PACKAGE, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// Thrown when the package is not installed on the device.
			return "N/A";
		}
	}
}
