package uk.co.braratra.android.library.ui.helper;

/**
 * SDISharableRelease
 *
 * <br> The interface shareable release entities satisfy.
 *
 */
public interface SDISharableRelease extends SDISharableItem {

	/**
	 * Gets the external API release ID.
	 *
	 * @return the external site ID.
	 */
    public abstract long getReleaseSdiId();

}
