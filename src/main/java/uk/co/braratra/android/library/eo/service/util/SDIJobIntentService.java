/*
 * Runs a JSA background job inside a JobIntentService. Callers describe the work with a Config
 * naming a concrete subclass, an ID and an optional Bundle. startService enqueues that work, using
 * the ID's ordinal as the job id and wrapping the bundle in an intent extra. On the worker thread,
 * onHandleWork creates the subclass's job class by reflection and wires an asynchronous job's
 * terminator to the stopped flag. It then runs the job with the application context, a main-thread
 * handler, and this service as the stoppable process. The stopped flag is set either by the system
 * stopping the work or by the job terminating.
 */
package uk.co.braratra.android.library.eo.service.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.JobIntentService;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.service.JSAStoppableProcess;

import uk.co.braratra.android.library.SDIApplication;

public abstract class SDIJobIntentService extends JobIntentService implements JSAStoppableProcess {

    /** job ids; the ordinal is used as the job id when enqueueing work */
    public static enum ID {
        /**
         * Reordering or inserting constants shifts the ordinals, and with them the job ids of
         * every later entry. With the order as it stands, ScanWithMediaScannerIntentService is id
         * 6 and UpdatePartnerDetailsIntentService is id 15.
         */
        CacheStorageFolderStatesIntentService,
        ClearCacheTracksIntentService,
        ClearCompletedDownloadsIntentService,
        DetermineCountryCodeIntentService,
        ProcessPushNotificationIntentService,
        SendPingLogIntentService,
        ScanWithMediaScannerIntentService,
        SendLastFmScrobblesIntentService,
        SpringCleanCacheTracksIntentService,
        SyncPlaylistsIntentService,
        TidyMediaStoreIntentService,
        UpdateCustomDownloadDirectoryIntentService,
        UpdateDownloadNotificationIntentService,
        UpdateEditorialListIntentService,
        UpdateModelDownloadReleaseIntentService,
        UpdatePartnerDetailsIntentService,
        UpdateSessionPurchasedDownloadQueueIntentService,
        UpdatePushNotificationTagsIntentService,
        UpdateReleaseGenresIntentService,
        UpdateStorageFoldersIntentService,
        GetMediaStoreInfoIntentService,
        AddTracksToPlaylistIntentService,
        AddProductsToWishlistIntentService,
        RemoveProductsFromWishlistIntentService,
        UpdateLocalWishlistIntentService,
        UpdateTrackCacheStateIntentService,
        UpdateReleaseCacheStateIntentService,
        UpdateArtistCacheStateIntentService,
        UpdateTrackDownloadDateIntentService,
        AddToDownloadQueueIntentService,
        RestoreFailedDownloadsIntentService,
        RemoveFromDownloadQueueIntentService,
        ClearDownloadQueueIntentService,
        IncrementTrackPlayCountIntentService
    }

    /**
     * holds the parameters for starting a job intent service
     */
    public static class Config {

        /**
         * The two-argument constructor leaves the bundle null, which travels as a null extra and
         * reaches the job as null inputData.
         */
        private Class<? extends JobIntentService> mIntentServiceClass;
        private ID mID;
        private Bundle mBundle;

        public Config(final Class<? extends JobIntentService> intentServiceClass, final ID id) {
            this(intentServiceClass, id, null);
        }

        public Config(final Class<? extends JobIntentService> intentServiceClass, final ID id, final Bundle bundle) {
            mIntentServiceClass = intentServiceClass;
            mID = id;
            mBundle = bundle;
        }

        public Class<? extends JobIntentService> getIntentServiceClass() {
            return mIntentServiceClass;
        }

        public ID getID() {
            return mID;
        }

        public Bundle getBundle() {
            return mBundle;
        }

    }

    private static final String EXTRA_BUNDLE = "extra_bundle";

    public static void startService(final Context context, final Config config) {
        // The job id comes from the ordinal, so a given subclass must always be enqueued with the
        // same ID; for UpdatePartnerDetailsIntentService that is 15.
        JobIntentService.enqueueWork(context, config.getIntentServiceClass(), config.getID().ordinal(), buildIntent(config.getBundle()));
    }

    private static Intent buildIntent(final Bundle inputData) {
        final Intent i = new Intent();
        // The whole bundle goes under one key so onHandleWork can read it back with
        // getBundleExtra.
        i.putExtra(EXTRA_BUNDLE, inputData);
        return i;
    }

    private Handler mUiThreadHandler;
    /**
     * The flag is volatile because it can be written from a thread other than the worker running
     * the job, for example by the job terminator or a stop request.
     */
    private volatile boolean mIsStopped;

    {
        // The handler is built on the main looper, so jobs post their output to the UI thread
        // regardless of which thread creates the service.
        mUiThreadHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Each subclass names the job class to instantiate for every piece of work it receives.
     */
    public abstract Class<? extends JSABackgroundJob> getJobClass();

    @Override
    protected void onHandleWork(final Intent intent) {
        // The flag is reset for each work item, because the same service instance can handle
        // several intents in turn.
        mIsStopped = false;
        final Class<? extends JSABackgroundJob> jobClass = getJobClass();
        final Bundle inputData = intent.getBundleExtra(EXTRA_BUNDLE);
        final JSABackgroundJob job = getJsaJobInstance((Class<? extends JSABackgroundJob<?>>) jobClass);
        // Only asynchronous jobs get a terminator. Calling it marks this process as stopped, which
        // is how such a job reports that it has finished.
        if (job instanceof JSABackgroundJob.SimpleAsynchronousBackgroundJob) {
            final JSABackgroundJob.SimpleAsynchronousBackgroundJob simpleAsynchronousBackgroundJob = (JSABackgroundJob.SimpleAsynchronousBackgroundJob) job;
            simpleAsynchronousBackgroundJob.setJobTerminator(new JSABackgroundJob.AsynchronousBackgroundJob.JobTerminator() {
                @Override
                public void terminate() {
                    mIsStopped = true;
                }
            });
        }
        // The job runs with the application context, not with this service.
        final Context context = SDIApplication.getApplication();
        try {
            job.execute(context, inputData, mUiThreadHandler, this);
        } catch (Exception e) {
            e.printStackTrace();
            // Exceptions thrown by execute are printed and then passed to the job's own exception
            // handler on the same worker thread.
            job.handleException(context, inputData, e, mUiThreadHandler, this);
        }
    }

    @Override
    public boolean onStopCurrentWork() {
        // The flag is set before delegating, and the superclass's return value decides whether the
        // work is rescheduled.
        mIsStopped = true;
        return super.onStopCurrentWork();
    }

    @Override
    public boolean isStopped() {
        return mIsStopped;
    }

    /**
     * Prefers a declared constructor taking a single Context and passes the application to it;
     * otherwise it uses the no-argument constructor. Any of the three reflection failures becomes
     * an IllegalStateException naming the job class.
     */
    private static JSABackgroundJob<?> getJsaJobInstance(final Class<? extends JSABackgroundJob<?>> jobClass) {
        JSABackgroundJob<?> job = null;
        try {
            final Constructor<? extends JSABackgroundJob<?>> contextConstructor = getContextConstructor(jobClass);
            if (contextConstructor != null) {
                job = (JSABackgroundJob)contextConstructor.newInstance(SDIApplication.getApplication());
            } else {
                job = (JSABackgroundJob)jobClass.newInstance();
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("job cannot be instantiated: " + jobClass.getSimpleName(), e);
        } catch (InstantiationException e) {
            throw new IllegalStateException("job cannot be instantiated: " + jobClass.getSimpleName(), e);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("job cannot be instantiated: " + jobClass.getSimpleName(), e);
        }
        return job;
    }

    /**
     * Returns null instead of throwing when no Context constructor is declared, which tells the
     * caller to fall back to the no-argument constructor.
     */
    private static Constructor<? extends JSABackgroundJob<?>> getContextConstructor(final Class<? extends JSABackgroundJob<?>> jobClass) {
        try {
            return jobClass.getDeclaredConstructor(Context.class);
        } catch (NoSuchMethodException e) {
        }
        return null;
    }
}
