/*
 * Exposes a raw XML release as a purchasable search result. Descriptive getters read the wrapped
 * release, and every price getter hands this object to SDIPurchasableItem.Helper. Package data
 * comes from one of two sources: the release's own packages by default, or a lazily created
 * SDILegacyPriceHelper once any legacy setter has run. That helper's single package carries the
 * set values. The switch is one-way, because nothing resets the helper to null.
 */
package uk.co.braratra.android.library.eo.search;

import java.util.List;

import uk.co.braratra.android.library.eo.SDIRelease;
import uk.co.braratra.android.library.eo.model.SDIPackage;
import uk.co.braratra.android.library.eo.model.util.SDILegacyPriceHelper;
import uk.co.braratra.android.library.eo.server.xml.SDIPurchasableSearchResult;
import uk.co.braratra.android.library.eo.server.xml.SDIRawXmlRelease;
import uk.co.braratra.android.library.ui.helper.SDIPurchasableItem;

/**
 * Wrapper around a SDIRawXmlRelease instance, exposed as a SDISearchResult
 */
public class SDIReleaseSearchResult implements SDIPurchasableSearchResult {
    private static final long serialVersionUID = -1750473189404113963L;

    /**
     * Transient, so Java serialization leaves the release out while the legacy helper, which is
     * Serializable, is kept.
     */
    private final transient SDIRawXmlRelease mRelease;

    // Legacy pair of setters
    private SDILegacyPriceHelper mLegacyPriceHelper;

    /**
     * The legacy helper starts null, so getPackages reads from the release until a setter is
     * called.
     */
    public SDIReleaseSearchResult(SDIRawXmlRelease release) {
        mRelease = release;
    }

    @Override
    public String getTitle() {
        return mRelease.getTitle();
    }

    @Override
    public String getVersion() {
        return mRelease.getVersion();
    }

    @Override
    public String getSubtitle() {
        // A release without an artist gives a null subtitle rather than throwing.
        return mRelease.getArtist() == null ? null : mRelease.getArtist().getName();
    }

    @Override
    public SearchResultType getEntityType() {
        return SearchResultType.RELEASE;
    }

    @Override
    public long getSdiId() {
        return mRelease.getId();
    }

    @Override
    public String getImageUrl() {
        return mRelease.getImageUrl();
    }

    @Override
    public int getSourceType() {
        return 0;
    }

    @Override
    public String getReleaseDate() {
        return mRelease.getReleaseDateString();
    }

    /**
     * The purchasable getters hold no logic of their own; each passes this instance to
     * SDIPurchasableItem.Helper.
     */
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
    public boolean getOnSale() {
        return SDIPurchasableItem.Helper.getOnSale(this);
    }

    @Override
    public boolean isDisplayPriceFree() {
        return SDIPurchasableItem.Helper.isDisplayPriceFree(this);
    }

    @Override
    public boolean isReleased() {
        return SDIRelease.isReleased(mRelease.getReleaseDate());
    }

    public SDIRawXmlRelease getRawRelease() {
        return mRelease;
    }

    // Legacy price setters
    @Override
    public void setCurrencyCode(String currencyCode) {
        // Created on first use by any of the three setters. Example: calling only setPrice(0.99f)
        // yields one package with raw price 0.99 and a null retail price and currency code.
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
        // Any setter call, even setCurrencyCode alone, makes this branch win over the release's
        // packages from then on.
        if (mLegacyPriceHelper != null) {
            return mLegacyPriceHelper.getPackage();
        } else {
            return mRelease.getPackages();
        }
    }
}
