package uk.co.braratra.android.library.service.playerservice;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaPlayer;

import java.io.IOException;

import nz.co.meldavia.android.media.JSAStatefulMediaPlayer;
import nz.co.meldavia.android.util.JSADeviceUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSAObjectUtil;

import uk.co.braratra.android.library.ui.helper.SDIPlayableItem;

/**
 * Manages a pair of {@link android.media.MediaPlayer MediaPlayer}s which can be played in a gapless fashion. Includes a
 * routine for handling completion of an item and automatically playing a preloaded item if available.
 *
 * There are two modes of operation depending on whether the device {@link nz.co.meldavia.android.util.JSADeviceUtil#supportsNextMediaPlayer()
 * supports} linking two media players together or not. If both players are linked the next item is
 * played in a gapless fashion.
 *
 */
public class SDIMediaPlayerManager<Item extends SDIPlayableItem, OnPreparedData> implements
        MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener,
        JSAStatefulMediaPlayer.OnBufferingChangeListener,
        JSAStatefulMediaPlayer.OnStateChangeListener {

    /**
     * Media player listener handling all the callbacks of the current media player,
     * which includes the completion callback which decides which item is prepared as the
     * next item after the players are swapped.
     *
     * @param <Item> The type for values that represent a playable item
     */
    public interface MediaPlayerListener<Item, OnPreparedData> extends MediaPlayer.OnBufferingUpdateListener,
            MediaPlayer.OnErrorListener,
            MediaPlayer.OnPreparedListener, JSAStatefulMediaPlayer.OnBufferingChangeListener, JSAStatefulMediaPlayer.OnStateChangeListener {

        /**
         * Resolve the completion of the current media player.
         *
         * @param player The current media player
         * @param state The computed state of the next player
         *
         * @return A callback result, including an optional item and data to prepare as the next item, or null.
         * The item must be null if state is NO_NEXT_ITEM.
         */
        OnCompletionResult<Item, OnPreparedData> resolveCompletion(MediaPlayer player, OnCompletionState state);

    }

    /**
     * The state of the next media player at the time the current media player completes.
     *
     */
    public enum OnCompletionState { NEXT_ITEM_STARTED, NEXT_ITEM_PREPARING, NEXT_ITEM_ERROR, NO_NEXT_ITEM }

    /**
     * Result of a completion callback: an optional item and data to prepare as the new next item.
     *
     */
    public static final class OnCompletionResult<Item, OnPreparedData> {
        private final Item item;
        private final OnPreparedData data;
        public OnCompletionResult() {
            this(null, null);
        }
        public OnCompletionResult(final Item item, final OnPreparedData data) {
            this.item = item;
            this.data = data;
        }
    }

    /**
     * Define how we start or restart our media player(s)
     *
     */
    public interface MediaPlayerStarter {
        void startPlayer(MediaPlayer player);
    }

    private static class InnerStatefulMediaPlayer extends JSAStatefulMediaPlayer {

        private final String tag;

        public InnerStatefulMediaPlayer(final String tag) {
            super(true);
            this.tag = tag;
        }

        @Override public MediaPlayer getNextMediaPlayer() {
            return super.getNextMediaPlayer();
        }

        @Override protected void setLinked(final boolean linked) {
            super.setLinked(linked);
        }

        @Override protected void logStateChange() {
            if (isLoggingEnabled()) {
                JSALogUtil.logDebug("[" + tag + "] " + getState().toString());
            }
        }

        @Override protected void onPlayerError(final int what, final int extra) {
            if (isLoggingEnabled()) {
                JSALogUtil.logDebug("[" + tag + "] error " + what + " " + extra);
            }
        }

    }

    private final boolean nextPlayerSupported;
    private final Context context;
    private final MediaPlayerListener<Item, OnPreparedData> listener;

    private InnerStatefulMediaPlayer currentPlayer;
    private Item currentItem;

    private InnerStatefulMediaPlayer nextPlayer;
    private Item nextItem;

    private float volume = 1f;
    private boolean looping;
    private boolean gapless = true;

    private boolean outOfOrder;

    private MediaPlayerStarter starter;

    public SDIMediaPlayerManager(final Context context, final MediaPlayerListener<Item, OnPreparedData> listener) {
        super();
        if (context == null) {
            throw new IllegalArgumentException();
        }
        this.context = context;
        this.listener = listener;
        this.nextPlayerSupported = JSADeviceUtil.supportsNextMediaPlayer();
    }

    public boolean isCurrentPlayer(final MediaPlayer player) {
        if (player == null) {
            throw new IllegalArgumentException();
        }
        return currentPlayer == player;
    }

    public boolean isNextPlayer(final MediaPlayer player) {
        if (player == null) {
            throw new IllegalArgumentException();
        }
        return nextPlayer == player;
    }

    public int getCurrentPosition() {
        return currentPlayer == null ? 0 : currentPlayer.getCurrentPosition();
    }

    public int getCurrentDuration() {
        return currentPlayer == null ? 0 : currentPlayer.getDuration();
    }

    public boolean isCurrentPrepared() {
        return currentPlayer == null ? false : currentPlayer.isReady();
    }

    public int getCurrentBufferPercent() {
        return currentPlayer == null ? 0 : currentPlayer.getBufferPercent();
    }

    public JSAStatefulMediaPlayer.State getCurrentState() {
        return currentPlayer == null ? null : currentPlayer.getState();
    }

    public OnPreparedData getCurrentData() {
        return currentPlayer == null ? null : (OnPreparedData) currentPlayer.getData();
    }

    public boolean isCurrentPlaying() {
        return currentPlayer == null ? false : currentPlayer.isPlaying();
    }

    public boolean isCurrentStarted() {
        return currentPlayer == null ? false : currentPlayer.hasStarted();
    }

    public boolean isCurrentError() {
        return currentPlayer == null ? false : currentPlayer.hasError();
    }

    public boolean isCurrentComplete() {
        return currentPlayer == null ? false : currentPlayer.isComplete();
    }

    public void startCurrent() {
        if (currentPlayer != null) {
            // The looping setting is applied again at each start, because a player that was the
            // next one was attached without looping.
            currentPlayer.setLooping(looping);
            if (starter != null) {
                starter.startPlayer(currentPlayer);
            } else {
                currentPlayer.start();
            }
        }
    }

    public void pause() {
        if (currentPlayer != null) {
            currentPlayer.pause();
        }
    }

    public void seekCurrentTo(final int millis) {
        if (currentPlayer != null) {
            currentPlayer.seekTo(millis);
        }
    }

    public void setLooping(final boolean looping) {
        if (currentPlayer != null) {
            currentPlayer.setLooping(looping);
        }
        this.looping = looping;
    }

    /**
     * The volume is stored first, so players created later pick it up in createCurrentPlayer and
     * createNextPlayer.
     */
    public void setVolume(final float volume) {
        this.volume = volume;
        if (currentPlayer != null) {
            currentPlayer.setVolume(this.volume, this.volume);
        }
        if (nextPlayer != null) {
            nextPlayer.setVolume(this.volume, this.volume);
        }
    }

    public Item getNextItem() {
        return nextItem;
    }

    public int getNextPosition() {
        return nextPlayer == null ? 0 : nextPlayer.getCurrentPosition();
    }

    public boolean isNextPrepared() {
        return nextPlayer == null ? false : nextPlayer.isReady();
    }

    public int getNextBufferPercent() {
        return nextPlayer == null ? 0 : nextPlayer.getBufferPercent();
    }

    public int getNextDuration() {
        return nextPlayer == null ? 0 : nextPlayer.getDuration();
    }

    /**
     * If there is a next media player, allows the clients to playback next track in gapless style.
     */
    public void setGapless(final boolean gapless) {
        // The links are recomputed only when the flag actually changes.
        if (gapless != this.gapless) {
            this.gapless = gapless;
            updateNextMediaPlayer();
        }
    }

    public void setStarter(final MediaPlayerStarter starter) {
        this.starter = starter;
    }

    /**
     * Reset the current media player prepared for the current item. References to the current item will be removed from
     * the manager.
     */
    public void resetCurrent() {
        JSALogUtil.logMethod();
        // The reset happens only when an item is assigned, so calling this again has no effect.
        if (currentPlayer != null && currentItem != null) {
            currentItem = null;
            currentPlayer.reset();
        }
    }

    /**
     * Prepare asynchronously the current media player.
     *
     * @throws java.io.IOException if the item cannot be loaded into the media player
     */
    public void prepareCurrent(final Item item, final OnPreparedData data) throws IOException {
        JSALogUtil.logInfo(item + " " + data);
        if (item == null) {
            throw new IllegalArgumentException("item is null");
        }
        final boolean preparingOrPrepared = currentPlayer != null && (currentPlayer.isPreparing() || currentPlayer.isPrepared());
        // The player is rebuilt and reloaded unless it is already preparing or prepared for an
        // equal item with equal data. This makes repeat calls with the same arguments a no-op.
        if (!preparingOrPrepared || !item.equals(currentItem) || !JSAObjectUtil.areEqual(currentPlayer.getData(), data)) {
            createCurrentPlayer();
            currentPlayer.reset();
            item.setDataSource(context, currentPlayer);
            currentItem = item;
            currentPlayer.prepareAsync(data);
            // After a new current item starts preparing, the link to the next player is recomputed
            // so it never points at a player prepared for stale data.
            updateNextMediaPlayer();
        }
    }

    /**
     * Prepare asynchronously the next media player. Note this will not do anything if the
     * next media player is already in a prepared state or a preparing state for the same item and data.
     *
     * @throws java.io.IOException if the item cannot be loaded into the media player
     */
    public void prepareNext(final Item item, final OnPreparedData data) throws SecurityException, IOException {
        JSALogUtil.logInfo(item + " " + data);
        if (item == null) {
            throw new IllegalArgumentException("item is null");
        }
        // A next player needs a current player to link from, so preparing next before current is
        // rejected.
        if (currentPlayer == null) {
            throw new IllegalStateException("next player prepared before current player");
        }
        final boolean preparingOrPrepared = nextPlayer != null && (nextPlayer.isPreparing() || nextPlayer.isPrepared());
        if (!preparingOrPrepared || !item.equals(nextItem) || !JSAObjectUtil.areEqual(nextPlayer.getData(), data)) {
            createNextPlayer();
            nextPlayer.reset();
            item.setDataSource(context, nextPlayer);
            nextItem = item;
            nextPlayer.prepareAsync(data);
            updateNextMediaPlayer();
        }
    }

    /**
     * Reset the next media player prepared for the next item. References to the next item will be removed from
     * the manager.
     */
    public void resetNext() {
        JSALogUtil.logMethod();
        // After the next player is reset, the current player is unlinked from it so playback does
        // not run into an empty player.
        if (nextPlayer != null && nextItem != null) {
            nextItem = null;
            nextPlayer.reset();
            updateNextMediaPlayer();
        }
    }

    /**
     * After this method is called this object is invalid and should be discarded.
     */
    public void release() {
        JSALogUtil.logMethod();
        if (currentPlayer != null) {
            releaseAsync(currentPlayer);
        }
        if (nextPlayer != null) {
            releaseAsync(nextPlayer);
        }
        // The references are cleared at once, even though the releases finish later on other
        // threads; the manager must not be used afterwards.
        currentPlayer = null;
        nextPlayer = null;
    }

    private void createCurrentPlayer() {
        if (currentPlayer == null) {
            // The tags "A" and "B" stay with each player object across swaps, so the logs follow
            // the physical player, not its role.
            currentPlayer = new InnerStatefulMediaPlayer("A");
            currentPlayer.setVolume(volume, volume);
            attachListeners(currentPlayer);
        }
    }

    private void attachListeners(final JSAStatefulMediaPlayer player) {
        if (player == null) {
            throw new IllegalArgumentException();
        }
        player.setLooping(looping);
        player.setOnStateChangeListener(this);
        player.setOnErrorListener(this);
        player.setOnBufferingUpdateListener(this);
        player.setOnBufferingChangeListener(this);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
    }

    private void createNextPlayer() {
        if (nextPlayer == null) {
            nextPlayer = new InnerStatefulMediaPlayer("B");
            nextPlayer.setVolume(volume, volume);
            attachNextListeners(nextPlayer);
        }
    }

    private void attachNextListeners(final JSAStatefulMediaPlayer player) {
        if (player == null) {
            throw new IllegalArgumentException();
        }
        // The next player never loops; looping applies only to the current player, through
        // attachListeners and startCurrent.
        player.setLooping(false);
        player.setOnStateChangeListener(this);
        player.setOnErrorListener(this);
        player.setOnBufferingUpdateListener(this);
        player.setOnBufferingChangeListener(this);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        // A freshly attached next player is unlinked from anything after it, so chains never grow
        // beyond two players.
        linkNextPlayer(player, null);
    }

    public boolean hasNextPlayer() {
        return nextPlayer != null && nextItem != null;
    }

    /**
     * Skip to the next player without preparing a new next item.
     */
    public void skipToNext() {
        skipToNextItem(null, null);
    }

    /**
     * Move to the next media player, preparing the given item as the new next item. If the item is null,
     * no new next item is prepared.
     */
    public void skipToNextItem(final Item nextItem, final OnPreparedData preparationData) {
        JSALogUtil.logMethod();
        // A skip needs both a next player and a next item; otherwise there is nothing to swap in.
        if (!hasNextPlayer()) {
            throw new IllegalStateException("cannot jump to next media player");
        }
        swapPlayers();
        if (nextItem != null) {
            try {
                prepareNext(nextItem, preparationData);
            } catch (final Exception e) {
                JSALogUtil.logError("error preparing next track", e);
            }
        }
    }

    /**
     * Swap the two media players over so they have their new roles. Essentially swaps the 'current' track
     * with the 'next' track, and resets the player that becomes the next one.
     */
    private void swapPlayers() {
        JSALogUtil.logMethod();
        if (nextPlayer == null) {
            throw new IllegalArgumentException("next media player null");
        }
        if (nextItem == null) {
            throw new IllegalArgumentException("next media player item null");
        }
        if (currentPlayer == null) {
            throw new IllegalArgumentException("current media player null");
        }
        if (currentItem == null) {
            throw new IllegalArgumentException("current media player item null");
        }
        // Only the references are exchanged. Each player then gets the listener setup for its new
        // role, and the old current player is reset so it can take a new next item.
        final InnerStatefulMediaPlayer temp = this.currentPlayer;
        currentPlayer = nextPlayer;
        nextPlayer = temp;
        attachListeners(currentPlayer);
        attachNextListeners(nextPlayer);
        // The old current player is reset after its listeners are reattached. Its item reference
        // is dropped so hasNextPlayer stays false until prepareNext is called again.
        nextPlayer.reset();
        currentItem = nextItem;
        nextItem = null;
    }

    /**
     * Update the links of both the current and next media player.
     */
    public void updateNextMediaPlayer() {
        // the next player can only be linked once it is prepared
        final boolean nextPlayerOkay = nextItem != null && nextPlayer != null && nextPlayer.isPrepared();
        // link the current player to the next one if gapless playback is enabled
        if (currentPlayer != null) {
            linkNextPlayer(currentPlayer, nextPlayerOkay && gapless ? nextPlayer : null);
        }
        // the next player has nothing linked after it
        if (nextPlayer != null) {
            linkNextPlayer(nextPlayer, null);
        }
    }

    /**
     * Link two media players together using
     * {@link android.media.MediaPlayer#setNextMediaPlayer(android.media.MediaPlayer)}, if supported.
     */
    @SuppressLint("NewApi")
    private void linkNextPlayer(final MediaPlayer currentPlayer, final MediaPlayer nextPlayer) {
        // On devices without setNextMediaPlayer this does nothing, and the completion handler
        // starts the next player itself.
        if (nextPlayerSupported && currentPlayer != null) {
            final InnerStatefulMediaPlayer currentStatefulPlayer = currentPlayer instanceof InnerStatefulMediaPlayer ? (InnerStatefulMediaPlayer) currentPlayer : null;
            final InnerStatefulMediaPlayer nextStatefulPlayer = nextPlayer instanceof InnerStatefulMediaPlayer ? (InnerStatefulMediaPlayer) nextPlayer : null;
            // This reads the link the player held before the call below. The previously linked
            // player is marked unlinked first, then the new target is marked linked, so a player
            // that stays linked ends up marked true.
            final MediaPlayer nextNextPlayer = currentStatefulPlayer != null ? currentStatefulPlayer.getNextMediaPlayer() : null;
            final InnerStatefulMediaPlayer nextNextStatefulPlayer = nextNextPlayer instanceof InnerStatefulMediaPlayer ? (InnerStatefulMediaPlayer) nextNextPlayer : null;
            currentPlayer.setNextMediaPlayer(nextPlayer);
            if (nextNextStatefulPlayer != null)
                nextNextStatefulPlayer.setLinked(false);
            if (nextStatefulPlayer != null)
                nextStatefulPlayer.setLinked(true);
        }
    }

    private static void releaseAsync(final MediaPlayer player) {
        if (player == null) {
            throw new IllegalArgumentException();
        }
        final Runnable runnable = new Runnable() {
            @Override public void run() {
                player.release();
            }
        };
        // Each release runs on its own thread so the caller never blocks while the player is
        // released.
        new Thread(runnable).start();
    }

    public String describePlayer(final MediaPlayer player) {
        String message = null;
        if (player == null) {
            message = null;
        } else {
            final boolean current = player == currentPlayer;
            final boolean next = player == nextPlayer;
            if (!current && !next) {
                message = "unknown media player: " + player;
            } else if (!(player instanceof InnerStatefulMediaPlayer)) {
                message = "unknown media player: " + player;
            } else {
                final InnerStatefulMediaPlayer statefulPlayer = (InnerStatefulMediaPlayer) player;
                message = statefulPlayer.tag + " [" + (current ? "CURRENT" : "NEXT") + "]: " + statefulPlayer.getState();
            }
        }
        return message;
    }

    @Override public void onCompletion(final MediaPlayer player) {

        // Completion of the next player or of an unknown player is ignored; only the current
        // player drives swaps.
        if (!isCurrentPlayer(player)) {
            return;
        }

        if (player != currentPlayer) {
            throw new IllegalArgumentException();
        }

        JSALogUtil.logInfo(describePlayer(currentPlayer) + ", " + describePlayer(nextPlayer));

        OnCompletionState state = null;

        // The next player's state is mapped to the value passed to the listener. Prepared or
        // started counts as started, because a prepared player is about to be started either by
        // linking or below.
        if (nextPlayer == null || nextItem == null) {
            state = OnCompletionState.NO_NEXT_ITEM;
        } else if (nextPlayer.isPrepared() || nextPlayer.isStarted()) {
            state = OnCompletionState.NEXT_ITEM_STARTED;
        } else if (nextPlayer.isPreparing()) {
            state = OnCompletionState.NEXT_ITEM_PREPARING;
        } else if (nextPlayer.isError()) {
            state = OnCompletionState.NEXT_ITEM_ERROR;
        } else if (nextPlayer.isIdle()) {
            state = OnCompletionState.NO_NEXT_ITEM;
        }

        // A next player in a state that none of the checks cover is treated as a programming error
        // rather than guessed at.
        if (state == null) {
            throw new IllegalStateException("invalid state of next media player: " + nextPlayer.getState());
        }

        final OnCompletionResult<Item, OnPreparedData> result = listener.resolveCompletion(player, state);

        /*
         * Without a result there is nothing more to do.
         */
        if (result == null) {
            return;
        }

        /*
         * An item must not be returned when there is no next item to swap.
         */
        if (state.equals(OnCompletionState.NO_NEXT_ITEM) && result.item != null) {
            throw new IllegalStateException("next swap item returned with no next item to swap: " + result.item);
        }

        /*
         * Only swap when there is a next item.
         */
        if (!state.equals(OnCompletionState.NO_NEXT_ITEM)) {

            /*
             * Swap our current media player for next media player.
             */
            swapPlayers();

            /*
             * Prepare the returned item as the new next item.
             */
            if (result.item != null) {
                try {
                    prepareNext(result.item, result.data);
                } catch (final Exception e) {
                    JSALogUtil.logError("error preparing next track", e);
                }
            }

            /*
             * Start the new current player if the next item had started.
             */
            switch (state) {
                case NEXT_ITEM_STARTED: {

                    /*
                     * Linking is supported but gapless playback is off, so start the player manually.
                     */
                    if (nextPlayerSupported && !gapless) {
                        // The short pause before starting is kept as written; removing it would
                        // change when the new current player starts relative to the old one
                        // completing.
                        try { Thread.sleep(100); } catch (final InterruptedException e) { }
                        startCurrent();
                    }

                    /*
                     * If we don't support linked media players we need to start, as we should be prepared.
                     */
                    if (!nextPlayerSupported) {
                        startCurrent();
                    }

                    /*
                     * Log that the started state change arrived before completion.
                     */
                    if (outOfOrder) {
                        JSALogUtil.logDebug("next started state change received out of order");
                    }

                    /*
                     * Forward the started state change that was held back.
                     */
                    if (outOfOrder) {
                        listener.onStateChange(currentPlayer, JSAStatefulMediaPlayer.State.PREPARED, JSAStatefulMediaPlayer.State.STARTED);
                    }

                    /*
                     * Reset.
                     */
                    outOfOrder = false;
                    break;
                }
            }

        }

    }

    @Override public void onPrepared(final MediaPlayer player) {
        if (isCurrentPlayer(player)) {
            listener.onPrepared(player);
        } else {
            // Once the next player is prepared it can be linked for gapless playback, so the links
            // are refreshed here. The listener itself is told only about the current player.
            updateNextMediaPlayer();
        }
    }

    @Override public void onBufferingChange(final MediaPlayer player, final boolean buffering) {
        if (isCurrentPlayer(player)) {
            listener.onBufferingChange(player, buffering);
        }
    }

    @Override public void onBufferingUpdate(final MediaPlayer player, final int percent) {
        if (isCurrentPlayer(player)) {
            listener.onBufferingUpdate(player, percent);
        }
    }

    /**
     * Errors are forwarded for both players, unlike the other callbacks, so the listener must
     * check which player failed.
     */
    @Override public boolean onError(final MediaPlayer player, final int what, final int extra) {
        return listener.onError(player, what, extra);
    }

    @Override public void onStateChange(final JSAStatefulMediaPlayer player, final JSAStatefulMediaPlayer.State oldState, final JSAStatefulMediaPlayer.State newState) {

        /*
         * remember that the next player started before the current one completed, so the completion handler
         * can forward the started state change
         */
        if (isNextPlayer(player)) {
            // Only a started transition of the next player is recorded; the listener never sees
            // that player's state changes directly.
            if (newState.isStarted()) {
                outOfOrder = true;
            }
        }

        // Only the current player's state changes reach the listener.
        if (isCurrentPlayer(player)) {
            listener.onStateChange(player, oldState, newState);
        }

    }
}
