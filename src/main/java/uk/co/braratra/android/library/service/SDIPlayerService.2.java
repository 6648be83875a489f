package uk.co.braratra.android.library.service;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Parcelable;
import android.os.PowerManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import nz.co.meldavia.android.broadcast.JSABroadcastHandler;
import nz.co.meldavia.android.broadcast.JSABroadcastReceiver;
import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.service.JSASingleThreadedService;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSAObjectUtil;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.player.SDIAudioFocusHelper;
import uk.co.braratra.android.library.service.playerservice.SDIPlayerServiceUtil;
import uk.co.braratra.android.library.service.playerservice.remote.SDIRemoteMediaPlayer;
import uk.co.braratra.android.library.ui.helper.SDIOneShotPlayableItem;
import uk.co.braratra.android.library.ui.helper.SDIPlayableItem;

/**
 * The music playback service. Holds the static helpers that start the service
 * with an action intent, the lifecycle callbacks, and the dispatch of incoming
 * intents to their handlers.
 */
public class SDIPlayerService
	extends JSASingleThreadedService
    implements SDIAudioFocusHelper.AudioFocusable, JSABroadcastReceiver, SDIRemoteMediaPlayer.MediaPlayerListener<SDIPlayableItem, SDIPlayerServiceUtil.OnPreparedData>,
		JSAOnEventListener<JSAPropertyChangeEvent>
{
	// static
	public enum RemoteMediaPlayerType {
		/**
		 * The value is carried in intents as a Serializable extra under
		 * "remote_media_player_type".
		 */
		DEFAULT, CHROMECAST, CASKEID
	}

	// members
	private final List<SDIPlayableItem> mPlayQueue = new ArrayList<SDIPlayableItem>();
	private boolean mOnCreateDeferredComplete;
	private final SDIPlayerServiceUtil.StateWriter mPlayerServiceStateWriter;
	private final JSABroadcastHandler mBroadcastHandler;
	private final PowerManager.WakeLock mWakeLock;
	private final PlayerCountdownTimer mShutdownTimer;

	//
    // PUBLIC STATIC AND PROTECTED EXTERNAL API - used to send actions to this service
	//

	protected static void externalAddTracksToQueue(Context context, Class<? extends SDIPlayerService> playerServiceClass, List<? extends SDIPlayableItem> tracks) {
		// Null arguments fail fast here in the caller, before any intent is built.
		if (context == null || tracks == null)
			throw new IllegalArgumentException();
		// Rejects null entries before the intent is sent, so a bad list fails in the caller and
		// not later on the service thread.
		assertListEntriesNonNull(tracks);
		Intent serviceIntent = getActionIntent(context, playerServiceClass, "add_tracks_to_queue");
		// The items travel through the in-memory bundle manager, not as intent extras. They are
		// wrapped in a new ArrayList, so later changes to the caller's list do not change what is
		// queued.
		SDIApplication.getMemoryBundleManager().putExtra(serviceIntent, "tracks", new ArrayList<SDIPlayableItem>(tracks));
		context.startService(serviceIntent);
	}

	/**
	 * @deprecated Use externalRemoveTracksFromQueue(Context context, Class<? extends SDIPlayerService> playerServiceClass, long[] trackIds)
	 */
	@Deprecated
	public static void externalRemoveTracksFromQueue(Context context, long[] trackIds) {
		// The deprecated overloads resolve the service class from the application's player service
		// launcher and then delegate to the class-taking version.
		externalRemoveTracksFromQueue(context, SDIApplication.getPlayerServiceLauncher().getPlayerServiceClass(), trackIds);
	}


	protected static void externalRemoveTracksFromQueue(Context context, Class<? extends SDIPlayerService> playerServiceClass, long[] trackIds) {
		if (context == null || trackIds == null)
			throw new IllegalArgumentException();
		Intent serviceIntent = getActionIntent(context, playerServiceClass, "remove_tracks_from_queue");
		// A copy of all trackIds.length ids goes through the in-memory bundle manager. The handler
		// reads this array from the "track_ids" key.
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

	protected static void externalGoPreviousTrack(Context context, Class<? extends SDIPlayerService> playerServiceClass, boolean cycle, boolean play) {
		if (context == null)
			throw new IllegalArgumentException();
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

	protected static void externalGoNextTrack(Context context, Class<? extends SDIPlayerService> playerServiceClass, boolean cycle, boolean play, boolean goNextOnPlaybackFailure) {
		if (context == null)
			throw new IllegalArgumentException();
		Intent serviceIntent = getActionIntent(context, playerServiceClass, "go_next_track");
		serviceIntent.putExtra("cycle", cycle);
		serviceIntent.putExtra("play", play);
		// "go_next_on_playback_failure" is the same key used by the start, restart and toggle
		// helpers.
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

	protected static void externalToggleStartPausePlayer(Context context, Class<? extends SDIPlayerService> playerServiceClass, boolean onPlaybackFailure) {
		if (context == null)
			throw new IllegalArgumentException();
		Intent serviceIntent = getActionIntent(context, playerServiceClass, "toggle_start_pause_player");
		// The parameter is named onPlaybackFailure but is stored under
		// "go_next_on_playback_failure", the key the handlers read.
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

	protected static void externalSetCurrentTrackPosition(Context context, Class<? extends SDIPlayerService> playerServiceClass, float currentPositionPercent) {
		if (context == null)
			throw new IllegalArgumentException();
		Intent serviceIntent = getActionIntent(context, playerServiceClass, "set_current_position_percent");
		// The position is sent as a percentage of the track rather than as a time value.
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

	protected static void externalSetCurrentTrack(Context context, Class<? extends SDIPlayerService> playerServiceClass, SDIPlayableItem track, boolean play, boolean restart) {
		if (context == null || track == null)
			throw new IllegalArgumentException();
		Intent serviceIntent = getActionIntent(context, playerServiceClass, "set_current_track");
		// The track must implement Parcelable to be put in the intent. Otherwise this cast throws
		// ClassCastException before the service is started.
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

	protected static void externalSetCurrentTrackToItemAtQueuePosition(Context context, Class<? extends SDIPlayerService> playerServiceClass, int position, boolean play, boolean restart) {
		if (context == null)
			throw new IllegalArgumentException();
		Intent serviceIntent = getActionIntent(context, playerServiceClass, "set_current_track_to_item_at_queue_position");
		// The position is sent as-is. Any range check against the queue happens when the intent is
		// handled.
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
		// A single position is wrapped in a one-element array, so it shares the multi-position
		// action.
		externalRemoveTracksAtPositions(context, playerServiceClass, new int[]{ position });
	}

	/**
	 * @deprecated Use externalRemoveTracksAtPositions(Context context, Class<? extends SDIPlayerService> playerServiceClass, int[] positions)
	 */
	@Deprecated
	public static void externalRemoveTracksAtPositions(Context context, int[] positions) {
		externalRemoveTracksAtPositions(context, SDIApplication.getPlayerServiceLauncher().getPlayerServiceClass(), positions);
	}

	protected static void externalRemoveTracksAtPositions(Context context, Class<? extends SDIPlayerService> playerServiceClass, int[] positions) {
		if (context == null)
			throw new IllegalArgumentException();
		Intent serviceIntent = getActionIntent(context, playerServiceClass, "remove_tracks_at_positions");
		// The array goes in as a normal intent extra under "extra_positions". A null array is
		// passed through.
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

	static protected void externalUpdatePlayerNotification(Context context, Class<? extends SDIPlayerService> playerServiceClass) {
		// The action intent is copied into a new Intent before starting the service.
		Intent serviceIntent = new Intent(getActionIntent(context, playerServiceClass, "action_update_player_notification"));
		context.startService(serviceIntent);
	}

	static protected void externalSetRemoteMediaPlayerType(Context context, Class<? extends SDIPlayerService> playerServiceClass, RemoteMediaPlayerType type, String deviceId) {
		Intent serviceIntent = getActionIntent(context, playerServiceClass, "action_set_remote_media_player_type");
		// The enum goes in as a Serializable extra. The device id may be null.
		serviceIntent.putExtra("remote_media_player_type", type);
		serviceIntent.putExtra("remote_media_player_device_id", deviceId);
		context.startService(serviceIntent);
	}

	// sends the requested type together with a conditional type
	static protected void externalSetRemoteMediaPlayerTypeConditional(Context context, Class<? extends SDIPlayerService> playerServiceClass, RemoteMediaPlayerType type, RemoteMediaPlayerType expectedCurrentType) {
		Intent serviceIntent = getActionIntent(context, playerServiceClass, "action_set_remote_media_player_type");
		serviceIntent.putExtra("remote_media_player_type", type);
		// This shares the action of the unconditional setter but carries the expected current type
		// instead of a device id. Presumably the handler applies the change only when the current
		// type matches.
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

	static protected void startService(Context context, Class<? extends SDIPlayerService> playerServiceClass) {
		// Starts the service with no action. onHandleIntent still runs the deferred setup and the
		// keep-alive, but dispatches to no handler.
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
		// The running flag and the wake lock are taken as soon as the service is created, before
		// any intent is handled.
		sIsRunning = true;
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

	static private boolean sIsRunning;
    /**
     * Must run on the service thread, once per service instance, before any action is handled.
     */
    private void onCreateDeferred() {
		assertServiceThread();
		if (mOnCreateDeferredComplete)
			throw new IllegalStateException("on create deferred complete");
		// The flag is set before any of the setup work runs. If a later step throws, setup is not
		// retried on the next intent. A second call is rejected by the check above.
		mOnCreateDeferredComplete = true;
		// The remote player type to restore is applied before the queue is loaded. No device id is
		// passed with it.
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

	protected SDIPlayerServiceUtil.StateWriter constructPlayerServiceStateWriter() {
		assertUiThread();
		// This is only valid while the final field is still unassigned, so it can run at most
		// once, during construction. The writer is an inner instance bound to the current player
		// model.
		if (mPlayerServiceStateWriter != null)
			throw new IllegalArgumentException("player service state writer already constructed");
		return SDIApplication.getApplicationModel().getPlayerModel().new Writer();
	}

	//
    // CALLED BY ANDROID SERVICE LIFE CYCLE UPON EVENT START
	//

	@Override
	protected void onHandleIntent(Intent intent) {
		assertServiceThread();
		// Deferred setup runs here, on the service thread, when the first intent arrives, because
		// onCreate runs on the UI thread and only does the minimal registration work. Every later
		// intent skips this step.
		if (!mOnCreateDeferredComplete)
			onCreateDeferred();
		String action = intent.getAction();
		// Actions are matched by exact string. An action that matches no branch is ignored apart
		// from the keep-alive below. The "external_" actions are handled separately from their
		// plain counterparts.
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
		// Every handler asserts the service thread because they change mPlayQueue and player
		// state, which are only touched from that thread.
		assertServiceThread();
		long[] trackIds = (long[]) SDIApplication.getMemoryBundleManager().getExtra(intent, "track_ids");
		List<SDIPlayableItem> tracks = (List<SDIPlayableItem>) SDIApplication.getMemoryBundleManager().getExtra(intent, "tracks");
		SQLiteDatabase db = SDIApplication.getDbHelper().getReadableDatabase();
		// An id array takes precedence over an item list. The external add helper sends only
		// "tracks", so its requests take the list branch.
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

	private void onHandleIntentCreateQueueWithTracks(Intent intent) {
		assertServiceThread();
		long[] trackIds = (long[]) SDIApplication.getMemoryBundleManager().getExtra(intent, "track_ids");
		List<SDIPlayableItem> tracks = (List<SDIPlayableItem>) SDIApplication.getMemoryBundleManager().getExtra(intent, "tracks");
		SDIPlayerServiceUtil.QueueParams params = (SDIPlayerServiceUtil.QueueParams) intent.getSerializableExtra("queue_params");
		SQLiteDatabase db = SDIApplication.getDbHelper().getReadableDatabase();
		// As with adding, track ids take precedence over an item list. The queue params are read
		// as a Serializable extra and may be absent.
		if (trackIds != null) {
			createQueueWithTracks(db, trackIds, params);
		} else {
			createQueueWithTracks(tracks, params);
		}
	}

	private void onHandleIntentPlayOneShotTrack(Intent intent) {
		assertServiceThread();
		final String oneShotPlayablePath = intent.getStringExtra("one_shot_playable_path");
		final Uri oneShotPlayableUri = (Uri) intent.getParcelableExtra("one_shot_playable_uri");
		SDIOneShotPlayableItem oneShotPlayableItem = null;
		// A file path takes precedence over a Uri. If neither extra is present, the intent is
		// dropped without playing anything.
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
		// A missing extra defaults to false, so a bare intent moves back without cycling and
		// without starting playback.
		boolean play = intent.getBooleanExtra("play", false);
		boolean cycle = intent.getBooleanExtra("cycle", false);
		goPreviousTrack(cycle, play);
	}

	protected void onHandleIntentExternalGoPreviousOrRestartTrack(Intent intent) {
		assertServiceThread();
		// The external variant ignores the intent extras and always cycles and plays.
		goPreviousTrackOrRestartTrack(true, true);
	}

	protected void onHandleIntentGoPreviousOrRestartTrack(Intent intent) {
		assertServiceThread();
		// A missing extra defaults to false for both flags.
		boolean play = intent.getBooleanExtra("play", false);
		boolean cycle = intent.getBooleanExtra("cycle", false);
		goPreviousTrackOrRestartTrack(cycle, play);
	}
}
