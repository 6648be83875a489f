/*
 * Abstract Android Application base that gets its services by Dagger field injection and hands
 * them out through static accessors. The constructor stores the instance in sApplication. Each
 * static getter returns that instance's injected field when an instance exists, and otherwise
 * looks the object up in the object graph through the statically injected sContext.
 * initialiseApplication wires receivers, listeners and media routing, starts background job
 * services and triggers syncs; it reads injected fields, so injection must be finished before it
 * runs. Later, broadcasts and model property-change events feed back into waking the downloader,
 * syncing tracks and clearing the shop cache, while subclasses supply visibility, the external
 * action activity and the auto-upgrade dialog.
 */
package uk.co.braratra.android.library;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.os.Build;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.crashlytics.android.Crashlytics;
import com.fasterxml.jackson.databind.ObjectMapper;

import dagger.Lazy;

import de.greenrobot.event.EventBus;

import io.fabric.sdk.android.Fabric;

import javax.inject.Inject;
import javax.inject.Provider;

import nz.co.braranex.android.application.JDHDaggerApplication;
import nz.co.braranex.android.qualifiers.InjectApplicationContext;
import nz.co.braranex.android.util.JDHInjectUtil;
import nz.co.meldavia.android.broadcast.JSABroadcastReceiver;
import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.os.JSAMemoryBundleManager;
import nz.co.meldavia.android.runnable.JSAShowToastRunnable;
import nz.co.meldavia.android.util.JSAThreadUtil;

import org.simpleframework.xml.Serializer;

import rx.Observer;
import rx.schedulers.Schedulers;

import uk.co.braratra.android.library.alarm.SDIAlarmUtil;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.core.SDIActivityLifecycleCallbacks;
import uk.co.braratra.android.library.dagger.InjectPrivateSharedPreferences;
import uk.co.braratra.android.library.dagger.InjectPublicSharedPreferences;
import uk.co.braratra.android.library.dagger.SDICoreModule;
import uk.co.braratra.android.library.dagger.SDIRemoteMediaModule;
import uk.co.braratra.android.library.datahub.SDIDataHub;
import uk.co.braratra.android.library.download.SDIDownloadQueue;
import uk.co.braratra.android.library.download.SDIDownloader;
import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.eo.SDIDownloadTrack;
import uk.co.braratra.android.library.eo.application.launcher.SDIApplicationJobLauncher;
import uk.co.braratra.android.library.eo.application.util.SDIApplicationJobUtil;
import uk.co.braratra.android.library.eo.database.job.playlist.launcher.SDIDatabasePlaylistJobLauncher;
import uk.co.braratra.android.library.eo.database.launcher.SDIDatabaseJobLauncher;
import uk.co.braratra.android.library.eo.filesystem.util.SDIFileSystemJobUtil;
import uk.co.braratra.android.library.eo.model.util.SDIModelJobUtil;
import uk.co.braratra.android.library.eo.server.job.SDIDownloadTrackJob;
import uk.co.braratra.android.library.eo.service.util.SDIJobIntentService;
import uk.co.braratra.android.library.eo.service.util.SDIServiceJobUtil;
import uk.co.braratra.android.library.imageloader.SDIImageLoader;
import uk.co.braratra.android.library.service.SDIPlayerServiceLauncher;
import uk.co.braratra.android.library.service.remoteservice.gear2.SDIGear2RemoteControlService;
import uk.co.braratra.android.library.shop.SDIShopHelper;
import uk.co.braratra.android.library.state.SDIDeviceState;
import uk.co.braratra.android.library.stream.SDIMediaServer;
import uk.co.braratra.android.library.stream.SDIStreamService;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;
import uk.co.braratra.android.library.util.SDIAppNotificationUtil;
import uk.co.braratra.android.library.util.SDIExternalStorageUtil;
import uk.co.braratra.android.library.util.SDIScreenStateUtil;
import uk.co.braratra.android.library.util.SDIToastUtil;
import uk.co.braratra.commons.module.SCMCoreModule;
import uk.co.braratra.commons.util.SCMServerUtil;

/**
 * Listens for property-change events from the application model, registered in
 * initialiseApplication, and for broadcasts through onReceiveBroadcast.
 */
public abstract class SDIApplication extends JDHDaggerApplication implements JSAOnEventListener<JSAPropertyChangeEvent>, JSABroadcastReceiver {

    /**
     * Each flag only enables its feature when isDebug() is also true. With DEBUG_PROXY and
     * DEBUG_LOG_INTENT_SERVICE set to false, isDebugProxy and isDebugLogIntentService always
     * return false.
     */
    private static final boolean DEBUG_PROXY = false;
    private static final boolean DEBUG_PURCHASE = true;
    private static final boolean DEBUG_MENU_ITEMS = true;
    private static final boolean DEBUG_UPDATE_LOCKER = true;
    private static final boolean DEBUG_LOG_INTENT_SERVICE = false;
    private static final boolean DEBUG_LOG_ANALYTICS = true;
    private static final boolean DEBUG_LOG_PUSH_NOTIFICATIONS = true;
    private static final boolean DEBUG_DEFAULT_LOGIN_EMAIL = true;

    /**
     * Set in the constructor and never cleared in this class. Every static accessor null-checks it
     * and takes its fallback path when it is null.
     */
    private static SDIApplication sApplication;

    /**
     * Kept so onTerminate can unregister the same receiver objects that initialiseApplication
     * registered.
     */
    private static BroadcastReceiver sExternalStorageReceiver;
    private static BroadcastReceiver sScreenStateListener;

    /**
     * Filled by SDIApplication$$StaticInjection, not by members injection. It serves the
     * no-instance fallbacks, getDisplayDensity and the private preferences lookup; those paths
     * fail if it is still null.
     */
    @Inject @InjectApplicationContext static Context sContext;

    /**
     * Filled by SDIApplication$$InjectAdapter.injectMembers and null before that. The static
     * getters return these fields directly when an instance exists.
     */
    @Inject SDIImageLoader mLegacyImageLoader;
    @Inject SDIMediaServer mMediaServer;
    @Inject SDIStreamService mStreamService;
    @Inject SDIDbHelper mDbHelper;
    @Inject JSAMemoryBundleManager mMemoryBundleManager;
    @Inject RequestQueue mVolleyRequestQueue;
    @Inject ImageLoader mVolleyImageLoader;
    @Inject ObjectMapper mObjectMapper;
    @Inject Serializer mSerializer;
    @Inject SDIAnalyticsUtil.AnalyticsTracker mAnalyticsTracker;
    @Inject SDIRuntimeConfig mRuntimeConfig;
    @Inject SDIPlayerServiceLauncher mPlayerServiceLauncher;
    @Inject SDIDatabaseJobLauncher mDatabaseJobLauncher;
    @Inject SDIDatabasePlaylistJobLauncher mDatabasePlaylistJobLauncher;
    @Inject SDIApplicationJobLauncher mApplicationJobLauncher;
    @Inject SDIApplicationModel mApplicationModel;
    @Inject @InjectPublicSharedPreferences SharedPreferences mPublicSharedPreferences;
    @Inject @InjectPrivateSharedPreferences SharedPreferences mPrivateSharedPreferences;
    /**
     * Holds a Provider, so getOauthConsumer calls get() on every request instead of caching one
     * consumer.
     */
    @Inject Provider<SCMServerUtil.OauthConsumer> mOauthConsumer;
    @Inject MediaRouteSelector mMediaRouteSelector;
    @Inject MediaRouter.Callback mMediaRouterCallback;
    @Inject KeyEvent.Callback mGlobalKeyEventCallback;

    /**
     * Lazy fields defer building the object until the first get(). Later get() calls on the same
     * Lazy return that same object.
     */
    @Inject Lazy<SDIDownloader> mDownloader;
    @Inject Lazy<SDIDownloadQueue> mDownloadQueue;
    @Inject Lazy<SDIDeviceState> mDeviceState;
    @Inject Lazy<EventBus> mEventBus;
    @Inject Lazy<SDIDataHub> mDataHub;

    public SDIApplication() {
        super();
        // Publishing the instance here, before injection, means static getters called between
        // construction and injection return this object's still-null fields rather than falling
        // back to the graph.
        sApplication = this;
    }

    /*===============================================================================================
    INITIALISATION OVERRIDE
    ===============================================================================================*/
    @Override
    protected void initialiseApplication() {
        // Superclass setup runs first. Everything below relies on injected fields such as
        // mRuntimeConfig and mApplicationModel already being set.
        super.initialiseApplication();
        SDINetworkStateChangeReceiver.registerBroadcastReceiver(this);
        setTheme(mRuntimeConfig.getApplicationThemeResourceId());
        // From here onEvent receives model property changes. onTerminate removes this listener.
        getApplicationModel().registerListener(this);
        // Both returned receivers are stored statically so onTerminate can unregister them.
        sExternalStorageReceiver = SDIExternalStorageUtil.registerExternalStorageListener(this);
        sScreenStateListener = SDIScreenStateUtil.registerScreenStateListener(this);
        getImageLoader(); // Create the legacy image loader.
        SDIAppNotificationUtil.createNotificationChannels(this);
        // Registers the broadcast-to-action mappings; a subclass override of that method changes
        // what is wired here.
        initialiseApplicationBroadcasts();
        initialiseApplicationRemoteMediaPlayers();
        // Start the partner details check service.
        if (mRuntimeConfig.isPartnerDetailsUpdatePermitted()) {
            SDIServiceJobUtil.UpdatePartnerDetailsIntentService.startService(this);
        }
        // Start the country code check service.
        if (!mApplicationModel.getPreferencesModel().isCountryCodeDetermined()) {
            SDIApplicationJobUtil.DetermineCountryCodeIntentService.startService(this);
        }
        // Clear any completed downloads from these sources.
        SDIDatabaseJobLauncher.ClearCompletedDownloadsIntentService.startService(this, new SDIDownloadTrack.DownloadSource[] {SDIDownloadTrack.DownloadSource.AUTO_UPGRADE, SDIDownloadTrack.DownloadSource.USER_DOWNLOAD});
        // Clear the in progress download notification.
        SDIDatabaseJobLauncher.UpdateDownloadNotificationIntentService.startRemoveInProgressNotificationService(this);
        // Start the storage folders service.
        SDIDatabaseJobLauncher.UpdateStorageFoldersIntentService.startService(this);
        // Cache the storage folder states.
        SDIModelJobUtil.CacheStorageFolderStatesIntentService.startService(this);
        // Start the stream service.
        mStreamService.start();
        // Start the media server.
        mMediaServer.startNoException();
        // Trigger the spring clean cache tracks service.
        SDIFileSystemJobUtil.SpringCleanCacheTracksIntentService.startService(this);
        // Start the sync playlists service if a user is logged in and the network is connected.
        boolean isUserLoggedIn = SDIShopHelper.isUserLoggedIn();
        // getDeviceState() goes through the Lazy, so the device state may be built at this call.
        boolean isNetworkConnected = getDeviceState().isNetworkConnected();
        if (isUserLoggedIn && isNetworkConnected) {
            mApplicationJobLauncher.syncPlaylistsInIntentService();
        }
        // Initialise the locker sync alarm if it has not been set yet.
        if (getApplicationModel().getPreferencesModel().getLastLockerSyncAlarmTimestamp() == -1L) {
            SDIAlarmUtil.initialiseLockerSyncAlarm(this);
        }
        // Set the crashlytics user identifier to the user id.
        long userId = getModel().getUserId(-1L);
        if (isUserLoggedIn && userId != -1L) {
            Crashlytics.setUserIdentifier(Long.toString(userId));
        }
        // Set crashlytics email to be the users email.
        if (isUserLoggedIn) {
            Crashlytics.setUserEmail(getModel().getUserEmail());
        }
        // Set the user on the analytics tracker.
        if (isUserLoggedIn && userId != -1L) {
            mAnalyticsTracker.trackUser(String.valueOf(userId));
        }
        // Track event Google Play Services version.
        SDIAnalyticsUtil.trackEventPlayServicesVersion(this);
        // Check if we need to sync locker tracks.
        if (isUserLoggedIn && !mApplicationModel.getPreferencesModel().isPreviousLockerTracksSyncComplete()) {
            // false is passed to both sync calls here, as in every other call to them in this
            // class.
            getDataHub().syncLockerTracks(false);
        }
        // Check if we need to sync local tracks.
        if (isUserLoggedIn && !mApplicationModel.getPreferencesModel().isPreviousLocalTracksSyncComplete()) {
            getDataHub().syncLocalTracks(false);
        }
        // Start the Gear 2 remote control service on devices before Android O.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            startService(new Intent(this, SDIGear2RemoteControlService.class));
        }
        // Mark the stream download tutorial as viewed.
        // This runs unconditionally on every launch, so the stream download tutorial is never
        // shown as unviewed.
        getApplicationModel().getPreferencesModel().setUserTutorialViewed(SDIConstants.TUTORIAL_ID_STREAM_DOWNLOAD, true);
        // Sync local tracks when the media store audio content changes.
        registerAudioContentObserver();
        // Register the activity lifecycle callbacks.
        registerActivityLifecycleCallbacks(new SDIActivityLifecycleCallbacks(this));
        // Send the terms and conditions acceptance if the latest version was accepted but the acceptance has not been sent.
        if (!mApplicationModel.getUserAcceptedTermsAndConditionsSent()
                && mApplicationModel.getUserAcceptedTermsAndConditionsVersion() == mRuntimeConfig.getLatestTermsAndConditionsVersion()) {
            mRuntimeConfig.sendTermsAndConditionsAcceptance();
        }
    }

    /**
     * Adds one observer for external and one for internal audio media. Both watch descendant URIs
     * too, and any change starts a local track sync. Unlike the launch-time sync, this one does
     * not check whether a user is logged in. new Handler() binds to the calling thread's Looper,
     * so this must run on a thread that has one.
     */
    private void registerAudioContentObserver() {
        ContentResolver contentResolver = getContentResolver();
        contentResolver.registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, true, new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                getDataHub().syncLocalTracks(false);
                super.onChange(selfChange);
            }
        });
        contentResolver.registerContentObserver(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, true, new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                getDataHub().syncLocalTracks(false);
                super.onChange(selfChange);
            }
        });
    }

    /**
     * Two actions are added as handler actions, and those are exactly the two that
     * onReceiveBroadcast reacts to. The same action can have both a handler and job receivers;
     * "download_queue_modified" both wakes the downloader and starts the model update service.
     */
    protected void initialiseApplicationBroadcasts() {
        addBroadcastHandlerAction("download_queue_modified");
        // The same model update service is started by two different actions.
        addJobIntentServiceBroadcastReceiver("download_queue_modified", SDIModelJobUtil.UpdateModelDownloadReleaseIntentService.getConfig());
        addJobIntentServiceBroadcastReceiver("track_cache_state_updated", SDIModelJobUtil.UpdateModelDownloadReleaseIntentService.getConfig());
        addJobIntentServiceBroadcastReceiver("locker_update", SDIDatabaseJobLauncher.UpdateSessionPurchasedDownloadQueueIntentService.getConfig());
        // Playlist service.
        addBroadcastHandlerAction("user_login_successful");
        // Login and every kind of user playlist change in the database start the same playlist
        // sync service.
        addJobIntentServiceBroadcastReceiver("user_login_successful", SDIApplicationJobLauncher.SyncPlaylistsIntentService.getConfig());
        addJobIntentServiceBroadcastReceiver("playlist_tracks_added_to_playlist_by_user_in_database", SDIApplicationJobLauncher.SyncPlaylistsIntentService.getConfig());
        addJobIntentServiceBroadcastReceiver("playlist_added_by_user_to_database", SDIApplicationJobLauncher.SyncPlaylistsIntentService.getConfig());
        addJobIntentServiceBroadcastReceiver("playlist_track_moved_by_user_in_database", SDIApplicationJobLauncher.SyncPlaylistsIntentService.getConfig());
        addJobIntentServiceBroadcastReceiver("playlist_soft_deleted_by_user_in_database", SDIApplicationJobLauncher.SyncPlaylistsIntentService.getConfig());
        addJobIntentServiceBroadcastReceiver("playlist_track_deleted_by_user_in_database", SDIApplicationJobLauncher.SyncPlaylistsIntentService.getConfig());
        addJobIntentServiceBroadcastReceiver("playlist_renamed_by_user_in_database", SDIApplicationJobLauncher.SyncPlaylistsIntentService.getConfig());
        // Storage folder service.
        addJobIntentServiceBroadcastReceiver("database_storage_folders_updated", SDIModelJobUtil.CacheStorageFolderStatesIntentService.getConfig());
        addJobIntentServiceBroadcastReceiver("storage_folder_states_cached", SDIFileSystemJobUtil.SpringCleanCacheTracksIntentService.getConfig());
    }

    /**
     * Add a receiver for broadcastAction that will start the service described by config.
     *
     * @param broadcastAction The broadcast action.
     * @param config          The config for the intent service.
     */
    protected void addJobIntentServiceBroadcastReceiver(String broadcastAction, SDIJobIntentService.Config config) {
        addBroadcastReceiver(broadcastAction, new StartJonIntentServiceBroadcastReceiver(config));
    }

    /**
     * Initialise all remote media players.
     */
    protected void initialiseApplicationRemoteMediaPlayers() {
        MediaRouter mediaRouter = MediaRouter.getInstance(this);
        mediaRouter.addCallback(mMediaRouteSelector, mMediaRouterCallback, 1);
    }

    /*===============================================================================================
    DAGGER MODULES
    ===============================================================================================*/
    @Override
    protected Object[] getDaggerModules() {
        return getDaggerModules(this);
    }

    public static Object[] getDaggerModules(Context context) {
        return new Object[] {
            new SDICoreModule(context),
            new SDIRemoteMediaModule(context),
            new SCMCoreModule(),
        };
    }

    /*===============================================================================================
    ACCESSORS
    ===============================================================================================*/
    public static SDIApplication getApplication() {
        return sApplication;
    }

    /**
     * Never returns null: if the base context returns null, this application object is returned.
     * It is final so subclasses cannot change that.
     */
    @Override
    public final Context getApplicationContext() {
        Context applicationContext = super.getApplicationContext();
        if (applicationContext == null) {
            return this;
        }

        return applicationContext;
    }

    @Deprecated
    public static SDIApplicationModel getApplicationModel() {
        SDIApplication application = sApplication;
        if (application != null) {
            return application.getModel();
        }

        return JDHInjectUtil.getGraphObject(sContext, SDIApplicationModel.class);
    }

    @Override
    protected SDIApplicationModel getModel() {
        return (SDIApplicationModel)super.getModel();
    }

    /**
     * Version ranges are inclusive where <= and >= are used. For example, old 67 to new 80 scans
     * (first rule). Old 15520 to new 15540 scans (second rule), while old 67 to new 15540 does
     * not, because 15540 is not below 15000 and 67 is outside 15500–15530. An old value of -1
     * satisfies the old-version side of both rules.
     */
    @Override
    protected void onUpgrade(int oldVersionCode, int newVersionCode) {
        // Force a media scan for these upgrade paths.
        boolean upgradeMediaScan = ((oldVersionCode == -1) || ((oldVersionCode >= 66) && (oldVersionCode <= 69))) && ((newVersionCode >= 70) && (newVersionCode < 15000));
        upgradeMediaScan |= ((oldVersionCode == -1) || ((oldVersionCode >= 15500) && (oldVersionCode <= 15530))) && (newVersionCode >= 15540);
        if (upgradeMediaScan) {
            // Scans the track download destination directory, not the whole device.
            SDIServiceJobUtil.ScanWithMediaScannerIntentService.startFolderService(getApplicationContext(), SDIDownloadTrackJob.getDestinationDirectoryNoException(getApplicationContext()));
        }

        // Tidy up the media store for these upgrade paths.
        boolean upgradeTidyMedia = ((oldVersionCode <= 70) && ((newVersionCode >= 71) && (newVersionCode < 15000)));
        upgradeTidyMedia |= ((oldVersionCode <= 15540) && (newVersionCode >= 15550));
        if (upgradeTidyMedia) {
            SDIFileSystemJobUtil.TidyMediaStoreIntentService.startService(getApplicationContext());
        }
    }

    /**
     * Returns false when there is no instance. isTesting returns false unless a subclass overrides
     * it.
     */
    public static boolean isTest() {
        SDIApplication application = sApplication;
        if (application == null) {
            return false;
        }

        return application.isTesting();
    }

    public boolean isTesting() {
        return false;
    }

    /**
     * A subclass returning true from isTesting makes isDebug true, and with it every debug flag
     * set to true.
     */
    @Override
    public boolean isDebug() {
        return super.isDebug() || isTest();
    }

    /**
     * For example, with isDebug() true this returns true because DEBUG_PURCHASE is true; with
     * isDebug() false it returns false.
     */
    public boolean isDebugPurchase() {
        return DEBUG_PURCHASE && isDebug();
    }

    /**
     * Always false, whatever isDebug() returns.
     */
    public boolean isDebugMenuItems() {
        return isDebug() && false;
    }

    public boolean isDebugUpdateLocker() {
        return DEBUG_UPDATE_LOCKER && isDebug();
    }

    public boolean isDebugLogIntentService() {
        return isDebug() && DEBUG_LOG_INTENT_SERVICE;
    }

    public boolean isDebugLogAnalytics() {
        return DEBUG_LOG_ANALYTICS && isDebug();
    }

    public boolean isDebugLogPushNotifications() {
        return DEBUG_LOG_PUSH_NOTIFICATIONS && isDebug();
    }

    public boolean isDebugDefaultLoginEmail() {
        return DEBUG_DEFAULT_LOGIN_EMAIL && isDebug();
    }

    @Override
    protected boolean isDebugProxy() {
        return isDebug() && DEBUG_PROXY;
    }

    /**
     * This host and the port below are returned to the superclass's proxy logic. isDebugProxy here
     * returns false while DEBUG_PROXY is false.
     */
    @Override
    protected String getDebugProxyHost() {
        return "192.168.0.4";
    }

    @Override
    protected int getDebugProxyHostPort() {
        return 8888;
    }

    @Override
    protected boolean isCheckOnUpgrade() {
        return true;
    }

    /**
     * Like every isDebugging* method below, this returns false without an instance and otherwise
     * delegates to the instance method.
     */
    public static boolean isDebugging() {
        SDIApplication application = sApplication;
        if (application == null) {
            return false;
        }

        return application.isDebug();
    }

    public static boolean isDebuggingProxy() {
        SDIApplication application = sApplication;
        if (application == null) {
            return false;
        }

        return application.isDebugProxy();
    }

    public static boolean isDebuggingPurchase() {
        SDIApplication application = sApplication;
        if (application == null) {
            return false;
        }

        return application.isDebugPurchase();
    }

    public static boolean isDebuggingMenuItems() {
        SDIApplication application = sApplication;
        if (application == null) {
            return false;
        }

        return application.isDebugMenuItems();
    }

    public static boolean isDebuggingUpdateLocker() {
        SDIApplication application = sApplication;
        if (application == null) {
            return false;
        }

        return application.isDebugUpdateLocker();
    }

    public static boolean isDebuggingLogIntentService() {
        SDIApplication application = sApplication;
        if (application == null) {
            return false;
        }

        return application.isDebugLogIntentService();
    }

    public static boolean isDebuggingLogAnalytics() {
        SDIApplication application = sApplication;
        if (application == null) {
            return false;
        }

        return application.isDebugLogAnalytics();
    }

    public static boolean isDebuggingLogPushNotifications() {
        SDIApplication application = sApplication;
        if (application == null) {
            return false;
        }

        return application.isDebugLogPushNotifications();
    }

    public static boolean isDebuggingDefaultLoginEmail() {
        SDIApplication application = sApplication;
        if (application == null) {
            return false;
        }

        return application.isDebugDefaultLoginEmail();
    }

    /*===============================================================================================
    APPLICATION METHODS
    ===============================================================================================*/
    @Override
    public void onCreate() {
        // The StrictMode thread policy is set before super.onCreate, so start-up work done by the
        // superclass on this thread is covered. It only logs violations; it does not crash.
        if (isDebug()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                    .detectAll()
                    .penaltyLog()
                    .build());
            }
        }

        super.onCreate();
    }

    public abstract void onShowAutoUpgradeDialog();

    @Override
    public void onTerminate() {
        // Null checks cover the case where initialiseApplication never stored the receivers.
        if (sExternalStorageReceiver != null) {
            unregisterReceiver(sExternalStorageReceiver);
        }

        if (sScreenStateListener != null) {
            unregisterReceiver(sScreenStateListener);
        }

        // Removes the listener added in initialiseApplication.
        getApplicationModel().unregisterListener(this);

        if (mDbHelper != null) {
            mDbHelper.close();
        }

        // Clear the in progress download notification.
        SDIDatabaseJobLauncher.UpdateDownloadNotificationIntentService.startRemoveInProgressNotificationService(getApplicationContext());

        super.onTerminate();
    }

    /*===============================================================================================
    ACCESSORS
    ===============================================================================================*/
    @Deprecated
    public static SDIDbHelper getDbHelper() {
        SDIApplication application = sApplication;
        if (application != null) {
            return application.mDbHelper;
        }

        return JDHInjectUtil.getGraphObject(sContext, SDIDbHelper.class);
    }

    @Deprecated
    public static SDIImageLoader getImageLoader() {
        SDIApplication application = sApplication;
        if (application != null) {
            return application.mLegacyImageLoader;
        }

        return JDHInjectUtil.getGraphObject(sContext, SDIImageLoader.class);
    }

    @Deprecated
    public static ObjectMapper getObjectMapper() {
        SDIApplication application = sApplication;
        if (application != null) {
            return application.mObjectMapper;
        }

        return JDHInjectUtil.getGraphObject(sContext, ObjectMapper.class);
    }

    @Deprecated
    public static SDIRuntimeConfig getRuntimeConfig() {
        SDIApplication application = sApplication;
        if (application != null) {
            return application.mRuntimeConfig;
        }

        return JDHInjectUtil.getGraphObject(sContext, SDIRuntimeConfig.class);
    }

    @Deprecated
    public static Serializer getSerializer() {
        SDIApplication application = sApplication;
        if (application != null) {
            return application.mSerializer;
        }

        return JDHInjectUtil.getGraphObject(sContext, Serializer.class);
    }

    /*===============================================================================================
    STATIC METHODS
    ===============================================================================================*/
    /**
     * Run the given {@code pRunnable} on the main thread.
     *
     * @param pRunnable The runnable to run.
     */
    public static final void runOnUiThread(Runnable pRunnable) {
        JSAThreadUtil.runOnUiThread(pRunnable);
    }

    /**
     * Run the given {@code pRunnable} on the main thread after {@code pDelayMillis}.
     *
     * @param pRunnable    The runnable to run.
     * @param pDelayMillis The amount of time to delay in milliseconds.
     */
    public static final void runOnUiThread(Runnable pRunnable, long pDelayMillis) {
        JSAThreadUtil.runOnUiThread(pRunnable, pDelayMillis);
    }

    /**
     * Show a toast using default theme.
     *
     * @param pStringResId The string resource id to show on the toast.
     * @param pSpan           The duration of the toast, either {@link android.widget.Toast#LENGTH_SHORT} or {@link android.widget.Toast#LENGTH_LONG}.
     */
    public static final void showToast(int pStringResId, int pSpan) {
        // Needs an instance. If sApplication is null, the getString call fails.
        String message = getApplication().getString(pStringResId);
        showToast(message, pSpan);
    }

    /**
     * Show a toast using default theme.
     *
     * @param pMessage The string to show on the toast.
     * @param pSpan    The duration of the toast, either {@link android.widget.Toast#LENGTH_SHORT} or {@link android.widget.Toast#LENGTH_LONG}.
     */
    public static final void showToast(String pMessage, int pSpan) {
        // The toast is centred with zero offsets and posted as a runnable, so this can be called
        // from any thread.
        JSAShowToastRunnable runnable = new JSAShowToastRunnable(sApplication, pMessage, pSpan, Gravity.CENTER, 0, 0);
        JSAThreadUtil.runOnUiThread(runnable);
    }

    /**
     * Show a toast using default theme.
     *
     * @param pStringResId The string resource id to show on the toast.
     * @param pSpan           The duration of the toast, either {@link android.widget.Toast#LENGTH_SHORT} or {@link android.widget.Toast#LENGTH_LONG}.
     * @param pDelayMillis    The amount of time to delay before showing the toast in millis.
     */
    public static final void showToast(int pStringResId, int pSpan, long pDelayMillis) {
        String message = getApplication().getString(pStringResId);
        showToast(message, pSpan, pDelayMillis);
    }

    /**
     * Show a toast using default theme.
     *
     * @param pMessage     The string to show on the toast.
     * @param pSpan        The duration of the toast, either {@link android.widget.Toast#LENGTH_SHORT} or {@link android.widget.Toast#LENGTH_LONG}.
     * @param pDelayMillis The amount of time to delay before showing the toast in millis.
     */
    public static final void showToast(String pMessage, int pSpan, long pDelayMillis) {
        // Same as the two-argument form, except the runnable is posted with the given delay.
        JSAShowToastRunnable runnable = new JSAShowToastRunnable(sApplication, pMessage, pSpan, Gravity.CENTER, 0, 0);
        JSAThreadUtil.runOnUiThread(runnable, pDelayMillis);
    }

    /**
     * Show a toast using Fat theme.
     *
     * @param pStringResId The string resource id to show on the toast.
     * @param pSpan           The duration of the toast, either {@link android.widget.Toast#LENGTH_SHORT} or {@link android.widget.Toast#LENGTH_LONG}.
     */
    public static final void showFatToastCenter(int pStringResId, int pSpan) {
        String message = getApplication().getString(pStringResId);
        showFatToastCenter(message, pSpan);
    }

    /**
     * Show a toast using Fat theme.
     *
     * @param pMessage The string to show on the toast.
     * @param pSpan    The duration of the toast, either {@link android.widget.Toast#LENGTH_SHORT} or {@link android.widget.Toast#LENGTH_LONG}.
     */
    public static final void showFatToastCenter(String pMessage, int pSpan) {
        // Centred with zero offsets like showToast, but built by SDIToastUtil's fat toast
        // runnable.
        SDIToastUtil.SDIShowFatToastDialogRunnable runnable = new SDIToastUtil.SDIShowFatToastDialogRunnable(sApplication, pMessage, pSpan, Gravity.CENTER, 0, 0);
        JSAThreadUtil.runOnUiThread(runnable);
    }

    /**
     * Get the application preferences.
     *
     * @return The application preferences.
     */
    @Deprecated
    public static SharedPreferences getPublicSharedPreferences() {
        // Without an instance, this falls back to the default shared preferences directly instead
        // of asking the graph.
        SDIApplication application = sApplication;
        if (application != null) {
            return application.mPublicSharedPreferences;
        }

        return PreferenceManager.getDefaultSharedPreferences(sContext);
    }

    /**
     * Get the application private preferences.
     *
     * @return The application private preferences.
     */
    @Deprecated
    public static SharedPreferences getPrivateSharedPreferences() {
        // Without an instance, it opens the preferences file named by SDIHelper in MODE_PRIVATE.
        SDIApplication application = sApplication;
        if (application != null) {
            return application.mPrivateSharedPreferences;
        }

        return sContext.getSharedPreferences(SDIHelper.getApplicationPreferencesString(sContext), Context.MODE_PRIVATE);
    }

    @Deprecated
    public static SCMServerUtil.OauthConsumer getOauthConsumer() {
        SDIApplication application = sApplication;
        if (application != null) {
            // Calls the Provider on every request, so callers may receive a different consumer
            // each time, depending on how it is bound.
            return application.mOauthConsumer.get();
        }

        return JDHInjectUtil.getGraphObject(sContext, SCMServerUtil.OauthConsumer.class);
    }

    @Deprecated
    public static JSAMemoryBundleManager getMemoryBundleManager() {
        SDIApplication application = sApplication;
        if (application != null) {
            return application.mMemoryBundleManager;
        }

        return JDHInjectUtil.getGraphObject(sContext, JSAMemoryBundleManager.class);
    }

    @Deprecated
    public static SDIAnalyticsUtil.AnalyticsTracker getAnalyticsTracker() {
        SDIApplication application = sApplication;
        if (application != null) {
            return application.mAnalyticsTracker;
        }

        return JDHInjectUtil.getGraphObject(sContext, SDIAnalyticsUtil.AnalyticsTracker.class);
    }

    @Deprecated
    public static RequestQueue getVolleyRequestQueue() {
        SDIApplication application = sApplication;
        if (application != null) {
            return application.mVolleyRequestQueue;
        }

        return JDHInjectUtil.getGraphObject(sContext, RequestQueue.class);
    }

    @Deprecated
    public static ImageLoader getVolleyImageLoader() {
        SDIApplication application = sApplication;
        if (application != null) {
            return application.mVolleyImageLoader;
        }

        return JDHInjectUtil.getGraphObject(sContext, ImageLoader.class);
    }

    /**
     * Uses sContext rather than the instance, so it works before injection but not before static
     * injection. It returns densityDpi, for example 160 on a medium-density screen.
     */
    public static int getDisplayDensity() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager)sContext.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        return (metrics.densityDpi);
    }

    public abstract boolean isApplicationVisible();
    public abstract Class<? extends Activity> getExternalActionActivityClass();

    /*===============================================================================================
    JSAONEVENTLISTENER<JSAPROPERTYCHANGEEVENT> IMPLEMENTATION
    ===============================================================================================*/
    @Override
    public void onEvent(JSAPropertyChangeEvent pEvent) {
        // On storage state change.
        if (pEvent.equals("storage_folder_state")) {
            SDIDatabaseJobLauncher.UpdateDownloadNotificationIntentService.startExternalStorageStateChangeService(this);
            // Going through the Lazy, this may build the downloader on first use before waking it.
            mDownloader.get().wake();
        }
        // On country code change clear shop cache.
        if (pEvent.equals("country_code")) {
            // The cache clear runs on the RxJava io scheduler. Completion and items are ignored,
            // and only errors are handled.
            mDataHub.get().clearShopCache()
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<Void>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        Log.e("SDIApplication", "error in clearShopCache", throwable);
                        // An error is always logged. It is sent to Crashlytics only once Fabric is
                        // initialised.
                        if (Fabric.isInitialized()) {
                            Crashlytics.logException(throwable);
                        }
                    }

                    @Override
                    public void onNext(Void aVoid) {
                    }
                });
        }
    }

    @Override
    public void onReceiveBroadcast(String pAction, Intent pIntent) {
        // The superclass handles the broadcast first. Only the two actions added with
        // addBroadcastHandlerAction get extra handling here.
        super.onReceiveBroadcast(pAction, pIntent);
        if (pAction.equals("download_queue_modified")) {
            mDownloader.get().wake();
        } else if (pAction.equals("user_login_successful")) {
            getDataHub().syncLockerTracks(false);
        }
    }

    @Deprecated
    public static SDIMediaServer getMediaServer() {
        SDIApplication application = sApplication;
        if (application != null) {
            return application.mMediaServer;
        }

        return JDHInjectUtil.getGraphObject(sContext, SDIMediaServer.class);
    }

    @Deprecated
    public static SDIStreamService getStreamService() {
        SDIApplication application = sApplication;
        if (application != null) {
            return application.mStreamService;
        }

        return JDHInjectUtil.getGraphObject(sContext, SDIStreamService.class);
    }

    @Deprecated
    public static SDIPlayerServiceLauncher getPlayerServiceLauncher() {
        SDIApplication application = sApplication;
        if (application != null) {
            return application.mPlayerServiceLauncher;
        }

        return JDHInjectUtil.getGraphObject(sContext, SDIPlayerServiceLauncher.class);
    }

    @Deprecated
    public static SDIDatabaseJobLauncher getDatabaseJobLauncher() {
        SDIApplication application = sApplication;
        if (application != null) {
            return application.mDatabaseJobLauncher;
        }

        return JDHInjectUtil.getGraphObject(sContext, SDIDatabaseJobLauncher.class);
    }

    @Deprecated
    public static SDIDatabasePlaylistJobLauncher getDatabasePlaylistJobLauncher() {
        SDIApplication application = sApplication;
        if (application != null) {
            return application.mDatabasePlaylistJobLauncher;
        }

        return JDHInjectUtil.getGraphObject(sContext, SDIDatabasePlaylistJobLauncher.class);
    }

    @Deprecated
    public static SDIApplicationJobLauncher getApplicationJobLauncher() {
        SDIApplication application = sApplication;
        if (application != null) {
            return application.mApplicationJobLauncher;
        }

        return JDHInjectUtil.getGraphObject(sContext, SDIApplicationJobLauncher.class);
    }

    @Deprecated
    public static KeyEvent.Callback getGlobalKeyEventCallback() {
        SDIApplication application = sApplication;
        if (application != null) {
            return application.mGlobalKeyEventCallback;
        }

        return JDHInjectUtil.getGraphObject(sContext, KeyEvent.Callback.class);
    }

    @Deprecated
    public static MediaRouteSelector getMediaRouteSelector() {
        SDIApplication application = sApplication;
        if (application != null) {
            return application.mMediaRouteSelector;
        }

        return JDHInjectUtil.getGraphObject(sContext, MediaRouteSelector.class);
    }

    /**
     * With an instance, returns the object held by the Lazy field, creating it on first call.
     * Without one, it asks the graph directly and bypasses that Lazy.
     */
    @Deprecated
    public static SDIDownloader getDownloader() {
        SDIApplication application = sApplication;
        if (application != null) {
            return application.mDownloader.get();
        }

        return JDHInjectUtil.getGraphObject(sContext, SDIDownloader.class);
    }

    @Deprecated
    public static SDIDownloadQueue getDownloadQueue() {
        SDIApplication application = sApplication;
        if (application != null) {
            return application.mDownloadQueue.get();
        }

        return JDHInjectUtil.getGraphObject(sContext, SDIDownloadQueue.class);
    }

    @Deprecated
    public static SDIDeviceState getDeviceState() {
        SDIApplication application = sApplication;
        if (application != null) {
            return application.mDeviceState.get();
        }

        return JDHInjectUtil.getGraphObject(sContext, SDIDeviceState.class);
    }

    @Deprecated
    public static SDIDataHub getDataHub() {
        SDIApplication application = sApplication;
        if (application != null) {
            return application.mDataHub.get();
        }

        return JDHInjectUtil.getGraphObject(sContext, SDIDataHub.class);
    }

    @Deprecated
    public static EventBus getEventBus() {
        SDIApplication application = sApplication;
        if (application != null) {
            return application.mEventBus.get();
        }

        return JDHInjectUtil.getGraphObject(sContext, EventBus.class);
    }

    /**
     * Called when the screen turns off.
     */
    protected void onScreenOff() {
    }

    /*===============================================================================================
    NESTED CLASSES
    ===============================================================================================*/
    /**
     * Broadcast receiver that starts {@link SDIJobIntentService}s.
     */
    protected final class StartJonIntentServiceBroadcastReceiver implements JSABroadcastReceiver {

        /**
         * Fixed at construction, so one receiver always starts the same service.
         */
        private final SDIJobIntentService.Config mConfig;

        /**
         * Default constructor. Creates a new {@link StartJonIntentServiceBroadcastReceiver}.
         *
         * @param config {@link SDIJobIntentService.Config} to be passed to {@link SDIJobIntentService#startService}.
         */
        public StartJonIntentServiceBroadcastReceiver(SDIJobIntentService.Config config) {
            mConfig = config;
        }

        @Override
        public void onReceiveBroadcast(String action, Intent intent) {
            SDIJobIntentService.startService(getApplicationContext(), mConfig);
        }

    }

}
