/*
 * Collects player and queue changes through chainable calls, each returning a director so further
 * calls can follow. execute() is the only method that returns a future, typed with
 * PlayerModificationException, so it is the one place where the outcome of the chained calls can
 * be observed.
 */
package uk.co.braratra.playback;

import uk.co.braratra.playback.future.SDFuture;

public interface SDMusicPlayerDirector<Source extends SDMusicSource<? extends Item, ? extends Provider>, Item extends SDMusicItem<? extends Provider>, Provider extends SDMusicItemDataProvider> {

	/**
	 * Starts playing the currently selected media item or track.
	 */
	SDMusicPlayerDirector<Source, Item, Provider> play();

	SDMusicPlayerDirector<Source, Item, Provider> pause();

	SDMusicPlayerDirector<Source, Item, Provider> seekTo(long positionMs);

	SDMusicPlayerDirector<Source, Item, Provider> shuffle();

	SDMusicPlayerDirector<Source, Item, Provider> removeShuffle();

	SDMusicPlayerDirector<Source, Item, Provider> addMusicSource(Source queueMusicSource, int index);

	SDMusicPlayerDirector<Source, Item, Provider> addMusicSource(Source queueMusicSource);

	SDMusicPlayerDirector<Source, Item, Provider> setMusicSource(Source queueMusicSource);

	SDMusicPlayerDirector<Source, Item, Provider> removeMusicSource(Source queueMusicSource);

	SDMusicPlayerDirector<Source, Item, Provider> hideMusicItem(Item musicItem, int index);

	SDMusicPlayerDirector<Source, Item, Provider> moveMusicItem(Item musicItem, int fromIndex, int toIndex);

	SDMusicPlayerDirector<Source, Item, Provider> offsetSelectedIndex(int offset, boolean wrap);

	SDMusicPlayerDirector<Source, Item, Provider> setSelectedIndex(int newSelectedIndex);

	/**
	 * Ends a chain of calls, since it returns a future instead of the director.
	 */
	SDFuture<Void,SDMusicPlayerRemote.PlayerModificationException> execute();

	SDMusicPlayerDirector<Source, Item, Provider> clearMusicSources();
}
