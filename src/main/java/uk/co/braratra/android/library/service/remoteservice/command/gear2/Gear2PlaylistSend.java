/*
 * Outgoing "playlist" message whose "message_details" hold a playlist id, a name, a total track
 * count and a list of TrackInfo entries. The constructor creates an empty details object up front,
 * and callers fill it through getDetails and its setters.
 */
package uk.co.braratra.android.library.service.remoteservice.command.gear2;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import uk.co.braratra.android.library.service.remoteservice.command.PlayerStateSend;
import uk.co.braratra.android.library.service.remoteservice.command.PlaylistSend;

public class Gear2PlaylistSend extends Gear2Message implements PlaylistSend {

    public static final String COMMAND_PLAYLIST = "playlist";

    public static class PlaylistDetails implements PlaylistSend.Details {

        @JsonProperty("playlist_id")
        private String playlistId;

        @JsonProperty("playlist_name")
        private String playlistName;

        /**
         * Stored independently of tracks; nothing here keeps it equal to tracks.size().
         */
        @JsonProperty("total_track_count")
        private int totalTrackCount;

        /**
         * The wildcard type lets setTracks accept a list of any TrackInfo subtype.
         */
        @JsonProperty("tracks")
        private List<? extends PlayerStateSend.TrackInfo> tracks;

        @Override
        public String getPlaylistId() {
            return playlistId;
        }

        @Override
        public String getPlaylistName() {
            return playlistName;
        }

        @Override
        public int getTotalTrackCount() {
            return totalTrackCount;
        }

        @Override
        public void setTotalTrackCount(int count) {
            totalTrackCount = count;
        }

        /**
         * Unchecked cast of the stored list. It returns the same list instance given to setTracks,
         * or null if setTracks was never called.
         */
        @Override
        public List<PlayerStateSend.TrackInfo> getTracks() {
            return ((List<PlayerStateSend.TrackInfo>) tracks);
        }

        @Override
        public <T extends PlayerStateSend.TrackInfo> void setTracks(List<T> tracks) {
            // Keeps the caller's list itself, so later changes to that list show up in the
            // message.
            this.tracks = tracks;
        }

        public void setPlaylistName(String playlistName) {
            this.playlistName = playlistName;
        }

        public void setPlaylistId(String id) {
            this.playlistId = id;
        }
    }

    @JsonProperty(required = false, value = "message_details")
    protected PlaylistDetails details;

    public Gear2PlaylistSend() {
        super(COMMAND_PLAYLIST);
        details = new PlaylistDetails();
    }

    public PlaylistDetails getDetails() {
        return details;
    }
}
