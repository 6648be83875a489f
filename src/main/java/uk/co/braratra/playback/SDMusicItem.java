package uk.co.braratra.playback;

/**
 * A class that represents a playable item. The item must always have an data provider at hand.
 * @param <P> The data provider type
 */
public interface SDMusicItem<P extends SDMusicItemDataProvider> {
	/**
	 * Retrieve the current item's data provider.
	 */
	P getDataProvider();
}
