/*
 * Maps a release XML element with the Simple XML framework. The id, title, artist and image are
 * required. Every other field is optional and uses a wrapper type, so an absent value reads as
 * null rather than 0 or false. Label and licensor data come from nested label and licensor
 * elements through @Path. Prices and formats are not stored: they are computed on each call by
 * SDIPackage.Util from this object as an SDIPackaged, and the packages themselves come from the
 * optional download element.
 */
package uk.co.braratra.android.library.eo.server.xml;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;

import uk.co.braratra.android.library.eo.SDIFormat;
import uk.co.braratra.android.library.eo.SDIRelease;
import uk.co.braratra.android.library.eo.model.SDIPackage;
import uk.co.braratra.android.library.eo.model.SDIPackaged;
import uk.co.braratra.android.library.eo.model.SDIPrice;
import uk.co.braratra.android.library.util.SDIXmlUtil;

@Root(strict=false)
public class SDIRawXmlRelease implements SDIPackaged {
    private static final long serialVersionUID = 4453063653776668337L;

    @Attribute(name="id")
    private long mId;

    @Element(name="title")
    private String mTitle;

    /**
     * A nested artist element is required, so a release without one fails to parse.
     */
    @Element(name="artist")
    private SDIRawXmlArtist mArtist;

    @Element(name="version", required=false)
    private String mVersion;

    @Element(name="image")
    private String mImageUrl;

    /**
     * Holds the release date and the packages, and stays null when the element is absent, which is
     * why every accessor that uses it checks for null first.
     */
    @Element(name="download", required=false)
    private SDIXmlUtil.XmlDownload mDownload;

    @Element(name="type", required=false)
    private String mType;

    @Element(name="barcode", required=false)
    private Long mBarcode;

    @Element(name="explicitContent", required=false)
    private Boolean mExplicit;

    @Element(name="year", required=false)
    private Integer mYear;

    @Element(name="popularity", required=false)
    private Float mPopularity;

    /**
     * Reads the name child of a nested label element, so this expects markup shaped like a label
     * element that wraps a name element.
     */
    @Element(name="name", required=false)
    @Path("label")
    private String mLabelName;

    /**
     * Reads the id attribute of that same label element, and stays null when the label or its id
     * is missing.
     */
    @Path("label")
    @Attribute(name="id", required = false)
    private Integer mLabelId;

    /**
     * Works like the label mapping, but reads the name child of a nested licensor element.
     */
    @Path("licensor")
    @Element(name="name", required=false)
    private String mLicensorName;

    @Path("licensor")
    @Attribute(name="id", required = false)
    private Integer mLicensorId;

    @Element(name="duration", required = false)
    private Integer mDuration;

    @Element(name="trackCount", required = false)
    private Integer mTrackCount;

    public long getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public SDIRawXmlArtist getArtist() {
        return mArtist;
    }

    /**
     * download is optional, so this and getReleaseDateString return null, and getPackages an
     * empty list, when the element was absent.
     */
    public Date getReleaseDate() {
        return SDIRelease.getReleaseDate(mDownload == null ? null : mDownload.getReleaseDate());
    }

    public String getReleaseDateString() {
        return mDownload == null ? null : mDownload.getReleaseDate();
    }

    public String getVersion() {
        return mVersion;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    /**
     * Nothing is cached, so each call asks SDIPackage.Util again.
     */
    public List<SDIFormat> getFormats() {
        return SDIPackage.Util.getFormats(this);
    }

    public String getType() {
        return mType;
    }

    public Long getBarcode() {
        return mBarcode;
    }

    public Boolean getExplicit() {
        return mExplicit;
    }

    public Integer getYear() {
        return mYear;
    }

    public Float getPopularity() {
        return mPopularity;
    }

    public SDIPrice getPrice() {
        return SDIPackage.Util.getPrice(this);
    }

    public Integer getLabelId() {
        return mLabelId;
    }

    public String getLabelName() {
        return mLabelName;
    }

    public Integer getLicensorId() {
        return mLicensorId;
    }

    public String getLicensorName() {
        return mLicensorName;
    }

    public Integer getDuration() {
        return mDuration;
    }

    public Integer getTrackCount() {
        return mTrackCount;
    }

    @Override
    public List<? extends SDIPackage> getPackages() {
        // Returns a new empty ArrayList on every call when download is missing, so each caller
        // gets its own list.
        return mDownload == null ? new ArrayList<SDIXmlUtil.XmlJsonPackage>(0) : mDownload.getPackages();
    }

    /**
     * Always returns the empty string.
     */
    public String getUrl() {
        return "";
    }
}
