package uk.co.braratra.commons.model.object.track;

import android.os.Parcelable;

import java.io.Serializable;

/**
 * Base track contract. Being both Parcelable and Serializable, implementations must support both,
 * and every getter may return whatever the implementation stores, including null.
 */
public interface SCMTrack extends Parcelable, Serializable {

    /**
     * Get the track title.
     *
     * @return The title
     */
    public String getTitle();

    /**
     * Get the track artist.
     *
     * @return The artist
     */
    public String getArtist();

    /**
     * Get the track release version (remaster, remix).
     *
     * @return The version
     */
    public String getReleaseVersion();

    /**
     * Get the track release artist.
     *
     * @return The release artist
     */
    public String getReleaseArtist();

    /**
     * Get the track release title.
     *
     * @return The release title
     */
    public String getReleaseTitle();

    /**
     * Get the version (part of the track title for remix/remasters etc).
     *
     * @return The version
     */
    public String getVersion();
}
