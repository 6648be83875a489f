/*
 * Handles the update-check broadcast by starting SDICheckForUpdateService. It then stores the
 * elapsed-realtime time of the next expected check under the same preference key the alarm helper
 * writes.
 */
package uk.co.braratra.android.library.update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import uk.co.braratra.android.R;

public class SDICheckForUpdatesBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, final Intent intent) {
		// Start service to check for updates
		Intent serviceIntent = new Intent(context, SDICheckForUpdateService.class);
		// The service starts before the interval is parsed, so a non-numeric interval still runs
		// the check and only skips the preference write.
		context.startService(serviceIntent);
		
		// Set shared preference for when next update is due
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = prefs.edit();
		
		try {
			Integer interval = Integer.valueOf(context.getString(R.string.updates_check_interval_in_minutes));	
			// For example, an interval of 30 stores now + 30*60*1000, which is now + 1,800,000 ms.
			edit.putLong("admin_pref_update_alarm", 
					SystemClock.elapsedRealtime() + interval * 60 * 1000);
			edit.commit();
			
		} catch (NumberFormatException pnfe) {
		}
	}
}
