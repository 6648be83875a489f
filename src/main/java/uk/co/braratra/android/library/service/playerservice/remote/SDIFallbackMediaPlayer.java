/*
 * Combines a primary and a fallback remote player behind the SDIRemoteMediaPlayer interface, and
 * moves an item onto the fallback when the primary cannot prepare it, either through an
 * IOException or an error callback that arrives before playback moves from the prepare position.
 * The outer class keeps the current and next item, data and prepare position itself. The private
 * Container records which inner player holds each of them and in which slot, and most getters
 * forward to whichever player it picks. One InnerMediaPlayerListener per inner player maps each
 * inner callback to the outer current or next item and forwards only those. Volume, looping and
 * the gapless flag are stored here, pushed to both players and copied into a player created later.
 */
package uk.co.braratra.android.library.service.playerservice.remote;

import android.content.Context;
import android.os.Looper;

import java.io.IOException;

import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSAObjectUtil;

import uk.co.braratra.android.library.ui.helper.SDIPlayableItem;

/**
 * Item and ItemData are handed unchanged to the inner players; this class itself only compares
 * them with equals and JSAObjectUtil.equals to skip repeated prepares.
 */
public abstract class SDIFallbackMediaPlayer<Item extends SDIPlayableItem, ItemData extends SDIRemoteMediaPlayer.PlayableItemData> extends SDIRemoteMediaPlayer<Item, ItemData>
{
    /* Constants. */
    private static final boolean DEBUG = false;

    /* Members. */
    private float mVolume;
    /**
     * Volume, looping and the gapless flag are stored so that initialisePrimaryMediaPlayer and
     * initialiseFallbackMediaPlayer can apply them to a player created after the caller set them.
     */
    private boolean mLooping;
    private boolean mGaplessPlaybackPermitted;

    /**
     * Outer record of the current item, kept whichever inner player holds it, so
     * shuffleOnCurrentMediaPlayerException can prepare the same item again on the fallback player.
     */
    private Item mCurrentMediaPlayerItem;
    private ItemData mCurrentMediaPlayerItemData;
    /**
     * Compared in onError with the playback position: fallback is only tried while the position
     * still equals this value.
     */
    private int mCurrentMediaPlayerItemPreparePosition;
    private boolean mCurrentMediaPlayerItemPlayOnPrepared;

    /**
     * Outer record of the next item; canJumpToNextMediaPlayer depends only on this being non-null.
     */
    private Item mNextMediaPlayerItem;
    private ItemData mNextMediaPlayerItemData;
    private int mNextMediaPlayerItemPreparePosition;

    private final Container mContainer;

    /* Constructor. */
    public SDIFallbackMediaPlayer(Context context, MediaPlayerListener<Item, ItemData> listener)
    {
        // Neither inner player exists yet; the primary is created on the first prepare call and
        // the fallback only after a failure.
        super(context, listener);

        // Volume starts at full and gapless playback is allowed, while looping keeps its default
        // of false.
        mVolume = 1.0f;
        mGaplessPlaybackPermitted = true;

        mContainer = new Container();
    }

    /* Abstract. */
    public abstract SDIRemoteMediaPlayer<Item, ItemData> newPrimaryMediaPlayer(Context context, MediaPlayerListener<Item, ItemData> listener);
    /**
     * The Container calls these factories lazily, and again after releaseAsync has dropped the
     * players. The returned player must report to the listener it was given, because
     * InnerMediaPlayerListener recognises its player by reference.
     */
    public abstract SDIRemoteMediaPlayer<Item, ItemData> newFallbackMediaPlayer(Context context, MediaPlayerListener<Item, ItemData> listener);

    /* Protected interface. */
    protected SDIRemoteMediaPlayer<Item, ItemData> getPrimaryMediaPlayer()
    {
        // Null until the first prepare call, and again after releaseAsync.
        return mContainer.getPrimaryMediaPlayer();
    }

    protected SDIRemoteMediaPlayer<Item, ItemData> getFallbackMediaPlayer()
    {
        return mContainer.getFallbackMediaPlayer();
    }

    @Override
    public boolean isPlaybackFromThisDevice()
    {
        // With no player created yet, playback counts as local to this device.
        final SDIRemoteMediaPlayer<Item, ItemData> remoteMediaPlayer = mContainer.getCurrentMediaPlayer();
        return remoteMediaPlayer == null || remoteMediaPlayer.isPlaybackFromThisDevice();
    }

    @Override
    public void setMediaPlayerVolume(float volume)
    {
        // Stored first, so a player created later gets the same volume even if neither player
        // exists now.
        mVolume = volume;

        SDIRemoteMediaPlayer<Item, ItemData> primaryPlayer = mContainer.getPrimaryMediaPlayer();
        SDIRemoteMediaPlayer<Item, ItemData> fallbackPlayer = mContainer.getFallbackMediaPlayer();

        if(primaryPlayer != null)
        {
            primaryPlayer.setMediaPlayerVolume(volume);
        }

        if(fallbackPlayer != null)
        {
            fallbackPlayer.setMediaPlayerVolume(volume);
        }
    }

    @Override
    public float getMediaPlayerVolume()
    {
        // Returns the stored value rather than asking an inner player, so it works before any
        // player exists.
        return mVolume;
    }

    @Override
    public State getCurrentMediaPlayerState()
    {
        final SDIRemoteMediaPlayer<Item, ItemData> mediaPlayer = mContainer.getCurrentMediaPlayer();
        // IDLE stands in for the state while no player has been created or after releaseAsync.
        return mediaPlayer == null ? State.IDLE : mediaPlayer.getCurrentMediaPlayerState();
    }

    @Override
    public Item getCurrentMediaPlayerItem()
    {
        return mCurrentMediaPlayerItem;
    }

    @Override
    public ItemData getCurrentMediaPlayerItemData()
    {
        return mCurrentMediaPlayerItemData;
    }

    @Override
    public int getCurrentMediaPlayerItemPreparePosition()
    {
        return mCurrentMediaPlayerItemPreparePosition;
    }

    @Override
    public boolean isCurrentMediaPlayerItemPlayOnPrepared()
    {
        return mCurrentMediaPlayerItemPlayOnPrepared;
    }

    @Override
    public int getCurrentMediaPlayerPosition()
    {
        final SDIRemoteMediaPlayer<Item, ItemData> mediaPlayer = mContainer.getCurrentMediaPlayer();
        // Here and in the duration and buffer getters, -1 means there is no current inner player
        // to ask.
        return mediaPlayer == null ? -1 : mediaPlayer.getCurrentMediaPlayerPosition();
    }

    @Override
    public int getCurrentMediaPlayerDuration()
    {
        final SDIRemoteMediaPlayer<Item, ItemData> mediaPlayer = mContainer.getCurrentMediaPlayer();
        return mediaPlayer == null ? -1 : mediaPlayer.getCurrentMediaPlayerDuration();
    }

    @Override
    public int getCurrentMediaPlayerBufferPercent()
    {
        final SDIRemoteMediaPlayer<Item, ItemData> mediaPlayer = mContainer.getCurrentMediaPlayer();
        return mediaPlayer == null ? -1 : mediaPlayer.getCurrentMediaPlayerBufferPercent();
    }

    @Override
    public boolean startCurrentMediaPlayer()
    {
        final SDIRemoteMediaPlayer<Item, ItemData> mediaPlayer = mContainer.getCurrentMediaPlayer();
        // The play controls return false when there is no current inner player, without creating
        // one.
        return mediaPlayer != null && mediaPlayer.startCurrentMediaPlayer();
    }

    @Override
    public boolean pauseCurrentMediaPlayer()
    {
        final SDIRemoteMediaPlayer<Item, ItemData> mediaPlayer = mContainer.getCurrentMediaPlayer();
        return mediaPlayer != null && mediaPlayer.pauseCurrentMediaPlayer();
    }

    @Override
    public boolean stopCurrentMediaPlayer()
    {
        final SDIRemoteMediaPlayer<Item, ItemData> mediaPlayer = mContainer.getCurrentMediaPlayer();
        return mediaPlayer != null && mediaPlayer.stopCurrentMediaPlayer();
    }

    @Override
    public boolean seekCurrentMediaPlayerTo(int position)
    {
        final SDIRemoteMediaPlayer<Item, ItemData> mediaPlayer = mContainer.getCurrentMediaPlayer();
        return mediaPlayer != null && mediaPlayer.seekCurrentMediaPlayerTo(position);
    }

    @Override
    public boolean setCurrentMediaPlayerLooping(boolean looping)
    {
        SDIRemoteMediaPlayer<Item, ItemData> primaryPlayer = mContainer.getPrimaryMediaPlayer();
        SDIRemoteMediaPlayer<Item, ItemData> fallbackPlayer = mContainer.getFallbackMediaPlayer();

        if(primaryPlayer != null)
        {
            // Looping is applied to both players so the setting survives a move to the fallback.
            // The inner results are ignored and true is always returned.
            primaryPlayer.setCurrentMediaPlayerLooping(looping);
        }

        if(fallbackPlayer != null)
        {
            fallbackPlayer.setCurrentMediaPlayerLooping(looping);
        }

        mLooping = looping;
        return true;
    }

    @Override
    public void setCurrentMediaPlayerItemPrepareAsync(Item item, ItemData itemData, int preparePosition, boolean playOnPrepared) throws IOException
    {
        if(item == null)
        {
            throw new NullPointerException("item cannot be null");
        }

        // These two are stored before the duplicate check, so a skipped repeat call still updates
        // the prepare position and the play-on-prepared flag.
        mCurrentMediaPlayerItemPreparePosition = preparePosition;
        mCurrentMediaPlayerItemPlayOnPrepared = playOnPrepared;

        final State playerState = getCurrentMediaPlayerState();
        // The player counts as still on its first item while preparing, or while paused at
        // position 0. Example: paused at 0 with an equal item and equal data, the call returns
        // without preparing again.
        boolean playerPrepareTheFirstItem = playerState.isPreparing() || (playerState.isPaused() && getCurrentMediaPlayerPosition() == 0);
        if(playerPrepareTheFirstItem && item.equals(mCurrentMediaPlayerItem) && JSAObjectUtil.equals(mCurrentMediaPlayerItemData, itemData))
        {
            return;
        }

        // Stored before the Container call because shuffleOnCurrentMediaPlayerException reads the
        // item back through getCurrentMediaPlayerItem.
        mCurrentMediaPlayerItem = item;
        mCurrentMediaPlayerItemData = itemData;

        try
        {
            // The Container always puts the current item on the primary player, so an IOException
            // here is retried on the fallback. An IOException from the fallback propagates to the
            // caller.
            mContainer.setCurrentMediaPlayerItemPrepareAsync(item, itemData, preparePosition, playOnPrepared);
        }
        catch(final IOException e)
        {
            mContainer.shuffleOnCurrentMediaPlayerException(e);
        }
    }

    @Override
    public void clearCurrentMediaPlayerItem()
    {
        mCurrentMediaPlayerItem = null;
        mCurrentMediaPlayerItemData = null;
        // Outer state is reset first; the Container then clears the slot on whichever player holds
        // the current item.
        mCurrentMediaPlayerItemPreparePosition = 0;
        mCurrentMediaPlayerItemPlayOnPrepared = false;

        mContainer.clearCurrentMediaPlayerItem();
    }

    @Override
    public State getNextMediaPlayerState()
    {
        // With no next player, IDLE is reported, matching getCurrentMediaPlayerState.
        final SDIRemoteMediaPlayer<Item, ItemData> mediaPlayer = mContainer.getNextMediaPlayer();
        if(mediaPlayer == null)
        {
            return State.IDLE;
        }

        final int position = mContainer.getNextMediaPlayerItemPosition();
        // Position 0 means the next item sits in another player's current slot, so that slot's
        // state is read. Position 1 means it sits in the same player's next slot.
        return position == 0 ? mediaPlayer.getCurrentMediaPlayerState() : mediaPlayer.getNextMediaPlayerState();
    }

    @Override
    public Item getNextMediaPlayerItem()
    {
        return mNextMediaPlayerItem;
    }

    @Override
    public ItemData getNextMediaPlayerItemData()
    {
        return mNextMediaPlayerItemData;
    }

    /**
     * Also read by shuffleOnNextMediaPlayerException and by onError when judging whether fallback
     * is still allowed.
     */
    public int getNextMediaPlayerItemPreparePosition()
    {
        return mNextMediaPlayerItemPreparePosition;
    }

    @Override
    public int getNextMediaPlayerPosition()
    {
        final SDIRemoteMediaPlayer<Item, ItemData> mediaPlayer = mContainer.getNextMediaPlayer();
        if(mediaPlayer == null)
        {
            return -1;
        }

        final int position = mContainer.getNextMediaPlayerItemPosition();
        return position == 0 ? mediaPlayer.getCurrentMediaPlayerPosition() : mediaPlayer.getNextMediaPlayerPosition();
    }

    @Override
    public int getNextMediaPlayerDuration()
    {
        final SDIRemoteMediaPlayer<Item, ItemData> mediaPlayer = mContainer.getNextMediaPlayer();
        if(mediaPlayer == null)
        {
            return -1;
        }

        final int position = mContainer.getNextMediaPlayerItemPosition();
        return position == 0 ? mediaPlayer.getCurrentMediaPlayerDuration() : mediaPlayer.getNextMediaPlayerDuration();
    }

    @Override
    public int getNextMediaPlayerBufferPercent()
    {
        final SDIRemoteMediaPlayer<Item, ItemData> mediaPlayer = mContainer.getNextMediaPlayer();
        if(mediaPlayer == null)
        {
            return -1;
        }

        final int position = mContainer.getNextMediaPlayerItemPosition();
        return position == 0 ? mediaPlayer.getCurrentMediaPlayerBufferPercent() : mediaPlayer.getNextMediaPlayerBufferPercent();
    }

    @Override
    public void setNextMediaPlayerItemPrepareAsync(Item item, ItemData itemData, int preparePosition) throws IOException
    {
        if(item == null)
        {
            throw new IllegalArgumentException("item is null");
        }

        // A next item may only be queued once a current item exists, because the Container places
        // the next item relative to the current one.
        if(mCurrentMediaPlayerItem == null)
        {
            throw new IllegalStateException("next player prepared before current player");
        }

        mNextMediaPlayerItemPreparePosition = preparePosition;

        final State nextPlayerState = getNextMediaPlayerState();
        // The same first-item test as for the current item, applied to wherever the next item
        // sits; an equal item and data in that state skip the prepare.
        boolean nextPlayerPrepareTheFirstItem = nextPlayerState.isPreparing() || (nextPlayerState.isPaused() && getNextMediaPlayerPosition() == 0);

        if(nextPlayerPrepareTheFirstItem && item.equals(mNextMediaPlayerItem) && JSAObjectUtil.equals(mNextMediaPlayerItemData, itemData))
        {
            return;
        }

        mNextMediaPlayerItem = item;
        mNextMediaPlayerItemData = itemData;

        try
        {
            mContainer.setNextMediaPlayerItemPrepareAsync(item, itemData, preparePosition);
        }
        catch(final IOException e)
        {
            // A prepare failure on the primary moves the next item to the fallback. If the next
            // item was already on the fallback, the exception is rethrown to the caller.
            mContainer.shuffleOnNextMediaPlayerException(e);
        }
    }

    @Override
    public void clearNextMediaPlayerItem()
    {
        mNextMediaPlayerItem = null;
        mNextMediaPlayerItemData = null;
        // The Container clears either the next slot or another player's current slot, depending on
        // where the next item sits.
        mNextMediaPlayerItemPreparePosition = 0;

        mContainer.clearNextMediaPlayerItem();
    }

    @Override
    public boolean isGaplessPlaybackPermitted()
    {
        return mGaplessPlaybackPermitted;
    }

    @Override
    public void setGaplessPlaybackPermitted(boolean permitted)
    {
        // Unchanged values return early, so the inner players only hear about real changes.
        if(permitted == mGaplessPlaybackPermitted)
        {
            return;
        }

        mGaplessPlaybackPermitted = permitted;

        // Both players get the new flag; a player created later copies the stored value instead.
        SDIRemoteMediaPlayer<Item, ItemData> primaryPlayer = mContainer.getPrimaryMediaPlayer();
        SDIRemoteMediaPlayer<Item, ItemData> fallbackPlayer = mContainer.getFallbackMediaPlayer();

        if(primaryPlayer != null)
        {
            primaryPlayer.setGaplessPlaybackPermitted(permitted);
        }

        if(fallbackPlayer != null)
        {
            fallbackPlayer.setGaplessPlaybackPermitted(permitted);
        }
    }

    @Override
    public boolean isSeekSupported()
    {
        final SDIRemoteMediaPlayer<Item, ItemData> mediaPlayer = mContainer.getCurrentMediaPlayer();
        return mediaPlayer != null && mediaPlayer.isSeekSupported();
    }

    @Override
    public boolean canJumpToNextMediaPlayer()
    {
        // Only the outer next item is checked, not whether the inner player has finished preparing
        // it.
        return mNextMediaPlayerItem != null;
    }

    @Override
    public boolean jumpToNextMediaPlayer()
    {
        // Jumps without queueing a new next item.
        return jumpToNextMediaPlayer(null, null, 0);
    }

    @Override
    public boolean jumpToNextMediaPlayer(Item item, ItemData itemData, int preparePosition)
    {
        if(!canJumpToNextMediaPlayer())
        {
            return false;
        }

        // The swap makes the old current item the next item, and clearNextMediaPlayerItem then
        // drops it from both the outer fields and its inner slot.
        swapMediaPlayers();
        clearNextMediaPlayerItem();

        // A new next item is optional. A failure to prepare it is only logged, and the jump still
        // reports success.
        if(item != null)
        {
           try
           {
               setNextMediaPlayerItemPrepareAsync(item, itemData, preparePosition);
           }
           catch(final Exception e)
           {
               JSALogUtil.e("error preparing next track", e);
           }
        }

        return true;
    }

    @Override
    public void releaseAsync(boolean blocking)
    {
        // The Container releases both players and resets its flags; the outer item fields are left
        // as they are.
        mContainer.releaseAsync(blocking);
    }

    @Override
    public boolean isAudioFocusRequired()
    {
        final SDIRemoteMediaPlayer<Item, ItemData> mediaPlayer = mContainer.getCurrentMediaPlayer();
        return mediaPlayer != null && mediaPlayer.isAudioFocusRequired();
    }

    public String getMediaPlayerLogString()
    {
        SDIRemoteMediaPlayer<Item, ItemData> primaryPlayer = mContainer.getPrimaryMediaPlayer();
        SDIRemoteMediaPlayer<Item, ItemData> fallbackPlayer = mContainer.getFallbackMediaPlayer();

        // Builds a four-line debug string; a player not yet created shows as null.
        String p1cur = primaryPlayer != null ? primaryPlayer.getMediaPlayerLogString(true) : null;
        String p1nxt = p1cur != null ? primaryPlayer.getMediaPlayerLogString(false) : null;
        String p2cur = fallbackPlayer != null ? fallbackPlayer.getMediaPlayerLogString(true) : null;
        String p2nxt = fallbackPlayer != null ? fallbackPlayer.getMediaPlayerLogString(false) : null;

        return "Primary current: " + p1cur + "\n" +
                "Primary next: " + p1nxt + "\n" +
                "Fallback current: " + p2cur + "\n" +
                "Fallback next: " + p2nxt;
    }

    @Override
    public String getMediaPlayerLogString(boolean current)
    {
        if(current)
        {
            final SDIRemoteMediaPlayer<Item, ItemData> mediaPlayer = mContainer.getCurrentMediaPlayer();
            return mediaPlayer == null ? "uninitialised" : mediaPlayer.getMediaPlayerLogString(true);
        }
        else
        {
            final SDIRemoteMediaPlayer<Item, ItemData> mediaPlayer = mContainer.getNextMediaPlayer();
            // For the next item, the current-slot log line is requested when it sits in another
            // player's current slot (position 0).
            return mediaPlayer == null ? "uninitialised" : mediaPlayer.getMediaPlayerLogString(mContainer.getNextMediaPlayerItemPosition() == 0);
        }
    }

    /* Protected interface. */
    @Override
    protected void startCurrentMediaPlayerOnCurrentMediaPlayerCompletion()
    {
        // The current inner player restarts its own current item; calling this before any player
        // exists is treated as a state error.
        final SDIRemoteMediaPlayer<Item, ItemData> mediaPlayer = mContainer.getCurrentMediaPlayer();
        if(mediaPlayer == null)
        {
            throw new IllegalStateException("no current media player item to start");
        }

        mediaPlayer.startCurrentMediaPlayerOnCurrentMediaPlayerCompletion();
    }

    /* Container. */
    private final class Container
    {
        /**
         * Where the items live. When both flags are true, both items are on the primary, with the
         * next item in its next slot. Current true and next false puts the next item in the
         * fallback's current slot. Current false and next true puts the next item in the primary's
         * current slot. When both are false, both items are on the fallback, with the next item in
         * its next slot.
         */
        private boolean mPrimaryCurrent;
        private boolean mPrimaryNext;
        private SDIRemoteMediaPlayer<Item, ItemData> mPrimaryMediaPlayer;
        private SDIRemoteMediaPlayer<Item, ItemData> mFallbackMediaPlayer;

        public Container()
        {
            // Both items start on the primary, the same state releaseAsync restores.
            mPrimaryCurrent = true;
            mPrimaryNext = true;
        }

        public SDIRemoteMediaPlayer<Item, ItemData> getPrimaryMediaPlayer() { return mPrimaryMediaPlayer; }
        public SDIRemoteMediaPlayer<Item, ItemData> getFallbackMediaPlayer() { return mFallbackMediaPlayer; }
        public SDIRemoteMediaPlayer<Item, ItemData> getCurrentMediaPlayer()
        {
            return (mPrimaryCurrent) ? mPrimaryMediaPlayer : mFallbackMediaPlayer;
        }

        public SDIRemoteMediaPlayer<Item, ItemData> getNextMediaPlayer()
        {
            // The branches reduce to the primary player whenever mPrimaryNext is set, and the
            // fallback player otherwise.
            if(mPrimaryCurrent && mPrimaryNext)
            {
                return mPrimaryMediaPlayer;
            }
            else if(mPrimaryCurrent)
            {
                return mFallbackMediaPlayer;
            }
            else if(mPrimaryNext)
            {
                return mPrimaryMediaPlayer;
            }

            return mFallbackMediaPlayer;
        }

        public int getNextMediaPlayerItemPosition()
        {
            // Returns 1 when both flags agree, so both items share one player and the next item is
            // in its next slot. Returns 0 when they differ, so the next item is in the other
            // player's current slot.
            if(mPrimaryCurrent && mPrimaryNext)
            {
                return 1;
            }
            else if(mPrimaryCurrent)
            {
                return 0;
            }
            else if(mPrimaryNext)
            {
                return 0;
            }

            return 1;
        }

        /**
         * Creates the player lazily, at most once. It copies the stored volume, looping and
         * gapless flag so a late-created player matches what callers already set.
         */
        private void initialisePrimaryMediaPlayer()
        {
            if(mPrimaryMediaPlayer != null)
            {
                return;
            }

            InnerMediaPlayerListener listener = new InnerMediaPlayerListener();
            mPrimaryMediaPlayer = newPrimaryMediaPlayer(getContext(), listener);

            /* listener needs a self link. */
            listener.mPlayer = mPrimaryMediaPlayer;
            // mPrimary tells onError whether a failure may still move the item to the fallback.
            listener.mPrimary = true;

            mPrimaryMediaPlayer.setMediaPlayerVolume(mVolume);
            mPrimaryMediaPlayer.setCurrentMediaPlayerLooping(mLooping);
            mPrimaryMediaPlayer.setGaplessPlaybackPermitted(mGaplessPlaybackPermitted);
        }

        /**
         * Called only from the two shuffle methods, so the fallback player exists only after the
         * primary has failed at least once.
         */
        private void initialiseFallbackMediaPlayer()
        {
            if(mFallbackMediaPlayer != null)
            {
                return;
            }

            InnerMediaPlayerListener listener = new InnerMediaPlayerListener();
            mFallbackMediaPlayer = newFallbackMediaPlayer(getContext(), listener);

            /* listener needs a self link. */
            listener.mPlayer = mFallbackMediaPlayer;
            // A listener with mPrimary false forwards its errors to the outer listener instead of
            // trying any further fallback.
            listener.mPrimary = false;

            mFallbackMediaPlayer.setMediaPlayerVolume(mVolume);
            mFallbackMediaPlayer.setCurrentMediaPlayerLooping(mLooping);
            mFallbackMediaPlayer.setGaplessPlaybackPermitted(mGaplessPlaybackPermitted);
        }

        public void clearCurrentMediaPlayerItem()
        {
            // Clears only the inner slot; the outer fields are handled by the caller.
            SDIRemoteMediaPlayer<Item, ItemData> player = getCurrentMediaPlayer();
            if(player != null)
            {
                player.clearCurrentMediaPlayerItem();
            }
        }

        public void clearNextMediaPlayerItem()
        {
            SDIRemoteMediaPlayer<Item, ItemData> player = getNextMediaPlayer();
            if(player == null)
            {
                return;
            }

            // Position 0 means the next item occupies the other player's current slot, so that
            // slot is cleared instead of a next slot.
            int nextItemPosition = getNextMediaPlayerItemPosition();
            if(nextItemPosition == 0)
            {
                player.clearCurrentMediaPlayerItem();
            }
            else
            {
                player.clearNextMediaPlayerItem();
            }
        }

        public void releaseAsync(boolean blocking)
        {
            if(mPrimaryMediaPlayer != null)
            {
                mPrimaryMediaPlayer.releaseAsync(blocking);
            }

            if(mFallbackMediaPlayer != null)
            {
                mFallbackMediaPlayer.releaseAsync(blocking);
            }

            // Dropping both players and resetting the flags makes the next prepare call create
            // fresh players through the factories.
            mPrimaryMediaPlayer = null;
            mFallbackMediaPlayer = null;
            mPrimaryCurrent = true;
            mPrimaryNext = true;
        }

        public void setCurrentMediaPlayerItemPrepareAsync(Item item, ItemData itemData, int preparePosition, boolean playOnPrepared) throws IOException
        {
            initialisePrimaryMediaPlayer();

            // The old current slot is emptied first, so the swaps below move only the next item.
            clearCurrentMediaPlayerItem();

            boolean primaryCurrent = mPrimaryCurrent;
            boolean primaryNext = mPrimaryNext;

            mPrimaryCurrent = true;

            // Moves any next item so it keeps a valid slot once the current item is on the
            // primary. Example: current on the fallback and next in the primary's current slot,
            // the primary swap moves next into its next slot, giving the both-primary state. When
            // both items were on the fallback, the fallback swap moves next into its own current
            // slot.
            if(!primaryCurrent && primaryNext)
            {
                mPrimaryMediaPlayer.swapMediaPlayers();
            }
            else if(!primaryCurrent)
            {
                mFallbackMediaPlayer.swapMediaPlayers();
            }

            mPrimaryMediaPlayer.setCurrentMediaPlayerItemPrepareAsync(item, itemData, preparePosition, playOnPrepared);
        }

        public void shuffleOnCurrentMediaPlayerException(IOException e) throws IOException
        {
            // Only an item on the primary can fall back. On the fallback the original exception
            // goes back to the caller.
            boolean canFallback = mPrimaryCurrent;
            if(!canFallback)
            {
                throw e;
            }

            initialiseFallbackMediaPlayer();

            // The outer record is read before the slot is cleared; these getters belong to the
            // outer class, since Container has none of its own.
            final Item item = getCurrentMediaPlayerItem();
            final ItemData itemData = getCurrentMediaPlayerItemData();
            final int preparePosition = getCurrentMediaPlayerItemPreparePosition();
            final boolean playOnPrepared = isCurrentMediaPlayerItemPlayOnPrepared();

            if(item == null)
            {
                throw new IllegalStateException("current media player cannot be null");
            }

            clearCurrentMediaPlayerItem();

            // With current now on the fallback, the next item must end up where the flags say.
            // Next on the primary: swapping moves it from the primary's next slot to its current
            // slot. Next in the fallback's current slot: swapping moves it to the fallback's next
            // slot, freeing the current slot.
            boolean primaryNext = mPrimaryNext;
            mPrimaryCurrent = false;
            if(primaryNext)
            {
                mPrimaryMediaPlayer.swapMediaPlayers();
            }
            else
            {
                mFallbackMediaPlayer.swapMediaPlayers();
            }

            mFallbackMediaPlayer.setCurrentMediaPlayerItemPrepareAsync(item, itemData, preparePosition, playOnPrepared);
        }

        public void setNextMediaPlayerItemPrepareAsync(Item item, ItemData itemData, int preparePosition) throws IOException
        {
            initialisePrimaryMediaPlayer();

            // Empties whatever slot the old next item held before the flags change.
            clearNextMediaPlayerItem();

            boolean primaryCurrent = mPrimaryCurrent;
            boolean primaryNext = mPrimaryNext;

            mPrimaryNext = true;

            // With the current item on the primary, the next item goes into the primary's own next
            // slot, leaving both flags true.
            if(primaryCurrent)
            {
                mPrimaryMediaPlayer.setNextMediaPlayerItemPrepareAsync(item, itemData, preparePosition);
            }
            else
            {
                // the fallback player holds the current item, so the next item goes into the primary player's current slot
                mPrimaryMediaPlayer.setCurrentMediaPlayerItemPrepareAsync(item, itemData, preparePosition, false);
            }
        }

        public void shuffleOnNextMediaPlayerException(IOException e) throws IOException
        {
            // Only a next item on the primary can fall back; otherwise the original exception is
            // rethrown.
            boolean canFallback = mPrimaryNext;
            if(!canFallback)
            {
                throw e;
            }

            initialiseFallbackMediaPlayer();

            final Item item = getNextMediaPlayerItem();
            final ItemData itemData = getNextMediaPlayerItemData();
            final int preparePosition = getNextMediaPlayerItemPreparePosition();

            if(item == null)
            {
                throw new IllegalStateException("current media player cannot be null");
            }

            // Clears the failed slot while mPrimaryNext still points at the primary.
            clearNextMediaPlayerItem();

            boolean primaryCurrent = mPrimaryCurrent;
            boolean primaryNext = mPrimaryNext;
            mPrimaryNext = false;

            // With the current item on the primary, the fallback's current slot is free for the
            // next item (position 0). With the current item on the fallback, the next item goes
            // into the fallback's next slot (position 1).
            if(primaryCurrent)
            {
                mFallbackMediaPlayer.setCurrentMediaPlayerItemPrepareAsync(item, itemData, preparePosition, false);
            }
            else
            {
                mFallbackMediaPlayer.setNextMediaPlayerItemPrepareAsync(item, itemData, preparePosition);
            }
        }

        public void swapMediaPlayers()
        {
            SDIRemoteMediaPlayer<Item, ItemData> current = getCurrentMediaPlayer();
            SDIRemoteMediaPlayer<Item, ItemData> next = getNextMediaPlayer();

            // A swap needs a current player; calling it before the first prepare, or after
            // releaseAsync, fails here.
            if(current == null)
            {
                throw new IllegalStateException("current media player cannot be null to swap players");
            }
            else if(current == next)
            {
                // When both items share one player, that player swaps its own slots and the flags
                // stay as they are.
                current.swapMediaPlayers();
            }
            else
            {
                // When the items are on different players, flipping both flags exchanges their
                // roles without touching either player. Example: current true and next false
                // becomes current false and next true, so the fallback's current slot is now the
                // current item and the primary's current slot is the next item.
                mPrimaryCurrent = !mPrimaryCurrent;
                mPrimaryNext = !mPrimaryNext;
            }
        }
    }

    /* Inner listener. */
    private final class InnerMediaPlayerListener implements MediaPlayerListener<Item, ItemData>
    {
        private boolean mPrimary;
        /**
         * Set right after the factory returns, and compared by reference with the Container's
         * current and next players to place each callback.
         */
        private SDIRemoteMediaPlayer<Item, ItemData> mPlayer;

        @Override
        public void onStateChange(boolean curPlayer, State oldState, State newState)
        {
            SDIRemoteMediaPlayer<Item, ItemData> curSdk = mContainer.getCurrentMediaPlayer();
            SDIRemoteMediaPlayer<Item, ItemData> nxtSdk = mContainer.getNextMediaPlayer();
            int nxtPosition = mContainer.getNextMediaPlayerItemPosition();

            boolean isCurrentPlayer = (mPlayer == curSdk) && curPlayer;
            // At position 1 the next item is in that player's next slot, so a callback with
            // curPlayer false matches. At position 0 it is in the player's current slot, so
            // curPlayer true matches.
            boolean isNextItem = (mPlayer == nxtSdk) && ((curPlayer ? 0 : 1) == nxtPosition); // current's next location and next's current location are the same place

            // Callbacks that match neither the outer current item nor the outer next item are
            // dropped.
            if(isCurrentPlayer)
            {
                MediaPlayerListener<Item, ItemData> listener = getMediaPlayerListener();
                listener.onStateChange(true, oldState, newState);
            }
            else if(isNextItem)
            {
                MediaPlayerListener<Item, ItemData> listener = getMediaPlayerListener();
                listener.onStateChange(false, oldState, newState);
            }
        }

        @Override
        public void onError(boolean curPlayer, int what, int extra, boolean fatal)
        {
            SDIRemoteMediaPlayer<Item, ItemData> curSdk = mContainer.getCurrentMediaPlayer();
            SDIRemoteMediaPlayer<Item, ItemData> nxtSdk = mContainer.getNextMediaPlayer();
            int nxtPosition = mContainer.getNextMediaPlayerItemPosition();

            /* isNextItem is true if: our player is the next player, curPlayer is false and nextPosition is 1 (equiv if curPlayer is true and nextPosition is 0). */
            boolean isCurrentPlayer = (mPlayer == curSdk) && curPlayer;
            boolean isNextItem = (mPlayer == nxtSdk) && ((curPlayer ? 0 : 1) == nxtPosition);
            if(!isCurrentPlayer && !isNextItem)
            {
                // cannot locate the player with the error
                return;
            }

            // A missing player reports -1, which is raised to 0. Example: prepare position 0 and
            // reported position -1 still allow fallback; a reported position of 5000 forwards the
            // error instead.
            int playerPosition = Math.max(0, isCurrentPlayer ? getCurrentMediaPlayerPosition() : getNextMediaPlayerPosition());
            int preparePosition = isCurrentPlayer ? getCurrentMediaPlayerItemPreparePosition() : getNextMediaPlayerItemPreparePosition();
            if(playerPosition != preparePosition)
            {
                // progress made since before sending the error.  cant fallback.
                MediaPlayerListener<Item, ItemData> listener = getMediaPlayerListener();
                listener.onError(isCurrentPlayer, what, extra, fatal);
                return;
            }

            // Errors from the fallback player go straight to the outer listener, since there is
            // nothing further to fall back to.
            if(!mPrimary)
            {
                MediaPlayerListener<Item, ItemData> listener = getMediaPlayerListener();
                listener.onError(isCurrentPlayer, what, extra, fatal);
                return;
            }

            try
            {
                // The error codes are wrapped in an IOException so the shuffle methods can rethrow
                // it when fallback is not possible.
                IOException e = new IOException("error from media player: " + what + ", " + extra);
                if(isCurrentPlayer)
                {
                    mContainer.shuffleOnCurrentMediaPlayerException(e);
                }
                else
                {
                    mContainer.shuffleOnNextMediaPlayerException(e);
                }
            }
            catch(final IOException e2)
            {
                // Reached when the item was already off the primary or the fallback prepare also
                // failed; the outer listener gets the original codes.
                MediaPlayerListener<Item, ItemData> listener = getMediaPlayerListener();
                listener.onError(isCurrentPlayer, what, extra, fatal);
            }
        }

        @Override
        public void onBufferingUpdate(boolean curPlayer, int percent)
        {
            SDIRemoteMediaPlayer<Item, ItemData> curSdk = mContainer.getCurrentMediaPlayer();
            SDIRemoteMediaPlayer<Item, ItemData> nxtSdk = mContainer.getNextMediaPlayer();
            int nxtPosition = mContainer.getNextMediaPlayerItemPosition();

            /* isNextItem is true if: our player is the next player, curPlayer is false and nextPosition is 1 (equiv if curPlayer is true and nextPosition is 0). */
            boolean isCurrentPlayer = (mPlayer == curSdk) && curPlayer;
            boolean isNextItem = (mPlayer == nxtSdk) && ((curPlayer ? 0 : 1) == nxtPosition);

            // Buffering updates use the same current-or-next mapping as state changes, with
            // unmatched updates dropped.
            if(isCurrentPlayer)
            {
                MediaPlayerListener<Item, ItemData> listener = getMediaPlayerListener();
                listener.onBufferingUpdate(true, percent);
            }
            else if(isNextItem)
            {
                MediaPlayerListener<Item, ItemData> listener = getMediaPlayerListener();
                listener.onBufferingUpdate(false, percent);
            }
        }

        @Override
        public OnCompletionResult<Item, ItemData> onPlaybackCompletion(OnCompletionState curState)
        {
            SDIRemoteMediaPlayer<Item, ItemData> curSdk = mContainer.getCurrentMediaPlayer();
            // Completion is only accepted from the player holding the current item; from any other
            // player it is treated as a state error.
            if(mPlayer != curSdk)
            {
                throw new IllegalStateException("playback completed on non-current player: " + mPlayer);
            }

            // Completion handling is passed to the outer class, and null is returned instead of a
            // result of its own.
            onCurrentMediaPlayerCompletion();

            return null;
        }

        @Override
        public void notifyPlaybackFailure(IOException e)
        {
            SDIRemoteMediaPlayer<Item, ItemData> curSdk = mContainer.getCurrentMediaPlayer();
            // Failures are accepted only from the current player before being passed on to the
            // outer listener.
            if(mPlayer != curSdk)
            {
                throw new IllegalStateException("playback failure on non-current player: " + mPlayer);
            }

            MediaPlayerListener<Item, ItemData> listener = getMediaPlayerListener();
            listener.notifyPlaybackFailure(e);
        }

        @Override
        public void onTerminateRemoteMediaPlayer(SDIRemoteMediaPlayer multicastMediaPlayer)
        {
            MediaPlayerListener<Item, ItemData> listener = getMediaPlayerListener();
            // The outer listener is told that this wrapper terminated, not the inner player that
            // reported it; the argument is ignored.
            listener.onTerminateRemoteMediaPlayer(SDIFallbackMediaPlayer.this);
        }

        @Override
        public Looper getPlayerServiceThreadLooper()
        {
            // Both inner players use the outer listener's looper, so their callbacks run on the
            // same thread as the outer player's.
            return getMediaPlayerListener().getPlayerServiceThreadLooper();
        }
    }

    @Override
    protected void swapMediaPlayers()
    {
        // The Container swap comes first so the inner slots and flags match the outer fields
        // exchanged below.
        mContainer.swapMediaPlayers();

        Item item = mCurrentMediaPlayerItem;
        mCurrentMediaPlayerItem = mNextMediaPlayerItem;
        mNextMediaPlayerItem = item;

        ItemData itemData = mCurrentMediaPlayerItemData;
        mCurrentMediaPlayerItemData = mNextMediaPlayerItemData;
        mNextMediaPlayerItemData = itemData;

        int preparePosition = mCurrentMediaPlayerItemPreparePosition;
        mCurrentMediaPlayerItemPreparePosition = mNextMediaPlayerItemPreparePosition;
        mNextMediaPlayerItemPreparePosition = preparePosition;
        // The new current item was prepared as a next item, which has no play-on-prepared flag of
        // its own, so the flag is reset to false.
        mCurrentMediaPlayerItemPlayOnPrepared = false;
    }
}
