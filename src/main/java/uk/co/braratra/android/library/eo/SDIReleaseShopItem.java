/*
 * Represents a release offered in the store, created by fromXmlRelease from a parsed XML release.
 * It adds a track count, formats and packages to SDIShopItem, and maps getSdiId, getTitle and
 * getVersion onto release fields set through inherited setters. Price answers are delegated to
 * SDIPurchasableItem.Helper. Every locker-related method returns a fixed "not owned" value, which
 * is the opposite of what SDIReleasePurchasableWrapper reports. getPackages falls back to an
 * inherited legacy price helper when no packages have been stored.
 */
package uk.co.braratra.android.library.eo;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import nz.co.meldavia.android.util.JSAArrayUtil;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.model.SDIPackage;
import uk.co.braratra.android.library.eo.model.SDIPackaged;
import uk.co.braratra.android.library.ui.helper.SDIPurchasableItem;
import uk.co.braratra.android.library.ui.helper.SDIPurchasableRelease;
import uk.co.braratra.android.library.util.SDIXmlUtil;

public class SDIReleaseShopItem extends SDIShopItem implements SDIPurchasableRelease, SDIPurchasableItem.Setter, SDIPackaged {

    private static final long serialVersionUID = 1599103623408149445L;

    /**
     * Never negative: both the constructor and setTrackCount throw IllegalArgumentException for
     * values below 0.
     */
    private int mTrackCount;
    private List<SDIFormat> mFormats;

    /**
     * The list instance never changes; setPackages swaps its contents, and getPackages hands out
     * this same list, so callers see later replacements.
     */
    private final ArrayList<SDIPackage> mPackages = new ArrayList<SDIPackage>();

    public SDIReleaseShopItem(int trackCount) {
        if (trackCount < 0) {
            throw new IllegalArgumentException();
        }
        this.mTrackCount = trackCount;
    }

    @Override
    public long getSdiId() {
        return getReleaseSdiId();
    }

    @Override
    public String getVersion() {
        return getReleaseVersion();
    }

    @Override
    public int getTrackCount() {
        return mTrackCount;
    }

    @Override
    public void setTrackCount(int trackCount) {
        if (trackCount < 0) {
            throw new IllegalArgumentException();
        }
        this.mTrackCount = trackCount;
    }

    @Override
    public String getTitle() {
        return getReleaseTitle();
    }

    @Override
    public Date getReleaseDateDate() {
        // Derived on each call by passing the release date string to SDIRelease.getReleaseDate, so
        // nothing is cached here.
        return SDIRelease.getReleaseDate(getReleaseDate());
    }

    @Override
    public List<SDIFormat> getFormats() {
        return mFormats;
    }

    public void setFormats(List<SDIFormat> formats) {
        // Keeps the caller's list reference as given, unlike setPackages, which copies into its
        // own list.
        this.mFormats = formats;
    }

    @Override
    public long getLockerReleaseId() {
        // Returns -1 because a plain shop item has no locker copy; the wrapper returns the locker
        // release's real id instead.
        return -1;
    }

    /**
     * A null release throws IllegalArgumentException, and a negative trackCount throws from the
     * constructor before any field is set.
     */
    public static SDIReleaseShopItem fromXmlRelease(SDIXmlUtil.XMLRelease release, int trackCount) {

        if (release == null) {
            throw new IllegalArgumentException();
        }

        SDIReleaseShopItem item = new SDIReleaseShopItem(trackCount);
        item.setReleaseSdiId(release.getSdiId());
        item.setReleaseTitle(release.getTitle());
        item.setReleaseVersion(release.getReleaseVersion());
        item.setFormats(release.getFormats());
        item.setReleaseImageUrl(release.getCoverUrl());
        SDIPurchasableItem.Helper.transfer(release, item);
        item.setReleaseDate(release.getReleaseDate());
        item.setArtistName(release.getArtistName());
        item.setArtistSdiId(release.getArtistSdiId());
        item.setRawShareUrl(release.getRawShareUrl());
        item.setLabel(release.getLabelName());
        // Goes through setPackages, so a null package list from the XML release makes addAll throw
        // a NullPointerException.
        item.setPackages(release.getPackages());
        item.setExplicit(release.getExplicit());
        
        return item;
    }

    @Override
    public boolean isPurchasable() {
        return SDIPurchasableItem.Helper.isPurchasable(this);
    }

    @Override
    public SDIRelease.CacheState getLockerReleaseCacheState() {
        // No cache state exists for an item outside the locker, so callers must handle null here.
        return null;
    }

    @Override
    public boolean isInLocker() {
        return false;
    }

    @Override
    public boolean isLockerReleaseCacheStateDownloaded() {
        return false;
    }

    @Override
    public boolean isLockerReleaseFullyPurchased() {
        return false;
    }

    @Override
    public float getDisplayPrice() {
        return SDIPurchasableItem.Helper.getDisplayPrice(this);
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
    public boolean isShareable() {
        // TextUtils.isEmpty treats both null and "" as empty, so either value makes the item not
        // shareable.
        return !TextUtils.isEmpty(getRawShareUrl());
    }

    @Override
    public String getDisplayShareUrl() {
        return SDIApplication.getRuntimeConfig().getDisplayShareUrl(this);
    }

    @Override
    public List<? extends SDIPackage> getPackages() {

        // Legacy processing
        if (mLegacyPriceHelper != null && JSAArrayUtil.isEmpty(mPackages)) {
            return mLegacyPriceHelper.getPackage();
        }

        return mPackages;
    }

    public void setPackages(List<? extends SDIPackage> packages) {
        // Clears and then refills, so the list holds exactly the new packages, with no leftovers
        // from an earlier call.
        mPackages.clear();
        mPackages.addAll(packages);
    }
}
