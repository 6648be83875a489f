/*
 * Declares the storage operations for locally held playlists, keyed by a long local id. Reads come
 * in two weights: playlist records without tracks, and track lists. Some overloads take a readOnly
 * flag, which the documented variants describe as opening the database read-only. Inserting from
 * an SCMPlaylist returns a long, the update and delete methods report their outcome as a boolean,
 * and insertPlaylist and updatePlaylistDetails may throw IOException.
 */
package uk.co.braratra.android.library.eo.portal;

import java.io.IOException;
import java.util.Calendar;
import java.util.List;

import uk.co.braratra.android.library.playlist.SDIDataPlaylist;
import uk.co.braratra.android.library.playlist.SDIDataPlaylistTrack;
import uk.co.braratra.android.library.playlist.SDIPlayableDataPlaylistTrack;
import uk.co.braratra.commons.model.object.playlist.SCMPlaylist;
import uk.co.braratra.commons.model.object.playlist.SCMPlaylistTrack;

public interface SDIPlaylistPortal {


    List<? extends SDIDataPlaylist> getPlaylistsWithoutTracks();

    SDIDataPlaylist getPlaylistWithoutTracks(long localId);

    /**
     * The overload without readOnly leaves the database mode to the implementation.
     */
    List<? extends SDIDataPlaylistTrack> getPlaylistTracks(long localId);

    List<? extends SDIDataPlaylistTrack> getPlaylistTracks(long localId, boolean readOnly);

    /**
     * Returns a list of {@link uk.co.braratra.android.library.playlist.SDIPlayableDataPlaylistTrack}
     *
     * @param localId The playlist id
     */
    List<? extends SDIPlayableDataPlaylistTrack> getPlayablePlaylistTracks(long localId);

    /**
     * Returns a list of {@link uk.co.braratra.android.library.playlist.SDIPlayableDataPlaylistTrack}
     *
     * @param localId The playlist id
     * @param readOnly Whether to open the database as readonly
     */
    List<? extends SDIPlayableDataPlaylistTrack> getPlayablePlaylistTracks(long localId, boolean readOnly);

    long insertPlaylist(SCMPlaylist<?> scmPlaylist) throws IOException;

    boolean updatePlaylistTracksExternalIds(long playlistId, List<? extends SCMPlaylistTrack> playlistTracks);

    boolean updatePlaylistTracks(long playlistId, List<? extends SCMPlaylistTrack> playlistTracks);

    boolean updatePlaylistExternalId(long playlistId, String externalId);

    boolean updatePlaylistDetails(long playlistId, String title, SCMPlaylist.PlaylistVisibility visibilityType, Calendar lastModifiedDate) throws IOException;

    boolean deletePlaylist(long localId);
}
