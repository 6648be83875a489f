/*
 * Joins a store-side purchasable release with the user's locker copy of it and presents both as
 * one SDIPurchasableRelease. Catalogue and price data all come from the wrapped purchasable
 * release. The locker id and cache state come from the locker SDIRelease. Full-purchase status
 * compares the wrapped release's track count with the locker track count fixed at construction.
 * isInLocker always answers true for this type.
 */
package uk.co.braratra.android.library.eo;

import java.util.Date;
import java.util.List;

import uk.co.braratra.android.library.eo.model.SDIPackage;
import uk.co.braratra.android.library.ui.helper.SDIPurchasableRelease;

public class SDIReleasePurchasableWrapper implements SDIPurchasableRelease {

    private static final long serialVersionUID = -5514993135879791342L;

    private final SDIPurchasableRelease mPurchasableRelease;
    private final SDIRelease mLockerRelease;
    /**
     * Number of tracks in the locker copy; it is fixed for the wrapper's lifetime and is only read
     * by isLockerReleaseFullyPurchased.
     */
    private final int mLockerReleaseTrackCount;

    /**
     * Both objects are required, and a null for either throws IllegalArgumentException; the track
     * count is stored without range checks.
     */
    public SDIReleasePurchasableWrapper(SDIPurchasableRelease purchasableRelease, SDIRelease lockerRelease, int lockerReleaseTrackCount) {
        if (purchasableRelease == null || lockerRelease == null) {
            throw new IllegalArgumentException();
        }
        this.mPurchasableRelease = purchasableRelease;
        this.mLockerReleaseTrackCount = lockerReleaseTrackCount;
        this.mLockerRelease = lockerRelease;
    }

    public SDIPurchasableRelease getPurchasableRelease() {
        return mPurchasableRelease;
    }

    public SDIRelease getLockerRelease() {
        return mLockerRelease;
    }

    @Override
    public List<SDIFormat> getFormats() {
        return mPurchasableRelease.getFormats();
    }

    @Override
    public long getSdiId() {
        return mPurchasableRelease.getSdiId();
    }

    @Override
    public String getTitle() {
        return mPurchasableRelease.getTitle();
    }

    @Override
    public String getImageUrl() {
        return mPurchasableRelease.getImageUrl();
    }

    @Override
    public String getReleaseDate() {
        return mPurchasableRelease.getReleaseDate();
    }

    @Override
    public Date getReleaseDateDate() {
        return mPurchasableRelease.getReleaseDateDate();
    }

    @Override
    public String getVersion() {
        return mPurchasableRelease.getVersion();
    }

    @Override
    public long getArtistSdiId() {
        return mPurchasableRelease.getArtistSdiId();
    }

    @Override
    public String getArtistName() {
        return mPurchasableRelease.getArtistName();
    }

    @Override
    public String getLabel() {
        return mPurchasableRelease.getLabel();
    }

    @Override
    public Boolean getExplicit() {
        return mPurchasableRelease.getExplicit();
    }

    @Override
    public String getCurrencyCode() {
        return mPurchasableRelease.getCurrencyCode();
    }

    /**
     * Deprecated price getters are still forwarded unchanged, so callers that use them see the
     * wrapped release's values.
     */
    @Override
    @Deprecated
    public Float getPrice() {
        return mPurchasableRelease.getPrice();
    }

    @Override
    @Deprecated
    public String getFormattedPrice() {
        return mPurchasableRelease.getFormattedPrice();
    }

    @Override
    public int getTrackCount() {
        return mPurchasableRelease.getTrackCount();
    }

    @Override
    public void setTrackCount(int trackCount) {
        // Writes through to the wrapped release, while the locker count stays fixed, so this call
        // changes the result of isLockerReleaseFullyPurchased.
        mPurchasableRelease.setTrackCount(trackCount);
    }

    @Override
    public long getLockerReleaseId() {
        // This id comes from the locker SDIRelease, not from the purchasable release.
        return mLockerRelease.get_id();
    }

    @Override
    public SDIRelease.CacheState getLockerReleaseCacheState() {
        return mLockerRelease.getCacheState();
    }

    @Override
    public boolean isLockerReleaseCacheStateDownloaded() {
        return mLockerRelease.isCacheStateDownloaded();
    }

    @Override
    public boolean isLockerReleaseFullyPurchased() {
        // Equality test only: with 12 store tracks, a locker count of 12 gives true, and a locker
        // count of 10 (or 14) gives false.
        return mPurchasableRelease.getTrackCount() == mLockerReleaseTrackCount;
    }

    @Override
    public boolean isPurchasable() {
        return mPurchasableRelease.isPurchasable();
    }

    @Override
    @Deprecated
    public Float getRetailPrice() {
        return mPurchasableRelease.getRetailPrice();
    }

    @Override
    public float getDisplayPrice() {
        return mPurchasableRelease.getDisplayPrice();
    }

    @Override
    @Deprecated
    public String getFormattedRetailPrice() {
        return mPurchasableRelease.getFormattedRetailPrice();
    }

    @Override
    public String getFormattedDisplayPrice() {
        return mPurchasableRelease.getFormattedDisplayPrice();
    }

    @Override
    public boolean getOnSale() {
        return mPurchasableRelease.getOnSale();
    }

    @Override
    public boolean isDisplayPriceFree() {
        return mPurchasableRelease.isDisplayPriceFree();
    }

    @Override
    public boolean isReleased() {
        return mPurchasableRelease.isReleased();
    }

    @Override
    public boolean isInLocker() {
        // Constant, because a wrapper cannot be built without a locker release.
        return true;
    }

    @Override
    public boolean isShareable() {
        return mPurchasableRelease.isShareable();
    }

    @Override
    public String getRawShareUrl() {
        return mPurchasableRelease.getRawShareUrl();
    }

    @Override
    public String getDisplayShareUrl() {
        return mPurchasableRelease.getDisplayShareUrl();
    }

    @Override
    public long getReleaseSdiId() {
        return mPurchasableRelease.getReleaseSdiId();
    }

    @Override
    public List<? extends SDIPackage> getPackages() {
        return mPurchasableRelease.getPackages();
    }
}
