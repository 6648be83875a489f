package uk.co.braratra.commons.model.object.track;

/**
 * A track held in the cloud catalogue, identified by SDI IDs rather than device media store IDs.
 */
public interface SCMCloudTrack extends SCMTrack {

    /**
     * Get the SDI album ID for the album this track belongs to.
     *
     * @return The release ID
     */
    public long getReleaseSdiId();

    /**
     * The SDI track ID for this track.
     *
     * @return The track ID
     */
    public long getSdiId();


    /**
     * The url string to this tracks image.
     * @return string url
     */
    public  String getImageUrl();
}
