package uk.co.braratra.android.library.localmusic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import uk.co.braratra.android.library.SDIApplication;

/**
 * <p> A {@link android.content.BroadcastReceiver} that listens for when the OS's media scanning service has finished scanning media.
 * <p/>
 * <p> If the user has chosen to view local music in their library, the local tracks are synced.
 */
public class SDIMediaScannerFinishedReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// The preference is read on every broadcast, so turning local music off takes effect at
		// the next scan without unregistering this receiver.
		boolean enableLocalMusic = SDIApplication.getApplicationModel().getPreferencesModel().getShowLocalMusic();
		if (enableLocalMusic) {
			//update database with new tracks
			SDIApplication.getDataHub().syncLocalTracks(false);
		}
	}
}
