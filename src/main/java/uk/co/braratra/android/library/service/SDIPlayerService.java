/*
 * Runs the app's audio playback service: it owns the play queue and drives one replaceable
 * SDIRemoteMediaPlayer, either the default local player or a remote one. Callers use the static
 * external* helpers, which put an action and its extras on an Intent. onHandleIntent receives them
 * on the single service thread and routes each to a handler. The handler changes mPlayQueue,
 * mQueuePosition and the shuffle queue, then publishes state through the StateWriter, the
 * notification and the remote control client. Player callbacks (onStateChange,
 * onPlaybackCompletion, onError) move the queue forward and keep a next item prepared for gapless
 * jumps. The queue is saved on a background executor and restored on the first intent; countdown
 * timers stop the service and release the wake lock after idle periods.
 */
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
import android.app.Notification;
import android.app.NotificationManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.os.Process;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;
import android.widget.Toast;
import com.android.volley.VolleyUtil;
import com.android.volley.toolbox.ImageLoader;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import nz.co.meldavia.android.broadcast.JSABroadcastSender;
import nz.co.meldavia.android.os.JSADirectedAsyncTask;
import nz.co.meldavia.android.runnable.JSAShowToastRunnable;
import nz.co.meldavia.android.util.JSABitmapUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSAMathUtil;
import nz.co.meldavia.android.util.JSAObjectUtil;
import nz.co.meldavia.android.util.JSAStringUtil;
import nz.co.meldavia.android.util.JSAThreadUtil;
import nz.co.meldavia.android.util.JSATimeUtil;
import uk.co.braratra.android.library.SDIHelper;
import uk.co.braratra.android.library.eo.SDIArtist;
import uk.co.braratra.android.library.eo.SDIFormat;
import uk.co.braratra.android.library.eo.SDIRelease;
import uk.co.braratra.android.library.eo.SDIScrobble;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.eo.SDITrackArtist;
import uk.co.braratra.android.library.eo.database.launcher.SDIDatabaseJobLauncher;
import uk.co.braratra.android.library.eo.database.model.SDIDbeCacheTrack;
import uk.co.braratra.android.library.eo.portal.SDIStorageFolderStatePortal;
import uk.co.braratra.android.library.eo.server.util.SDIServerJobUtil;
import uk.co.braratra.android.library.imageloader.SDIVolleyImageLoaderUtil;
import uk.co.braratra.android.library.media.SDIOneShotMediaScanner;
import uk.co.braratra.android.library.model.SDIPlayerModel;
import uk.co.braratra.android.library.player.SDIMediaButtonHelper;
import uk.co.braratra.android.library.player.SDIRemoteControlHelper;
import uk.co.braratra.android.library.service.playerservice.SDICountdownTimer;
import uk.co.braratra.android.library.service.playerservice.remote.caskeid.SDICaskeidMediaPlayer;
import uk.co.braratra.android.library.service.playerservice.remote.chromecast.SDIChromecastMediaPlayer;
import uk.co.braratra.android.library.stream.SDIMediaServer;
import uk.co.braratra.android.library.stream.SDIStreamService;
import uk.co.braratra.android.library.ui.helper.SDILocalPlayQueueItem;
import uk.co.braratra.android.library.ui.helper.SDIPlayQueueItem;
import uk.co.braratra.android.library.ui.helper.SDIPreviewPlayableItem;
import uk.co.braratra.android.library.ui.helper.SDIServerPlayQueueItem;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;
import uk.co.braratra.android.library.util.SDIAppNotificationUtil;
import uk.co.braratra.android.library.util.SDIPlayerServiceLoadUtil;
import uk.co.braratra.android.library.util.SDIShareUtil;
import uk.co.braratra.android.library.util.SDITrackUtil;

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

    /**
     * Chooses which implementation buildRemoteMediaPlayerFromType constructs. The chosen name is
     * stored in shared preferences under "restore_remote_media_player_type" and read back in
     * onCreateDeferred, with DEFAULT passed as the fallback.
     */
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
        /**
         * When the state is NOT_DISPLAYED and the player is not playing, updatePlayerNotification
         * posts nothing. A paused player therefore only keeps a notification that already existed.
         */
        NOT_DISPLAYED,
        DISPLAYED
    }

    /**
     * Service action names. onHandleIntent and the newer external helpers compare against string
     * literals with the same text rather than these constants, so renaming a value means changing
     * those literals as well.
     */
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

    /**
     * The value reads "set_current_position_percent"; the extra sent with it is a percentage that
     * setCurrentTrackPlaybackPositionPercent scales by the current duration.
     */
    private static final String ACTION_SET_CURRENT_TRACK_POSITION = "set_current_position_percent";

    private static final String ACTION_TOGGLE_SHUFFLE = "toggle_shuffle";

    private static final String ACTION_TOGGLE_REPEAT = "toggle_repeat";

    /**
     * Unlike most actions, this value and the remote player type action carry an "action_" prefix,
     * and the literal in onHandleIntent must match it exactly.
     */
    private static final String ACTION_UPDATE_PLAYER_NOTIFICATION = "action_update_player_notification";

    private static final String ACTION_SET_REMOTE_MEDIA_PLAYER_TYPE = "action_set_remote_media_player_type";

    private static final String ACTION_PLAY_ONE_SHOT_TRACK = "play_one_shot_track";

    /** Params */
    private static final String ACTION_EXTRA_TRACK_IDS = "track_ids";

    /**
     * Holds a single SDIPlayableItem as a Parcelable extra; onHandleIntentSetCurrentTrack reads it
     * back with getParcelableExtra and finds it in the queue by equals.
     */
    private static final String ACTION_EXTRA_TRACK = "track";

    /**
     * The id array and the item list do not travel as Intent extras. They go through the
     * application's memory bundle manager under these keys, and the handlers read them back with
     * getExtra. When both are present, the ids win.
     */
    private static final String ACTION_EXTRA_TRACKS = "tracks";

    /**
     * Carries SDIPlayerServiceUtil.QueueParams as a Serializable extra, read back with
     * getSerializableExtra; the queue position inside it indexes the list as the caller sent it.
     */
    private static final String ACTION_EXTRA_QUEUE_PARAMS = "queue_params";

    private static final String ACTION_EXTRA_POSITIONS = "extra_positions";

    private static final String ACTION_EXTRA_FROM_POSITION = "from_position";

    private static final String ACTION_EXTRA_QUEUE_POSITION = "queue_position";

    private static final String ACTION_EXTRA_TO_POSITION = "to_position";

    /**
     * When true, navigation wraps past the ends of the queue; the in-app handlers default it to
     * false when the extra is missing, the external next handler to true.
     */
    private static final String ACTION_EXTRA_CYCLE = "cycle";

    private static final String ACTION_EXTRA_PLAY = "play";

    private static final String ACTION_EXTRA_RESTART = "restart";

    /**
     * Despite its name, handlers pass this flag on as goNextOnError, or as the idle-player load
     * flag of startPlayer; it defaults to false when absent.
     */
    private static final String ACTION_EXTRA_GO_NEXT_ON_ERROR = "go_next_on_playback_failure";

    private static final String ACTION_EXTRA_TRACK_POSITION_PERCENT = "current_position_percent";

    private static final String ACTION_EXTRA_REMOTE_MEDIA_PLAYER_TYPE = "remote_media_player_type";

    private static final String ACTION_EXTRA_REMOTE_MEDIA_PLAYER_DEVICE_ID = "remote_media_player_device_id";

    /**
     * When present, onHandleIntentSetRemoteMediaPlayerType switches only if the service's current
     * type equals this value, so a stale request cannot override a newer switch.
     */
    private static final String ACTION_EXTRA_REMOTE_MEDIA_PLAYER_CONDITIONAL_TYPE = "remote_media_player_conditional_type";

    /**
     * The public EXTERNAL_ actions are what home screen widgets and notifications fire through
     * buildExternalActionPendingIntent; their handlers use fixed defaults rather than
     * caller-supplied flags.
     */
    public static final String EXTERNAL_ACTION_STOP_PLAYER = "external_stop_player";

    public static final String EXTERNAL_ACTION_START_PLAYER = "external_start_player";

    public static final String EXTERNAL_ACTION_PAUSE_PLAYER = "external_pause_player";

    public static final String EXTERNAL_ACTION_TOGGLE_START_PAUSE_PLAYER = "external_toggle_start_pause_player";

    public static final String EXTERNAL_ACTION_CLEAR_PLAY_QUEUE = "external_clear_play_queue";

    /**
     * The section value also becomes the data URI of the PendingIntent. The external next and
     * toggle handlers compare it with "home_screen_widget" to send widget analytics.
     */
    private static final String EXTERNAL_ACTION_SECTION = "section";

    public static final String EXTERNAL_ACTION_SECTION_HOME_SCREEN_WIDGET = "home_screen_widget";

    public static final String EXTERNAL_ACTION_GO_NEXT_TRACK = "external_go_next_track";

    /**
     * A one-shot item is sent either as a file path or as a Uri. Both the sender and
     * onHandleIntentPlayOneShotTrack check the path first, so a path wins when both exist.
     */
    private static final String ACTION_EXTRA_ONE_SHOT_PLAYABLE_PATH = "one_shot_playable_path";

    private static final String ACTION_EXTRA_ONE_SHOT_PLAYABLE_URI = "one_shot_playable_uri";

    public static final String EXTERNAL_ACTION_GO_PREVIOUS_OR_RESTART_TRACK = "external_go_previous_or_restart_track";

    /**
     * Used to provide information on if the player service is running.
     */
    private static boolean sIsRunning = false;

    /**
     * Period in milliseconds of PlayProgressTicker, so while playing the writer receives a fresh
     * position and duration once a second.
     */
    private static final long PLAY_PROGRESS_UPDATE_FREQUENCY = 1000L;

    /**
     * onGainedAudioFocus resumes playback only when focus comes back less than this many
     * milliseconds after a full loss. For example, a loss at t=0 resumes at t=29999 but not at
     * t=30000.
     */
    private static final long LOST_AUDIO_FOCUS_RESUME_LENGTH = 30000L;

    private static final boolean DEBUG = false;

    private static final boolean DEBUG_AUDIO_FOCUS = false;

    /**
     * Tag of the partial wake lock acquired in onCreate and by WakelockCountdownTimer.onStartup.
     */
    private static final String WAKE_LOCK_NAME = SDIPlayerService.class.getName();

    /** Timer delays in milliseconds */
    private static final int LIVE_RELEASE_WAKELOCK_DELAY = 1000 * 30; // 30 seconds

    /**
     * 1000 * 60 * 10 = 600000 ms, the same span PlayerCountdownTimer passes as its literal
     * timeout.
     */
    private static final int LIVE_STOP_SERVICE_DELAY = 1000 * 60 * 10; // 10 mins

    private static final int DEBUG_RELEASE_WAKELOCK_DELAY = 1000 * 30; // 30 seconds

    private static final int DEBUG_STOP_SERVICE_DELAY = 1000 * 60 * 10; // 10 mins

    /**
     * Id of the player service notification
     */
    private static final int PLAYER_SERVICE_NOTIFICATION_ID = 1;

    /**
     * Volume that updateMediaPlayerVolume applies when focus is lost with ducking allowed and the
     * current player reports that it needs audio focus.
     */
    public static final float DUCK_VOLUME = 0.5f;

    /**
     * Starting retry budget in each PrepareTrackParams. onErrorRetry needs a budget above zero and
     * takes one away per retry, so 2 allows two re-prepares after the first failed attempt.
     */
    private static final int MAX_ERROR_RETRY_COUNT = 2;

    private static final int UNKNOWN_RETRY_ERROR_ID = 1;

    /**
     * Extra codes that, with MEDIA_ERROR_UNKNOWN as the what code, make onErrorRetry prepare the
     * item again; any other extra goes straight on to the normal error handling.
     */
    private static final int[] UNKNOWN_RETRY_ERROR_EXTRAS = new int[]{-107, Integer.MIN_VALUE};

    /**
     * Milliseconds of play below which "previous or restart" goes to the previous track: at 3999
     * ms it goes back, at 4000 ms it restarts the current track.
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


    /**
     * Set only on a loss of focus without ducking, together with mLostAudioFocusTime;
     * onGainedAudioFocus resumes only when it is true.
     */
    private boolean mPlayingWhenAudioFocusLost = false;

    /**
     * Filled by JDHInjectUtil.inject in the constructor, which must run before the default player
     * is created from it.
     */
    @Inject SDIRuntimeConfig mRuntimeConfig;

    @Inject @InjectPrivateSharedPreferences SharedPreferences mSharedPreferences;

    @SuppressWarnings("FieldCanBeLocal")
    @Inject VideoCastManager mVideoCastManager;

    /**
     * Queue in raw order. mQueuePosition indexes it and is -1 when there is no current item. While
     * shuffling, mShuffleQueue maps shuffle indices onto these raw indices.
     */
    private final List<SDIPlayableItem> mPlayQueue = new ArrayList<>();
    /**
     * setShuffleIndex copies the shuffle queue's current raw index here, so this always names the
     * current raw item even while shuffling.
     */
    private int mQueuePosition = -1;

    /**
     * Seeded by startShuffle from mPlayQueue and emptied by stopShuffle; while mShuffling is true
     * each add, remove and move on mPlayQueue is repeated here.
     */
    private final SDIShuffleQueue<SDIPlayableItem> mShuffleQueue = new SDIShuffleQueue<>();

    /**
     * Decides which index navigation moves: the shuffle index while true, mQueuePosition
     * otherwise.
     */
    private boolean mShuffling;

    /**
     * REPEAT_ALL makes navigation cycle through isCycleQueueOnPlayback, and REPEAT_ONE turns on
     * player looping; the constructor restores it from the player model without notifying.
     */
    private SDIPlayerServiceUtil.RepeatMode mRepeatMode = SDIPlayerServiceUtil.RepeatMode.REPEAT_OFF;

    /**
     * Used to add and remove the remote control client, always through
     * JSAThreadUtil.runOnUiThread.
     */
    private final MediaRouter mMediaRouter;

    /**
     * Maps a locker track id to the queue item to update when a "track_cache_state_updated"
     * broadcast names that id. Entries are read and written under mLockerTrackRenovationLock
     * because callers may be on the service or UI thread.
     */
    private final Map<Long, SDIPlayableItem> mLockerTrackRenovationMap = new HashMap<>();

    /**
     * Last player state copied by updatePlayerStateOnWriter.
     */
    private SDIRemoteMediaPlayer.State mApproxRemoteMediaPlayerCurrentTrackPlayerState = SDIRemoteMediaPlayer.State.IDLE;

    private final Object mLockerTrackRenovationLock = new Object();

    /**
     * Assigned once in the constructor. Every value the UI reads about the player goes out through
     * this writer.
     */
    private final SDIPlayerServiceUtil.StateWriter mPlayerServiceStateWriter;

    /**
     * Started when the current player begins playing, stopped when it stops and in onDestroy.
     */
    private final PlayProgressTicker mPlayProgressTicker = new PlayProgressTicker(PLAY_PROGRESS_UPDATE_FREQUENCY);

    /**
     * Executor for background work
     */
    private final ThreadPoolExecutor mBackgroundExecutor =
        new ThreadPoolExecutor(1, 2, 60000, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());

    /**
     * Non-null while a load from saved state is in flight. Every queue edit calls
     * cancelQueueReload first, so a late result cannot overwrite changes the user made meanwhile.
     */
    private ReloadQueueAsyncTask mReloadQueueAsyncTask;

    /**
     * Component of the media button receiver, registered with the AudioManager while there is
     * something to control.
     */
    private final ComponentName mMediaButtonBroadcastReceiver;

    /**
     * Wraps a broadcast PendingIntent aimed at the media button receiver, and is registered and
     * unregistered together with it.
     */
    private final SDIRemoteControlClientCompat mRemoteControlClient;

    private final AudioManager mAudioManager;

    private final SDIAudioFocusHelper mAudioFocusHelper;

    /**
     * Changed by tryToGetAudioFocus, giveUpAudioFocus and the two focus callbacks; read by
     * updateMediaPlayerVolume to choose between full and ducked volume.
     */
    private AudioFocus mAudioFocus = AudioFocus.NO_FOCUS_NO_DUCK;

    private NotificationState mNotificationState = NotificationState.NOT_DISPLAYED;

    /**
     * Started in onCreate and stopped in onDestroy; it delivers the three actions added in the
     * constructor to onReceiveBroadcast.
     */
    private final JSABroadcastHandler mBroadcastHandler;

    /** A wakelock that keeps the device from sleeping while we're playing */
    private final PowerManager.WakeLock mWakeLock;

    /** Countdown for stopping the service */
    private final PlayerCountdownTimer mShutdownTimer;

    /** Countdown for releasing the wakelock */
    private final WakelockCountdownTimer mWakeLockTimer;

    /**
     * Loads cover art for the player notification; its default image is picked below by platform
     * level.
     */
    private final NetworkImagePackage mPlayerNotificationNetworkImagePackage;

    /**
     * Loads cover art for the remote control client and hands out copies of the bitmap, never the
     * loaded one.
     */
    private final ClonedNetworkImagePackage mRemoteControlNetworkImagePackage;

    /** Sizes of above */
    private final int mPlayerNotificationNetworkImageSize;

    /**
     * Built from the smaller screen side, so the artwork covers the display width in either
     * orientation.
     */
    private final int mRemoteControlNetworkImageSize;

    /**
     * Cleared in onCreate. The first onHandleIntent runs onCreateDeferred, which sets it and
     * throws if run a second time.
     */
    private boolean mOnCreateDeferredComplete;

    /**
     * Swapped by setRemoteMediaPlayerType; each player gets this service as its listener, and the
     * old one is released without waiting.
     */
    protected SDIRemoteMediaPlayer<SDIPlayableItem, SDIPlayerServiceUtil.OnPreparedData> mRemoteMediaPlayer;

    /**
     * Kept in step with mRemoteMediaPlayer and passed to items in onTrackPrepared and
     * onPlaybackComplete.
     */
    protected RemoteMediaPlayerType mRemoteMediaPlayerType;

    /**
     * Runs on the UI thread when Android creates the service. The order matters: injection comes
     * before mRuntimeConfig is used, the state writer before anything publishes through it, and
     * the player before setRepeatMode sets looping on it.
     */
    public SDIPlayerService() {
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

        // Must be built before setRepeatMode and updateSeekSupportedOnWriter below, because both
        // write through getPlayerServiceStateWriter.
        mPlayerServiceStateWriter = constructPlayerServiceStateWriter();

        // Needs mRuntimeConfig from the injection above; the matching type is recorded on the next
        // line so setRemoteMediaPlayerType can tell when a restore changes nothing.
        mRemoteMediaPlayer = mRuntimeConfig.newDefaultMediaPlayer(applicationContext, this);

        mRemoteMediaPlayerType = RemoteMediaPlayerType.DEFAULT;

        // Later changes arrive as a "gapless_playback_permitted" property event and are applied in
        // onEvent.
        mRemoteMediaPlayer.setGaplessPlaybackPermitted(isGaplessPlaybackPermitted());

        /** Set settings values **/
        setRepeatMode(SDIApplication.getApplicationModel().getPlayerModel().getRepeatMode(), false);

        // Publishes whether the default player can seek; setRemoteMediaPlayerType repeats this
        // after each swap because players differ.
        updateSeekSupportedOnWriter();

        /** Save audio service and create compat remote control client */
        mAudioManager = (AudioManager) applicationContext.getSystemService(Context.AUDIO_SERVICE);

        final Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);

        mMediaButtonBroadcastReceiver = new ComponentName(applicationContext, SDIMediaButtonAudioManagerBroadcastReceiver.class);

        mediaButtonIntent.setComponent(mMediaButtonBroadcastReceiver);

        // Request code 0 and flags 0; the remote control client delivers hardware media button
        // presses through this broadcast to SDIMediaButtonAudioManagerBroadcastReceiver.
        mRemoteControlClient = new SDIRemoteControlClientCompat(PendingIntent.getBroadcast(applicationContext, 0 , mediaButtonIntent, 0));

        /** Create the audio focus helper */
        mAudioFocusHelper = new SDIAudioFocusHelper(applicationContext, this);

        // This service is the receiver, and onReceiveBroadcast moves every delivery onto the
        // service thread before acting.
        mBroadcastHandler = new JSABroadcastHandler(applicationContext, this);

        /** Add actions */
        mBroadcastHandler.addAction("media_files_scanned");
        mBroadcastHandler.addAction("track_cache_state_updated");
        mBroadcastHandler.addAction("network_state_changed");

        /** Create wake lock helper */
        mWakeLock = ((PowerManager)applicationContext.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_NAME);

        /** Instantiate countdown timers */
        mShutdownTimer = new PlayerCountdownTimer(getServiceHandler());

        // Both timers use the service handler, so their onShutdown and onStartup callbacks run on
        // the service thread. PlayerCountdownTimer.onShutdown relies on this when it asserts the
        // thread.
        mWakeLockTimer = new WakelockCountdownTimer(getServiceHandler());

        /** Save network image helpers */
        final boolean isJellyBean = JSADeviceUtil.isJellyBean();

        mPlayerNotificationNetworkImagePackage = new NetworkImagePackage(applicationContext);

        final int playerBackgroundSmall = JSAResourceUtil.resolveThemeAttribute(applicationContext, R.attr.sdi_application_player_background_small).resourceId;

        final int playerBackgroundMedium = JSAResourceUtil.resolveThemeAttribute(applicationContext, R.attr.sdi_application_player_background_medium).resourceId;

        final int playerBackgroundLarge = JSAResourceUtil.resolveThemeAttribute(applicationContext, R.attr.sdi_application_player_background_large).resourceId;

        // On Jelly Bean and later the medium default image goes with the 128 dp size chosen below
        // for the expanded notification; earlier releases use the small image.
        mPlayerNotificationNetworkImagePackage.setDefaultImageResId(isJellyBean ? playerBackgroundMedium : playerBackgroundSmall);

        mRemoteControlNetworkImagePackage = new ClonedNetworkImagePackage(applicationContext);

        mRemoteControlNetworkImagePackage.setDefaultImageResId(playerBackgroundLarge);

        // Jelly Bean and later use 128 dp converted to pixels, earlier releases the list preferred
        // item height; SDICoverHelper then turns the raw size into a release image size.
        final int rawNotificationNetworkImageSize = isJellyBean ? JSADimensionUtil.getPixelsForDips(128, applicationContext)
            : JSADimensionUtil.getListPreferredItemHeight(applicationContext);

        mPlayerNotificationNetworkImageSize = SDICoverHelper.getReleaseImageSize(rawNotificationNetworkImageSize);

        final JSATuple<Integer, Integer> screenDimensions =
            JSADimensionUtil.getDefaultDisplayDimensions(applicationContext);

        // Takes the smaller display side: for 1080 x 1920 pixels this gives 1080 before
        // getReleaseImageSize adjusts it.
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
        // Explicit Intent naming the concrete service class, so a subclass set up by the launcher
        // gets the action rather than this base class.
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
        // Each public overload asks the application's player service launcher for the class and
        // passes it to a protected variant, so subclasses of the service receive the intents.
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

        // Passing a null section adds neither the section extra nor a data URI.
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

        // Checked before building anything, so a caller gets IllegalArgumentException on its own
        // thread.
        if (context == null || action == null) {
            throw new IllegalArgumentException();
        }

        final Intent intent = getActionIntent(context, clz, action);

        if (section != null) {
            intent.putExtra(EXTERNAL_ACTION_SECTION, section);
        }

        if (section != null) {
            final String schemeTarget = "http://" + section;

            final Uri dataUri = Uri.parse(schemeTarget);

            intent.setData(dataUri);
        }

        // Request code 0; the flags decide whether an existing matching PendingIntent is reused,
        // updated or replaced.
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

    /**
     * Drops the action when onlyIfRunning is set and the service is not running; otherwise it
     * starts the service in the way the platform level allows.
     */
    protected static void externalDispatchExternalActionIntent(final Context context, final Class<? extends SDIPlayerService> clz, final String action, final boolean onlyIfRunning) {

        if (context == null || action == null) {
            throw new IllegalArgumentException();
        }

        // sIsRunning is set in onCreate and cleared in onDestroy, so while the service is down an
        // onlyIfRunning request is ignored.
        if (onlyIfRunning && !sIsRunning) {
            return;
        }

        final Intent intent = getActionIntent(context, clz, action);

        // On Android O and later a service started while the app is in the background must use
        // startForegroundService; once the service is running (sIsRunning) a plain startService
        // suffices, so the foreground path is taken only for a cold start. The "foreground" extra
        // tells the service it must then call startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !sIsRunning) {
            intent.putExtra("foreground", true);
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

    /**
     * Sends a one-shot item by path or by Uri; the service turns it into a queue of that single
     * item and plays it.
     */
    protected static void externalPlayOneShotTrack(final Context context, final Class<? extends SDIPlayerService> clz, final SDIOneShotPlayableItem oneShotPlayable) {

        if (context == null || oneShotPlayable == null) {
            throw new IllegalArgumentException();
        }

        final Intent intent = getActionIntent(context, clz, ACTION_PLAY_ONE_SHOT_TRACK);

        // Only one of the two extras is set, with the path taking priority.
        // onHandleIntentPlayOneShotTrack reads them in the same order.
        if (oneShotPlayable.getFilePath() != null) {
            intent.putExtra(ACTION_EXTRA_ONE_SHOT_PLAYABLE_PATH, oneShotPlayable.getFilePath());
        }
        else {
            intent.putExtra(ACTION_EXTRA_ONE_SHOT_PLAYABLE_URI, oneShotPlayable.getUri());
        }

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

    /**
     * Sends a new queue as database track ids; the service builds the items itself and drops ids
     * it cannot resolve.
     */
    protected static void externalCreateQueueWithTracks(final Context context, final Class<? extends SDIPlayerService> clz, final long[] playableItemIds, final SDIPlayerServiceUtil.QueueParams queueParams) {

        if (context == null || playableItemIds == null || queueParams == null) {
            throw new IllegalArgumentException();
        }

        final Intent intent = getActionIntent(context, clz, ACTION_CREATE_QUEUE_WITH_TRACKS);

        // The ids go through the memory bundle manager keyed by this intent, and
        // onHandleIntentCreateQueueWithTracks reads them back under the same key.
        SDIApplication.getMemoryBundleManager().putExtra(intent, ACTION_EXTRA_TRACK_IDS, JSAArrayUtil.copyOf(playableItemIds, playableItemIds.length));

        // QueueParams must be Serializable because the handler reads it back with
        // getSerializableExtra.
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

    /**
     * queueParams is not checked here; the list variant it calls throws IllegalArgumentException
     * when it is null.
     */
    protected static void externalCreateQueueWithTrack(final Context context, final Class<? extends SDIPlayerService> clz, final SDIPlayableItem playableItem, final SDIPlayerServiceUtil.QueueParams queueParams) {

        if (context == null || playableItem == null) {
            throw new IllegalArgumentException();
        }

        // Wraps the single item in a one-element list and reuses the list path.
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

    /**
     * Sends a new queue as ready-made items, which skips the database lookup on the service side.
     */
    protected static void externalCreateQueueWithTracks(final Context context, final Class<? extends SDIPlayerService> clz, final List<? extends SDIPlayableItem> playableItems, final SDIPlayerServiceUtil.QueueParams queueParams) {

        if (context == null || playableItems == null || queueParams == null) {
            throw new IllegalArgumentException();
        }

        // A null element throws IllegalStateException before any intent is sent, keeping null
        // items out of the service's queue.
        assertListEntriesNonNull(playableItems);

        final Intent intent = getActionIntent(context, clz, ACTION_CREATE_QUEUE_WITH_TRACKS);

        // new ArrayList makes a shallow copy, so later changes to the caller's list do not reach
        // the service.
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

    /**
     * Appends tracks by database id; on the service side each resolved id is added and the queue
     * saved.
     */
    protected static void externalAddTracksToQueue(final Context context, final Class<? extends SDIPlayerService> clz, final long[] playableItemIds) {

        if (context == null || playableItemIds == null) {
            throw new IllegalArgumentException();
        }

        final Intent intent = getActionIntent(context, clz, ACTION_ADD_TRACKS_TO_QUEUE);

        // The ids are read back by onHandleIntentAddTracksToQueue, and ids of -1 are skipped
        // there.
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

    /**
     * Runs tick on the service handler every PLAY_PROGRESS_UPDATE_FREQUENCY milliseconds between
     * start and stop.
     */
    private class PlayProgressTicker extends JSATickerRunnable {

        public PlayProgressTicker(final long tickLength) {
            super(SDIPlayerService.this.getServiceHandler(), tickLength, true);
        }

        /**
         * Reads position and duration from the player on each tick; a duration of -1 is published
         * as-is.
         */
        @Override
        public void tick() {

            /** update current track position */
            updateCurrentTrackPlaybackPositionOnWriter();

            /** update current track duration */
            updateCurrentTrackDurationOnWriter();
        }

    }


	//
    // PUBLIC STATIC AND PROTECTED EXTERNAL API - used to send actions to this service
	//

	protected static void externalAddTracksToQueue(Context context, Class<? extends SDIPlayerService> playerServiceClass, List<? extends SDIPlayableItem> tracks) {
		if (context == null || tracks == null)
			throw new IllegalArgumentException();
		// Fails on a null element with IllegalStateException before the intent leaves the caller.
		assertListEntriesNonNull(tracks);
		Intent serviceIntent = getActionIntent(context, playerServiceClass, "add_tracks_to_queue");
		// Sent under the same "tracks" key the handler reads; the id form of this call uses
		// "track_ids".
		SDIApplication.getMemoryBundleManager().putExtra(serviceIntent, "tracks", new ArrayList<SDIPlayableItem>(tracks));
		context.startService(serviceIntent);
	}

	/**
	 * @deprecated Use externalRemoveTracksFromQueue(Context context, Class<? extends SDIPlayerService> playerServiceClass, long[] trackIds)
	 */
	@Deprecated
	public static void externalRemoveTracksFromQueue(Context context, long[] trackIds) {
		externalRemoveTracksFromQueue(context, SDIApplication.getPlayerServiceLauncher().getPlayerServiceClass(), trackIds);
	}


	/**
	 * Removes by locker track id; the service looks up the queue position of each id and removes
	 * the ones it finds.
	 */
	protected static void externalRemoveTracksFromQueue(Context context, Class<? extends SDIPlayerService> playerServiceClass, long[] trackIds) {
		if (context == null || trackIds == null)
			throw new IllegalArgumentException();
		Intent serviceIntent = getActionIntent(context, playerServiceClass, "remove_tracks_from_queue");
		// The id array goes through the memory bundle manager like the other id lists.
		SDIApplication.getMemoryBundleManager().putExtra(serviceIntent, "track_ids", JSAArrayUtil.copyOf(trackIds, trackIds.length));
		context.startService(serviceIntent);
	}

	/**
	 * @deprecated Use externalGoPreviousTrack(Context context, Class<? extends SDIPlayerService> playerServiceClass, boolean cycle, boolean play)
	 */
	@Deprecated
	public static void externalGoPreviousTrack(Context context, boolean cycle, boolean play) {
		externalGoPreviousTrack(context, SDIApplication.getPlayerServiceLauncher().getPlayerServiceClass(), cycle, play);
	}

	/**
	 * Sends a previous-track request; the service moves back even when the current track has been
	 * playing for a while.
	 */
	protected static void externalGoPreviousTrack(Context context, Class<? extends SDIPlayerService> playerServiceClass, boolean cycle, boolean play) {
		if (context == null)
			throw new IllegalArgumentException();
		// Both flags go as booleans and default to false if somehow missing on the service side.
		Intent serviceIntent = getActionIntent(context, playerServiceClass, "go_previous_track");
		serviceIntent.putExtra("play", play);
		serviceIntent.putExtra("cycle", cycle);
		context.startService(serviceIntent);
	}


	/**
	 * @deprecated Use externalGoPreviousOrRestartTrack(Context context, Class<? extends SDIPlayerService> playerServiceClass, boolean cycle, boolean play)
	 */
	@Deprecated
	public static void externalGoPreviousOrRestartTrack(Context context, boolean cycle, boolean play) {
		externalGoPreviousOrRestartTrack(context, SDIApplication.getPlayerServiceLauncher().getPlayerServiceClass(), cycle, play);
	}

	/**
	 * Sends a request that goes back only within the first PREVIOUS_BUTTON_TIME_CUTOFF
	 * milliseconds, otherwise restarts the current track.
	 */
	protected static void externalGoPreviousOrRestartTrack(Context context, Class<? extends SDIPlayerService> playerServiceClass, boolean cycle, boolean play) {
		if (context == null)
			throw new IllegalArgumentException();
		Intent serviceIntent = getActionIntent(context, playerServiceClass, "go_previous_or_restart_track");
		serviceIntent.putExtra("play", play);
		serviceIntent.putExtra("cycle", cycle);
		context.startService(serviceIntent);
	}


	/**
	 * @deprecated Use externalGoNextTrack(Context context, Class<? extends SDIPlayerService> playerServiceClass, boolean cycle, boolean play, boolean goNextOnPlaybackFailure)
	 */
	@Deprecated
	public static void externalGoNextTrack(Context context, boolean cycle, boolean play, boolean goNextOnPlaybackFailure) {
		externalGoNextTrack(context, SDIApplication.getPlayerServiceLauncher().getPlayerServiceClass(), cycle, play, goNextOnPlaybackFailure);
    }

	/**
	 * Sends a next-track request; cycle wraps at the end of the queue, play starts the new track.
	 */
	protected static void externalGoNextTrack(Context context, Class<? extends SDIPlayerService> playerServiceClass, boolean cycle, boolean play, boolean goNextOnPlaybackFailure) {
		if (context == null)
			throw new IllegalArgumentException();
		Intent serviceIntent = getActionIntent(context, playerServiceClass, "go_next_track");
		serviceIntent.putExtra("cycle", cycle);
		serviceIntent.putExtra("play", play);
		// Reaches goNextTrack as its third argument, which startPlayer then passes on as
		// goNextOnError.
		serviceIntent.putExtra("go_next_on_playback_failure", goNextOnPlaybackFailure);
		context.startService(serviceIntent);
	}


	/**
	 * @deprecated Use externalToggleStartPausePlayer(Context context, Class<? extends SDIPlayerService> playerServiceClass, boolean onPlaybackFailure)
	 */
	@Deprecated
	public static void externalToggleStartPausePlayer(Context context, boolean onPlaybackFailure) {
		externalToggleStartPausePlayer(context, SDIApplication.getPlayerServiceLauncher().getPlayerServiceClass(), onPlaybackFailure);
	}

	/**
	 * Sends a toggle; the service pauses when this device is playing or about to play, otherwise
	 * it starts.
	 */
	protected static void externalToggleStartPausePlayer(Context context, Class<? extends SDIPlayerService> playerServiceClass, boolean onPlaybackFailure) {
		if (context == null)
			throw new IllegalArgumentException();
		Intent serviceIntent = getActionIntent(context, playerServiceClass, "toggle_start_pause_player");
		// The flag is used only when the player is idle or in error; it then makes a failed
		// preparation skip to the next playable track.
		serviceIntent.putExtra("go_next_on_playback_failure", onPlaybackFailure);
		context.startService(serviceIntent);
	}


	/**
	 * @deprecated Use externalStartPlayer(Context context, Class<? extends SDIPlayerService> playerServiceClass, boolean onPlaybackFailure)
	 */
	@Deprecated
	public static void externalStartPlayer(Context context, boolean onPlaybackFailure) {
		externalStartPlayer(context, SDIApplication.getPlayerServiceLauncher().getPlayerServiceClass(), onPlaybackFailure);
	}

	@Deprecated
	protected static void externalStartPlayer(Context context, Class<? extends SDIPlayerService> playerServiceClass, boolean onPlaybackFailure) {
		if (context == null)
			throw new IllegalArgumentException();
		Intent serviceIntent = getActionIntent(context, playerServiceClass, "start_player");
		serviceIntent.putExtra("go_next_on_playback_failure", onPlaybackFailure);
		context.startService(serviceIntent);
	}


	/**
	 * @deprecated Use externalRestartPlayer(Context context, Class<? extends SDIPlayerService> playerServiceClass, boolean onPlaybackFailure)
	 */
	@Deprecated
	public static void externalRestartPlayer(Context context, boolean onPlaybackFailure) {
		externalRestartPlayer(context, SDIApplication.getPlayerServiceLauncher().getPlayerServiceClass(), onPlaybackFailure);
	}

	/**
	 * Sends a restart request; the service seeks to 0 and starts, or prepares from scratch if the
	 * player cannot seek.
	 */
	protected static void externalRestartPlayer(Context context, Class<? extends SDIPlayerService> playerServiceClass, boolean onPlaybackFailure) {
		if (context == null)
			throw new IllegalArgumentException();
		Intent serviceIntent = getActionIntent(context, playerServiceClass, "restart_player");
		serviceIntent.putExtra("go_next_on_playback_failure", onPlaybackFailure);
		context.startService(serviceIntent);
	}


	/**
	 * @deprecated Use externalToggleShuffle(Context context, Class<? extends SDIPlayerService> playerServiceClass)
	 */
	@Deprecated
	public static void externalToggleShuffle(Context context) {
		externalToggleShuffle(context, SDIApplication.getPlayerServiceLauncher().getPlayerServiceClass());
	}

	/**
	 * Sends a shuffle toggle; shuffle analytics fire on the service side only when turning shuffle
	 * on.
	 */
	protected static void externalToggleShuffle(Context context, Class<? extends SDIPlayerService> playerServiceClass) {
		if (context == null)
			throw new IllegalArgumentException();
		Intent serviceIntent = getActionIntent(context, playerServiceClass, "toggle_shuffle");
		context.startService(serviceIntent);
	}


	/**
	 * @deprecated Use externalToggleRepeat(Context context, Class<? extends SDIPlayerService> playerServiceClass)
	 */
	@Deprecated
	public static void externalToggleRepeat(Context context) {
		externalToggleRepeat(context, SDIApplication.getPlayerServiceLauncher().getPlayerServiceClass());
	}

	/**
	 * Sends a repeat toggle, which steps the mode OFF, ALL, ONE and back to OFF.
	 */
	protected static void externalToggleRepeat(Context context, Class<? extends SDIPlayerService> playerServiceClass) {
		if (context == null)
			throw new IllegalArgumentException();
		Intent serviceIntent = getActionIntent(context, playerServiceClass, "toggle_repeat");
		context.startService(serviceIntent);
	}


	/**
	 * @deprecated Use externalSetCurrentTrackPosition(Context context, Class<? extends SDIPlayerService> playerServiceClass, float currentPositionPercent)
	 */
	@Deprecated
	public static void externalSetCurrentTrackPosition(Context context, float currentPositionPercent) {
		externalSetCurrentTrackPosition(context, SDIApplication.getPlayerServiceLauncher().getPlayerServiceClass(), currentPositionPercent);
	}

	/**
	 * Sends a percentage, not milliseconds. For example, 25 on a 200000 ms track seeks to 50000
	 * ms.
	 */
	protected static void externalSetCurrentTrackPosition(Context context, Class<? extends SDIPlayerService> playerServiceClass, float currentPositionPercent) {
		if (context == null)
			throw new IllegalArgumentException();
		Intent serviceIntent = getActionIntent(context, playerServiceClass, "set_current_position_percent");
		serviceIntent.putExtra("current_position_percent", currentPositionPercent);
		context.startService(serviceIntent);
	}

	/**
	 * @deprecated Use externalSetCurrentTrack(Context context, Class<? extends SDIPlayerService> playerServiceClass, SDIPlayableItem track, boolean play, boolean restart)
	 */
    @Deprecated
	public static void externalSetCurrentTrack(Context context, SDIPlayableItem track, boolean play, boolean restart) {
		externalSetCurrentTrack(context, SDIApplication.getPlayerServiceLauncher().getPlayerServiceClass(), track, play, restart);
	}

	/**
	 * Sends an item to make current; the service finds it by equals and does nothing if it is not
	 * in the queue.
	 */
	protected static void externalSetCurrentTrack(Context context, Class<? extends SDIPlayerService> playerServiceClass, SDIPlayableItem track, boolean play, boolean restart) {
		if (context == null || track == null)
			throw new IllegalArgumentException();
		Intent serviceIntent = getActionIntent(context, playerServiceClass, "set_current_track");
		// The cast requires the item to be Parcelable; otherwise it fails here with
		// ClassCastException before the intent is sent.
		serviceIntent.putExtra("track", (Parcelable) track);
		serviceIntent.putExtra("play", play);
		serviceIntent.putExtra("restart", restart);
		context.startService(serviceIntent);
	}


	/**
	 * @deprecated Use externalSetCurrentTrackToItemAtQueuePosition(Context context, Class<? extends SDIPlayerService> playerServiceClass, int position, boolean play, boolean restart)
	 */
	@Deprecated
	public static void externalSetCurrentTrackToItemAtQueuePosition(Context context, int position, boolean play, boolean restart) {
		externalSetCurrentTrackToItemAtQueuePosition(context, SDIApplication.getPlayerServiceLauncher().getPlayerServiceClass(), position, play, restart);
	}

	/**
	 * Sends a raw queue index; the service ignores values outside the queue and keeps a shuffle in
	 * step.
	 */
	protected static void externalSetCurrentTrackToItemAtQueuePosition(Context context, Class<? extends SDIPlayerService> playerServiceClass, int position, boolean play, boolean restart) {
		if (context == null)
			throw new IllegalArgumentException();
		Intent serviceIntent = getActionIntent(context, playerServiceClass, "set_current_track_to_item_at_queue_position");
		// Raw index into mPlayQueue, not a shuffle index;
		// onHandleIntentSetCurrentTrackToItemAtQueuePosition defaults it to 0 if missing.
		serviceIntent.putExtra("queue_position", position);
		serviceIntent.putExtra("play", play);
		serviceIntent.putExtra("restart", restart);
		context.startService(serviceIntent);
	}

	/**
	 * @deprecated Use externalClearPlayQueue(Context context, Class<? extends SDIPlayerService> playerServiceClass)
	 */
	@Deprecated
	public static void externalClearPlayQueue(Context context) {
		externalClearPlayQueue(context, SDIApplication.getPlayerServiceLauncher().getPlayerServiceClass());
	}

	protected static void externalClearPlayQueue(Context context, Class<? extends SDIPlayerService> playerServiceClass) {
		if (context == null)
			throw new IllegalArgumentException();
		Intent serviceIntent = getActionIntent(context, playerServiceClass, "clear_play_queue");
		context.startService(serviceIntent);
	}

	/**
	 * @deprecated Use externalMoveTrackAtPosition(Context context, Class<? extends SDIPlayerService> playerServiceClass, int fromPosition, int toPosition)
	 */
	@Deprecated
	public static void externalMoveTrackAtPosition(Context context, int fromPosition, int toPosition) {
		externalMoveTrackAtPosition(context, SDIApplication.getPlayerServiceLauncher().getPlayerServiceClass(), fromPosition, toPosition);
	}

	/**
	 * Sends a move; out-of-range positions are ignored by the service and the current item keeps
	 * its identity.
	 */
	protected static void externalMoveTrackAtPosition(Context context, Class<? extends SDIPlayerService> playerServiceClass, int fromPosition, int toPosition) {
		if (context == null)
			throw new IllegalArgumentException();
		Intent serviceIntent = getActionIntent(context, playerServiceClass, "move_track_at_position");
		serviceIntent.putExtra("from_position", fromPosition);
		serviceIntent.putExtra("to_position", toPosition);
		context.startService(serviceIntent);
	}

	/**
	 * @deprecated Use externalRemoveTrackAtPosition(Context context, Class<? extends SDIPlayerService> playerServiceClass, int position)
	 */
	@Deprecated
	public static void externalRemoveTrackAtPosition(Context context, int position) {
		externalRemoveTrackAtPosition(context, SDIApplication.getPlayerServiceLauncher().getPlayerServiceClass(), position);
	}

	protected static void externalRemoveTrackAtPosition(Context context, Class<? extends SDIPlayerService> playerServiceClass, int position) {
		// A single position is wrapped in a one-element array; the null check on context happens
		// in the callee.
		externalRemoveTracksAtPositions(context, playerServiceClass, new int[]{ position });
	}

	/**
	 * @deprecated Use externalRemoveTracksAtPositions(Context context, Class<? extends SDIPlayerService> playerServiceClass, int[] positions)
	 */
	@Deprecated
	public static void externalRemoveTracksAtPositions(Context context, int[] positions) {
		externalRemoveTracksAtPositions(context, SDIApplication.getPlayerServiceLauncher().getPlayerServiceClass(), positions);
	}

	/**
	 * Sends positions to remove; the service removes them from the highest index down, so the
	 * indices all refer to the queue before any removal.
	 */
	protected static void externalRemoveTracksAtPositions(Context context, Class<? extends SDIPlayerService> playerServiceClass, int[] positions) {
		if (context == null)
			throw new IllegalArgumentException();
		Intent serviceIntent = getActionIntent(context, playerServiceClass, "remove_tracks_at_positions");
		serviceIntent.putExtra("extra_positions", positions);
		context.startService(serviceIntent);
	}


	/**
	 * @deprecated Use externalUpdatePlayerNotification(Context context, Class<? extends SDIPlayerService> playerServiceClass)
	 */
	@Deprecated
	static public void externalUpdatePlayerNotification(Context context) {
		externalUpdatePlayerNotification(context, SDIApplication.getPlayerServiceLauncher().getPlayerServiceClass());
	}

	/**
	 * Asks the service to rebuild its notification; unlike the other senders, this one does not
	 * check context for null.
	 */
	static protected void externalUpdatePlayerNotification(Context context, Class<? extends SDIPlayerService> playerServiceClass) {
		Intent serviceIntent = new Intent(getActionIntent(context, playerServiceClass, "action_update_player_notification"));
		context.startService(serviceIntent);
	}

	/**
	 * Switches the player type without a condition. The device id travels along and is handed to
	 * setRemoteMediaPlayerType by the handler.
	 */
	static protected void externalSetRemoteMediaPlayerType(Context context, Class<? extends SDIPlayerService> playerServiceClass, RemoteMediaPlayerType type, String deviceId) {
		Intent serviceIntent = getActionIntent(context, playerServiceClass, "action_set_remote_media_player_type");
		serviceIntent.putExtra("remote_media_player_type", type);
		serviceIntent.putExtra("remote_media_player_device_id", deviceId);
		context.startService(serviceIntent);
	}

	// sends the requested type together with a conditional type
	static protected void externalSetRemoteMediaPlayerTypeConditional(Context context, Class<? extends SDIPlayerService> playerServiceClass, RemoteMediaPlayerType type, RemoteMediaPlayerType expectedCurrentType) {
		Intent serviceIntent = getActionIntent(context, playerServiceClass, "action_set_remote_media_player_type");
		serviceIntent.putExtra("remote_media_player_type", type);
		// With this extra set, the service applies the switch only if its current type still
		// equals expectedCurrentType.
		serviceIntent.putExtra("remote_media_player_conditional_type", expectedCurrentType);
		context.startService(serviceIntent);
	}

	/**
	 * @deprecated call startService(Context context, Class<? extends SDIPlayerService> playerServiceClass)
	 */
	@Deprecated
	static public void startService(Context context) {
		startService(context, SDIApplication.getPlayerServiceLauncher().getPlayerServiceClass());
	}

	/**
	 * Starts the service with no action; onHandleIntent then matches none of its actions and only
	 * runs the deferred setup and the keep-alive.
	 */
	static protected void startService(Context context, Class<? extends SDIPlayerService> playerServiceClass) {
		context.startService(new Intent(context, playerServiceClass));
	}

	//
	// CALLED BY ANDROID SERVICE LIFE CYCLE UPON INITIALISATION
	//

	@Override
	public void onCreate() {
		assertUiThread();
		if (SDIApplication.isDebugging())
			JSALogUtil.v("player service created");
		// Once set, externalDispatchExternalActionIntent uses plain startService instead of the
		// foreground start.
		sIsRunning = true;
		// Held from creation until WakelockCountdownTimer.onShutdown or onDestroy releases it.
		mWakeLock.acquire();
		// set the application theme on the service
		setTheme(SDIApplication.getRuntimeConfig().getApplicationThemeResourceId());
		// listen to application model changes
		SDIApplication.getApplicationModel().registerListener(this);
		// start handling broadcasts
		mBroadcastHandler.startHandling();
		// mark post-initialisation tasks as incomplete
		mOnCreateDeferredComplete = false;
	}
    /**
     * Runs once on the service thread from the first onHandleIntent. It restores the saved player
     * type, then the queue: from the in-memory player model when it still holds one, otherwise
     * from saved state on a background task. After that it publishes the queue and refreshes the
     * notification and remote control.
     */
    private void onCreateDeferred() {
		assertServiceThread();
		if (mOnCreateDeferredComplete)
			throw new IllegalStateException("on create deferred complete");
		mOnCreateDeferredComplete = true;
		// When the saved type is DEFAULT, setRemoteMediaPlayerType returns at once because the
		// constructor already installed the default player.
		final RemoteMediaPlayerType remoteMediaPlayerType = getRestoreRemoteMediaPlayerType();
		JSALogUtil.i("Remote Media Player type set to " + remoteMediaPlayerType.name());
		setRemoteMediaPlayerType(remoteMediaPlayerType, null);
		// reload queue from model if possible
		if (SDIApplication.getApplicationModel().getPlayerModel().getCurrentPlayQueue() != null) {
			reloadQueueFromModel();
		} else {
			reloadQueueInBackground();
		}
		// update state
		getPlayerServiceStateWriter().setCurrentPlayQueue(Collections.unmodifiableList(mPlayQueue));
		// update player notification and remote control state
		runOnServiceThread(new Runnable() {
			@Override
			public void run() {
				updatePlayerNotification();
				updateRemoteControlState();
			}
		});
	}

	/**
	 * Called once from the constructor while the field is still null; a second call throws.
	 * Subclasses may return a different writer.
	 */
	protected SDIPlayerServiceUtil.StateWriter constructPlayerServiceStateWriter() {
		assertUiThread();
		if (mPlayerServiceStateWriter != null)
			throw new IllegalArgumentException("player service state writer already constructed");
		// Writer is an inner class of the player model, so the values written through it land in
		// the application's shared player model.
		return SDIApplication.getApplicationModel().getPlayerModel().new Writer();
	}

	//
    // CALLED BY ANDROID SERVICE LIFE CYCLE UPON EVENT START
	//

	@Override
	protected void onHandleIntent(Intent intent) {
		assertServiceThread();
		// A service started with startForegroundService must enter the foreground at once, whether or
		// not a player notification is due; on a cold start the player notification update posted by
		// the deferred setup below then replaces this plain notification or removes it.
		if (intent.getBooleanExtra("foreground", false))
			startForeground(PLAYER_SERVICE_NOTIFICATION_ID, new NotificationCompat.Builder(this, SDIAppNotificationUtil.PLAYER_NOTIFICATION_ID).setSmallIcon(JSAResourceUtil.resolveThemeAttribute(this, R.attr.sdi_application_player_notification_icon).resourceId).build());
		// Deferred setup runs before the action is handled, so the first handler already sees the
		// restored player type and any queue restored from the model.
		if (!mOnCreateDeferredComplete)
			onCreateDeferred();
		// A missing action matches none of the branches. Every intent, known or not, still extends
		// the shutdown timer at the end.
		String action = intent.getAction();
		if (JSAObjectUtil.equals(action, "external_start_player"))
			onHandleIntentExternalStartPlayer(intent);
		else if (JSAObjectUtil.equals(action, "external_stop_player"))
			onHandleIntentExternalStopPlayer(intent);
		else if (JSAObjectUtil.equals(action, "external_pause_player"))
			onHandleIntentExternalPausePlayer(intent);
		else if (JSAObjectUtil.equals(action, "external_toggle_start_pause_player"))
			onHandleIntentExternalToggleStartPausePlayer(intent);
		else if (JSAObjectUtil.equals(action, "external_go_previous_or_restart_track"))
			onHandleIntentExternalGoPreviousOrRestartTrack(intent);
		else if (JSAObjectUtil.equals(action, "external_go_next_track"))
			onHandleIntentExternalGoNextTrack(intent);
		else if (JSAObjectUtil.equals(action, "external_clear_play_queue"))
			onHandleIntentExternalClearPlayQueue(intent);
		else if (JSAObjectUtil.equals(action, "play_one_shot_track"))
			onHandleIntentPlayOneShotTrack(intent);
		else if (JSAObjectUtil.equals(action, "create_queue_with_tracks"))
			onHandleIntentCreateQueueWithTracks(intent);
		else if (JSAObjectUtil.equals(action, "add_tracks_to_queue"))
			onHandleIntentAddTracksToQueue(intent);
		else if (JSAObjectUtil.equals(action, "remove_tracks_from_queue"))
			onHandleIntentRemoveTracksFromQueue(intent);
		else if (JSAObjectUtil.equals(action, "go_previous_track"))
			onHandleIntentGoPreviousTrack(intent);
		else if (JSAObjectUtil.equals(action, "go_previous_or_restart_track"))
			onHandleIntentGoPreviousOrRestartTrack(intent);
		else if (JSAObjectUtil.equals(action, "go_next_track"))
			onHandleIntentGoNextTrack(intent);
		else if (JSAObjectUtil.equals(action, "toggle_start_pause_player"))
			onHandleIntentToggleStartPausePlayer(intent);
		else if (JSAObjectUtil.equals(action, "start_player"))
			onHandleIntentStartPlayer(intent);
		else if (JSAObjectUtil.equals(action, "restart_player"))
			onHandleIntentRestartPlayer(intent);
		else if (JSAObjectUtil.equals(action, "toggle_shuffle"))
			onHandleIntentToggleShuffle(intent);
		else if (JSAObjectUtil.equals(action, "toggle_repeat"))
			onHandleIntentToggleRepeat(intent);
		else if (JSAObjectUtil.equals(action, "set_current_track"))
			onHandleIntentSetCurrentTrack(intent);
		else if (JSAObjectUtil.equals(action, "set_current_position_percent"))
			onHandleIntentSetCurrentPositionPercent(intent);
		else if (JSAObjectUtil.equals(action, "set_current_track_to_item_at_queue_position"))
			onHandleIntentSetCurrentTrackToItemAtQueuePosition(intent);
		else if (JSAObjectUtil.equals(action, "clear_play_queue"))
			onHandleIntentClearPlayQueue(intent);
		else if (JSAObjectUtil.equals(action, "move_track_at_position"))
			onHandleIntentMoveTrackAtPosition(intent);
		else if (JSAObjectUtil.equals(action, "remove_tracks_at_positions"))
			onHandleIntentRemoveTracksAtPositions(intent);
		else if (JSAObjectUtil.equals(action, "action_update_player_notification"))
			onHandleIntentUpdatePlayerNotification(intent);
		else if (JSAObjectUtil.equals(action, "action_set_remote_media_player_type"))
			onHandleIntentSetRemoteMediaPlayerType(intent);

		// keep the service alive for longer
		mShutdownTimer.keepAliveForLonger();
	}

	//
    // HANDLERS FOR SERVICE ACTIONS
	//

	private void onHandleIntentAddTracksToQueue(Intent intent) {
		assertServiceThread();
		// Ids are checked first, so when the intent carries both, the list is ignored.
		long[] trackIds = (long[]) SDIApplication.getMemoryBundleManager().getExtra(intent, "track_ids");
		List<SDIPlayableItem> tracks = (List<SDIPlayableItem>) SDIApplication.getMemoryBundleManager().getExtra(intent, "tracks");
		// The readable database is opened even when only the list path is used.
		SQLiteDatabase db = SDIApplication.getDbHelper().getReadableDatabase();
		if (trackIds != null) {
			addTracksToQueue(db, trackIds);
		} else {
			addTracksToQueue(tracks);
		}
	}

	private void onHandleIntentRemoveTracksFromQueue(Intent intent) {
		assertServiceThread();
		long[] trackIds = (long[]) SDIApplication.getMemoryBundleManager().getExtra(intent, "track_ids");
		removeTracksFromQueue(trackIds);
	}

	/**
	 * Builds a new queue from ids or items, then applies the QueueParams for position, shuffle,
	 * play and starting offset.
	 */
	private void onHandleIntentCreateQueueWithTracks(Intent intent) {
		assertServiceThread();
		long[] trackIds = (long[]) SDIApplication.getMemoryBundleManager().getExtra(intent, "track_ids");
		List<SDIPlayableItem> tracks = (List<SDIPlayableItem>) SDIApplication.getMemoryBundleManager().getExtra(intent, "tracks");
		// A missing params extra comes back null here, and both createQueueWithTracks variants
		// throw IllegalArgumentException on it.
		SDIPlayerServiceUtil.QueueParams params = (SDIPlayerServiceUtil.QueueParams) intent.getSerializableExtra("queue_params");
		SQLiteDatabase db = SDIApplication.getDbHelper().getReadableDatabase();
		if (trackIds != null) {
			createQueueWithTracks(db, trackIds, params);
		} else {
			createQueueWithTracks(tracks, params);
		}
	}

	/**
	 * Turns the path or Uri extra back into a one-shot item; with neither present the request is
	 * ignored.
	 */
	private void onHandleIntentPlayOneShotTrack(Intent intent) {
		assertServiceThread();
		final String oneShotPlayablePath = intent.getStringExtra("one_shot_playable_path");
		final Uri oneShotPlayableUri = (Uri) intent.getParcelableExtra("one_shot_playable_uri");
		SDIOneShotPlayableItem oneShotPlayableItem = null;
		if (oneShotPlayablePath != null) {
			oneShotPlayableItem = new SDIOneShotPlayableItem(oneShotPlayablePath);
		} else if (oneShotPlayableUri != null) {
			oneShotPlayableItem = new SDIOneShotPlayableItem(oneShotPlayableUri);
		}
		if (oneShotPlayableItem == null)
			return;
		playOneShotTrack(oneShotPlayableItem);
	}

	private void onHandleIntentGoPreviousTrack(Intent intent) {
		assertServiceThread();
		boolean play = intent.getBooleanExtra("play", false);
		boolean cycle = intent.getBooleanExtra("cycle", false);
		goPreviousTrack(cycle, play);
	}

	/**
	 * Ignores the intent's extras and always cycles and plays, which suits a widget button with no
	 * options.
	 */
	protected void onHandleIntentExternalGoPreviousOrRestartTrack(Intent intent) {
		assertServiceThread();
		goPreviousTrackOrRestartTrack(true, true);
	}

	protected void onHandleIntentGoPreviousOrRestartTrack(Intent intent) {
		assertServiceThread();
		boolean play = intent.getBooleanExtra("play", false);
		boolean cycle = intent.getBooleanExtra("cycle", false);
		goPreviousTrackOrRestartTrack(cycle, play);
	}

	protected void onHandleIntentExternalPausePlayer(Intent intent) {
        assertServiceThread();
		pausePlayer();
	}

    protected void onHandleIntentGoNextTrack(Intent intent) {
        assertServiceThread();
        // All three flags default to false, so an in-app next without extras moves the position
        // without playing and stops at the end of the queue.
        goNextTrack(intent.getBooleanExtra("cycle", false), intent.getBooleanExtra("play", false), intent.getBooleanExtra("go_next_on_playback_failure", false));
    }

    protected void onHandleIntentExternalGoNextTrack(Intent intent) {
        assertServiceThread();
        // Defaults differ from the in-app handler: play and cycle default to true, so a widget
        // press plays and wraps past the last track.
        boolean play = intent.getBooleanExtra("play", true);
        goNextTrack(intent.getBooleanExtra("cycle", true), play, intent.getBooleanExtra("go_next_on_playback_failure", false));
		if(JSAObjectUtil.equals(intent.getStringExtra("section"), "home_screen_widget"))
		{
			SDIAnalyticsUtil.trackEventHomeScreenWidgetNextTrack();
		}
    }

    protected void onHandleIntentExternalStartPlayer(Intent intent) {
        assertServiceThread();
		// Passes true, so an idle or failed player prepares the current track and skips ahead if
		// it cannot be prepared.
		startPlayer(true);
	}

    protected void onHandleIntentExternalStopPlayer(Intent intent) {
        assertServiceThread();
        // Stops the player and removes the notification, but keeps the queue and position for a
        // later start.
        if(mRemoteMediaPlayer != null) mRemoteMediaPlayer.stopCurrentMediaPlayer();
        cancelPlayerNotification();
    }

    protected void onHandleIntentStartPlayer(Intent intent) {
        assertServiceThread();
        startPlayer(intent.getBooleanExtra("go_next_on_playback_failure", false));
    }

    private void onHandleIntentRestartPlayer(Intent intent) {
        assertServiceThread();
        restartPlayer(intent.getBooleanExtra("go_next_on_playback_failure", false));
    }

    protected void onHandleIntentExternalToggleStartPausePlayer(Intent intent) {
        assertServiceThread();
		if(JSAObjectUtil.equals(intent.getStringExtra("section"), "home_screen_widget"))
		{
			SDIAnalyticsUtil.trackEventHomeScreenWidgetPlayPauseTrack();
		}
        // Pauses whenever something is playing or preparing to play, without checking where the
        // playback happens.
        if (isPlayingOrPreparingToPlay()) {
            pausePlayer();
        } else {
            startPlayer(true);
        }
    }

    protected void onHandleIntentToggleStartPausePlayer(Intent intent) {
        assertServiceThread();
        boolean goNextOnPlaybackFailure = intent.getBooleanExtra("go_next_on_playback_failure", false);
        // Pauses only when playback runs on this device; if it runs elsewhere, startPlayer is
        // called instead.
        if (isPlayingOrPreparingToPlay() && mRemoteMediaPlayer.isPlaybackFromThisDevice()) {
            pausePlayer();
        } else {
            startPlayer(goNextOnPlaybackFailure);
        }
    }

    private void onHandleIntentToggleShuffle(Intent intent) {
        assertServiceThread();
		// Read before toggleShuffle flips the flag, so the event fires only when shuffle is being
		// turned on.
		if(!mShuffling)
		{
			SDIAnalyticsUtil.trackEventPlayerShufflePressed();
		}
        toggleShuffle();
    }

    private void onHandleIntentToggleRepeat(Intent intent) {
        assertServiceThread();
        toggleRepeatMode();
    }

    private void onHandleIntentSetCurrentPositionPercent(Intent intent) {
        assertServiceThread();
        // A missing extra seeks to 0 percent, the start of the track.
        setCurrentTrackPlaybackPositionPercent(intent.getFloatExtra("current_position_percent", 0));
    }

    private void onHandleIntentSetCurrentTrack(Intent intent) {
        assertServiceThread();
        setCurrentTrack((SDIPlayableItem) intent.getParcelableExtra("track"), intent.getBooleanExtra("play", false), intent.getBooleanExtra("restart", false));
    }

    private void onHandleIntentSetCurrentTrackToItemAtQueuePosition(Intent intent) {
        assertServiceThread();
        setCurrentTrackToItemAtQueuePosition(intent.getIntExtra("queue_position", 0), intent.getBooleanExtra("play", false), intent.getBooleanExtra("restart", false));
    }

    private void onHandleIntentClearPlayQueue(Intent intent) {
        assertServiceThread();
        // Clears the queue, releases the media buttons and audio focus, and saves the empty queue.
        clearPlayQueue(true, true);
    }

    private void onHandleIntentMoveTrackAtPosition(Intent intent) {
        assertServiceThread();
        moveTrackAtPosition(intent.getIntExtra("from_position", 0), intent.getIntExtra("to_position", 0));
    }

    /**
     * Removes the given raw positions; a missing array ends the request.
     */
    private void onHandleIntentRemoveTracksAtPositions(Intent intent) {
        assertServiceThread();
        int[] extraPositions = intent.getIntArrayExtra("extra_positions");
        if (extraPositions == null) return;
        removeTracksAtPositions(extraPositions);
    }

    private void onHandleIntentUpdatePlayerNotification(Intent intent) {
        assertServiceThread();
        updatePlayerNotification();
    }

    private void onHandleIntentExternalClearPlayQueue(Intent intent) {
        assertServiceThread();
        clearPlayQueue(true, true);
    }

    /**
     * Reads the requested type, an optional required current type and a device id, then switches
     * the player only if the condition holds.
     */
    private void onHandleIntentSetRemoteMediaPlayerType(Intent intent) {
        assertServiceThread();
        RemoteMediaPlayerType type = (RemoteMediaPlayerType) intent.getSerializableExtra("remote_media_player_type");
        RemoteMediaPlayerType conditionalType = (RemoteMediaPlayerType) intent.getSerializableExtra("remote_media_player_conditional_type");
        String deviceId = intent.getStringExtra("remote_media_player_device_id");
        // only switch when no condition is given or the current type matches it
        if (conditionalType != null && conditionalType != mRemoteMediaPlayerType) return;
        setRemoteMediaPlayerType(type, deviceId);
    }

	@Override
	public void onDestroy() {
        assertUiThread();
		sIsRunning = false;
		cancelPlayerNotification();
		// The guard matters because releasing a wake lock that is not held throws;
		// WakelockCountdownTimer may already have released it.
		if(mWakeLock.isHeld()) mWakeLock.release();
		SDIApplication.getApplicationModel().unregisterListener(this);
		mBroadcastHandler.stopHandling();
		// Tasks already queued, such as a final queue save, still run; the executor rejects
		// anything submitted after this.
		mBackgroundExecutor.shutdown();
		// true also removes the remote control client from the media router; the shutdown paths in
		// clearPlayQueue and onLostAudioFocus leave it there.
		unregisterMediaButtonsAndRemoteControlClient(true);
		mPlayProgressTicker.stop();
        // true is passed only here; setRemoteMediaPlayerType releases the old player with false.
        mRemoteMediaPlayer.releaseAsync(true);
		cancelQueueReload();
		getPlayerServiceStateWriter().setPlayerState(SDIPlayerServiceUtil.PlayerState.NO_TRACK);
		super.onDestroy();
	}

    /**
     * Returns the player's position in milliseconds; the rest of this class treats -1 as unknown.
     */
    protected int getCurrentTrackPlaybackPosition() {
        assertServiceThread();
        return mRemoteMediaPlayer.getCurrentMediaPlayerPosition();
    }

	/**
	 * Converts a percentage into milliseconds and seeks. It returns false when the duration is
	 * unknown (-1) or the seek fails, and publishes the new position only on success.
	 */
	private boolean setCurrentTrackPlaybackPositionPercent(float percent) {
        assertServiceThread();
        int currentMediaPlayerDuration = mRemoteMediaPlayer.getCurrentMediaPlayerDuration();
        if (currentMediaPlayerDuration == -1) return false;
		JSALogUtil.logTimeCurrentMethod(currentMediaPlayerDuration);
		// Rounds before the integer division. For example, a 200000 ms duration at 25 percent
		// gives 5000000, which divided by 100 is 50000 ms.
		int position = Math.round((currentMediaPlayerDuration * percent)) / 100;
		if (!seekTo(position)) return false;
        updateCurrentTrackPlaybackPositionOnWriter();
		JSALogUtil.currentMethod("seek complete");
		return true;
	}

	/**
	 * Returns null for an empty queue or position -1; while shuffling it asks the shuffle queue
	 * for the raw item at its current shuffle index.
	 */
	protected SDIPlayableItem getCurrentTrackItem() {
        assertServiceThread();
		if(mPlayQueue.size() == 0) return null;
		if(mQueuePosition == -1) return null;
		if(mShuffling)
		{
			return mShuffleQueue.getCurrentRawItem(mPlayQueue);
		}
		return mPlayQueue.get(mQueuePosition);
	}

    /**
     * Offsets are counted in the active order, shuffle or raw. With the current index 3 in a queue
     * of 5, offset 1 gives index 4, and offset 2 throws because 5 is outside the queue.
     */
    private SDIPlayableItem getTrackItemOffsetFromCurrent(int offset) {
        assertServiceThread();
        int currentIndex = mShuffling ? mShuffleQueue.getCurrentShuffleIndex() : mQueuePosition;
        int offsetTarget = currentIndex + offset;
        if (offsetTarget < 0 || offsetTarget >= mPlayQueue.size()) throw new IllegalArgumentException("invalid offset: " + offset + " " + currentIndex + " " + mShuffling + " " + mPlayQueue.size());
        return mShuffling ? mShuffleQueue.getRawItem(offsetTarget, mPlayQueue) : mPlayQueue.get(offsetTarget);
    }

    /**
     * Finds the next playable neighbour for display. When cycling and nothing else is playable, it
     * falls back to the current index, so the writer shows the current item as next.
     */
    private SDIPlayableItem getNextPlayableTrack(boolean cycleQueue) {
        assertServiceThread();
        if (mPlayQueue.size() == 0) return null;
        int rawIndex = mShuffling ? mShuffleQueue.getCurrentShuffleIndex() : mQueuePosition;
        Integer rawIndexNext = getNextPlayableTrackIndex(cycleQueue);
        rawIndex = rawIndexNext != null || !cycleQueue ? rawIndexNext : rawIndex;
        return mShuffling ? mShuffleQueue.getRawItem(rawIndex, mPlayQueue) : mPlayQueue.get(rawIndex);
    }

    /**
     * Uses the repeat mode to decide whether the offset may wrap.
     */
    private SDIPlayableItem getNextTrack(int offset) {
        return getNextTrack(offset, isCycleQueueOnPlayback());
    }

	/**
	 * offset must be at least 1. With cycling the target wraps: current 4 in a queue of 5 with
	 * offset 2 gives 6 % 5 = 1. Without cycling, 6 is outside the queue and throws.
	 */
	private SDIPlayableItem getNextTrack(int offset, boolean cycleQueue) {
        assertServiceThread();
        if (mPlayQueue.size() == 0) throw new IllegalArgumentException("invalid play queue size: " + mPlayQueue.size());
		if(offset <= 0) throw new IllegalArgumentException("invalid count: " + offset);
        int currentIndex = mShuffling ? mShuffleQueue.getCurrentShuffleIndex() : mQueuePosition;
        int offsetTarget = currentIndex + offset;
        if (cycleQueue) offsetTarget %= mPlayQueue.size();
        if (offsetTarget >= mPlayQueue.size()) throw new IllegalArgumentException("invalid count: " + offset + " " + currentIndex + " " + mShuffling + " " + mPlayQueue.size());
        return mShuffling ? mShuffleQueue.getRawItem(offsetTarget, mPlayQueue) : mPlayQueue.get(offsetTarget);
    }

    /**
     * Mirror of getNextPlayableTrack in the backwards direction, again falling back to the current
     * index when cycling finds nothing else.
     */
    private SDIPlayableItem getPreviousTrack(boolean cycleQueue) {
        assertServiceThread();
        if (mPlayQueue.size() == 0) return null;
        int rawIndex = mShuffling ? mShuffleQueue.getCurrentShuffleIndex() : mQueuePosition;
        Integer rawIndexPrevious = getPreviousPlayableTrackIndex(cycleQueue);
        rawIndex = rawIndexPrevious != null || !cycleQueue ? rawIndexPrevious : rawIndex;
        return mShuffling ? mShuffleQueue.getRawItem(rawIndex, mPlayQueue) : mPlayQueue.get(rawIndex);
    }
	
	private boolean isPlayingOrPreparingToPlay() {
        assertServiceThread();
        return mRemoteMediaPlayer.getCurrentMediaPlayerState().isPlayingOrPreparingToPlay();
	}

	private boolean isPreparingToPlay() {
        assertServiceThread();
        return mRemoteMediaPlayer.getCurrentMediaPlayerState().isPreparingToPlay();
	}
	
	/**
	 * Moves to the next playable track. If the player already prepared that item as its next one,
	 * the prepared player is swapped in (gapless); otherwise the new current track is prepared
	 * from the start. The second flag chooses play or pause, the third is passed on to startPlayer
	 * or the prepare step.
	 */
	protected void goNextTrack(boolean cycleQueue, boolean handleNoPlayableTracks, boolean useMockContent) {
        assertServiceThread();
		if(mPlayQueue.size() == 0) return;
		Integer nextPosition = getNextPlayableTrackIndex(cycleQueue);
		// null covers both the end of the queue without cycling and a queue with no other playable
		// item; the position is then left alone.
		if(nextPosition == null) return;
		if(mShuffling) setShuffleIndex(nextPosition);
		else setQueuePosition(nextPosition);
        // Only the swapped-in player knows its buffer, duration and position, so the writer is
        // refreshed from it right after the jump.
        if (jumpToNextMediaPlayerForCurrentItem()) {
            if (handleNoPlayableTracks) {
                startPlayer(useMockContent);
            } else {
                pausePlayer();
            }
            // After a jump the old next slot is used up, so the item after the new current one is
            // prepared to keep gapless playback going.
            prepareNextPlayableItemNoException();
            updateCurrentTrackBufferPercentOnWriter(mRemoteMediaPlayer.getCurrentMediaPlayerBufferPercent());
            updateCurrentTrackDurationOnWriter(mRemoteMediaPlayer.getCurrentMediaPlayerDuration());
            updateCurrentTrackPlaybackPositionOnWriter(mRemoteMediaPlayer.getCurrentMediaPlayerPosition());
        } else {
            // Covers players that cannot jump and cases where the pre-prepared item is not the new
            // current one.
            prepareCurrentAndNextPlayableTrack(handleNoPlayableTracks, 0, useMockContent);
        }
	}

    /**
     * Scans forward for the first item that isPlayable judges playable, using one snapshot of
     * network, Wi-Fi and storage state for the whole scan. The current item itself is never
     * tested. For example, with 4 items, current 2 and cycling, it tests 3, 0 and 1, then stops on
     * returning to 2 and gives null.
     */
    private Integer getNextPlayableTrackIndex(boolean cycleQueue) {
        int rawIndex = mShuffling ? mShuffleQueue.getCurrentShuffleIndex() : mQueuePosition;
        // At the last item without cycling there is nowhere to go, so null comes back before
        // anything is checked.
        if(rawIndex == mPlayQueue.size() - 1 && !cycleQueue) return null;
        rawIndex = (rawIndex + 1) % mPlayQueue.size();
        boolean isConnected = SDIApplication.getDeviceState().isNetworkConnected();
        boolean isWifi = SDIApplication.getDeviceState().isWifiConnected();
        SDIStorageFolderStatePortal storageFolderStatePortal = getStorageFolderStatePortal();
        boolean checkedFirst = false;
        while(true) {
            if(checkedFirst) break;
            SDIPlayableItem nextItem = mPlayQueue.get(rawIndex);
            if(nextItem.isPlayable(isConnected, isWifi, storageFolderStatePortal, true)) return rawIndex;
            if(cycleQueue) {
                rawIndex = (rawIndex + 1);
                rawIndex = rawIndex % mPlayQueue.size();
                if(rawIndex == (mShuffling ? mShuffleQueue.getCurrentShuffleIndex() : mQueuePosition)) checkedFirst = true;
                continue;
            }
            rawIndex = rawIndex + 1;
            // Without cycling the scan stops at the end of the queue rather than wrapping.
            if(rawIndex == mPlayQueue.size()) break;
        }
        return null;
    }

    /**
     * Jumps only when the player supports it and its next item equals the current queue item.
     * Callers must have moved the queue position first; a null item on either side throws
     * IllegalStateException.
     */
    private boolean jumpToNextMediaPlayerForCurrentItem() {
        if (!mRemoteMediaPlayer.canJumpToNextMediaPlayer()) return false;
        SDIPlayableItem currentQueueItem = getCurrentTrackItem();
        if (currentQueueItem == null) throw new IllegalStateException("current queue item cannot be null");
        SDIPlayableItem nextQueueItem = mRemoteMediaPlayer.getNextMediaPlayerItem();
        if (nextQueueItem == null) throw new IllegalStateException("next manager item cannot be null");
        if (!currentQueueItem.equals(nextQueueItem)) return false;
        return mRemoteMediaPlayer.jumpToNextMediaPlayer();
    }

    private void goNextTrack(int offset) {
        goNextTrack(offset, isCycleQueueOnPlayback());
    }

    /**
     * Moves the index only and does not prepare anything. setQueuePosition or setShuffleIndex then
     * publish the move, and callers start preparation themselves.
     */
    private void goNextTrack(int offset, boolean cycleQueue) {
        assertServiceThread();
        if (mPlayQueue.size() == 0) throw new IllegalArgumentException("invalid play queue size: " + mPlayQueue.size());
        if(offset <= 0) throw new IllegalArgumentException("invalid count: " + offset);
        int currentIndex = mShuffling ? mShuffleQueue.getCurrentShuffleIndex() : mQueuePosition;
        int offsetTarget = currentIndex + offset;
        if (cycleQueue) offsetTarget %= mPlayQueue.size();
        if (offsetTarget >= mPlayQueue.size()) throw new IllegalArgumentException("invalid count: " + offset + " " + currentIndex + " " + mShuffling + " " + mPlayQueue.size());
        if (mShuffling) setShuffleIndex(offsetTarget);
        else setQueuePosition(offsetTarget);
    }

    protected int findNextPlayableItem() {
        return findNextPlayableItem(isCycleQueueOnPlayback());
    }

    /**
     * Returns a step count (1 to size) from the current item to the next playable one, or -1.
     * Without cycling the scan stops when it wraps to index 0: with 5 items and current 3, it
     * tests 4, then gives -1. With cycling, the last step reaches the current item itself, so a
     * one-item queue under repeat-all gives 1.
     */
    protected int findNextPlayableItem(boolean cycleQueue) {
        assertServiceThread();
        if (mPlayQueue.size() == 0) return -1;
        int initialRawIndex = mShuffling ? mShuffleQueue.getCurrentShuffleIndex() : mQueuePosition;
        boolean isConnected = SDIApplication.getDeviceState().isNetworkConnected();
        boolean isWifi = SDIApplication.getDeviceState().isWifiConnected();
        SDIStorageFolderStatePortal storageFolderStatePortal = getStorageFolderStatePortal();
        for (int i = 1; i <= mPlayQueue.size(); i++) {
            int rawIndex = (initialRawIndex + i) % mPlayQueue.size();
            if (!cycleQueue && rawIndex == 0) return -1;
            // Can be negative after wrapping; getTrackItemOffsetFromCurrent adds the current index
            // back, which lands on the wrapped raw index.
            int offset = rawIndex - initialRawIndex;
            SDIPlayableItem item = getTrackItemOffsetFromCurrent(offset);
            if (item == null) throw new IllegalStateException("queue item null: " + offset);
            if (item.isPlayable(isConnected, isWifi, storageFolderStatePortal, true)) return i;
        }
        return -1;
    }

    private SDIPlayableItem getNextPlayableItem() {
        return getNextPlayableItem(isCycleQueueOnPlayback());
    }

    /**
     * Turns the step count from findNextPlayableItem back into an item using the same modulo, or
     * returns null when none is playable.
     */
    protected SDIPlayableItem getNextPlayableItem(boolean cycleQueue) {
        assertServiceThread();
        int offset = findNextPlayableItem(cycleQueue);
        if (offset == -1) return null;
        int initialRawIndex = mShuffling ? mShuffleQueue.getCurrentShuffleIndex() : mQueuePosition;
        int rawIndex = (initialRawIndex + offset) % mPlayQueue.size();
        return mShuffling ? mShuffleQueue.getRawItem(rawIndex, mPlayQueue) : mPlayQueue.get(rawIndex);
    }

    /**
     * Moves to the previous playable track and prepares it from the start without go-next. Without
     * cycling, nothing happens at the first item.
     */
    protected void goPreviousTrack(boolean cycleQueue, boolean handleNoPlayableTracks) {
        assertServiceThread();
        if (mPlayQueue.size() == 0) return;
        Integer previousPosition = getPreviousPlayableTrackIndex(cycleQueue);
        if (previousPosition == null) return;
        if (mShuffling) setShuffleIndex(previousPosition);
        else setQueuePosition(previousPosition);
        prepareCurrentAndNextPlayableTrack(handleNoPlayableTracks, 0, false);
    }

    /**
     * Mirror of getNextPlayableTrackIndex, with JSAMathUtil.mod keeping the index in range: with
     * current 0 in a queue of 4 and cycling, the first candidate is 3.
     */
    private Integer getPreviousPlayableTrackIndex(boolean cycleQueue) {
        int rawIndex = mShuffling ? mShuffleQueue.getCurrentShuffleIndex() : mQueuePosition;
        if (rawIndex == 0 && !cycleQueue) return null;
        rawIndex = JSAMathUtil.mod(rawIndex - 1, mPlayQueue.size());
        boolean isConnected = SDIApplication.getDeviceState().isNetworkConnected();
        boolean isWifi = SDIApplication.getDeviceState().isWifiConnected();
        SDIStorageFolderStatePortal storageFolderStatePortal = getStorageFolderStatePortal();
        boolean checkedFirst = false;
        while (true) {
            if (checkedFirst) break;
            SDIPlayableItem previousItem = mPlayQueue.get(rawIndex);
            if (previousItem.isPlayable(isConnected, isWifi, storageFolderStatePortal, true)) return rawIndex;
            if (cycleQueue) {
                rawIndex--;
                rawIndex = JSAMathUtil.mod(rawIndex, mPlayQueue.size());
                if (rawIndex == (mShuffling ? mShuffleQueue.getCurrentShuffleIndex() : mQueuePosition)) checkedFirst = true;
                continue;
            }
            rawIndex--;
            if (rawIndex < 0) break;
        }
        return null;
    }

	/**
	 * Chooses between going back and restarting based on how far into the track the player is.
	 */
	private void goPreviousTrackOrRestartTrack(boolean cycleQueue, boolean handleNoPlayableTracks) {
        assertServiceThread();
		// An unknown position of -1 is also below the cutoff, so a player without a position
		// always goes to the previous track.
		if(mRemoteMediaPlayer.getCurrentMediaPlayerPosition() < PREVIOUS_BUTTON_TIME_CUTOFF) {
			goPreviousTrack(cycleQueue, handleNoPlayableTracks);
            return;
        }
        restartPlayer(false);
	}

    protected SDIPlayerServiceUtil.StateWriter getPlayerServiceStateWriter() {
        assertServiceOrUiThread();
        return mPlayerServiceStateWriter;
    }

    /**
     * Sets the shuffle index, then copies the shuffle queue's raw index into mQueuePosition so
     * code that reads the raw position keeps working while shuffling; then it publishes like
     * setQueuePosition.
     */
    protected void setShuffleIndex(int pShuffleIndex) {
        assertServiceThread();
        mShuffleQueue.setCurrentShuffleIndex(pShuffleIndex);
        mQueuePosition = mShuffleQueue.getCurrentRawIndex();
        updatePlayQueuePositionOnWriter();
        updateCurrentPreviousNextTrackOnWriter();
        updatePlayerNotification();
        updateRemoteControlState();
    }

    private void decrementQueuePosition() {
        assertServiceThread();
        setQueuePosition(mQueuePosition - 1);
    }

    private void incrementQueuePosition() {
        assertServiceThread();
        setQueuePosition(mQueuePosition + 1);
    }

    /**
     * No range check: -1 is how an empty queue is marked. Each call also rebuilds the notification
     * and remote control state, so avoid calling it in tight loops.
     */
    protected void setQueuePosition(int pQueuePosition) {
        assertServiceThread();
        mQueuePosition = pQueuePosition;
        updatePlayQueuePositionOnWriter();
        updateCurrentPreviousNextTrackOnWriter();
        updatePlayerNotification();
        updateRemoteControlState();
    }

    // ----------------------------------------------------
    // region Control - Update State
    // ----------------------------------------------------

    private void updatePlayerStateOnWriter() {
        assertServiceThread();
        SDIPlayerServiceUtil.StateWriter lPublicRuntimeState = getPlayerServiceStateWriter();
        SDIRemoteMediaPlayer.State       lCurrentState       = mRemoteMediaPlayer.getCurrentMediaPlayerState();
        lPublicRuntimeState.setPlayerState(SDIPlayerServiceUtil.PlayerState.fromRemoteMediaPlayerState(lCurrentState));
        mApproxRemoteMediaPlayerCurrentTrackPlayerState = lCurrentState;
    }

    private void updateShuffleModeOnWriter() {
        assertServiceThread();
        SDIPlayerServiceUtil.StateWriter lPlayerServiceRuntimeStateWriter = getPlayerServiceStateWriter();
        lPlayerServiceRuntimeStateWriter.setIsShuffling(mShuffling);
    }

    private void updateRepeatModeOnWriter() {
        assertServiceThread();
        SDIPlayerServiceUtil.StateWriter lPlayerServiceRuntimeStateWriter = getPlayerServiceStateWriter();
        lPlayerServiceRuntimeStateWriter.setRepeatMode(mRepeatMode);
    }

    private void updateCurrentPreviousNextTrackOnWriter() {
        assertServiceThread();
        SDIPlayerServiceUtil.StateWriter lPlayerServiceRuntimeStateWriter = getPlayerServiceStateWriter();
        // Neighbours are looked up with cycling on whatever the repeat mode, so the UI's previous
        // and next wrap around even when repeat is off.
        lPlayerServiceRuntimeStateWriter.setPreviousTrackItem(getPreviousTrack(true));
        lPlayerServiceRuntimeStateWriter.setCurrentTrackItem(getCurrentTrackItem());
        lPlayerServiceRuntimeStateWriter.setNextTrackItem(getNextPlayableTrack(true));
    }

    private void updateCurrentTrackPlaybackPositionOnWriter() {
        assertServiceThread();
        int lCurrentMediaPlayerPosition = mRemoteMediaPlayer.getCurrentMediaPlayerPosition();
        updateCurrentTrackPlaybackPositionOnWriter(lCurrentMediaPlayerPosition);
    }

    private void updateCurrentTrackPlaybackPositionOnWriter(int pCurrentPlaybackPosition) {
        assertServiceThread();
        SDIPlayerServiceUtil.StateWriter lPlayerServiceRuntimeStateWriter = getPlayerServiceStateWriter();
        lPlayerServiceRuntimeStateWriter.setCurrentPlayPosition(pCurrentPlaybackPosition);

        // remember the last known position, -1 means unknown
        if (pCurrentPlaybackPosition != -1) {
            mApproxRemoteMediaPlayerCurrentTrackPlaybackPosition = pCurrentPlaybackPosition;
        }
    }

    private void updateCurrentTrackBufferPercentOnWriter(int pCurrentTrackBufferPercent) {
        assertServiceThread();
        SDIPlayerServiceUtil.StateWriter lPlayerServiceRuntimeStateWriter = getPlayerServiceStateWriter();
        lPlayerServiceRuntimeStateWriter.setCurrentTrackBufferPercent(pCurrentTrackBufferPercent);
    }

    private void updateCurrentTrackDurationOnWriter() {
        assertServiceThread();
        int lCurrentMediaPlayerDuration = mRemoteMediaPlayer.getCurrentMediaPlayerDuration();
        updateCurrentTrackDurationOnWriter(lCurrentMediaPlayerDuration);
    }

    private void updateCurrentTrackDurationOnWriter(int pTrackDuration) {
        assertServiceThread();
        SDIPlayerServiceUtil.StateWriter lPlayerServiceRuntimeStateWriter = getPlayerServiceStateWriter();
        lPlayerServiceRuntimeStateWriter.setCurrentTrackDuration(pTrackDuration);
    }

    private void updatePlayQueuePositionOnWriter() {
        assertServiceThread();
        SDIPlayerServiceUtil.StateWriter lPlayerServiceRuntimeStateWriter = getPlayerServiceStateWriter();
        // An empty queue publishes -1 whatever mQueuePosition holds.
        int iQueuePosition = (mPlayQueue.size() == 0) ? -1 : mQueuePosition;
        lPlayerServiceRuntimeStateWriter.setCurrentPlayQueuePosition(iQueuePosition);
    }

    private void updatePlayQueueCountOnWriter() {
        assertServiceThread();
        SDIPlayerServiceUtil.StateWriter lPlayerServiceRuntimeStateWriter = getPlayerServiceStateWriter();
        lPlayerServiceRuntimeStateWriter.setCurrentPlayQueueCount(mPlayQueue.size());
    }

    private void notifyPlayQueueChangeOnWriter() {
        assertServiceThread();
        SDIPlayerServiceUtil.StateWriter lPlayerServiceRuntimeStateWriter = getPlayerServiceStateWriter();
        lPlayerServiceRuntimeStateWriter.notifyCurrentPlayQueueChange();
    }

    /**
     * May run on the UI thread from the constructor as well as on the service thread after a
     * player swap.
     */
    private void updateSeekSupportedOnWriter() {
        assertServiceOrUiThread();
        SDIPlayerServiceUtil.StateWriter lPlayerServiceRuntimeStateWriter = getPlayerServiceStateWriter();
        final boolean lSeekSupported = (mRemoteMediaPlayer.isSeekSupported());
        lPlayerServiceRuntimeStateWriter.setPlayerSeekSupported(lSeekSupported);
    }

    // endregion

    // region Runnable Hierarchy - Playback
    // ----------------------------------------------------

    protected void pausePlayer() {
        assertServiceThread();
        mRemoteMediaPlayer.pauseCurrentMediaPlayer();
    }

    /**
     * IDLE and ERROR cannot simply start, so the current track is prepared again to play, with the
     * flag used as goNextOnError. Any other state publishes the prepared item's format and starts,
     * which can fail when audio focus is refused.
     */
    protected void startPlayer(final boolean pLoadTrackIfPlayerIdle) {
        assertServiceThread();
        final SDIRemoteMediaPlayer.State lCurrentState = mRemoteMediaPlayer.getCurrentMediaPlayerState();
        if (lCurrentState.equals(SDIRemoteMediaPlayer.State.IDLE)) {
            // the player is idle. this should never happen. we should never be started from scratch
            JSALogUtil.wtf("player requested to start in unusual state: "+lCurrentState);
            playCurrentTrack(pLoadTrackIfPlayerIdle);
            return;
        } else if (lCurrentState.equals(SDIRemoteMediaPlayer.State.ERROR)) {
            // the player is in error state
            playCurrentTrack(pLoadTrackIfPlayerIdle);
            return;
        } else {
            // the player is in group of states that can just be started
            final SDIPlayerServiceUtil.OnPreparedData lOnPreparedData = mRemoteMediaPlayer.getCurrentMediaPlayerItemData();
            // updatePlayerFormat throws IllegalArgumentException on null data, so this path
            // expects the player to hold data for its current item.
            updatePlayerFormat(lOnPreparedData);

            if (!startMediaPlayerPlaying()) {
                JSALogUtil.wtf("failure in player request to start: "+lCurrentState);
            }
        }
    }

    /**
     * States that cannot seek are handed to startPlayer. Otherwise the player seeks to 0 and
     * starts; if the seek is refused because the duration is unknown, it starts from where it is.
     */
    private void restartPlayer(final boolean pLoadTrackIfPlayerIdle) {
        assertServiceThread();
        final SDIRemoteMediaPlayer.State lCurrentState = mRemoteMediaPlayer.getCurrentMediaPlayerState();
        if (lCurrentState.isIdle() || lCurrentState.isPreparing() || lCurrentState.isError()) {
            JSALogUtil.wtf("player requested to restart in unusual state: "+lCurrentState);
            startPlayer(pLoadTrackIfPlayerIdle);

        } else {
            // the player is in a state where we can just seek to the beginning and then start
            final boolean lCanSeekTo0 = seekTo(0);
            if (lCanSeekTo0) {
                startMediaPlayerPlaying();
            } else {
                final boolean lCanStartPlayer = startMediaPlayerPlaying();
                if (!lCanStartPlayer) {
                    JSALogUtil.wtf("could not restart player");
                }
            }
        }
    }

    /**
     * Order matters: audio focus first, then volume, then the start, and the media buttons are
     * registered only after a successful start. Only NO_FOCUS_NO_DUCK blocks the start;
     * NO_FOCUS_CAN_DUCK plays at DUCK_VOLUME.
     */
    private boolean startMediaPlayerPlaying() {
        assertServiceThread();
        // must get audio focus
        final AudioFocus lAudioFocusAfterRequest = tryToGetAudioFocus();
        final boolean lCanNotDuckOrPlayWithoutFocus = (lAudioFocusAfterRequest == AudioFocus.NO_FOCUS_NO_DUCK);
        if (lCanNotDuckOrPlayWithoutFocus) {
            return false;
        }

        // set initial volume level
        updateMediaPlayerVolume();

        // hand off to media player to actually start
        final boolean lMediaPlayerDidStart = mRemoteMediaPlayer.startCurrentMediaPlayer();
        if (!lMediaPlayerDidStart) {
            return false;
        }

        // Registered only after a successful start, so a failed start leaves the media buttons as
        // they were.
        registerMediaButtonsAndRemoteControlClient();
        final SDIPlayableItem lCurrentPlayableOnWriter = getCurrentTrackItem();
        final int             lDuration                = mRemoteMediaPlayer.getCurrentMediaPlayerDuration();

        // notify the runtime config that a track is playing
        if (lCurrentPlayableOnWriter != null) {
            // The duration may still be -1 here if the player does not know it yet.
            SDIApplication.getRuntimeConfig().onPlayTrack(lCurrentPlayableOnWriter, lDuration);
        }

        return true;
    }

    /**
     * Full volume unless the player needs audio focus and focus is held only with ducking allowed;
     * players that do not need focus always play at 1.0.
     */
    private void updateMediaPlayerVolume() {
        assertServiceThread();
        float lNewVolume = 1.0f;

        // if we can only duck, and the player requires audio focus: play at half volume
        final boolean lPlayerRequiresAudioFocus = mRemoteMediaPlayer.isAudioFocusRequired();
        final boolean lCanOnlyDuckWithoutFocus  = (mAudioFocus == AudioFocus.NO_FOCUS_CAN_DUCK);
        if (lPlayerRequiresAudioFocus && lCanOnlyDuckWithoutFocus) {
            lNewVolume = DUCK_VOLUME;
        }

        mRemoteMediaPlayer.setMediaPlayerVolume(lNewVolume);
    }

    private void setShuffle(boolean pIsShuffling) {
        assertServiceThread();

        if (pIsShuffling) {
            startShuffle();
        } else {
            stopShuffle();
        }
    }

    private void toggleShuffle() {
        assertServiceThread();

        if (mShuffling) {
            stopShuffle();
        } else {
            startShuffle();
        }
    }

    /**
     * Seeds the shuffle queue with the current raw queue and position, then publishes the mode and
     * new neighbours. A second call while shuffling does nothing.
     */
    private void startShuffle() {
        assertServiceThread();

        if (mShuffling) {
            return;
        }

        mShuffling = true;
        mShuffleQueue.setItems(mPlayQueue, mQueuePosition);

        // notify clients
        updateShuffleModeOnWriter();
        updateCurrentPreviousNextTrackOnWriter();
    }

    /**
     * Leaves mQueuePosition as setShuffleIndex last set it, so the current track stays the same
     * when leaving shuffle.
     */
    private void stopShuffle() {
        assertServiceThread();

        if (!mShuffling) {
            return;
        }

        mShuffling = false;
        mShuffleQueue.clear();

        // notify clients
        updateShuffleModeOnWriter();
        updateCurrentPreviousNextTrackOnWriter();
    }

    /**
     * Swaps players while keeping the listening position. It captures position and play state from
     * the old player (or the last known position if that player is unusable), builds the new
     * player, and only then releases the old one. The new type is saved, and the current and next
     * tracks are prepared on the new player. pDumpTitle is not read in this method.
     */
    private void setRemoteMediaPlayerType(RemoteMediaPlayerType pType, String pDumpTitle) {
        assertServiceThread();

        // if the type does not change, do nothing
        if (pType == mRemoteMediaPlayerType) {
            return;
        }

        // get interesting info from the old player if we can.
        // if we can't, just save the old position and reuse that.
        int lCurrentPosition;

        SDIRemoteMediaPlayer.State lCurrentState = mRemoteMediaPlayer.getCurrentMediaPlayerState();
        boolean lContinuePlaying;

        // can we ask for the position of the old player? if the old player is unusable, we cant
        boolean lCanGetPositionFromOldPlayer = !(lCurrentState.isError() || lCurrentState.isIdle());

        if (lCanGetPositionFromOldPlayer) {
            // we can try to get the current position
            lCurrentPosition = mRemoteMediaPlayer.getCurrentMediaPlayerPosition();
            // Resumes after the swap only if the old player was playing or about to play.
            lContinuePlaying = lCurrentState.isPlayingOrPreparingToPlay();

        } else {
            // use the most recently saved remote media player position
            lCurrentPosition = mApproxRemoteMediaPlayerCurrentTrackPlaybackPosition;
            // An idle or failed old player gives no reliable play state, so the swap never starts
            // playback on its own in that case.
            lContinuePlaying = false;
        }

        JSALogUtil.currentMethod("current state: "+lCurrentState+", valid: "+lCanGetPositionFromOldPlayer+", position: "+ lCurrentPosition +", play: "+lContinuePlaying);

        // build the new player - this might fail
        SDIRemoteMediaPlayer<SDIPlayableItem, SDIPlayerServiceUtil.OnPreparedData> lNewPlayer;

        try {
            lNewPlayer = buildRemoteMediaPlayerFromType(pType);

            // if the new player is already playing, don't start it again
            if (lNewPlayer != null && lNewPlayer.getCurrentMediaPlayerState() == SDIRemoteMediaPlayer.State.PLAYING) {
                lContinuePlaying = false;
            }

            if (lNewPlayer == null) {
                // A null result goes through the same IOException path as a build failure, so the
                // old player stays installed.
                throw new IOException("no remote media player for type: "+pType);
            }
        } catch (IOException e) {
            JSALogUtil.e("error building remote media player from type: "+pType, e);
            return;
        }

        // release the old player
        mRemoteMediaPlayer.releaseAsync(false);

        mRemoteMediaPlayer = lNewPlayer;
        mRemoteMediaPlayerType = pType;
        // Saved on every successful swap, so the next onCreateDeferred restores this type.
        saveRestoreRemoteMediaPlayerType(mRemoteMediaPlayerType);
        updateSeekSupportedOnWriter();

        // ask the new player to prepare the current track
        prepareCurrentAndNextPlayableTrack(lContinuePlaying, lCurrentPosition, false);
    }

    /**
     * Creates a new player for every call, always with this service as listener; DEFAULT asks the
     * runtime config, as the constructor does.
     */
    private SDIRemoteMediaPlayer<SDIPlayableItem, SDIPlayerServiceUtil.OnPreparedData> buildRemoteMediaPlayerFromType(RemoteMediaPlayerType pType) throws IOException {
        JSALogUtil.i("Player Type: " + (pType != null ? pType.name() : "null"));

        switch (pType) {
            case DEFAULT:
                return mRuntimeConfig.newDefaultMediaPlayer(getApplicationContext(), this);
            case CHROMECAST:
                return new SDIChromecastMediaPlayer<SDIPlayableItem, SDIPlayerServiceUtil.OnPreparedData>(getApplicationContext(), this);
            case CASKEID:
                return new SDICaskeidMediaPlayer<SDIPlayableItem, SDIPlayerServiceUtil.OnPreparedData>(getApplicationContext(), this);
            default:
                return null;
        }
    }

    /**
     * apply writes the preference in the background without blocking the service thread.
     */
    private void saveRestoreRemoteMediaPlayerType(RemoteMediaPlayerType pType) {
        final SharedPreferences.Editor lEditor = mSharedPreferences.edit();

        lEditor.putString("restore_remote_media_player_type", JSAStringUtil.enumToString(pType));

        lEditor.apply();
    }

    /**
     * An absent preference comes back null and DEFAULT is passed as the fallback for the
     * conversion.
     */
    private RemoteMediaPlayerType getRestoreRemoteMediaPlayerType() {
        final String lTypeString = mSharedPreferences.getString("restore_remote_media_player_type", null);

        return JSAStringUtil.stringToEnum(lTypeString, RemoteMediaPlayerType.DEFAULT, RemoteMediaPlayerType.class);
    }

    /**
     * Steps REPEAT_OFF to REPEAT_ALL to REPEAT_ONE and back to REPEAT_OFF.
     */
    private void toggleRepeatMode() {
        assertServiceThread();

        if (mRepeatMode == SDIPlayerServiceUtil.RepeatMode.REPEAT_OFF) {
            setRepeatMode(SDIPlayerServiceUtil.RepeatMode.REPEAT_ALL);
        } else if (mRepeatMode == SDIPlayerServiceUtil.RepeatMode.REPEAT_ALL) {
            setRepeatMode(SDIPlayerServiceUtil.RepeatMode.REPEAT_ONE);
        } else {
            setRepeatMode(SDIPlayerServiceUtil.RepeatMode.REPEAT_OFF);
        }
    }

    protected void setRepeatMode(SDIPlayerServiceUtil.RepeatMode pRepeatMode) {
        setRepeatMode(pRepeatMode, true);
    }

    /**
     * With pNotify false, as in the constructor, only the field and player looping change: no
     * analytics, no writer update, no next-track preparation, and no early return when the mode is
     * unchanged. With pNotify true an unchanged mode returns at once.
     */
    protected void setRepeatMode(SDIPlayerServiceUtil.RepeatMode pRepeatMode, boolean pNotify) {
        assertServiceOrUiThread();
        if (pRepeatMode == null) {
            throw new IllegalArgumentException();
        }
        if (pNotify && pRepeatMode.equals(mRepeatMode)) {
            return;
        }

        mRepeatMode = pRepeatMode;

        if (pNotify) {
            if (mRepeatMode.equals(SDIPlayerServiceUtil.RepeatMode.REPEAT_ONE)) {
                SDIAnalyticsUtil.trackEventPlayerRepeatOneSelected();
            } else if (mRepeatMode.equals(SDIPlayerServiceUtil.RepeatMode.REPEAT_ALL)) {
                SDIAnalyticsUtil.trackEventPlayerRepeatAllSelected();
            }
        }

        if (pNotify) {
            updateRepeatModeOnWriter();
        }
        // Looping on the current player is the whole effect of REPEAT_ONE; queue navigation does
        // not loop one track.
        mRemoteMediaPlayer.setCurrentMediaPlayerLooping(mRepeatMode.equals(SDIPlayerServiceUtil.RepeatMode.REPEAT_ONE));

        if (pNotify) {
            // Cycling changes which item follows the last one, so the player's next item is
            // prepared again under the new mode.
            prepareNextPlayableItemNoException();
        }
    }

    /**
     * Only REPEAT_ALL wraps the queue; REPEAT_ONE relies on player looping and behaves like OFF
     * for navigation.
     */
    private boolean isCycleQueueOnPlayback() {
        return mRepeatMode.equals(SDIPlayerServiceUtil.RepeatMode.REPEAT_ALL);
    }

    // ----------------------------------------------------
    // endregion
    // region Control - Queue
    // ----------------------------------------------------

    protected void removeTracksAtPositions(int[] pPlayQueuePositions) {
        assertServiceThread();
        if (pPlayQueuePositions == null) {
            throw new IllegalArgumentException();
        }
        if (pPlayQueuePositions.length == 0) {
            return;
        }

        // sort them in ascending order so removal works
        Arrays.sort(pPlayQueuePositions);

        // but we need to remove them from the highest indices down
        JSAArrayUtil.reverseInPlace(pPlayQueuePositions);

        // Follows where the current item ends up. With 5 items and current 3, removing [4, 1]
        // leaves it at 2. Removing index 3 itself keeps 3, now the following item; removing the
        // last item 4 gives min(4, 3) = 3.
        int lQueuePosition = mQueuePosition;
        boolean lPlayerWasPlaying = isPlayingOrPreparingToPlay();
        boolean lLastRemovalCausedCurrentTrackRemoval = false;

        // Stops a pending reload so it cannot replace the queue being edited.
        cancelQueueReload();

        for (final int iRemoveTrackPosition : pPlayQueuePositions) {
            // cant remove before 0
            if (iRemoveTrackPosition < 0) {
                continue;
            }
            // cant remove after end
            if (iRemoveTrackPosition >= mPlayQueue.size()) {
                continue;
            }
            // remove the track
            // if we have to remove the current track, flag that here so we can set off playback again in a second
            SDIPlayableItem lTrackRemoved = mPlayQueue.get(iRemoveTrackPosition);
            // Compared with mQueuePosition, the current index before this call started, and the
            // flag stays set once any removal hits it.
            lLastRemovalCausedCurrentTrackRemoval |= (lLastRemovalCausedCurrentTrackRemoval || iRemoveTrackPosition == mQueuePosition);
            mPlayQueue.remove(iRemoveTrackPosition);
            // update the index
            if (iRemoveTrackPosition == lQueuePosition) {
                lQueuePosition = Math.min(lQueuePosition, mPlayQueue.size() - 1);
            }
            if (iRemoveTrackPosition < lQueuePosition) {
                // a track earlier in the queue was removed
                lQueuePosition--;
            }

            if (mShuffling) {
                // The shuffle queue drops the same raw index so both orders stay aligned.
                mShuffleQueue.removeItem(iRemoveTrackPosition);
            }

            removeItemFromRenovationMap(lTrackRemoved);
        }

        // An emptied queue goes through clearPlayQueue, which also releases media buttons and
        // focus and saves; nothing is left to prepare.
        if (mPlayQueue.size() == 0) {
            // if this emptied the queue, just forfeit audio focus (by clearing queue) and get out of here
            final boolean lClearMediaButtonsAndRemoteControlClient = true;
            final boolean lSaveQueue = true;
            clearPlayQueue(lClearMediaButtonsAndRemoteControlClient, lSaveQueue);
            return;
        } else if (mShuffling) {
            // must use the shuffle index, not the raw index
            setShuffleIndex(mShuffleQueue.getCurrentShuffleIndex());
        } else {
            // Publishes the adjusted raw position and new neighbours.
            setQueuePosition(lQueuePosition);
        }

        notifyPlayQueueChangeOnWriter();
        updatePlayQueueCountOnWriter();
        // If the current track went, its successor is prepared to keep playing when playback was
        // active, skipping unplayable tracks; otherwise only the player's next item needs
        // refreshing.
        if (lLastRemovalCausedCurrentTrackRemoval) {
            prepareCurrentAndNextPlayableTrack(lPlayerWasPlaying, 0, true);
        } else {
            prepareNextPlayableItemNoException();
        }

        saveQueueInBackground();

    }

    /**
     * Out-of-range positions are ignored. Without shuffle, the position shifts to keep the same
     * current item: with current 2, moving 5 to 1 makes it 3, moving 0 to 4 makes it 1, and moving
     * 2 itself to 4 makes it 4.
     */
    private void moveTrackAtPosition(int pFromPosition, int pToPosition) {
        assertServiceThread();
        if (!(pFromPosition >= 0 && pFromPosition < mPlayQueue.size() && pToPosition >= 0 && pToPosition < mPlayQueue.size())) {
            return;
        }

        cancelQueueReload();

        final SDIPlayableItem lItemMoved = mPlayQueue.get(pFromPosition);
        mPlayQueue.remove(pFromPosition);
        mPlayQueue.add(pToPosition, lItemMoved);

        if (mShuffling == true) {
            // While shuffling, the shuffle queue applies the move to its own mapping and the
            // method returns at this point.
            mShuffleQueue.moveItem(pFromPosition, pToPosition);
            return;
        } else {
            // not shuffling - adjust the queue position
            if (pFromPosition > mQueuePosition && pToPosition <= mQueuePosition) {
                incrementQueuePosition();
            } else if (pFromPosition < mQueuePosition && pToPosition >= mQueuePosition) {
                decrementQueuePosition();
            } else if (pFromPosition == mQueuePosition) {
                setQueuePosition(pToPosition);
            } else {
                // The current index is unchanged, but it is set again to refresh the neighbours,
                // which the move may have changed.
                setQueuePosition(mQueuePosition);
            }
        }

        notifyPlayQueueChangeOnWriter();
        saveQueueInBackground();
    }

    /**
     * Clearing also resets repeat to OFF and turns shuffle off. The first flag also releases the
     * media buttons, the remote control client and audio focus; the second saves the emptied
     * queue.
     */
    private void clearPlayQueue(boolean pClearMediaButtonsAndRemoteControlClient, boolean pSaveQueue) {
        assertServiceThread();

        cancelQueueReload();

        mPlayQueue.clear();
        mShuffleQueue.clear();
        // Both player slots are cleared before the position becomes -1, so nothing still prepared
        // can be jumped to.
        mRemoteMediaPlayer.clearCurrentMediaPlayerItem();
        mRemoteMediaPlayer.clearNextMediaPlayerItem();

        setQueuePosition(-1);
        setRepeatMode(SDIPlayerServiceUtil.RepeatMode.REPEAT_OFF);
        stopShuffle();

        // update the current media player/playback status on the writer
        updateCurrentTrackDurationOnWriter();
        updateCurrentTrackBufferPercentOnWriter(0);
        updateCurrentTrackPlaybackPositionOnWriter();

        // update the play queue status on the writer
        notifyPlayQueueChangeOnWriter();
        updatePlayQueueCountOnWriter();
        clearRenovationMap();

        // release the media buttons, remote control client and audio focus
        if (pClearMediaButtonsAndRemoteControlClient) {
            // false leaves the remote control client in the media router; only onDestroy removes
            // it from there.
            unregisterMediaButtonsAndRemoteControlClient(false);
        }
        if (pClearMediaButtonsAndRemoteControlClient) {
            giveUpAudioFocus();
        }

        if (pSaveQueue) {
            saveQueueInBackground();
        }
    }

    /**
     * Looks up the track in the database; unknown ids, or tracks without a release or artist, are
     * skipped silently.
     */
    private void addTrack(SQLiteDatabase pDatabase, long pTrackId) {
        assertServiceThread();
        final SDIPlayQueueItem lPlaylist = buildPlayQueueItem(pDatabase, pTrackId);
        if (lPlaylist == null) {
            return;
        }
        addTrack(lPlaylist);
    }

    private void addTrack(SDIPlayableItem pPlayableItem) {
        assertServiceThread();
        addTrack(pPlayableItem, mPlayQueue.size());
    }

    /**
     * Inserts at a raw index from 0 to size inclusive. The first item added to an empty queue
     * becomes current and is prepared without playing. Each call also prepares the next item,
     * registers the media buttons and saves the queue.
     */
    protected void addTrack(SDIPlayableItem pPlayableItem, int pQueuePosition) {
        assertServiceThread();
        if (pPlayableItem == null) {
            throw new IllegalArgumentException("item cannot be null");
        }
        if (pQueuePosition < 0 || pQueuePosition > mPlayQueue.size()) {
            throw new IllegalArgumentException("invalid queue position: " + pQueuePosition + " for queue length: " + mPlayQueue.size());
        }

        cancelQueueReload();

        // add the track
        mPlayQueue.add(pQueuePosition, pPlayableItem);

        notifyPlayQueueChangeOnWriter();
        updatePlayQueueCountOnWriter();
        // -1 means the queue was empty before this add, since a cleared queue always resets the
        // position.
        if (mQueuePosition == -1) {
            setQueuePosition(0);
            // if this is the first track to be added to an empty queue,
            // then we must set it as current, without starting playback
            prepareCurrentAndNextPlayableTrack(false, 0, false);
        }

        // if we are shuffling, then give it a new shuffle position
        if (mShuffling) {
            // A new item also needs a place in the shuffle order, or the two orders would differ
            // in length.
            mShuffleQueue.addItemAt(pQueuePosition);
        }

        // prepare the next track in the queue
        prepareNextPlayableItemNoException();

        // update the renovation map
        addItemToRenovationMap(pPlayableItem);

        // (re)register media button receivers and remote control clients
        registerMediaButtonsAndRemoteControlClient();

        // and re-save
        saveQueueInBackground();
    }


    // =================================
    // == Play Queue
    // =================================

    private void removeTracksFromQueue(long[] lockerTrackIds) {
        // Turns locker track ids into queue positions and reuses removeTracksAtPositions. Each id
        // removes only the first queue item with that id, and ids not in the queue are dropped.
        assertServiceThread();

        if (lockerTrackIds == null) {
            throw new IllegalArgumentException();
        }
        if (lockerTrackIds.length == 0) {
            return;
        }

        Long[] lockerTrackIdObjs = JSAArrayUtil.fromPrimitive(lockerTrackIds);
        // map each locker track id to its queue position, dropping ids not in the queue
        List<Integer> queuePositions = JSAArrayUtil.filter(lockerTrackIdObjs,
                new JSAArrayUtil.MapFunction<Long, Integer>() {

            @Override
            public Integer map(final Long lockerTrackId) {
                int position = JSAArrayUtil.indexOf(mPlayQueue, new JSAArrayUtil
                        .IndexOfFunction<SDIPlayableItem>() {

                    @Override
                    public boolean matches(final SDIPlayableItem queueItem) {
                        return queueItem.getLockerTrackId() == lockerTrackId.longValue();
                    }

                });
                // Returning null for a missing id makes JSAArrayUtil.filter leave it out of the
                // position list.
                if (position != -1) {
                    return position;
                }
                return null;
            }

        });
        int[] queuePositionsPrim = JSAArrayUtil.toPrimitiveInt(queuePositions);

        removeTracksAtPositions(queuePositionsPrim);
    }

    /**
     * Builds a queue item from the database. It returns null when the track, its release or any
     * artist is missing, and uses only the first artist. A track type of 0 gives a server item
     * with streaming and availability fields; any other value gives a local item.
     */
    @Deprecated
    public static SDIPlayQueueItem buildPlayQueueItem(final SQLiteDatabase db,
            final long purchasedTrackId) {
        SDITrack track = SDITrack.getById(db, purchasedTrackId);
        if (track == null) {
            return null;
        }
        SDIRelease release = SDIRelease.getById(db, track.getReleaseId());
        if (release == null) {
            return null;
        }
        List<SDIArtist> artists = SDITrackArtist.getArtistsForTrack(db, purchasedTrackId);
        if (artists == null || artists.size() == 0) {
            return null;
        }

        String shareUrl = SDIShareUtil.getShareUrl(track.getRawShareUrl(), release.getUrl(), track
                .getTrackNumber());

        if (track.getTrackType() == 0) {
            return new SDIServerPlayQueueItem(
                    purchasedTrackId,
                    track.getSdiId(),
                    track.getTitle(),
                    track.getVersion(),
                    track.getTrackMediaType(),
                    track.getCacheState(),
                    release.get_id(),
                    release.getSdiId(),
                    release.getTitle(),
                    artists.get(0).get_id(),
                    artists.get(0).getSdiId(),
                    artists.get(0).getName(),
                    release.getImage(),
                    shareUrl,
                    release.getReleaseDateDate(),
                    release.isAvailable(),
                    track.isStreamable()
            );
        }

        return new SDILocalPlayQueueItem(
                purchasedTrackId,
                track.getSdiId(),
                track.getTitle(),
                track.getTrackMediaType(),
                release.get_id(),
                release.getSdiId(),
                release.getTitle(),
                artists.get(0).get_id(),
                artists.get(0).getName()
        );
    }

    private void setTracks(final List<? extends SDIPlayableItem> tracks) {
        setTracks(tracks, 0);
    }

    /**
     * Replaces the queue, keeping only items where isAudioTrack is true and mapping the requested
     * index into the filtered list. For tracks [A, B(not audio), C, D] with position 2, the queue
     * becomes [A, C, D] with current 1. If the requested item was filtered out, current is 0.
     * Nothing is prepared here.
     */
    private void setTracks(final List<? extends SDIPlayableItem> tracks, int queuePosition) {
        assertServiceThread();

        if (tracks == null) {
            throw new IllegalArgumentException("tracks cannot be null");
        }

        // Checked before the range test, so an empty list clears the queue whatever position was
        // asked for.
        if (tracks.size() == 0) {
            clearPlayQueue(true, true);
            return;
        }

        // The range is checked against the unfiltered list, because queuePosition indexes what the
        // caller sent.
        if (queuePosition < 0 || queuePosition >= tracks.size()) {
            throw new IllegalStateException("queue position outside range: " + queuePosition
                    + " for tracks size: " + tracks.size());
        }

        // validate arguments
        assertListEntriesNonNull(tracks);

        cancelQueueReload();

        List<SDIPlayableItem> queueData = new ArrayList<>(tracks.size());
        int currentQueuePosition = 0;
        for (int i = 0; i < tracks.size(); i++) {
            SDIPlayableItem queueItem = tracks.get(i);
            if (!queueItem.isAudioTrack()) {
                continue;
            }
            queueData.add(queueItem);
            int itemQueuePosition = queueData.size() - 1;
            if (i == queuePosition) {
                currentQueuePosition = itemQueuePosition;
            }
        }

        if (queueData.size() == 0) {
            clearPlayQueue(true, true);
            return;
        }

        // clear existing queue, but do not stop playback yet
        clearPlayQueue(false, false);

        // The old queue was cleared without stopping playback, so media buttons and focus stay
        // held across the swap.
        mPlayQueue.addAll(queueData);
        notifyPlayQueueChangeOnWriter();
        updatePlayQueueCountOnWriter();
        addItemsToRenovationMap(queueData);

        // Set after the items are added so the published neighbours come from the new queue.
        setQueuePosition(currentQueuePosition);

        registerMediaButtonsAndRemoteControlClient();

        saveQueueInBackground();
    }

    /**
     * Ids of -1 are skipped. Each remaining id runs through addTrack, which saves the queue once
     * per id.
     */
    private void addTracksToQueue(final SQLiteDatabase db, final long[] trackIds) {
        assertServiceThread();

        if (trackIds == null) {
            return;
        }
        for (long item : trackIds) {
            if (item == -1) {
                continue;
            }
            addTrack(db, item);
        }
    }

    /**
     * Each item goes through addTrack, so a null item throws IllegalArgumentException partway
     * through the list.
     */
    private void addTracksToQueue(final List<? extends SDIPlayableItem> tracks) {
        assertServiceThread();

        if (tracks == null) {
            return;
        }
        for (SDIPlayableItem item : tracks) {
            addTrack(item);
        }
    }

    /**
     * Resolves ids to items inside one database transaction and drops missing tracks, and also
     * undownloaded ones when streaming is disabled. The position is remapped as in setTracks: ids
     * [10, 11, 12] with position 2 and 11 dropped give current 1.
     */
    private void createQueueWithTracks(final SQLiteDatabase db, final long[] trackIds,
            SDIPlayerServiceUtil.QueueParams params) {
        assertServiceThread();

        if (trackIds == null) {
            throw new IllegalArgumentException("track ids cannot be null");
        }
        if (params == null) {
            throw new IllegalArgumentException("queue parameters cannot be null");
        }

        int queuePosition = params.getQueuePosition();
        // Checked against the id count before any are dropped, since the position refers to the
        // caller's array.
        if (queuePosition < 0 || queuePosition >= trackIds.length) {
            throw new IllegalStateException("queue position outside range: " + queuePosition);
        }

        List<SDIPlayableItem> queueData = new ArrayList<>(trackIds.length);
        int currentQueuePosition = 0;

        db.beginTransaction();
        try {
            for (int i = 0; i < trackIds.length; i++) {
                SDIPlayableItem item = buildPlayQueueItem(db, trackIds[i]);
                if (item == null || (!SDIApplication.getRuntimeConfig().isStreamingEnabled()
                        && !item.isDownloaded())) {
                    continue;
                }
                queueData.add(item);
                // record the position in queue data
                int itemQueuePosition = queueData.size() - 1;
                if (i == queuePosition) {
                    currentQueuePosition = itemQueuePosition;
                }
            }
        } finally {
            db.endTransaction();
        }

        // With nothing left the position becomes -1; setTracks sees the empty list first and
        // clears the queue, so -1 never reaches its range check.
        if (queueData.size() == 0) {
            // nothing to play
            currentQueuePosition = -1;
        }

        // Same parameters with the remapped position in place of the caller's index.
        params = new SDIPlayerServiceUtil.QueueParams(params, currentQueuePosition);

        createQueueWithTracks(queueData, params);
    }

    /**
     * Clears, installs the tracks, optionally shuffles, then prepares the current and next tracks
     * using the params' play flag, start offset and go-next flag.
     */
    private void createQueueWithTracks(final List<? extends SDIPlayableItem> tracks,
            final SDIPlayerServiceUtil.QueueParams params) {
        assertServiceThread();

        // validate arguments
        if (tracks == null) {
            throw new IllegalArgumentException("tracks cannot be null");
        }
        if (params == null) {
            throw new IllegalArgumentException("queue parameters cannot be null");
        }

        assertListEntriesNonNull(tracks);

        cancelQueueReload();

        clearPlayQueue(false, false);
        setTracks(tracks, params.getQueuePosition());

        // Shuffling starts after the tracks are set, so the shuffle queue is seeded with the final
        // queue and current index.
        if (params.isShuffle()) {
            startShuffle();
        }

        prepareCurrentAndNextPlayableTrack(params.isPlay(), params.getTrackPosition(), params
                .isGoNextOnError());

        saveQueueInBackground();
    }


    // == Queue Position

    private void setCurrentTrack(final SDIPlayableItem item) {
        assertServiceThread();

        setCurrentTrack(item, false, false);
    }

    /**
     * Sets the queue position to the position of the specified {@code item}.
     *
     * @param item The item to set queue position based on.
     */
    private void setCurrentTrack(final SDIPlayableItem item, final boolean play,
            final boolean restartIfSame) {
        assertServiceThread();

        if (item == null) {
            return;
        }
        // indexOf uses equals and takes the first match, so with duplicates the earliest copy
        // becomes current.
        int queuePosition = mPlayQueue.indexOf(item);
        if (queuePosition == -1) {
            return;
        }
        setCurrentTrackToItemAtQueuePosition(queuePosition, play, restartIfSame);
    }

    private void setCurrentTrackToItemAtQueuePosition(int queuePosition) {
        assertServiceThread();

        setCurrentTrackToItemAtQueuePosition(queuePosition, false, false);
    }

    /**
     * Uses a raw index; values outside the queue are ignored. Choosing the current index again
     * does not prepare it, it only restarts playback when restartIfSame is set. While shuffling,
     * the raw index is turned into a shuffle index before the position is published.
     */
    private void setCurrentTrackToItemAtQueuePosition(int queuePosition, boolean play, boolean
            restartIfSame) {
        assertServiceThread();

        if (queuePosition < 0 || queuePosition >= mPlayQueue.size()) {
            return;
        }

        // same position: optionally restart the player instead of preparing again
        boolean queuePositionChanged = (queuePosition != mQueuePosition);
        if (!queuePositionChanged) {
            if (restartIfSame) {
                restartPlayer(false);
            }
            return;
        }

        // The shuffle queue works out which shuffle index holds this raw item, and the following
        // lines read it back.
        if (mShuffling) {
            mShuffleQueue.setCurrentRawIndex(queuePosition);
        }

        if (mShuffling) {
            int shufflePosition = mShuffleQueue.getCurrentShuffleIndex();
            setShuffleIndex(shufflePosition);
        }
        else {
            setQueuePosition(queuePosition);
        }

        // The newly chosen track is prepared from the start; a failure shows a toast when playing
        // was requested, but does not skip ahead.
        prepareCurrentAndNextPlayableTrack(play, 0, false);
    }

    /**
     * Prepares then starts the current media player item for playing on successful preparation.
     *
     * @param goNextOnError Whether to move on to the next playable track if preparation fails.
     */
    protected void playCurrentTrack(final boolean goNextOnError) {
        playCurrentTrack(0, goNextOnError);
    }

    /**
     * Always asks to play; the go-next flag decides whether preparation failures walk forward
     * through the queue.
     */
    protected void playCurrentTrack(final int trackPosition, final boolean goNextOnError) {
        prepareCurrentAndNextPlayableTrack(true, trackPosition, goNextOnError);
    }

    private void prepareCurrentAndNextPlayableTrack(boolean play, int trackPosition,
            final boolean goNextOnError) {
        String lastPrepareErrorToastText = getDefaultPlaybackErrorToastText(this, mPlayQueue
                .size());
        int skippedTracks = 0;

        // Each pass tries the current track. When preparation fails and goNextOnError is set, it
        // moves to the next playable item and tries again. The loop ends on success, when
        // goNextOnError is false, when findNextPlayableItem returns -1, or once as many tracks
        // as the queue holds have failed. The toast shows the error from the last failed
        // attempt, and only when playback was requested.
        while (true) {
            try {
                // PREPARED only means the item was handed to the player; a failure during
                // asynchronous preparation comes back later through onError.
                PrepareTrackResultBundle resultBundle = prepareCurrentAndNextPlayableTrack(play,
                        trackPosition, goNextOnError, MAX_ERROR_RETRY_COUNT);

                if (resultBundle.mResult.equals(PrepareTrackResult.PREPARED)) {
                    return;
                }

                lastPrepareErrorToastText = resultBundle.mErrorToastText;
            }
            catch (Exception e) {
                JSALogUtil.e("error preparing current track", e);
                lastPrepareErrorToastText = getDefaultPlaybackErrorToastText(this, mPlayQueue
                        .size());
            }

            if (!goNextOnError) {
                if (play) {
                    showToastMessage(lastPrepareErrorToastText);
                }
                return;
            }

            int nextPosition = findNextPlayableItem();
            // Each failure counts one skip. In a queue of 3 where every track fails, the third
            // failure makes the count 3, which reaches the size, so it stops with a toast instead
            // of looping forever.
            if (nextPosition == -1 || ++skippedTracks >= mPlayQueue.size()) {
                if (play) {
                    showToastMessage(lastPrepareErrorToastText);
                }
                return;
            }

            // Moves by the step count from findNextPlayableItem, which follows the same repeat
            // mode.
            goNextTrack(nextPosition);

            // new current track to prepare from its start
            trackPosition = 0;
        }
    }

    /**
     * Prepares the current track. If it was accepted, the next playable one is prepared too;
     * otherwise the player's next slot is cleared so a stale item cannot be jumped to. Exceptions
     * also clear the next slot before they are rethrown.
     */
    private PrepareTrackResultBundle prepareCurrentAndNextPlayableTrack(boolean play, final int
            trackPosition, final boolean goNextOnError, final int errorRetryCount) throws IOException {
        PrepareTrackResultBundle currentTrackResultBundle;
        boolean prepared;
        try {
            currentTrackResultBundle = prepareCurrentTrack(new
                            SDIPlayerServiceUtil.PrepareTrackParams(goNextOnError, errorRetryCount,
                            false), trackPosition, play);
            prepared = currentTrackResultBundle.mResult.equals(PrepareTrackResult.PREPARED);
        }
        catch (Throwable e) {
            mRemoteMediaPlayer.clearNextMediaPlayerItem();
            throw e;
        }

        if (prepared) {
            prepareNextPlayableItemNoException();
        }
        else {
            mRemoteMediaPlayer.clearNextMediaPlayerItem();
        }

        return currentTrackResultBundle;
    }

    /**
     * Requests audio focus only when playing. Playing without focus, or having no current item,
     * gives NOT_PREPARED_NO_TRACK. Otherwise the item is told its player type, looping follows
     * REPEAT_ONE, and the item is prepared even when play is false. On a throw the current slot is
     * cleared and the writer refreshed before rethrowing.
     */
    private PrepareTrackResultBundle prepareCurrentTrack(final SDIPlayerServiceUtil
            .PrepareTrackParams params, final int trackPosition, boolean play) throws IOException {
        if (params == null) {
            throw new IllegalArgumentException();
        }

        SDIPlayableItem currentTrack = getCurrentTrackItem();
        PrepareTrackResultBundle currentTrackResultBundle;

        try {
            AudioFocus audioFocus = AudioFocus.NO_FOCUS_NO_DUCK;
            if (play) {
                // only request audio focus when the track is to be played
                audioFocus = tryToGetAudioFocus();
            }

            // A ducking-only focus counts as enough to play; only a full refusal blocks
            // preparation.
            if (currentTrack == null || (audioFocus == AudioFocus.NO_FOCUS_NO_DUCK && play)) {
                currentTrackResultBundle = new PrepareTrackResultBundle(
                        PrepareTrackResult.NOT_PREPARED_NO_TRACK, getDefaultPlaybackErrorToastText
                                (this, mPlayQueue.size()));
            }
            // we have audio focus, may duck, or the track is not to be played
            else {
                currentTrack.onTrackPrepared(mRemoteMediaPlayerType);
                mRemoteMediaPlayer.setCurrentMediaPlayerLooping(mRepeatMode.equals(SDIPlayerServiceUtil
                        .RepeatMode.REPEAT_ONE));
                // prepare even if play is false
                currentTrackResultBundle = prepareTrack(currentTrack, params, true, trackPosition,
                        play);
            }
        }
        catch (Throwable e) {
            mRemoteMediaPlayer.clearCurrentMediaPlayerItem();
            updateCurrentTrackDurationOnWriter();
            updateCurrentTrackBufferPercentOnWriter(0);
            updatePlayQueuePositionOnWriter();
            throw e;
        }

        // the current item is kept only when it was prepared
        if (!currentTrackResultBundle.mResult.equals(PrepareTrackResult.PREPARED)) {
            mRemoteMediaPlayer.clearCurrentMediaPlayerItem();
        }
        // The buffer is reset to 0 because a freshly handed-over item has buffered nothing yet.
        updateCurrentTrackDurationOnWriter();
        updateCurrentTrackBufferPercentOnWriter(0);
        updatePlayQueuePositionOnWriter();

        return currentTrackResultBundle;
    }

    /**
     * Logs and swallows failures: callers use this after queue or settings changes, where a bad
     * next track must not abort the change itself.
     */
    protected void prepareNextPlayableItemNoException() {
        try {
            prepareNextPlayableTrack();
        }
        catch (Exception e) {
            JSALogUtil.e("error preparing next track", e);
        }
    }

    private PrepareTrackResultBundle prepareNextPlayableTrack() throws IOException {
        return prepareNextPlayableTrack(new SDIPlayerServiceUtil.PrepareTrackParams(true,
                MAX_ERROR_RETRY_COUNT, false));
    }

    private PrepareTrackResultBundle prepareNextPlayableTrack(final SDIPlayerServiceUtil
            .PrepareTrackParams params) throws IOException {
        if (params == null) {
            throw new IllegalArgumentException();
        }
        // Next items are always prepared with go-next on, so a next track that fails is handled by
        // skipping ahead, not by a toast.
        if (!params.isGoNextOnError()) {
            throw new IllegalStateException("next tracks must go next on error");
        }

        PrepareTrackResultBundle nextTrackPrepareResult;

        try {
            // The step count and getNextTrack both follow the repeat mode, so they agree on
            // whether to wrap.
            int nextQueuePosition = findNextPlayableItem();
            if (nextQueuePosition == -1) {
                nextTrackPrepareResult = new PrepareTrackResultBundle(
                        PrepareTrackResult.NOT_PREPARED_NO_TRACK, getDefaultPlaybackErrorToastText
                                (this, mPlayQueue.size()));
            }
            else {
                SDIPlayableItem nextTrack = getNextTrack(nextQueuePosition);
                if (nextTrack == null) {
                    throw new IllegalStateException("null queue item: " + nextQueuePosition);
                }
                // The next slot takes only a start offset; the play argument matters only for the
                // current slot.
                nextTrackPrepareResult = prepareTrack(nextTrack, params, false, 0, true);
            }
        }
        catch (Throwable e) {
            mRemoteMediaPlayer.clearNextMediaPlayerItem();
            throw e;
        }

        if (!nextTrackPrepareResult.mResult.equals(PrepareTrackResult.PREPARED)) {
            mRemoteMediaPlayer.clearNextMediaPlayerItem();
        }

        return nextTrackPrepareResult;
    }

    /**
     * Checks playability against the current network, Wi-Fi and storage state. An unplayable item
     * gets NOT_PREPARED_NOT_PLAYABLE with a toast text explaining why. A playable one is handed to
     * the current or next slot of the player, and PREPARED is returned at once.
     */
    private PrepareTrackResultBundle prepareTrack(final SDIPlayableItem track, final
            SDIPlayerServiceUtil.PrepareTrackParams params, final boolean currentTrack, final int
            trackPosition, final boolean play) throws IOException {
        if (track == null) {
            throw new IllegalArgumentException("track cannot be null");
        }
        if (params == null) {
            throw new IllegalArgumentException("prepare track params cannot be null");
        }

        boolean networkConnected = SDIApplication.getDeviceState().isNetworkConnected();
        boolean wifiConnected = SDIApplication.getDeviceState().isWifiConnected();

        if (!track.isPlayable(networkConnected, wifiConnected,
                getStorageFolderStatePortal(), true)) {
            // NO_TRACK_CACHED is passed as the default and is also used when the item still
            // returns null.
            SDITrack.CacheState cacheState = track.getLockerTrackCacheState(SDITrack
                    .CacheState.NO_TRACK_CACHED);
            if (cacheState == null) {
                cacheState = SDITrack.CacheState.NO_TRACK_CACHED;
            }

            PrepareTrackResultBundle resultBundle = new PrepareTrackResultBundle(
                    PrepareTrackResult.NOT_PREPARED_NOT_PLAYABLE,
                    SDITrackUtil.getToastUserTrackUnplayableText(getApplicationContext(), cacheState
                            , networkConnected, wifiConnected,
                            track.isStorageFolderReadable(getStorageFolderStatePortal()),
                            isStreamOverMobileNetwork(), mPlayQueue.size()));
            return resultBundle;
        }

        // Keeps the item together with its params, so callbacks can later read the retry budget,
        // the go-next flag and the preparation start time.
        SDIPlayerServiceUtil.OnPreparedData onPreparedData = new SDIPlayerServiceUtil
                .OnPreparedData(track, params);

        if (currentTrack) {
            mRemoteMediaPlayer.setCurrentMediaPlayerItemPrepareAsync(track, onPreparedData,
                    trackPosition, play);
        }
        else {
            mRemoteMediaPlayer.setNextMediaPlayerItemPrepareAsync(track, onPreparedData,
                    trackPosition);
        }

        return new PrepareTrackResultBundle(PrepareTrackResult.PREPARED, null);
    }

    /**
     * Starts per-second progress updates, refreshes the notification and publishes the playing
     * item's format.
     */
    private void onCurrentMediaPlayerPlaying() {
        assertServiceThread();

        mPlayProgressTicker.start();
        updatePlayerNotification();
        updatePlayerFormat(mRemoteMediaPlayer.getCurrentMediaPlayerItemData());
    }

    private void onCurrentMediaPlayerNoLongerPlaying() {
        assertServiceThread();

        mPlayProgressTicker.stop();
        updatePlayerNotification();
    }

    /**
     * Reports preparation time once per prepared item: the flag on its params is set before
     * reporting, so repeated preparing-to-other transitions are skipped.
     */
    private void onCurrentMediaPlayerNoLongerPreparing() {
        assertServiceThread();

        SDIPlayerServiceUtil.OnPreparedData onPreparedData = mRemoteMediaPlayer
                .getCurrentMediaPlayerItemData();
        if (onPreparedData == null || mRemoteMediaPlayer.getCurrentMediaPlayerItem() == null) {
            return;
        }

        // report the preparation time only once per item
        if (onPreparedData.getPrepareTrackParams().isPreparationTimeReported()) {
            return;
        }

        onPreparedData.getPrepareTrackParams().setPreparationTimeReported(true);
        trackAnalyticsTrackPreparationTime(onPreparedData);
    }

	/**
	 * Publishes the audio format of the current item. Items that are not server items publish
	 * null. For a server item, a running TrackStreamable with the same id supplies the cache track
	 * when it is a CacheTrackStreamable. Without one, the locker track is looked up in the
	 * database and its cache track resolved for playback; the format comes from that cache track,
	 * or is null.
	 */
	private void updatePlayerFormat(final SDIPlayerServiceUtil.OnPreparedData preparedData) {
		assertServiceThread();

		if(preparedData == null) {
			throw new IllegalArgumentException();
		}

		final SDIPlayableItem playableItem = preparedData.getPlayableItem();

		if (!(playableItem instanceof SDIServerPlayQueueItem)) {
			SDIApplication.getApplicationModel().getPlayerModel().setCurrentTrackFormat(null);
			return;
		}

		final SDIServerPlayQueueItem serverPlayQueueItem = (SDIServerPlayQueueItem) playableItem;

		//see if there is a running streamable that is equal to our current track.
		final SDIStreamService.Streamable streamable;

		//Query for the streamable that refers to the current currently queued PlayQueueItem.
		streamable = JSAArrayUtil.find(SDIStreamService.getInstance().getRunningStreamables(), new JSAArrayUtil.FindFunction<SDIStreamService.Streamable>() {
			@Override
			public boolean matches(SDIStreamService.Streamable streamable) {
				if (!(streamable instanceof SDIStreamService.TrackStreamable)) {
					return false;
				}
				return ((SDIStreamService.TrackStreamable)streamable).getTrackSdiId() == serverPlayQueueItem.getExternalTrackId();
			}
		});

		final boolean isWifiConnected = SDIApplication.getDeviceState().isWifiConnected();

		SDIDbeCacheTrack cacheTrack = null;

		// A matching streamable that is not a CacheTrackStreamable leaves the cache track null, so
		// the format published is null.
		if (streamable != null) {
			// There is a streamable that refers to the current track.
			//we now just need to get its current cache track
			final SDIStreamService.CacheTrackStreamable cacheTrackStreamable;

			if(streamable instanceof SDIStreamService.CacheTrackStreamable) {
				cacheTrackStreamable = (SDIStreamService.CacheTrackStreamable) streamable;
			} else {
				cacheTrackStreamable = null;
			}

			if(cacheTrackStreamable != null) {
				cacheTrack = cacheTrackStreamable.getCurrentCacheTrack();
			}
		}
		else {
			//There is no streamable that refers to the current track.
			//We therefore will need to ask the database for help.
			final SQLiteDatabase database = SDIApplication.getDbHelper().getWritableDatabase();
			final long lockerTrackId = preparedData.getPlayableItem().getLockerTrackId();
			final SDITrack.TaggedTrack taggedTrack;

			// Items without a locker id (-1) skip the database and publish a null format.
			if (lockerTrackId != -1) {
				taggedTrack = SDITrack.getById(database, lockerTrackId);
			}
			else {
				taggedTrack = null;
			}

			if(taggedTrack != null) {
				//resolve the cache track, requesting it for playback.
				cacheTrack = SDIMediaServer.resolveCacheTrackRequestPlayback(this, database, taggedTrack, isWifiConnected);
			}
		}

		final SDIFormat format;

		if(cacheTrack != null) {
			format = cacheTrack.getDerivedFormat();
		} else {
			format = null;
		}

		SDIApplication.getApplicationModel().getPlayerModel().setCurrentTrackFormat(format);
	}

	/// SDIRemoteMediaPlayer.MediaPlayerListener ____________________________________________________

	@Override
	public void onError(boolean current, int what, int extra, boolean allowRetry) {
		assertServiceThread();

		JSALogUtil.e("error in media player playback: " + what + " " + extra);

		if (!isPreparedDataValid(current)) {
			return;
		}

		// Check whether to retry on error.
		if (onErrorRetry(current, what, extra)) {
			return;
		}

		// Errors on the pre-prepared next item get only the retry chance above; the next
		// preparation pass handles them otherwise.
		if (!current) {
			return;
		}

		final SDIPlayerServiceUtil.OnPreparedData preparedData = mRemoteMediaPlayer.getCurrentMediaPlayerItemData();
		if (preparedData == null) {
			throw new IllegalStateException("on prepared data null");
		}

		final SDIPlayableItem playableItem = preparedData.getPlayableItem();
		if (playableItem == null) {
			throw new IllegalStateException("on prepared data playable item null");
		}

		final SDIPlayableItem currentPlayableItem = getCurrentTrackItem();
		// An error from an item the queue has moved away from is ignored so it cannot skip the new
		// current track.
		if (!playableItem.equals(currentPlayableItem)) {
			return;
		}

		final SDIPlayerServiceUtil.PrepareTrackParams prepareTrackParams = preparedData.getPrepareTrackParams();

		if (!prepareTrackParams.isGoNextOnError()) {
			if (allowRetry) {
				showToastMessage(R.string._toast_unable_to_play_track);
			}
			return;
		}

		final int currentPosition = mRemoteMediaPlayer.getCurrentMediaPlayerPosition();
		// A position above 0 means the track had been playing, so the service does not skip. 0 or
		// -1 means it failed before playing and the queue moves on.
		if (currentPosition > 0) {
			// We have been successfully playing the track.
			if (allowRetry) {
				showToastMessage(R.string._toast_unable_to_play_track);
			}
			return;
		}

		final int nextTrackIndex = findNextPlayableItem();
		if (nextTrackIndex == -1) {
			if (allowRetry) {
				showToastMessage(R.string._toast_unable_to_play_track);
			}
			return;
		}

		// Moves to the next playable track, then prepares it to play with go-next on, so a run of
		// failing tracks keeps advancing.
		goNextTrack(nextTrackIndex);
		playCurrentTrack(true);
	}

	/**
	 * Re-prepares the same item only when all of these hold: the player has no valid position for
	 * it (below 0), the budget is above 0, what is MEDIA_ERROR_UNKNOWN, extra is listed, and the
	 * item is still the current or next one. For example, position -1, budget 2 and a listed extra
	 * give budget 1 and a new prepare. A retry that throws is logged, and true is still returned
	 * so onError stops there.
	 */
	private boolean onErrorRetry(boolean current, int what, int extra) {
		assertServiceThread();

		final SDIRemoteMediaPlayer<SDIPlayableItem, SDIPlayerServiceUtil.OnPreparedData> remoteMediaPlayer = mRemoteMediaPlayer;
		final SDIPlayerServiceUtil.OnPreparedData preparedData;
		if (current) {
			preparedData = remoteMediaPlayer.getCurrentMediaPlayerItemData();
		}
		else {
			preparedData = remoteMediaPlayer.getNextMediaPlayerItemData();
		}

		if (preparedData == null) {
			// onError returns before reaching here when the data is missing, so this only fires
			// when the method is called without that check.
			throw new NullPointerException("data cannot be null");
		}

		final int playerPosition;
		if (current) {
			playerPosition = remoteMediaPlayer.getCurrentMediaPlayerPosition();
		}
		else {
			playerPosition = remoteMediaPlayer.getNextMediaPlayerPosition();
		}

		// A position of 0 or more means playback had begun, so a retry would restart the track.
		if (playerPosition >= 0) {
			// Only retry prepare when the player has no valid position.
			return false;
		}

		final SDIPlayerServiceUtil.PrepareTrackParams prepareTrackParams = preparedData.getPrepareTrackParams();
		final boolean canRetry = prepareTrackParams.getErrorRetryCount() > 0
				&& what == MediaPlayer.MEDIA_ERROR_UNKNOWN
				&& JSAArrayUtil.contains(UNKNOWN_RETRY_ERROR_EXTRAS, extra);

		if (!canRetry) {
			return false;
		}

		final SDIPlayableItem playableItem = preparedData.getPlayableItem();

		if (playableItem == null) {
			throw new IllegalStateException("on prepared data playable item null");
		}

		final boolean itemMatches;
		if (current) {
			itemMatches = playableItem.equals(getCurrentTrackItem());
		}
		else {
			itemMatches = playableItem.equals(getNextPlayableItem());
		}

		if (!itemMatches) {
			return false;
		}

		try {
			// The same params object is reused for the retry, so the lowered count carries through
			// to any later error on this item.
			prepareTrackParams.setErrorRetryCount(prepareTrackParams.getErrorRetryCount() - 1);

			// The retry reuses the player's recorded start offset and play-on-prepared flag, so it
			// resumes as the original request asked.
			if (current) {
				//support this getting auto playing.
				prepareCurrentTrack(prepareTrackParams, mRemoteMediaPlayer.getCurrentMediaPlayerItemPreparePosition(), mRemoteMediaPlayer.isCurrentMediaPlayerItemPlayOnPrepared());
			}
			else {
				prepareNextPlayableTrack(prepareTrackParams);
			}
		} catch (Exception e) {
			JSALogUtil.e("error in prepare track retry: " + prepareTrackParams, e);
		}

		return true;
	}

	@Override
	public void onBufferingUpdate(boolean current, int percentBuffered) {
		assertServiceThread();

		final SDIPlayableItem playableItem;

		if (!isPreparedDataValid(current)) {
			return;
		}

		if(!current) {
			return;
		}

		final SDIPlayableItem currentTrackItem = getCurrentTrackItem();
		final SDIPlayerServiceUtil.OnPreparedData preparedData = mRemoteMediaPlayer.getCurrentMediaPlayerItemData();
		final SDIPlayableItem preparedItem = preparedData.getPlayableItem();

		playableItem = preparedItem;

		if (!playableItem.equals(currentTrackItem)) {
			JSALogUtil.wtf("different prepared track: " + playableItem + " " + currentTrackItem);
		}

		if (!playableItem.equals(currentTrackItem)) {
			return;
		}

		updateCurrentTrackBufferPercentOnWriter(percentBuffered);
	}

	@Override
	public SDIRemoteMediaPlayer.OnCompletionResult<SDIPlayableItem, SDIPlayerServiceUtil.OnPreparedData> onPlaybackCompletion(SDIRemoteMediaPlayer.OnCompletionState completionState) {
		assertServiceThread();

		if (completionState == null) {
			throw new IllegalArgumentException("state cannot be null");
		}

		final SDIPlayableItem playableItem;

		if (!isPreparedDataValid(true)) {
			JSALogUtil.wtf("prepared data invalid");
			return null;
		}

		final SDIPlayableItem currentTrackItem = getCurrentTrackItem();
		final SDIPlayerServiceUtil.OnPreparedData preparedData = mRemoteMediaPlayer.getCurrentMediaPlayerItemData();
		final SDIPlayableItem preparedItem = preparedData.getPlayableItem();

		playableItem = preparedItem;

		if (!playableItem.equals(currentTrackItem)) {
			JSALogUtil.wtf("different prepared track: " + playableItem + " " + currentTrackItem);
			return null;
		}

		if (currentTrackItem.isInLocker()) {
			SDIDatabaseJobLauncher.IncrementTrackPlayCountIntentService.startService(this, currentTrackItem.getLockerTrackId());
			// Runs before the queue advances, so the scrobble reads the finished track's duration
			// and position.
			scrobbleCurrentTrack();
		}

		currentTrackItem.onPlaybackComplete(mRemoteMediaPlayerType);

		final int nextItemIndex = findNextPlayableItem();
		if (nextItemIndex == -1) {
			if (completionState.equals(SDIRemoteMediaPlayer.OnCompletionState.NO_NEXT_ITEM)) {
				return new SDIRemoteMediaPlayer.OnCompletionResult<SDIPlayableItem, SDIPlayerServiceUtil.OnPreparedData>();
			}
			else {
				JSALogUtil.v("next track unexpected: " + mRemoteMediaPlayer.getNextMediaPlayerItem());
				mRemoteMediaPlayer.clearNextMediaPlayerItem();
				return null;
			}
		}

		goNextTrack(nextItemIndex);

		final SDIPlayableItem playQueueItem = getCurrentTrackItem();

		if (playQueueItem == null) {
			throw new IllegalStateException("queue item cannot be null");
		}

		// Preview analytics fire only when moving from one non-locker item to another.
		if(!currentTrackItem.isInLocker() && !playQueueItem.isInLocker()) {
			SDIAnalyticsUtil.trackEventPreviewNext(playQueueItem.getTrackTitle(), playQueueItem.getReleaseTitle(), playQueueItem.getArtistNames());
		}

		final SDIPlayableItem playerItem = mRemoteMediaPlayer.getNextMediaPlayerItem();
		boolean playerHasItem = completionState.equals(SDIRemoteMediaPlayer.OnCompletionState.NEXT_ITEM_PREPARING);
		playerHasItem |= completionState.equals(SDIRemoteMediaPlayer.OnCompletionState.NEXT_ITEM_STARTED);

		// Both the item and the player's slot state must agree; a player that is merely holding an
		// item it has not started preparing does not count.
		if (playQueueItem.equals(playerItem) && playerHasItem) {
			updateCurrentTrackBufferPercentOnWriter(mRemoteMediaPlayer.getNextMediaPlayerBufferPercent());
			updateCurrentTrackDurationOnWriter(mRemoteMediaPlayer.getNextMediaPlayerDuration());
			updateCurrentTrackPlaybackPositionOnWriter(mRemoteMediaPlayer.getNextMediaPlayerPosition());

			final SDIPlayableItem nextPlayQueueItem = getNextPlayableItem();
			// The item after next gets a fresh budget of MAX_ERROR_RETRY_COUNT with go-next on,
			// like every next-slot preparation.
			final SDIPlayerServiceUtil.PrepareTrackParams preparedTrackParams = new SDIPlayerServiceUtil.PrepareTrackParams(true, MAX_ERROR_RETRY_COUNT, false);

			final SDIPlayerServiceUtil.OnPreparedData nextPreparedData;
			if (nextPlayQueueItem != null) {
				nextPreparedData = new SDIPlayerServiceUtil.OnPreparedData(nextPlayQueueItem, preparedTrackParams);
			}
			else {
				nextPreparedData = null;
			}

			// A null item here tells the player nothing follows; start offset 0.
			return new SDIRemoteMediaPlayer.OnCompletionResult<SDIPlayableItem, SDIPlayerServiceUtil.OnPreparedData>(nextPlayQueueItem, nextPreparedData, 0);
		}
		else {
			JSALogUtil.v("new current track unexpected: " + playQueueItem + " " + playerItem);
			// Preparing from scratch with go-next on; null tells the player not to act on its own.
			playCurrentTrack(true);
			return null;
		}
	}

	@Override
	public void notifyPlaybackFailure(IOException ioException) {
		if(!(ioException instanceof SDIRemoteMediaPlayer.UserMessageException)) {
			showToastMessage(R.string._toast_unable_to_play_track);
		}
		else {
			showToastMessage(((SDIRemoteMediaPlayer.UserMessageException) ioException).getUserMessage());
		}
	}

	// Playback Utils ______________________________________________________________________________

	protected boolean isPreparedDataValid(final boolean current) {
		assertServiceThread();

		final SDIPlayerServiceUtil.OnPreparedData data;
		if (current) {
			data = mRemoteMediaPlayer.getCurrentMediaPlayerItemData();
		}
		else {
			data = mRemoteMediaPlayer.getNextMediaPlayerItemData();
		}

		if (data == null) {
			JSALogUtil.wtf("on prepared data not available: " + current);
		}

		return data != null;
	}

	/**
	 * Reports how long preparation took: now minus the preparation start time, so a start at 1000
	 * and now at 3500 reports 2500 ms. Negative spans are skipped. A matching streamable that
	 * needs the network reports as a stream load with its cache track's format id; anything else
	 * reports as a downloaded load, with the format resolved from the database. An unknown format
	 * reports -1.
	 */
	private void trackAnalyticsTrackPreparationTime(final SDIPlayerServiceUtil.OnPreparedData preparedData) {
		assertServiceThread();

		if(preparedData == null) {
			throw new IllegalArgumentException();
		}

		final SDIPlayableItem playableItem = preparedData.getPlayableItem();

		if (!(playableItem instanceof SDIServerPlayQueueItem)) {
			return;
		}

		final SDIServerPlayQueueItem serverPlayQueueItem = (SDIServerPlayQueueItem) playableItem;

		final long timeNow = System.currentTimeMillis();

		//see if there is a running streamable that is equal to our current track.
		final SDIStreamService.Streamable streamable;

		//Query for the streamable that refers to the current currently queued PlayQueueItem.
		streamable = JSAArrayUtil.find(SDIStreamService.getInstance().getRunningStreamables(), new JSAArrayUtil.FindFunction<SDIStreamService.Streamable>() {
			@Override
			public boolean matches(SDIStreamService.Streamable streamable) {
				if (!(streamable instanceof SDIStreamService.TrackStreamable)) {
					return false;
				}
				return ((SDIStreamService.TrackStreamable)streamable).getTrackSdiId() == serverPlayQueueItem.getExternalTrackId();
			}
		});

		final long timeDifference = timeNow - preparedData.getPreparationStartTime();

		final boolean isWifiConnected = SDIApplication.getDeviceState().isWifiConnected();
		final boolean streamableFromCache;

		// Having no matching streamable counts as playing from the cache, as does a streamable
		// that needs no network.
		if (streamable != null && streamable.isNetworkRequired()) {
			//There is a streamable, and it requires network:
			streamableFromCache = false;
		}
		else {
			//Streamable does not require network OR there is no streamable:
			streamableFromCache = true;
		}

		if(timeDifference < 0) {
			//a negative duration cannot be tracked.
			return;
		}

		final SDIFormat format;
		final long formatSdiId;

		final SDIDbeCacheTrack derivedCacheTrack;

		if(streamableFromCache == false) {

			if(streamable instanceof SDIStreamService.CacheTrackStreamable) {
				derivedCacheTrack = ((SDIStreamService.CacheTrackStreamable) streamable).getCurrentCacheTrack();
			}
			else {
				derivedCacheTrack = null;
			}

			if(derivedCacheTrack != null) {
				format = derivedCacheTrack.getDerivedFormat();
			}
			else {
				format = null;
			}

			formatSdiId = format != null ? format.getSdiId() : -1L;

			SDIAnalyticsUtil.trackTimingPlaybackStreamTrackLoadTime(timeDifference, playableItem, isWifiConnected, formatSdiId);
		}
		else {
			final SQLiteDatabase database = SDIApplication.getDbHelper().getWritableDatabase();

			final SDITrack.TaggedTrack taggedTrack;
			final long lockerTrackId = preparedData.getPlayableItem().getLockerTrackId();

			if (lockerTrackId != -1) {
				taggedTrack = SDITrack.getById(database, lockerTrackId);
			}
			else {
				taggedTrack = null;
			}

			if(taggedTrack != null) {
				//resolve the cache track of the locker track.
				final SDIDbeCacheTrack cacheTrack = SDIMediaServer.resolveCacheTrackRequestPlayback(this, database, taggedTrack, isWifiConnected);

				if(cacheTrack != null) {
					format = cacheTrack.getDerivedFormat();
				}
				else {
					format = null;
				}
			}
			else {
				format = null;
			}

			formatSdiId = format != null ? format.getSdiId() : -1L;

			SDIAnalyticsUtil.trackTimingPlaybackDownloadedTrackLoadTime(timeDifference, playableItem, formatSdiId);
		}
	}
    /**
     * Hides the notification when there is no current item, when the app is visible (unless the
     * player is SDIChromecastMediaPlayer), or when nothing plays and none is shown yet. Otherwise
     * it rebuilds the collapsed view (and the expanded one on Jelly Bean and later) with cover art
     * and enters the foreground with it. When the art finishes loading, the listener runs this
     * method again on the service thread.
     */
    protected void updatePlayerNotification() {
        assertServiceThread();
        boolean applicationVisible = SDIApplication.getApplication().isApplicationVisible();
        SDIPlayableItem playableItem = getCurrentTrackItem();
        boolean jellyBean = JSADeviceUtil.isJellyBean();
        SDIRemoteMediaPlayer.State mediaPlayerState = mRemoteMediaPlayer.getCurrentMediaPlayerState();
        if (playableItem == null
                || (applicationVisible && !(mRemoteMediaPlayer instanceof SDIChromecastMediaPlayer))
                || (!mediaPlayerState.isPlaying() && mNotificationState.equals(NotificationState.NOT_DISPLAYED))) {
            cancelPlayerNotification();
            return;
        }
        RemoteViews collapsedRemoteViews = SDIAppNotificationUtil.getCollapsedRemoteViewsForPlayerNotification(
                this,
                playableItem,
                mediaPlayerState,
                mVideoCastManager);
        RemoteViews expandedRemoteViews = null;
        if (jellyBean) {
            expandedRemoteViews = SDIAppNotificationUtil.getExpandedRemoteViewsForPlayerNotification(
                    this,
                    playableItem,
                    mediaPlayerState,
                    mVideoCastManager);
        }
        /* image */
        int size = mPlayerNotificationNetworkImageSize;
        String imageUrl = SDIVolleyImageLoaderUtil.getReleaseRequestUrl(playableItem, size, size);
        // No URL clears the image package so the default background image set in the constructor
        // is used.
        if (imageUrl == null) {
            mPlayerNotificationNetworkImagePackage.clearImageUrl();
        }
        else {
            mPlayerNotificationNetworkImagePackage.setImageUrl(
                    imageUrl,
                    SDIApplication.getVolleyImageLoader(),
                    new VolleyUtil.SimpleImageListener() {
                        @Override
                        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                            Bitmap imageBitmap = response.getBitmap();
                            // Only a loaded bitmap causes another update; an empty response would
                            // otherwise rebuild the same notification for nothing.
                            if (imageBitmap != null) {
                                SDIPlayerService.this.runOnServiceThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        updatePlayerNotification();
                                    }
                                });
                            }
                        }
                    },
                    size,
                    size);
        }
        Bitmap imageBitmap = mPlayerNotificationNetworkImagePackage.getBitmap();
        collapsedRemoteViews.setImageViewBitmap(R.id.cover_imageview, imageBitmap);
        if (expandedRemoteViews != null) {
            expandedRemoteViews.setImageViewBitmap(R.id.cover_imageview, imageBitmap);
        }
        /* build notification */
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "uk.co.braratra.android.player_notification");
        int defaultNotificationIcon = JSAResourceUtil.resolveThemeAttribute(this, R.attr.sdi_application_player_notification_icon).resourceId;
        /* content intent */
        Intent contentIntent = new Intent(this, SDIApplication.getApplication().getExternalActionActivityClass());
        contentIntent.setAction("uk.co.braratra.android.intent.action.VIEW_PLAYER");
        // Request code 0 and flags 0, so every update reuses the same PendingIntent that opens the
        // player screen.
        PendingIntent pendingContentIntent = PendingIntent.getActivity(this, 0, contentIntent, 0);
        notificationBuilder.setContentIntent(pendingContentIntent);
        /* content */
        notificationBuilder.setContent(collapsedRemoteViews);
        notificationBuilder.setContentTitle(playableItem.getTrackTitleUserFormatted());
        notificationBuilder.setContentText(playableItem.getArtistNamesUserFormatted());
        notificationBuilder.setSmallIcon(defaultNotificationIcon);
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        /* make notification */
        Notification notification = notificationBuilder.build();
        if (expandedRemoteViews != null) {
            // bigContentView is set on the built notification, because the expanded layout is
            // attached after build here.
            notification.bigContentView = expandedRemoteViews;
        }
        // Marked before startForeground, so later updates while paused keep refreshing this
        // notification instead of hiding it.
        mNotificationState = NotificationState.DISPLAYED;
        /* this service runs in the foreground, with a notification displayed */
        if (JSADeviceUtil.isLollipop()) {
            /* on lollipop the notification is not made ongoing */
            notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
        }
        else {
            notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE | Notification.FLAG_ONGOING_EVENT;
        }
        // Uses the same id as the plain notification posted for a foreground start, so this one
        // replaces it.
        startForeground(PLAYER_SERVICE_NOTIFICATION_ID, notification);
        // Leaving the foreground with false keeps the notification on screen; on Lollipop and
        // later it is not ongoing, so the user can swipe it away while not playing.
        if (JSADeviceUtil.isLollipop() && !isPlayingOrPreparingToPlay() && mNotificationState.equals(NotificationState.DISPLAYED)) {
            /* on lollipop, leave the foreground but keep the notification while not playing */
            stopForeground(false);
        }
    }
    /**
     * Can run on the UI thread from onDestroy. cancel removes the notification, and
     * stopForeground(true) also ends the foreground state.
     */
    protected void cancelPlayerNotification() {
        assertServiceOrUiThread();
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationState = NotificationState.NOT_DISPLAYED;
        notificationManager.cancel(PLAYER_SERVICE_NOTIFICATION_ID);
        stopForeground(true);
    }

    /**
     * Registers the media button receiver where supported, plus the remote control client; adding
     * the client to the media router runs on the UI thread.
     */
    private void registerMediaButtonsAndRemoteControlClient() {
        assertServiceOrUiThread();
        if (SDIMediaButtonHelper.supportsMediaButtonEvents()) {
            SDIMediaButtonHelper.registerMediaButtonEventReceiver(mAudioManager, mMediaButtonBroadcastReceiver);
        }
        SDIRemoteControlHelper.registerRemoteControlClient(mAudioManager, mRemoteControlClient);
        JSAThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mRemoteControlClient.addToMediaRouter(mMediaRouter);
            }
        });
    }
    /**
     * Undoes the registration; removal from the media router runs only when asked and always on
     * the UI thread.
     */
    private void unregisterMediaButtonsAndRemoteControlClient(boolean callRemoveFromMediaRouter) {
        assertServiceOrUiThread();
        if (SDIMediaButtonHelper.supportsMediaButtonEvents()) {
            SDIMediaButtonHelper.unregisterMediaButtonEventReceiver(mAudioManager, mMediaButtonBroadcastReceiver);
        }
        SDIRemoteControlHelper.unregisterRemoteControlClient(mAudioManager, mRemoteControlClient);
        if (callRemoveFromMediaRouter) {
            JSAThreadUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mRemoteControlClient.removeFromMediaRouter(mMediaRouter);
                }
            });
        }
    }
    /**
     * Publishes playback state, allowed buttons and metadata to the remote control client. State
     * is picked in this order: preparing means buffering, then playing, then paused, then
     * completed or any non-error state means stopped, and anything left is error. An empty queue
     * clears the metadata.
     */
    private void updateRemoteControlState() {
        assertServiceThread();
        if (!SDIRemoteControlHelper.hasRemoteControlAPIs()) {
            return;
        }
        final SDIRemoteControlClientCompat remoteControlClient = mRemoteControlClient;
        SDIPlayableItem playableItem = getCurrentTrackItem();
        if (playableItem == null) {
            remoteControlClient.editMetadata(true).apply();
            return;
        }
        SDIRemoteMediaPlayer.State mediaPlayerState = mRemoteMediaPlayer.getCurrentMediaPlayerState();
        /* playback state */
        boolean preparing = mediaPlayerState.isPreparing();
        boolean preparingToPlay = mediaPlayerState.isPreparingToPlay();
        boolean preparingToPause = mediaPlayerState.isPreparingToPause();
        boolean playing = mediaPlayerState.isPlaying();
        boolean paused = mediaPlayerState.isPaused();
        boolean completed = mediaPlayerState.isPlaybackCompleted();
        boolean error = mediaPlayerState.isError();
        int state;
        if (preparing) {
            state = RemoteControlClient.PLAYSTATE_BUFFERING;
        }
        else if (playing) {
            state = RemoteControlClient.PLAYSTATE_PLAYING;
        }
        else if (paused) {
            state = RemoteControlClient.PLAYSTATE_PAUSED;
        }
        else if (completed || !error) {
            /* not error or completed */
            state = RemoteControlClient.PLAYSTATE_STOPPED;
        }
        else {
            state = RemoteControlClient.PLAYSTATE_ERROR;
        }
        remoteControlClient.setPlaybackState(state);
        /* transportControlFlags */
        int transportControlFlags = 0;
        // A paused player gets play, next and previous; a playing one gets pause, next and
        // previous; the error state gets neither next nor previous.
        if (preparingToPause || paused || completed) {
            /* can play */
            transportControlFlags |= RemoteControlClient.FLAG_KEY_MEDIA_PLAY;
        }
        if (preparingToPlay || playing) {
            /* can pause */
            transportControlFlags |= RemoteControlClient.FLAG_KEY_MEDIA_PAUSE;
        }
        if (state != RemoteControlClient.PLAYSTATE_ERROR) {
            transportControlFlags |= RemoteControlClient.FLAG_KEY_MEDIA_NEXT;
            transportControlFlags |= RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS;
        }
        remoteControlClient.setTransportControlFlags(transportControlFlags);
        /* compile metadata */
        SDIRemoteControlClientCompat.MetadataEditorCompat editor = remoteControlClient.editMetadata(true);
        CharSequence artistName = playableItem.getArtistNamesUserFormatted();
        CharSequence albumName = playableItem.getReleaseTitleUserFormatted();
        CharSequence trackName = playableItem.getTrackTitleUserFormatted();
        int duration = mRemoteMediaPlayer.getCurrentMediaPlayerDuration();
        if (artistName != null) {
            editor.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, artistName.toString());
        }
        if (albumName != null) {
            editor.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, albumName.toString());
        }
        // Album artist reuses the track's artist names, since queue items carry no separate album
        // artist here.
        if (artistName != null) {
            editor.putString(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, artistName.toString());
        }
        if (trackName != null) {
            editor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, trackName.toString());
        }
        // An unknown duration of -1 is written as 0.
        editor.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, Math.max(0, duration));
        int size = mRemoteControlNetworkImageSize;
        String imageUrl = SDIVolleyImageLoaderUtil.getReleaseRequestUrl(playableItem, size, size);
        if (imageUrl == null) {
            mRemoteControlNetworkImagePackage.clearImageUrl();
        }
        else {
            mRemoteControlNetworkImagePackage.setImageUrl(
                    imageUrl,
                    SDIApplication.getVolleyImageLoader(),
                    new SDIVolleyImageLoaderUtil.FixedSizeImageRequestBuilder(size, size),
                    new VolleyUtil.SimpleImageListener() {
                        @Override
                        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                            Bitmap imageBitmap = response.getBitmap();
                            if (imageBitmap != null) {
                                SDIPlayerService.this.runOnServiceThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateRemoteControlState();
                                    }
                                });
                            }
                        }
                    },
                    size,
                    size);
        }
        // Copies are handed out because the client keeps the bitmap. ClonedNetworkImagePackage
        // recycles old copies later, so the loaded original is never recycled under the image
        // loader.
        editor.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, mRemoteControlNetworkImagePackage.getClonedBitmap());
        editor.apply();
    }

    /**
     * Clamps the target into [0, duration] before seeking: with a 180000 ms track, 200000 becomes
     * 180000 and -5 becomes 0. An unknown duration of -1 refuses the seek.
     */
    private boolean seekTo(int trackPosition) {
        assertServiceThread();
        int totalDuration = mRemoteMediaPlayer.getCurrentMediaPlayerDuration();
        if (totalDuration == -1) {
            return false;
        }
        if (trackPosition < 0) {
            trackPosition = 0;
        }
        else if (trackPosition > totalDuration) {
            trackPosition = totalDuration;
        }
        return mRemoteMediaPlayer.seekCurrentMediaPlayerTo(trackPosition);
    }

    /**
     * Whether an item can play depends on storage folder state, so the next item is prepared again
     * when that state changes.
     */
    private void onStorageFolderStateChange() {
        assertServiceThread();
        prepareNextPlayableItemNoException();
    }

    /**
     * play the given {@link SDIOneShotPlayableItem} as a new one-item queue
     *
     * @param item the item to play
     */
    private void playOneShotTrack(SDIOneShotPlayableItem item) {
        // Replaces the whole queue with this single item and plays it from the start. A Uri item
        // then gets its stream target "temp.mp3" in the stream folder; a path item is passed to
        // the media scanner, whose "media_files_scanned" broadcast later refreshes the
        // notification.
        assertServiceThread();
        if (item == null) {
            return;
        }
        if (item.getUri() != null) {
            File streamFile = new File(SDIHelper.getStreamFolderNoException(this), "temp.mp3");
            /* reset queue, and play this track */
            SDIPlayerServiceUtil.QueueParams params = new SDIPlayerServiceUtil.QueueParams(0, true, false);
            createQueueWithTracks(JSAArrayUtil.toArrayList(new SDIOneShotPlayableItem[]{item}), params);
            SDIOneShotPlayableItem.updateStreamed(item, streamFile);
        }
        else {
            /* reset queue, and play this track */
            SDIPlayerServiceUtil.QueueParams params = new SDIPlayerServiceUtil.QueueParams(0, true, false);
            createQueueWithTracks(JSAArrayUtil.toArrayList(new SDIOneShotPlayableItem[]{item}), params);
            SDIOneShotMediaScanner.scan(item);
        }
    }

    /**
     * add the given {@link SDIPlayableItem}s to the renovation map
     *
     * @param items the items to add
     */
    private void addItemsToRenovationMap(Collection<? extends SDIPlayableItem> items) {
        // The whole batch is added under one lock; Java monitors are reentrant, so the nested lock
        // taken by addItemToRenovationMap does not block.
        assertServiceOrUiThread();
        synchronized (mLockerTrackRenovationLock) {
            for (SDIPlayableItem item : items) {
                addItemToRenovationMap(item);
            }
        }
    }

    /**
     * add the given {@link SDIPlayableItem} to the renovation map, keyed by its locker track id
     *
     * @param item the {@link SDIPlayableItem} to add
     */
    private void addItemToRenovationMap(SDIPlayableItem item) {
        // Skips items without a locker id (-1) and items with no renovation actions or events. A
        // later item with the same id replaces the earlier entry.
        assertServiceOrUiThread();
        long lockerTrackId = item.getLockerTrackId();
        if (lockerTrackId == -1) {
            return;
        }
        if (item.getRenovationBroadcastActions() == null && item.getRenovationEvents() == null) {
            /* no renovation broadcast actions or events for this item */
            return;
        }
        synchronized (mLockerTrackRenovationLock) {
            mLockerTrackRenovationMap.put(lockerTrackId, item);
        }
    }
    /**
     * remove the given {@link SDIPlayableItem} from renovation map
     *
     * @param item the {@link SDIPlayableItem} to remove
     */
    private void removeItemFromRenovationMap(SDIPlayableItem item) {
        assertServiceOrUiThread();
        removeItemFromRenovationMap(item.getLockerTrackId());
    }
    /**
     * remove the item with the given locker track id from renovation map
     *
     * @param lockerTrackId the locker track id to match
     */
    private void removeItemFromRenovationMap(long lockerTrackId) {
        // -1 is never stored, so there is nothing to remove for it.
        assertServiceOrUiThread();
        if (lockerTrackId == -1) {
            return;
        }
        synchronized (mLockerTrackRenovationLock) {
            mLockerTrackRenovationMap.remove(lockerTrackId);
        }
    }
    /**
     * get an {@link SDIPlayableItem} from the renovation map using the given locker track id
     *
     * @param lockerTrackId the locker track id
     * @return the item, null when not found
     */
    private SDIPlayableItem getItemFromRenovationMap(long lockerTrackId) {
        // Returns null when nothing is stored; the broadcast default of -1 therefore finds
        // nothing.
        assertServiceOrUiThread();
        synchronized (mLockerTrackRenovationLock) {
            return mLockerTrackRenovationMap.get(lockerTrackId);
        }
    }
    /**
     * clear the renovation map
     */
    private void clearRenovationMap() {
        assertServiceOrUiThread();
        synchronized (mLockerTrackRenovationLock) {
            mLockerTrackRenovationMap.clear();
        }
    }

    /**
     * scrobble current
     *
     * @return true on successfully submit to scrobbler queue, else false if not supported/eligible/etc.
     */
    private boolean scrobbleCurrentTrack() {
        // Submits a scrobble only when scrobbling is used, the item is not a preview, the duration
        // is known and at least 30000 ms, and play reached more than 240 s or half the track. For
        // a 200000 ms track, 90000 ms (0.45) is too little but 100000 ms (0.5) counts; for a
        // 600000 ms track, 250000 ms counts because it passes 240 s.
        assertServiceThread();
        SDIPlayableItem playableItem = getCurrentTrackItem();
        if (playableItem == null) {
            throw new IllegalStateException("current track item null");
        }
        if (!SDIApplication.getRuntimeConfig().isLastFmUsed()) {
            return false;
        }
        if (playableItem instanceof SDIPreviewPlayableItem) {
            return false;
        }
        int duration = mRemoteMediaPlayer.getCurrentMediaPlayerDuration();
        if (duration == -1) {
            return false;
        }
        if (duration < 30000) {
            return false;
        }
        int progress = mRemoteMediaPlayer.getCurrentMediaPlayerPosition();
        if (progress / 1000 <= 240 && (float)progress / duration < 0.5f) {
            return false;
        }
        SDIScrobble scrobble = new SDIScrobble();
        scrobble.setAlbumName(playableItem.getReleaseTitle());
        scrobble.setArtistName(playableItem.getArtistNames());
        scrobble.setDuration(duration / 1000);
        scrobble.setTitle(playableItem.getTrackTitle());
        scrobble.setTrackId(playableItem.getLockerTrackId());
        // Timestamp in whole seconds since the epoch, like the duration above.
        scrobble.setPlayTimestamp(new Date().getTime() / 1000);
        /* submit for scrobbling */
        SDIServerJobUtil.SendLastFmScrobblesIntentService.startService(getApplicationContext(), scrobble);
        /* added to queue */
        return true;
    }

    /**
     * The focus callback may come from any thread, so the work runs on the service thread. Players
     * that need no audio focus ignore it. Volume goes back to full, and playback resumes only
     * after a full loss, if it was playing at the time and focus returned within
     * LOST_AUDIO_FOCUS_RESUME_LENGTH.
     */
    @Override
    public void onGainedAudioFocus() {
        if (!mRemoteMediaPlayer.isAudioFocusRequired()) {
            return;
        }
        runOnServiceThread(new Runnable() {
            @Override
            public void run() {
                long time = System.currentTimeMillis();
                AudioFocus previousAudioFocus = mAudioFocus;
                mAudioFocus = AudioFocus.FOCUSED;
                // Media buttons were unregistered on a full loss, so they are registered again
                // when there is a queue to control.
                if (mPlayQueue.size() != 0) {
                    registerMediaButtonsAndRemoteControlClient();
                }
                updateMediaPlayerVolume();
                if (previousAudioFocus == AudioFocus.NO_FOCUS_NO_DUCK) {
                    /* only resume if focus was lost less than 30 seconds ago */
                    if (mPlayingWhenAudioFocusLost && time - mLostAudioFocusTime < LOST_AUDIO_FOCUS_RESUME_LENGTH) {
                        startPlayer(false);
                    }
                }
            }
        });
    }
    /**
     * With ducking allowed only the volume drops and playback continues. A full loss records the
     * time and whether playback was active, releases the media buttons and pauses.
     */
    @Override
    public void onLostAudioFocus(final boolean canDuck) {
        if (!mRemoteMediaPlayer.isAudioFocusRequired()) {
            return;
        }
        runOnServiceThread(new Runnable() {
            @Override
            public void run() {
                /* remember whether playback was active before pausing */
                boolean playingOrPreparingToPlay = isPlayingOrPreparingToPlay();
                long time = System.currentTimeMillis();
                mAudioFocus = canDuck ? AudioFocus.NO_FOCUS_CAN_DUCK : AudioFocus.NO_FOCUS_NO_DUCK;
                if (canDuck) {
                    updateMediaPlayerVolume();
                }
                else {
                    mLostAudioFocusTime = time;
                    mPlayingWhenAudioFocusLost = playingOrPreparingToPlay;
                    unregisterMediaButtonsAndRemoteControlClient(false);
                    pausePlayer();
                }
            }
        });
    }

    /**
     * A refused request leaves the previous state, which may be NO_FOCUS_CAN_DUCK; callers then
     * play ducked instead of failing.
     */
    private AudioFocus tryToGetAudioFocus() {
        assertServiceThread();
        if (mAudioFocus == AudioFocus.FOCUSED) {
            return mAudioFocus;
        }
        if (mAudioFocusHelper.requestFocus()) {
            mAudioFocus = AudioFocus.FOCUSED;
        }
        return mAudioFocus;
    }
    /**
     * Already holding no focus makes this a no-op; a failed abandon keeps the current state.
     */
    private AudioFocus giveUpAudioFocus() {
        assertServiceThread();
        if (mAudioFocus == AudioFocus.NO_FOCUS_NO_DUCK) {
            return mAudioFocus;
        }
        if (mAudioFocusHelper.abandonFocus()) {
            mAudioFocus = AudioFocus.NO_FOCUS_NO_DUCK;
        }
        return mAudioFocus;
    }
    /**
     * Recycles a bitmap when run.
     */
    private static final class RecycleBitmapRunnable
        implements Runnable
    {
        // members
        private final Bitmap mBitmap;

        /**
         * A null bitmap is refused here, so run never meets a null.
         */
        private RecycleBitmapRunnable(final Bitmap bitmap)
        {
            if(bitmap == null)
                throw new IllegalArgumentException();

            mBitmap = bitmap;
        }

        @Override
        public void run()
        {
            // Frees the bitmap's pixels; anything still holding this bitmap can no longer draw it.
            mBitmap.recycle();
        }
    }

    /**
     * Hands out a copy of the loaded bitmap; replaced copies are recycled later on the ui thread.
     */
    private static class ClonedNetworkImagePackage extends NetworkImagePackage
    {
        /**
         * The loaded bitmap the current copy was made from; a different loaded bitmap means a new
         * copy is needed.
         */
        private Bitmap mCachedRawBitmap;
        private Bitmap mCachedClonedBitmap;

        public ClonedNetworkImagePackage(Context context)
        {
            super(context);
        }

        @Override
        public Bitmap getBitmap()
        {
            // Blocked so that no caller receives the loaded bitmap itself, which could later be
            // recycled or shared with the image loader.
            throw new IllegalStateException("cannot get bitmap directly, use cloned bitmap");
        }

        /**
         * Reuses the copy while the loaded bitmap is unchanged and the copy is not recycled.
         * Otherwise it makes a new copy and sends the old one to the UI thread for recycling with
         * a 1000 ms argument. A null loaded bitmap clears both caches and returns null.
         */
        public Bitmap getClonedBitmap()
        {
            final Bitmap bitmap = super.getBitmap();

            if(bitmap == null)
            {
                mCachedRawBitmap = null;
                mCachedClonedBitmap = null;
                return null;
            }

            if(bitmap == mCachedRawBitmap && !mCachedClonedBitmap.isRecycled())
                return mCachedClonedBitmap;

            mCachedRawBitmap = bitmap;

            if(mCachedClonedBitmap != null && !mCachedClonedBitmap.isRecycled())
                JSAThreadUtil.runOnUiThread(new RecycleBitmapRunnable(mCachedClonedBitmap), 1000L);

            mCachedClonedBitmap = JSABitmapUtil.cloneBitmap(mCachedRawBitmap);
            return mCachedClonedBitmap;
        }
    }

    /**
     * PREPARED means the item was handed to the player for asynchronous preparation, not that it
     * is ready to play.
     */
    private enum PrepareTrackResult
    {
        PREPARED,
        NOT_PREPARED_REQUIRES_EXTERNAL_STORAGE,
        NOT_PREPARED_NOT_PLAYABLE,
        NOT_PREPARED_NO_TRACK,
    }

    /**
     * Error text is null for PREPARED and holds the toast to show otherwise.
     */
    private static class PrepareTrackResultBundle
    {
        private final PrepareTrackResult mResult;
        private final String mErrorToastText;

        private PrepareTrackResultBundle(final PrepareTrackResult result, final String errorToastText)
        {
            if(result == null)
                throw new IllegalArgumentException("result cannot be null");

            mResult = result;
            mErrorToastText = errorToastText;
        }
    }

    /**
     * Keeps the service alive; when it runs out the queue is saved and the service stops.
     */
    private final class PlayerCountdownTimer extends SDICountdownTimer implements SDICountdownTimer.OnTimerListener
    {
        /**
         * Counts down 600000 ms (ten minutes). Each handled intent extends it by that span,
         * preparing or playing keeps it alive forever, and stopping playback returns it to the
         * countdown. When it runs out, the queue is saved and the service stops.
         */
        public PlayerCountdownTimer(final Handler serviceHandler)
        {
            // ten minutes
            super(serviceHandler, 600000L, null);
            SDIApplication.isDebugging();
            setTimerListener(this);
        }

        public void keepAliveForLonger()
        {
            SDIApplication.isDebugging();
            super.keepAliveFor(600000L);
        }

        @Override
        public synchronized void keepAliveForever()
        {
            super.keepAliveForever();
            logKeepAlive();
        }

        public void cancelKeepAliveForever()
        {
            SDIApplication.isDebugging();
            super.cancelKeepAliveForever(600000L);
            logKeepAlive();
        }

        @Override
        public void onShutdown()
        {
            SDIPlayerService.this.assertServiceThread();
            // The save is queued on the executor before stopping; onDestroy then shuts the
            // executor down, and already queued tasks still run.
            SDIPlayerService.this.saveQueueInBackground();
            SDIPlayerService.this.stopSelfOnServiceThread();
        }

        private void logKeepAlive()
        {
            if(!SDIApplication.isDebugging())
                return;

            if(isKeepAliveForever())
            {
                JSALogUtil.v("player service keep alive forever");
                return;
            }

            // Remaining time is the keep-alive deadline minus the current uptime.
            JSALogUtil.v(
                "player service keep alive for: " +
                JSATimeUtil.humanReadableDuration(
                    getKeepAliveUntilUptimeMillis() - SystemClock.uptimeMillis()
                )
            );
        }

        @Override
        public void onStartup()
        {
        }
    }

    /**
     * Holds the wake lock while it is kept alive.
     */
    private final class WakelockCountdownTimer extends SDICountdownTimer implements SDICountdownTimer.OnTimerListener
    {
        /**
         * Holds the wake lock while preparing or playing and for 30000 ms after. onStartup
         * acquires it and onShutdown releases it.
         */
        public WakelockCountdownTimer(final Handler serviceHandler)
        {
            // thirty seconds
            super(serviceHandler, 30000L, null);
            SDIApplication.isDebugging();
            setTimerListener(this);
        }

        @Override
        public synchronized void keepAliveForever()
        {
            super.keepAliveForever();
            logKeepAlive();
        }

        public void cancelKeepAliveForever()
        {
            SDIApplication.isDebugging();
            super.cancelKeepAliveForever(30000L);
            logKeepAlive();
        }

        @Override
        public void onShutdown()
        {
            // Releasing a wake lock that is not held throws, and onDestroy may already have
            // released it.
            if(SDIPlayerService.this.mWakeLock.isHeld())
                SDIPlayerService.this.mWakeLock.release();
        }

        @Override
        public void onStartup()
        {
            SDIPlayerService.this.mWakeLock.acquire();
        }

        private void logKeepAlive()
        {
            if(!SDIApplication.isDebugging())
                return;

            if(isKeepAliveForever())
            {
                JSALogUtil.v("wakelock keep alive forever");
                return;
            }

            JSALogUtil.v(
                "wakelock keep alive for: " +
                JSATimeUtil.humanReadableDuration(
                    getKeepAliveUntilUptimeMillis() - SystemClock.uptimeMillis()
                )
            );
        }
    }

    /**
     * Renovates a play queue item from a broadcast and announces the change.
     */
    private static class RenovateItemRunnable implements Runnable
    {
        /**
         * Runs on the background executor. The item updates itself from the broadcast, and only
         * when it reports a change is "play_queue_item_renovated" broadcast with its locker id so
         * listeners can refresh.
         */
        private final Intent mBroadcast;
        private final Context mContext;
        private final SDIPlayableItem mItem;

        private RenovateItemRunnable(final Context context, final SDIPlayableItem item, final Intent broadcast)
        {
            if(item == null || broadcast == null)
                throw new IllegalArgumentException();

            mBroadcast = broadcast;
            mContext = context;
            mItem = item;
        }

        @Override
        public void run()
        {
            Thread.currentThread().setName("SDIPlayerService:RenovateItemRunnable");

            // false means nothing changed, so no broadcast is sent.
            if(!mItem.renovate(mBroadcast, null, null))
                return;

            final Intent intent = new Intent("play_queue_item_renovated");
            intent.putExtra("broadcast_extra_track_id", mItem.getLockerTrackId());
            JSABroadcastSender.sendBroadcast(mContext, intent);
        }
    }

    /**
     * The constructor captures the queue, position, current id, play offset, shuffle and repeat on
     * the calling thread. run then builds the id list and writes the saved state on the executor.
     * Queues made only of one-shot items are not saved.
     */
    private class SaveQueueRunnable implements Runnable
    {
        private final boolean mSave;
        private List<SDIPlayableItem> mPlayQueueItems;
        private final SDIPlayerServiceLoadUtil.PlayerSaveState mState;

        /**
         * Captures the current queue state up front so that run() can save it on a background thread.
         */
        private SaveQueueRunnable()
        {
            mState = new SDIPlayerServiceLoadUtil.PlayerSaveState();
            mSave = !isOneShotQueue();

            if(!mSave)
                return;

            final SDIPlayableItem currentTrackItem;

            currentTrackItem = getCurrentTrackItem();
            mState.mCurrentTrackId = currentTrackItem != null ? currentTrackItem.getLockerTrackId() : -1L;

            // build the play queue
            mPlayQueueItems = new ArrayList<SDIPlayableItem>(mPlayQueue);
            mState.mPlayQueuePosition = mQueuePosition;

            final int currentMediaPlayerPosition = mRemoteMediaPlayer.getCurrentMediaPlayerPosition();
            // An unknown player position of -1 is saved as 0.
            mState.mMediaPlayerCurrentPosition = (currentMediaPlayerPosition == -1) ? 0 : currentMediaPlayerPosition;

            // set shuffle and repeat
            mState.mShuffle = mShuffling;
            mState.mRepeatMode = mRepeatMode;
        }

        @Override
        public void run()
        {
            Thread.currentThread().setName("SDIPlayerService:SaveQueueRunnable");

            if(!mSave)
                return;

            mState.mPlayQueueDeviceTrackIds = SDIPlayerServiceLoadUtil.buildTrackIdList(mPlayQueueItems);
            SDIPlayerServiceLoadUtil.saveQueue(SDIPlayerService.this, mState, true);
        }
    }

    /**
     * Holds the loaded state together with the items rebuilt from its ids; both are required.
     */
    private static final class ReloadQueueResult
    {
        private final SDIPlayerServiceLoadUtil.PlayerSaveState mPlayerSaveState;
        private final List<? extends SDIPlayableItem> mPlayQueueItems;

        private ReloadQueueResult(final SDIPlayerServiceLoadUtil.PlayerSaveState state, final List<? extends SDIPlayableItem> items)
        {
            if(state == null || items == null)
                throw new IllegalArgumentException();

            mPlayerSaveState = state;
            mPlayQueueItems = items;
        }
    }

    /**
     * Loads the saved queue on a background thread and applies it in onPostExecute on the looper
     * passed in, which is the service looper. The background part rebuilds items from saved ids
     * and checks for cancellation between ids.
     */
    private class ReloadQueueAsyncTask extends JSADirectedAsyncTask<Void,Void,ReloadQueueResult>
    {
        private ReloadQueueAsyncTask(final Looper looper)
        {
            super(looper);
        }

        @Override
        protected ReloadQueueResult doInBackground(Void... params)
        {
            Thread.currentThread().setName(Thread.currentThread().getName() + " [" + getClass().getSimpleName() + "]");

            final SQLiteDatabase database = SDIApplication.getDbHelper().getReadableDatabase();

            // load queue
            final SDIPlayerServiceLoadUtil.PlayerSaveState state = SDIPlayerServiceLoadUtil.loadQueue(SDIPlayerService.this);
            // No saved state, or state without ids, gives null, which onPostExecute treats as
            // nothing to restore.
            if(state == null || state.mPlayQueueDeviceTrackIds == null)
                return null;

            // build tracks
            final List<SDIPlayQueueItem> items = new ArrayList<SDIPlayQueueItem>();
            for(final Long trackId : state.mPlayQueueDeviceTrackIds)
            {
                // cancelQueueReload cancels with interrupt allowed; checking here stops building
                // promptly once the user has edited the queue.
                if(isCancelled())
                    return null;

                if(trackId == null)
                    continue;

                final SDIPlayQueueItem item = buildPlayQueueItem(database, trackId);
                if(item == null)
                    continue;

                items.add(item);
            }

            return new ReloadQueueResult(state, items);
        }

        @Override
        protected void onPostExecute(ReloadQueueResult result)
        {
            assertServiceThread();

            // Null covers both a missing saved state and cancellation during loading.
            if(result == null)
                return;

            final SDIPlayerServiceLoadUtil.PlayerSaveState state = result.mPlayerSaveState;
            final List items = result.mPlayQueueItems;

            final SQLiteDatabase database = SDIApplication.getDbHelper().getReadableDatabase();

            // set shuffle
            if(state.mShuffle != null)
                setShuffle(state.mShuffle);

            // set repeat mode
            if(state.mRepeatMode != null)
                setRepeatMode(state.mRepeatMode);

            // set tracks
            setTracks(items);

            // The saved current id is rebuilt into an item and found in the queue by equals;
            // without an id the saved position is used instead. Neither starts playback.
            if(state.mCurrentTrackId != null)
            {
                // setCurrentTrack
                final SDIPlayQueueItem queueItem = buildPlayQueueItem(database, state.mCurrentTrackId);
                setCurrentTrack(queueItem);
            }
            else if(state.mPlayQueuePosition != null)
                setCurrentTrackToItemAtQueuePosition(state.mPlayQueuePosition);

            // setTracks clears the queue, which stops shuffle, so shuffle is started again here on
            // the loaded queue.
            if(state.mShuffle != null && state.mShuffle)
                startShuffle();

            try
            {
                // Prepares the restored current track at its saved offset without playing, with
                // go-next off and the usual retry budget.
                if(getCurrentTrackItem() != null && state.mMediaPlayerCurrentPosition != null)
                    prepareCurrentAndNextPlayableTrack(false, state.mMediaPlayerCurrentPosition, false, MAX_ERROR_RETRY_COUNT);
            }
            catch (Exception e)
            {
                JSALogUtil.e("error preparing reloaded track", e);
            }
        }
    }

    /**
     * The broadcast handler may deliver on another thread, so everything runs on the service
     * thread. Scan results refresh one-shot metadata, cache state changes update a mapped item in
     * the background, and network changes prepare the next item again.
     */
    @Override
    public void onReceiveBroadcast(final String action,final Intent intent)
    {
        runOnServiceThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (action.equals("media_files_scanned"))
                {
                    final SDIPlayableItem item = getCurrentTrackItem();

                    // Only one-shot items take their metadata from the media scan, so other
                    // current items need no refresh.
                    if (item == null || !(item instanceof SDIOneShotPlayableItem))
                        return;

                    updateRemoteControlState();
                    updatePlayerNotification();
                    return;
                }

                if (action.equals("track_cache_state_updated"))
                {
                    // -1 is the default when the extra is missing, and the renovation map never
                    // stores -1.
                    final long trackId = intent.getLongExtra("broadcast_extra_track_id", -1L);
                    final SDIPlayableItem renovationItem = getItemFromRenovationMap(trackId);
                    if (renovationItem == null)
                        return;

                    renovateItemInBackground(renovationItem, intent);
                    return;
                }

                if (action.equals("network_state_changed"))
                {
                    // Whether an item can play depends on network and Wi-Fi, so the next item is
                    // chosen again.
                    prepareNextPlayableItemNoException();
                    return;
                }
            }
        });
    }

    @Override
    public void onStateChange(final boolean isPlaying, final SDIRemoteMediaPlayer.State previousState, final SDIRemoteMediaPlayer.State newState)
    {
        assertServiceThread();

        // ignore non playing state changes
        if(!isPlaying)
            return;

        updatePlayerStateOnWriter();

        if(previousState.isPreparing())
            onCurrentMediaPlayerNoLongerPreparing();

        if(newState.isPlaying())
            onCurrentMediaPlayerPlaying();

        if(previousState.isPlaying())
            onCurrentMediaPlayerNoLongerPlaying();

        updateShutdownTimerOnStateChange(previousState, newState);
        updateRemoteControlState();
        updateCurrentTrackDurationOnWriter();
    }

    /**
     * Preparing or playing keeps both the service and the wake lock alive indefinitely; any other
     * state starts the normal countdowns again.
     */
    private void updateShutdownTimerOnStateChange(final SDIRemoteMediaPlayer.State between, final SDIRemoteMediaPlayer.State current)
    {
        assertServiceThread();

        if(!current.isPreparing() && !current.isPlaying())
        {
            mShutdownTimer.cancelKeepAliveForever();
            mWakeLockTimer.cancelKeepAliveForever();
        }
        else
        {
            mShutdownTimer.keepAliveForever();
            mWakeLockTimer.keepAliveForever();
        }
    }

    /**
     * Ignores players that have already been replaced. A non-default player that terminates falls
     * back to DEFAULT, which re-prepares at the last known position.
     */
    @Override
    public void onTerminateRemoteMediaPlayer(SDIRemoteMediaPlayer player)
    {
        assertServiceThread();

        JSALogUtil.i("Terminate Remote Media Player");

        if(player != mRemoteMediaPlayer)
            return;

        if(mRemoteMediaPlayerType.equals(RemoteMediaPlayerType.DEFAULT))
            return;

        setRemoteMediaPlayerType(RemoteMediaPlayerType.DEFAULT, null);
    }

    /**
     * Hands the service thread's looper to the player, matching the service-thread asserts in the
     * listener callbacks.
     */
    @Override
    public Looper getPlayerServiceThreadLooper()
    {
        return getServiceHandler().getLooper();
    }

    /**
     * Arrives from the application model listener registered in onCreate. Only storage folder and
     * gapless changes matter, and they are applied on the service thread.
     */
    @Override
    public void onEvent(final JSAPropertyChangeEvent event)
    {
        // bail without a property name
        final String name;

        name = event.getPropertyName();
        // Events without a property name cannot match either name and are dropped.
        if(name == null)
            return;

        // does this have the right name?
        if(!name.equals("storage_folder_state") && !name.equals("gapless_playback_permitted"))
            return;

        // rerun on our thread
        runOnServiceThread(new Runnable() {
            @Override
            public void run() {
                if (name.equals("storage_folder_state"))
                    onStorageFolderStateChange();
                else if (name.equals("gapless_playback_permitted"))
                    mRemoteMediaPlayer.setGaplessPlaybackPermitted(isGaplessPlaybackPermitted());
            }
        });
    }

    /**
     * Cancels any earlier reload before starting a new one, so at most one task can deliver a
     * result.
     */
    private synchronized void reloadQueueInBackground()
    {
        assertServiceOrUiThread();

        // cancel the current request
        cancelQueueReload();

        // reload
        mReloadQueueAsyncTask = new ReloadQueueAsyncTask(getServiceHandler().getLooper());
        mReloadQueueAsyncTask.execute();
    }

    /**
     * Appends the model's queue to mPlayQueue, which is empty at startup, and clamps the saved
     * position: 7 with 5 items gives 4, -3 gives 0, and an empty queue gives -1. It then restarts
     * shuffle, fills the renovation map and prepares the current track at its saved offset without
     * playing. The position is published later by the caller.
     */
    protected synchronized void reloadQueueFromModel()
    {
        assertServiceThread();

        // cancel any current reload
        cancelQueueReload();

        // add the current play queue
        final SDIPlayerModel playerModel;

        playerModel = SDIApplication.getApplicationModel().getPlayerModel();

        final List<SDIPlayableItem> items;

        items = playerModel.getCurrentPlayQueue();
        mPlayQueue.addAll(items);

        // get the current queue position
        mQueuePosition = mPlayQueue.size() == 0 ? -1 : Math.max(0, Math.min(playerModel.getCurrentPlayQueuePosition(), mPlayQueue.size() - 1));

        // restart current shuffle
        if(playerModel.isShuffling())
            startShuffle();

        // add to renovation map
        addItemsToRenovationMap(items);

        // prepare track
        prepareCurrentAndNextPlayableTrack(false, playerModel.getCurrentTrackPosition(), false);
    }

    /**
     * Safe to call with no reload pending; the field is cleared either way.
     */
    private synchronized void cancelQueueReload()
    {
        assertServiceOrUiThread();

        if(mReloadQueueAsyncTask != null)
            mReloadQueueAsyncTask.cancel(true);

        mReloadQueueAsyncTask = null;
    }

    /**
     * The SaveQueueRunnable constructor takes its snapshot now, on the calling thread; only the
     * write runs later on the executor.
     */
    private void saveQueueInBackground()
    {
        assertServiceOrUiThread();
        mBackgroundExecutor.execute(new SaveQueueRunnable());
    }

    /**
     * Both arguments are required; the update itself runs on the background executor.
     */
    private void renovateItemInBackground(final SDIPlayableItem item, final Intent intent)
    {
        assertServiceOrUiThread();

        if(item == null || intent == null)
            throw new IllegalArgumentException();

        mBackgroundExecutor.execute(new RenovateItemRunnable(this,item,intent));
    }

    /**
     * An empty queue counts as not one-shot; it is true only when every item is an
     * SDIOneShotPlayableItem.
     */
    private boolean isOneShotQueue()
    {
        assertServiceThread();

        // bail without any items
        if(mPlayQueue.size() == 0)
            return false;

        // are all the items one shot?
        for(int i = 0; i < mPlayQueue.size(); i++)
        {
            if(!(mPlayQueue.get(i) instanceof SDIOneShotPlayableItem))
                return false;
        }

        return true;
    }

    private void showToastMessage(final String content)
    {
        showToastMessage(content, Toast.LENGTH_SHORT);
    }

    private void showToastMessage(int contentResId)
    {
        showToastMessage(getString(contentResId), Toast.LENGTH_SHORT);
    }

    /**
     * Toasts are posted to the UI thread, so any thread may call this.
     */
    protected void showToastMessage(final String content, final int duration)
    {
        SDIApplication.runOnUiThread(new JSAShowToastRunnable(SDIPlayerService.this, content, duration));
    }

    /**
     * The application model serves as the storage folder state source for every playability check
     * here.
     */
    protected SDIStorageFolderStatePortal getStorageFolderStatePortal()
    {
        return SDIApplication.getApplicationModel();
    }

    protected boolean isStreamOverMobileNetwork()
    {
        return SDIApplication.getApplicationModel().getStreamModel().isStreamOverMobileNetworkEnabled();
    }

    protected boolean isGaplessPlaybackPermitted()
    {
        return SDIApplication.getApplicationModel().getPlayerModel().isGaplessPlaybackPermitted();
    }

    /**
     * The plural form is picked by queue length, so the default text reads differently for one
     * track than for several.
     */
    private static String getDefaultPlaybackErrorToastText(final Context context, final int numTracks)
    {
        return context.getResources().getQuantityString(R.plurals._toast_cannot_play_track_unknown_problem, numTracks);
    }

    /**
     * Throws IllegalStateException naming the current thread when called from neither the UI
     * thread nor the service thread.
     */
    protected void assertServiceOrUiThread()
    {
        if(!isUiThread() && !isServiceThread())
        {
            final Thread thread;

            thread = Thread.currentThread();
            throw new IllegalStateException("expected service or ui thread but was " + thread.getName());
        }
    }

    /**
     * Throws IllegalStateException for a null list or any null entry, and puts the list in the
     * message.
     */
    private static void assertListEntriesNonNull(final List<?> list)
    {
        // bail without a list
        if(list == null)
            throw new IllegalStateException("list is null");

        // find null entry
       if(JSAArrayUtil.find(list, new JSAArrayUtil.FindFunction<Object>()
       {
           @Override
           public boolean matches(final Object object)
           {
               return object == null;
           }
       }) != null)
       {
           throw new IllegalStateException("list contains null entry: " + list);
       }
    }

    /**
     * Runs the service thread at background priority, below the UI thread.
     */
    @Override
    protected int getServiceThreadPriority()
    {
        return Process.THREAD_PRIORITY_BACKGROUND;
    }
}
