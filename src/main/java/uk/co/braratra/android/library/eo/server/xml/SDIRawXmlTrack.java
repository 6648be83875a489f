/*
 * Maps a track XML element with the Simple XML framework and implements SDIPackaged. Most elements
 * are required, including download, artist and release, so a parsed track always has them. Release
 * date and packages are read from download, and price is computed from this object by
 * SDIPackage.Util. The type text is stored raw and only checked against TrackType when getType is
 * called.
 */
package uk.co.braratra.android.library.eo.server.xml;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

import uk.co.braratra.android.library.eo.model.SDIPackage;
import uk.co.braratra.android.library.eo.model.SDIPackaged;
import uk.co.braratra.android.library.eo.model.SDIPrice;
import uk.co.braratra.android.library.util.SDIXmlUtil;

@Root(strict=false)
public class SDIRawXmlTrack implements SDIPackaged {
    private static final long serialVersionUID = 8691453611779962029L;

    /**
     * AUDIO is the only known track type.
     */
    public static enum TrackType {
        AUDIO("audio");

        private final String mAttribute;

        private TrackType(final String attribute) {
            mAttribute = attribute;
        }

        /**
         * The match is exact and case-sensitive. For example, "audio" gives AUDIO, while "Audio"
         * or "video" throws IllegalArgumentException.
         */
        private static TrackType getType(String attribute) {
            if(attribute.equals(AUDIO.mAttribute)) {
                return AUDIO;
            } else {
                throw new IllegalArgumentException("unknown track type attribute: " + attribute);
            }
        }
    }
    @Attribute(name="id")
    private long mId;

    @Element(name="type")
    private String mType;

    @Element(name="title")
    private String mTitle;

    @Element(name="version", required=false)
    private String mVersion;

    @Element(name="trackNumber")
    private int mTrackNumber;

    @Element(name="duration")
    private int mDuration;

    @Element(name="explicitContent")
    private boolean mExplicit;

    /**
     * Required, so getReleaseDate and getPackages can use it without a null check once the track
     * has been parsed.
     */
    @Element(name="download")
    private SDIXmlUtil.XmlDownload mDownload;

    @Element(name="artist")
    private SDIRawXmlArtist mArtist;

    /**
     * The nested release is an SDIRawXmlRelease, so its own required title, artist, id and image
     * must also be present for the track to parse.
     */
    @Element(name="release")
    private SDIRawXmlRelease mRelease;

    @Element(name="discNumber", required = false)
    private Integer mDiscNumber;

    @Element(name="popularity", required = false)
    private Float mPopularity;

    public long getId() {
        return mId;
    }

    /**
     * Because the conversion happens here and not during parsing, an unknown type string only
     * fails when this is called.
     */
    public TrackType getType() {
        return TrackType.getType(mType);
    }

    public String getTitle() {
        return mTitle;
    }

    public int getTrackNumber() {
        return mTrackNumber;
    }

    public String getVersion() {
        return mVersion;
    }

    public int getDuration() {
        return mDuration;
    }

    public boolean isExplicit() {
        return mExplicit;
    }

    public SDIRawXmlArtist getArtist() {
        return mArtist;
    }

    public SDIRawXmlRelease getRelease() {
        return mRelease;
    }

    public SDIPrice getPrice() {
        return SDIPackage.Util.getPrice(this);
    }

    public Integer getDiscNumber() {
        return mDiscNumber;
    }

    public Float getPopularity() {
        return mPopularity;
    }

    /**
     * Returns the download's date string as it is, unlike SDIRawXmlRelease, which also offers a
     * Date form.
     */
    public String getReleaseDate() {
        return mDownload.getReleaseDate();
    }

    @Override
    public List<? extends SDIPackage> getPackages() {
        return mDownload.getPackages();
    }

    /**
     * Always returns the empty string.
     */
    public String getUrl() {
        return "";
    }
}
