/*
 * Starts the app's background jobs, either synchronously on the caller's thread or by queuing them
 * in job intent services. The constructor injects the launcher itself, so the application model is
 * set before any method runs. updateLoggedInUserId and syncPlaylists build a job and execute it
 * directly, blocking until it finishes. The nested services each pair a service ID and an optional
 * extras bundle with the job class that getJobClass returns, which the base service uses to run
 * that job. The sync jobs call back into this launcher to fetch the user id.
 */
package uk.co.braratra.android.library.eo.application.launcher;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.security.SignatureException;
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;

import nz.co.braranex.android.util.JDHInjectUtil;
import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.background.JSABackgroundJobLauncher;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSALogUtil;

import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.eo.application.job.SDIUpdateCustomDownloadDirectoryJob;
import uk.co.braratra.android.library.eo.application.job.SDIUpdateEditorialListJob;
import uk.co.braratra.android.library.eo.application.job.SDIUpdateLoggedInUserIdJob;
import uk.co.braratra.android.library.eo.application.job.playlist.SDISyncPlaylistsJob;
import uk.co.braratra.android.library.eo.server.util.SDIServerJobUtil;
import uk.co.braratra.android.library.eo.service.util.SDIJobIntentService;
import uk.co.braratra.android.library.shop.SDIShopHelper;
import uk.co.braratra.commons.eo.server.playlist.SCMSyncUserPlaylistsJob;
import uk.co.braratra.commons.util.SCMServerUtil;

public class SDIApplicationJobLauncher extends JSABackgroundJobLauncher {

    // dependencies
    @Inject SDIApplicationModel mApplicationModel;

    // constructors
    public SDIApplicationJobLauncher(Context applicationContext) {
        super(applicationContext);
        // Injects right after the superclass is built, so mApplicationModel is ready before any
        // public method uses it.
        JDHInjectUtil.inject(applicationContext, this);
    }

    // public
    public SDIUpdateLoggedInUserIdJob.Result updateLoggedInUserId() throws Exception {
        // Uses the default stored token, not one passed in, so this works inside a sync that was
        // given its own token.
        JSATuple<String, String> serverAccessTokenTuple = SDIServerJobUtil.getDefaultAccessTokenTuple();
        SDIUpdateLoggedInUserIdJob updateLoggedInUserIdJob = new SDIUpdateLoggedInUserIdJob(getContext());
        // Runs on the calling thread and returns the job's result; a failure is returned in the
        // result, while exceptions propagate.
        return updateLoggedInUserIdJob.execute(new SCMServerUtil.ServerAccessToken(serverAccessTokenTuple));
    }

    public void syncPlaylistsInIntentService() {
        // Only logs and returns when logged out, so nothing is queued; the sync job checks login
        // again when it runs.
        if (!SDIShopHelper.isUserLoggedIn()) {
            JSALogUtil.e("ignoring playlist sync. user not logged in");
            return;
        }

        SyncPlaylistsIntentService.startService(getContext());
    }

    public SCMSyncUserPlaylistsJob.Result syncPlaylists(SCMServerUtil.ServerAccessToken serverAccessToken, JSAStoppableProcess stoppableProcess) throws InterruptedException, ExecutionException, SignatureException, IOException {
        // A new job per call, run on the caller's thread with the given token rather than through
        // the service.
        return new SDISyncPlaylistsJob(getContext()).execute(serverAccessToken, stoppableProcess);
    }

    public void updateCustomDownloadDirectoryInIntentService(File downloadDirectory) {
        UpdateCustomDownloadDirectoryIntentService.startService(getContext(), downloadDirectory);
    }

    // ----------------------------------------------//
    // ----------------- INNER CLASSES --------------//
    // ----------------------------------------------//
    public static class UpdateEditorialListIntentService extends SDIJobIntentService {

        public static void startService(Context applicationContext, String editorialListId) {
            // The list id travels in the bundle that the editorial job builds, so the service can
            // pass it to that job.
            startService(applicationContext, new Config(
                    UpdateEditorialListIntentService.class,
                    ID.UpdateEditorialListIntentService,
                    SDIUpdateEditorialListJob.buildBundle(editorialListId)
            ));
        }

        @Override
        public Class<? extends JSABackgroundJob> getJobClass() {
            return SDIUpdateEditorialListJob.class;
        }

    }

    public static class SyncPlaylistsIntentService extends SDIJobIntentService {

        public static void startService(Context applicationContext) {
            startService(applicationContext, getConfig());
        }

        /**
         * No extras bundle, so the sync job gets no token extras and falls back to the stored
         * token.
         */
        public static Config getConfig() {
            return new Config(
                    SyncPlaylistsIntentService.class,
                    ID.SyncPlaylistsIntentService
            );
        }

        @Override
        public Class<? extends JSABackgroundJob> getJobClass() {
            return SDISyncPlaylistsJob.class;
        }

    }

    public static class UpdateCustomDownloadDirectoryIntentService extends SDIJobIntentService {

        public static void startService(Context applicationContext, File downloadDirectory) {
            // The directory is packed into the extras by the job's own buildBundle, keeping the
            // key format with that job.
            startService(applicationContext, new Config(
                    UpdateCustomDownloadDirectoryIntentService.class,
                    ID.UpdateCustomDownloadDirectoryIntentService,
                    SDIUpdateCustomDownloadDirectoryJob.buildBundle(downloadDirectory)
            ));
        }

        @Override
        public Class<? extends JSABackgroundJob> getJobClass() {
            return SDIUpdateCustomDownloadDirectoryJob.class;
        }
    }
}
