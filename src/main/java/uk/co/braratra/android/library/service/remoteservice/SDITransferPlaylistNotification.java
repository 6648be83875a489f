/*
 * Shows one status-bar notification for sending a playlist, posted under a fixed tag and id so
 * each call replaces the last. The start, error and message methods build a fresh notification and
 * clear the cached progress builder. notifyProgress reuses that builder, which carries an ongoing
 * flag and a cancel action, and throttles itself through the shared timestamp. All state is
 * static, so every caller in the process shares it.
 */
package uk.co.braratra.android.library.service.remoteservice;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import nz.co.meldavia.android.util.JSAResourceUtil;

import uk.co.braratra.android.library.R;

public class SDITransferPlaylistNotification {
    private static final String NOTIFICATION_TAG = "SDITransferPlaylist";

    /**
     * Milliseconds of the last posted progress update. It starts at 0, so the first update passes
     * the throttle, and notifyStartTransfer does not reset it.
     */
    public static long lastProgressUpdate;
    /**
     * Null means the next notifyProgress rebuilds it with the ongoing flag and cancel button.
     * Every other notify method forces this by clearing it.
     */
    public static NotificationCompat.Builder mProgressBuilder;

    public static void notifyStartTransfer(Context context) {
        mProgressBuilder = null;

        NotificationCompat.Builder builder = buildBaseNotification(context);
        builder.setContentText(context.getString(R.string.playlist_transfer_starting));
        builder.setTicker(context.getString(R.string.playlist_transfer_starting));
        notify(context, builder.build());
    }

    public static void notifyProgress(Context context, int numberOfTracks, int trackIndex, int trackProgress) {
        // throttle updates to one every two seconds
        if (System.currentTimeMillis() - lastProgressUpdate < 2000L)
            return;

        if(mProgressBuilder == null) {
            mProgressBuilder = buildBaseNotification(context);
            mProgressBuilder.setOngoing(true);

            // The cancel button starts SDITransferPlaylistService with the cancel action.
            // FLAG_CANCEL_CURRENT with request code 1 replaces any earlier pending intent for that
            // request.
            mProgressBuilder.addAction(JSAResourceUtil.resolveThemeAttribute(context, R.attr.sdi_notification_cancel).resourceId, context.getString(R.string.cancel), PendingIntent.getService(context, 1, new Intent(context, SDITransferPlaylistService.class).setAction("action_cancel_transfer"), PendingIntent.FLAG_CANCEL_CURRENT));
        }

        mProgressBuilder.setProgress(0,0,false);

        float numberFloat = numberOfTracks;
        // Each track is worth 100/numberOfTracks percent, and trackProgress adds its share. For
        // example, 4 tracks, index 1 and progress 50 give 25 + 12.5, cast to 37.
        int percentComplete = (int)(trackIndex/numberFloat*100f + trackProgress/numberFloat);
        // trackIndex is zero-based, so it is shown as trackIndex+1 after the percentage and before
        // the total.
        mProgressBuilder.setContentText(String.format(context.getString(R.string.playlist_transfer_progress), percentComplete, trackIndex+1, numberOfTracks)).setProgress(100, percentComplete, false);
        notify(context, mProgressBuilder.build());
        // Recorded only after a post, so calls skipped by the throttle do not push the two-second
        // window forward.
        lastProgressUpdate = System.currentTimeMillis();
    }

    public static void notifyError(Context context, String message) {
        mProgressBuilder = null;
        NotificationCompat.Builder builder = buildBaseNotification(context);
        builder.setContentTitle(context.getString(R.string.playlist_transfer_error_sending_playlist));
        builder.setTicker(context.getString(R.string.playlist_transfer_error_sending_playlist) + " - " + message);
        builder.setAutoCancel(true);
        builder.setOngoing(false);
        builder.setContentText(message);
        notify(context, builder.build());
    }

    public static void notifyMessage(Context context, String message) {
        mProgressBuilder = null;
        NotificationCompat.Builder builder = buildBaseNotification(context);
        builder.setContentText(message);
        builder.setTicker(message);
        notify(context, builder.build());
    }

    private static NotificationCompat.Builder buildBaseNotification(Context context) {
        return new NotificationCompat.Builder(context, "uk.co.braratra.android.transfer_notification")
                .setSmallIcon(JSAResourceUtil.resolveThemeAttribute(context, R.attr.sdi_notification_icon).resourceId)
                .setContentTitle(context.getString(R.string.playlist_transfer_sending_playlist))
                .setTicker(context.getString(R.string.playlist_transfer_sending_playlist))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setOnlyAlertOnce(true)
                .setColor(context.getResources().getColor(JSAResourceUtil.resolveThemeAttribute(context, R.attr.sdi_notification_highlight_color).resourceId))
                .setAutoCancel(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(false);
    }

    private static void notify(Context context, Notification notification) {
        NotificationManager notificationManger = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The tag-based call needs API level 5. Older levels use the tag's hash code as the id,
        // and cancel mirrors this branch so it removes the same notification.
        if (Build.VERSION.SDK_INT >= 5) {
            notificationManger.notify(NOTIFICATION_TAG, 0, notification);
        } else {
            notificationManger.notify(NOTIFICATION_TAG.hashCode(), notification);
        }
    }

	public static void cancel(Context context) {
		final NotificationManager nMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= 5) {
			nMgr.cancel(NOTIFICATION_TAG, 0);
		} else {
			nMgr.cancel(NOTIFICATION_TAG.hashCode());
		}
	}
}
