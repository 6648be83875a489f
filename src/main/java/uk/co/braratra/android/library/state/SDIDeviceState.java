/*
 * Declares queries for whether any network, Wi-Fi or mobile data is connected.
 */
package uk.co.braratra.android.library.state;

public interface SDIDeviceState {

	public boolean isNetworkConnected();

	public boolean isWifiConnected();

	public boolean isMobileConnected();

}
