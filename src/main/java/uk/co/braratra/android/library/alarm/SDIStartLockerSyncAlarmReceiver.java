/*
 * Starts a locker track sync, with its flag false, whenever a broadcast reaches this receiver and
 * a user is logged in; otherwise it does nothing.
 */
package uk.co.braratra.android.library.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.shop.SDIShopHelper;

/**
 * Responsible for starting full locker sync.
 *
 */
public class SDIStartLockerSyncAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!SDIShopHelper.isUserLoggedIn()) {
            return;
        }

        SDIApplication.getDataHub().syncLockerTracks(false);
    }
}
