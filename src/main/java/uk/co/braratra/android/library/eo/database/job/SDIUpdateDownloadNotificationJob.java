/*
 * Turns a notification-type value from a job bundle into showing, refreshing or cancelling the
 * download notifications. Static factory methods build bundles that carry one type string, and
 * execute dispatches on it: a missing type counts as an update, and an unknown type throws. The
 * update path combines row counts from the database with live byte progress from the downloader
 * into one overall fraction, then posts it through a single shared static builder. The halt path
 * cancels the ongoing notification, then posts a completion, network or storage error
 * notification, checking remaining rows first, then the network, then storage. The completion case
 * also runs the clear-completed job before posting, and the state-change types only cancel their
 * matching error notification once the condition has cleared.
 */
package uk.co.braratra.android.library.eo.database.job;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import java.util.List;
import java.util.Set;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.runnable.JSAShowDebugToastRunnable;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSAResourceUtil;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIConstants;
import uk.co.braratra.android.library.download.SDIDownloader;
import uk.co.braratra.android.library.eo.SDIDownloadTrack;
import uk.co.braratra.android.library.util.SDIDownloadUtil;
import uk.co.braratra.playback.download.SDDownloader;

public class SDIUpdateDownloadNotificationJob extends JSABackgroundJob.SimpleBackgroundJob<Boolean> {

	private static final boolean DEBUG = false;
	
	/**
	 * Bundle key whose string value selects the branch in execute; the five values below are the
	 * only ones execute accepts.
	 */
	private static final String NOTIFICATION_TYPE = "notification_type";
	private static final String NOTIFICATION_TYPE_UPDATE = "update";
	private static final String NOTIFICATION_TYPE_HALT = "halt";
	private static final String NOTIFICATION_TYPE_NETWORK_STATE_CHANGE = "network_state_change";
	private static final String NOTIFICATION_TYPE_EXTERNAL_STORAGE_STATE_CHANGE = "external_storage_state_change";
	private static final String NOTIFICATION_TYPE_REMOVE_IN_PROGRESS_NOTIFICATION = "remove_in_progress_notification";

	/**
	 * Shared across every execution: created on the first progress update and reused afterwards,
	 * so each later update rewrites the same builder and keeps any setting an earlier call made.
	 */
	private static NotificationCompat.Builder sInProgressBuilder;

	/**
	 * Each build*Bundle method returns a new Bundle holding only the type key, ready to be passed
	 * to execute.
	 */
	public static Bundle buildUpdateBundle() {
		final Bundle bundle = new Bundle();
		bundle.putString(NOTIFICATION_TYPE, NOTIFICATION_TYPE_UPDATE);
		return bundle;
	}

	public static Bundle buildHaltBundle() {
		final Bundle bundle = new Bundle();
		bundle.putString(NOTIFICATION_TYPE, NOTIFICATION_TYPE_HALT);
		return bundle;
	}

	public static Bundle buildNetworkStateChangeBundle() {
		final Bundle bundle = new Bundle();
		bundle.putString(NOTIFICATION_TYPE, NOTIFICATION_TYPE_NETWORK_STATE_CHANGE);
		return bundle;
	}

	public static Bundle buildExternalStorageStateChangeBundle() {
		final Bundle bundle = new Bundle();
		bundle.putString(NOTIFICATION_TYPE, NOTIFICATION_TYPE_EXTERNAL_STORAGE_STATE_CHANGE);
		return bundle;
	}

	public static Bundle buildRemoveInProgressNotificationBundle() {
		final Bundle bundle = new Bundle();
		bundle.putString(NOTIFICATION_TYPE, NOTIFICATION_TYPE_REMOVE_IN_PROGRESS_NOTIFICATION);
		return bundle;
	}
	
	@Override
	public Boolean execute(Context context, Bundle bundle, Handler handler, JSAStoppableProcess stoppableProcess) throws Exception {
		
		// A bundle without the key is treated as an update, so an empty Bundle takes the first
		// branch.
		String notificationType = bundle.getString(NOTIFICATION_TYPE);
		if(notificationType == null) {
			notificationType = NOTIFICATION_TYPE_UPDATE;
		}

		if(notificationType.equals(NOTIFICATION_TYPE_UPDATE)) {

			final SQLiteDatabase db = SDIApplication.getDbHelper().getWritableDatabase();
			updateInProgressNotification(context, db);

		} else if(notificationType.equals(NOTIFICATION_TYPE_HALT)) {

			// The ongoing notification is cancelled before anything is checked, so it disappears
			// even when none of the branches below posts a replacement.
			removeInProgressNotification(context);

			final SQLiteDatabase db = SDIApplication.getDbHelper().getWritableDatabase();
			final SDIDownloadTrack.DownloadSource[] downloadSources = new SDIDownloadTrack.DownloadSource[] { SDIDownloadTrack.DownloadSource.USER_DOWNLOAD };

			//check if all downloads are complete or if there are others in progress/waiting
			final int remainingCount = SDIDownloadTrack.getDownloadStateCount(
				db,
				new int[] {
					SDIDownloadTrack.DOWNLOAD_STATUS_IN_PROGRESS,
					SDIDownloadTrack.DOWNLOAD_STATUS_INCOMPLETE
				},
				downloadSources);

			// Both conditions are read up front; they only matter when rows are still in progress
			// or incomplete.
			final boolean isNetworkDownloadPossible = SDIDownloadUtil.isNetworkDownloadPossible(context);
			final boolean isStreamAndDownloadStorageFolderWritable = SDIApplication.getApplicationModel().isStreamAndDownloadStorageFoldersWritable();

			// Precedence is completion, then network, then storage: with remaining rows, a working
			// network and writable folders, nothing new is posted.
			if(remainingCount == 0) {
				showCompletionNotification(context, db, handler, stoppableProcess);
			} else if(!isNetworkDownloadPossible) {
				showNetworkInterruptedNotification(context, db, handler);
			} else if(!isStreamAndDownloadStorageFolderWritable) {
				showStorageFolderErrorNotification(context, db, handler);
			}

		} else if(notificationType.equals(NOTIFICATION_TYPE_NETWORK_STATE_CHANGE)) {

			// This branch only cancels; it never posts a notification, even when the network is
			// still unavailable.
			if(SDIDownloadUtil.isNetworkDownloadPossible(context)) {
				removeNetworkInterruptedNotification(context);
			}

		} else if(notificationType.equals(NOTIFICATION_TYPE_EXTERNAL_STORAGE_STATE_CHANGE)) {

			if(SDIApplication.getApplicationModel().isStreamAndDownloadStorageFoldersWritable()) {
				removeStorageFolderErrorNotification(context);
			}

		} else if(notificationType.equals(NOTIFICATION_TYPE_REMOVE_IN_PROGRESS_NOTIFICATION)) {

			removeInProgressNotification(context);

		} else {
			// Any unrecognised type string ends the job with an exception instead of being
			// ignored.
			throw new IllegalArgumentException("notification type unknown: " + notificationType);
		}
		
		
		return true;
	}

	/**
	 * Computes overall progress for user downloads and posts it, but does nothing when the
	 * downloader is idle or there is nothing to count; context and db must be non-null.
	 */
	private static void updateInProgressNotification(Context context, SQLiteDatabase db) {

		if(context == null || db == null) {
			throw new IllegalArgumentException();
		}

		SDIApplication.getApplicationModel().getDownloadModel();
		final SDIDownloader downloader = SDIApplication.getDownloader();

		if(!downloader.isDownloading()) {
			return;
		}

		final SDIDownloadTrack.DownloadSource[] downloadSources = new SDIDownloadTrack.DownloadSource[] { SDIDownloadTrack.DownloadSource.USER_DOWNLOAD };
		final int completeCount = SDIDownloadTrack.getCompleteCount(db, downloadSources);
		final int incompleteCount = SDIDownloadTrack.getIncompleteCount(db, downloadSources);
		final int inProgressCount = SDIDownloadTrack.getInProgressCount(db, downloadSources);

		final Set<? extends SDDownloader.ProgressItem<?, ?>> downloadingItems = downloader.getDownloadingItems();
		// Maps each active item to the fraction of bytes received; a zero length maps to 0 so that
		// 0/0 cannot produce NaN in the sum.
		final List<Double> progressArray = JSAArrayUtil.map(downloadingItems, new JSAArrayUtil.MapFunction<SDDownloader.ProgressItem<?,?>, Double>() {
			@Override
			public Double map(SDDownloader.ProgressItem<?, ?> object) {
				final long length = object.getLength();
				if(length == 0l) {
					return 0d;
				}
				return (double)object.getProgress() / (double)length;
			}
		});

		// Rows marked in progress that the downloader is not actively fetching count as queued,
		// clamped at zero when the downloader reports more active items than there are rows.
		final int queuedCount = Math.max(inProgressCount - progressArray.size(), 0);
		final int remainingCount = incompleteCount + queuedCount;
		// Example: 2 complete, 3 incomplete, 2 in progress and 1 active item at 0.5 give queued 1,
		// remaining 4 and total 2+4+1 = 7.
		final int totalCount = completeCount + remainingCount + progressArray.size();
		// Guards the division below; with no rows and no active items there is no notification to
		// show.
		if(totalCount == 0) {
			return;
		}

		final double inProgressSum = nz.co.meldavia.android.deprecated.JSAArrayUtil.sum(progressArray).doubleValue();
		// Completed rows count as 1 each and active items as their fraction; in the example, (2 +
		// 0.5) / 7 ≈ 0.357.
		final double progress = (1d/(double)totalCount) * ((double)completeCount + inProgressSum);
		updateInProgressNotification(context, remainingCount, totalCount, progress);
	}

	/**
	 * Builds the text and progress bar from already-computed numbers and posts under the
	 * in-progress ID; context must be non-null.
	 */
	private static void updateInProgressNotification(Context context, int remainingCount, int totalCount, double progress) {

		if(context == null) {
			throw new IllegalArgumentException();
		}

		final Resources r = context.getResources();

		final Intent notificationIntent = new Intent(context, SDIApplication.getApplication().getExternalActionActivityClass());
		notificationIntent.setAction("uk.co.braratra.android.intent.action.VIEW_DOWNLOADS");

		// The cast truncates, so 0.357 becomes 35.
		final int percentage = (int)(progress * 100d); // make it a percentage out of 100
		// Only the text is capped; the progress bar below uses the uncapped value.
		final int cappedPercentage = Math.min(99, percentage); // 100 should only ever be at the very end of the download, so clamp at 99
		// remainingCount excludes active items, so this counts complete plus actively downloading
		// rows: 7 - 4 = 3 in the example, and never less than 1.
		final int completedCount = Math.max(1, totalCount - remainingCount);
		// The plural form is chosen by totalCount, while the arguments are the percent string, the
		// completed count and the total.
		final String contentText = r.getQuantityString(R.plurals._notification_percent_of_d_tracks, totalCount, cappedPercentage + "%", completedCount, totalCount);
		final String appBrand = context.getString(R.string.app_brand);

		if(sInProgressBuilder == null) {
			sInProgressBuilder = new NotificationCompat.Builder(context, "uk.co.braratra.android.downloads_notification");
		}

		sInProgressBuilder.setContentTitle(context.getString(R.string._notification_downloading_app_music, appBrand));
		sInProgressBuilder.setContentText(contentText);
		sInProgressBuilder.setColor(context.getResources().getColor(JSAResourceUtil.resolveThemeAttribute(context, R.attr.sdi_notification_highlight_color).resourceId));
		sInProgressBuilder.setSmallIcon(JSAResourceUtil.resolveThemeAttribute(context, R.attr.sdi_notification_download_progress).resourceId);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses the matching PendingIntent, and the
		// differing intent actions keep each notification's target distinct.
		sInProgressBuilder.setContentIntent(PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT));
		sInProgressBuilder.setProgress(100, percentage, false);
		// Alerting only once stops repeated updates from sounding again, and ongoing stops the
		// user from swiping the notification away while downloads run.
		sInProgressBuilder.setOnlyAlertOnce(true);
		sInProgressBuilder.setOngoing(true);
		sInProgressBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);

		final NotificationManager notifyMgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Posting under the same ID replaces the previous progress notification instead of
		// stacking new ones.
		notifyMgr.notify(SDIConstants.NOTIFICATION_ID_DOWNLOAD_IN_PROGRESS, sInProgressBuilder.build());
	}

	private static void removeInProgressNotification(Context context) {

		if(context == null) {
			throw new IllegalArgumentException();
		}

		final NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

		// Cancelling an ID that is not showing has no effect, so this can be called on every halt.
		notificationManager.cancel(SDIConstants.NOTIFICATION_ID_DOWNLOAD_IN_PROGRESS);
	}

	/**
	 * Posts a summary once no user downloads remain; context and db must be non-null.
	 */
	private static void showCompletionNotification(Context context, SQLiteDatabase db, Handler handler, JSAStoppableProcess stoppableProcess) {

		if(context == null || db == null) {
			throw new IllegalArgumentException();
		}

		SDIApplication.getApplicationModel().getDownloadModel();

		final SDIDownloadTrack.DownloadSource[] downloadSources = new SDIDownloadTrack.DownloadSource[] { SDIDownloadTrack.DownloadSource.USER_DOWNLOAD };

		//count completed and failed downloads
		final int completeCount = SDIDownloadTrack.getCompleteCount(db, downloadSources);
		final int failCount = SDIDownloadTrack.getFailureCount(db, downloadSources);

		//if things are done
		if(completeCount != 0 || failCount != 0) {

			//remove all items marked for removal.
			final Bundle bundle = SDIClearCompletedDownloadsJob.buildBundle(downloadSources);
			// Counts are read before the clear job runs, so the notification reports the numbers
			// as they were before completed rows are cleared.
			final SDIClearCompletedDownloadsJob job = new SDIClearCompletedDownloadsJob();
			JSABackgroundJob.Helper.execute(job, context, bundle, handler, stoppableProcess);
		}
	
		// With nothing completed or failed, nothing is cleared and no summary is shown.
		if(completeCount == 0 && failCount == 0) {
			return;
		}

		// A single failure switches the title, text, icon and target to the error variant; the
		// complete count then goes unused.
		final boolean dataDownloadsFailed = failCount != 0;

		final Intent notificationIntent = new Intent(context, SDIApplication.getApplication().getExternalActionActivityClass());
		notificationIntent.setAction(dataDownloadsFailed ? "uk.co.braratra.android.intent.action.VIEW_DOWNLOADS" : "uk.co.braratra.android.intent.action.VIEW_RECENTLY_DOWNLOADED");

		final String notificationText;
		if(dataDownloadsFailed) {
			notificationText = context.getString(R.string._notification_cant_complete_download_error);
		} else {
			final Resources r = context.getResources();
			// Example: completeCount 3 picks the plural form and fills in 3.
			notificationText = r.getQuantityString(R.plurals._notification_n_tracks_downloaded, completeCount, completeCount);
		}

		final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "uk.co.braratra.android.downloads_notification");
		builder.setContentTitle(context.getString(dataDownloadsFailed ? R.string._notification_app_downloads : R.string._notification_app_downloads_complete, context.getString(R.string.app_brand)));
		builder.setContentText(notificationText);
		builder.setColor(context.getResources().getColor(JSAResourceUtil.resolveThemeAttribute(context, R.attr.sdi_notification_highlight_color).resourceId));
		builder.setSmallIcon(dataDownloadsFailed ? JSAResourceUtil.resolveThemeAttribute(context, R.attr.sdi_notification_error).resourceId : JSAResourceUtil.resolveThemeAttribute(context, R.attr.sdi_notification_done).resourceId);
		builder.setContentIntent(PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT));
		// Auto-cancel dismisses the summary when it is tapped, unlike the ongoing progress
		// notification.
		builder.setAutoCancel(true);
		builder.setVisibility(Notification.VISIBILITY_PUBLIC);

		final NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// It uses its own ID, separate from the progress notification, so cancelling progress
		// never removes this summary.
		notificationManager.notify(SDIConstants.NOTIFICATION_ID_DOWNLOAD_COMPLETE, builder.build());
	}

	/**
	 * Posts a dismissible network error that opens the downloads view; context and db must be
	 * non-null.
	 */
	private static void showNetworkInterruptedNotification(Context context, SQLiteDatabase db, Handler handler) {

		if(context == null || db == null) {
			throw new IllegalArgumentException();
		}

		final Intent notificationIntent = new Intent(context, SDIApplication.getApplication().getExternalActionActivityClass());
		notificationIntent.setAction("uk.co.braratra.android.intent.action.VIEW_DOWNLOADS");

		final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "uk.co.braratra.android.downloads_notification");
		builder.setColor(context.getResources().getColor(JSAResourceUtil.resolveThemeAttribute(context, R.attr.sdi_notification_highlight_color).resourceId));
		builder.setContentTitle(context.getString(R.string._notification_app_downloads, context.getString(R.string.app_brand)));
		builder.setContentText(context.getString(R.string._notification_cant_complete_download_network_error));
		builder.setSmallIcon(JSAResourceUtil.resolveThemeAttribute(context, R.attr.sdi_notification_error).resourceId);
		builder.setContentIntent(PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT));
		builder.setAutoCancel(true);
		builder.setVisibility(Notification.VISIBILITY_PUBLIC);

		final NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// removeNetworkInterruptedNotification cancels this same ID once the network allows
		// downloads again.
		notificationManager.notify(SDIConstants.NOTIFICATION_ID_DOWNLOAD_NETWORK_INTERRUPTED, builder.build());
	}

	/**
	 * Posts a dismissible storage error that opens the stream settings screen rather than
	 * downloads; context and db must be non-null.
	 */
	private static void showStorageFolderErrorNotification(Context context, SQLiteDatabase db, Handler handler) {

		if(context == null || db == null) {
			throw new IllegalArgumentException();
		}

		final Intent notificationIntent = new Intent(context, SDIApplication.getApplication().getExternalActionActivityClass());
		notificationIntent.setAction("uk.co.braratra.android.intent.action.VIEW_STREAM_SETTINGS");

		final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "uk.co.braratra.android.downloads_notification");
		builder.setContentTitle(context.getString(R.string._notification_app_downloads, context.getString(R.string.app_brand)));
		builder.setContentText(context.getString(R.string._notification_cant_complete_download_storage_folder_error));
		builder.setSmallIcon(JSAResourceUtil.resolveThemeAttribute(context, R.attr.sdi_notification_error).resourceId);
		builder.setContentIntent(PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT));
		builder.setAutoCancel(true);
		builder.setVisibility(Notification.VISIBILITY_PUBLIC);

		final NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// removeStorageFolderErrorNotification cancels this same ID once the folders are writable
		// again.
		notificationManager.notify(SDIConstants.NOTIFICATION_ID_DOWNLOAD_STORAGE_FOLDER_ERROR, builder.build());
	}

	/**
	 * Cancels the network error notification; context must be non-null.
	 */
	private static void removeNetworkInterruptedNotification(Context context) {

		if(context == null) {
			throw new IllegalArgumentException();
		}

		final NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

		notificationManager.cancel(SDIConstants.NOTIFICATION_ID_DOWNLOAD_NETWORK_INTERRUPTED);
	}

	/**
	 * Cancels the storage error notification; context must be non-null.
	 */
	private static void removeStorageFolderErrorNotification(Context context) {

		if(context == null) {
			throw new IllegalArgumentException();
		}

		final NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

		notificationManager.cancel(SDIConstants.NOTIFICATION_ID_DOWNLOAD_STORAGE_FOLDER_ERROR);
	}

	/**
	 * Shows a debug toast and logs the exception with this class as the tag source, returning null
	 * instead of a Boolean.
	 */
	@Override
	public Boolean handleException(Context context, Bundle bundle, Exception exception, Handler handler) {
		SDIApplication.isDebugging();
		JSAShowDebugToastRunnable.show(context, "error in " + getClass().getSimpleName(), Toast.LENGTH_LONG);
		JSALogUtil.e("error in " + getClass().getSimpleName(), exception, SDIUpdateDownloadNotificationJob.class);
		return null;
	}
}
