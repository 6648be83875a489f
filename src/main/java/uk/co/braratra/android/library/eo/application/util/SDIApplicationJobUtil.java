package uk.co.braratra.android.library.eo.application.util;

import android.content.Context;

import nz.co.meldavia.android.background.JSABackgroundJob;

import uk.co.braratra.android.library.eo.application.job.SDIDetermineCountryCodeJob;
import uk.co.braratra.android.library.eo.service.util.SDIJobIntentService;

/**
 * Utility methods for generating jobs/configs in this package.
 * Publicly exposes nested classes and static methods for providing configs and running them.
 *
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class SDIApplicationJobUtil {

    // Runs SDIDetermineCountryCodeJob in the background; callers start it through startService
    // rather than building the config themselves.
    public static class DetermineCountryCodeIntentService extends SDIJobIntentService {

        public static void startService(final Context context) {
            startService(context, getConfig());
        }

        public static SDIJobIntentService.Config getConfig() {
            // Pairs this service class with its own ID, so each job service keeps a distinct
            // identifier.
            return new SDIJobIntentService.Config(DetermineCountryCodeIntentService.class, ID.DetermineCountryCodeIntentService);
        }

        @Override
        public Class<? extends JSABackgroundJob> getJobClass() {
            return SDIDetermineCountryCodeJob.class;
        }
    }
}
