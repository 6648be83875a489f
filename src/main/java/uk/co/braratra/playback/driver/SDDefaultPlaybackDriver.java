package uk.co.braratra.playback.driver;

import uk.co.braratra.playback.SDMusicItem;
import uk.co.braratra.playback.SDMusicItemDataProvider;
import uk.co.braratra.playback.SDMusicPlaybackDriver;
import uk.co.braratra.playback.SDMusicPlayerRemote;
import uk.co.braratra.playback.SDMusicQueueReader;
import uk.co.braratra.playback.future.SDFuture;
import uk.co.braratra.playback.logger.SDLogger;

/**
 * A playback driver determining the playback action to take on selected item change, 
 * playback completion and playback error.
 * Player actions: 0 = do not prepare, 1 = prepare, 2 = play.
 * @param <Item> The subtype of SDMusicItem this driver can handle.
 * @param <Provider> The subtype of SDMusicItemDataProvider this driver can handle.
 * @param <Except> The subtype of Exception this driver can handle.
 */
public class SDDefaultPlaybackDriver<Item extends SDMusicItem<? extends Provider>, Provider extends SDMusicItemDataProvider, Except extends Exception> implements SDMusicPlaybackDriver<Item, Provider, Except> {
	
	private static final String TAG = "SDDefaultPlaybackDriver";
	
	private final SDLogger mLogger;
	/**
	 * Null when built without a comparator, in which case item looping is unavailable and the loop
	 * checks below are skipped.
	 */
	private final MusicItemComparator<? super Item> mLoopItemComparator;
	private boolean mLoopQueue;
	private boolean mPlayOnSelectedIndexChange;
	
	public interface Dependencies {
		SDLogger getLogger();
	}

	/**
	 * Defines equality between an arbitrary item and a reference item set by calling 
	 * setReferenceItem. Use to loop a single item during playback.
	 * @param <Item> The subtype of SDMusicItem this comparator can handle.
	 */
	public interface MusicItemComparator<Item extends SDMusicItem> {
		/**
		 * Sets the reference item for determining item equality. Should be called 
		 * before any attempt to compare equality between an arbitrary item and 
		 * the reference item.
		 * @param item The item to use as a reference, or null if no reference should be used.
		 */
		void setReferenceItem(Item item);
		/**
		 * Responsible for determining equality between an arbitrary item and the 
		 * reference item. The reference item is set by calling setReferenceItem.
		 * @param item An arbitrary item to compare to the reference item.
		 * @return true if the two items are equal, false otherwise.
		 */
		boolean equalsReferenceItem(Item item);
	}
	
	public SDDefaultPlaybackDriver(Dependencies dependencies) {
		this(dependencies, null /* MusicItemComparator */);
	}
	
	public SDDefaultPlaybackDriver(Dependencies dependencies, MusicItemComparator<? super Item> itemComparator) {
		mLogger = dependencies.getLogger();
		mLoopItemComparator = itemComparator;
	}
	
	/**
	 * Set an item to loop. When this item completes, it is played again from the start.<br/>
	 * Caution should be taken when reusing this driver for multiple playback sessions, as 
	 * the loop item is cleared once a different item completes, unless the provided 
	 * MusicItemComparator considers it equal to the reference item.
	 * @param item The item to loop during playback.
	 * @return This instance of SDDefaultPlaybackDriver, for chaining.
	 */
	public SDDefaultPlaybackDriver<Item, Provider, Except> loopOverItem(Item item) {
		// ensure the playback comparator will not be null
		if(mLoopItemComparator == null) {
			throw new IllegalStateException("item comparator must be set to loop over an item");
		}
		// Guards the comparator reference and the queue flag together, so
		// getPlaybackCompleteAction never sees item looping and queue looping both enabled.
		synchronized(this) {
			mLoopItemComparator.setReferenceItem(item);
			// Item looping and queue looping are exclusive; enabling one clears the other.
			mLoopQueue = false;
			return this;
		}
	}
	
	/**
	 * Set the driver to loop over the entire queue, restarting playback at the 
	 * first item once the last item has finished.
	 * @return This instance of SDDefaultPlaybackDriver, for chaining.
	 */
	public SDDefaultPlaybackDriver<Item, Provider, Except> loopOverQueue() {
		synchronized(this) {
			if(mLoopItemComparator != null) {
				mLoopItemComparator.setReferenceItem(null);
			}
			mLoopQueue = true;
			return this;
		}
	}
	
	/**
	 * Set the driver to play through the queue without looping, stopping after the last item has finished.
	 * @return This instance of SDDefaultPlaybackDriver, for chaining.
	 */
	public SDDefaultPlaybackDriver<Item, Provider, Except> haltQueue() {
		synchronized(this) {
			if(mLoopItemComparator != null) {
				mLoopItemComparator.setReferenceItem(null);
			}
			mLoopQueue = false;
			return this;
		}
	}
	
	/**
	 * Determine the playing behaviour of the driver on playback item change.<br/>
	 * When set to false, the new item is only prepared.
	 * @param playOnSelectedIndexChange True if the PlaybackAction from onSelectedItemChange 
	 * should play the item, false otherwise.
	 * @return This instance of SDDefaultPlaybackDriver, for chaining.
	 */
	public SDDefaultPlaybackDriver<Item, Provider, Except> playOnSelectedIndexChange(boolean playOnSelectedIndexChange) {
		// Written without the lock, unlike the loop settings, and read unlocked in
		// onSelectedItemChange.
		mPlayOnSelectedIndexChange = playOnSelectedIndexChange;
		return this;
	}
	
	@Override
	public PlaybackAction onSelectedItemChange(SDFuture<?, SDMusicPlayerRemote.PlayerModificationException> future, final SDMusicQueueReader.Snapshot<? extends Item, ? extends Provider> snapshot, final int index) {
		// when selected index changes, always prepare and play immediately if necessary
		final SDBasicPlaybackAction action = new SDBasicPlaybackAction(index, 0, mPlayOnSelectedIndexChange ? 2 : 1);
		// Only cancellation and failure are logged; a successful completion is silent here.
		future.onDone(new SDFuture.Callback<Object, SDMusicPlayerRemote.PlayerModificationException>() {
			@Override
			public void onDone(SDFuture<?, ? extends SDMusicPlayerRemote.PlayerModificationException> future) {
				String message = "playback action: " + action + " on selected item change at index: " + index;
				if(future.isCancelled()) {
					mLogger.v(TAG, "cancelled: " + message);
				} else if(!future.isSuccess()) {
					mLogger.e(TAG, "error: " + message, future.getException());
				}
			}
		});
		return action;
	}

	@Override
	public PlaybackAction onPlaybackComplete(SDFuture<?, SDMusicPlayerRemote.PlayerModificationException> future, SDMusicQueueReader.Snapshot<? extends Item, ? extends Provider> snapshot, final int index, long playbackPosition) {
		final PlaybackAction action = getPlaybackCompleteAction(snapshot, index, playbackPosition);
		future.onDone(new SDFuture.Callback<Object, SDMusicPlayerRemote.PlayerModificationException>() {
			@Override
			public void onDone(SDFuture<?, ? extends SDMusicPlayerRemote.PlayerModificationException> future) {
				String message = "playback action: " + action + " on playback complete at index: " + index;
				if(future.isCancelled()) {
					mLogger.v(TAG, "cancelled: " + message);
				} else if(!future.isSuccess()) {
					mLogger.e(TAG, "error: " + message, future.getException());
				}
			}
		});
		return action;
	}
	
	private PlaybackAction getPlaybackCompleteAction(SDMusicQueueReader.Snapshot<? extends Item, ? extends Provider> snapshot, int index, long playbackPosition) {
		synchronized(this) {
			// The item loop takes priority over queue looping. The comparator is consulted under
			// the same lock that loopOverItem uses to set the reference.
			if(mLoopItemComparator != null && mLoopItemComparator.equalsReferenceItem(snapshot.get(index))) {
				// if looping an item, always return to the start of the item and continue playing
				return new SDBasicPlaybackAction(index, 0, 2);
			} else if(mLoopItemComparator != null) {
				// the completed item is not the loop item, so clear the reference item
				mLoopItemComparator.setReferenceItem(null);
			}
			// otherwise, determine behaviour depending on playback queue
			int length = snapshot.getLength();
			if(mLoopQueue) {
				// if looping the entire queue, go to the next item (wrapping to the first) and play
				return new SDBasicPlaybackAction((index + 1) % length, 0, 2);
			} else if(index == length - 1) {
				// if at the end of the queue, pause at the same index and playback position
				return new SDBasicPlaybackAction(index, playbackPosition, 0);
			} else {
				// in any other case, play the next item
				return new SDBasicPlaybackAction(index + 1, 0, 2);
			}
		}
	}

	@Override
	public PlaybackAction onPlaybackError(SDFuture<?, SDMusicPlayerRemote.PlayerModificationException> future, SDMusicQueueReader.Snapshot<? extends Item, ? extends Provider> snapshot, final int index, long playbackPosition, final Except exception) {
		mLogger.e(TAG, "error during playback at index: " + index, exception);
		// Clamps a negative position to 0. The action is 0, so playback stops on the failed item
		// rather than skipping ahead.
		final SDBasicPlaybackAction action = new SDBasicPlaybackAction(index, Math.max(0, playbackPosition), 0);
		future.onDone(new SDFuture.Callback<Object, SDMusicPlayerRemote.PlayerModificationException>() {
			@Override
			public void onDone(SDFuture<?, ? extends SDMusicPlayerRemote.PlayerModificationException> future) {
				// The exception may be null, in which case the message logs "null".
				String exceptionMessage = exception != null ? exception.getMessage() : null;
				String message = "playback action: " + action + " on playback error: " + exceptionMessage + " at index: " + index;
				if(future.isCancelled()) {
					mLogger.v(TAG, "cancelled: " + message);
				} else if(!future.isSuccess()) {
					mLogger.e(TAG, "error: " + message, future.getException());
				}
			}
		});
		return action;
	}
	
}
