/*
 * Adapts a raw XML artist to the search-result interface. Title, id and image come from the
 * artist, while subtitle and version are null, the release date is the fixed text N/A, and the
 * entity type is ARTIST.
 */
package uk.co.braratra.android.library.eo.search;

import uk.co.braratra.android.library.eo.server.xml.SDIRawXmlArtist;
import uk.co.braratra.android.library.eo.server.xml.SDISearchResult;

public class SDIArtistSearchResult implements SDISearchResult {

    /**
     * Transient, so Java serialization leaves it out.
     */
    private final transient SDIRawXmlArtist mArtist;

    public SDIArtistSearchResult(SDIRawXmlArtist artist) {
        mArtist = artist;
    }

    @Override
    public String getTitle() {
        return mArtist.getName();
    }

    @Override
    public String getSubtitle() {
        return null;
    }

    @Override
    public SearchResultType getEntityType() {
        return SearchResultType.ARTIST;
    }

    @Override
    public long getSdiId() {
        return mArtist.getId();
    }

    @Override
    public String getImageUrl() {
        return mArtist.getImage();
    }

    @Override
    public int getSourceType() {
        // Fixed value; the release and track results return 0.
        return 2;
    }

    public SDIRawXmlArtist getRawArtist() {
        return mArtist;
    }

    @Override
    public String getReleaseDate() {
        return "N/A";
    }

    @Override
    public String getVersion() {
        return null;
    }
}
