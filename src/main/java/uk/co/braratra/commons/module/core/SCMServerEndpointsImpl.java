/*
 * Builds each API URL by appending a fixed path to a base URL that is read from the injected
 * SCMServerConfig on every call, so nothing is cached. The authorisation and user locker URLs use
 * the account base; all others use the main base. Paths with ids are written as templates whose
 * ${playlist_id} and ${track_id} placeholders are replaced with the caller's values. The
 * constructor runs injection first, and every getter dereferences mServerConfig, so the instance
 * works only once injection has set that field.
 */
package uk.co.braratra.commons.module.core;

import android.content.Context;

import javax.inject.Inject;

import nz.co.braranex.android.util.JDHInjectUtil;

public class SCMServerEndpointsImpl implements SCMServerEndpoints {

    /**
     * Not private because the member injector assigns this field directly; it has no other
     * assignment in this class.
     */
    @Inject SCMServerConfig mServerConfig;

    public SCMServerEndpointsImpl(final Context context) {
        // Injection runs inside the constructor, so no getter can be reached before it has been
        // attempted.
        JDHInjectUtil.inject(context, this);
    }

    private String getServerBaseUrl() {
        return this.mServerConfig.getServerBaseUrl();
    }

    private String getServerBaseUrlAccount() {
        return this.mServerConfig.getServerBaseUrlAccount();
    }

    private String getServerBaseUrlMediaAccount() {
        return this.mServerConfig.getServerBaseUrlMediaAccount();
    }

    private String getServerBaseUrlCreditCard() {
        return this.mServerConfig.getServerBaseUrlCreditCard();
    }

    private String getServerBaseUrlTrackPreview() {
        return this.mServerConfig.getServerBaseUrlTrackPreview();
    }

    @Override
    public String getGetStatusUrl() {
        return this.getServerBaseUrl() + "/status";
    }

    @Override
    public String getGetRequestTokenUrl() {
        return this.getServerBaseUrl() + "/oauth/requesttoken";
    }

    @Override
    public String getGetAccessTokenUrl() {
        return this.getServerBaseUrl() + "/oauth/accesstoken";
    }

    @Override
    public String getGetAuthorisationUrl() {
        return this.getServerBaseUrlAccount() + "/oauth/requesttoken/authorise";
    }

    @Override
    public String getGetUsersUrl() {
        return this.getServerBaseUrl() + "/users";
    }

    @Override
    public String getGetPlaylistsUrl() {
        return this.getServerBaseUrl() + "/playlists";
    }

    @Override
    public String getGetUserPlaylistsUrl() {
        return this.getServerBaseUrl() + "/user/playlists";
    }

    @Override
    public String getGetPlaylistUrl(final String playlistId) {
        // String.replace swaps every literal occurrence and does no URL encoding; with base B and
        // id 42 the result is B/playlists/42, and a null id throws NullPointerException.
        return (this.getServerBaseUrl() + "/playlists/${playlist_id}")
                .replace("${playlist_id}", playlistId);
    }

    @Override
    public String getPostAddPlaylistUrl() {
        // Same URL as getGetPlaylistsUrl; only the operation tells them apart.
        return this.getServerBaseUrl() + "/playlists";
    }

    @Override
    public String getPostAddPlaylistTracksUrl(final String playlistId) {
        return (this.getServerBaseUrl() + "/playlists/${playlist_id}/tracks")
                .replace("${playlist_id}", playlistId);
    }

    @Override
    public String getPostUpdatePlaylistUrl(final String playlistId) {
        return (this.getServerBaseUrl() + "/playlists/${playlist_id}")
                .replace("${playlist_id}", playlistId);
    }

    @Override
    public String getPostUpdatePlaylistDetailsUrl(final String playlistId) {
        return (this.getServerBaseUrl() + "/playlists/${playlist_id}/details")
                .replace("${playlist_id}", playlistId);
    }

    @Override
    public String getPostMovePlaylistTrackUrl(final String playlistId, final String trackId) {
        // The playlist id is filled in before the track id; with ids 7 and 3 the result is
        // B/playlists/7/tracks/3/move.
        return (this.getServerBaseUrl() + "/playlists/${playlist_id}/tracks/${track_id}/move")
                .replace("${playlist_id}", playlistId)
                .replace("${track_id}", trackId);
    }

    @Override
    public String getDeletePlaylistUrl(final String playlistId) {
        return (this.getServerBaseUrl() + "/playlists/${playlist_id}")
                .replace("${playlist_id}", playlistId);
    }

    @Override
    public String getDeletePlaylistTrackUrl(final String playlistId, final String trackId) {
        return (this.getServerBaseUrl() + "/playlists/${playlist_id}/tracks/${track_id}")
                .replace("${playlist_id}", playlistId)
                .replace("${track_id}", trackId);
    }

    @Override
    public String getGetUserLockerUrl() {
        return this.getServerBaseUrlAccount() + "/user/locker";
    }

}
