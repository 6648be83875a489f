package uk.co.braratra.android.library.boot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import uk.co.braratra.android.library.alarm.SDIAlarmUtil;

/** Class used by the Android device boot system to receive broadcasts when the device has finished boot up. */
public class SDIDeviceBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Alarms do not survive a device reboot, so the locker sync alarm has to be scheduled
        // again here.
        SDIAlarmUtil.initialiseLockerSyncAlarm(context);
    }
}
