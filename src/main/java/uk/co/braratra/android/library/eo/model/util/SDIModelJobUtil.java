package uk.co.braratra.android.library.eo.model.util;

import android.content.Context;

import nz.co.meldavia.android.background.JSABackgroundJob;

import uk.co.braratra.android.library.eo.model.job.SDICacheStorageFolderStatesJob;
import uk.co.braratra.android.library.eo.model.job.SDIUpdateDownloadModelReleaseJob;
import uk.co.braratra.android.library.eo.service.util.SDIJobIntentService;

/**
 * Contains convenience IntentServices for the model {@link JSABackgroundJob}s supplied in the model package
 */
public class SDIModelJobUtil {

    /**
     * Convenience class to start {@link SDIUpdateDownloadModelReleaseJob}
     */
    public static class UpdateModelDownloadReleaseIntentService extends SDIJobIntentService {
        public static void startService(Context context) {
            startService(context, getConfig());
        }

        /**
         * Get the config object for this JobIntentService
         */
        public static Config getConfig() {
            // Each service pairs its own class with its own ID; reusing another service's ID would
            // route work to the wrong job.
            return new Config(
                UpdateModelDownloadReleaseIntentService.class, ID.UpdateModelDownloadReleaseIntentService
            );
        }


        @Override
        public Class<? extends JSABackgroundJob> getJobClass() {
            // Names the job class this service runs; the base service is left to run it.
            return SDIUpdateDownloadModelReleaseJob.class;
        }
    }

    /**
     * Convenience class to start {@link SDICacheStorageFolderStatesJob}
     */
    public static class CacheStorageFolderStatesIntentService extends SDIJobIntentService {
        public static void startService(Context context) {
            startService(context, getConfig());
        }

        /**
         * Get the config object for this JobIntentService
         */
        public static Config getConfig() {
            return new Config(
                CacheStorageFolderStatesIntentService.class, ID.CacheStorageFolderStatesIntentService
            );
        }

        @Override
        public Class<? extends JSABackgroundJob> getJobClass() {
            // Names the job class this service runs; keep it matching the class named in
            // getConfig().
            return SDICacheStorageFolderStatesJob.class;
        }
    }
}
