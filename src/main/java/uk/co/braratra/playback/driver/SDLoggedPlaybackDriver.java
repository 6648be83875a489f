/*
 * Wraps another playback driver and logs around it without changing its decisions. Each callback
 * first asks the wrapped driver for an action, logs that action at verbose level with the index
 * and the item read from the snapshot, then attaches a listener to the same future that reports
 * whether applying the action was cancelled, failed or completed. The returned action is always
 * the wrapped driver's own; if that driver throws, nothing is logged for the call.
 */
package uk.co.braratra.playback.driver;

import uk.co.braratra.playback.SDMusicItem;
import uk.co.braratra.playback.SDMusicItemDataProvider;
import uk.co.braratra.playback.SDMusicPlaybackDriver;
import uk.co.braratra.playback.SDMusicPlayerRemote;
import uk.co.braratra.playback.SDMusicQueueReader;
import uk.co.braratra.playback.future.SDFuture;
import uk.co.braratra.playback.logger.SDLogger;

/**
 * A playback driver which logs all actions taken by an underlying driver.
 * @param <Item> The subtype of SDMusicItem this driver can handle.
 * @param <Provider> The subtype of SDMusicItemDataProvider this driver can handle.
 * @param <Except> The subtype of Exception this driver can handle.
 */
public class SDLoggedPlaybackDriver<Item extends SDMusicItem<? extends Provider>, Provider extends SDMusicItemDataProvider, Except extends Exception> implements SDMusicPlaybackDriver<Item, Provider, Except> {
	
	public interface Dependencies {
		SDLogger getLogger();
	}

	private static final String TAG = "SDLoggedPlaybackDriver";
	
	private final SDLogger mLogger;
	/**
	 * Makes every decision; this class only observes the results.
	 */
	private final SDMusicPlaybackDriver<Item, Provider, Except> mDriver;
	
	public SDLoggedPlaybackDriver(Dependencies dependencies, SDMusicPlaybackDriver<Item, Provider, Except> driver) {
		mLogger = dependencies.getLogger();
		mDriver = driver;
	}
	
	@Override
	public PlaybackAction onPlaybackComplete(SDFuture<?, SDMusicPlayerRemote.PlayerModificationException> future, SDMusicQueueReader.Snapshot<? extends Item, ? extends Provider> snapshot, final int index, long playbackPosition) {
		// Delegates before logging so the log line can include the chosen action; the same future
		// is handed on, so the wrapped driver may attach its own listeners to it as well.
		final PlaybackAction action = mDriver.onPlaybackComplete(future, snapshot, index, playbackPosition);
		// Reads the item from the snapshot only for the log message.
		mLogger.v(TAG, "on playback complete at index: " + index + " for item: " + snapshot.get(index) + " produced action: " + action);
		future.onDone(new SDFuture.Callback<Object, SDMusicPlayerRemote.PlayerModificationException>() {
			@Override
			public void onDone(SDFuture<?, ? extends SDMusicPlayerRemote.PlayerModificationException> future) {
				// The message names the completed index, while the action may target another item;
				// for example, index 3 completing in a non-looping queue of 10 under the default
				// driver yields an action for index 4.
				String message = "playback action: " + action + " on playback complete at index: " + index;
				// Cancelled and successful outcomes log at verbose level; only a failed outcome
				// logs at error level with the future's exception. When wrapping the default
				// driver, a cancel or failure is reported by both drivers' listeners.
				if(future.isCancelled()) {
					mLogger.v(TAG, "cancelled: " + message);
				} else if(!future.isSuccess()) {
					mLogger.e(TAG, "error: " + message, future.getException());
				} else {
					mLogger.v(TAG, "complete: " + message);
				}
			}
		});
		return action;
	}

	@Override
	public PlaybackAction onPlaybackError(SDFuture<?, SDMusicPlayerRemote.PlayerModificationException> future, SDMusicQueueReader.Snapshot<? extends Item, ? extends Provider> snapshot, final int index, long playbackPosition, Except e) {
		final PlaybackAction action = mDriver.onPlaybackError(future, snapshot, index, playbackPosition, e);
		// Captured as a final local so the immediate log and the later listener print the same
		// text; a null exception prints as the word null.
		final String exceptionMessage = e != null ? e.getMessage() : null;
		mLogger.v(TAG, "on playback error: " + exceptionMessage + " at index: " + index + " for item: " + snapshot.get(index) + " produced action: " + action);
		future.onDone(new SDFuture.Callback<Object, SDMusicPlayerRemote.PlayerModificationException>() {
			@Override
			public void onDone(SDFuture<?, ? extends SDMusicPlayerRemote.PlayerModificationException> future) {
				String message = "playback action: " + action + " on playback error: " + exceptionMessage + " at index: " + index;
				if(future.isCancelled()) {
					mLogger.v(TAG, "cancelled: " + message);
				} else if(!future.isSuccess()) {
					mLogger.e(TAG, "error: " + message, future.getException());
				} else {
					mLogger.v(TAG, "complete: " + message);
				}
			}
		});
		return action;
	}

	@Override
	public PlaybackAction onSelectedItemChange(SDFuture<?, SDMusicPlayerRemote.PlayerModificationException> future, SDMusicQueueReader.Snapshot<? extends Item, ? extends Provider> snapshot, final int index) {
		final PlaybackAction action = mDriver.onSelectedItemChange(future, snapshot, index);
		// The logged item is the newly selected one at index.
		mLogger.v(TAG, "on selected item change at index: " + index + " for item: " + snapshot.get(index) + " produced action: " + action);
		future.onDone(new SDFuture.Callback<Object, SDMusicPlayerRemote.PlayerModificationException>() {
			@Override
			public void onDone(SDFuture<?, ? extends SDMusicPlayerRemote.PlayerModificationException> future) {
				String message = "playback action: " + action + " on selected item change at index: " + index;
				if(future.isCancelled()) {
					mLogger.v(TAG, "cancelled: " + message);
				} else if(!future.isSuccess()) {
					mLogger.e(TAG, "error: " + message, future.getException());
				} else {
					mLogger.v(TAG, "complete: " + message);
				}
			}
		});
		return action;
	}
	
}
