/*
 * Concrete entry points that pair each job with the way it is started. SendPlaylistToGearAsyncTask
 * runs the Gear playlist job through an async task. The two JobIntentService subclasses enqueue
 * their work through SDIJobIntentService and return their job class, so onHandleWork can
 * instantiate it for each intent.
 */
package uk.co.braratra.android.library.eo.service.util;

import android.content.Context;

import java.io.File;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.background.JSABackgroundJobAsyncTask;

import uk.co.braratra.android.library.eo.service.job.SDIScanWithMediaScannerJob;
import uk.co.braratra.android.library.eo.service.job.SDISendPlaylistToGearJob;
import uk.co.braratra.android.library.eo.service.job.SDIUpdatePartnerDetailsJob;

public class SDIServiceJobUtil {

    public static class SendPlaylistToGearAsyncTask extends JSABackgroundJobAsyncTask<Boolean> {

        public SendPlaylistToGearAsyncTask(final Context context, final long playlistId) {
            // The playlist id is packed with the job's own builder, so the bundle uses the key
            // that the job's execute reads.
            super(new SDISendPlaylistToGearJob(), context, SDISendPlaylistToGearJob.buildBundle(playlistId));
        }

    }

    public static class UpdatePartnerDetailsIntentService extends SDIJobIntentService {

        public static void startService(final Context context) {
            // No bundle is passed, so the partner job receives null inputData, which it never
            // reads.
            SDIJobIntentService.startService(context, new Config(UpdatePartnerDetailsIntentService.class, ID.UpdatePartnerDetailsIntentService));
        }

        @Override
        public Class<? extends JSABackgroundJob> getJobClass() {
            return SDIUpdatePartnerDetailsJob.class;
        }

    }

    public static class ScanWithMediaScannerIntentService extends SDIJobIntentService {

        public static void startFileService(final Context context, final File file) {
            // File and folder starts share one service class and job id 6. The bundle's type tag
            // tells the job which case applies.
            SDIJobIntentService.startService(context, new SDIJobIntentService.Config(ScanWithMediaScannerIntentService.class, ID.ScanWithMediaScannerIntentService, SDIScanWithMediaScannerJob.buildFileBundle(file)));
        }

        public static void startFolderService(final Context context, final File folder) {
            SDIJobIntentService.startService(context, new SDIJobIntentService.Config(ScanWithMediaScannerIntentService.class, ID.ScanWithMediaScannerIntentService, SDIScanWithMediaScannerJob.buildFolderBundle(folder)));
        }

        @Override
        public Class<? extends JSABackgroundJob> getJobClass() {
            // onHandleWork creates a fresh instance of this class for every enqueued intent.
            return SDIScanWithMediaScannerJob.class;
        }

    }
}
