/*
 * Re-registers the repeating update-check alarm whenever this receiver gets any broadcast, because
 * AlarmManager alarms are cleared when the device reboots.
 */
package uk.co.braratra.android.library.update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SDIOnBootReceiver extends BroadcastReceiver  {

	@Override
	public void onReceive(final Context context, final Intent intent) {
		SDIAlarmServiceHelper.setCheckForUpdatesAlarm(context);
	}
}
