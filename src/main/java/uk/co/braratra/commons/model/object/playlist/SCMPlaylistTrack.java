package uk.co.braratra.commons.model.object.playlist;

import uk.co.braratra.commons.model.object.track.SCMTrack;

/**
 * Interface representing a track within a playlist.
 */
public interface SCMPlaylistTrack extends SCMTrack {

    /**
     * Get the ID of the playlist record.
     *
     * @return The ID
     */
    public String getExternalId();

    /**
     * Get the ID of this track's parent playlist.
     *
     * @return The playlist ID
     */
    public String getPlaylistExternalId();

    /**
     * Get the source of this track. Typically "7digital", or "android_local:XXX".
     *
     * @return The source
     */
    public String getSource();
}
