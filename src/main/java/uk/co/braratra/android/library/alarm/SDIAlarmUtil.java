/*
 * Schedules a repeating locker sync broadcast through AlarmManager and records when it was set.
 * The alarm uses the elapsed-realtime clock with wakeup and fires first one half-day interval
 * after the call, then about every half day, at inexact times the system may batch. The stored
 * timestamp is elapsed time since boot, not wall-clock time.
 */
package uk.co.braratra.android.library.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import uk.co.braratra.android.library.SDIApplication;

public class SDIAlarmUtil {

    private static final String ACTION_LOCKER_SYNC = "uk.co.braratra.android.library.alarm.ACTION_LOCKER_SYNC";
    private static final long LOCKER_SYNC_INTERVAL_MILLIS = AlarmManager.INTERVAL_HALF_DAY;

    public static void initialiseLockerSyncAlarm(Context originalContext) {
        Intent startLockerSyncIntent = new Intent(ACTION_LOCKER_SYNC);

        // The same intent, request code 0 and no flags on each call give a matching PendingIntent,
        // so calling again replaces the earlier alarm rather than adding another.
        PendingIntent startLockerSyncPendingIntent = PendingIntent.getBroadcast(originalContext, 0, startLockerSyncIntent, 0);

        long timeStampInMillis = SystemClock.elapsedRealtime();

        AlarmManager alarmManager = (AlarmManager) originalContext.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                timeStampInMillis + LOCKER_SYNC_INTERVAL_MILLIS, LOCKER_SYNC_INTERVAL_MILLIS, startLockerSyncPendingIntent);

        SDIApplication.getApplicationModel().getPreferencesModel().setLastLockerSyncAlarmTimestamp(timeStampInMillis);
    }

}
