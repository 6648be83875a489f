package uk.co.braratra.commons.model.object.playlist;

/**
 * A standard playlist managed entirely on the local device.
 */
public interface SCMLocalPlaylist <T extends SCMPlaylistTrack> extends SCMPlaylist<T> {

    /**
     * Gets whether or not the local playlist is deleted or staged for deletion.
     *
     * @return True if the local playlist is staged for deletion, false otherwise
     */
    public boolean isDeleted();
}
