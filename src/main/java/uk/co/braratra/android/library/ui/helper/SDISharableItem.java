package uk.co.braratra.android.library.ui.helper;

/**
 * SDISharableItem
 *
 * <br></br> A common interface with methods we expect all shareable items to implement to retrieve the share URL data for the item.
 *
 */
public interface SDISharableItem {

    /**
     * @return whether this item has a value for its share URL (may be from any source).
     */
    public abstract boolean isShareable();

    /**
     * @return the RAW share URL for this share item. NB the name of this method intentionally represents the fact that this URL may NOT
     * be useable as is and it SHOULD be used with {@link #getDisplayShareUrl()} if possible.
     */
    public abstract String getRawShareUrl();

    /**
     * @return the full, display ready external share URL for the item, as provided by the runtime config.
     */
    public abstract String getDisplayShareUrl();
}
