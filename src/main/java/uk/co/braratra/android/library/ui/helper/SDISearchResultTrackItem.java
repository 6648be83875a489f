/*
 * Wraps a track search hit as a search result item with type code 0 and display order 0, passing
 * track fields and the fields of the release that holds it to the shared superclass constructor.
 */
package uk.co.braratra.android.library.ui.helper;

public class SDISearchResultTrackItem extends SDISearchResultItem {
    public SDISearchResultTrackItem(String trackTitle, long trackId, String trackArtistName, long releaseId, String releaseTitle, String releaseArtworkFilename, String releaseArtworkUrl, String releaseArtistName, float trackPrice, String trackPriceCurrencyCode, float trackReleaseRating, String trackLabel, String trackBarcode, String trackReleaseDate, String trackPlaybackUrl, long trackLastUpdated, String trackGenre) {
        // Arguments go through in the order given, so the second slot holds the track's artist and
        // the fourth holds the owning release's id.
        super(trackTitle, trackArtistName, trackId, releaseId, trackGenre, releaseTitle, releaseArtworkFilename, releaseArtworkUrl, releaseArtistName, trackPrice, trackPriceCurrencyCode, trackReleaseRating, trackLabel, trackBarcode, trackReleaseDate, trackPlaybackUrl, trackLastUpdated);
    }

    @Override
    public int getType() {
        return 0;
    }

    public int getDisplayOrder() {
        return 0;
    }
}
