package uk.co.braratra.android.library.ui.helper;

/**
 * Represents a track that may need to be previewed
 */
public interface SDIPreviewPlayableItem extends SDIPlayableItem {

    /**
     * Gets the sdi track id
     */
    long getTrackSdiId();
}
