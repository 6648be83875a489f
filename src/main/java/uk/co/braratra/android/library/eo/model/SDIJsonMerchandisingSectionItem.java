/*
 * Maps one merchandising item from JSON through Jackson field annotations and exposes it through
 * getters, some renamed from their JSON keys, such as image to getImageUrl and artist to
 * getArtistName. As an SDIPackaged it lets the SDIPackage.Util helpers pick prices, formats and
 * descriptions from its packages.
 */
package uk.co.braratra.android.library.eo.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

import uk.co.braratra.android.library.util.SDIXmlUtil;

public class SDIJsonMerchandisingSectionItem implements Serializable, SDIPackaged {

    private static final long serialVersionUID = 1540606922471358877L;

    @JsonProperty("id")
    private Integer mId;

    @JsonProperty("image")
    private String mImage;

    @JsonProperty("title")
    private String mTitle;

    @JsonProperty("version")
    private String mVersion;

    @JsonProperty("artist")
    private String mArtist;

    @JsonProperty("releaseDate")
    private String mReleaseDate;

    /**
     * Parsed as XmlJsonPackage objects but returned from getPackages typed as SDIPackage, so
     * callers see only the interface.
     */
    @JsonProperty("packages")
    private List<SDIXmlUtil.XmlJsonPackage> mPackages;

    @JsonProperty("type")
    private String mType;

    public Integer getId() {
        return mId;
    }

    public String getImageUrl() {
        return mImage;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getVersion() {
        return mVersion;
    }

    public String getArtistName() {
        return mArtist;
    }

    public String getType() {
        return mType;
    }

    @Override
    public List<? extends SDIPackage> getPackages() {
        return mPackages;
    }

    public String getReleaseDate() {
        return mReleaseDate;
    }
}
