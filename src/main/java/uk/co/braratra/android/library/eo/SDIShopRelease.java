/*
 * Base for a shop release: catalogue attributes are stored as plain fields, and pricing lives
 * either in a list of packages or in a legacy price helper created by the first price setter.
 * Price, currency and display-price getters pass this object to the shared purchasable helper,
 * which reads back through interface methods such as getPackages. Identity works at two levels:
 * equals compares only the catalogue id, while deepEquals compares most stored fields plus the
 * price values. Locker queries return fixed answers meaning "not in locker", and the string
 * constants name the attributes this type carries.
 */
package uk.co.braratra.android.library.eo;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import nz.co.meldavia.android.util.JSAObjectUtil;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.model.SDIPackage;
import uk.co.braratra.android.library.eo.model.SDIPackaged;
import uk.co.braratra.android.library.eo.model.util.SDILegacyPriceHelper;
import uk.co.braratra.android.library.ui.helper.SDIPurchasableItem;
import uk.co.braratra.android.library.ui.helper.SDIPurchasableRelease;
import uk.co.braratra.android.library.ui.helper.SDISharableRelease;
import uk.co.braratra.android.library.util.SDIDeepComparitor;

/**
 * Parent class for shop releases. Provides basic attributes common to all releases.
 * 
 */
public abstract class SDIShopRelease
        implements Serializable,
        SDIDeepComparitor,
        SDIPurchasableRelease,
        SDISharableRelease,
        SDIPurchasableItem.Setter,
        SDIPackaged {

    public static final String TITLE = "title";
    public static final String VERSION = "version";
    public static final String SDIID = "sdiid";
    public static final String ARTISTSDIID = "artistsdiid";
    public static final String ARTISTNAME = "artistname";
    public static final String PRICE = "price";
    public static final String RETAIL_PRICE = "retail_price";
    public static final String FORMATTEDPRICE = "formattedprice";
    public static final String FORMATTED_RETAIL_PRICE = "formatted_retail_price";
    public static final String COVERURL = "coverurl";
    public static final String ARTISTIMAGEURL = "artistimageurl";
    public static final String ONSALE = "onsale";
    public static final String RELEASEDATE = "releasedate";
    public static final String LABEL = "label";
    public static final String ID = "_id";
    public static final String SHAREURL = "shareurl";
    public static final String RELEASE_MEDIA_TYPE = "release_media_type";
    public static final String CURRENCY_CODE = "currency_code";

    private static final long serialVersionUID = -8324167785382801621L;

    private long _id;
    private String mTitle;
    /**
     * Starts at -1 rather than 0, so a release whose id was never set still compares equal under
     * equals with any other unset release.
     */
    private long mSdiId = -1;
    private String mVersion;
    private long mArtistSdiId;
    private String mReleaseMediaType;
    private String mArtistName;
    private String mCoverUrl;
    private String mArtistImageUrl;
    private String mReleaseDate;
    private String mLabel;
    private List<SDIFormat> mFormats;
    private Boolean mExplicit;
    /**
     * Defaults to 0 and is kept non-negative by setTrackCount.
     */
    private int mTrackCount;

    /**
     * @return formats of this release
     */
    @Override
    public List<SDIFormat> getFormats() {

        return mFormats;
    }

    public void setFormats(List<SDIFormat> pFormats) {

        this.mFormats = pFormats;
    }


    /**
     * Local internal ID.
     */
    public long get_id() {

        return _id;
    }

    public void set_id(final long pId) {

        _id = pId;
    }


    @Override
    public String getTitle() {

        return mTitle;
    }

    @Override
    public long getSdiId() {

        return mSdiId;
    }

    public void setTitle(String pTitle) {

        mTitle = pTitle;
    }

    @Override
    public String getVersion() {
        return mVersion;
    }

    public void setVersion(String pVersion) {
        mVersion = pVersion;
    }

    public void setSdiId(long pSdiId) {

        mSdiId = pSdiId;
    }

    @Override
    public long getArtistSdiId() {

        return mArtistSdiId;
    }

    public void setArtistSdiId(final long pArtistSdiId) {

        mArtistSdiId = pArtistSdiId;
    }

    public String getReleaseMediaType() {

        return mReleaseMediaType;
    }

    public void setReleaseMediaType(final String pReleaseMediaType) {

        this.mReleaseMediaType = pReleaseMediaType;
    }

    /**
     * Get the name of the artist
     */
    @Override
    public String getArtistName() {

        return mArtistName;
    }

    public void setArtistName(String pArtistName) {

        mArtistName = pArtistName;
    }

    public String getCoverUrl() {

        return mCoverUrl;
    }


    public void setCoverUrl(String pCoverUrl) {

        mCoverUrl = pCoverUrl;
    }


    @Override
    public Boolean getExplicit() {

        return mExplicit;
    }


    public void setExplicit(final Boolean pExplicit) {

        this.mExplicit = pExplicit;
    }

    /**
     * Get the release date
     */
    @Override
    public String getReleaseDate() {

        return mReleaseDate;
    }

    @Override
    public boolean isReleased() {

        // Both release-date views are computed from the raw string on each call, so setReleaseDate
        // changes them immediately.
        return SDIRelease.isReleased(mReleaseDate);
    }

    @Override
    public Date getReleaseDateDate() {

        return SDIRelease.getReleaseDate(mReleaseDate);
    }

    public void setReleaseDate(String pReleaseDate) {

        mReleaseDate = pReleaseDate;
    }

    @Deprecated
    @Override
    public String getFormattedPrice() {

        return SDIPurchasableItem.Helper.getFormattedPrice(this);
    }


    public String getArtistImageUrl() {

        return mArtistImageUrl;
    }

    public void setArtistImageUrl(String pArtistImageUrl) {

        mArtistImageUrl = pArtistImageUrl;
    }

    @Override
    public String getLabel() {

        return mLabel;
    }

    public void setLabel(String pLabel) {

        mLabel = pLabel;
    }

    /**
     * Stays null until one of the three price setters runs, and whether it exists decides what
     * getPackages returns.
     */
    private SDILegacyPriceHelper mLegacyPriceHelper;

    private String mRawShareUrl = null;

    @Override
    public boolean isShareable() {

        // A null or empty raw share URL makes the release not shareable.
        return (!TextUtils.isEmpty(mRawShareUrl));
    }

    @Override
    public String getRawShareUrl() {

        return mRawShareUrl;
    }

    @Override
    public String getDisplayShareUrl() {
        // The display form is computed by the runtime configuration from this release and is not
        // stored here.
        return SDIApplication.getRuntimeConfig().getDisplayShareUrl(this);
    }

    public void setRawShareUrl(final String pRawShareUrl) {

        this.mRawShareUrl = pRawShareUrl;
    }

    /**
     * Stores the value through setPrice, in the price slot of the helper.
     */
    @Override
    public void setPrice(Float pPrice) {

        // The first price setter to run creates the helper and later setters reuse it, so
        // currency, price and retail price share one instance.
        if (mLegacyPriceHelper == null) {

            mLegacyPriceHelper = new SDILegacyPriceHelper();
        }

        mLegacyPriceHelper.setPrice(pPrice);

    }

    @Override
    public void setRetailPrice(Float pRetailPrice) {

        if (mLegacyPriceHelper == null) {

            mLegacyPriceHelper = new SDILegacyPriceHelper();
        }

        mLegacyPriceHelper.setRetailPrice(pRetailPrice);

    }


    @Override
    public void setCurrencyCode(String pCurrencyCode) {

        if (mLegacyPriceHelper == null) {

            mLegacyPriceHelper = new SDILegacyPriceHelper();
        }

        mLegacyPriceHelper.setCurrencyCode(pCurrencyCode);

    }


    @Override
    public long getReleaseSdiId() {

        // Returns the same value as getSdiId, since a shop release is its own release id.
        return mSdiId;
    }

    @Override
    public boolean equals(Object pObject) {

        // Only the catalogue id decides equality: two releases with id 42 but different titles are
        // equal, and an instance of one subclass can equal an instance of another.
        if ((pObject instanceof SDIShopRelease)) {

            SDIShopRelease release = (SDIShopRelease) pObject;
            return release.mSdiId == mSdiId;
        } else {

            return false;
        }
    }

    @Override
    public int hashCode() {

        // A constant hash stays consistent with equals for any pair of ids, because equal releases
        // always share it; as a result, all releases land in one hash bucket.
        return 11;
    }


    @Override
    public boolean deepEquals(Object pThat) {

        if (!(pThat instanceof SDIShopRelease)) {
            // Fail
            return false;

        } else {

            SDIShopRelease shopRelease = (SDIShopRelease) pThat;

            // Fields are checked in this order and the first mismatch returns false. The _id,
            // formats, explicit flag, track count and packages list are not compared.
            if (!JSAObjectUtil.equals(mTitle, shopRelease.mTitle)) {
                return false;
            }
            if (!JSAObjectUtil.equals(mVersion, shopRelease.mVersion)) {
                return false;
            }
            if (mSdiId != shopRelease.mSdiId) {
                return false;
            }
            if (mArtistSdiId != shopRelease.mArtistSdiId) {
                return false;
            }
            if (!JSAObjectUtil.equals(mArtistName, shopRelease.mArtistName)) {
                return false;
            }
            // Prices and currency are compared through the getters, so the comparison uses
            // whatever the purchasable helper derives rather than raw fields.
            if (!JSAObjectUtil.equals(getPrice(), shopRelease.getPrice())) {
                return false;
            }
            if (!JSAObjectUtil.equals(getRetailPrice(), shopRelease.getRetailPrice())) {
                return false;
            }
            if (!JSAObjectUtil.equals(getCurrencyCode(), shopRelease.getCurrencyCode())) {
                return false;
            }
            if (!JSAObjectUtil.equals(mCoverUrl, shopRelease.mCoverUrl)) {
                return false;
            }
            if (!JSAObjectUtil.equals(mArtistImageUrl, shopRelease.mArtistImageUrl)) {
                return false;
            }
            if (!JSAObjectUtil.equals(mLabel, shopRelease.mLabel)) {
                return false;
            }
            if (!JSAObjectUtil.equals(mReleaseDate, shopRelease.mReleaseDate)) {
                return false;
            }
            if (!JSAObjectUtil.equals(mReleaseMediaType, shopRelease.mReleaseMediaType)) {
                return false;
            }
            if (!JSAObjectUtil.equals(mRawShareUrl, shopRelease.mRawShareUrl)) {
                return false;
            }

            return true;
        }
    }


    @Override
    public int getTrackCount() {

        return mTrackCount;
    }

    @Override
    public void setTrackCount(int pTrackCount) {

        // Zero is accepted. Any negative count throws before the field changes, which leaves the
        // old value in place.
        if (pTrackCount < 0) {

            throw new IllegalArgumentException();
        }

        this.mTrackCount = pTrackCount;
    }


    @Override
    public String getImageUrl() {

        // The cover URL also serves as the generic image URL.
        return mCoverUrl;
    }


    /**
     * Final and owned by this release: setPackages copies elements into it instead of replacing
     * it, so the caller's list object is never kept.
     */
    private final ArrayList<SDIPackage> mPackages = new ArrayList<SDIPackage>();

    @Override
    public List<? extends SDIPackage> getPackages() {

        // Once any price setter has created the legacy helper, the helper's packages are returned
        // and anything stored through setPackages is no longer visible.
        return ((mLegacyPriceHelper != null) ? mLegacyPriceHelper.getPackage() : mPackages);
    }

    public void setPackages(List<? extends SDIPackage> pPackages) {

        // Clearing before adding replaces the contents, so passing an empty list leaves no
        // packages.
        mPackages.clear();
        mPackages.addAll(pPackages);
    }

    @Override
    public boolean isPurchasable() {

        return SDIPurchasableItem.Helper.isPurchasable(this);
    }

    @Override
    public boolean isInLocker() {

        // A shop release never reports locker state: not in locker, null cache state, not fully
        // purchased, not downloaded and a locker id of -1.
        return false;
    }

    @Override
    public SDIRelease.CacheState getLockerReleaseCacheState() {

        return null;
    }

    @Override
    public boolean isLockerReleaseFullyPurchased() {

        return false;
    }

    @Override
    public boolean isLockerReleaseCacheStateDownloaded() {

        return false;
    }

    @Override
    public long getLockerReleaseId() {

        return -1;
    }

    @Override
    @Deprecated
    public Float getRetailPrice() {

        return SDIPurchasableItem.Helper.getRetailPrice(this);
    }

    @Override
    public float getDisplayPrice() {

        return SDIPurchasableItem.Helper.getDisplayPrice(this);
    }

    @Override
    public String getCurrencyCode() {

        return SDIPurchasableItem.Helper.getCurrencyCode(this);
    }

    @Override
    @Deprecated
    public Float getPrice() {

        return SDIPurchasableItem.Helper.getPrice(this);
    }

    @Override
    @Deprecated
    public String getFormattedRetailPrice() {

        return SDIPurchasableItem.Helper.getFormattedRetailPrice(this);
    }

    @Override
    public boolean getOnSale() {

        return SDIPurchasableItem.Helper.getOnSale(this);
    }

    @Override
    public String getFormattedDisplayPrice() {

        return SDIPurchasableItem.Helper.getFormattedDisplayPrice(this);
    }

    @Override
    public boolean isDisplayPriceFree() {

        return SDIPurchasableItem.Helper.isDisplayPriceFree(this);
    }

}
