/*
 * Background job that keeps an ongoing notification in step with an auto-upgrade download run. The
 * bundle's notification_type picks the action: "update" recomputes progress counts from the
 * database and the running stream service and posts or refreshes the notification. "halt" removes
 * the notification and runs a job clearing completed auto-upgrade downloads, and
 * "remove_in_progress_notification" only removes it. Showing and cancelling share notification id
 * 6 and one static builder reused across runs, and the three static factories build the matching
 * bundles.
 */
package uk.co.braratra.android.library.eo.database.job;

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

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.runnable.JSAShowToastRunnable;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSALogUtil;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDIDownloadTrack;
import uk.co.braratra.android.library.model.SDIDownloadModel;
import uk.co.braratra.android.library.shop.SDIExternalActionActivity;
import uk.co.braratra.android.library.stream.SDIStreamService;

public class SDIUpdateDownloadUpgradeNotificationJob extends JSABackgroundJob.SimpleBackgroundJob
{

    /**
     * Created on the first show and reused for every later update, so each refresh modifies the
     * same builder.
     */
    private static NotificationCompat.Builder notificationBuilder;

    /**
     * Overrides the stoppable variant so the stop handle can be forwarded to the nested clear job
     * in the halt case.
     */
    @Override
    public Object runStoppableJob(Context applicationContext, Bundle bundle, Handler uiHandler, JSAStoppableProcess stoppableProcess) throws Exception
    {
        return runNotificationJob(applicationContext, bundle, uiHandler, stoppableProcess);
    }

    @Override
    public Object onJobError(Context applicationContext, Bundle bundle, Exception e, Handler uiHandler)
    {
        return onNotificationError(applicationContext, bundle, e, uiHandler);
    }

    public static Bundle upgradeNotificationArgs()
    {
        Bundle args = new Bundle();
        args.putString("notification_type", "update");
        return args;
    }

    public static Bundle haltArgs()
    {
        Bundle args = new Bundle();
        args.putString("notification_type", "halt");
        return args;
    }

    public static Bundle removeProgressArgs()
    {
        Bundle args = new Bundle();
        args.putString("notification_type", "remove_in_progress_notification");
        return args;
    }

    public Boolean runNotificationJob(Context applicationContext, Bundle args, Handler uiHandler, JSAStoppableProcess stoppableProcess) throws Exception
    {

        // A missing type counts as "update"; an unrecognised one throws IllegalArgumentException
        // instead of returning true.
        String notificationType = args.getString("notification_type");
        if (notificationType == null)
            notificationType = "update";

        if (notificationType.equals("update"))
        {
            updateUpgradeNotification(applicationContext, SDIApplication.getInstance().getDatabaseHelper().getWritableDatabase());
        }
        else if (notificationType.equals("halt"))
        {

            // The notification is cancelled first, then completed AUTO_UPGRADE downloads are
            // cleared by another job run with the same handler and stop handle.
            cancelUpgradeNotification(applicationContext);
            JSABackgroundJob.Helper.executeJob(
                    new SDIClearCompletedDownloadsJob(),
                    applicationContext,
                    SDIClearCompletedDownloadsJob.bundleForDownloadSources(new SDIDownloadTrack.DownloadSource[] { SDIDownloadTrack.DownloadSource.AUTO_UPGRADE }),
                    uiHandler,
                    stoppableProcess);

        }
        else if (notificationType.equals("remove_in_progress_notification"))
        {

            cancelUpgradeNotification(applicationContext);

        }
        else
        {
            throw new IllegalArgumentException("notification type unknown: " + notificationType);
        }

        return true;
    }

    /**
     * Does nothing unless the download model reports an upgrade in progress, and posts nothing
     * when the total count comes to zero.
     */
    private static void updateUpgradeNotification(final Context context, final SQLiteDatabase db)
    {

        if (context == null || db == null)
            throw new IllegalArgumentException();

        final SDIDownloadModel downloadModel = SDIApplication.getModels().getDownloadModel();

        if (downloadModel.isUpgrading())
        {

            final SDIDownloadTrack.DownloadSource[] downloadSources = new SDIDownloadTrack.DownloadSource[] { SDIDownloadTrack.DownloadSource.AUTO_UPGRADE };

            // Three counts over AUTO_UPGRADE downloads, read before the transaction below:
            // pending, finished and active.
            final int notInProgressCount = SDIDownloadTrack.countPending(db, downloadSources);
            final int notInProgressPaidCount = SDIDownloadTrack.countFinished(db, downloadSources);
            final int notInProgressRatio = SDIDownloadTrack.countActive(db, downloadSources);

            List<SDIStreamService.Streamable> tracksToStream = SDIStreamService.getRunningService().getStreamables();

            // The hasDownloadSource lookups for each streamable run inside one transaction,
            // committed only after the whole mapping finishes; an exception leaves it uncommitted,
            // so endTransaction rolls it back and the exception propagates.
            db.beginTransaction();
            final List<Double> ratios;
            try
            {

                ratios = JSAArrayUtil.map(tracksToStream, new JSAArrayUtil.MapFunction<SDIStreamService.Streamable, Double>()
                {
                    @Override
                    public Double apply(SDIStreamService.Streamable streamable)
                    {

                        Double result = null;
                        // A streamable yields its download progress only if it is a download-track
                        // streamable whose track has the AUTO_UPGRADE source and is currently
                        // downloading; every other streamable yields null.
                        if (streamable instanceof SDIStreamService.DownloadTrackStreamable)
                        {

                            SDIStreamService.DownloadTrackStreamable downloadTrackStreamable = (SDIStreamService.DownloadTrackStreamable) streamable;
                            boolean isAutoUpgrade = SDIDownloadTrack.hasDownloadSource(db, downloadTrackStreamable.getDownloadTrackId(), downloadSources);
                            if (isAutoUpgrade && downloadModel.isDownloading(downloadTrackStreamable.getDownloadTrackId()))
                                result = downloadModel.getDownloadProgress(downloadTrackStreamable.getDownloadTrackId());

                        }

                        return result;
                    }
                });

                db.setTransactionSuccessful();

            }
            finally
            {
                db.endTransaction();
            }

            // Active downloads beyond the streamables count as finished, clamped at zero. Example:
            // pending 4, finished 2, active 3 and 1 streamable give activeCount 2, finishedCount 4
            // and totalCount 1 + 4 + 4 = 9.
            final int activeCount = Math.max(notInProgressRatio - ratios.size(), 0);
            final int finishedCount = notInProgressPaidCount + activeCount;
            final int totalCount = ratios.size() + notInProgressCount + finishedCount;

            if (totalCount != 0)
            {
                showUpgradeNotification(context, finishedCount, totalCount);
            }

        }

    }

    private static void showUpgradeNotification(Context context, int finishedCount, int totalCount)
    {

        if (context == null)
            throw new IllegalArgumentException();

        Resources resources = context.getResources();

        Intent intent = new Intent(context, SDIExternalActionActivity.class);
        intent.setAction("uk.co.braratra.android.intent.action.VIEW_STREAM_SETTINGS");

        // totalCount chooses the plural form; the arguments are the item being worked on,
        // finishedCount + 1 but at least 1, and the total, so the example above passes 5 and 9.
        String notificationText = resources.getQuantityString(R.plurals._notification_upgrading_message, totalCount, Math.max(1, finishedCount + 1), totalCount);
        String statusBarText = resources.getQuantityString(R.plurals._upgrading_app_music_message_long, totalCount, Math.max(1, finishedCount + 1), totalCount);

        // Both strings take the same arguments; only the long form is handed to the download
        // model.
        SDIApplication.getModels().getDownloadModel().setUpgradeMessage(statusBarText);

        final String appName = context.getString(R.string.sdigital);

        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(context);

        notificationBuilder.setContentTitle(context.getString(R.string._notification_upgrading_app_music, appName));
        notificationBuilder.setContentText(notificationText);
        notificationBuilder.setSmallIcon(R.drawable.ic_stat_notify_upgrade_process);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent across refreshes,
        // opening SDIExternalActionActivity with the stream-settings action.
        notificationBuilder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        // Only the first post alerts the user, later refreshes update silently, and ongoing keeps
        // the notification from being swiped away.
        notificationBuilder.setOnlyAlertOnce(true);
        notificationBuilder.setOngoing(true);

        NotificationManager nm = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        // Id 6 is the one cancelUpgradeNotification removes; posting again with it replaces the
        // existing notification.
        nm.notify(6, notificationBuilder.build());

    }

    private static void cancelUpgradeNotification(Context context)
    {

        if (context == null)
            throw new IllegalArgumentException();

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(6);

    }

    /**
     * Debug builds post a toast through uiHandler; all builds log the error, and null is returned
     * in place of a Boolean result.
     */
    public Boolean onNotificationError(Context applicationContext, Bundle bundle, Exception e, Handler uiHandler)
    {

        if (SDIApplication.isDebugBuild())
            uiHandler.post(new JSAShowToastRunnable(applicationContext, "error in " + getClass().getSimpleName(), Toast.LENGTH_LONG));

        JSALogUtil.logError("error in " + getClass().getSimpleName(), e, SDIUpdateDownloadUpgradeNotificationJob.class);

        return null;
    }

}
