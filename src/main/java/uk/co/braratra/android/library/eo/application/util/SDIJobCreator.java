package uk.co.braratra.android.library.eo.application.util;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;

import uk.co.braratra.android.library.eo.application.job.SDIRecurringUpdatePushNotificationTagsJob;

/**
 * Get the {@link Job} for the provided tag & supply it back to the {@link com.evernote.android.job.JobManager}
 *
 */
public class SDIJobCreator implements JobCreator {

    @Override
    public Job create(final String tag) {
        // The tag must match the one the job was scheduled under exactly; a null tag makes the
        // switch throw.
        switch(tag) {
            case "job_demo_tag":
                return new SDIRecurringUpdatePushNotificationTagsJob();
            // Unknown tags return null so the job manager can treat them as having no job to
            // create.
            default: return null;
        }
    }
}
