/*
 * Handles network state change broadcasts. It runs the base receiver's handling first, then starts
 * the push notification tag update service, but only when the network model reports availability,
 * a user is logged in, and push notifications are enabled in settings.
 */
package uk.co.braratra.android.library;

import android.content.Context;
import android.content.Intent;

import uk.co.braratra.android.library.eo.application.util.SDIUiApplicationJobUtil;
import uk.co.braratra.android.library.shop.SDIShopHelper;

public class SDIUiNetworkStateChangeReceiver extends SDINetworkStateChangeReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {

        super.onReceive(context, intent);

        final boolean hasNetwork = SDIApplication.getNetworkModel().isAvailable();
        final boolean hasAccessToken = SDIShopHelper.isUserLoggedIn();

        if (hasNetwork && hasAccessToken) {
            if (SDIApplication.getSettings().isPushNotificationsEnabled()) {
                SDIUiApplicationJobUtil.UpdatePushNotificationTagsIntentService.start(context);
            }
        }

    }

}
