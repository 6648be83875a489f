package uk.co.braratra.android.library.service;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;
import nz.co.meldavia.android.broadcast.JSABroadcastReceiver;
import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.service.JSASingleThreadedService;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSAStringUtil;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.dagger.InjectPrivateSharedPreferences;
import uk.co.braratra.android.library.player.SDIAudioFocusHelper;
import uk.co.braratra.android.library.service.playerservice.SDIPlayerServiceUtil;
import uk.co.braratra.android.library.service.playerservice.SDIShuffleQueue;
import uk.co.braratra.android.library.service.playerservice.remote.SDIRemoteMediaPlayer;
import uk.co.braratra.android.library.service.playerservice.remote.caskeid.SDICaskeidMediaPlayer;
import uk.co.braratra.android.library.service.playerservice.remote.chromecast.SDIChromecastMediaPlayer;
import uk.co.braratra.android.library.ui.helper.SDIPlayQueueItem;
import uk.co.braratra.android.library.ui.helper.SDIPlayableItem;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;

/**
 * Playback service that owns the play queue, shuffle and repeat state, and the active remote media
 * player. Every state change is pushed to the player service state writer so clients see it. Most
 * methods assert the service thread, so callers must post work there rather than call in directly.
 */
public class SDIPlayerService extends JSASingleThreadedService implements SDIAudioFocusHelper.AudioFocusable, JSABroadcastReceiver, SDIRemoteMediaPlayer.MediaPlayerListener<SDIPlayableItem, SDIPlayerServiceUtil.OnPreparedData>, JSAOnEventListener<JSAPropertyChangeEvent> {

    @Inject @InjectPrivateSharedPreferences SharedPreferences mSharedPreferences;
    @Inject                                 SDIRuntimeConfig mRuntimeConfig;

    protected SDIRemoteMediaPlayer<SDIPlayableItem, SDIPlayerServiceUtil.OnPreparedData> mRemoteMediaPlayer;
    protected RemoteMediaPlayerType                                                       mRemoteMediaPlayerType;
    /**
     * Cached copy of the player state, refreshed whenever the writer is updated. It lets the
     * service reason about the last known state without asking the player again.
     */
    private   SDIRemoteMediaPlayer.State                                                  mApproxRemoteMediaPlayerCurrentTrackPlayerState = SDIRemoteMediaPlayer.State.IDLE;
    /**
     * Last known playback position, never overwritten with -1. When switching players, this is the
     * fallback if the old player is idle or in error and cannot report a position.
     */
    private   int                                                                         mApproxRemoteMediaPlayerCurrentTrackPlaybackPosition;
    private   SDIPlayerServiceUtil.RepeatMode                                             mRepeatMode = SDIPlayerServiceUtil.RepeatMode.REPEAT_OFF;
    private   boolean                                                                     mShuffling;
    private final SDIShuffleQueue<SDIPlayableItem> mShuffleQueue = new SDIShuffleQueue<SDIPlayableItem>();
    private final List<SDIPlayableItem>            mPlayQueue    = new ArrayList<SDIPlayableItem>();
    /**
     * Raw index into mPlayQueue, or -1 when nothing is current. It stays a raw index while
     * shuffling too, and setShuffleIndex converts the shuffle index back to it.
     */
    private       int                              mQueuePosition = -1;
    private       AudioFocus                       mAudioFocus = AudioFocus.NO_FOCUS_NO_DUCK;

    /**
     * Moves to a position in shuffle order. The raw queue position is then taken from the shuffle
     * queue, so the writer, notification and remote control always report the unshuffled index.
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
     * Sets the raw queue position without range checks and republishes everything that depends on
     * it. Callers must pass -1 or a valid index into mPlayQueue.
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

    /**
     * An empty queue is always reported as -1, even if mQueuePosition has not been reset yet.
     */
    private void updatePlayQueuePositionOnWriter() {
        assertServiceThread();
        SDIPlayerServiceUtil.StateWriter lPlayerServiceRuntimeStateWriter = getPlayerServiceStateWriter();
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
     * This is the only writer update that may also run on the UI thread.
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
     * Starts the current track. From IDLE or ERROR nothing can simply be resumed, so the track is
     * loaded again through playCurrentTrack. Any other state is started in place after the player
     * format is refreshed.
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
            updatePlayerFormat(lOnPreparedData);

            if (!startMediaPlayerPlaying()) {
                JSALogUtil.wtf("failure in player request to start: "+lCurrentState);
            }
        }
    }

    /**
     * Plays the current track from the start. If the seek to 0 is refused, for example on a player
     * without seek support, playback still starts from the current position rather than not at
     * all.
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
     * Returns false, leaving the player untouched, if audio focus was refused outright. Ducking
     * focus is enough to play. Media buttons are registered and the runtime config is told about
     * the track only after the player reports a successful start.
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

        registerMediaButtonsAndRemoteControlClient();
        final SDIPlayableItem lCurrentPlayableOnWriter = getCurrentTrackItem();
        final int             lDuration                = mRemoteMediaPlayer.getCurrentMediaPlayerDuration();

        // notify the runtime config that a track is playing
        if (lCurrentPlayableOnWriter != null) {
            SDIApplication.getRuntimeConfig().onPlayTrack(lCurrentPlayableOnWriter, lDuration);
        }

        return true;
    }

    /**
     * Full volume unless the player needs audio focus and only ducking is allowed, in which case
     * it plays at 0.5. Players that do not require focus always stay at 1.0.
     */
    private void updateMediaPlayerVolume() {
        assertServiceThread();
        float lNewVolume = 1.0f;

        // if we can only duck, and the player requires audio focus: play at half volume
        final boolean lPlayerRequiresAudioFocus = mRemoteMediaPlayer.isAudioFocusRequired();
        final boolean lCanOnlyDuckWithoutFocus  = (mAudioFocus == AudioFocus.NO_FOCUS_CAN_DUCK);
        if (lPlayerRequiresAudioFocus && lCanOnlyDuckWithoutFocus) {
            lNewVolume = 0.5f;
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
     * Does nothing if already shuffling, so the current shuffle order is not rebuilt. The shuffle
     * queue is seeded with the current raw position so the playing track stays current.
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
     * Does nothing if not shuffling. Clearing the shuffle queue leaves mQueuePosition as the raw
     * index of the track that was current.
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
     * Swaps the output player, for example local or cast, and carries over the position and
     * whether it was playing. If the new player cannot be built, the old one is kept and nothing
     * changes. The old player is released only after the new one exists.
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
            lContinuePlaying = lCurrentState.isPlayingOrPreparingToPlay();

        } else {
            // use the most recently saved remote media player position
            lCurrentPosition = mApproxRemoteMediaPlayerCurrentTrackPlaybackPosition;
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
        // Saved so the same player type can be restored later, read back by
        // getRestoreRemoteMediaPlayerType.
        saveRestoreRemoteMediaPlayerType(mRemoteMediaPlayerType);
        updateSeekSupportedOnWriter();

        // ask the new player to prepare the current track
        prepareCurrentAndNextPlayableTrack(lContinuePlaying, lCurrentPosition, false);
    }

    /**
     * Returns null for an unknown type, and the caller turns that into an IOException. A null type
     * fails at the switch with a NullPointerException, after the log line has handled null.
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

    private void saveRestoreRemoteMediaPlayerType(RemoteMediaPlayerType pType) {
        final SharedPreferences.Editor lEditor = mSharedPreferences.edit();

        lEditor.putString("restore_remote_media_player_type", JSAStringUtil.enumToString(pType));

        lEditor.apply();
    }

    private RemoteMediaPlayerType getRestoreRemoteMediaPlayerType() {
        final String lTypeString = mSharedPreferences.getString("restore_remote_media_player_type", null);

        // A missing or unrecognised saved value falls back to DEFAULT.
        return JSAStringUtil.stringToEnum(lTypeString, RemoteMediaPlayerType.DEFAULT, RemoteMediaPlayerType.class);
    }

    /**
     * Cycles through the modes: off, then all, then one, then back to off.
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
     * With pNotify false, the mode is stored and looping is applied even if the mode has not
     * changed. Analytics, the writer update and re-preparing the next item are skipped. With
     * pNotify true, an unchanged mode is a no-op.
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
        // Only REPEAT_ONE loops the player itself. REPEAT_ALL is handled by cycling the queue.
        mRemoteMediaPlayer.setCurrentMediaPlayerLooping(mRepeatMode.equals(SDIPlayerServiceUtil.RepeatMode.REPEAT_ONE));

        if (pNotify) {
            prepareNextPlayableItemNoException();
        }
    }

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

        int lQueuePosition = mQueuePosition;
        boolean lPlayerWasPlaying = isPlayingOrPreparingToPlay();
        boolean lLastRemovalCausedCurrentTrackRemoval = false;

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
            // Compares against mQueuePosition, the position before any removal. Because of that,
            // after an earlier lower removal this does not follow the shifted current track.
            lLastRemovalCausedCurrentTrackRemoval |= (lLastRemovalCausedCurrentTrackRemoval || iRemoveTrackPosition == mQueuePosition);
            mPlayQueue.remove(iRemoveTrackPosition);
            // update the index
            if (iRemoveTrackPosition == lQueuePosition) {
                // When the current track is removed, the next track slides into its index. If it
                // was the last track, the index is clamped to the new last index. For example,
                // with size 3 and position 2, removing 2 gives position 1.
                lQueuePosition = Math.min(lQueuePosition, mPlayQueue.size() - 1);
            }
            if (iRemoveTrackPosition < lQueuePosition) {
                // a track earlier in the queue was removed
                lQueuePosition--;
            }

            if (mShuffling) {
                mShuffleQueue.removeItem(iRemoveTrackPosition);
            }

            removeItemFromRenovationMap(lTrackRemoved);
        }

        // An empty queue goes through clearPlayQueue, which also saves the queue and gives up
        // audio focus. So the return skips the save below.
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
            setQueuePosition(lQueuePosition);
        }

        notifyPlayQueueChangeOnWriter();
        updatePlayQueueCountOnWriter();
        if (lLastRemovalCausedCurrentTrackRemoval) {
            // The current track was removed, so the track now at the position is prepared from 0.
            // It resumes only if playback was active before the removal.
            prepareCurrentAndNextPlayableTrack(lPlayerWasPlaying, 0, true);
        } else {
            prepareNextPlayableItemNoException();
        }

        saveQueueInBackground();

    }

    /**
     * Moves one item. Out-of-range positions are ignored. The position adjustment keeps the same
     * track current: moving an item from after the current one to at or before it shifts the
     * current track up by one, and the reverse shifts it down.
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
            mShuffleQueue.moveItem(pFromPosition, pToPosition);
            // While shuffling, this returns before the change notification and the queue save.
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
                // Republishes the same position so the previous and next track on the writer
                // reflect the new order.
                setQueuePosition(mQueuePosition);
            }
        }

        notifyPlayQueueChangeOnWriter();
        saveQueueInBackground();
    }

    /**
     * Empties the queue and resets position, repeat and shuffle. It updates duration, buffer and
     * position on the writer from the cleared player. Focus and media buttons are released only
     * when requested.
     */
    private void clearPlayQueue(boolean pClearMediaButtonsAndRemoteControlClient, boolean pSaveQueue) {
        assertServiceThread();

        cancelQueueReload();

        mPlayQueue.clear();
        mShuffleQueue.clear();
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
            unregisterMediaButtonsAndRemoteControlClient(false);
        }
        if (pClearMediaButtonsAndRemoteControlClient) {
            giveUpAudioFocus();
        }

        if (pSaveQueue) {
            saveQueueInBackground();
        }
    }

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
     * Inserts at a position from 0 to size inclusive, and throws on a null item or an out-of-range
     * position. The first track added to an empty queue becomes current and is prepared without
     * playing.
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
        if (mQueuePosition == -1) {
            setQueuePosition(0);
            // if this is the first track to be added to an empty queue,
            // then we must set it as current, without starting playback
            prepareCurrentAndNextPlayableTrack(false, 0, false);
        }

        // if we are shuffling, then give it a new shuffle position
        if (mShuffling) {
            // Runs after any first-item prepare. mShuffleQueue is changed only while shuffling,
            // because stopShuffle cleared it.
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

    // endregion

    private enum AudioFocus {
        NO_FOCUS_NO_DUCK, NO_FOCUS_CAN_DUCK, FOCUSED
    }

    public enum RemoteMediaPlayerType {
        DEFAULT,
        CHROMECAST,
        CASKEID
    }
}
