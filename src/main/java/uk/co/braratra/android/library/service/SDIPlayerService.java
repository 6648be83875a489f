package uk.co.braratra.android.library.service;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.support.v7.media.MediaRouter;
import com.android.volley.toolbox.NetworkImagePackage;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import nz.co.braranex.android.util.JDHInjectUtil;
import nz.co.meldavia.android.broadcast.JSABroadcastHandler;
import nz.co.meldavia.android.broadcast.JSABroadcastReceiver;
import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.runnable.JSATickerRunnable;
import nz.co.meldavia.android.service.JSASingleThreadedService;
import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSADeviceUtil;
import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.util.JSAResourceUtil;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.dagger.InjectPrivateSharedPreferences;
import uk.co.braratra.android.library.download.SDICoverHelper;
import uk.co.braratra.android.library.player.SDIAudioFocusHelper;
import uk.co.braratra.android.library.player.SDIMediaButtonAudioManagerBroadcastReceiver;
import uk.co.braratra.android.library.player.SDIRemoteControlClientCompat;
import uk.co.braratra.android.library.service.playerservice.SDIPlayerServiceUtil;
import uk.co.braratra.android.library.service.playerservice.SDIShuffleQueue;
import uk.co.braratra.android.library.service.playerservice.remote.SDIRemoteMediaPlayer;
import uk.co.braratra.android.library.ui.helper.SDIOneShotPlayableItem;
import uk.co.braratra.android.library.ui.helper.SDIPlayableItem;

/**
 * Audio streaming service
 * - Handles audio playback queue
 * - Responds to player requests via intents, updating state via a StateWriter
 */
public class SDIPlayerService
    extends JSASingleThreadedService
    implements SDIAudioFocusHelper.AudioFocusable,
    JSABroadcastReceiver,
    SDIRemoteMediaPlayer.MediaPlayerListener<SDIPlayableItem, SDIPlayerServiceUtil.OnPreparedData>,
    JSAOnEventListener<JSAPropertyChangeEvent> {

    @SuppressWarnings("unused")
    public enum RemoteMediaPlayerType {
        DEFAULT,
        CHROMECAST,
        CASKEID
    }

    /**
     * Represents the ways in which audio focus may be held
     */
    private static enum AudioFocus {
        /** There is no audio focus, and no ability to duck */
        NO_FOCUS_NO_DUCK,

        /** There is no focus, but user may duck audio, rather than stop it */
        NO_FOCUS_CAN_DUCK,

        /** We have audio focus */
        FOCUSED
    }

    /**
     * Display state of the player notification
     */
    private static enum NotificationState {
        NOT_DISPLAYED,
        DISPLAYED
    }

    private static final String ACTION_CREATE_QUEUE_WITH_TRACKS = "create_queue_with_tracks";

    private static final String ACTION_ADD_TRACKS_TO_QUEUE = "add_tracks_to_queue";

    private static final String ACTION_REMOVE_TRACKS_FROM_QUEUE = "remove_tracks_from_queue";

    private static final String ACTION_REMOVE_TRACKS_AT_POSITIONS = "remove_tracks_at_positions";

    private static final String ACTION_CLEAR_PLAY_QUEUE = "clear_play_queue";

    private static final String ACTION_MOVE_TRACK_AT_POSITION = "move_track_at_position";

    private static final String ACTION_START_PLAYER = "start_player";

    private static final String ACTION_RESTART_PLAYER = "restart_player";

    private static final String ACTION_TOGGLE_START_PAUSE_PLAYER = "toggle_start_pause_player";

    private static final String ACTION_GO_NEXT_TRACK = "go_next_track";

    private static final String ACTION_GO_PREVIOUS_TRACK = "go_previous_track";

    private static final String ACTION_GO_PREVIOUS_OR_RESTART_TRACK = "go_previous_or_restart_track";

    private static final String ACTION_SET_CURRENT_TRACK = "set_current_track";

    private static final String ACTION_SET_CURRENT_TRACK_TO_ITEM_AT_QUEUE_POSITION = "set_current_track_to_item_at_queue_position";

    private static final String ACTION_SET_CURRENT_TRACK_POSITION = "set_current_position_percent";

    private static final String ACTION_TOGGLE_SHUFFLE = "toggle_shuffle";

    private static final String ACTION_TOGGLE_REPEAT = "toggle_repeat";

    private static final String ACTION_UPDATE_PLAYER_NOTIFICATION = "action_update_player_notification";

    private static final String ACTION_SET_REMOTE_MEDIA_PLAYER_TYPE = "action_set_remote_media_player_type";

    private static final String ACTION_PLAY_ONE_SHOT_TRACK = "play_one_shot_track";

    /** Params */
    private static final String ACTION_EXTRA_TRACK_IDS = "track_ids";

    private static final String ACTION_EXTRA_TRACK = "track";

    private static final String ACTION_EXTRA_TRACKS = "tracks";

    private static final String ACTION_EXTRA_QUEUE_PARAMS = "queue_params";

    private static final String ACTION_EXTRA_POSITIONS = "extra_positions";

    private static final String ACTION_EXTRA_FROM_POSITION = "from_position";

    private static final String ACTION_EXTRA_QUEUE_POSITION = "queue_position";

    private static final String ACTION_EXTRA_TO_POSITION = "to_position";

    private static final String ACTION_EXTRA_CYCLE = "cycle";

    private static final String ACTION_EXTRA_PLAY = "play";

    private static final String ACTION_EXTRA_RESTART = "restart";

    private static final String ACTION_EXTRA_GO_NEXT_ON_ERROR = "go_next_on_playback_failure";

    private static final String ACTION_EXTRA_TRACK_POSITION_PERCENT = "current_position_percent";

    private static final String ACTION_EXTRA_REMOTE_MEDIA_PLAYER_TYPE = "remote_media_player_type";

    private static final String ACTION_EXTRA_REMOTE_MEDIA_PLAYER_DEVICE_ID = "remote_media_player_device_id";

    private static final String ACTION_EXTRA_REMOTE_MEDIA_PLAYER_CONDITIONAL_TYPE = "remote_media_player_conditional_type";

    public static final String EXTERNAL_ACTION_STOP_PLAYER = "external_stop_player";

    public static final String EXTERNAL_ACTION_START_PLAYER = "external_start_player";

    public static final String EXTERNAL_ACTION_PAUSE_PLAYER = "external_pause_player";

    public static final String EXTERNAL_ACTION_TOGGLE_START_PAUSE_PLAYER = "external_toggle_start_pause_player";

    public static final String EXTERNAL_ACTION_CLEAR_PLAY_QUEUE = "external_clear_play_queue";

    private static final String EXTERNAL_ACTION_SECTION = "section";

    public static final String EXTERNAL_ACTION_SECTION_HOME_SCREEN_WIDGET = "home_screen_widget";

    public static final String EXTERNAL_ACTION_GO_NEXT_TRACK = "external_go_next_track";

    private static final String ACTION_EXTRA_ONE_SHOT_PLAYABLE_PATH = "one_shot_playable_path";

    private static final String ACTION_EXTRA_ONE_SHOT_PLAYABLE_URI = "one_shot_playable_uri";

    public static final String EXTERNAL_ACTION_GO_PREVIOUS_OR_RESTART_TRACK = "external_go_previous_or_restart_track";

    /**
     * Used to provide information on if the player service is running.
     */
    private static boolean sIsRunning = false;

    private static final long PLAY_PROGRESS_UPDATE_FREQUENCY = 1000L;

    /**
     * Time in milliseconds within which playback is resumed after audio focus comes back, if it
     * was playing when focus was lost.
     */
    private static final long LOST_AUDIO_FOCUS_RESUME_LENGTH = 30000L;

    private static final boolean DEBUG = false;

    private static final boolean DEBUG_AUDIO_FOCUS = false;

    private static final String WAKE_LOCK_NAME = SDIPlayerService.class.getName();

    /** Timer delays in milliseconds */
    private static final int LIVE_RELEASE_WAKELOCK_DELAY = 1000 * 30; // 30 seconds

    private static final int LIVE_STOP_SERVICE_DELAY = 1000 * 60 * 10; // 10 mins

    private static final int DEBUG_RELEASE_WAKELOCK_DELAY = 1000 * 30; // 30 seconds

    private static final int DEBUG_STOP_SERVICE_DELAY = 1000 * 60 * 10; // 10 mins

    /**
     * Id of the player service notification
     */
    private static final int PLAYER_SERVICE_NOTIFICATION_ID = 1;

    /**
     * Volume factor applied while ducking, halving the output.
     */
    public static final float DUCK_VOLUME = 0.5f;

    private static final int MAX_ERROR_RETRY_COUNT = 2;

    private static final int UNKNOWN_RETRY_ERROR_ID = 1;

    /**
     * Extra codes that, paired with UNKNOWN_RETRY_ERROR_ID, mark a playback error as one worth
     * retrying, at most MAX_ERROR_RETRY_COUNT times.
     */
    private static final int[] UNKNOWN_RETRY_ERROR_EXTRAS = new int[]{-107, Integer.MIN_VALUE};

    /**
     * Time in milliseconds used to decide whether the previous action restarts the current track
     * or goes to the previous one.
     */
    public static final Integer PREVIOUS_BUTTON_TIME_CUTOFF = 4000;

    /**
     * Track position that was approximately reached when listening in via a remote media player.
     */
    private int mApproxRemoteMediaPlayerCurrentTrackPlaybackPosition;

    /**
     * Time at which audio focus was lost
     */
    private long mLostAudioFocusTime;


    private boolean mPlayingWhenAudioFocusLost = false;

    @Inject SDIRuntimeConfig mRuntimeConfig;

    @Inject @InjectPrivateSharedPreferences SharedPreferences mSharedPreferences;

    @SuppressWarnings("FieldCanBeLocal")
    @Inject VideoCastManager mVideoCastManager;

    private final List<SDIPlayableItem> mPlayQueue = new ArrayList<>();
    /**
     * -1 means no current item; otherwise an index into mPlayQueue.
     */
    private int mQueuePosition = -1;

    private final SDIShuffleQueue<SDIPlayableItem> mShuffleQueue = new SDIShuffleQueue<>();

    private boolean mShuffling;

    private SDIPlayerServiceUtil.RepeatMode mRepeatMode = SDIPlayerServiceUtil.RepeatMode.REPEAT_OFF;

    private final MediaRouter mMediaRouter;

    private final Map<Long, SDIPlayableItem> mLockerTrackRenovationMap = new HashMap<>();

    private SDIRemoteMediaPlayer.State mApproxRemoteMediaPlayerCurrentTrackPlayerState = SDIRemoteMediaPlayer.State.IDLE;

    /**
     * Guards mLockerTrackRenovationMap, which may be touched from background threads as well as
     * the service thread.
     */
    private final Object mLockerTrackRenovationLock = new Object();

    private final SDIPlayerServiceUtil.StateWriter mPlayerServiceStateWriter;

    private final PlayProgressTicker mPlayProgressTicker = new PlayProgressTicker(PLAY_PROGRESS_UPDATE_FREQUENCY);

    /**
     * Executor for background work
     */
    private final ThreadPoolExecutor mBackgroundExecutor =
        new ThreadPoolExecutor(1, 2, 60000, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());

    private ReloadQueueAsyncTask mReloadQueueAsyncTask;

    private final ComponentName mMediaButtonBroadcastReceiver;

    private final SDIRemoteControlClientCompat mRemoteControlClient;

    private final AudioManager mAudioManager;

    private final SDIAudioFocusHelper mAudioFocusHelper;

    private AudioFocus mAudioFocus = AudioFocus.NO_FOCUS_NO_DUCK;

    private NotificationState mNotificationState = NotificationState.NOT_DISPLAYED;

    private final JSABroadcastHandler mBroadcastHandler;

    /** A wakelock that keeps the device from sleeping while we're playing */
    private final PowerManager.WakeLock mWakeLock;

    /** Countdown for stopping the service */
    private final PlayerCountdownTimer mShutdownTimer;

    /** Countdown for releasing the wakelock */
    private final WakelockCountdownTimer mWakeLockTimer;

    private final NetworkImagePackage mPlayerNotificationNetworkImagePackage;

    private final ClonedNetworkImagePackage mRemoteControlNetworkImagePackage;

    /** Sizes of above */
    private final int mPlayerNotificationNetworkImageSize;

    private final int mRemoteControlNetworkImageSize;

    private boolean mOnCreateDeferredComplete;

    protected SDIRemoteMediaPlayer<SDIPlayableItem, SDIPlayerServiceUtil.OnPreparedData> mRemoteMediaPlayer;

    protected RemoteMediaPlayerType mRemoteMediaPlayerType;

    public SDIPlayerService() {
        // Construction runs on the UI thread and uses the application context throughout, so
        // nothing here holds on to a short-lived context.
        super(SDIPlayerService.class.getSimpleName());

        /** Assert that we're on the Ui thread */
        assertUiThread();

        /** Application context used throughout construction */
        final Context applicationContext = SDIApplication.getApplication().getApplicationContext();

        /** Access resources early */
        applicationContext.getResources();

        /** Inject dependencies */
        JDHInjectUtil.inject(applicationContext, this);

        /** Access media router */
        mMediaRouter = MediaRouter.getInstance(applicationContext);

        // The state writer is built before the media player and repeat mode are set up, since the
        // calls that follow update state on it.
        mPlayerServiceStateWriter = constructPlayerServiceStateWriter();

        mRemoteMediaPlayer = mRuntimeConfig.newDefaultMediaPlayer(applicationContext, this);

        // The service always starts on the default local player; other player types are switched
        // in later through ACTION_SET_REMOTE_MEDIA_PLAYER_TYPE.
        mRemoteMediaPlayerType = RemoteMediaPlayerType.DEFAULT;

        mRemoteMediaPlayer.setGaplessPlaybackPermitted(isGaplessPlaybackPermitted());

        /** Set settings values **/
        setRepeatMode(SDIApplication.getApplicationModel().getPlayerModel().getRepeatMode(), false);

        updateSeekSupportedOnWriter();

        /** Save audio service and create compat remote control client */
        mAudioManager = (AudioManager) applicationContext.getSystemService(Context.AUDIO_SERVICE);

        final Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);

        mMediaButtonBroadcastReceiver = new ComponentName(applicationContext, SDIMediaButtonAudioManagerBroadcastReceiver.class);

        mediaButtonIntent.setComponent(mMediaButtonBroadcastReceiver);

        // The pending intent targets the media button receiver component explicitly, so media
        // button presses are delivered to that receiver rather than to any app listening for
        // ACTION_MEDIA_BUTTON.
        mRemoteControlClient = new SDIRemoteControlClientCompat(PendingIntent.getBroadcast(applicationContext, 0 , mediaButtonIntent, 0));

        /** Create the audio focus helper */
        mAudioFocusHelper = new SDIAudioFocusHelper(applicationContext, this);

        mBroadcastHandler = new JSABroadcastHandler(applicationContext, this);

        /** Add actions */
        mBroadcastHandler.addAction("media_files_scanned");
        mBroadcastHandler.addAction("track_cache_state_updated");
        mBroadcastHandler.addAction("network_state_changed");

        /** Create wake lock helper */
        mWakeLock = ((PowerManager)applicationContext.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_NAME);

        /** Instantiate countdown timers */
        mShutdownTimer = new PlayerCountdownTimer(getServiceHandler());

        mWakeLockTimer = new WakelockCountdownTimer(getServiceHandler());

        /** Save network image helpers */
        final boolean beIce = JSADeviceUtil.isJellyBean();

        mPlayerNotificationNetworkImagePackage = new NetworkImagePackage(applicationContext);

        final int playerBackgroundSmall = JSAResourceUtil.resolveThemeAttribute(applicationContext, R.attr.sdi_application_player_background_small).resourceId;

        final int playerBackgroundMedium = JSAResourceUtil.resolveThemeAttribute(applicationContext, R.attr.sdi_application_player_background_medium).resourceId;

        final int playerBackgroundLarge = JSAResourceUtil.resolveThemeAttribute(applicationContext, R.attr.sdi_application_player_background_large).resourceId;

        // Jelly Bean and later get the medium placeholder and a 128 dp notification image; older
        // devices get the small placeholder sized to the list item height.
        mPlayerNotificationNetworkImagePackage.setDefaultImageResId(beIce ? playerBackgroundMedium : playerBackgroundSmall);

        mRemoteControlNetworkImagePackage = new ClonedNetworkImagePackage(applicationContext);

        mRemoteControlNetworkImagePackage.setDefaultImageResId(playerBackgroundLarge);

        final int rawNotificationNetworkImageSize = beIce ? JSADimensionUtil.getPixelsForDips(128, applicationContext)
            : JSADimensionUtil.getListPreferredItemHeight(applicationContext);

        mPlayerNotificationNetworkImageSize = SDICoverHelper.getReleaseImageSize(rawNotificationNetworkImageSize);

        final JSATuple<Integer, Integer> screenDimensions =
            JSADimensionUtil.getDefaultDisplayDimensions(applicationContext);

        // The remote control image is sized to the shorter screen side, for example 1080 on a 1080
        // by 1920 display, before being mapped to a release image size.
        final int rawRemoteControlNetworkImageSize = Math.min(screenDimensions.getA(), screenDimensions.getB());

        mRemoteControlNetworkImageSize = SDICoverHelper.getReleaseImageSize(rawRemoteControlNetworkImageSize);
    }

    /**
     * Helper to construct service intents
     *
     * @param context {@link Context}
     * @param clz {@link SDIPlayerService} class to target
     * @param action intent action
     *
     * @return {@link Intent} targeting <code>clz</code>, with the specified <code>action</code>
     */
    private static Intent getActionIntent(final Context context, final Class<? extends SDIPlayerService> clz, final String action) {
        final Intent intent = new Intent(context, clz);

        intent.setAction(action);

        return intent;
    }

    /**
     * Helper to construct a {@link PendingIntent} with the specified <code><action</code>
     *
     * @param context {@link Context} used to resolve {@link Intent} and {@link PendingIntent}
     *
     * @param action One of: {@link #EXTERNAL_ACTION_CLEAR_PLAY_QUEUE}
     *                       {@link #EXTERNAL_ACTION_GO_NEXT_TRACK}
     *                       {@link #EXTERNAL_ACTION_GO_PREVIOUS_OR_RESTART_TRACK}
     *                       {@link #EXTERNAL_ACTION_START_PLAYER}
     *                       {@link #EXTERNAL_ACTION_STOP_PLAYER}
     *                       {@link #EXTERNAL_ACTION_PAUSE_PLAYER}
     *
     * @param flags FLAG_CANCEL_CURRENT etc
     *
     * @return {@link PendingIntent} with Action + <code>action</code>
     *
     * @throws IllegalArgumentException If <code>action</code> or <code>context</code> are null.
     *
     */
    @SuppressWarnings("unused")
    @Deprecated
    public static PendingIntent buildExternalActionPendingIntent(final Context context, final String action, final int flags) {
        return buildExternalActionPendingIntent(context, SDIApplication.getPlayerServiceLauncher().getPlayerServiceClass(), action, flags);
    }

    /**
     * Helper to construct a {@link PendingIntent} with the specified <code><action</code>
     *
     * @param context {@link Context} used to resolve {@link Intent} and {@link PendingIntent}
     *
     * @param action One of: {@link #EXTERNAL_ACTION_CLEAR_PLAY_QUEUE}
     *                       {@link #EXTERNAL_ACTION_GO_NEXT_TRACK}
     *                       {@link #EXTERNAL_ACTION_GO_PREVIOUS_OR_RESTART_TRACK}
     *                       {@link #EXTERNAL_ACTION_START_PLAYER}
     *                       {@link #EXTERNAL_ACTION_STOP_PLAYER}
     *                       {@link #EXTERNAL_ACTION_PAUSE_PLAYER}
     *
     * @param flags {@link PendingIntent#FLAG_CANCEL_CURRENT} etc
     *
     * @return {@link PendingIntent} with Action + <code>action</code>
     *
     * @throws IllegalArgumentException If <code>action</code> or <code>context</code> are null.
     *
     */
    @SuppressWarnings("unused")
    protected static PendingIntent buildExternalActionPendingIntent(final Context context, final Class<? extends SDIPlayerService> clz, final String action, final int flags) {

        return buildExternalActionPendingIntent(context, clz, action, null, flags);

    }

    /**
     * Helper to construct a {@link PendingIntent} with the specified <code><action</code>
     *
     * @param context {@link Context} used to resolve {@link Intent} and {@link PendingIntent}
     *
     * @param action One of: {@link #EXTERNAL_ACTION_CLEAR_PLAY_QUEUE}
     *                       {@link #EXTERNAL_ACTION_GO_NEXT_TRACK}
     *                       {@link #EXTERNAL_ACTION_GO_PREVIOUS_OR_RESTART_TRACK}
     *                       {@link #EXTERNAL_ACTION_START_PLAYER}
     *                       {@link #EXTERNAL_ACTION_STOP_PLAYER}
     *                       {@link #EXTERNAL_ACTION_PAUSE_PLAYER}
     *
     * @param section One of: {@link #EXTERNAL_ACTION_SECTION_HOME_SCREEN_WIDGET}
     *
     * @param flags {@link PendingIntent#FLAG_CANCEL_CURRENT} etc
     *
     * @return {@link PendingIntent} with Action <code>action</code>, the value <code>section</code>
     *         and an intent data scheme of http://<code>section</code>
     *
     * @throws IllegalArgumentException If <code>action</code> or <code>context</code> are null.
     *
     */
    @SuppressWarnings("unused")
    @Deprecated
    public static PendingIntent buildExternalActionPendingIntent(final Context context, final String action, final String section, final int flags) {
        return buildExternalActionPendingIntent(context, SDIApplication.getPlayerServiceLauncher().getPlayerServiceClass(), action, section, flags);
    }

    /**
     * Helper to construct a {@link PendingIntent} with the specified <code><action</code>
     *
     * @param context {@link Context} used to resolve {@link Intent} and {@link PendingIntent}
     *
     * @param action One of: {@link #EXTERNAL_ACTION_CLEAR_PLAY_QUEUE}
     *                       {@link #EXTERNAL_ACTION_GO_NEXT_TRACK}
     *                       {@link #EXTERNAL_ACTION_GO_PREVIOUS_OR_RESTART_TRACK}
     *                       {@link #EXTERNAL_ACTION_START_PLAYER}
     *                       {@link #EXTERNAL_ACTION_STOP_PLAYER}
     *                       {@link #EXTERNAL_ACTION_PAUSE_PLAYER}
     *
     * @param section One of: {@link #EXTERNAL_ACTION_SECTION_HOME_SCREEN_WIDGET}
     *
     * @param flags {@link PendingIntent#FLAG_CANCEL_CURRENT} etc
     *
     * @return {@link PendingIntent} with Action <code>action</code>, the value <code>section</code>
     *         and an intent data scheme of http://<code>section</code>
     *
     * @throws IllegalArgumentException If <code>action</code> or <code>context</code> are null.
     *
     */
    protected static PendingIntent buildExternalActionPendingIntent(final Context context, final Class<? extends SDIPlayerService> clz, final String action, final String section, final int flags) {

        // Both context and action are required; a null section is allowed and just leaves the
        // intent without extra or data.
        if (context == null || action == null) {
            throw new IllegalArgumentException();
        }

        final Intent intent = getActionIntent(context, clz, action);

        // The section is stored both as an extra and, below, as the data URI; the extra is what a
        // receiver reads, the URI only affects intent identity.
        if (section != null) {
            intent.putExtra(EXTERNAL_ACTION_SECTION, section);
        }

        if (section != null) {
            final String schemeTarget = "http://" + section;

            final Uri dataUri = Uri.parse(schemeTarget);

            intent.setData(dataUri);
        }

        // Request code is always 0, so two pending intents for the same class and action with no
        // section are treated as the same by the platform, and flags such as FLAG_CANCEL_CURRENT
        // decide whether the older one is replaced.
        return PendingIntent.getService(context, 0, intent, flags);
    }

    /**
     * Helper to dispatch intents to this service
     *
     * @param context {@link Context} used to resolve {@link Intent}
     *
     * @param action One of: {@link #EXTERNAL_ACTION_CLEAR_PLAY_QUEUE}
     *                       {@link #EXTERNAL_ACTION_GO_NEXT_TRACK}
     *                       {@link #EXTERNAL_ACTION_GO_PREVIOUS_OR_RESTART_TRACK}
     *                       {@link #EXTERNAL_ACTION_START_PLAYER}
     *                       {@link #EXTERNAL_ACTION_STOP_PLAYER}
     *                       {@link #EXTERNAL_ACTION_PAUSE_PLAYER}
     *
     * @param onlyIfRunning <code>true</code> to only dispatch <code>action</code> if
     *                      {@link SDIPlayerService} is already running, <code>false</code> to
     *                      dispatch <code>action</code> regardless.
     *
     * @throws IllegalArgumentException If <code>action</code> or <code>context</code> are null.
     */
    @SuppressWarnings("unused")
    @Deprecated
    public static void externalDispatchExternalActionIntent(final Context context, final String action, final boolean onlyIfRunning) {

        externalDispatchExternalActionIntent(context, SDIApplication.getPlayerServiceLauncher().getPlayerServiceClass(), action, onlyIfRunning);
    }

    protected static void externalDispatchExternalActionIntent(final Context context, final Class<? extends SDIPlayerService> clz, final String action, final boolean onlyIfRunning) {

        if (context == null || action == null) {
            throw new IllegalArgumentException();
        }

        // With onlyIfRunning set, the intent is silently dropped when the service is not running,
        // so an action such as stop or pause never starts the service just to act on it.
        if (onlyIfRunning && !sIsRunning) {
            return;
        }

        final Intent intent = getActionIntent(context, clz, action);

        // On Android O and later a service started while the app is in the background must use
        // startForegroundService; once the service is running (sIsRunning) a plain startService
        // suffices, so the foreground path is taken only for a cold start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !sIsRunning) {
            //noinspection NewApi
            context.startForegroundService(intent);
        }
        else {
            context.startService(intent);
        }
    }

    /**
     * Helper to play a one shot track
     *
     * @param context {@link Context}
     *
     * @param oneShotPlayable {@link SDIOneShotPlayableItem}
     *
     * @throws IllegalArgumentException If <code>context</code> or <code>oneShotPlayable</code> are null.
     */
    @SuppressWarnings("UnusedDeclaration")
    @Deprecated
    public static void externalPlayOneShotTrack(final Context context, final SDIOneShotPlayableItem oneShotPlayable) {

        externalPlayOneShotTrack(context, SDIApplication.getPlayerServiceLauncher().getPlayerServiceClass(), oneShotPlayable);
    }

    protected static void externalPlayOneShotTrack(final Context context, final Class<? extends SDIPlayerService> clz, final SDIOneShotPlayableItem oneShotPlayable) {

        if (context == null || oneShotPlayable == null) {
            throw new IllegalArgumentException();
        }

        final Intent intent = getActionIntent(context, clz, ACTION_PLAY_ONE_SHOT_TRACK);

        // A file path takes priority; the URI extra is only written when the path is null, so
        // exactly one of the two one-shot extras is set.
        if (oneShotPlayable.getFilePath() != null) {
            intent.putExtra(ACTION_EXTRA_ONE_SHOT_PLAYABLE_PATH, oneShotPlayable.getFilePath());
        }
        else {
            intent.putExtra(ACTION_EXTRA_ONE_SHOT_PLAYABLE_URI, oneShotPlayable.getUri());
        }

        // One-shot playback uses startService directly, without the Android O foreground branch
        // used for external actions.
        context.startService(intent);
    }

    /**
     * Helper to dispatch create queue intents
     *
     * @param context {@link Context} used to resolve {@link Intent}
     *
     * @param playableItemIds Track ids
     *
     * @param queueParams {@link SDIPlayerServiceUtil.QueueParams}
     *
     * @throws IllegalArgumentException If <code>queueParams</code>, <code>playableItemIds</code>, or <code>context</code> are null.
     */
    @Deprecated
    public static void externalCreateQueueWithTracks(final Context context, final long[] playableItemIds, final SDIPlayerServiceUtil.QueueParams queueParams) {
        externalCreateQueueWithTracks(context, SDIApplication.getPlayerServiceLauncher().getPlayerServiceClass(), playableItemIds, queueParams);
    }

    protected static void externalCreateQueueWithTracks(final Context context, final Class<? extends SDIPlayerService> clz, final long[] playableItemIds, final SDIPlayerServiceUtil.QueueParams queueParams) {

        if (context == null || playableItemIds == null || queueParams == null) {
            throw new IllegalArgumentException();
        }

        final Intent intent = getActionIntent(context, clz, ACTION_CREATE_QUEUE_WITH_TRACKS);

        // Track ids travel through the memory bundle manager rather than as a plain extra, and a
        // copy of the array is stored so later changes by the caller to playableItemIds do not
        // alter the queued request.
        SDIApplication.getMemoryBundleManager().putExtra(intent, ACTION_EXTRA_TRACK_IDS, JSAArrayUtil.copyOf(playableItemIds, playableItemIds.length));

        intent.putExtra(ACTION_EXTRA_QUEUE_PARAMS, queueParams);

        context.startService(intent);
    }

    /**
     * Helper to dispatch create queue intents
     *
     * @param context {@link Context} used to resolve {@link Intent}
     *
     * @param playableItem {@link SDIPlayableItem}
     *
     * @param queueParams {@link SDIPlayerServiceUtil.QueueParams}
     *
     * @throws IllegalArgumentException If <code>playableItem</code>, or <code>context</code> are null.
     */
    @Deprecated
    public static void externalCreateQueueWithTrack(final Context context, final SDIPlayableItem playableItem, final SDIPlayerServiceUtil.QueueParams queueParams) {

        externalCreateQueueWithTrack(context, SDIApplication.getPlayerServiceLauncher().getPlayerServiceClass(), playableItem, queueParams);
    }

    protected static void externalCreateQueueWithTrack(final Context context, final Class<? extends SDIPlayerService> clz, final SDIPlayableItem playableItem, final SDIPlayerServiceUtil.QueueParams queueParams) {

        if (context == null || playableItem == null) {
            throw new IllegalArgumentException();
        }

        // A single item is wrapped in a one-element list and routed through the list overload;
        // that overload rejects a null queueParams, so this method's own check need not cover it.
        externalCreateQueueWithTracks(context, clz, JSAArrayUtil.toArrayList(new SDIPlayableItem[]{playableItem}), queueParams);
    }

    /**
     * Helper to dispatch create queue intents
     *
     * @param context {@link Context} used to resolve {@link Intent}
     *
     * @param playableItems List of {@link SDIPlayableItem}s
     *
     * @param queueParams {@link SDIPlayerServiceUtil.QueueParams}
     *
     * @throws IllegalArgumentException If <code>queueParams</code>, <code>playableItems</code>, or <code>context</code> are null.
     */
    @Deprecated
    public static void externalCreateQueueWithTracks(final Context context, final List<? extends SDIPlayableItem> playableItems, final SDIPlayerServiceUtil.QueueParams queueParams) {
        externalCreateQueueWithTracks(context, SDIApplication.getPlayerServiceLauncher().getPlayerServiceClass(), playableItems, queueParams);
    }

    protected static void externalCreateQueueWithTracks(final Context context, final Class<? extends SDIPlayerService> clz, final List<? extends SDIPlayableItem> playableItems, final SDIPlayerServiceUtil.QueueParams queueParams) {

        if (context == null || playableItems == null || queueParams == null) {
            throw new IllegalArgumentException();
        }

        // Null entries are rejected here on the calling side, so the service never has to handle a
        // null item inside the queue it builds.
        assertListEntriesNonNull(playableItems);

        final Intent intent = getActionIntent(context, clz, ACTION_CREATE_QUEUE_WITH_TRACKS);

        // The list is copied into a new ArrayList before being handed to the memory bundle
        // manager, so the caller may reuse or modify its list after this call.
        SDIApplication.getMemoryBundleManager().putExtra(intent, ACTION_EXTRA_TRACKS, new ArrayList<>(playableItems));

        intent.putExtra(ACTION_EXTRA_QUEUE_PARAMS, queueParams);

        context.startService(intent);
    }

    /**
     * Helper to dispatch add tracks intents
     *
     * @param context {@link Context} used to resolve {@link Intent}
     *
     * @param playableItemIds Track ids
     *
     * @throws IllegalArgumentException If <code>playableItemIds</code>, or <code>context</code> are null.
     */
    @SuppressWarnings("unused")
    @Deprecated
    public static void externalAddTracksToQueue(final Context context, final long[] playableItemIds) {
        externalAddTracksToQueue(context, SDIApplication.getPlayerServiceLauncher().getPlayerServiceClass(), playableItemIds);
    }

    protected static void externalAddTracksToQueue(final Context context, final Class<? extends SDIPlayerService> clz, final long[] playableItemIds) {

        if (context == null || playableItemIds == null) {
            throw new IllegalArgumentException();
        }

        final Intent intent = getActionIntent(context, clz, ACTION_ADD_TRACKS_TO_QUEUE);

        // As with queue creation, the ids are copied before being stored so the request is
        // independent of the caller's array.
        SDIApplication.getMemoryBundleManager().putExtra(intent, ACTION_EXTRA_TRACK_IDS, JSAArrayUtil.copyOf(playableItemIds, playableItemIds.length));

        context.startService(intent);
    }

    /**
     * Helper to dispatch add tracks intents
     *
     * @param context {@link Context} used to resolve {@link Intent}
     *
     * @param playableItems List of {@link SDIPlayableItem}s
     */
    @SuppressWarnings("unused")
    @Deprecated
    public static void externalAddTracksToQueue(final Context context, final List<? extends SDIPlayableItem> playableItems) {
        externalAddTracksToQueue(context,SDIApplication.getPlayerServiceLauncher().getPlayerServiceClass() , playableItems);
    }

    private class PlayProgressTicker extends JSATickerRunnable {

        public PlayProgressTicker(final long tickLength) {
            // Ticks are posted to the service handler every tickLength milliseconds, one second
            // here, so position and duration updates run on the service thread.
            super(SDIPlayerService.this.getServiceHandler(), tickLength, true);
        }

        @Override
        public void tick() {

            /** update current track position */
            updateCurrentTrackPlaybackPositionOnWriter();

            /** update current track duration */
            updateCurrentTrackDurationOnWriter();
        }

    }
}
