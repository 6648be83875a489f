package uk.co.braratra.android.library.service.playerservice.remote;

import android.content.Context;
import android.os.Looper;
import android.support.v7.media.MediaItemStatus;

import java.io.IOException;

import nz.co.meldavia.android.util.JSALogUtil;

import uk.co.braratra.android.library.ui.helper.SDIPlayableItem;

/**
 * Base for a player that drives a current and a next item. It keeps the last reported states so
 * listeners never see the same state twice in a row.
 */
public abstract class SDIRemoteMediaPlayer<Item extends SDIPlayableItem, ItemData extends SDIRemoteMediaPlayer.PlayableItemData>
{
	private static final boolean DEBUG = false;

	/**
	 * Carries a user-facing message separate from the technical exception message. The Context
	 * constructors resolve the resource string at construction time.
	 */
	public static final class UserMessageException extends IOException
	{
		private static final long serialVersionUID = 8218710945342971933L;

		private final String mUserMessage;

		public UserMessageException(final Context context, final int userMessageResId, final String message) {
			super(message);
			mUserMessage = context.getString(userMessageResId);
		}

		public UserMessageException(final Context context, final int userMessageResId, final String message, final Throwable cause) {
			super(message, cause);
			mUserMessage = context.getString(userMessageResId);
		}

		public UserMessageException(final Context context, final int userMessageResId, final Throwable cause) {
			super(cause);
			mUserMessage = context.getString(userMessageResId);
		}

		public UserMessageException(final String userMessage, final String message) {
			super(message);
			mUserMessage = userMessage;
		}

		public UserMessageException(final String userMessage, final String message, final Throwable cause) {
			super(message, cause);
			mUserMessage = userMessage;
		}

		public UserMessageException(final String userMessage, final Throwable cause) {
			super(cause);
			mUserMessage = userMessage;
		}

		public String getUserMessage() {
			return mUserMessage;
		}
	}

	public interface PlayableItemData
	{
	}

	public static final class OnCompletionResult<Item extends SDIPlayableItem, ItemData extends PlayableItemData>
	{
		private final Item mNextSwapItem;
		private final ItemData mNextSwapItemData;
		private final int mNextSwapItemPosition;

		public OnCompletionResult() {
			this(null, null, 0);
		}

		public OnCompletionResult(final Item nextSwapItem, final ItemData nextSwapItemData, final int nextSwapItemPosition) {
			mNextSwapItem = nextSwapItem;
			mNextSwapItemData = nextSwapItemData;
			mNextSwapItemPosition = nextSwapItemPosition;
		}

		public Item getNextSwapItem() {
			return mNextSwapItem;
		}

		public ItemData getNextSwapItemItemData() {
			return mNextSwapItemData;
		}

		public int getNextSwapItemPosition() {
			return mNextSwapItemPosition;
		}
	}

	/**
	 * Describes the next player at the moment the current one completes.
	 */
	public static enum OnCompletionState
	{
		/** The next item has started to play. */
		NEXT_ITEM_STARTED,
		/** The next item is preparing to play/buffering. */
		NEXT_ITEM_PREPARING,
		/** The next item has errored. */
		NEXT_ITEM_ERROR,
		/** There is no next item. */
		NO_NEXT_ITEM
	}

	public static enum State
	{
		IDLE,
		PREPARING_TO_PLAY,
		PREPARING_TO_PAUSE,
		PLAYING,
		PAUSED,
		PLAYBACK_COMPLETED,
		ERROR;

		public boolean isIdle() {
			return this == IDLE;
		}

		public boolean isPreparing() {
			return (this == PREPARING_TO_PLAY || this == PREPARING_TO_PAUSE);
		}

		public boolean isPreparingToPlay() {
			return (this == PREPARING_TO_PLAY);
		}

		public boolean isPreparingToPause() {
			return (this == PREPARING_TO_PAUSE);
		}

		public boolean isPlaying() {
			return (this == PLAYING);
		}

		/**
		 * Same check as isPlaybackCompleted: a completed player counts as stopped.
		 */
		public boolean isStopped() {
			return (this == PLAYBACK_COMPLETED);
		}

		public boolean isPaused() {
			return (this == PAUSED);
		}

		public boolean isPlaybackCompleted() {
			return (this == PLAYBACK_COMPLETED);
		}

		public boolean isError() {
			return (this == ERROR);
		}

		public boolean isPlayingOrPreparingToPlay() {
			return (this == PREPARING_TO_PLAY || this == PLAYING);
		}

		/**
		 * Both preparing states show as buffering. The throw after the switch only runs if a
		 * constant is added without a case.
		 */
		public int getMediaItemStatusPlaybackState()
		{
			switch (this)
			{
				case IDLE:
					return MediaItemStatus.PLAYBACK_STATE_PENDING;
				case PREPARING_TO_PAUSE:
				case PREPARING_TO_PLAY:
					return MediaItemStatus.PLAYBACK_STATE_BUFFERING;
				case PLAYING:
					return MediaItemStatus.PLAYBACK_STATE_PLAYING;
				case PAUSED:
					return MediaItemStatus.PLAYBACK_STATE_PAUSED;
				case PLAYBACK_COMPLETED:
					return MediaItemStatus.PLAYBACK_STATE_FINISHED;
				case ERROR:
					return MediaItemStatus.PLAYBACK_STATE_ERROR;
			}

			throw new IllegalStateException("unknown state: " + this);
		}
	}

	/**
	 * A listener used by SDIRemoteMediaPlayer to communicate events to its parent media player.
	 */
	public interface MediaPlayerListener<Item extends SDIPlayableItem, ItemData extends PlayableItemData>
	{
		/**
		 * Set here so callers need not depend on the framework MediaPlayer constant.
		 */
		public static final int MEDIA_ERROR_IO = -1004; //avoid MediaPlayer.MEDIA_ERROR_IO

		/**
		 * Report a playback failure that means we have to stop playing immediately.
		 */
		public void notifyPlaybackFailure(final IOException e);
		/**
		 * Indicate that the underlying current player has finished and return details of the next item to switch to.
		 */
		public OnCompletionResult<Item, ItemData> onPlaybackCompletion(OnCompletionState onCompletionState);
		/**
		 * Indicate that there is a error with the player.
		 */
		public void onError(final boolean isCurrentPlayer, final int errorWhat, final int errorExtra, boolean hadBeenPlayingContent);
		/**
		 * Indicate a buffering update.
		 */
		public void onBufferingUpdate(boolean isCurrentPlayer, final int bufferPercent);
		/**
		 * Indicate that the current player state has changed.
		 */
		public void onStateChange(final boolean isForCurrentPlayer, final State oldState, final State newState);
		/**
		 * Get the Playing Service thread.
		 */
		public Looper getPlayerServiceThreadLooper();
		/**
		 * Terminate the remote media player.
		 */
		public void onTerminateRemoteMediaPlayer(final SDIRemoteMediaPlayer rmp);
	}

	/**
	 * -1 is the shared "unknown" marker for position, duration and buffer percent.
	 */
	public static final int POSITION_UNKNOWN = -1;
	public static final int DURATION_UNKNOWN = -1;
	public static final int BUFFER_PERCENT_UNKNOWN = -1;

	private final Context mContext;
	private final MediaPlayerListener<Item, ItemData> mListener;

	/**
	 * Both start as IDLE, so a first report of IDLE is dropped as a duplicate.
	 */
	private State mLastReportedCurrentMediaPlayerState = State.IDLE;
	private State mLastReportedNextMediaPlayerState = State.IDLE;
	/**
	 * Set when the next player reports that it started before the swap;
	 * onCurrentMediaPlayerCompletion re-sends that as a PLAYING change for the current player.
	 */
	private boolean mNextStartedStateChangeReceived;

	/**
	 * Construct an SDIRemoteMediaPlayer instance.
	 */
	public SDIRemoteMediaPlayer(final Context context, final MediaPlayerListener<Item, ItemData> listener)
	{
		if (context == null) {
			throw new NullPointerException("context cannot be null");
		} else if (listener == null) {
			throw new NullPointerException("listener cannot be null");
		}

		mContext = context;
		mListener = listener;
	}

	protected Context getContext() {
		return mContext;
	}

	protected MediaPlayerListener<Item, ItemData> getMediaPlayerListener() {
		return mListener;
	}

	/**
	 * Release the remote media player asynchronously.
	 */
	public abstract void releaseAsync(boolean isTerminated);

	/**
	 * Return true if seeking is supported.
	 */
	public abstract boolean isSeekSupported();

	/**
	 * Check can jump to the next player if it's ready.
	 */
	public abstract boolean canJumpToNextMediaPlayer();

	/**
	 * Jump to the next player.
	 */
	public abstract boolean jumpToNextMediaPlayer();

	/**
	 * Jump to the next player and set the new next player.
	 */
	public abstract boolean jumpToNextMediaPlayer(final Item nextItem, final ItemData nextData, final int nextPosition);

	/**
	 * Set the volume scaling for an underlying media player.
	 */
	public abstract void setMediaPlayerVolume(final float scaleFactor);

	/**
	 * Return the volume of an underlying media player
	 */
	public abstract float getMediaPlayerVolume();

	/**
	 * Get the position of the underlying current media player.
	 */
	public abstract int getCurrentMediaPlayerPosition();

	/**
	 * Get the position of the underlying next media player.
	 */
	public abstract int getNextMediaPlayerPosition();

	/**
	 * Get the duration (if known) of the underlying current media player.
	 */
	public abstract int getCurrentMediaPlayerDuration();

	/**
	 * Get the duration (if known) of the underlying next media player.
	 */
	public abstract int getNextMediaPlayerDuration();

	/**
	 * Set whether gapless playback is permitted.
	 */
	public abstract void setGaplessPlaybackPermitted(final boolean isPermitted);

	/**
	 * Return whether gapless playback is permitted.
	 */
	public abstract boolean isGaplessPlaybackPermitted();

	/**
	 * Return whether the current item starts playing once prepared.
	 */
	public abstract boolean isCurrentMediaPlayerItemPlayOnPrepared();

	/**
	 * Get the position at which the current item was prepared.
	 */
	public abstract int getCurrentMediaPlayerItemPreparePosition();

	/**
	 * Return whether audio focus is required.
	 */
	public abstract boolean isAudioFocusRequired();

	public abstract boolean isPlaybackFromThisDevice();

	/**
	 * Set the looping property for the current media player.
	 */
	public abstract boolean setCurrentMediaPlayerLooping(boolean isLooping);

	/**
	 * Set the new current track asynchronously.
	 */
	public abstract void setCurrentMediaPlayerItemPrepareAsync(final Item item, final ItemData data, final int preparePosition, boolean playOnPrepared) throws IOException ;

	/**
	 * Clear all details of the current player.
	 */
	public abstract void clearCurrentMediaPlayerItem();

	/**
	 * Set the next track and prepare playback asynchronously.
	 */
	public abstract void setNextMediaPlayerItemPrepareAsync(final Item item, final ItemData data, final int preparePosition) throws IOException;

	/**
	 * Clear all details of the next player.
	 */
	public abstract void clearNextMediaPlayerItem();

	/**
	 * Start the current media player.
	 */
	public abstract boolean startCurrentMediaPlayer();

	/**
	 * Pause the current media player.
	 */
	public abstract boolean pauseCurrentMediaPlayer();

	/**
	 * Stop the current media player.
	 */
	public abstract boolean stopCurrentMediaPlayer();

	/**
	 * Seek the underlying current media player to the specified position.
	 */
	public abstract boolean seekCurrentMediaPlayerTo(int milliseconds);

	/**
	 * Return the percentage of data buffered for the current player.
	 */
	public abstract int getCurrentMediaPlayerBufferPercent();

	/**
	 * Return the percentage of data buffered for the next player.
	 */
	public abstract int getNextMediaPlayerBufferPercent();

	/**
	 * Return the current underlying player data.
	 */
	public abstract ItemData getCurrentMediaPlayerItemData();

	/**
	 * Return the next underlying player data.
	 */
	public abstract ItemData getNextMediaPlayerItemData();

	/**
	 * Return the current status of the current player.
	 */
	public abstract State getCurrentMediaPlayerState();

	/**
	 * Return the current status of the next player.
	 */
	public abstract State getNextMediaPlayerState();

	/**
	 * Return the item (if any) that the current media player points at.
	 */
	public abstract Item getCurrentMediaPlayerItem();

	/**
	 * Return the item (if any) that the next media player points at.
	 */
	public abstract Item getNextMediaPlayerItem();

	/**
	 * Return a debug string for the current state of the media player.
	 */
	public abstract String getMediaPlayerLogString(boolean isMultiline);

	/**
	 * Called when the current media player has finished its content. Works out the state of the next
	 * player, asks the listener for the next item and, if there is a next item, swaps the players.
	 */
	protected void onCurrentMediaPlayerCompletion()
	{
		OnCompletionState onCompletionState = null;

		State nextPlayerState = getNextMediaPlayerState();

		// A missing next item wins over whatever state the next player reports.
		if (getNextMediaPlayerItem() == null) {
			onCompletionState = OnCompletionState.NO_NEXT_ITEM;
		} else if (nextPlayerState.isPaused() || nextPlayerState.isPlaying()) {
			onCompletionState = OnCompletionState.NEXT_ITEM_STARTED;
		} else if (nextPlayerState.isPreparing()) {
			onCompletionState = OnCompletionState.NEXT_ITEM_PREPARING;
		} else if (nextPlayerState.isError()) {
			onCompletionState = OnCompletionState.NEXT_ITEM_ERROR;
		} else if (nextPlayerState.isIdle()) {
			//behave as if the next player doesn't exist.
			onCompletionState = OnCompletionState.NO_NEXT_ITEM;
		}

		// Only PLAYBACK_COMPLETED reaches here, because a finished next player cannot be swapped
		// in.
		if (onCompletionState == null) {
			throw new IllegalStateException("invalid state of next media player: " + nextPlayerState);
		}

		final OnCompletionResult<Item, ItemData> result = getMediaPlayerListener().onPlaybackCompletion(onCompletionState);

		// A null result stops all handling: no swap and no start.
		if (result == null) {
			return;
		} else if (onCompletionState.equals(OnCompletionState.NO_NEXT_ITEM) && result.getNextSwapItem() != null) {
			throw new IllegalStateException("next swap item returned with no next item to swap: " + result.getNextSwapItem());
		}

		if (onCompletionState.equals(OnCompletionState.NO_NEXT_ITEM)) {
			return;
		}

		//the next player becomes the current one
		swapMediaPlayers();
		clearNextMediaPlayerItem();

		if (result.getNextSwapItem() != null) {
			try {
				// Queues the item after the one just swapped in; its failure does not stop the new
				// current player from starting.
				setNextMediaPlayerItemPrepareAsync(
					result.getNextSwapItem(),
					result.getNextSwapItemItemData(),
					result.getNextSwapItemPosition()
				);
			} catch(Exception e) {
				//a failure preparing the next item is only logged
				JSALogUtil.e("error preparing next track", e);
			}
		}

		// Only NEXT_ITEM_STARTED starts playback here. After a PREPARING swap, the new current
		// player is left to its own prepare, and ERROR does nothing more.
		switch(onCompletionState)
		{
			case NEXT_ITEM_STARTED:
			{
				//start the current player
				startCurrentMediaPlayerOnCurrentMediaPlayerCompletion();

				if (mNextStartedStateChangeReceived) {
					JSALogUtil.v("next started state change received out of order");
				}

				// A start seen early on the next player is re-sent as the current player going
				// from PREPARING_TO_PLAY to PLAYING. It skips the dedup in onStateChange and does
				// not update the last reported current state.
				if (mNextStartedStateChangeReceived) {
					getMediaPlayerListener().onStateChange(true, State.PREPARING_TO_PLAY, State.PLAYING);
				}

				// Reset on every started swap so a stale flag cannot fire on a later completion.
				mNextStartedStateChangeReceived = false;
				break;
			}
		}
	}

	/**
	 * Swap the media players.
	 */
	protected abstract void swapMediaPlayers();
	/**
	 * Start the current media player soon after a current completion event.
	 */
	protected abstract void startCurrentMediaPlayerOnCurrentMediaPlayerCompletion();

	/**
	 * Don't bypass this method - it ensures that duplicate status changes aren't generated.
	 */
	protected void onStateChange(final boolean isForCurrentPlayer, final State state)
	{
		final State oldState;

		if (isForCurrentPlayer) {
			oldState = mLastReportedCurrentMediaPlayerState;
		} else {
			oldState = mLastReportedNextMediaPlayerState;
		}

		// Duplicate reports are dropped before the stored state changes, so the listener always
		// gets a real oldState to newState transition.
		if (state == oldState) {
			return;
		}

		if (isForCurrentPlayer) {
			mLastReportedCurrentMediaPlayerState = state;
		} else {
			mLastReportedNextMediaPlayerState = state;
		}

		getMediaPlayerListener().onStateChange(isForCurrentPlayer, oldState, state);
	}

	protected State getLastReportedCurrentMediaPlayerState() {
		return mLastReportedCurrentMediaPlayerState;
	}

	protected State getLastReportedNextMediaPlayerState() {
		return mLastReportedNextMediaPlayerState;
	}

	protected final void onNextStartedStateChangeReceived() {
		mNextStartedStateChangeReceived = true;
	}
}
