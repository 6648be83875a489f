package uk.co.braratra.playback;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The <code>SDMusicPlayerReader</code>can be used to get information about the current playback and settings such as position, duration, the current queue and playback state.
 *
 * @param <Item> The item type
 * @param <Provider> The provider type
 */
public interface SDMusicPlayerReader<Item extends SDMusicItem<? extends Provider>, Provider extends SDMusicItemDataProvider> {

	/**
	 * Values returned by getState; the annotation below only marks ints meant to hold one of them.
	 */
	int STATE_IDLE              = 0;
	int STATE_PREPARING_TO_PLAY = 1;
	int STATE_PREPARING_TO_PAUSE= 2;
	int STATE_PLAYING           = 3;
	int STATE_PAUSED            = 4;
	int STATE_PLAYBACK_COMPLETED= 5;
    /**
     * Event codes share the values 0 to 2 with the first three states, so a state and an event
     * cannot be told apart by number alone.
     */
    int EVENT_START             = 0;
    int EVENT_PAUSE             = 1;
    int EVENT_STOP              = 2;

    /**
     * Source retention only: the annotation is gone after compilation and gives no runtime check.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface State {
	}

	/**
	 * Current player state.
	 */
    @State
    int getState();

	/**
	 * Read-only view of the queue this player plays from.
	 */
	SDMusicQueueReader<Item, Provider> getQueueReader();

	/**
	 * Current playback information of the currently selected music item in the queue.
	 *
	 * @see PlaybackListener on how to listen for updates of the current provider playback.
	 */
	ProviderPlayback<? extends Provider> getProviderPlayback();

	/**
	 * Current track position
	 */
	long getPlaybackPositionMs();

	/**
	 * Total duration in milliseconds
	 */
	long getPlaybackDurationMs();

	/**
	 * Gets the current buffering percentage for streaming items
	 */
	int getPlaybackBufferPercent();

	/**
	 * Listeners for player-wide state and volume changes, as distinct from the per-provider
	 * PlaybackListener.
	 */
	void addMusicPlayerListener(MusicPlayerListener playerListener);

	/**
	 * Returns whether the listener was registered and has been removed.
	 */
	boolean removeMusicPlayerListener(MusicPlayerListener playerListener);

	/**
	 * Registers a new play back listener on this instance.
	 * @param playbackListener
	 */
	void addPlaybackListener(PlaybackListener<? super Provider> playbackListener);

	/**
	 * Removes a play back listener from this instance.
	 * @return true if the playback listener was registered and was removed.
	 * @param playbackListener
	 */
	boolean removePlaybackListener(PlaybackListener<? super Provider> playbackListener);

	/**
	 * Listeners which are notified about seek and state changes of the current provider playback.
	 *
	 * @param <Provider> The provider type
	 */
	interface PlaybackListener<Provider extends SDMusicItemDataProvider> {

		/**
		 * Emitted when the state of the current provider playback changed.
		 * @param providerPlayback
		 * @param state
		 */
		void onStateChange(ProviderPlayback<? extends Provider> providerPlayback, int state);

		/**
		 * Emitted when the provider playback has seek itself.
		 * @param providerPlayback
		 * @param previousPositionMs
		 * @param currentPositionMs
		 */
		void onSeek(ProviderPlayback<? extends Provider> providerPlayback, long previousPositionMs, long currentPositionMs);

		/**
		 * Emitted when an exception occurred on the current data source.
		 * @param providerPlayback
		 * @param exception
		 */
		void onError(ProviderPlayback<? extends Provider> providerPlayback, Exception exception);

		/**
		 * Emitted when the provider playback of this instance has terminated and is no longer used. This normally also occurs when the current music item in the queue changes.
		 * @param providerPlayback
		 */
		void onTerminate(ProviderPlayback<? extends Provider> providerPlayback);

	}

	/**
	 * Player-level events; state is one of the STATE constants, and volume is the value given to
	 * setVolume.
	 */
	interface MusicPlayerListener {

		void onStateChange(int state);
		void onVolumeChange(float volume);

	}

	/**
	 * Playback of a single provider; a new one replaces it when the selected item changes, after
	 * onTerminate on the old one.
	 */
	interface ProviderPlayback<Provider extends SDMusicItemDataProvider> {

		/**
		 * The current providers stream that is playing.
		 */
		Provider getProvider();

		/**
		 * Current providers track position
		 */
		long getPlaybackPositionMs();

		/**
		 * Current providers track duration in milliseconds
		 */
		long getPlaybackDurationMs();

		/**
		 * Gets the current providers buffering percentage for streaming items
		 */
		int getPlaybackBufferPercent();

	}

}
