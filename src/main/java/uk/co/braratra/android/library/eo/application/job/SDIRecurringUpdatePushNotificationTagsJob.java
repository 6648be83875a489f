/*
 * Defines a periodic job that, when the network is connected and GCM is enabled, starts the intent
 * service that refreshes the push notification tags. scheduleJob registers the job under TAG to
 * repeat every 24 hours, and onRunJob does the work each time it fires.
 */
package uk.co.braratra.android.library.eo.application.job;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;

import java.util.concurrent.TimeUnit;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.application.util.SDIUiApplicationJobUtil;

public class SDIRecurringUpdatePushNotificationTagsJob extends Job {

    public static final String TAG = "job_demo_tag";

    @Override
    protected Result onRunJob(Params params) {

        final boolean isConnected = SDIApplication.getDeviceState().isNetworkConnected();
        final boolean isStillConnected = SDIApplication.getDeviceState().isNetworkConnected();

        // The refresh starts only when both network checks report a connection and the runtime
        // config has GCM enabled; otherwise the run does nothing but still reports success.
        if (isConnected && isStillConnected && SDIApplication.getRuntimeConfig().isGCMEnabled()) {

            // Run the update
            SDIUiApplicationJobUtil.UpdatePushNotificationTagsIntentService.startService(SDIApplication.getApplication());

        }

        return Result.SUCCESS;

    }


    public static void scheduleJob() {
        // setUpdateCurrent(true) makes a repeat call replace a pending request with the same tag
        // instead of adding another; 24 hours is converted to milliseconds for setPeriodic.
        new JobRequest.Builder(SDIRecurringUpdatePushNotificationTagsJob.TAG)
                .setPeriodic(TimeUnit.HOURS.toMillis(24))
                .setRequiresCharging(false)
                .setRequiresDeviceIdle(false)
                .setRequiredNetworkType(JobRequest.NetworkType.CONNECTED)
                .setRequirementsEnforced(true)
                .setUpdateCurrent(true)
                .build()
                .schedule();
    }
    
}
