package uk.co.braratra.commons.model.object.playlist;

/**
 * Interface representing an unknown track within a playlist.
 */
public interface SCMPlaylistUnknownTrack extends SCMPlaylistTrack {

    /**
     * Get the unknown track ID.
     *
     * @return The unknown track ID
     */
    public String getUnknownId();

    /**
     * Get the unknown release ID.
     *
     * @return The unknown release ID
     */
    public String getUnknownReleaseId();
}
