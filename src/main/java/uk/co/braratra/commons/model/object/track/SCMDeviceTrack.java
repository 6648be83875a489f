package uk.co.braratra.commons.model.object.track;

/**
 * A track stored on the device, located through the Android media store IDs below rather than SDI
 * IDs.
 */
public interface SCMDeviceTrack extends SCMTrack {

    /**
     * Get the device ID for this track.
     *
     * @return The device ID
     */
    public String getDeviceId();

    /**
     * Get the release ID for this track, as retrieved from the media store.
     *
     * @return The release ID
     */
    public long getMediaStoreReleaseId();

    /**
     * Get the track ID for this track, as retrieved from the media store.
     *
     * @return The media store ID.
     */
    public long getMediaStoreId();
}
