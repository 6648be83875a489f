/*
 * Wraps a release search hit as a search result item with type code 1 and display order 0, mapping
 * the release fields onto the shared superclass constructor.
 */
package uk.co.braratra.android.library.ui.helper;

public class SDISearchResultReleaseItem extends SDISearchResultItem {
    public SDISearchResultReleaseItem(String releaseTitle, long releaseId, String releaseArtistName, String releaseArtworkFilename, float releasePrice, String releasePriceCurrencyCode, float releaseReleaseRating, String releaseLabel, String releaseBarcode, String releaseReleaseDate, String releaseArtworkUrl, long releaseLastUpdated, String releaseGenre) {
        // The release id fills both id slots, which the track item fills with the track id and the
        // release id, and the artwork URL is passed twice.
        super(releaseTitle, null, releaseId, releaseId, releaseGenre, releaseArtworkUrl, releaseArtworkFilename, releaseArtistName, null, releasePrice, releasePriceCurrencyCode, releaseReleaseRating, releaseLabel, releaseBarcode, releaseReleaseDate, releaseArtworkUrl, releaseLastUpdated);
    }

    @Override
    public int getType() {
        return 1;
    }

    public int getDisplayOrder() {
        return 0;
    }
}
