/*
 * Tracks visible activities in one static list and uses its size to tell when the app as a whole
 * comes into view or leaves it. When the count reaches one after an add, the player service is
 * started and its notification updated. When it reaches zero after a remove, the notification
 * update is posted with a delay and skipped if an activity became visible in the meantime.
 */
package uk.co.braratra.android.library.ui.core;

import java.util.ArrayList;
import java.util.List;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.service.SDIPlayerService;

public class SDIActivityManager {

	protected static final List<SDIVisibleActivity> sVisibleActivities=new ArrayList<SDIVisibleActivity>();

	static void addVisibleActivity(final SDIVisibleActivity pActivity) {
		if (!sVisibleActivities.contains(pActivity)) {
			sVisibleActivities.add(pActivity);
		}

		// The count is checked after every add, so adding the only visible activity again still
		// runs onApplicationVisible.
		if (getVisibleActivityCount() == 1)
			onApplicationVisible();
	}

	static void removeVisibleActivity(final SDIVisibleActivity pActivity) {
		sVisibleActivities.remove(pActivity);

		if (getVisibleActivityCount() == 0)
			onApplicationInvisible();
	}

	public static int getVisibleActivityCount() {
		return sVisibleActivities.size();
	}

	private static void onApplicationVisible() {
		SDIPlayerService.startService(SDIApplication.getApplication().getApplicationContext());
		SDIPlayerService.externalUpdatePlayerNotification(SDIApplication.getApplication());
	}

	private static void onApplicationInvisible() {
		// Delay the check before updating the player notification
		SDIApplication.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Rechecked after the delay so that switching activities, where one is removed
				// just before the next is added, leaves the notification alone.
				if (getVisibleActivityCount() == 0)
					SDIPlayerService.externalUpdatePlayerNotification(SDIApplication.getApplication());
			}
		}, 500L);
	}

	// ============================================================================================
	// Inner and Anonymous Classes
	// ============================================================================================

	public interface SDIVisibleActivity {
		void onActivityInvisible();
		void onActivityVisible();
	}
}
