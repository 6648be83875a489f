/*
 * Plays items through two local Android MediaPlayer instances, a current one and a next one, so
 * the following item can be prepared ahead and, where the platform supports setNextMediaPlayer,
 * chained for a gapless hand-over. Callers prepare the current item first and only then the next
 * one; jumpToNextMediaPlayer swaps the two players together with all their per-item fields, and
 * updateNextMediaPlayers re-applies looping and chaining after every change. Player callbacks for
 * prepared, completion, buffering, error and state changes all end in updateMediaPlayerState,
 * which maps the stateful player's state to the base class State and reports it. Volume, looping
 * and gapless permission live in fields so that newly created players inherit them.
 */
package uk.co.braratra.android.library.service.playerservice.remote.local;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import nz.co.meldavia.android.media.JSAStatefulMediaPlayer;
import nz.co.meldavia.android.util.JSADeviceUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSAObjectUtil;
import nz.co.meldavia.android.util.JSAThreadUtil;

import uk.co.braratra.android.library.service.playerservice.remote.SDIRemoteMediaPlayer;
import uk.co.braratra.android.library.ui.helper.SDIPlayableItem;

/**
 * Control via the local Android MediaPlayer
 */
public class SDILocalMediaPlayer<Item extends SDIPlayableItem, ItemData extends SDIRemoteMediaPlayer.PlayableItemData>
        extends SDIRemoteMediaPlayer<Item, ItemData>
        implements JSAStatefulMediaPlayer.OnStateChangeListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnBufferingUpdateListener, JSAStatefulMediaPlayer.OnBufferingChangeListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    /**
     * Gates verbose logging here and is also passed to each InnerStatefulMediaPlayer's super
     * constructor.
     */
    private static final boolean DEBUG = false;

    /**
     * The player created for the current slot gets A and the one created for the next slot gets B;
     * the id stays with the player object across swaps, so log strings show which physical player
     * is current.
     */
    private static final String MEDIA_PLAYER_LOG_ID_A = "A";
    private static final String MEDIA_PLAYER_LOG_ID_B = "B";

    /**
     * Created lazily by initialiseCurrentMediaPlayer and set to null by releaseAsync, so a reused
     * instance builds fresh players.
     */
    private InnerStatefulMediaPlayer mCurrentMediaPlayer;
    private Item mCurrentMediaPlayerItem;
    private ItemData mCurrentMediaPlayerItemData;
    /**
     * Milliseconds to seek to when the current player reports prepared in onPrepared.
     */
    private int mCurrentMediaPlayerItemPreparePosition;
    /**
     * Whether the current player starts as soon as it is prepared; it also picks PREPARING_TO_PLAY
     * or PREPARING_TO_PAUSE when state is reported.
     */
    private boolean mCurrentMediaPlayerItemPlayOnPrepared;

    /**
     * Applied only to the current player; the next player is always set not to loop.
     */
    private boolean mLooping;

    /**
     * Prepared ahead of time and exchanged with the current player by swapPreviewPlayers-style
     * swapping in swapMediaPlayers.
     */
    private InnerStatefulMediaPlayer mNextMediaPlayer;
    private Item mNextMediaPlayerItem;
    private ItemData mNextMediaPlayerItemData;
    /**
     * Moves into mCurrentMediaPlayerItemPreparePosition when the players are swapped.
     */
    private int mNextMediaPlayerItemPreparePosition;

    /**
     * Kept so that players created later by the initialise methods start at the same volume.
     */
    private float mVolume = 1.0f;

    private boolean mGaplessPlaybackPermitted = true;
    /**
     * Fixed at construction; when false, setNextMediaPlayer does nothing and completion handling
     * starts the new current player explicitly.
     */
    private final boolean mNativeNextMediaPlayer;

    private final UiThreadMediaPlayerStarter mMediaPlayerStarter = new UiThreadMediaPlayerStarter();

    public SDILocalMediaPlayer(final Context context,
            final MediaPlayerListener<Item, ItemData> mediaPlayerListener) {
        super(context, mediaPlayerListener);

        // Decides once whether native next-player chaining is used for the life of this object.
        mNativeNextMediaPlayer = JSADeviceUtil.isJellyBean();
    }

    /**
     * Check if the specified media player is the current player, returning true if it is.
     *
     * @param mediaPlayer Media player.
     *
     * @return Returns true if the media player is the current media player.
     */
    public boolean isCurrentMediaPlayer(final MediaPlayer mediaPlayer) {
        // Callers are the MediaPlayer callbacks, which always pass the player that raised the
        // event.
        if (mediaPlayer == null) throw new IllegalArgumentException();

        // Identity comparison, so a player is current only if it is the exact object in the
        // current slot.
        return (mCurrentMediaPlayer == mediaPlayer);
    }

    /**
     * Check if the specified media player is the next player, returning true if it is.
     *
     * @param mediaPlayer Media player.
     *
     * @return Returns true if the media player is the next media player.
     */
    public boolean isNextMediaPlayer(final MediaPlayer mediaPlayer) {
        if (mediaPlayer == null) throw new IllegalArgumentException();

        return (mNextMediaPlayer == mediaPlayer);
    }

    @Override
    public void setMediaPlayerVolume(final float volume) {
        // The same value is used for the left and right channels of both players.
        if (mCurrentMediaPlayer != null) mCurrentMediaPlayer.setVolume(volume, volume);
        if (mNextMediaPlayer != null) mNextMediaPlayer.setVolume(volume, volume);

        mVolume = volume;
    }

    @Override
    public float getMediaPlayerVolume() {
        return mVolume;
    }

    @Override
    public State getCurrentMediaPlayerState() {
        // Combines the current player's state with the play-on-prepared flag, as mapped by
        // getRemoteMediaPlayerState.
        return getRemoteMediaPlayerState(mCurrentMediaPlayer, mCurrentMediaPlayerItemPlayOnPrepared);
    }

    @Override
    public Item getCurrentMediaPlayerItem() {
        return mCurrentMediaPlayerItem;
    }

    @Override
    public ItemData getCurrentMediaPlayerItemData() {
        // Returns null whenever no current item is set, even if item data is still stored.
        if (mCurrentMediaPlayerItem == null) return null;

        return mCurrentMediaPlayerItemData;
    }

    @Override
    public int getCurrentMediaPlayerItemPreparePosition() {
        return mCurrentMediaPlayerItemPreparePosition;
    }

    @Override
    public boolean isCurrentMediaPlayerItemPlayOnPrepared() {
        return mCurrentMediaPlayerItemPlayOnPrepared;
    }

    @Override
    public int getCurrentMediaPlayerPosition() {
        // Returns -1 when there is no player, the position is negative, or it exceeds the
        // duration; for example position 5000 with duration 4000 gives -1.
        if (mCurrentMediaPlayer == null) return -1;

        final int position = mCurrentMediaPlayer.getCurrentPosition();
        if (position < 0) return -1;
        if (position > mCurrentMediaPlayer.getDuration()) return -1;

        return position;
    }

    @Override
    public int getCurrentMediaPlayerDuration() {
        // Returns -1 for no player, for a duration above 1000000000 ms, or when the position is
        // negative; otherwise the raw duration.
        if (mCurrentMediaPlayer == null) return -1;

        final int position = mCurrentMediaPlayer.getCurrentPosition();
        final int duration = mCurrentMediaPlayer.getDuration();

        // Treat unusually large duration values as unknown.
        if (duration > 1000000000) return -1;

        // A negative position means no track is loaded yet.
        if (position <= -1) return -1;

        return duration;
    }

    @Override
    public int getCurrentMediaPlayerBufferPercent() {
        // The buffer percent is read from the stateful player rather than tracked here.
        if (mCurrentMediaPlayer == null) return -1;

        return mCurrentMediaPlayer.getBufferPercent();
    }

    @Override
    public boolean startCurrentMediaPlayer() {
        // Returns true when playback starts or will start after preparing, and false when there is
        // no player or it is in a state that cannot start.
        if (mCurrentMediaPlayer == null) return false;

        final JSAStatefulMediaPlayer.State state = mCurrentMediaPlayer.getState();

        // Always set this, even if we cannot play right now.
        mCurrentMediaPlayerItemPlayOnPrepared = true;

        // Always set looping as it may have been modified on the next media player.
        mCurrentMediaPlayer.setLooping(mLooping);

        // While preparing, only the state is reported; onPrepared sees the flag set above and
        // calls this method again to really start.
        if (state.isPreparing()) {
            updateMediaPlayerState(true);
            return true;
        }

        // The start itself is run on the main looper thread through mMediaPlayerStarter.
        if (mCurrentMediaPlayer.canStart()) {
            mMediaPlayerStarter.start();
            return true;
        } else JSALogUtil.wtf("player requested to start in invalid state: " + state);

        return false;
    }

    @Override
    public boolean stopCurrentMediaPlayer() {
        // Stopping is treated as pausing.
        return pauseCurrentMediaPlayer();
    }

    @Override
    public boolean pauseCurrentMediaPlayer() {
        // Mirrors startCurrentMediaPlayer: clearing the flag while preparing means onPrepared will
        // leave the player paused instead of starting it.
        if (mCurrentMediaPlayer == null) return false;

        final JSAStatefulMediaPlayer.State state = mCurrentMediaPlayer.getState();

        // Always set this, even if we cannot pause right now.
        mCurrentMediaPlayerItemPlayOnPrepared = false;

        // While still preparing, this call means that once it has prepared it will not be started.
        if (state.isPreparing()) {
            updateMediaPlayerState(true);
            return true;
        }

        // Normal pause.
        if (mCurrentMediaPlayer.canPause()) {
            mCurrentMediaPlayer.pause();
            return true;
        } else JSALogUtil.wtf("player requested to pause in invalid state: " + state);

        return false;
    }

    @Override
    public boolean seekCurrentMediaPlayerTo(final int milliseconds) {
        // Returns false without seeking when there is no player or the stateful player reports it
        // cannot seek in its present state.
        if (mCurrentMediaPlayer == null) return false;

        if (!mCurrentMediaPlayer.canSeekTo()) return false;

        mCurrentMediaPlayer.seekTo(milliseconds);

        return true;
    }

    @Override
    public boolean setCurrentMediaPlayerLooping(final boolean looping) {
        // Always returns true; updateNextMediaPlayers removes the chain to the next player while
        // looping, so the current item repeats instead of handing over.
        mLooping = looping;

        if (mCurrentMediaPlayer != null) mCurrentMediaPlayer.setLooping(looping);
        updateNextMediaPlayers();

        return true;
    }

    @Override
    public void setCurrentMediaPlayerItemPrepareAsync(
            final Item item, final ItemData itemData, final int position,
            final boolean playOnPrepared)
            throws IOException {

        // The check must come before item.equals below, which needs a non-null item.
        if (item == null) throw new IllegalArgumentException("item is null");

        // Remember the position for when the media player is ready.
        mCurrentMediaPlayerItemPreparePosition = position;

        // A player that is preparing or already prepared counts as ongoing; an idle, stopped or
        // errored player is always prepared again.
        final boolean isOngoing = ((mCurrentMediaPlayer != null)
                && ((mCurrentMediaPlayer.isPreparing()) || (mCurrentMediaPlayer.isPrepared())));
        final boolean isSameItem = item.equals(mCurrentMediaPlayerItem);
        final boolean isSameItemData = JSAObjectUtil.equals(mCurrentMediaPlayerItemData, itemData);
        // A request to play what was prepared paused (or the reverse) is not the same order.
        final boolean isSamePlayOnPrepared = (mCurrentMediaPlayerItemPlayOnPrepared == playOnPrepared);

        if (DEBUG) {
            JSALogUtil.v("setMediaPlayerItemPrepareAsync"
                    + " event item = " + item
                    + " current item = " + mCurrentMediaPlayerItem
                    + " is same item = " + isSameItem
                    + " is same item data = " + isSameItemData
                    + " current play on prepared = " + mCurrentMediaPlayerItemPlayOnPrepared
                    + " event play on prepared = " + playOnPrepared
                    + " is same prepare position = " + isSamePlayOnPrepared);
        }

        // Ongoing and the same order means do nothing.
        if (isOngoing && isSameItem && isSameItemData && isSamePlayOnPrepared) return;

        // Fields are set before preparing starts, so callbacks fired during preparation see the
        // new item and flag.
        mCurrentMediaPlayerItemPlayOnPrepared = playOnPrepared;
        mCurrentMediaPlayerItem = item;
        mCurrentMediaPlayerItemData = itemData;

        // Creates the player only if none exists; an existing one is reset and reused.
        initialiseCurrentMediaPlayer();
        setMediaPlayerListeners(mCurrentMediaPlayer);

        // Android's MediaPlayer accepts a data source only from the idle state, so the player is
        // reset first; the item itself sets the source, and onPrepared continues the work.
        mCurrentMediaPlayer.reset();
        mCurrentMediaPlayerItem.setDataSource(getContext(), mCurrentMediaPlayer);
        mCurrentMediaPlayer.prepareAsync();

        // The current player has just been reset, so chaining to the next player is worked out
        // again.
        updateNextMediaPlayers();
    }

    @Override
    public void clearCurrentMediaPlayerItem() {
        mCurrentMediaPlayerItem = null;
        mCurrentMediaPlayerItemData = null;
        mCurrentMediaPlayerItemPreparePosition = 0;
        mCurrentMediaPlayerItemPlayOnPrepared = false;

        // Listeners are removed before the reset so the reset player no longer reports to this
        // object; the player object is kept for reuse.
        if (mCurrentMediaPlayer != null) {
            clearMediaPlayerListeners(mCurrentMediaPlayer);
            mCurrentMediaPlayer.reset();
        }
    }

    @Override
    public State getNextMediaPlayerState() {
        // The next player never plays on prepared, so while it prepares its state is reported as
        // PREPARING_TO_PAUSE.
        return getRemoteMediaPlayerState(mNextMediaPlayer, false);
    }

    @Override
    public Item getNextMediaPlayerItem() {
        return mNextMediaPlayerItem;
    }

    @Override
    public ItemData getNextMediaPlayerItemData() {
        // Unlike the current item data, this checks for the player rather than for the item.
        if (mNextMediaPlayer == null) return null;

        return mNextMediaPlayerItemData;
    }

    @Override
    public int getNextMediaPlayerPosition() {
        // Same rules as getCurrentMediaPlayerPosition, applied to the next player.
        if (mNextMediaPlayer == null) return -1;

        final int position = mNextMediaPlayer.getCurrentPosition();
        if (position < 0) return -1;
        if (position > mNextMediaPlayer.getDuration()) return -1;

        return position;
    }

    @Override
    public int getNextMediaPlayerBufferPercent() {
        if (mNextMediaPlayer == null) return -1;

        return mNextMediaPlayer.getBufferPercent();
    }

    @Override
    public int getNextMediaPlayerDuration() {
        if (mNextMediaPlayer == null) return -1;

        // Same rules as getCurrentMediaPlayerDuration, applied to the next player.
        final int position = mNextMediaPlayer.getCurrentPosition();
        final int duration = mNextMediaPlayer.getDuration();

        // Treat unusually large duration values as unknown.
        if (duration > 1000000000) return -1;

        // A negative position means no track is loaded yet.
        if (position <= -1) return -1;

        return duration;
    }

    @Override
    public void setNextMediaPlayerItemPrepareAsync(
            Item item, ItemData itemData, final int position)
            throws IOException {

        if (item == null) throw new IllegalArgumentException("item is null");
        // The current player must already exist, so the current item has to be prepared before the
        // next one.
        if (mCurrentMediaPlayer == null) throw new IllegalStateException(
                "next player prepared before current player");

        // Remember these values for when the media player is ready.
        mNextMediaPlayerItemPreparePosition = position;

        // No play-on-prepared comparison is made here because the next player never starts on its
        // own when prepared.
        final boolean isOngoing = ((mNextMediaPlayer != null)
                && ((mNextMediaPlayer.isPreparing()) || (mNextMediaPlayer.isPrepared())));
        final boolean isSameItem = item.equals(mNextMediaPlayerItem);
        final boolean isSameItemData = JSAObjectUtil.equals(mNextMediaPlayerItemData, itemData);

        // Ongoing and the same order means do nothing.
        if (isOngoing && isSameItem && isSameItemData) return;

        mNextMediaPlayerItem = item;
        mNextMediaPlayerItemData = itemData;

        initialiseNextMediaPlayer();
        setMediaPlayerListeners(mNextMediaPlayer);

        mNextMediaPlayer.reset();
        mNextMediaPlayerItem.setDataSource(getContext(), mNextMediaPlayer);
        mNextMediaPlayer.prepareAsync();

        // Chaining only happens once the next player is prepared, so the call that finally links
        // the two comes from onPrepared.
        updateNextMediaPlayers();
    }

    @Override
    public void clearNextMediaPlayerItem() {
        mNextMediaPlayerItem = null;
        mNextMediaPlayerItemData = null;
        mNextMediaPlayerItemPreparePosition = 0;

        // The next player object stays for reuse, reset to idle with no listeners.
        if (mNextMediaPlayer != null) {
            clearMediaPlayerListeners(mNextMediaPlayer);
            mNextMediaPlayer.reset();
        }

        // With no next item, the current player is unchained from the next one.
        updateNextMediaPlayers();
    }

    @Override
    public boolean isGaplessPlaybackPermitted() {
        return mGaplessPlaybackPermitted;
    }

    @Override
    public void setGaplessPlaybackPermitted(final boolean permitted) {
        // No change means no chaining update.
        if (permitted == mGaplessPlaybackPermitted) return;

        mGaplessPlaybackPermitted = permitted;
        updateNextMediaPlayers();
    }

    @Override
    public void releaseAsync(final boolean removeStrongReferences) {
        // Each player is released on its own new thread, while the item fields are left as they
        // were.
        if (mCurrentMediaPlayer != null) releaseMediaPlayerAsync(mCurrentMediaPlayer);
        if (mNextMediaPlayer != null) releaseMediaPlayerAsync(mNextMediaPlayer);

        // Always null them so that new players are created if reused.
        mCurrentMediaPlayer = null;
        mNextMediaPlayer = null;
    }

    private void initialiseCurrentMediaPlayer() {
        // Does nothing if a current player already exists, so volume and looping are only applied
        // here to a new player.
        if (mCurrentMediaPlayer != null) return;

        if (DEBUG) JSALogUtil.v("initialising current media player");

        mCurrentMediaPlayer = createInnerStatefulMediaPlayer(MEDIA_PLAYER_LOG_ID_A);
        mCurrentMediaPlayer.setVolume(mVolume, mVolume);

        initialiseMediaPlayerAsCurrent(mCurrentMediaPlayer);
    }

    private void initialiseMediaPlayerAsCurrent(
            final JSAStatefulMediaPlayer mediaPlayer) {

        // Looping follows mLooping and listeners are attached; used both for a new current player
        // and after a swap.
        if (mediaPlayer == null) throw new IllegalArgumentException();

        mediaPlayer.setLooping(mLooping);
        setMediaPlayerListeners(mediaPlayer);
    }

    private void initialiseNextMediaPlayer() {
        // Does nothing if a next player already exists.
        if (mNextMediaPlayer != null) return;

        if (DEBUG) JSALogUtil.v("initialising next media player");

        mNextMediaPlayer = createInnerStatefulMediaPlayer(MEDIA_PLAYER_LOG_ID_B);
        mNextMediaPlayer.setVolume(mVolume, mVolume);

        initialiseMediaPlayerAsNext(mNextMediaPlayer);
    }

    private void initialiseMediaPlayerAsNext(
            final JSAStatefulMediaPlayer mediaPlayer) {

        // Besides turning off looping, this clears the next player's own chain so that at most the
        // current player links to another.
        if (mediaPlayer == null) throw new IllegalArgumentException();

        mediaPlayer.setLooping(false); // The next player never loops.
        setMediaPlayerListeners(mediaPlayer);
        setNextMediaPlayer(mediaPlayer, null);
    }

    /**
     * Removes all six listeners that setMediaPlayerListeners attaches.
     */
    private void clearMediaPlayerListeners(final JSAStatefulMediaPlayer mediaPlayer) {
        mediaPlayer.setOnStateChangeListener(null);
        mediaPlayer.setOnErrorListener(null);
        mediaPlayer.setOnBufferingUpdateListener(null);
        mediaPlayer.setOnBufferingChangeListener(null);
        mediaPlayer.setOnPreparedListener(null);
        mediaPlayer.setOnCompletionListener(null);
    }

    /**
     * This object handles every callback for both players and tells them apart by identity in the
     * handlers.
     */
    private void setMediaPlayerListeners(final JSAStatefulMediaPlayer mediaPlayer) {
        mediaPlayer.setOnStateChangeListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnBufferingChangeListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
    }

    @Override
    public boolean canJumpToNextMediaPlayer() {
        // A jump needs both a next player object and a next item; whether that player is prepared
        // is not checked.
        return ((mNextMediaPlayer != null) && (mNextMediaPlayerItem != null));
    }

    @Override
    public boolean jumpToNextMediaPlayer() {
        return jumpToNextMediaPlayer(null, null, 0);
    }

    @Override
    public boolean jumpToNextMediaPlayer(
            final Item item, final ItemData itemData, final int position) {

        // Returns false without changes when no next item is ready; otherwise the jump always
        // returns true, even if preparing the new next item fails.
        if (!canJumpToNextMediaPlayer()) return false;
        if (DEBUG) JSALogUtil.v("jumping to next media player");

        // After the swap, the former current player is in the next slot, so clearing the next item
        // resets it and drops the old item.
        swapMediaPlayers();

        // Clear the next media player state and, if given, prepare the new next item.
        clearNextMediaPlayerItem();
        // Errors such as an IOException from setting the data source are logged and do not undo
        // the jump.
        if (item != null) try {
            setNextMediaPlayerItemPrepareAsync(item, itemData, position);
        } catch (final Exception e) {
            JSALogUtil.e("error preparing next track", e);
        }

        return true;
    }

    @Override
    protected void swapMediaPlayers() {
        // Both players are created if missing, so the swap always exchanges two real objects.
        initialiseCurrentMediaPlayer();
        initialiseNextMediaPlayer();

        final InnerStatefulMediaPlayer tempCurrentMediaPlayer = mCurrentMediaPlayer;
        mCurrentMediaPlayer = mNextMediaPlayer;
        mNextMediaPlayer = tempCurrentMediaPlayer;

        final Item tempCurrentMediaPlayerItem = mCurrentMediaPlayerItem;
        mCurrentMediaPlayerItem = mNextMediaPlayerItem;
        mNextMediaPlayerItem = tempCurrentMediaPlayerItem;

        final ItemData tempCurrentMediaPlayerItemData = mCurrentMediaPlayerItemData;
        mCurrentMediaPlayerItemData = mNextMediaPlayerItemData;
        mNextMediaPlayerItemData = tempCurrentMediaPlayerItemData;

        final int tempCurrentMediaPlayerItemPreparePosition = mCurrentMediaPlayerItemPreparePosition;
        mCurrentMediaPlayerItemPreparePosition = mNextMediaPlayerItemPreparePosition;
        mNextMediaPlayerItemPreparePosition = tempCurrentMediaPlayerItemPreparePosition;

        // The new current player is not marked to play on prepared; a chained platform hand-over
        // or the completion handling decides whether it runs.
        mCurrentMediaPlayerItemPlayOnPrepared = false;

        // Roles are applied again after the swap: the new current gets looping from mLooping, and
        // the new next is set not to loop and unchained.
        initialiseMediaPlayerAsCurrent(mCurrentMediaPlayer);
        initialiseMediaPlayerAsNext(mNextMediaPlayer);

        // The former current player is reset to idle, dropping its source; the fields swapped into
        // the next slot still name its old item until they are cleared.
        mNextMediaPlayer.reset();
    }

    private void updateNextMediaPlayers() {

        // Always update looping of the current media player.
        if (mCurrentMediaPlayer != null) mCurrentMediaPlayer.setLooping(mLooping);

        // For example, with the next item prepared, looping off and gapless permitted, the current
        // player is chained to the next one; turning looping on or gapless off gives null and
        // removes the chain.
        final boolean nextPrepared = ((mNextMediaPlayerItem != null)
                && (mNextMediaPlayer != null) && (mNextMediaPlayer.isPrepared()));

        // Chain the next player only when it is prepared, not looping and gapless playback is permitted.
        if (mCurrentMediaPlayer != null) setNextMediaPlayer(mCurrentMediaPlayer,
                (nextPrepared && !mLooping && mGaplessPlaybackPermitted ? mNextMediaPlayer : null));

        // The next player is never chained onward, which keeps the chain at most one hop long.
        if (mNextMediaPlayer != null) setNextMediaPlayer(mNextMediaPlayer, null);
    }

    private void setNextMediaPlayer(final MediaPlayer mediaPlayer, final MediaPlayer nextMediaPlayer) {
        // Only supported where the platform provides a native next media player.
        if (!mNativeNextMediaPlayer) return;

        mediaPlayer.setNextMediaPlayer(nextMediaPlayer);
    }

    /**
     * Each call starts a new thread that calls release on the given player.
     */
    private static void releaseMediaPlayerAsync(final MediaPlayer mediaPlayer) {
        if (mediaPlayer == null) throw new IllegalArgumentException();

        final Runnable runnable = new Runnable() {

            @Override
            public void run() {
                mediaPlayer.release();
            }
        };

        new Thread(runnable).start();
    }

    @Override
    public String getMediaPlayerLogString(final boolean getCurrentMediaPlayer) {
        // The log string takes the form "A [CURRENT] state", or just "[NEXT]" when that slot has
        // no player.
        final InnerStatefulMediaPlayer mediaPlayer = (getCurrentMediaPlayer ? mCurrentMediaPlayer
                : mNextMediaPlayer);

        return ((mediaPlayer != null) ? (mediaPlayer.mLogId + " ") : "") + "[" + (getCurrentMediaPlayer ? "CURRENT" : "NEXT") + "]" + (mediaPlayer != null ? " "
                + mediaPlayer.getState() : "");
    }

    private static InnerStatefulMediaPlayer createInnerStatefulMediaPlayer(final String logId) {
        return new InnerStatefulMediaPlayer(logId);
    }

    @Override
    public boolean isAudioFocusRequired() {
        return true;
    }

    @Override
    public boolean isPlaybackFromThisDevice() {
        return true;
    }

    @Override
    public boolean isSeekSupported() {
        return true;
    }

    @Override
    public void onCompletion(final MediaPlayer mediaPlayer) {
        // Ignore completion of anything but the current player.
        if (!isCurrentMediaPlayer(mediaPlayer)) return;

        // State is reported before the base class handles completion, so listeners see
        // PLAYBACK_COMPLETED first.
        updateMediaPlayerState(true);
        onCurrentMediaPlayerCompletion();
    }

    @Override
    protected void startCurrentMediaPlayerOnCurrentMediaPlayerCompletion() {
        // Native next player without gapless playback: wait briefly, then start explicitly.
        if (mNativeNextMediaPlayer && !mGaplessPlaybackPermitted) {
            try {
                //noinspection BusyWait
                Thread.sleep(100);
            } catch (final InterruptedException ignored) {
            }
            startCurrentMediaPlayer();
        }

        // Without a native next player the current player must always be started explicitly.
        if (!mNativeNextMediaPlayer) {
            startCurrentMediaPlayer();
        }
    }

    @Override
    public void onPrepared(final MediaPlayer mediaPlayer) {
        final boolean isCurrentMediaPlayer = isCurrentMediaPlayer(mediaPlayer);

        // The current player seeks to the stored prepare position, which is 0 after the item was
        // cleared.
        if (isCurrentMediaPlayer) seekCurrentMediaPlayerTo(mCurrentMediaPlayerItemPreparePosition);

        // If this is the current player then we should check the "play on prepared" flag.
        if (isCurrentMediaPlayer && mCurrentMediaPlayerItemPlayOnPrepared) startCurrentMediaPlayer();

        // Refresh the next players if this was the next media player.
        if (!isCurrentMediaPlayer) updateNextMediaPlayers();

        // Always do this too.
        updateMediaPlayerState(isCurrentMediaPlayer);
    }

    @Override
    public void onBufferingChange(final MediaPlayer mediaPlayer, final boolean buffering) {
        // Buffering is shown in the mapped state as preparing, so a change in buffering triggers a
        // new state report.
        updateMediaPlayerState(isCurrentMediaPlayer(mediaPlayer));
    }

    @Override
    public void onBufferingUpdate(final MediaPlayer mediaPlayer, final int percent) {
        // Forwards the percent together with whether it came from the current player.
        getMediaPlayerListener().onBufferingUpdate(isCurrentMediaPlayer(mediaPlayer), percent);
    }

    @Override
    public boolean onError(final MediaPlayer mediaPlayer, final int what, final int extra) {
        // An error on the next media player resets it.
        if (isNextMediaPlayer(mediaPlayer)) mediaPlayer.reset();

        final boolean isCurrentMediaPlayer = isCurrentMediaPlayer(mediaPlayer);
        updateMediaPlayerState(isCurrentMediaPlayer);
        getMediaPlayerListener().onError(isCurrentMediaPlayer, what, extra, true);

        // Returning true marks the error as handled, so Android does not then call onCompletion
        // for this player.
        return true;
    }

    @Override
    public void onStateChange(
            final JSAStatefulMediaPlayer statefulMediaPlayer,
            final JSAStatefulMediaPlayer.State oldState,
            final JSAStatefulMediaPlayer.State newState) {

        // A next player entering the started state is reported to the base class before the
        // general state update.
        if (isNextMediaPlayer(statefulMediaPlayer) && newState.isStarted()) {
            onNextStartedStateChangeReceived();
        }

        updateMediaPlayerState(isCurrentMediaPlayer(statefulMediaPlayer));
    }

    /**
     * A false argument reports the next player's state, which is always mapped with
     * play-on-prepared off.
     */
    private void updateMediaPlayerState(final boolean isCurrentMediaPlayer) {
        onStateChange(
                isCurrentMediaPlayer, isCurrentMediaPlayer
                ? getRemoteMediaPlayerState(
                mCurrentMediaPlayer, mCurrentMediaPlayerItemPlayOnPrepared)
                : getRemoteMediaPlayerState(mNextMediaPlayer, false));
    }

    private static State getRemoteMediaPlayerState(
            final InnerStatefulMediaPlayer mediaPlayer,
            final boolean isPlayOnPrepared) {

        // A missing player and the idle, initialized, stopped and end states are all reported as
        // IDLE.
        if (mediaPlayer == null) return State.IDLE;

        final JSAStatefulMediaPlayer.State state = mediaPlayer.getState();
        if (state.isIdle()) return State.IDLE;
        if (state.isInitialized()) return State.IDLE;
        if (state.isStopped()) return State.IDLE;
        if (state.isEnd()) return State.IDLE;

        // Buffering is reported as preparing.
        if (mediaPlayer.isBuffering()) return isPlayOnPrepared
                ? State.PREPARING_TO_PLAY
                : State.PREPARING_TO_PAUSE;

        if (state.isPrepared()) return State.PAUSED;
        if (state.isPreparing()) return isPlayOnPrepared
                ? State.PREPARING_TO_PLAY
                : State.PREPARING_TO_PAUSE;
        if (state.isStarted()) return State.PLAYING;
        if (state.isPaused()) return State.PAUSED;
        if (state.isPlaybackCompleted()) return State.PLAYBACK_COMPLETED;
        if (state.isError()) return State.ERROR;

        // Any state not matched above throws instead of falling back to a default.
        throw new IllegalArgumentException("unknown state: " + state);
    }

    /**
     * Holds the A or B log id used by getMediaPlayerLogString and overrides the three logging
     * hooks with empty bodies.
     */
    private static class InnerStatefulMediaPlayer extends JSAStatefulMediaPlayer {

        private final String mLogId;

        private InnerStatefulMediaPlayer(final String logId) {
            super(DEBUG);

            mLogId = logId;
        }

        @Override
        protected void logState() {
            // Logging disabled.
        }

        @Override
        protected void logInfo(final String info) {
            // Logging disabled.
        }

        @Override
        protected void logError(final int what, final int extra) {
            // Logging disabled.
        }
    }

    private class UiThreadMediaPlayerStarter {

        /**
         * Runs start on the main looper thread through JSAThreadUtil.waitUntilRunOnThread; an
         * interruption is ignored.
         */
        public void start() {
            try {
                JSAThreadUtil.waitUntilRunOnThread(
                        new Handler(Looper.getMainLooper()), new Runnable() {

                            @Override
                            public void run() {
                                // mCurrentMediaPlayer is read when the runnable runs, so a swap in
                                // between starts whichever player is current at that time.
                                mCurrentMediaPlayer.start();
                            }
                        });
            } catch (final InterruptedException ignored) {
            }
        }
    }
}
