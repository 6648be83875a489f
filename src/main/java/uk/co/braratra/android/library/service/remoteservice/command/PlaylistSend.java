/*
 * Declares a remote message carrying a playlist's id and name, its total track count and a list of
 * TrackInfo entries. It does not narrow getDetails, so callers use the generic accessor from
 * RemoteMessage.
 */
package uk.co.braratra.android.library.service.remoteservice.command;

import java.util.List;

public interface PlaylistSend extends RemoteMessage {

    public interface Details extends RemoteMessage.Details {
        void setTotalTrackCount(int totalTrackCount);

        <T extends PlayerStateSend.TrackInfo> void setTracks(List<T> tracks);

        int getTotalTrackCount();

        List<PlayerStateSend.TrackInfo> getTracks();

        void setPlaylistId(String playlistId);

        String getPlaylistId();

        void setPlaylistName(String playlistName);

        String getPlaylistName();
    }
}
