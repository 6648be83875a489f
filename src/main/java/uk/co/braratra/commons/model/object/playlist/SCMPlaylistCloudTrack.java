package uk.co.braratra.commons.model.object.playlist;

import uk.co.braratra.commons.model.object.track.SCMCloudTrack;

/**
 * Interface representing a cloud-based track within a playlist.
 */
public interface SCMPlaylistCloudTrack extends SCMPlaylistTrack, SCMCloudTrack {

    /**
     * Constant representing the source string for RESTful API content streaming.
     */
    public static final String SOURCE = "7digital";
}
