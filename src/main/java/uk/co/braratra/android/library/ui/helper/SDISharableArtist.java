package uk.co.braratra.android.library.ui.helper;

/**
 * SDISharableArtist
 *
 * <br> The interface shareable artist entities satisfy.
 *
 */
public interface SDISharableArtist extends SDISharableItem {


    /**
     * Gets the external API artist ID.
     *
     * @return the external site ID.
     */
    public abstract long getArtistSdiId();

}
