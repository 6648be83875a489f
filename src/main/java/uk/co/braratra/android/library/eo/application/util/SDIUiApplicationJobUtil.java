/*
 * Groups the background entry points for push notification handling and user sign-out. Each nested
 * intent service pairs a config, built from its own class and an ID constant, with the job class
 * it runs, and its static startService hands that config to the inherited starter. The sign-out
 * task instead runs its job directly as an async task, with a bundle built by that job.
 */
package uk.co.braratra.android.library.eo.application.util;

import android.content.Context;
import android.content.Intent;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.background.JSABackgroundJobAsyncTask;

import uk.co.braratra.android.library.eo.application.job.SDIProcessPushNotificationJob;
import uk.co.braratra.android.library.eo.application.job.SDISignOutUserJob;
import uk.co.braratra.android.library.eo.application.job.SDIUpdatePushNotificationTagsJob;
import uk.co.braratra.android.library.eo.service.util.SDIJobIntentService;

/**
 * Utility methods for generating jobs/configs in this package.
 * Publicly exposes nested classes and static methods for providing configs and running them.
 *
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class SDIUiApplicationJobUtil {
	
	public static class UpdatePushNotificationTagsIntentService extends SDIJobIntentService {

        public static void startService(final Context context) {
            startService(context, getConfig());
        }

		public static Config getConfig() {
			return new Config(UpdatePushNotificationTagsIntentService.class, ID.UpdatePushNotificationTagsIntentService);
		}

		@Override
		public Class<? extends JSABackgroundJob> getJobClass() {
			return SDIUpdatePushNotificationTagsJob.class;
		}
	}

	public static class ProcessPushNotificationIntentService extends SDIJobIntentService {

        /**
         * The incoming intent is turned into the job's bundle by
         * SDIProcessPushNotificationJob.buildBundle, so the push payload travels inside the config
         * rather than as a separate argument.
         */
        public static void startService(final Context context, final Intent intent) {
            startService(context, getConfig(intent));
        }

		public static Config getConfig(final Intent intent) {
			return new Config(ProcessPushNotificationIntentService.class,
                ID.ProcessPushNotificationIntentService, SDIProcessPushNotificationJob.buildBundle(intent));
		}

		@Override
		public Class<? extends JSABackgroundJob> getJobClass() {
			return SDIProcessPushNotificationJob.class;
		}
	}

	public static class SignoutUserAsyncTask extends JSABackgroundJobAsyncTask<Boolean>{

		/**
		 * The job is created with the same context, and the application id and user email are
		 * packed by SDISignOutUserJob.buildBundle, so this task defines no keys of its own.
		 */
		public SignoutUserAsyncTask(final Context context, final Long applicationId, final String userEmail) {
			super(new SDISignOutUserJob(context), context, SDISignOutUserJob.buildBundle(applicationId, userEmail));
		}


	}
}
