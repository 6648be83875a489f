/*
 * Maps one scored hit from a search response with the Simple XML framework. The score and the type
 * text are required, and at most one of track, release or artist is expected to be filled.
 * getResult picks the filled entity without looking at the type text.
 */
package uk.co.braratra.android.library.eo.server.xml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class SDIRawXmlSearchResult {
    @Element(name = "score")
    private float mScore;

    @Element(name="type")
    private String mType;

    @Element(name="track", required = false)
    private SDIRawXmlTrack mTrack;

    @Element(name="release", required = false)
    private SDIRawXmlRelease mRelease;

    @Element(name="artist", required = false)
    private SDIRawXmlArtist mArtist;

    /**
     * The type is converted on each call, so type text the enum does not know still parses but
     * throws IllegalArgumentException here.
     */
    public SDISearchResult.SearchResultType getType() {
        return SDISearchResult.SearchResultType.getType(mType);
    }

    public float getScore() {
        return mScore;
    }

    public SDIRawXmlTrack getTrack() {
        return mTrack;
    }

    public SDIRawXmlRelease getRelease() {
        return mRelease;
    }

    public SDIRawXmlArtist getArtist() {
        return mArtist;
    }

    /**
     * Checks in a fixed order: track, then artist, then release. If a track and a release were
     * both present, the track would be returned. Returns null when none of the three is present.
     */
    public Object getResult() {
        if (null != mTrack) {
            return mTrack;
        } else if (null != mArtist) {
            return mArtist;
        } else if(null != mRelease) {
            return mRelease;
        } else {
            return null;
        }
    }
}
