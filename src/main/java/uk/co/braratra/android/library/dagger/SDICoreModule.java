/*
 * Builds the application's Dagger object graph: the context, event bus, job manager, data and
 * database hubs, downloader, loggers, preferences, models, launchers and helpers that the listed
 * classes receive. Many services follow one pattern: one provider adds a default, usually at
 * priority 0, to a named set, and a singleton provider then reads that set through the shared
 * Injected holder, picks one entry with getHighestPriorityObject and clears the holder's field.
 * Other modules may add entries to the same named sets, so their entries compete with these
 * defaults. Injected is filled from the graph with lazy handles, so no set is built until the
 * provider that needs it runs.
 */
package uk.co.braratra.android.library.dagger;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyUtil;
import com.android.volley.toolbox.ImageLoader;
import com.birbit.android.jobqueue.DefaultQueueFactory;
import com.birbit.android.jobqueue.JobHolder;
import com.birbit.android.jobqueue.JobManager;
import com.birbit.android.jobqueue.JobQueue;
import com.birbit.android.jobqueue.QueueFactory;
import com.birbit.android.jobqueue.cachedQueue.CachedJobQueue;
import com.birbit.android.jobqueue.config.Configuration;
import com.birbit.android.jobqueue.inMemoryQueue.SimpleInMemoryPriorityQueue;
import com.fasterxml.jackson.databind.ObjectMapper;

import dagger.Lazy;
import dagger.Provides;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;

import nz.co.braranex.android.qualifiers.InjectApplicationContext;
import nz.co.braranex.android.qualifiers.InjectApplicationModel;
import nz.co.braranex.android.util.JDHInjectUtil;
import nz.co.braranex.android.util.JDHPrioritisedObject;
import nz.co.meldavia.android.eventbus.ticket.callbacks.JSAEventBusTicketMaster;
import nz.co.meldavia.android.log.JSAAndroidLogger;
import nz.co.meldavia.android.log.JSALogger;
import nz.co.meldavia.android.model.JSAModel;
import nz.co.meldavia.android.os.JSAMemoryBundleManager;
import nz.co.meldavia.android.ticket.JSATicketMaster;

import org.simpleframework.xml.Serializer;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.SDIHelper;
import uk.co.braratra.android.library.SDIReferralBroadcastReceiver;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.core.SDIActivityLifecycleCallbacks;
import uk.co.braratra.android.library.datahub.SDIDataHub;
import uk.co.braratra.android.library.datahub.SDIDataHubCallbacks;
import uk.co.braratra.android.library.datahub.SDIDatabaseHub;
import uk.co.braratra.android.library.datahub.SDINetworkHub;
import uk.co.braratra.android.library.download.SDIDownloadQueue;
import uk.co.braratra.android.library.download.SDIDownloader;
import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.eo.application.job.SDIDetermineCountryCodeJob;
import uk.co.braratra.android.library.eo.application.job.SDIUpdateCustomDownloadDirectoryJob;
import uk.co.braratra.android.library.eo.application.job.SDIUpdateLockerTrackFileFormatsJob;
import uk.co.braratra.android.library.eo.application.job.SDIUpdateLoggedInUserIdJob;
import uk.co.braratra.android.library.eo.application.job.playlist.SDISyncPlaylistsJob;
import uk.co.braratra.android.library.eo.application.launcher.SDIApplicationJobLauncher;
import uk.co.braratra.android.library.eo.database.job.SDIMoveCompleteDownloadTracksJob;
import uk.co.braratra.android.library.eo.database.job.SDIUpdateStorageFoldersJob;
import uk.co.braratra.android.library.eo.database.job.playlist.launcher.SDIDatabasePlaylistJobLauncher;
import uk.co.braratra.android.library.eo.database.launcher.SDIDatabaseJobLauncher;
import uk.co.braratra.android.library.eo.database.portal.SDIDatabaseCacheTrackPortal;
import uk.co.braratra.android.library.eo.database.portal.SDIDatabasePlaylistPortal;
import uk.co.braratra.android.library.eo.database.portal.SDIDatabaseStorageFolderPortal;
import uk.co.braratra.android.library.eo.database.table.SDIDbCacheTrack;
import uk.co.braratra.android.library.eo.model.job.SDICacheStorageFolderStatesJob;
import uk.co.braratra.android.library.eo.portal.SDIPlaylistPortal;
import uk.co.braratra.android.library.eo.server.job.SDIDownloadTrackJob;
import uk.co.braratra.android.library.eo.server.job.SDIGetAlbumArtImageJob;
import uk.co.braratra.android.library.eo.server.job.SDIGetReleaseInformationJob;
import uk.co.braratra.android.library.eo.server.job.SDISearchShopJob;
import uk.co.braratra.android.library.imageloader.SDIImageLoader;
import uk.co.braratra.android.library.model.SDIPlayerModel;
import uk.co.braratra.android.library.model.SDIStreamModel;
import uk.co.braratra.android.library.playlist.SDIPlayableDataPlaylistCloudTrack;
import uk.co.braratra.android.library.playlist.SDIPlaylistTrackBipolarValues;
import uk.co.braratra.android.library.service.SDIPlayerService;
import uk.co.braratra.android.library.service.SDIPlayerServiceLauncher;
import uk.co.braratra.android.library.service.auto.SDIMediaBrowserServiceHelper;
import uk.co.braratra.android.library.service.playerservice.remote.caskeid.SDICaskeidMediaPlayer;
import uk.co.braratra.android.library.service.playerservice.remote.chromecast.SDIChromecastKeyEventCallback;
import uk.co.braratra.android.library.service.playerservice.remote.chromecast.SDIChromecastMediaPlayer;
import uk.co.braratra.android.library.service.remoteservice.SDIRemoteControl;
import uk.co.braratra.android.library.service.remoteservice.SDITransferPlaylistService;
import uk.co.braratra.android.library.service.remoteservice.gear2.SDIGear2RemoteControl;
import uk.co.braratra.android.library.service.remoteservice.gear2.SDIGear2RemoteControlService;
import uk.co.braratra.android.library.state.SDIDeviceState;
import uk.co.braratra.android.library.state.SDIPhysicalDeviceState;
import uk.co.braratra.android.library.stream.SDIMediaServer;
import uk.co.braratra.android.library.stream.SDIStreamService;
import uk.co.braratra.android.library.stream.streamable.util.SDIFailoverStreamableUtil;
import uk.co.braratra.android.library.stream.streamable.util.SDIStreamableUtil;
import uk.co.braratra.android.library.ui.helper.SDIServerPlayQueueItem;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;
import uk.co.braratra.android.library.util.SDIKeyEventUtil;
import uk.co.braratra.android.library.util.SDIVolleyUtil;
import uk.co.braratra.android.library.util.SDIXmlUtil;
import uk.co.braratra.commons.module.SCMCoreModule;
import uk.co.braratra.commons.module.core.SCMServerConfig;
import uk.co.braratra.commons.util.SCMServerUtil;
import uk.co.braratra.playback.logger.SDAndroidLogger;
import uk.co.braratra.playback.logger.SDLogger;

/**
 * Dagger 1 module: staticInjections lists classes whose static fields the graph fills, and injects
 * lists the entry points the graph must be able to build. complete = true makes every binding
 * those classes need resolvable inside this module and its two included modules. library = true
 * allows bindings here that none of the listed entry points use.
 */
@dagger.Module(
        staticInjections = {
                SDIApplication.class,
                SDIPlaylistTrackBipolarValues.class,
                SDIDetermineCountryCodeJob.class,
                SDIFailoverStreamableUtil.class,
                SDIMediaServer.class,
                SDIStreamableUtil.class,
                SDIPlayableDataPlaylistCloudTrack.class,
                SDIXmlUtil.class,
                SDIDownloadTrackJob.class
        },
        injects = {
                SDIApplication.class,

                SDISyncPlaylistsJob.class,
                SDIDatabasePlaylistPortal.class,
                SDIDatabaseStorageFolderPortal.class,
                SDIUpdateLoggedInUserIdJob.class,
                SDIDbCacheTrack.class,
                SDIGetAlbumArtImageJob.class,
                SDICacheStorageFolderStatesJob.class,
                SDIUpdateStorageFoldersJob.class,
                SDIMoveCompleteDownloadTracksJob.class,
                SDIUpdateCustomDownloadDirectoryJob.class,
                SDIUpdateLockerTrackFileFormatsJob.class,

                // remote
                SDIChromecastMediaPlayer.class,
                SDIChromecastKeyEventCallback.class,
                SDICaskeidMediaPlayer.class,

                // misc
                SDIMediaBrowserServiceHelper.class,
                SDIPlayerService.class,
                SDIAnalyticsUtil.AnalyticsTracker.class,
                SDIApplicationJobLauncher.class,
                SDIApplicationModel.class,
                SDIDatabaseJobLauncher.class,
                SDIDatabasePlaylistJobLauncher.class,
                SDIDbHelper.class,
                SDIImageLoader.class,
                SDIMediaServer.class,
                JSAMemoryBundleManager.class,
                ObjectMapper.class,
                SDIPlayerServiceLauncher.class,
                SDIRuntimeConfig.class,
                Serializer.class,
                SDIStreamService.class,
                ImageLoader.class,
                RequestQueue.class,
                SDIGear2RemoteControlService.class,
                SDIGear2RemoteControl.class,
                SDITransferPlaylistService.class,
                SDIDataHub.ObjectGraphDependencies.class,
                SDIDataHubCallbacks.ObjectGraphDependencies.class,
                SDINetworkHub.class,
                SDIDatabaseHub.class,
                SDIReferralBroadcastReceiver.class,
                SDIServerPlayQueueItem.class,
                SDITrack.TaggedTrack.class,
                SDIActivityLifecycleCallbacks.class,
                SDICoreModule.Injected.class,
                SDISearchShopJob.class,
                SDIGetReleaseInformationJob.class
        },
        includes = {SCMCoreModule.class, SDIRemoteMediaModule.class},
        complete = true, library = true)
public class SDICoreModule {
    // Qualifier names for the sets the default providers contribute to. Another module adds a
    // competing entry by using the same @Named value and the same JDHPrioritisedObject element
    // type.
    public static final String DATA_HUB = "data_hub";
    public static final String DATA_HUB_CALLBACKS = "data_hub_callbacks";
    public static final String SD_LOGGER = "sd_logger";
    public static final String JSA_LOGGER = "jsa_logger";
    public static final String JOB_MANAGER = "job_manager";
    public static final String NETWORK_HUB = "network_hub";
    public static final String DATABASE_HUB = "database_hub";
    public static final String OAUTH_CONSUMER = "oauth_consumer";
    public static final String DOWNLOADER = "downloader";
    public static final String DOWNLOAD_QUEUE = "download_queue";
    public static final String DEVICE_STATE = "device_state";
    public static final String TICKET_MASTER = "ticket_master";
    public static final String RUNTIME_CONFIG = "runtime_config";
    public static final String APPLICATION_MODEL_ROOT = "application_model_root";

    // Priorities given to the defaults for the oauth consumer, runtime config and root application
    // model; every other default here also uses 0, apart from the request queue at 1.
    public static final int OAUTH_CONSUMER_PRIORITY = 0;
    public static final int RUNTIME_CONFIG_PRIORITY = 0;
    public static final int APPLICATION_MODEL_ROOT_PRIORITY = 0;

    /**
     * NOTE: call this method to get a queue factory whose persistent queue throws an exception when a persistent job is added.
     */
    public static QueueFactory buildJobManagerQueueFactory() {
        // Only createPersistentQueue is overridden, so the non-persistent queue is whatever
        // DefaultQueueFactory normally builds.
        return new DefaultQueueFactory() {
            @Override
            public JobQueue createPersistentQueue(Configuration configuration, long sessionId) {
                // The in-memory priority queue still gives the job manager a persistent queue
                // object to hold, but no job ever reaches it because insert is replaced below.
                return new CachedJobQueue(new SimpleInMemoryPriorityQueue(configuration, sessionId)) {
                    @Override
                    public boolean insert(JobHolder jobHolder) {
                        // The message carries the job holder's id, so a failure points at the job
                        // that was marked persistent.
                        throw new IllegalStateException("persistent jobs not supported: " + jobHolder.getId());
                    }
                };
            }
        };
    }

    // The single context behind both Context bindings and every mContext use in this module.
    private final Context mContext;

    // Whatever context is passed here is returned by both provideContext and
    // provideApplicationContext, so both bindings yield the same object.
    public SDICoreModule(final Context context) {
        mContext = context;
    }

    @Provides @Singleton
    public Context provideContext() {
        return mContext;
    }

    @Provides @InjectApplicationContext
    @Singleton
    public Context provideApplicationContext() {
        return mContext;
    }

    // Returns the process-wide default bus, so objects that call EventBus.getDefault() directly
    // share it with those that have it injected.
    @Provides @Singleton
    EventBus provideEventBus() {
        return EventBus.getDefault();
    }

    // Default ticket master, built over the injected bus and added at priority 0 to the
    // TICKET_MASTER set.
    @Provides(type = Provides.Type.SET) @Named(TICKET_MASTER) @Singleton
    JDHPrioritisedObject<JSATicketMaster> provideDefaultTicketMaster(final EventBus eventBus) {
        return new JDHPrioritisedObject<JSATicketMaster>(0, new JSAEventBusTicketMaster(eventBus));
    }

    @Provides @Singleton
    JSATicketMaster provideTicketMaster(final Injected injected) {
        // Being a singleton, this runs at most once per graph; after the field is cleared, a
        // second read of injected.mTicketMaster would throw NullPointerException, and every
        // resolver below relies on the same run-once rule for its own field.
        JSATicketMaster ticketMaster = JDHPrioritisedObject.getHighestPriorityObject(injected.mTicketMaster.get());
        injected.mTicketMaster = null; // note: free up our set object. We don't need it anymore
        return ticketMaster;
    }

    @Provides(type = Provides.Type.SET) @Named(JOB_MANAGER) @Singleton
    JDHPrioritisedObject<JobManager> provideDefaultJobManager(final Context context) {
        // The job manager's configuration uses buildJobManagerQueueFactory, so adding a persistent
        // job to this default manager throws IllegalStateException.
        return new JDHPrioritisedObject<JobManager>(0, new JobManager(new Configuration.Builder(mContext).queueFactory(buildJobManagerQueueFactory()).build()));
    }

    @Provides @Singleton
    JobManager provideJobManager(final Injected injected) {
        // Resolves the JOB_MANAGER set the same way as the ticket master; the winning manager is
        // shared by every class that injects JobManager.
        JobManager jobManager = JDHPrioritisedObject.getHighestPriorityObject(injected.mJobManager.get());
        injected.mJobManager = null; // note: free up our set object. We don't need it anymore
        return jobManager;
    }

    @Provides(type = Provides.Type.SET) @Named(DATA_HUB) @Singleton
    JDHPrioritisedObject<SDIDataHub> provideDefaultDataHub(final Context context) {
        // Each hub receives its own ObjectGraphDependencies built from the context.
        return new JDHPrioritisedObject<SDIDataHub>(0, new SDIDataHub(new SDIDataHub.ObjectGraphDependencies(context)));
    }

    @Provides @Singleton
    SDIDataHub provideDataHub(final Injected injected) {
        SDIDataHub dataHub = JDHPrioritisedObject.getHighestPriorityObject(injected.mDataHub.get());
        injected.mDataHub = null; // note: free up our set object. We don't need it anymore
        return dataHub;
    }

    @Provides(type = Provides.Type.SET) @Named(DATA_HUB_CALLBACKS) @Singleton
    JDHPrioritisedObject<SDIDataHubCallbacks> provideDefaultDataHubCallbacks(final Context context) {
        // Built the same way as the data hub default, with its own ObjectGraphDependencies.
        return new JDHPrioritisedObject<SDIDataHubCallbacks>(0, new SDIDataHubCallbacks(new SDIDataHubCallbacks.ObjectGraphDependencies(context)));
    }

    @Provides @Singleton
    SDIDataHubCallbacks provideDataHubCallbacks(final Injected injected) {
        SDIDataHubCallbacks dataHubCallbacks = JDHPrioritisedObject.getHighestPriorityObject(injected.mDataHubCallbacks.get());
        injected.mDataHubCallbacks = null; // note: free up our set object. We don't need it anymore
        return dataHubCallbacks;
    }

    @Provides(type = Provides.Type.SET) @Named(NETWORK_HUB) @Singleton
    JDHPrioritisedObject<SDINetworkHub> provideDefaultNetworkHub(final Context context) {
        // Network and database hub defaults take only the context.
        return new JDHPrioritisedObject<SDINetworkHub>(0, new SDINetworkHub(context));
    }

    @Provides @Singleton
    SDINetworkHub provideNetworkHub(final Injected injected) {
        SDINetworkHub networkHub = JDHPrioritisedObject.getHighestPriorityObject(injected.mNetworkHub.get());
        injected.mNetworkHub = null; // note: free up our set object. We don't need it anymore
        return networkHub;
    }

    @Provides(type = Provides.Type.SET) @Named(DATABASE_HUB) @Singleton
    JDHPrioritisedObject<SDIDatabaseHub> provideDefaultDatabaseHub(final Context context) {
        return new JDHPrioritisedObject<SDIDatabaseHub>(0, new SDIDatabaseHub(context));
    }

    @Provides @Singleton
    SDIDatabaseHub provideDatabaseHub(final Injected injected) {
        SDIDatabaseHub databaseHub = JDHPrioritisedObject.getHighestPriorityObject(injected.mDatabaseHub.get());
        injected.mDatabaseHub = null; // note: free up our set object. We don't need it anymore
        return databaseHub;
    }

    @Provides(type = Provides.Type.SET) @Named(DOWNLOADER) @Singleton
    JDHPrioritisedObject<SDIDownloader> provideDefaultDownloader(final SDIDownloadQueue downloadQueue, @InjectPrivateSharedPreferences final SharedPreferences privatePreferences, final SDLogger sdLogger) {
        // Dagger supplies the resolved singleton download queue, the private preferences and the
        // resolved logger, so the downloader shares them with the rest of the graph.
        final SDIDownloader downloader = SDIDownloader.build(downloadQueue, privatePreferences, sdLogger);
        // Caps the default downloader at three downloads at a time; an entry from another module
        // is not affected by this setting.
        downloader.setMaxConcurrentDownloadCount(3);
        return new JDHPrioritisedObject<SDIDownloader>(0, downloader);
    }

    @Provides @Singleton
    SDIDownloader provideDownloader(final Injected injected) {
        // Resolves the DOWNLOADER set; building the default entry first resolves the
        // DOWNLOAD_QUEUE set through provideDownloadQueue.
        SDIDownloader downlaoder = JDHPrioritisedObject.getHighestPriorityObject(injected.mDownloader.get());
        injected.mDownloader = null; // note: free up our set object. We don't need it anymore
        return downlaoder;
    }

    @Provides(type = Provides.Type.SET) @Named(DOWNLOAD_QUEUE) @Singleton
    JDHPrioritisedObject<SDIDownloadQueue> provideDefaultDownloadQueue(
            final Context context,
            final SDLogger logger,
            final SDIDbHelper dbHelper,
            final SDIDatabaseCacheTrackPortal databaseCacheTrackPortal,
            final SDIDatabaseStorageFolderPortal databaseStorageFolderPortal,
            final SDIDeviceState deviceState) {
        // The anonymous Dependencies object hands back the values captured from this method's
        // parameters, so the queue sees the same singleton logger, helper, portals and device
        // state as other users.
        return new JDHPrioritisedObject<SDIDownloadQueue>(0, new SDIDownloadQueue(context, new SDIDownloadQueue.Dependencies() {
            @Override
            public SDLogger getLogger() {
                return logger;
            }

            @Override
            public SDIDbHelper getDbHelper() {
                return dbHelper;
            }

            @Override
            public SDIDeviceState getDeviceState() {
                return deviceState;
            }

            @Override
            public SDIDatabaseCacheTrackPortal getDatabaseCacheTrackPortal() {
                return databaseCacheTrackPortal;
            }

            @Override
            public SDIDatabaseStorageFolderPortal getDatabaseStorageFolderPortal() {
                return databaseStorageFolderPortal;
            }
        }));
    }

    @Provides @Singleton
    SDIDownloadQueue provideDownloadQueue(final Injected injected) {
        SDIDownloadQueue downloadQueue = JDHPrioritisedObject.getHighestPriorityObject(injected.mDownloadQueue.get());
        injected.mDownloadQueue = null; // note: free up our set object. We don't need it anymore
        return downloadQueue;
    }

    @Provides(type = Provides.Type.SET) @Named(SD_LOGGER) @Singleton
    JDHPrioritisedObject<SDLogger> provideDefaultLogger() {
        // Wraps the logger's own shared instance instead of creating one.
        return new JDHPrioritisedObject<SDLogger>(0, SDAndroidLogger.instance());
    }

    @Provides @Singleton
    SDLogger provideLogger(final Injected injected) {
        SDLogger logger = JDHPrioritisedObject.getHighestPriorityObject(injected.mSDLogger.get());
        injected.mSDLogger = null; // note: free up our set object. We don't need it anymore
        return logger;
    }

    @Provides(type = Provides.Type.SET) @Named(JSA_LOGGER) @Singleton
    JDHPrioritisedObject<JSALogger> provideDefaultJsaLogger() {
        // Same pattern as the SD logger, using the shared JSAAndroidLogger instance.
        return new JDHPrioritisedObject<JSALogger>(0, JSAAndroidLogger.instance());
    }

    @Provides @Singleton
    JSALogger provideJsaLogger(final Injected injected) {
        JSALogger jsaLogger = JDHPrioritisedObject.getHighestPriorityObject(injected.mJSALogger.get());
        injected.mJSALogger = null; // note: free up our set object. We don't need it anymore
        return jsaLogger;
    }

    @Provides(type = Provides.Type.SET) @Named(DEVICE_STATE) @Singleton
    JDHPrioritisedObject<SDIDeviceState> provideDefaultDeviceState() {
        // Device state backed by the module's context.
        return new JDHPrioritisedObject<SDIDeviceState>(0, new SDIPhysicalDeviceState(mContext));
    }

    @Provides @Singleton
    SDIDeviceState provideDeviceState(final Injected injected) {
        SDIDeviceState deviceState = JDHPrioritisedObject.getHighestPriorityObject(injected.mDeviceState.get());
        injected.mDeviceState = null; // note: free up our set object. We don't need it anymore
        return deviceState;
    }

    @Provides(type = Provides.Type.SET)
    @Named(OAUTH_CONSUMER)
    JDHPrioritisedObject<SCMServerUtil.OauthConsumer> provideDefaultOauthConsumer(final SDIRuntimeConfig runtimeConfig, @InjectPrivateSharedPreferences SharedPreferences prefs) {
        // Both values come from the private preferences file; either one being absent counts as no
        // stored consumer.
        String key = prefs.getString("OAUTH_CONSUMER_KEY", null);
        String secret = prefs.getString("OAUTH_CONSUMER_SECRET", null);
        final SCMServerUtil.OauthConsumer defaultOauthConsumer;
        // For example, a stored key with no stored secret takes this branch and uses the runtime
        // config's default consumer; a new OauthConsumer is made only when both strings are
        // present.
        if (key == null || secret == null) {
            defaultOauthConsumer = runtimeConfig.getDefaultOauthConsumer();
        } else {
            defaultOauthConsumer = new SCMServerUtil.OauthConsumer(key, secret);
        }

        // Unlike most defaults here, this provider has no @Singleton, so the set is rebuilt and
        // the preferences read again each time it is requested.
        return new JDHPrioritisedObject<SCMServerUtil.OauthConsumer>(OAUTH_CONSUMER_PRIORITY, defaultOauthConsumer);
    }

    @Provides
    public SCMServerUtil.OauthConsumer provideOauthConsumer(final Injected injected) {
        // Not a singleton and the field is never cleared, because each call asks the Provider for
        // a fresh set; a consumer saved to preferences after startup is therefore seen by later
        // injections.
        return JDHPrioritisedObject.getHighestPriorityObject(injected.mOauthConsumer.get().get());
    }

    @Provides @Singleton
    public SCMServerConfig provideServerConfig(final SDIRuntimeConfig runtimeConfig) {
        // The server config keeps a reference to the resolved runtime config and forwards every
        // URL getter to it.
        return new SimpleServerConfig(runtimeConfig);
    }

    @Provides(type = Provides.Type.SET) @Named("request_queue") @Singleton
    public JDHPrioritisedObject<RequestQueue> provideVolleyRequestQueue() {
        // Adds a new Volley queue at priority 1, one above the 0 used by the other defaults in
        // this module.
        return new JDHPrioritisedObject<RequestQueue>(1, SDIVolleyUtil.newRequestQueue(mContext));
    }

    @Provides @Singleton
    public JSAMemoryBundleManager provideMemoryBundleManager() {
        return new JSAMemoryBundleManager();
    }

    @Provides(type = Provides.Type.SET_VALUES) @Named(RUNTIME_CONFIG) @Singleton
    public Set<JDHPrioritisedObject<SDIRuntimeConfig>> provideDefaultRuntimeConfig() {
        // Contributes an empty set, so this module adds no runtime config of its own; the resolved
        // value comes from entries other modules add under RUNTIME_CONFIG.
        return new HashSet<JDHPrioritisedObject<SDIRuntimeConfig>>();
    }

    @Provides @Singleton
    public SDIRuntimeConfig provideRuntimeConfig(final Injected injected) {
        // Several singletons here, such as the oauth consumer, server config and analytics
        // tracker, depend on this value, so it is resolved as soon as any of them is first built.
        SDIRuntimeConfig runtimeConfig = JDHPrioritisedObject.getHighestPriorityObject(injected.mRuntimeConfig.get());
        injected.mRuntimeConfig = null; // note: free up our set object. We don't need it anymore
        return runtimeConfig;
    }

    @Provides @Singleton
    public SDIMediaServer provideMediaServer() {
        return new SDIMediaServer(mContext);
    }

    @Provides @Singleton
    public SDIStreamService provideStreamService() {
        return new SDIStreamService(mContext);
    }

    // A named binding, separate from the unqualified SDIRemoteControl binding at the end of the
    // module; only callers asking for @Named("gear") get this instance.
    @Provides @Named("gear") @Singleton
    public SDIRemoteControl provideGear2RemoteControl() {
        return new SDIGear2RemoteControl(mContext);
    }

    @Provides(type = Provides.Type.SET) @Named(APPLICATION_MODEL_ROOT) @Singleton
    public JDHPrioritisedObject<JSAModel> provideDefaultRootApplicationModel() {
        // Default root model at APPLICATION_MODEL_ROOT_PRIORITY, built from the module's context.
        return new JDHPrioritisedObject<JSAModel>(APPLICATION_MODEL_ROOT_PRIORITY, new SDIApplicationModel(mContext));
    }

    @Provides @InjectApplicationModel @Singleton
    JSAModel provideRootApplicationModel(final Injected injected) {
        // The chosen root model is the one returned for every @InjectApplicationModel JSAModel
        // request.
        JSAModel rootModel = JDHPrioritisedObject.getHighestPriorityObject(injected.mApplicationModelRoot.get());
        injected.mApplicationModelRoot = null; // note: free up our set object. We don't need it anymore
        return rootModel;
    }

    @Provides @Singleton
    SDIApplicationModel provideApplicationModel(final @InjectApplicationModel JSAModel rootApplicationModel) {
        // Requires the winning root model to be an SDIApplicationModel; if another module's entry
        // wins with a different JSAModel type, this cast throws ClassCastException.
        return (SDIApplicationModel)rootApplicationModel;
    }

    // note: the player and stream models are taken from the root application model
    @Provides @Singleton
    public SDIPlayerModel providePlayerModel(final @InjectApplicationModel JSAModel rootApplicationModel) {
        // Relies on the same cast; as a singleton, the model is read from the root once and kept
        // for the life of the graph.
        return ((SDIApplicationModel)rootApplicationModel).getPlayerModel();
    }

    @Provides @Singleton
    public SDIStreamModel provideStreamModel(final @InjectApplicationModel JSAModel rootApplicationModel) {
        return ((SDIApplicationModel)rootApplicationModel).getStreamModel();
    }

    @Provides @Singleton
    public ImageLoader provideVolleyImageLoader(final RequestQueue requestQueue) {
        // getMemoryClass reports the app's per-process memory limit in megabytes.
        final ActivityManager activityManager = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);
        final int memoryClass = activityManager.getMemoryClass();

        // Use 1/8th of the available memory for this memory cache.
        final int cacheSize = 1024 * 1024 * memoryClass / 8;

        // For example, a memory class of 64 gives 1024 * 1024 * 64 / 8 = 8388608 as the size
        // passed to BitmapLruCache.
        return new ImageLoader(requestQueue, new VolleyUtil.BitmapLruCache(cacheSize));
    }

    @Provides @Singleton
    public SDIAnalyticsUtil.AnalyticsTracker provideAnalyticsTracker(final SDIRuntimeConfig runtimeConfig) {
        // The logged tracker is always built from the runtime config's account code, whether or
        // not an extra tracker is present.
        final String accountCode = runtimeConfig.getGoogleAnalyticsAccountCode();
        final SDIAnalyticsUtil.LoggedGoogleAnalyticsTracker googleAnalyticsTracker = new SDIAnalyticsUtil.LoggedGoogleAnalyticsTracker(mContext, accountCode);

        final SDIAnalyticsUtil.AnalyticsTracker runtimeConfigAnalyticsTracker = runtimeConfig.getAnalyticsTracker();
        // With an extra tracker from the runtime config, both trackers are wrapped in one
        // ProxyAnalyticsTracker; with null, the logged tracker is returned alone.
        return runtimeConfigAnalyticsTracker != null ? new SDIAnalyticsUtil.ProxyAnalyticsTracker(googleAnalyticsTracker, runtimeConfigAnalyticsTracker) : googleAnalyticsTracker;
    }


    @Provides @Singleton
    public SDIImageLoader provideLegacyImageLoader() {
        return new SDIImageLoader(mContext);
    }

    @Provides @Singleton
    public SDIDbHelper provideDbHelper() {
        return new SDIDbHelper(mContext);
    }

    @Provides @Singleton
    public SDIPlaylistPortal providePlaylistPortal() {
        // Binds the SDIPlaylistPortal interface to the database-backed portal, so injecting the
        // interface gives this implementation.
        return new SDIDatabasePlaylistPortal(mContext);
    }

    @Provides @Singleton
    public SDIDatabaseStorageFolderPortal provideStorageFolderPortal(final SDIDbHelper dbHelper) {
        // Dagger passes the singleton SDIDbHelper, so the portals and the download queue share one
        // helper.
        return new SDIDatabaseStorageFolderPortal(dbHelper);
    }

    @Provides @Singleton
    public SDIDatabaseCacheTrackPortal provideCacheTrackPortal(final SDIDbHelper dbHelper, final SDIDatabaseStorageFolderPortal storageFolderPortal) {
        // The cache track portal is given the singleton storage folder portal, so both work over
        // the same folder data.
        return new SDIDatabaseCacheTrackPortal(dbHelper, storageFolderPortal);
    }

    @Provides @Singleton
    public SDIDatabaseJobLauncher provideDatabaseJobLauncher() {
        return new SDIDatabaseJobLauncher(mContext);
    }

    @Provides @Singleton
    public SDIDatabasePlaylistJobLauncher provideDatabasePlaylistJobLauncher() {
        return new SDIDatabasePlaylistJobLauncher(mContext);
    }

    @Provides @Singleton
    public SDIPlayerServiceLauncher providePlayerServiceLauncher() {
        // The launcher is told which service class to start, here SDIPlayerService.
        return new SDIPlayerServiceLauncher(mContext, SDIPlayerService.class);
    }

    @Provides @Singleton
    public SDIApplicationJobLauncher provideApplicationJobLauncher() {
        return new SDIApplicationJobLauncher(mContext);
    }

    // The file name comes from the application preferences string,
    // so it differs from the default preferences returned below.
    @Provides @InjectPrivateSharedPreferences @Singleton
    public SharedPreferences providePrivateSharedPreferences() {
        return mContext.getSharedPreferences(SDIHelper.getApplicationPreferencesString(mContext), Context.MODE_PRIVATE);
    }

    @Provides @InjectPublicSharedPreferences @Singleton
    public SharedPreferences providePublicSharedPreferences() {
        // Unlike the private preferences above, these are the app's default preferences file.
        return PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    @Provides @Singleton
    public KeyEvent.Callback provideGlobalKeyEventCallback() {
        // Callbacks are collected in a list and wrapped in one proxy, so more callbacks can be
        // added here without changing who injects KeyEvent.Callback.
        final List<KeyEvent.Callback> keyEventCallbacks = new ArrayList<KeyEvent.Callback>();
        keyEventCallbacks.add(new SDIChromecastKeyEventCallback(mContext));

        return new SDIKeyEventUtil.KeyEventCallbackProxy(keyEventCallbacks);
    }

    @Provides @Singleton
    public Injected provideInjected() {
        // The holder is created once and filled from the graph with lazy set handles; each
        // resolving provider above reads one field from this shared instance.
        final Injected injected = new Injected();
        JDHInjectUtil.inject(mContext, injected);
        return injected;
    }

    // This unqualified binding is distinct from the @Named("gear") remote control above.
    @Provides @Singleton
    public SDIRemoteControl provideRemoteControl() {
        // note: no remote control is provided by default
        return null;
    }

    // Holder for the named priority sets; its fields are cleared one by one as the matching
    // singleton providers run, so no code should read a field after its provider has resolved it.
    static final class Injected {
        /**
         * Lazy delays building each set until a provider calls get(), so filling this holder
         * neither builds every default nor triggers the providers that depend on Injected.
         */
        @Inject @Named(DATA_HUB) Lazy<Set<JDHPrioritisedObject<SDIDataHub>>> mDataHub;
        @Inject @Named(DATA_HUB_CALLBACKS) Lazy<Set<JDHPrioritisedObject<SDIDataHubCallbacks>>> mDataHubCallbacks;
        @Inject @Named(SD_LOGGER) Lazy<Set<JDHPrioritisedObject<SDLogger>>> mSDLogger;
        @Inject @Named(JSA_LOGGER) Lazy<Set<JDHPrioritisedObject<JSALogger>>> mJSALogger;
        @Inject @Named(JOB_MANAGER) Lazy<Set<JDHPrioritisedObject<JobManager>>> mJobManager;
        @Inject @Named(NETWORK_HUB) Lazy<Set<JDHPrioritisedObject<SDINetworkHub>>> mNetworkHub;
        @Inject @Named(DATABASE_HUB) Lazy<Set<JDHPrioritisedObject<SDIDatabaseHub>>> mDatabaseHub;
        @Inject @Named(DOWNLOADER) Lazy<Set<JDHPrioritisedObject<SDIDownloader>>> mDownloader;
        @Inject @Named(DOWNLOAD_QUEUE) Lazy<Set<JDHPrioritisedObject<SDIDownloadQueue>>> mDownloadQueue;
        @Inject @Named(DEVICE_STATE) Lazy<Set<JDHPrioritisedObject<SDIDeviceState>>> mDeviceState;
        @Inject @Named(TICKET_MASTER) Lazy<Set<JDHPrioritisedObject<JSATicketMaster>>> mTicketMaster;
        /**
         * Wraps a Provider inside the Lazy so every get() on the Provider rebuilds the unscoped
         * oauth set instead of reusing one cached set.
         */
        @Inject
        @Named(OAUTH_CONSUMER)
        Lazy<Provider<Set<JDHPrioritisedObject<SCMServerUtil.OauthConsumer>>>> mOauthConsumer;
        @Inject @Named(RUNTIME_CONFIG) Lazy<Set<JDHPrioritisedObject<SDIRuntimeConfig>>> mRuntimeConfig;
        @Inject @Named(APPLICATION_MODEL_ROOT) Lazy<Set<JDHPrioritisedObject<JSAModel>>> mApplicationModelRoot;
    }

    // region: Internal classes

    private static final class SimpleServerConfig implements SCMServerConfig {
        /**
         * Adapts the runtime config to SCMServerConfig; each getter forwards to the runtime config
         * method of the same name, so URLs are read at call time rather than copied at
         * construction.
         */
        private final SDIRuntimeConfig mRuntimeConfig;

        public SimpleServerConfig(final SDIRuntimeConfig runtimeConfig) {
            mRuntimeConfig = runtimeConfig;
        }

        @Override
        public String getServerBaseUrl() {
            return mRuntimeConfig.getServerBaseUrl();
        }

        @Override
        public String getServerBaseUrlAccount() {
            return mRuntimeConfig.getServerBaseUrlAccount();
        }

        @Override
        public String getServerBaseUrlCreditCard() {
            return mRuntimeConfig.getServerBaseUrlCreditCard();
        }

        @Override
        public String getServerBaseUrlMediaAccount() {
            return mRuntimeConfig.getServerBaseUrlMediaAccount();
        }

        @Override
        public String getServerBaseUrlTrackPreview() {
            return mRuntimeConfig.getServerBaseUrlTrackPreview();
        }
    }

    // endregion
}
