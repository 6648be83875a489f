/*
 * Restarts the storage-folder update service whenever a storage volume is mounted, unmounted,
 * removed, ejected or pulled out uncleanly.
 */
package uk.co.braratra.android.library.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import uk.co.braratra.android.library.eo.database.launcher.SDIDatabaseJobLauncher;

/**
 * Watches external storage being mounted and removed, so that the storage folders and their
 * states are brought up to date.
 */
public class SDIExternalStorageUtil {

	/**
	 * Registers a receiver for the media mount broadcasts on the application context.
	 *
	 * @return The registered receiver, for unregistering.
	 */
	public static BroadcastReceiver registerExternalStorageListener(Context context) {
		final BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// All five actions start the same service, and neither the intent's action nor its
				// volume path is passed on.
				SDIDatabaseJobLauncher.UpdateStorageFoldersIntentService.startService(context);
			}
		};
		final IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_REMOVED);
		filter.addAction(Intent.ACTION_MEDIA_EJECT);
		filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		// The media broadcasts carry a file: URI of the volume, and a filter with no data scheme
		// would not match them.
		filter.addDataScheme("file");
		// Registered on the application context so it outlives the calling component; unregister
		// the returned receiver from that same context.
		context.getApplicationContext().registerReceiver(receiver, filter);
		return receiver;
	}
}
