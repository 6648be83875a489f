/*
 * Wraps an artist search hit as a search result item with type code 2, using the artist name as
 * both title and subtitle and the artist id as its id, with display order 0.
 */
package uk.co.braratra.android.library.ui.helper;

public class SDISearchResultArtistItem extends SDISearchResultItem {
    public SDISearchResultArtistItem(String artistName, long artistId, String artworkFilename, String artworkUrl) {
        // The name fills several superclass slots, the id fills two, and -1 fills the fourth
        // argument.
        super(artistName, null, artistId, -1, artworkFilename, artistName, null, null, null, 0, null, 0, null, null, artworkUrl, artistName, artistId);
    }

    @Override
    public int getType() {
        return 2;
    }

    public int getDisplayOrder() {
        return 0;
    }

    public String getTitle() {
        return getArtistName();
    }

    public String getSubtitle() {
        return getArtistName();
    }

    public long getId() {
        return getArtistSdiId();
    }
}
