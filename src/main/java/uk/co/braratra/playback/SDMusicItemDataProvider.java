package uk.co.braratra.playback;

import java.io.IOException;

import uk.co.braratra.playback.playback.SDDataStream;

/**
 * Provides all methods required to retrieve data from a music item and it's server.
 *
 * <i>A single data provider can currently only be used in one player.</i>
 */
public interface SDMusicItemDataProvider {

    /**
     * Opens a new stream for this provider's data; any failure to reach or read the data surfaces
     * as an IOException.
     */
    SDDataStream getDataStream() throws IOException;

    /**
     * An canonical url of the stream.
     */
    String getRemoteUrl();
}
