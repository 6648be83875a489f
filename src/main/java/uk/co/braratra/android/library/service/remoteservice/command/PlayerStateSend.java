/*
 * Declares a remote message reporting player state: a state string, the current track position,
 * and track info for the current, next and previous tracks. TrackInfo is also the element type of
 * the track lists in CurrentPlayQueueStateSend and PlaylistSend.
 */
package uk.co.braratra.android.library.service.remoteservice.command;

public interface PlayerStateSend extends RemoteMessage {

    /**
     * Has setters only, so code holding just this interface can fill a track record but cannot
     * read it back.
     */
    public interface TrackInfo {
        public void setTrackTitle(final String trackTitle);

        public void setTrackId(final long trackId);

        public void setTrackDownloadable(final boolean trackDownloadable);

        public void setTrackDuration(final long trackDuration);

        public void setArtistTitle(final String artistTitle);

        public void setArtistId(final long artistId);

        public void setAlbumArtistTitle(final String albumArtistTitle);

        public void setAlbumArtistId(final long artistId);

        public void setAlbumTitle(final String albumTitle);

        public void setAlbumId(final long albumId);

        public void setAlbumReleaseDate(final String albumReleaseDate);
    }

    public interface PlayerState extends RemoteMessage.Details {
        void setPlayerState(String playerState);

        void setCurrentTrackInfo(TrackInfo currentTrackInfo);

        void setNextTrackInfo(TrackInfo nextTrackInfo);

        void setPreviousTrackInfo(TrackInfo previousTrackInfo);

        void setCurrentTrackPosition(int currentTrackPosition);

        String getPlayerState();

        TrackInfo getCurrentTrackInfo();

        TrackInfo getNextTrackInfo();

        TrackInfo getPreviousTrackInfo();

        int getCurrentTrackPosition();

    }

    /**
     * Overrides the generic RemoteMessage accessor with a narrower type; here the details type is
     * PlayerState rather than a nested type named Details.
     */
    PlayerState getDetails();
}
