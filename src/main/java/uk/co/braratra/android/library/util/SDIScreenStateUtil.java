/*
 * Copies the screen on and off broadcasts into the application model's screen flag.
 */
package uk.co.braratra.android.library.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import uk.co.braratra.android.library.SDIApplication;

/**
 * Keeps the application model's screen state in step with the screen turning on and off.
 */
public class SDIScreenStateUtil {

	/**
	 * Registers a receiver for the screen on and off broadcasts on the application context.
	 *
	 * @return The registered receiver, for unregistering.
	 */
	public static BroadcastReceiver registerScreenStateListener(Context context) {
		final BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Only the two screen actions are registered, so any action other than SCREEN_ON
				// means the screen is off.
				SDIApplication.getApplicationModel().setIsScreenOn(Intent.ACTION_SCREEN_ON.equals(intent.getAction()));
			}
		};
		final IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		// These two broadcasts reach only receivers registered in code, not manifest ones, which
		// is why the receiver is registered at runtime.
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		// The application context keeps the receiver alive beyond the caller; unregister it there.
		context.getApplicationContext().registerReceiver(receiver, filter);
		return receiver;
	}
}
