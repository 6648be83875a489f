package uk.co.braratra.playback;

import uk.co.braratra.playback.future.SDFuture;

/**
 * Acting as a remote control to control one or multiple {@link SDMusicPlayer}s.
 */
public interface SDMusicPlayerRemote<Source extends SDMusicSource<? extends Item, ? extends Provider>,
		Item extends SDMusicItem<? extends Provider>,
		Provider extends SDMusicItemDataProvider,
        Driver extends SDMusicPlaybackDriver<? super Item, ? super Provider, ? super Except>,
		Except extends Exception>
		extends SDMusicPlayerReader<Item, Provider> {

	/**
	 * Expected in the range 0 to 1, as for setVolume.
	 */
	float getVolume();

	/**
	 * Returns a director for batching several changes into one execute call.
	 */
	SDMusicPlayerDirector<Source, Item, Provider> director();

	/**
	 * Changes the volume of all devices associated with this remote.
	 *
	 * @param volume A value between 0 - 1
	 */
	SDFuture<Void, PlayerModificationException> setVolume(float volume);

	/**
	 * Starts the media playback.
	 */
	SDFuture<Void, PlayerModificationException> play();

	/**
	 * Stops the currently active player.
	 */
	SDFuture<Void, PlayerModificationException> pause();

	/**
	 * Position within the current item, in milliseconds as elsewhere in the reader.
	 */
	SDFuture<Void, PlayerModificationException> seekTo(long timeOffset);

	/**
	 * Lets the queue be modified directly rather than through a director.
	 */
	SDMusicQueueRemote<Source, Item, Provider> getQueueRemote();
	/**
	 * The driver consulted on selection changes, errors and completion to decide the next playback
	 * action.
	 */
	Driver getMusicPlaybackDriver();

	/**
	 * Reported through futures when a player change cannot be applied.
	 */
	class PlayerModificationException extends Exception {

        private static final long serialVersionUID = -4997938455055685546L;

        public PlayerModificationException(String message) {
			super(message);
		}

		public PlayerModificationException(String message, Throwable cause) {
			super(message, cause);
		}

		public PlayerModificationException(Throwable cause) {
			super(cause);
		}

	}

}
