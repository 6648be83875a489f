package uk.co.braratra.playback;

import uk.co.braratra.playback.future.SDFuture;

/**
 * A music player
 *
 * @param <Source> The source type
 * @param <Item> The item type
 * @param <Provider> The provider type
 * @param <Driver> The driver type
 * @param <Except> An exception type that is thrown in case the driver can't execute an action
 */
public interface SDMusicPlayer<
        Source extends SDMusicSource<? extends Item, ? extends Provider>,
        Item extends SDMusicItem<? extends Provider>,
        Provider extends SDMusicItemDataProvider,
        Driver extends SDMusicPlaybackDriver<? super Item, ? super Provider, ? super Except>,
        Except extends Exception>
        extends SDMusicPlayerRemote<Source, Item, Provider, Driver, Except> {

	/**
	 * Completes with a PlayerModificationException if the player cannot be released.
	 */
	SDFuture<Void, SDMusicPlayerRemote.PlayerModificationException> release();

}
