/*
 * Builds the outgoing "current_player_state" message. Its "message_details" object reports a
 * player state string, the current track position, and three track slots for the current, previous
 * and next tracks. TrackInfo.getTrackInfo copies a playable item's fields into a TrackInfo.
 * TrackInfo objects go into a PlayerState, and a PlayerState is passed to a Gear2PlayerStateSend
 * constructor. TrackInfo has no getters, so its JSON comes entirely from its
 * @JsonProperty-annotated private fields.
 */
package uk.co.braratra.android.library.service.remoteservice.command.gear2;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.joda.time.DateTime;

import uk.co.braratra.android.library.service.remoteservice.command.PlayerStateSend;
import uk.co.braratra.android.library.ui.helper.SDIPlayableItem;

public class Gear2PlayerStateSend extends Gear2Message implements PlayerStateSend {

    public static final String COMMAND_PLAYER_STATE = "current_player_state";

    /**
     * Flat track description written as JSON from its private annotated fields. It exposes only
     * setters, so it is filled either through getTrackInfo or field by field.
     */
    public static class TrackInfo implements PlayerStateSend.TrackInfo {

        @JsonProperty("track_id")
        private long trackId;

        @JsonProperty("track_title")
        private String trackTitle;

        /**
         * Starts at -1, and getTrackInfo never sets it. A TrackInfo built that way therefore
         * reports a duration of -1 unless setTrackDuration is called afterwards.
         */
        @JsonProperty("track_duration")
        private long trackDuration = -1;

        @JsonProperty("track_artist_id")
        private long artistId;

        @JsonProperty("track_artist_title")
        private String artistTitle;

        @JsonProperty("album_id")
        private long albumId;

        @JsonProperty("album_title")
        private String albumTitle;

        @JsonProperty("album_artist_id")
        private long albumArtistId;

        @JsonProperty("album_artist_title")
        private String albumArtistTitle;

        @JsonProperty("album_release_date")
        private String albumReleaseDate;

        @JsonProperty("track_downloadable")
        private boolean trackDownloadable;

        public void setTrackId(long trackId) {
            this.trackId = trackId;
        }

        public void setTrackTitle(String trackTitle) {
            this.trackTitle = trackTitle;
        }

        public void setTrackDuration(long trackDuration) {
            this.trackDuration = trackDuration;
        }

        public void setArtistId(long artistId) {
            this.artistId = artistId;
        }

        public void setArtistTitle(String artistTitle) {
            this.artistTitle = artistTitle;
        }

        public void setAlbumId(long albumId) {
            this.albumId = albumId;
        }

        public void setAlbumTitle(String albumTitle) {
            this.albumTitle = albumTitle;
        }

        public void setAlbumArtistId(long albumArtistId) {
            this.albumArtistId = albumArtistId;
        }

        public void setAlbumArtistTitle(String albumArtistTitle) {
            this.albumArtistTitle = albumArtistTitle;
        }

        public void setAlbumReleaseDate(String albumReleaseDate) {
            this.albumReleaseDate = albumReleaseDate;
        }

        public void setTrackDownloadable(boolean trackDownloadable) {
            this.trackDownloadable = trackDownloadable;
        }

        /**
         * Maps a playable item onto a new TrackInfo. For a null item it returns null, which leaves
         * the matching PlayerState slot null when passed in.
         */
        public static TrackInfo getTrackInfo(SDIPlayableItem track) {

            if (track == null) {
                return null;
            }

            TrackInfo trackInfo = new TrackInfo();
            trackInfo.setAlbumId(track.getExternalReleaseId());
            trackInfo.setAlbumArtistId(track.getExternalArtistId());
            trackInfo.setAlbumTitle(track.getReleaseTitle());
            // The album artist title is set to the same artist names as the track artist title.
            trackInfo.setAlbumArtistTitle(track.getArtistNames());
            // The track artist id and the album artist id both come from getExternalArtistId, so
            // the two always match for objects built here.
            trackInfo.setArtistId(track.getExternalArtistId());
            trackInfo.setArtistTitle(track.getArtistNames());
            trackInfo.setTrackTitle(track.getTrackTitle());
            trackInfo.setTrackId(track.getExternalTrackId());
            trackInfo.setTrackDownloadable(track.isDownloadable());
            // Wraps the item's release date in a Joda DateTime and stores its ISO 8601 text, which
            // includes a time and zone offset, not just the date.
            trackInfo.setAlbumReleaseDate(new DateTime(track.getReleaseDateDate()).toString());

            return trackInfo;
        }

        @Override
        public String toString() {
            return "TrackInfo{" +
                    "trackId=" + trackId +
                    ", trackTitle='" + trackTitle + '\'' +
                    ", trackDuration=" + trackDuration +
                    ", artistId=" + artistId +
                    ", artistTitle='" + artistTitle + '\'' +
                    ", albumId=" + albumId +
                    ", albumTitle='" + albumTitle + '\'' +
                    ", albumArtistId=" + albumArtistId +
                    ", albumArtistTitle='" + albumArtistTitle + '\'' +
                    ", albumReleaseDate='" + albumReleaseDate + '\'' +
                    ", trackDownloadable=" + trackDownloadable +
                    '}';
        }
    }

    /**
     * Snapshot sent as "message_details". Track slots are typed as the interface, so any
     * PlayerStateSend.TrackInfo implementation can be stored, and Jackson writes each one by its
     * runtime type.
     */
    public static class PlayerState implements PlayerStateSend.PlayerState {

        @JsonProperty("player_state")
        private String playerState;

        @JsonProperty("current_track_info")
        private PlayerStateSend.TrackInfo currentTrackInfo;

        @JsonProperty("previous_track_info")
        private PlayerStateSend.TrackInfo previousTrackInfo;

        @JsonProperty("next_track_info")
        private PlayerStateSend.TrackInfo nextTrackInfo;

        @JsonProperty("current_track_position")
        private int currentTrackPosition;

        /**
         * Leaves every field null or 0, to be filled through the setters.
         */
        public PlayerState() { }

        public PlayerState(String playerState, TrackInfo currentTrackInfo, TrackInfo previousTrackInfo, TrackInfo nextTrackInfo, int currentTrackPosition) {
            this.playerState = playerState;
            this.currentTrackInfo = currentTrackInfo;
            this.previousTrackInfo = previousTrackInfo;
            this.nextTrackInfo = nextTrackInfo;
            this.currentTrackPosition = currentTrackPosition;
        }

        @Override
        public String getPlayerState() {
            return playerState;
        }

        public void setPlayerState(String playerState) {
            this.playerState = playerState;
        }

        @Override
        public PlayerStateSend.TrackInfo getCurrentTrackInfo() {
            return currentTrackInfo;
        }

        /**
         * Each track setter is overloaded for the concrete TrackInfo and for the interface, and
         * both overloads assign the same field. The compiler picks this one when the argument's
         * static type is Gear2PlayerStateSend.TrackInfo.
         */
        public void setCurrentTrackInfo(TrackInfo currentTrackInfo) {
            this.currentTrackInfo = currentTrackInfo;
        }

        @Override
        public PlayerStateSend.TrackInfo getPreviousTrackInfo() {
            return previousTrackInfo;
        }

        public void setPreviousTrackInfo(TrackInfo previousTrackInfo) {
            this.previousTrackInfo = previousTrackInfo;
        }

        @Override
        public PlayerStateSend.TrackInfo getNextTrackInfo() {
            return nextTrackInfo;
        }

        public void setNextTrackInfo(TrackInfo nextTrackInfo) {
            this.nextTrackInfo = nextTrackInfo;
        }

        @Override
        public int getCurrentTrackPosition() {
            return currentTrackPosition;
        }

        public void setCurrentTrackPosition(int currentTrackPosition) {
            this.currentTrackPosition = currentTrackPosition;
        }

        /**
         * Interface overload that accepts a TrackInfo from any implementation.
         */
        public void setCurrentTrackInfo(PlayerStateSend.TrackInfo trackInfo) {
            this.currentTrackInfo = trackInfo;
        }

        public void setPreviousTrackInfo(PlayerStateSend.TrackInfo trackInfo) {
            this.previousTrackInfo = trackInfo;
        }

        public void setNextTrackInfo(PlayerStateSend.TrackInfo trackInfo) {
            this.nextTrackInfo = trackInfo;
        }

        @Override
        public String toString() {
            return "PlayerState{" +
                    "playerState='" + playerState +
                    ", currentTrackPosition=" + currentTrackPosition +
                    "', currentTrackInfo=" + currentTrackInfo +
                    ", previousTrackInfo=" + previousTrackInfo +
                    ", nextTrackInfo=" + nextTrackInfo +
                    '}';
        }
    }

    @JsonProperty(required = false, value = "message_details")
    protected PlayerState details;

    /**
     * There is no no-argument constructor, so this message can only be built with a PlayerState.
     * That PlayerState is stored as given and may be null.
     */
    public Gear2PlayerStateSend(PlayerState details) {
        super(COMMAND_PLAYER_STATE);
        this.details = details;
    }

    /**
     * Adds a request id, boxed by the base constructor, so the message carries
     * "remote_control_request_id"; the error id stays null.
     */
    public Gear2PlayerStateSend(int requestId, PlayerState details) {
        super(requestId, COMMAND_PLAYER_STATE);
        this.details = details;
    }

    @Override
    public PlayerState getDetails() {
        return details;
    }

    @Override
    public String toString() {
        return "Gear2PlayerStateResponse{" +
                "details=" + details +
                '}';
    }
}
