/*
 * Names one URL per API operation: status, OAuth token steps, users, playlists, playlist tracks
 * and the user locker.
 */
package uk.co.braratra.commons.module.core;

/**
 * Interface for API related URLs.
 */
public interface SCMServerEndpoints {

    String getGetStatusUrl();

    String getGetRequestTokenUrl();

    String getGetAccessTokenUrl();

    String getGetAuthorisationUrl();

    String getGetUsersUrl();

    String getGetPlaylistsUrl();

    String getGetUserPlaylistsUrl();

    /**
     * Operations on one playlist, or on one of its tracks, take the ids to place into the URL.
     */
    String getGetPlaylistUrl(String playlistId);

    String getPostAddPlaylistUrl();

    String getPostAddPlaylistTracksUrl(String playlistId);

    String getPostUpdatePlaylistUrl(String playlistId);

    String getPostUpdatePlaylistDetailsUrl(String playlistId);

    String getPostMovePlaylistTrackUrl(String playlistId, String trackId);

    String getDeletePlaylistUrl(String playlistId);

    String getDeletePlaylistTrackUrl(String playlistId, String trackId);

    String getGetUserLockerUrl();
}
