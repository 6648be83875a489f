package uk.co.braratra.android.library.ui.helper;

/**
 * Implemented by classes whose list of shop tracks can be updated.
 */
public interface SDIUpdateableShopTracks
{
    /**
     * Updates the list of tracks.
     */
    public void updateTracks();
}
