package uk.co.braratra.android.library.ui.helper;

/**
 * SDISharableTrack
 *
 * <br> The interface shareable track entities satisfy.
 *
 */
public interface SDISharableTrack extends SDISharableItem {

    /**
     * Returns the external site track ID.
     *
     * @return the external site ID for the track.
     */
    long getTrackSdiId();

    /**
     * Returns the external site release ID of the track's release.
     *
     * @return the external site ID for the release.
     */
    public abstract long getReleaseSdiId();
}
