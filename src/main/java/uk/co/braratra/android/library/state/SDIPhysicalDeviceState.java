/*
 * Answers connectivity questions by asking the ConnectivityManager for the active network on every
 * call. Nothing is cached apart from the manager itself.
 */
package uk.co.braratra.android.library.state;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The connectivity of the device itself, read from the connectivity service.
 */
public class SDIPhysicalDeviceState implements SDIDeviceState {

	private final ConnectivityManager mConnectivityManager;

	public SDIPhysicalDeviceState(Context context) {
		mConnectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	@Override
	public boolean isNetworkConnected() {
		// getActiveNetworkInfo gives null when there is no default network, and that counts as not
		// connected.
		final NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}

	@Override
	public boolean isWifiConnected() {
		return isConnected(ConnectivityManager.TYPE_WIFI);
	}

	@Override
	public boolean isMobileConnected() {
		return isConnected(ConnectivityManager.TYPE_MOBILE);
	}

	/**
	 * Only the active network is tested: with Wi-Fi active, TYPE_WIFI gives true and TYPE_MOBILE
	 * gives false, even if mobile data is also up.
	 */
	private boolean isConnected(int type) {
		final NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == type;
	}
}
