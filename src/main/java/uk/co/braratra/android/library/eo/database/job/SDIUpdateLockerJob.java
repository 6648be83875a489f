/*
 * Runs locker update jobs described by a Bundle. The static factory methods write an "update_type"
 * string plus its arguments, and runUpdate reads the same keys to pick the SDILockerUpdateService
 * call, which runs against the writable database. After a track or release sync, a full locker
 * sync also runs if the shared your-music model marks a sync as pending, and the flag is then
 * cleared. The nested listener picks an OnQueueIntentAction for each intent queued on a
 * multi-threaded service, comparing local and sync_locker requests with an already queued intent
 * of the same type.
 */
package uk.co.braratra.android.library.eo.database.job;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import java.util.Collection;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.runnable.JSAShowDebugToastRunnable;
import nz.co.meldavia.android.runnable.JSAShowToastRunnable;
import nz.co.meldavia.android.service.JSAMultiThreadedService;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSALogUtil;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.model.SDIYourMusicModel;
import uk.co.braratra.android.library.service.SDILockerUpdateService;

public class SDIUpdateLockerJob extends JSABackgroundJob.SimpleBackgroundJob {

	/**
	 * The Boolean from runUpdate becomes the job result, and any exception it throws leaves this
	 * method.
	 */
	@Override
	public Object doJob(Context context, Bundle bundle, Handler handler, JSAStoppableProcess stoppableProcess) throws Exception {
		
		return runUpdate(context, bundle, handler, stoppableProcess);
		
	}

	/**
	 * Always returns null, after the error has been shown and logged.
	 */
	@Override
	public Object onJobError(Context context, Bundle bundle, Exception exception, Handler handler) {

		return logError(context, bundle, exception, handler);
		
	}
	
	/**
	 * Defaults toast_user to true.
	 */
	public static Bundle localUpdateBundle(final boolean refresh) {
		
		return localUpdateBundleWithToast(refresh, true);
		
	}
	
	/**
	 * The keys written here must match those runUpdate reads; for example, (true, false) yields
	 * update_type "local", force_media_scanner_refresh true, toast_user false.
	 */
	public static Bundle localUpdateBundleWithToast(final boolean refresh, final boolean toastUser) {
		
		final Bundle bundle = new Bundle();

		bundle.putString("update_type", "local");
		bundle.putBoolean("force_media_scanner_refresh", refresh);
		bundle.putBoolean("toast_user", toastUser);
		
		return bundle;
		
	}
	
	public static Bundle syncLockerBundle(final boolean updateAll) {
		
		final Bundle bundle = new Bundle();
		
		bundle.putString("update_type", "sync_locker");
		bundle.putBoolean("update_all", updateAll);
		
		return bundle;
		
	}
	
	/**
	 * The ids are stored as longs. runUpdate reads them with getLong, which gives 0 when a key is
	 * absent.
	 */
	public static Bundle syncLockerTrackBundle(final long trackSdiId, final long releaseSdiId, final boolean download) {
		
		final Bundle bundle = new Bundle();
		
		bundle.putString("update_type", "sync_locker_track");
		bundle.putLong("track_sdi_id", trackSdiId);
		bundle.putLong("release_sdi_id", releaseSdiId);
		bundle.putBoolean("download", download);
		
		return bundle;
		
	}
	
	public static Bundle syncLockerReleaseBundle(final long releaseSdiId, final boolean download) {
		
		final Bundle bundle = new Bundle();
		
		bundle.putString("update_type", "sync_locker_release");
		bundle.putLong("release_sdi_id", releaseSdiId);
		bundle.putBoolean("download", download);
		
		return bundle;
		
	}

	/**
	 * Returns true once a branch has dispatched, and false when the debug gate skips the work.
	 * Exceptions from the update service propagate unchanged.
	 */
	public Boolean runUpdate(Context context, Bundle bundle, Handler handler, final JSAStoppableProcess stoppableProcess) throws Exception {
		
		Boolean result = null;
		// Release builds always run the update. A debug build runs it only if locker debugging is
		// on; with isDebug true and isDebugUpdateLocker false, a toast is posted and false is
		// returned.
		if (!SDIApplication.isDebug() || SDIApplication.isDebugUpdateLocker()) {
			
			final String updateType = bundle.getString("update_type");
			// A missing type is rejected here, before any equals call could dereference null.
			if (updateType == null) {
				throw new IllegalArgumentException();
			}
			
			if (updateType.equals("local")) {
				
				// toast_user defaults to true when absent, while force_media_scanner_refresh
				// defaults to false.
				startLocalUpdate(context, stoppableProcess, bundle.getBoolean("force_media_scanner_refresh"), bundle.getBoolean("toast_user", true));
				
			} else if (updateType.equals("sync_locker")) {
				
				startSyncLocker(context, stoppableProcess, bundle.getBoolean("update_all"));
				
			} else if (updateType.equals("sync_locker_track")) {
				
				startSyncLockerTrack(context, stoppableProcess, bundle.getLong("track_sdi_id"), bundle.getLong("release_sdi_id"), bundle.getBoolean("download"));
				
			} else if (updateType.equals("sync_locker_release")) {
				
				startSyncLockerRelease(context, stoppableProcess, bundle.getLong("release_sdi_id"), bundle.getBoolean("download"));
				
			} else {
				// An unrecognised type throws, so no result is returned.
				throw new IllegalArgumentException("unknown update type: " + updateType);
			}			
			
			result = Boolean.valueOf(true);
			
		} else {
			
			// Posting through the handler runs the toast on the handler's thread, not on the job
			// thread.
			handler.post(new JSAShowToastRunnable(context, "Preventing locker sync [SDIApplication.DEBUG_UPDATE_LOCKER is false]"));
			result = Boolean.valueOf(false);
			
		}
		
		return result;
		
	}
	
	private static void startLocalUpdate(final Context context, final JSAStoppableProcess stoppableProcess, final boolean refresh, final boolean toastUser) {
		
		SDILockerUpdateService.updateLocal(context,
				SDIApplication.getDatabaseHelper().getWritableDatabase(), stoppableProcess, refresh, toastUser);
		
	}

	private static void startSyncLocker(final Context context, final JSAStoppableProcess stoppableProcess, final boolean updateAll) {
		
		SDILockerUpdateService.syncLocker(context, SDIApplication.getDatabaseHelper().getWritableDatabase(), stoppableProcess, updateAll);
		
	}

	private static void startSyncLockerTrack(final Context context, final JSAStoppableProcess stoppableProcess, final long trackSdiId, final long releaseSdiId, final boolean download) {
		
		SDILockerUpdateService.syncLockerTrack(context, SDIApplication.getDatabaseHelper().getWritableDatabase(), stoppableProcess, trackSdiId, releaseSdiId, download);
		// The track sync finishes before any pending full sync starts.
		syncIfPending(context, stoppableProcess);
		
	}

	private static void startSyncLockerRelease(final Context context, final JSAStoppableProcess stoppableProcess, final long releaseSdiId, final boolean download) {
		
		SDILockerUpdateService.syncLockerRelease(context, SDIApplication.getDatabaseHelper().getWritableDatabase(), stoppableProcess, releaseSdiId, download);
		syncIfPending(context, stoppableProcess);
		
	}
	
	/**
	 * When a sync is pending, runs a full sync with updateAll true. The flag is cleared only after
	 * that sync returns, so if it throws, the flag stays set for the next attempt.
	 */
	private static void syncIfPending(final Context context, final JSAStoppableProcess stoppableProcess) {
		
		final SDIYourMusicModel yourMusicModel = SDIApplication.getModel().getYourMusicModel();
		if (yourMusicModel.isSyncPending()) {
			
			startSyncLocker(context, stoppableProcess, true);
			yourMusicModel.setSyncPending(false);			
			
		}
		
	}
	
	/**
	 * Builds the same "error in <simple class name>" message twice, once for the debug toast and
	 * once for the log.
	 */
	public Boolean logError(Context context, Bundle bundle, Exception exception, Handler handler) {

		JSAShowDebugToastRunnable.show(context, new StringBuilder().append("error in ").append(getClass().getSimpleName()).toString(),
							1);
		JSALogUtil.error(new StringBuilder().append("error in ").append(getClass().getSimpleName()).toString(), exception, SDIUpdateLockerJob.class);
		
		return null;
		
	}
	
	/**
	 * extraKey names the intent extra that holds the job bundle, the same bundle the factory
	 * methods build.
	 */
	public static final class SimpleOnQueueIntentListener implements JSAMultiThreadedService.OnQueueIntentListener {
	
		private final String extraKey;

		public SimpleOnQueueIntentListener(final String extraKey) {
			
			super();
			
			this.extraKey = extraKey;
			
		}

		@Override
		public JSAMultiThreadedService.OnQueueIntentAction onQueueIntent(Intent intent, Collection<Intent> runningIntents, Collection<Intent> queuedIntents) {
			
			// Assumes every intent carries a bundle under extraKey with an update_type; otherwise
			// the equals call below throws NullPointerException.
			final Bundle bundle = intent.getBundleExtra(extraKey);
			final String updateType = bundle.getString("update_type");
			
			JSAMultiThreadedService.OnQueueIntentAction action = null;
			// Track and release requests get action(true) without the queue being consulted, so
			// they are never compared with one another.
			if (updateType.equals("sync_locker_track")) {
				
				action = new JSAMultiThreadedService.OnQueueIntentAction(true);
				
			} else if (updateType.equals("sync_locker_release")) {
				
				action = new JSAMultiThreadedService.OnQueueIntentAction(true);		
				
			} else {
				
				// Only the queued intents are searched, not the running ones.
				final Intent matchingIntent = findMatchingIntent(updateType, queuedIntents);
				if (matchingIntent != null) {
					
					if (updateType.equals("local")) {
						
						action = localUpdateAction(bundle, matchingIntent);					
						
					} else if (updateType.equals("sync_locker")) {
						
						action = syncLockerAction(bundle, matchingIntent);					
						
					} else {
						
						// An unknown type reaches this throw only when a queued intent shares it;
						// for example, "foo" with no queued "foo" gets action(true) instead.
						throw new IllegalArgumentException("unknown update type: " + updateType);
						
					}			
					
				} else {
					
					action = new JSAMultiThreadedService.OnQueueIntentAction(true);
					
				}
				
			}
			
			return action;
			
		}
		
		/**
		 * The matching intent goes into the action only when the new request forces a refresh and
		 * the queued one does not. New true with queued false gives (true, matchingIntent); every
		 * other combination gives (false).
		 */
		private JSAMultiThreadedService.OnQueueIntentAction localUpdateAction(Bundle bundle, Intent matchingIntent) {
			
			final boolean matchBundleRefresh = bundle.getBoolean("force_media_scanner_refresh");
			final boolean queuedRefresh = matchingIntent.getBundleExtra(extraKey).getBoolean("force_media_scanner_refresh");
			
			return (matchBundleRefresh != queuedRefresh && matchBundleRefresh)
				? new JSAMultiThreadedService.OnQueueIntentAction(true, matchingIntent)
				: new JSAMultiThreadedService.OnQueueIntentAction(false);		
			
		}
		
		/**
		 * Follows the same rule with update_all: new true against queued false gives (true,
		 * matchingIntent), and anything else gives (false).
		 */
		private JSAMultiThreadedService.OnQueueIntentAction syncLockerAction(final Bundle bundle, final Intent matchingIntent) {

			final boolean matchBundleUpdateAll = bundle.getBoolean("update_all");
			final boolean queuedUpdateAll = matchingIntent.getBundleExtra(extraKey).getBoolean("update_all");
			
			return (matchBundleUpdateAll && matchBundleUpdateAll != queuedUpdateAll)
				? new JSAMultiThreadedService.OnQueueIntentAction(true, matchingIntent)
				: new JSAMultiThreadedService.OnQueueIntentAction(false);		
			
		}
		
		private Intent findMatchingIntent(final String updateType, final Collection<Intent> intents) {
			
			return JSAArrayUtil.find(intents, new JSAArrayUtil.FindFunction<Intent>() {

				@Override
				public boolean matches(Intent intent) {

					final Bundle bundle = intent.getBundleExtra(extraKey);
					// Intents without a bundle are skipped, but a bundle lacking update_type
					// throws here.
					return bundle != null && bundle.getString("update_type").equals(updateType);					
					
				}
				
			});
			
		}
		
	}

}
