/*
 * Holds one artist biography as plain mutable fields filled through setters; only the text, the
 * truncation flag and the source fields can be read back.
 */
package uk.co.braratra.android.library.eo;

/**
 * An artist biography from the biography service: the text, where it comes from and its license.
 */
public class SDIArtistBiography {

    /**
     * Null until setBiograpyText is called; the getter returns it exactly as stored.
     */
    private String mBiograpyText;
    /**
     * False by default, until setIsTruncated is called.
     */
    private boolean mIsTruncated;
    private String mSourceSite;
    private String mSourceUrl;
    /**
     * The four license fields are written through setters only.
     */
    private String mLicenseType;
    private String mLicenseAttribution;
    private String mLicenseUrl;
    private String mLicenseVersion;

    public String getBiograpyText() {
        return mBiograpyText;
    }

    public void setBiograpyText(String biograpyText) {
        mBiograpyText = biograpyText;
    }

    public boolean isTruncated() {
        return mIsTruncated;
    }

    public void setIsTruncated(boolean isTruncated) {
        mIsTruncated = isTruncated;
    }

    public String getSourceSite() {
        return mSourceSite;
    }

    public void setSourceSite(String sourceSite) {
        mSourceSite = sourceSite;
    }

    public String getSourceUrl() {
        return mSourceUrl;
    }

    public void setSourceUrl(String sourceUrl) {
        mSourceUrl = sourceUrl;
    }

    public void setLicenseType(String licenseType) {
        mLicenseType = licenseType;
    }

    public void setLicenseAttribution(String licenseAttribution) {
        mLicenseAttribution = licenseAttribution;
    }

    public void setLicenseUrl(String licenseUrl) {
        mLicenseUrl = licenseUrl;
    }

    public void setLicenseVersion(String licenseVersion) {
        mLicenseVersion = licenseVersion;
    }
}
