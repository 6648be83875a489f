package uk.co.braratra.playback.item;

import java.io.IOException;

import uk.co.braratra.playback.SDMusicItemDataProvider;

/**
 * Serves music item data so that a player can reach it through a URL.
 */
public interface SDMusicItemServer {

	/**
	 * Handle to one served item. The caller owns it and should call stopServing when playback of
	 * that URL ends.
	 */
	public interface ServedMusicItem {
		
		/** The URL that points to the served music item */
		public String getUrl();
		/** Stops the server if it is running */
		public void stopServing();
		
	}
	
	/**
	 * Starts serving the specified music item data anonymously.
	 * @param dataProvider The data provider
	 * @return The served item 
	 * @throws IOException If an error occurs. Callers are encouraged to handle by preparing
	 * the audio for playback without the server
	 */
	public ServedMusicItem serve(SDMusicItemDataProvider dataProvider) throws IOException;
	
	/**
	 * Starts serving the specified music item data with the specified {@code id}.
	 * @param dataProvider The data provider
	 * @param id The identifier
	 * @return The served item
	 * @throws IOException If an error occurs. Callers are encouraged to handle by preparing
	 * the audio for playback without the server
	 */
	public ServedMusicItem serve(SDMusicItemDataProvider dataProvider, String id) throws IOException;
	
}
