/*
 * Exposes a raw XML track as a purchasable search result, in the same shape as the release
 * wrapper. Title, id, date and version read the track directly, while subtitle and image fall back
 * across the track's artist and release in opposite orders. Price getters pass this object to
 * SDIPurchasableItem.Helper. getPackages returns the track's packages until any legacy setter
 * creates an SDILegacyPriceHelper, after which the helper's one-element list is returned for good.
 */
package uk.co.braratra.android.library.eo.search;

import java.util.List;

import uk.co.braratra.android.library.eo.SDIRelease;
import uk.co.braratra.android.library.eo.model.SDIPackage;
import uk.co.braratra.android.library.eo.model.util.SDILegacyPriceHelper;
import uk.co.braratra.android.library.eo.server.xml.SDIPurchasableSearchResult;
import uk.co.braratra.android.library.eo.server.xml.SDIRawXmlTrack;
import uk.co.braratra.android.library.ui.helper.SDIPurchasableItem;

public class SDITrackSearchResult implements SDIPurchasableSearchResult {
    private static final long serialVersionUID = -2004769793845730648L;

    /**
     * Transient, so Java serialization leaves the track out while the Serializable legacy helper
     * is kept.
     */
    private final transient SDIRawXmlTrack mTrack;

// Legacy pair of setters
    private SDILegacyPriceHelper mLegacyPriceHelper;

    public SDITrackSearchResult(SDIRawXmlTrack track) {
        mTrack = track;
    }

    @Override
    public String getTitle() {
        return mTrack.getTitle();
    }

    @Override
    public String getVersion(){ return mTrack.getVersion(); }

    @Override
    public String getSubtitle() {
        // The artist name is preferred; with no artist the release title is used, and with neither
        // the subtitle is null.
        if (mTrack.getArtist() != null) {
            return mTrack.getArtist().getName();
        } else if (mTrack.getRelease() != null) {
            return mTrack.getRelease().getTitle();
        } else {
            return null;
        }
    }

    @Override
    public SearchResultType getEntityType() {
        return SearchResultType.TRACK;
    }

    @Override
    public long getSdiId() {
        return mTrack.getId();
    }

    @Override
    public String getImageUrl() {

        // Opposite order to getSubtitle: the release image wins, the artist image is the fallback,
        // and null is returned when the track has neither.
        if (mTrack.getRelease() != null) {
            return mTrack.getRelease().getImageUrl();
        }

        if (mTrack.getArtist() != null) {
            return mTrack.getArtist().getImage();
        }

        return null;
    }

    @Override
    public int getSourceType() {
        return 0;
    }

    @Override
    public String getReleaseDate() {
        // The same date string feeds isReleased, so the displayed date and the release check
        // agree.
        return mTrack.getReleaseDate();
    }

    @Override
    public boolean isPurchasable() {
        return SDIPurchasableItem.Helper.isPurchasable(this);
    }

    @Override
    public String getCurrencyCode() {
        return SDIPurchasableItem.Helper.getCurrencyCode(this);
    }

    @Override
    public Float getPrice() {
        return SDIPurchasableItem.Helper.getPrice(this);
    }

    @Override
    public Float getRetailPrice() {
        return SDIPurchasableItem.Helper.getRetailPrice(this);
    }

    @Override
    public float getDisplayPrice() {
        return SDIPurchasableItem.Helper.getDisplayPrice(this);
    }

    @Override
    public String getFormattedPrice() {
        return SDIPurchasableItem.Helper.getFormattedPrice(this);
    }

    @Override
    public String getFormattedRetailPrice() {
        return SDIPurchasableItem.Helper.getFormattedRetailPrice(this);
    }

    @Override
    public String getFormattedDisplayPrice() {
        return SDIPurchasableItem.Helper.getFormattedDisplayPrice(this);
    }

    @Override
    public boolean isDisplayPriceFree() {
        return SDIPurchasableItem.Helper.isDisplayPriceFree(this);
    }

    @Override
    public boolean getOnSale() {
        return SDIPurchasableItem.Helper.getOnSale(this);
    }

    @Override
    public boolean isReleased() {
        return SDIRelease.isReleased(mTrack.getReleaseDate());
    }

    public SDIRawXmlTrack getRawTrack() {
        return mTrack;
    }

    // Legacy price setters
    @Override
    public void setCurrencyCode(String currencyCode) {
        // Lazily created by whichever setter runs first. The other two fields stay null until
        // their own setters run; for example, setCurrencyCode alone gives a package with a
        // currency but no prices.
        if (mLegacyPriceHelper == null) {
            mLegacyPriceHelper = new SDILegacyPriceHelper();
        }
        mLegacyPriceHelper.setCurrencyCode(currencyCode);
    }

    @Override
    public void setPrice(Float price) {
        if (mLegacyPriceHelper == null) {
            mLegacyPriceHelper = new SDILegacyPriceHelper();
        }
        mLegacyPriceHelper.setPrice(price);
    }

    @Override
    public void setRetailPrice(Float retailPrice) {
        if (mLegacyPriceHelper == null) {
            mLegacyPriceHelper = new SDILegacyPriceHelper();
        }
        mLegacyPriceHelper.setRetailPrice(retailPrice);
    }

    @Override
    public List<? extends SDIPackage> getPackages() {
        // Once the helper exists, the track's own packages are no longer returned.
        if (mLegacyPriceHelper != null) {
            return mLegacyPriceHelper.getPackage();
        } else {
            return mTrack.getPackages();
        }
    }
}
