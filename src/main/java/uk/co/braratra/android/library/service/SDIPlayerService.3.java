package uk.co.braratra.android.library.service;

import android.content.Intent;
import android.os.PowerManager;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import nz.co.meldavia.android.broadcast.JSABroadcastHandler;
import nz.co.meldavia.android.broadcast.JSABroadcastReceiver;
import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.service.JSASingleThreadedService;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSAMathUtil;
import nz.co.meldavia.android.util.JSAObjectUtil;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.portal.SDIStorageFolderStatePortal;
import uk.co.braratra.android.library.player.SDIAudioFocusHelper;
import uk.co.braratra.android.library.service.playerservice.SDIPlayerServiceUtil;
import uk.co.braratra.android.library.service.playerservice.SDIShuffleQueue;
import uk.co.braratra.android.library.service.playerservice.remote.SDIRemoteMediaPlayer;
import uk.co.braratra.android.library.ui.helper.SDIPlayableItem;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;

public class SDIPlayerService
        extends JSASingleThreadedService
        implements SDIAudioFocusHelper.AudioFocusable, JSABroadcastReceiver, SDIRemoteMediaPlayer.MediaPlayerListener<SDIPlayableItem, SDIPlayerServiceUtil.OnPreparedData>, JSAOnEventListener<JSAPropertyChangeEvent> {
    public enum RemoteMediaPlayerType {
        DEFAULT,
        CHROMECAST,
        CASKEID
    }

    private static boolean sIsRunning;

    public static final Integer PREVIOUS_BUTTON_TIME_CUTOFF = 4000;

	protected SDIRemoteMediaPlayer<SDIPlayableItem, SDIPlayerServiceUtil.OnPreparedData> mRemoteMediaPlayer;
    protected RemoteMediaPlayerType mRemoteMediaPlayerType;

    private final List<SDIPlayableItem> mPlayQueue = new ArrayList<SDIPlayableItem>();
    /**
     * -1 means no current track. getCurrentTrackItem returns null for it.
     */
    private int mQueuePosition = -1;
    private final SDIShuffleQueue<SDIPlayableItem> mShuffleQueue = new SDIShuffleQueue<SDIPlayableItem>();
    private boolean mShuffling;
	/**
	 * Progress ticks every 1000.
	 */
	private final PlayProgressTicker mPlayProgressTicker = new PlayProgressTicker(1000);
	/**
	 * With an unbounded LinkedBlockingQueue, ThreadPoolExecutor only adds threads past the core
	 * size when the queue is full. So tasks here run on one thread, one at a time. Idle threads
	 * are kept for 60000 ms.
	 */
	private final ThreadPoolExecutor mBackgroundExecutor = new ThreadPoolExecutor(1, 2, 60000, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());

	private final SDIPlayerServiceUtil.StateWriter mPlayerServiceStateWriter;
	private final PowerManager.WakeLock  mWakeLock;
	private final JSABroadcastHandler mBroadcastHandler;

	protected void onHandleIntentExternalPausePlayer(Intent intent) {
        assertServiceThread();
		pausePlayer();
	}

    protected void onHandleIntentGoNextTrack(Intent intent) {
        assertServiceThread();
        goNextTrack(intent.getBooleanExtra("cycle", false), intent.getBooleanExtra("play", false), intent.getBooleanExtra("go_next_on_playback_failure", false));
    }

    protected void onHandleIntentExternalGoNextTrack(Intent intent) {
        assertServiceThread();
        // The external next-track defaults are play and cycle both true. The internal handler
        // defaults both to false.
        boolean play = intent.getBooleanExtra("play", true);
        goNextTrack(intent.getBooleanExtra("cycle", true), play, intent.getBooleanExtra("go_next_on_playback_failure", false));
		if(JSAObjectUtil.equals(intent.getStringExtra("section"), "home_screen_widget"))
		{
			SDIAnalyticsUtil.trackEventHomeScreenWidgetNextTrack();
		}
    }

    protected void onHandleIntentExternalStartPlayer(Intent intent) {
        assertServiceThread();
		startPlayer(true);
	}

    protected void onHandleIntentExternalStopPlayer(Intent intent) {
        assertServiceThread();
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
        // Unlike the internal toggle, this pauses whenever something is playing or preparing,
        // wherever the playback is.
        if (isPlayingOrPreparingToPlay()) {
            pausePlayer();
        } else {
            startPlayer(true);
        }
    }

    protected void onHandleIntentToggleStartPausePlayer(Intent intent) {
        assertServiceThread();
        boolean goNextOnPlaybackFailure = intent.getBooleanExtra("go_next_on_playback_failure", false);
        // Playback on another device is never paused from here. In that case, and when idle, the
        // toggle starts local playback.
        if (isPlayingOrPreparingToPlay() && mRemoteMediaPlayer.isPlaybackFromThisDevice()) {
            pausePlayer();
        } else {
            startPlayer(goNextOnPlaybackFailure);
        }
    }

    private void onHandleIntentToggleShuffle(Intent intent) {
        assertServiceThread();
		// The event is tracked only when shuffle is being switched on. The check runs before
		// toggleShuffle flips the flag.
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
        setCurrentTrackPlaybackPositionPercent(intent.getFloatExtra("current_position_percent", 0));
    }

    private void onHandleIntentSetCurrentTrack(Intent intent) {
        assertServiceThread();
        // The parcelable extra is cast straight to SDIPlayableItem.
        setCurrentTrack((SDIPlayableItem) intent.getParcelableExtra("track"), intent.getBooleanExtra("play", false), intent.getBooleanExtra("restart", false));
    }

    private void onHandleIntentSetCurrentTrackToItemAtQueuePosition(Intent intent) {
        assertServiceThread();
        setCurrentTrackToItemAtQueuePosition(intent.getIntExtra("queue_position", 0), intent.getBooleanExtra("play", false), intent.getBooleanExtra("restart", false));
    }

    private void onHandleIntentClearPlayQueue(Intent intent) {
        assertServiceThread();
        clearPlayQueue(true, true);
    }

    private void onHandleIntentMoveTrackAtPosition(Intent intent) {
        assertServiceThread();
        moveTrackAtPosition(intent.getIntExtra("from_position", 0), intent.getIntExtra("to_position", 0));
    }

    private void onHandleIntentRemoveTracksAtPositions(Intent intent) {
        assertServiceThread();
        int[] extraPositions = intent.getIntArrayExtra("extra_positions");
        // If the positions array is missing, the intent is ignored. Nothing is removed and nothing
        // is reported.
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
        // onDestroy runs on the UI thread, while the intent handlers assert the service thread.
        assertUiThread();
		// The running flag is cleared first, so other code sees the service as stopped while
		// teardown goes on.
		sIsRunning = false;
		cancelPlayerNotification();
		// The wake lock is released only if held, so a second release cannot throw.
		if(mWakeLock.isHeld()) mWakeLock.release();
		SDIApplication.getApplicationModel().unregisterListener(this);
		mBroadcastHandler.stopHandling();
		// shutdown lets queued background tasks finish but accepts no new ones.
		mBackgroundExecutor.shutdown();
		unregisterMediaButtonsAndRemoteControlClient(true);
		mPlayProgressTicker.stop();
        mRemoteMediaPlayer.releaseAsync(true);
		cancelQueueReload();
		// The writer is reset to NO_TRACK after the player is released and before super.onDestroy.
		getPlayerServiceStateWriter().setPlayerState(SDIPlayerServiceUtil.PlayerState.NO_TRACK);
		super.onDestroy();
	}

    protected int getCurrentTrackPlaybackPosition() {
        assertServiceThread();
        return mRemoteMediaPlayer.getCurrentMediaPlayerPosition();
    }

	private boolean setCurrentTrackPlaybackPositionPercent(float percent) {
        assertServiceThread();
        int currentMediaPlayerDuration = mRemoteMediaPlayer.getCurrentMediaPlayerDuration();
        // A duration of -1 means the player cannot report one yet. No seek is tried then, and the
        // writer keeps its old position.
        if (currentMediaPlayerDuration == -1) return false;
		JSALogUtil.logTimeCurrentMethod(currentMediaPlayerDuration);
		// The percent is on a 0 to 100 scale. The product is rounded before the integer divide, so
		// with a duration of 200000 and 25 percent, round(5000000) / 100 gives 50000.
		int position = Math.round((currentMediaPlayerDuration * percent)) / 100;
		if (!seekTo(position)) return false;
        updateCurrentTrackPlaybackPositionOnWriter();
		JSALogUtil.currentMethod("seek complete");
		return true;
	}

	protected SDIPlayableItem getCurrentTrackItem() {
        assertServiceThread();
		if(mPlayQueue.size() == 0) return null;
		// The position is checked even when shuffling. A -1 here means no current item in either
		// mode.
		if(mQueuePosition == -1) return null;
		if(mShuffling)
		{
			// In shuffle mode, the shuffle queue maps its own index to an item in mPlayQueue.
			// mQueuePosition is not used for the lookup.
			return mShuffleQueue.getCurrentRawItem(mPlayQueue);
		}
		return mPlayQueue.get(mQueuePosition);
	}

    private SDIPlayableItem getTrackItemOffsetFromCurrent(int offset) {
        assertServiceThread();
        // Offsets count in shuffle order when shuffling, and in queue order otherwise.
        int currentIndex = mShuffling ? mShuffleQueue.getCurrentShuffleIndex() : mQueuePosition;
        int offsetTarget = currentIndex + offset;
        // The target must fall inside the queue. This method never wraps, so callers pass offsets
        // that are already resolved.
        if (offsetTarget < 0 || offsetTarget >= mPlayQueue.size()) throw new IllegalArgumentException("invalid offset: " + offset + " " + currentIndex + " " + mShuffling + " " + mPlayQueue.size());
        SDIPlayableItem item = mShuffling ? mShuffleQueue.getRawItem(offsetTarget, mPlayQueue) : mPlayQueue.get(offsetTarget);
        return item;
    }

    private SDIPlayableItem getNextPlayableTrack(boolean cycleQueue) {
        assertServiceThread();
        if (mPlayQueue.size() == 0) return null;
        int rawIndex = mShuffling ? mShuffleQueue.getCurrentShuffleIndex() : mQueuePosition;
        Integer rawIndexNext = getNextPlayableTrackIndex(cycleQueue);
        // When cycling and no playable item turns up, the current index is kept, so the current
        // item is returned again. When not cycling, the looked-up result is used as it is.
        rawIndex = rawIndexNext != null || !cycleQueue ? rawIndexNext : rawIndex;
        SDIPlayableItem item = mShuffling ? mShuffleQueue.getRawItem(rawIndex, mPlayQueue) : mPlayQueue.get(rawIndex);
        return item;
    }

    private SDIPlayableItem getNextTrack(int offset) {
        return getNextTrack(offset, isCycleQueueOnPlayback());
    }

	private SDIPlayableItem getNextTrack(int offset, boolean cycleQueue) {
        assertServiceThread();
        if (mPlayQueue.size() == 0) throw new IllegalArgumentException("invalid play queue size: " + mPlayQueue.size());
		// The offset must be at least 1. Zero and negative steps are refused rather than read as
		// "current" or "previous".
		if(offset <= 0) throw new IllegalArgumentException("invalid count: " + offset);
        int currentIndex = mShuffling ? mShuffleQueue.getCurrentShuffleIndex() : mQueuePosition;
        int offsetTarget = currentIndex + offset;
        // Cycling wraps the target around the queue. With 5 items, current 3 and offset 4, the
        // target is 7 % 5 = 2. Without cycling, any target past the end is rejected below.
        if (cycleQueue) offsetTarget %= mPlayQueue.size();
        if (offsetTarget >= mPlayQueue.size()) throw new IllegalArgumentException("invalid count: " + offset + " " + currentIndex + " " + mShuffling + " " + mPlayQueue.size());
        SDIPlayableItem item = mShuffling ? mShuffleQueue.getRawItem(offsetTarget, mPlayQueue) : mPlayQueue.get(offsetTarget);
        return item;
    }

    private SDIPlayableItem getPreviousTrack(boolean cycleQueue) {
        assertServiceThread();
        if (mPlayQueue.size() == 0) return null;
        int rawIndex = mShuffling ? mShuffleQueue.getCurrentShuffleIndex() : mQueuePosition;
        Integer rawIndexPrevious = getPreviousPlayableTrackIndex(cycleQueue);
        rawIndex = rawIndexPrevious != null || !cycleQueue ? rawIndexPrevious : rawIndex;
        SDIPlayableItem item = mShuffling ? mShuffleQueue.getRawItem(rawIndex, mPlayQueue) : mPlayQueue.get(rawIndex);
        return item;
    }
	
	private boolean isPlayingOrPreparingToPlay() {
        assertServiceThread();
        return mRemoteMediaPlayer.getCurrentMediaPlayerState().isPlayingOrPreparingToPlay();
	}

	private boolean isPreparingToPlay() {
        assertServiceThread();
        return mRemoteMediaPlayer.getCurrentMediaPlayerState().isPreparingToPlay();
	}
	
	protected void goNextTrack(boolean cycleQueue, boolean handleNoPlayableTracks, boolean useMockContent) {
        assertServiceThread();
		if(mPlayQueue.size() == 0) return;
		Integer nextPosition = getNextPlayableTrackIndex(cycleQueue);
		if(nextPosition == null) return;
		if(mShuffling) setShuffleIndex(nextPosition);
		else setQueuePosition(nextPosition);
        // The new current item may already be loaded in the prepared next player. In that case the
        // service switches to it instead of preparing it again. It then prepares the item after it
        // and copies the buffer, duration and position of the new player to the writer.
        if (jumpToNextMediaPlayerForCurrentItem()) {
            // The second and third flags are passed through to startPlayer or
            // prepareCurrentAndNextPlayableTrack as they are. If the second is false, the player
            // is left paused on the new track.
            if (handleNoPlayableTracks) {
                startPlayer(useMockContent);
            } else {
                pausePlayer();
            }
            prepareNextPlayableItemNoException();
            updateCurrentTrackBufferPercentOnWriter(mRemoteMediaPlayer.getCurrentMediaPlayerBufferPercent());
            updateCurrentTrackDurationOnWriter(mRemoteMediaPlayer.getCurrentMediaPlayerDuration());
            updateCurrentTrackPlaybackPositionOnWriter(mRemoteMediaPlayer.getCurrentMediaPlayerPosition());
        } else {
            prepareCurrentAndNextPlayableTrack(handleNoPlayableTracks, 0, useMockContent);
        }
	}

    private Integer getNextPlayableTrackIndex(boolean cycleQueue) {
        int rawIndex = mShuffling ? mShuffleQueue.getCurrentShuffleIndex() : mQueuePosition;
        // At the last item with no cycling there is nothing after it, so the scan never starts.
        if(rawIndex == mPlayQueue.size() - 1 && !cycleQueue) return null;
        rawIndex = (rawIndex + 1) % mPlayQueue.size();
        boolean isConnected = SDIApplication.getDeviceState().isNetworkConnected();
        boolean isWifi = SDIApplication.getDeviceState().isWifiConnected();
        SDIStorageFolderStatePortal storageFolderStatePortal = getStorageFolderStatePortal();
        boolean checkedFirst = false;
        // The scan starts at the item after the current one. When cycling, it stops once it wraps
        // back to the current index, so the current item itself is never tested. Without cycling,
        // it stops at the end of the queue.
        while(true) {
            if(checkedFirst) break;
            SDIPlayableItem nextItem = mPlayQueue.get(rawIndex);
            if(nextItem.isPlayable(isConnected, isWifi, storageFolderStatePortal, true)) return rawIndex;
            if(cycleQueue) {
                rawIndex = (rawIndex + 1);
                rawIndex = rawIndex % mPlayQueue.size();
                // The current index is re-read on each pass, in the same shuffle or plain index
                // space that rawIndex walks.
                if(rawIndex == (mShuffling ? mShuffleQueue.getCurrentShuffleIndex() : mQueuePosition)) checkedFirst = true;
                continue;
            }
            rawIndex = rawIndex + 1;
            if(rawIndex == mPlayQueue.size()) break;
        }
        return null;
    }

    private boolean jumpToNextMediaPlayerForCurrentItem() {
        if (!mRemoteMediaPlayer.canJumpToNextMediaPlayer()) return false;
        SDIPlayableItem currentQueueItem = getCurrentTrackItem();
        if (currentQueueItem == null) throw new IllegalStateException("current queue item cannot be null");
        SDIPlayableItem nextQueueItem = mRemoteMediaPlayer.getNextMediaPlayerItem();
        if (nextQueueItem == null) throw new IllegalStateException("next manager item cannot be null");
        // The jump is made only when the prepared item equals the new current item. Otherwise the
        // prepared player holds something stale, and a full prepare is done instead.
        if (!currentQueueItem.equals(nextQueueItem)) return false;
        return mRemoteMediaPlayer.jumpToNextMediaPlayer();
    }

    private void goNextTrack(int offset) {
        goNextTrack(offset, isCycleQueueOnPlayback());
    }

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

    protected int findNextPlayableItem(boolean cycleQueue) {
        assertServiceThread();
        if (mPlayQueue.size() == 0) return -1;
        int initialRawIndex = mShuffling ? mShuffleQueue.getCurrentShuffleIndex() : mQueuePosition;
        boolean isConnected = SDIApplication.getDeviceState().isNetworkConnected();
        boolean isWifi = SDIApplication.getDeviceState().isWifiConnected();
        SDIStorageFolderStatePortal storageFolderStatePortal = getStorageFolderStatePortal();
        // This returns a step count from 1 to the queue size, not a queue index. Without cycling,
        // reaching index 0 means the scan has wrapped past the end, so it gives -1.
        for (int i = 1; i <= mPlayQueue.size(); i++) {
            int rawIndex = (initialRawIndex + i) % mPlayQueue.size();
            if (!cycleQueue && rawIndex == 0) return -1;
            // After a wrap this offset is negative. getTrackItemOffsetFromCurrent adds it back to
            // the current index, which lands on rawIndex again.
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

    protected SDIPlayableItem getNextPlayableItem(boolean cycleQueue) {
        assertServiceThread();
        int offset = findNextPlayableItem(cycleQueue);
        if (offset == -1) return null;
        int initialRawIndex = mShuffling ? mShuffleQueue.getCurrentShuffleIndex() : mQueuePosition;
        // Turns the step count from findNextPlayableItem back into a raw index, using the same
        // modulo as the scan.
        int rawIndex = (initialRawIndex + offset) % mPlayQueue.size();
        SDIPlayableItem item = mShuffling ? mShuffleQueue.getRawItem(rawIndex, mPlayQueue) : mPlayQueue.get(rawIndex);
        return item;
    }

    protected void goPreviousTrack(boolean cycleQueue, boolean handleNoPlayableTracks) {
        assertServiceThread();
        if (mPlayQueue.size() == 0) return;
        Integer previousPosition = getPreviousPlayableTrackIndex(cycleQueue);
        if (previousPosition == null) return;
        if (mShuffling) setShuffleIndex(previousPosition);
        else setQueuePosition(previousPosition);
        prepareCurrentAndNextPlayableTrack(handleNoPlayableTracks, 0, false);
    }

    private Integer getPreviousPlayableTrackIndex(boolean cycleQueue) {
        int rawIndex = mShuffling ? mShuffleQueue.getCurrentShuffleIndex() : mQueuePosition;
        // At the first item with no cycling there is no previous item.
        if (rawIndex == 0 && !cycleQueue) return null;
        // mod is used instead of %, so stepping back from index 0 lands on the last item when
        // cycling.
        rawIndex = JSAMathUtil.mod(rawIndex - 1, mPlayQueue.size());
        boolean isConnected = SDIApplication.getDeviceState().isNetworkConnected();
        boolean isWifi = SDIApplication.getDeviceState().isWifiConnected();
        SDIStorageFolderStatePortal storageFolderStatePortal = getStorageFolderStatePortal();
        boolean checkedFirst = false;
        // This mirrors the forward scan. When cycling it walks backwards until it returns to the
        // current index, which is not tested again. Without cycling it stops before index 0
        // underflows.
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

	private void goPreviousTrackOrRestartTrack(boolean cycleQueue, boolean handleNoPlayableTracks) {
        assertServiceThread();
		// A press early in the track moves to the previous playable track. Once the position
		// reaches PREVIOUS_BUTTON_TIME_CUTOFF or later, the same press restarts the current track
		// instead.
		if(mRemoteMediaPlayer.getCurrentMediaPlayerPosition() < PREVIOUS_BUTTON_TIME_CUTOFF) {
			goPreviousTrack(cycleQueue, handleNoPlayableTracks);
            return;
        }
        // A restart never skips ahead when playback fails.
        restartPlayer(false);
	}

    /**
     * The writer may be read from either thread.
     */
    protected SDIPlayerServiceUtil.StateWriter getPlayerServiceStateWriter() {
        assertServiceOrUiThread();
        return mPlayerServiceStateWriter;
    }
}
