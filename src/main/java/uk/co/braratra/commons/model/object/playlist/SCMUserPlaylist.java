package uk.co.braratra.commons.model.object.playlist;

/**
 * Represents a playlist that a user has created.
 */
public interface SCMUserPlaylist <T extends SCMPlaylistTrack> extends SCMPlaylist<T> {

    /**
     * Get the users sorting position of this playlist in their list of playlists.
     *
     * @return Playlist position
     */
    public Float getUserPosition();
}
