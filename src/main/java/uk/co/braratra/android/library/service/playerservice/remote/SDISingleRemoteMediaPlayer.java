/*
 * Drives a remote device that plays one item at a time while still offering the current/next queue
 * interface of its parent. The current item, its data, its prepare position and its
 * play-on-prepared flag are kept in fields. The next item is only remembered and never prepared,
 * so its state reads IDLE and its metrics read 0 or -1. Jumping forward swaps the two sets of
 * fields, clears the next slot and reloads the promoted item through loadMedia. Subclasses do the
 * device work through six abstract hooks, and an IOException from start, pause or seek becomes a
 * false return.
 */
package uk.co.braratra.android.library.service.playerservice.remote;

import android.content.Context;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSANetworkUtil;
import nz.co.meldavia.android.util.JSAObjectUtil;

import uk.co.braratra.android.library.ui.helper.SDIPlayableItem;

/**
 * Item is the queued playable, and ItemData is the extra data carried with it and compared when
 * deciding whether a prepare call can be skipped.
 */
public abstract class SDISingleRemoteMediaPlayer<Item extends SDIPlayableItem, ItemData extends SDIRemoteMediaPlayer.PlayableItemData> extends SDIRemoteMediaPlayer<Item, ItemData> {

    private static final boolean DEBUG = false;

    /**
     * Null means nothing is loaded, and start, pause and seek then return false without calling
     * their hooks.
     */
    private Item mCurrentMediaPlayerItem;
    private ItemData mCurrentMediaPlayerItemData;
    /**
     * Resume point handed to loadMedia on every reload; seeks update it.
     */
    private int mCurrentMediaPlayerItemPreparePosition;
    private boolean mCurrentMediaPlayerItemPlayOnPrepared;

    /**
     * Pending item that is not yet prepared; a non-null value is what allows a jump.
     */
    private Item mNextMediaPlayerItem;
    private ItemData mNextMediaPlayerItemData;
    /**
     * Only written and swapped here; the next slot never loads anything itself.
     */
    private int mNextMediaPlayerItemPreparePosition;

    // Constructor

    public SDISingleRemoteMediaPlayer(final Context context, final MediaPlayerListener<Item, ItemData> mediaPlayerListener) {
        super(context, mediaPlayerListener);
    }

    //////////////////////////////////
    // CURRENT MEDIA PLAYER METHODS //
    //////////////////////////////////

    @Override
    public Item getCurrentMediaPlayerItem() {
        return mCurrentMediaPlayerItem;
    }

    @Override
    public ItemData getCurrentMediaPlayerItemData() {
        return mCurrentMediaPlayerItemData;
    }

    @Override
    public final State getCurrentMediaPlayerState() {
        return getCurrentMediaPlayerStateFromMediaPlayer();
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
    public boolean startCurrentMediaPlayer() {
        if (mCurrentMediaPlayerItem == null) {
            return false;
        }

        // The flag is set before startMedia and stays set even if the hook fails, so a reload
        // after completion asks loadMedia to play.
        mCurrentMediaPlayerItemPlayOnPrepared = true;

        try {
            return startMedia();

        } catch (final IOException e) {
            return false;
        }
    }

    @Override
    public boolean pauseCurrentMediaPlayer() {
        if (mCurrentMediaPlayerItem == null) {
            return false;
        }

        mCurrentMediaPlayerItemPlayOnPrepared = false;

        try {
            return pauseMedia();

        } catch (final IOException e) {
            return false;
        }
    }

    @Override
    public boolean seekCurrentMediaPlayerTo(final int position) {
        if (mCurrentMediaPlayerItem == null) {
            return false;
        }

        // Recorded before the seek so a later reload resumes from here; it is kept even when
        // seekMedia fails.
        mCurrentMediaPlayerItemPreparePosition = position;

        try {
            return seekMedia(position);

        } catch (final IOException e) {
            return false;
        }
    }

    /////////////////////////////////
    // NEXT MEDIA PLAYER METHODS //
    /////////////////////////////////

    @Override
    public State getNextMediaPlayerState() {
        return State.IDLE;
    }

    @Override
    public Item getNextMediaPlayerItem() {
        return mNextMediaPlayerItem;
    }

    @Override
    public ItemData getNextMediaPlayerItemData() {
        return mNextMediaPlayerItemData;
    }

    @Override
    public void setCurrentMediaPlayerItemPrepareAsync(final Item item, final ItemData itemData, final int preparePosition, final boolean playOnPrepared) throws IOException {
        if (item == null) {
            throw new IllegalArgumentException("item is null");
        }

        // Check

        final State currentMediaPlayerState = getCurrentMediaPlayerState();
        // Skip check: with the same item and data already current, a reload is skipped only while
        // preparing, or while paused at position 0. A paused item at 12000 ms, or one that is
        // playing, is loaded again from preparePosition.
        final boolean currentMediaPlayerIsPreparingOrPaused = currentMediaPlayerState.isPreparing() || (currentMediaPlayerState.isPaused() && getCurrentMediaPlayerPosition() == 0);
        // The item is compared with equals and the data with JSAObjectUtil.equals; both must match
        // to count as already current.
        final boolean currentMediaPlayerIsCurrentMediaPlayerItemAlready = item.equals(mCurrentMediaPlayerItem) && JSAObjectUtil.equals(mCurrentMediaPlayerItemData, itemData);

        if (currentMediaPlayerIsPreparingOrPaused && currentMediaPlayerIsCurrentMediaPlayerItemAlready) {
            return;
        }

        // Do it

        mCurrentMediaPlayerItem = item;
        mCurrentMediaPlayerItemData = itemData;
        mCurrentMediaPlayerItemPreparePosition = preparePosition;
        mCurrentMediaPlayerItemPlayOnPrepared = playOnPrepared;
        // The fields are assigned before loadMedia, so they hold the new item even if loading
        // throws.
        loadMedia(item, preparePosition, playOnPrepared);
    }

    @Override
    public void clearCurrentMediaPlayerItem() {
        // Nothing is loaded, so unloadMedia is not called.
        if (mCurrentMediaPlayerItem == null) {
            return;
        }

        mCurrentMediaPlayerItem = null;
        mCurrentMediaPlayerItemData = null;
        mCurrentMediaPlayerItemPreparePosition = 0;
        mCurrentMediaPlayerItemPlayOnPrepared = false;
        // The fields are already reset, so an unload failure is only logged and the player still
        // reads as empty.
        try {
            unloadMedia();
        } catch (final IOException e) {
            JSALogUtil.e("error loading media from current media player item clear", e);
        }
    }

    @Override
    public void setNextMediaPlayerItemPrepareAsync(final Item item, final ItemData itemData, final int preparePosition) throws SecurityException, IOException {
        if (item == null) {
            throw new IllegalArgumentException("item is null");
        }

        // Stores the item only; nothing is loaded until a jump promotes it.
        mNextMediaPlayerItem = item;
        mNextMediaPlayerItemData = itemData;
        mNextMediaPlayerItemPreparePosition = preparePosition;
    }

    @Override
    public void clearNextMediaPlayerItem() {
        mNextMediaPlayerItem = null;
        mNextMediaPlayerItemData = null;
        mNextMediaPlayerItemPreparePosition = 0;
    }

    @Override
    public boolean canJumpToNextMediaPlayer() {
        return mNextMediaPlayerItem != null;
    }

    @Override
    public boolean jumpToNextMediaPlayer() {
        // Passing a null item means no new next item is queued after the jump.
        return jumpToNextMediaPlayer(null, null, 0);
    }

    @Override
    public boolean jumpToNextMediaPlayer(final Item item, final ItemData itemData, final int preparePosition) {
        if (!canJumpToNextMediaPlayer()) {
            return false;
        }

        // The swap puts the next item into the current fields and the old current into the next
        // fields. Clearing then drops the old current, so only the promoted item remains.
        swapMediaPlayers();

        clearNextMediaPlayerItem();

        try {
            // After the swap the play flag is false, so the promoted item loads at its stored
            // prepare position without starting.
            loadMedia(mCurrentMediaPlayerItem, mCurrentMediaPlayerItemPreparePosition, mCurrentMediaPlayerItemPlayOnPrepared);
        } catch (final IOException e) {
            notifyPlaybackFailure(e);
        }

        // The replacement next item is queued only after the reload. A failure here is logged and
        // does not change the true result.
        if (item != null) {
            try {
                setNextMediaPlayerItemPrepareAsync(item, itemData, preparePosition);
            } catch (final Exception e) {
                JSALogUtil.e("error preparing next track", e);
            }
        }

        // True even when loadMedia failed; that failure reaches the listener through
        // notifyPlaybackFailure instead.
        return true;
    }

    @Override
    protected void swapMediaPlayers() {
        final Item temporaryCurrentMediaPlayerItem = mCurrentMediaPlayerItem;
        mCurrentMediaPlayerItem = mNextMediaPlayerItem;
        mNextMediaPlayerItem = temporaryCurrentMediaPlayerItem;

        final ItemData temporaryCurrentMediaPlayerItemData = mCurrentMediaPlayerItemData;
        mCurrentMediaPlayerItemData = mNextMediaPlayerItemData;
        mNextMediaPlayerItemData = temporaryCurrentMediaPlayerItemData;

        final int currentMediaPlayerItemPreparePosition = mCurrentMediaPlayerItemPreparePosition;
        mCurrentMediaPlayerItemPreparePosition = mNextMediaPlayerItemPreparePosition;
        mNextMediaPlayerItemPreparePosition = currentMediaPlayerItemPreparePosition;

        // The flag is reset rather than swapped because the next slot has no flag of its own.
        mCurrentMediaPlayerItemPlayOnPrepared = false;
    }

    @Override
    public void setGaplessPlaybackPermitted(final boolean gaplessPlaybackPermitted) {
        // Not used
    }

    @Override
    public boolean isGaplessPlaybackPermitted() {
        return false; // Not used
    }

    @Override
    public int getNextMediaPlayerBufferPercent() {
        return 0;
    }

    @Override
    public int getNextMediaPlayerDuration() {
        return -1;
    }

    @Override
    public int getNextMediaPlayerPosition() {
        return -1;
    }

    ////////////
    // OTHER  //
    ////////////

    @Override
    public String getMediaPlayerLogString(final boolean current) {
        // For example, a subclass named SDICaskeidMediaPlayer logs "SDICaskeidMediaPlayer [NEXT]"
        // when current is false.
        return this.getClass().getSimpleName() + (current ? " [CURRENT]" : " [NEXT]");
    }

    @Override
    protected void startCurrentMediaPlayerOnCurrentMediaPlayerCompletion() {
        try {
            // Reloads the same current item with its stored prepare position and play flag, since
            // this player has no second instance to switch to.
            loadMedia(mCurrentMediaPlayerItem, mCurrentMediaPlayerItemPreparePosition, mCurrentMediaPlayerItemPlayOnPrepared);
        } catch (final IOException e) {
            notifyPlaybackFailure(e);
        }
    }

    protected void notifyPlaybackFailure(final IOException e) {
        JSALogUtil.e("error in single media player", e);
        // Logs the failure and then passes it on to the listener from the parent.
        getMediaPlayerListener().notifyPlaybackFailure(e);
    }

    /**
     * Rewrites the host of the item's server URL. With shouldUseOurNetworkAddress false the host
     * becomes 127.0.0.1. Otherwise it becomes this device's address of the given type, or the URL
     * is returned unchanged if no address is found. A null URL, or one the URI parser rejects,
     * raises IOException.
     */
    protected String getMediaServerUrl(final Item mediaPlayerQueueItem, final JSANetworkUtil.IpAddressType ipAddressType, final boolean shouldUseOurNetworkAddress) throws IOException {
        final String mediaServerUrlString = mediaPlayerQueueItem.getMediaServerUrl(getContext());
        if (mediaServerUrlString == null) {
            throw new IOException("null media server url");
        }
        try {
            final URI mediaServerUri = new URI(mediaServerUrlString);
            final String ipAddressToUse = shouldUseOurNetworkAddress ? JSANetworkUtil.getIpAddress(ipAddressType) : "127.0.0.1";
            // Fall back to the media server url if our own address can't be found
            if (ipAddressToUse == null) {
                return mediaServerUrlString;
            }
            final URI localUri = swapHost(mediaServerUri, ipAddressToUse);
            return localUri.toString();
        } catch (final URISyntaxException e) {
            throw new IOException(e);
        }
    }

    protected static URI swapHost(final URI url, final String newHost) throws URISyntaxException {
        return new URI(url.getScheme(), url.getUserInfo(), newHost, url.getPort(), url.getPath(), url.getQuery(), url.getFragment());
    }

    ////////////////////
    // ABSTRACT METHODS  //
    ///////////////////

    protected abstract void loadMedia(Item item, final int preparePosition, boolean playOnPrepared) throws IOException;
    /**
     * These hooks are called by the methods above, which update the fields first and then call the
     * hook, except getCurrentMediaPlayerState, which reads straight from the device.
     */
    protected abstract State getCurrentMediaPlayerStateFromMediaPlayer();
    protected abstract boolean startMedia() throws IOException;
    protected abstract boolean pauseMedia() throws IOException;
    protected abstract boolean seekMedia(int position) throws IOException;
    protected abstract void unloadMedia() throws IOException;
}
