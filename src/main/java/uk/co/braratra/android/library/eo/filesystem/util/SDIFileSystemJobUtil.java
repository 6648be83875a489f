/*
 * Declares three job-service wrappers, each linking a background job class to an
 * SDIJobIntentService so the job can be started from a Context. Each wrapper builds a Config from
 * its own service class and an ID constant, passes it to the inherited startService, and names its
 * job through getJobClass. Only the cache-clearing wrapper attaches a request bundle.
 */
package uk.co.braratra.android.library.eo.filesystem.util;

import android.content.Context;

import nz.co.meldavia.android.background.JSABackgroundJob;

import uk.co.braratra.android.library.eo.filesystem.job.SDIClearCacheTracksJob;
import uk.co.braratra.android.library.eo.filesystem.job.SDISpringCleanCacheTracksJob;
import uk.co.braratra.android.library.eo.filesystem.job.SDITidyMediaStoreJob;
import uk.co.braratra.android.library.eo.service.util.SDIJobIntentService;

public class SDIFileSystemJobUtil {

    public static class ClearCacheTracksIntentService extends SDIJobIntentService {

        public static void startService(Context context, boolean skipLimit) {
            // The skipLimit flag reaches the job only through the bundle built by
            // SDIClearCacheTracksJob.buildBundle.
            startService(context, new Config(ClearCacheTracksIntentService.class, ID.ClearCacheTracksIntentService, SDIClearCacheTracksJob.buildBundle(skipLimit)));
        }

        @Override
        public Class<? extends JSABackgroundJob> getJobClass() {
            return SDIClearCacheTracksJob.class;
        }
    }

    public static class SpringCleanCacheTracksIntentService extends SDIJobIntentService {

        public static void startService(Context context) {
            startService(context, getConfig());
        }

        /**
         * Kept separate from startService so callers can obtain the same Config without starting
         * the service.
         */
        public static SDIJobIntentService.Config getConfig() {
            return new Config(SpringCleanCacheTracksIntentService.class, ID.SpringCleanCacheTracksIntentService);
        }

        @Override
        public Class<? extends JSABackgroundJob> getJobClass() {
            return SDISpringCleanCacheTracksJob.class;
        }
    }

    public static class TidyMediaStoreIntentService extends SDIJobIntentService {

        public static void startService(Context context) {
            startService(context, getConfig());
        }

        public static SDIJobIntentService.Config getConfig() {
            // Builds the Config without a request bundle; SDITidyMediaStoreJob ignores its request
            // and finds its folder itself.
            return new Config(TidyMediaStoreIntentService.class, ID.TidyMediaStoreIntentService);
        }

        @Override
        public Class<? extends JSABackgroundJob> getJobClass() {
            return SDITidyMediaStoreJob.class;
        }
    }
}
