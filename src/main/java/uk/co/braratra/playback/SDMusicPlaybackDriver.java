/*
 * Decides, through three callbacks, what happens when the selected queue item changes, playback
 * fails or an item completes; each receives a future, a queue snapshot and the current index or
 * position, and answers with a PlaybackAction.
 */
package uk.co.braratra.playback;

import uk.co.braratra.playback.future.SDFuture;

public interface SDMusicPlaybackDriver<Item extends SDMusicItem<? extends Provider>, Provider extends SDMusicItemDataProvider, Except extends Exception> {

	/**
	 * Values returned by PlaybackAction.getPlayerAction(), ranging from leaving the item
	 * unprepared, through preparing it, to starting playback.
	 */
	int PLAYER_ACTION_DO_NOT_PREPARE = 0;
	int PLAYER_ACTION_PREPARE = 1;
	int PLAYER_ACTION_PLAY = 2;

	PlaybackAction onSelectedItemChange(SDFuture<?, SDMusicPlayerRemote.PlayerModificationException> future, SDMusicQueueReader.Snapshot<? extends Item, ? extends Provider> snapshot, int newIndex);
	PlaybackAction onPlaybackError(SDFuture<?, SDMusicPlayerRemote.PlayerModificationException> future, SDMusicQueueReader.Snapshot<? extends Item, ? extends Provider> snapshot, int currentIndex, long positionMs, Except exception);
	PlaybackAction onPlaybackComplete(SDFuture<?, SDMusicPlayerRemote.PlayerModificationException> future, SDMusicQueueReader.Snapshot<? extends Item, ? extends Provider> snapshot, int currentIndex, long positionMs);

	interface PlaybackAction {

		int getSelectedIndex();
		long getPlaybackPosition();
		int getPlayerAction();

	}

}
