/*
 * Gathers the app's network, database and job-queue services behind one facade that other code
 * calls. Dependencies supplies the collaborators, and ObjectGraphDependencies fills them from the
 * injection graph for a given Context. The constructor copies them out and registers a ticket
 * callback on the JobManager. Shop sections are looked up in the shop home model's cache before
 * the network is asked, while playlist and track queries pass straight to the database hub. Sync
 * requests become ticket jobs that carry callbacks from SDIDataHubCallbacks through a registration
 * pack, and genres are refreshed and read inside a Single.
 */
package uk.co.braratra.android.library.datahub;

import android.content.Context;

import com.birbit.android.jobqueue.JobManager;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.TagConstraint;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.inject.Inject;

import nz.co.braranex.android.util.JDHInjectUtil;
import nz.co.meldavia.android.jobqueue2.JSATicketJobManagerCallback;
import nz.co.meldavia.android.jobqueue2.JSATicketQueueJob;
import nz.co.meldavia.android.ticket.JSATicketMaster;

import rx.Observable;
import rx.Single;
import rx.SingleSubscriber;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;

import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.eo.SDIEditorialRelease;
import uk.co.braratra.android.library.eo.SDIFormat;
import uk.co.braratra.android.library.eo.SDIGenre;
import uk.co.braratra.android.library.eo.SDIPlaylist;
import uk.co.braratra.android.library.eo.SDIPrismicRelease;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.eo.model.SDIJsonMerchandisingList;
import uk.co.braratra.android.library.eo.model.SDISectionData;
import uk.co.braratra.android.library.model.SDIPreferencesModel;
import uk.co.braratra.android.library.model.SDIShopHomeModel;
import uk.co.braratra.android.library.model.SDIYourMusicModel;
import uk.co.braratra.android.library.playlist.SDIPlayableDataPlaylistTrack;
import uk.co.braratra.android.library.service.SDIGenresUpdater;
import uk.co.braratra.android.library.service.SDILocalTrackUpdater;
import uk.co.braratra.android.library.service.SDILockerTrackUpdater;
import uk.co.braratra.android.library.service.auto.SDIVoiceSearchState;
import uk.co.braratra.android.library.ui.helper.SDIPlayableItem;
import uk.co.braratra.commons.util.SCMServerUtil;

public class SDIDataHub
{
    /**
     * Single ids ask the job queue to keep one pending instance per id. The local and locker ids
     * differ, so a local sync and a full locker sync can both wait at the same time.
     */
    private static final String SYNC_LOCAL_SINGLE_INSTANCE_ID = "sync_local_tracks_single_instance";
    private static final String SYNC_LOCKER_SINGLE_INSTANCE_ID = "sync_locker_tracks_single_instance";
    /**
     * Every sync job shares this group, so the queue runs them one after another rather than in
     * parallel.
     */
    private static final String SYNC_TRACKS_GROUP = "sync_tracks";
    /**
     * This tag is carried by the three locker jobs and is the only handle cancelLockerTrackSync
     * uses; the local sync job does not have it.
     */
    private static final String SYNC_LOCKER_TRACKS_TAG = "sync_locker_tracks_tag";

    private final Context mContext;
    private final SDINetworkHub mNetworkHub;
    private final SDIDatabaseHub mDatabaseHub;
    private final JSATicketMaster mTicketMaster;
    private final SDIDataHubCallbacks mDataHubCallbacks;
    private final JobManager mJobManager;
    /**
     * Wraps mJobManager and is registered on it in the constructor. Cancellation goes through this
     * callback rather than straight to the job manager.
     */
    private final JSATicketJobManagerCallback mJobManagerCallback;
    private final SDIDbHelper mDbHelper;
    private final SDIApplicationModel mApplicationModel;
    private final SDIRuntimeConfig mRuntimeConfig;

    public interface Dependencies {
        Context getContext();
        SDINetworkHub getNetworkHub();
        SDIDatabaseHub getDatabaseHub();
        JSATicketMaster getTicketMaster();
        SDIDataHubCallbacks getDataHubCallbacks();
        JobManager getJobManager();
        SDIDbHelper getDbHelper();
        SDIApplicationModel getApplicationModel();
        SDIRuntimeConfig getRuntimeConfig();
    }

    public static final class ObjectGraphDependencies implements Dependencies
    {
        @Inject SDINetworkHub mNetworkHub;
        @Inject SDIDatabaseHub mDatabaseHub;
        @Inject JSATicketMaster mTicketMaster;
        @Inject SDIDataHubCallbacks mDataHubCallbacks;
        @Inject JobManager mJobManger;
        @Inject SDIDbHelper mDbHelper;
        @Inject SDIApplicationModel mApplicationModel;
        @Inject SDIRuntimeConfig mRuntimeConfig;

        private final Context mContext;

        public ObjectGraphDependencies(Context context) { JDHInjectUtil.inject(context, this); mContext = context; }

        @Override public Context getContext() { return mContext; }
        @Override public SDINetworkHub getNetworkHub() { return mNetworkHub; }
        @Override public SDIDatabaseHub getDatabaseHub() { return mDatabaseHub; }
        @Override public JSATicketMaster getTicketMaster() { return mTicketMaster; }
        @Override public SDIDataHubCallbacks getDataHubCallbacks() { return mDataHubCallbacks; }
        @Override public JobManager getJobManager() { return mJobManger; }
        @Override public SDIDbHelper getDbHelper() { return mDbHelper; }
        @Override public SDIApplicationModel getApplicationModel() { return mApplicationModel; }
        @Override public SDIRuntimeConfig getRuntimeConfig() { return mRuntimeConfig; }
    }

    public SDIDataHub(Dependencies dependencies)
    {
        mContext = dependencies.getContext();
        mNetworkHub = dependencies.getNetworkHub();
        mDatabaseHub = dependencies.getDatabaseHub();
        mTicketMaster = dependencies.getTicketMaster();
        mDataHubCallbacks = dependencies.getDataHubCallbacks();
        mJobManager = dependencies.getJobManager();
        // The callback is built from, and registered on, the same JobManager that later receives
        // every sync job and serves cancelLockerTrackSync.
        mJobManagerCallback = new JSATicketJobManagerCallback(mJobManager);
        mJobManager.addCallback(mJobManagerCallback);
        mDbHelper =  dependencies.getDbHelper();
        mApplicationModel = dependencies.getApplicationModel();
        mRuntimeConfig = dependencies.getRuntimeConfig();
    }

    public Single<Boolean> registerUserAcceptanceObservable(SCMServerUtil.ServerAccessToken accessToken, String reason)
    {
        // The sent flag is cleared and the latest terms version is stored before the request. If
        // the call fails or is never subscribed, the model still shows the new version as not yet
        // sent.
        mApplicationModel.setUserAcceptedTermsAndConditionsSent(false);
        mApplicationModel.setUserAcceptedTermsAndConditionsVersion(mRuntimeConfig.getLatestTermsAndConditionsVersion());
        // doOnSuccess sets the flag for any emitted value, whether isAccepted is true or false; an
        // error leaves it false.
        return mNetworkHub.registerUserAcceptanceObservable(accessToken, reason).doOnSuccess(new Action1<Boolean>()
        {
            @Override
            public void call(Boolean isAccepted)
            {
                mApplicationModel.setUserAcceptedTermsAndConditionsSent(true);
            }
        });
    }

    /**
     * Cached sections are served from the shop home model. Otherwise the network result is turned
     * into SDISectionData and stored under key, so a later call for the same key skips the
     * network.
     */
    public Observable<SDISectionData> getEditorialContent(final String key)
    {
        final SDIShopHomeModel shopHomeModel = mApplicationModel.getShopHomeModel();
        if(shopHomeModel.hasSectionData(key)) {
            // fromCallable reads the cache when the Observable is subscribed, not when this method
            // returns.
            return Observable.fromCallable(new Callable<SDISectionData>()
            {
                @Override
                public SDISectionData call() throws Exception {
                    return shopHomeModel.getSectionData(key);
                }
            });
        }
        // The requesting flag is raised as soon as this method runs, before anyone subscribes.
        // doAfterTerminate lowers it on completion or error, and doOnUnsubscribe lowers it when
        // the subscriber leaves early.
        shopHomeModel.setIsRequestingSectionReleases(key, true);
        return mNetworkHub.getEditorialContent(key).doAfterTerminate(
                new Action0()
                {
                    @Override
                    public void call()
                    {
                        shopHomeModel.setIsRequestingSectionReleases(key, false);
                    }
                }).doOnUnsubscribe(
                new Action0()
                {
                    @Override
                    public void call()
                    {
                        shopHomeModel.setIsRequestingSectionReleases(key, false);
                    }
                }).map(new Func1<List<SDIEditorialRelease>, SDISectionData>()
        {
            @Override
            public SDISectionData call(List<SDIEditorialRelease> editorialReleases)
            {
                // Only a successful response reaches the cache. On error nothing is stored, so the
                // next call goes to the network again.
                SDISectionData sectionData = new SDISectionData(key, editorialReleases);
                shopHomeModel.setSectionData(key, sectionData);
                return sectionData;
            }
        });
    }

    /**
     * Follows the same cache-then-network flow as getEditorialContent, but the section also keeps
     * the title from the merchandising list.
     */
    public Observable<SDISectionData> getMerchandisingContent(final String key)
    {
        final SDIShopHomeModel shopHomeModel = mApplicationModel.getShopHomeModel();
        if(shopHomeModel.hasSectionData(key)) {
            return Observable.fromCallable(new Callable<SDISectionData>()
            {
                @Override
                public SDISectionData call() throws Exception {
                    return shopHomeModel.getSectionData(key);
                }
            });
        }
        shopHomeModel.setIsRequestingSectionReleases(key, true);
        return mNetworkHub.getMerchandisingContent(key).doAfterTerminate(
                new Action0()
                {
                    @Override
                    public void call()
                    {
                        shopHomeModel.setIsRequestingSectionReleases(key, false);
                    }
                }).doOnUnsubscribe(
                new Action0()
                {
                    @Override
                    public void call()
                    {
                        shopHomeModel.setIsRequestingSectionReleases(key, false);
                    }
                }).map(new Func1<SDIJsonMerchandisingList, SDISectionData>()
        {
            @Override
            public SDISectionData call(SDIJsonMerchandisingList merchandisingList)
            {
                SDISectionData sectionData = new SDISectionData(key, merchandisingList.getReleases(), merchandisingList.getTitle());
                shopHomeModel.setSectionData(key, sectionData);
                return sectionData;
            }
        });
    }

    /**
     * Follows the same cache-then-network flow again, fed by the Prismic call on the network hub.
     */
    public Observable<SDISectionData> getPrismicContent(final String key)
    {
        final SDIShopHomeModel shopHomeModel = mApplicationModel.getShopHomeModel();
        if(shopHomeModel.hasSectionData(key)) {
            return Observable.fromCallable(new Callable<SDISectionData>()
            {
                @Override
                public SDISectionData call() throws Exception {
                    return shopHomeModel.getSectionData(key);
                }
            });
        }
        shopHomeModel.setIsRequestingSectionReleases(key, true);
        return mNetworkHub.getPrismicContent(key).doAfterTerminate(
                new Action0()
                {
                    @Override
                    public void call()
                    {
                        shopHomeModel.setIsRequestingSectionReleases(key, false);
                    }
                }).doOnUnsubscribe(
                new Action0()
                {
                    @Override
                    public void call()
                    {
                        shopHomeModel.setIsRequestingSectionReleases(key, false);
                    }
                }).map(new Func1<List<SDIPrismicRelease>, SDISectionData>()
        {
            @Override
            public SDISectionData call(List<SDIPrismicRelease> prismicReleases)
            {
                SDISectionData sectionData = new SDISectionData(key, prismicReleases);
                shopHomeModel.setSectionData(key, sectionData);
                return sectionData;
            }
        });
    }

    /**
     * This method and the playlist and locker query methods below hand their arguments unchanged
     * to the database hub and return its Observable; none of them cache or set flags here.
     */
    public Observable<List<SDIFormat>> getTrackFormatsForTracks(List<SDITrack.TaggedTrack> taggedTracks)
    {
        return mDatabaseHub.getTrackFormatsForTracks(taggedTracks);
    }

    public Observable<SDIPlaylist> renamePlaylist(Long playlistId, String name)
    {
        return mDatabaseHub.renamePlaylist(playlistId, name);
    }

    public Observable<SDIPlaylist> removePlaylistTrack(Long playlistId, Long trackId)
    {
        return mDatabaseHub.removePlaylistTrack(playlistId, trackId);
    }

    public Observable<List<SDIPlayableDataPlaylistTrack>> getPlaylistTracks(Long playlistId, SDIPreferencesModel preferencesModel,
                                                                            SDIYourMusicModel yourMusicModel)
    {
        return mDatabaseHub.getPlaylistTracks(playlistId, preferencesModel, yourMusicModel);
    }

    public Observable<List<SDIPlaylist>> getPlaylists()
    {
        return mDatabaseHub.getPlaylists();
    }

    public void syncLocalTracks(boolean noUnscannedNew)
    {
        // A registration pack is fetched first so that the job carries the callbacks from
        // mDataHubCallbacks. addJobInBackground returns without waiting for the job to be stored
        // or run.
        JSATicketMaster.RegistrationPack<Void> registrationPack = mTicketMaster.getRegistrationPack(mDataHubCallbacks.getSyncLocalTracksCallbacks());
        // noUnscannedNew becomes the job's mForce and is passed to SDILocalTrackUpdater.update.
        mJobManager.addJobInBackground(new SyncLocalTracksJob(registrationPack, noUnscannedNew));
    }

    public void syncLockerTracks(boolean forceSync)
    {
        JSATicketMaster.RegistrationPack<Void> registrationPack = mTicketMaster.getRegistrationPack(mDataHubCallbacks.getSyncLockerTracksCallbacks());
        mJobManager.addJobInBackground(new SyncLockerTracksJob(registrationPack, forceSync));
    }

    public void syncLockerTrack(long trackSdiId, long playlistId, boolean forceSync)
    {
        // Here forceSync reaches only the callbacks. The job gets trackSdiId and playlistId;
        // playlistId is stored in the job's mReleaseSdiId field and passed as the second argument
        // of update.
        JSATicketMaster.RegistrationPack<Void> registrationPack = mTicketMaster.getRegistrationPack(mDataHubCallbacks.getSyncLockerTrackCallbacks(trackSdiId, playlistId, forceSync));
        mJobManager.addJobInBackground(new SyncLockerTrackJob(registrationPack, trackSdiId, playlistId));
    }

    public void syncLockerRelease(long releaseSdiId, boolean forceSync) {
        // As with a single track, forceSync goes only to the callbacks, and the job receives just
        // the release id.
        JSATicketMaster.RegistrationPack<Void> registrationPack = mTicketMaster.getRegistrationPack(mDataHubCallbacks.getSyncLockerReleaseCallbacks(releaseSdiId, forceSync));
        mJobManager.addJobInBackground(new SyncLockerReleaseJob(registrationPack, releaseSdiId));
    }

    public void cancelLockerTrackSync()
    {
        // Cancels, with TagConstraint.ALL, every job carrying SYNC_LOCKER_TRACKS_TAG: the full
        // locker sync, single-track jobs and release jobs. A local track sync has no tag, so it
        // keeps running or waiting.
        mJobManagerCallback.cancelJobsInBackground(null, TagConstraint.ALL, SYNC_LOCKER_TRACKS_TAG);
    }

    public Observable<Boolean> isTrackFormatFlacOnly(long trackId)
    {
        return mDatabaseHub.isTrackFormatFlacOnly(trackId);
    }

    public Observable<List<SDIPlayableItem>> getRecentlyDownloadedTracks()
    {
        return mDatabaseHub.getRecentlyDownloadedTracks();
    }

    public Observable<Boolean> deleteTracks(long[] trackIds)
    {
        return mDatabaseHub.deleteTracks(trackIds);
    }

    public Observable<List<SDIPlayableItem>> getLockerTracksForQuery(String searchQuery)
    {
        return mDatabaseHub.getLockerTracksForQuery(searchQuery);
    }

    public Observable<List<SDIPlayableItem>> getLockerTracksForArtistQuery(String query)
    {
        return mDatabaseHub.getLockerTracksForArtistQuery(query);
    }

    public Observable<List<SDIPlayableItem>> getLockerTracksForAlbumQuery(String query)
    {
        return mDatabaseHub.getLockerTracksForAlbumQuery(query);
    }

    public Observable<List<SDIPlayableItem>> getLockerTracksForPlaylistQuery(String query)
    {
        return mDatabaseHub.getLockerTracksForPlaylistQuery(query);
    }

    public Observable<List<SDIPlayableItem>> getLockerTracksForRandomPlaylistQuery()
    {
        return mDatabaseHub.getLockerTracksForRandomPlaylistQuery();
    }

    public Observable<SDIVoiceSearchState> getVoiceSearchState()
    {
        return mDatabaseHub.getVoiceSearchState();
    }

    public Single<? extends List<? extends SDIGenre>> getGenres()
    {
        // The work runs on subscription and on the subscribing thread, since nothing here moves it
        // to another scheduler.
        return Single.create(new Single.OnSubscribe<List<? extends SDIGenre>>() {
            @Override
            public void call(SingleSubscriber<? super List<? extends SDIGenre>> singleSubscriber) {
                // The long literal keeps the age in long arithmetic. 1000 × 60 × 60 × 24 × 30 is
                // 2,592,000,000 ms (30 days), which is above the int maximum of 2,147,483,647 and
                // would overflow in int math.
                boolean successful = new SDIGenresUpdater(mContext).update(1000l * 60 * 60 * 24 * 30);
                List<? extends SDIGenre> genres = successful ? SDIGenre.getAllGenres() : new ArrayList<SDIGenre>();
                // This parses as (successful && genres.size() == 0) ? update() : successful. The
                // forced update therefore runs only when the age-limited update succeeded but no
                // genres were read; a failed first update skips it and stays false.
                successful = successful && genres.size() == 0 ? new SDIGenresUpdater(mContext).update() : successful;
                if(successful && genres.size() == 0) genres = SDIGenre.getAllGenres();
                // Trace: if the first update is true with no genres, the forced update is true,
                // and the reread returns 12 genres, onSuccess receives them. If the first update
                // is false, the list stays empty and onError receives an IOException.
                if(genres.size() != 0) singleSubscriber.onSuccess(genres);
                else singleSubscriber.onError(new IOException("unable to retrieve genres"));
            }
        });
    }

    public Observable<Void> clearShopCache()
    {
        return mDatabaseHub.clearShopCache();
    }

    /**
     * As an inner class this job uses the data hub's mContext and mDbHelper. It has priority 1,
     * group SYNC_TRACKS_GROUP and its own single id.
     */
    private final class SyncLocalTracksJob extends JSATicketQueueJob<Void>
    {
        private static final long serialVersionUID = 684359382014318524L;

        private final boolean mForce;

        SyncLocalTracksJob(JSATicketMaster.RegistrationPack<Void> registrationPack, boolean noUnscannedNew)
        {
            super(new Params(1).setGroupId(SYNC_TRACKS_GROUP).setSingleId(SYNC_LOCAL_SINGLE_INSTANCE_ID), registrationPack);
            mForce = noUnscannedNew;
        }

        @Override
        public Void onRunTicket() throws Throwable
        {
            // Each run builds a fresh updater on the writable database. The null return supplies
            // the Void result for the ticket.
            new SDILocalTrackUpdater(mContext, mDbHelper.getWritableDatabase()).update(mForce);
            return null;
        }
    }

    private final class SyncLockerTracksJob extends JSATicketQueueJob<Void>
    {
        private static final long serialVersionUID = 684359382014318524L;

        private final boolean mForce;

        SyncLockerTracksJob(JSATicketMaster.RegistrationPack<Void> registrationPack, boolean forceSync)
        {
            // Unlike the local job, this job is also tagged, so cancelLockerTrackSync can cancel
            // it.
            super(new Params(1).setGroupId(SYNC_TRACKS_GROUP).setSingleId(SYNC_LOCKER_SINGLE_INSTANCE_ID).addTags(SYNC_LOCKER_TRACKS_TAG), registrationPack);
            mForce = forceSync;
        }

        @Override
        public Void onRunTicket() throws Throwable
        {
            new SDILockerTrackUpdater(mContext, mDbHelper.getWritableDatabase()).update(mForce);
            return null;
        }
    }

    private final class SyncLockerTrackJob extends JSATicketQueueJob<Void>
    {
        private static final long serialVersionUID = -3199760390969254236L;

        private final long mTrackSdiId;
        private final long mReleaseSdiId;

        SyncLockerTrackJob(JSATicketMaster.RegistrationPack<Void> registrationPack, long trackSdiId, long releaseSdiId)
        {
            // There is no single id, so several single-track jobs can wait at once. The shared
            // group still makes them run in turn with the other syncs.
            super(new Params(1).setGroupId(SYNC_TRACKS_GROUP).addTags(SYNC_LOCKER_TRACKS_TAG), registrationPack);
            mTrackSdiId = trackSdiId;
            mReleaseSdiId = releaseSdiId;
        }

        @Override
        public Void onRunTicket() throws Throwable
        {
            // Calls the two-argument update with the ids stored at construction.
            new SDILockerTrackUpdater(mContext, mDbHelper.getWritableDatabase()).update(mTrackSdiId, mReleaseSdiId);
            return null;
        }
    }

    private final class SyncLockerReleaseJob extends JSATicketQueueJob<Void>
    {
        private static final long serialVersionUID = -8591496066262857117L;

        private final long mReleaseSdiId;

        SyncLockerReleaseJob(JSATicketMaster.RegistrationPack<Void> registrationPack, long releaseSdiId)
        {
            // Uses the same params as the single-track job: grouped and tagged, with no single id.
            super(new Params(1).setGroupId(SYNC_TRACKS_GROUP).addTags(SYNC_LOCKER_TRACKS_TAG), registrationPack);
            mReleaseSdiId = releaseSdiId;
        }

        @Override
        public Void onRunTicket() throws Throwable
        {
            // Calls the one-argument update with the stored release id.
            new SDILockerTrackUpdater(mContext, mDbHelper.getWritableDatabase()).update(mReleaseSdiId);
            return null;
        }
    }
}
