/*
 * Schedules a repeating wake-up alarm that broadcasts ACTION_CHECK_UPDATES. The period comes in
 * minutes from a string resource. The elapsed-realtime moment of the next expected check is stored
 * in the default shared preferences under admin_pref_update_alarm. The class also builds the
 * external-storage paths of the update folder and of the update file inside it.
 */
package uk.co.braratra.android.library.update;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;

import uk.co.braratra.android.R;

public class SDIAlarmServiceHelper {

	// Check updates
	public static final String ACTION_CHECK_UPDATES = "uk.co.braratra.android.library.ACTION_CHECK_UPDATES";
	
	// Set update alarm
	public static void setCheckForUpdatesAlarm(Context pcontext) {
		
		try {

			// A resource value that is not a whole number throws NumberFormatException, which is
			// caught below, so no alarm is set and nothing is stored.
			Integer interval = Integer.valueOf(
					pcontext.getString(R.string.updates_check_interval_in_minutes));
			
			if (interval != null && interval > 0) {
				AlarmManager am = (AlarmManager)pcontext.getSystemService(Context.ALARM_SERVICE); 
				Intent intentToFire = new Intent();
				intentToFire.setAction(ACTION_CHECK_UPDATES);
				// Request code 0 and no flags mean each call yields the same PendingIntent for
				// this action, so setRepeating replaces any earlier alarm rather than adding
				// another.
				PendingIntent pendingIntent = PendingIntent.getBroadcast(pcontext, 0, intentToFire, 0);

				// Calculate in milliseconds
				Log.i("SDI", "Setting up updates check alarm...");
				// The first broadcast comes 10,000 ms from now, then one every interval minutes;
				// for example, 60 gives 60*1000*60 = 3,600,000 ms.
				am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 
						SystemClock.elapsedRealtime() + 1000*10,
						interval*1000*60, pendingIntent);
				
				// Set shared preference for when next update is due (ten minutes)
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(pcontext);
				SharedPreferences.Editor edit = prefs.edit();
				edit.putLong("admin_pref_update_alarm", SystemClock.elapsedRealtime() + (1000*60*10));
				edit.commit();
			}
		
		} catch (NumberFormatException pnfe) {
		}
	}
	
	public static String getAbsoluteFilePathForUpdateFolder(Context pcontext) {
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append(Environment.getExternalStorageDirectory().getAbsolutePath());
		stringBuffer.append(File.separator);
		stringBuffer.append(pcontext.getString(R.string.app_name));
		return stringBuffer.toString();
	}
	
	public static String getAbsoluteFilePathForUpdate(Context pcontext) {
		StringBuffer stringBuffer = new StringBuffer();
		// Gives the external-storage root, a separator, app_name, another separator and
		// application_filename, so the file path always lies inside the folder path.
		stringBuffer.append(getAbsoluteFilePathForUpdateFolder(pcontext));
		stringBuffer.append(File.separator);
		stringBuffer.append(pcontext.getString(R.string.application_filename));
		return stringBuffer.toString();
	}
}
