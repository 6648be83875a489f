/*
 * Keeps the state of a shopping basket: its ids, shop and country, amount due, saved card,
 * voucher, error and a list of priced items built from several kinds of catalogue objects. Each
 * public add method wraps its source in a regular-price or retail-price item and hands it to one
 * private merge step, which keeps a single entry per release id and track id pair and refreshes
 * that entry's details and price. Prices reported by the server are written onto matching local
 * entries through setBasketItemPrice, which requires the item to have been added locally first.
 * The amount due is the server-set value once one is set, and otherwise the sum of item prices.
 * BasketError maps numeric server error codes to string resource messages.
 */
package uk.co.braratra.android.library.eo;

import android.content.Context;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSAObjectUtil;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIBasketHelper;
import uk.co.braratra.android.library.eo.model.SDIPackage;
import uk.co.braratra.android.library.eo.search.SDITrackSearchResult;
import uk.co.braratra.android.library.eo.server.xml.SDIPurchasableSearchResult;
import uk.co.braratra.android.library.eo.server.xml.SDISearchResult;
import uk.co.braratra.android.library.ui.helper.SDIPlayableItem;
import uk.co.braratra.android.library.ui.helper.SDIPurchasableItem;
import uk.co.braratra.android.library.ui.helper.SDIPurchasableRelease;
import uk.co.braratra.android.library.ui.helper.SDIPurchasableTrack;
import uk.co.braratra.android.library.ui.helper.SDIReleaseRecommendedItem;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;

public class SDIBasket {

    private String basketId;
    private String countryCode;
    private String shopId;
    /**
     * Null until setAmountDue is called, and nothing in this class sets it back to null, so once
     * set it overrides the item total in getAmountDue even after items change or are cleared.
     */
    private Float amountDue;
    /**
     * Holds each added item in insertion order; getBasketItems hands out this same list, so
     * callers that modify it change the basket directly and bypass the merge done by the private
     * addBasketItem.
     */
    private List<SDIBasketItem> mBasketItems = new ArrayList<SDIBasketItem>();
    private SDICreditCard mCreditCard;
    /**
     * A non-null value is what marks the basket as failed; setError(null) clears it.
     */
    private BasketError mBasketError;
    /**
     * Stored exactly as given; neither setAmountDue nor any item change updates it.
     */
    private String formattedAmountDue;
    private String voucherCode;

    public String getBasketId() {
        return basketId;
    }

    public void setBasketId(String basketId) {
        this.basketId = basketId;
    }

    public boolean isError() {
        return mBasketError != null;
    }

    public BasketError getError() {
        return mBasketError;
    }

    public void setError(BasketError error) {
        mBasketError = error;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getShopId() {
        return shopId;
    }

    public void setShopId(String shopId) {
        this.shopId = shopId;
    }

    /**
     * Boxing lets a set zero be told apart from not set, so after this call getAmountDue returns
     * this value instead of the item sum.
     */
    public void setAmountDue(float amountDue) {
        this.amountDue = Float.valueOf(amountDue);
    }

    /**
     * Example: with no amount set and items priced 0.99 and 4.00, this returns their float sum of
     * about 4.99; after setAmountDue(3.5f) it returns 3.5 whatever the items hold.
     */
    public float getAmountDue() {
        if (amountDue != null) {
            return amountDue.floatValue();
        } else {
            return getBasketPriceSum();
        }
    }

    public String getFormattedAmountDue() {
        return formattedAmountDue;
    }

    public void setFormattedAmountDue(String formattedAmountDue) {
        this.formattedAmountDue = formattedAmountDue;
    }

    public String getVoucherCode() {
        return voucherCode;
    }

    public void setVoucherCode(String voucherCode) {
        this.voucherCode = voucherCode;
    }

    public SDICreditCard getCreditCard() {
        return mCreditCard;
    }

    public void setCreditCard(SDICreditCard creditCard) {
        mCreditCard = creditCard;
    }

    public List<SDIBasketItem> getBasketItems() {
        return mBasketItems;
    }

    /**
     * Only the item list is emptied; amountDue, the card, voucher, formatted amount and error stay
     * as they were.
     */
    public void clearBasketItems() {
        mBasketItems.clear();
    }

    /**
     * The overloads from here down to the search-result one read the runtime configuration's
     * isSalePriceConsidered flag and pass it as the regularPrice argument, so a true flag builds a
     * regular-price item and false a retail-price item.
     */
    public void addBasketItem(SDIWishlistProduct product, Long packageId) {
        addBasketItem(product, SDIApplication.getRuntimeConfig().isSalePriceConsidered(), packageId);
    }

    public void addBasketItem(SDIPurchasableRelease release, SDIPurchasableTrack track, Long packageId) {
        addBasketItem(release, track, SDIApplication.getRuntimeConfig().isSalePriceConsidered(), packageId);
    }

    public void addBasketItem(SDIPurchasableRelease release, Long packageId) {
        addBasketItem(release, SDIApplication.getRuntimeConfig().isSalePriceConsidered(), packageId);
    }

    /**
     * Skips the runtime flag and always builds a regular-price item; the merge is asked to keep an
     * existing entry's price because this item carries only the zero default.
     */
    public void addBasketItem(SDIPlayableItem playableItem) {
        addRegularPriceBasketItem(playableItem); // note - no price information is transferred anyway
    }

    public void addBasketItem(SDIChartTrack chartTrack, Long packageId) {
        addBasketItem(chartTrack, SDIApplication.getRuntimeConfig().isSalePriceConsidered(), packageId);
    }

    /**
     * Recommended items take no package id, so the resulting entry has a null package id and
     * package description.
     */
    public void addBasketItem(SDIReleaseRecommendedItem releaseRecommendedItem) {
        addBasketItem(releaseRecommendedItem, SDIApplication.getRuntimeConfig().isSalePriceConsidered());
    }

    public void addBasketItem(SDIPurchasableSearchResult searchResult, Long packageId) {
        addBasketItem(searchResult, SDIApplication.getRuntimeConfig().isSalePriceConsidered(), packageId);
    }

    /**
     * The overloads taking an explicit regularPrice flag only choose between the regular and
     * retail builders below; true picks the regular one.
     */
    public void addBasketItem(SDIWishlistProduct product, boolean regularPrice, Long packageId) {
        if (regularPrice) {
            addRegularPriceBasketItem(product, packageId);
        } else {
            addRetailPriceBasketItem(product, packageId);
        }
    }

    public void addBasketItem(SDIPurchasableRelease release, SDIPurchasableTrack track, boolean regularPrice, Long packageId) {
        if (regularPrice) {
            addRegularPriceBasketItem(release, track, packageId);
        } else {
            addRetailPriceBasketItem(release, track, packageId);
        }
    }

    public void addBasketItem(SDIPurchasableRelease release, boolean regularPrice, Long packageId) {
        if (regularPrice) {
            addRegularPriceBasketItem(release, packageId);
        } else {
            addRetailPriceBasketItem(release, packageId);
        }
    }

    public void addBasketItem(SDIChartTrack chartTrack, boolean regularPrice, Long packageId) {
        if (regularPrice) {
            addRegularPriceBasketItem(chartTrack, packageId);
        } else {
            addRetailPriceBasketItem(chartTrack, packageId);
        }
    }

    public void addBasketItem(SDIReleaseRecommendedItem releaseRecommendedItem, boolean regularPrice) {
        if (regularPrice) {
            addRegularPriceBasketItem(releaseRecommendedItem);
        } else {
            addRetailPriceBasketItem(releaseRecommendedItem);
        }
    }

    public void addBasketItem(SDIPurchasableSearchResult searchResult, boolean regularPrice, Long packageId) {
        if (regularPrice) {
            addRegularPriceBasketItem(searchResult, packageId);
        } else {
            addRetailPriceBasketItem(searchResult, packageId);
        }
    }

    /**
     * Each builder below wraps its source in the matching item class and merges it with both
     * detail and price updates enabled, except the playable-item builder, which disables the price
     * update.
     */
    public void addRegularPriceBasketItem(SDIWishlistProduct product, Long packageId) {
        addBasketItem(new RegularPriceBasketItemImpl(product, packageId), true, true);
    }

    public void addRegularPriceBasketItem(SDIPurchasableRelease release, SDIPurchasableTrack track, Long packageId) {
        addBasketItem(new RegularPriceBasketItemImpl(release, track, packageId), true, true);
    }

    public void addRegularPriceBasketItem(SDIPurchasableRelease release, Long packageId) {
        addBasketItem(new RegularPriceBasketItemImpl(release, packageId), true, true);
    }

    public void addRegularPriceBasketItem(SDIPlayableItem playableItem) {
        addBasketItem(new RegularPriceBasketItemImpl(playableItem), true, false);
    }

    public void addRegularPriceBasketItem(SDIChartTrack chartTrack, Long packageId) {
        addBasketItem(new RegularPriceBasketItemImpl(chartTrack, packageId), true, true);
    }

    public void addRegularPriceBasketItem(SDIReleaseRecommendedItem releaseRecommendedItem) {
        addBasketItem(new RegularPriceBasketItemImpl(releaseRecommendedItem), true, true);
    }

    public void addRegularPriceBasketItem(SDIPurchasableSearchResult searchResult, Long packageId) {
        addBasketItem(new RegularPriceBasketItemImpl(searchResult, packageId), true, true);
    }

    public void addRetailPriceBasketItem(SDIWishlistProduct product, Long packageId) {
        addBasketItem(new RetailPriceBasketItemImpl(product, packageId), true, true);
    }

    public void addRetailPriceBasketItem(SDIPurchasableRelease release, SDIPurchasableTrack track, Long packageId) {
        addBasketItem(new RetailPriceBasketItemImpl(release, track, packageId), true, true);
    }

    public void addRetailPriceBasketItem(SDIPurchasableRelease release, Long packageId) {
        addBasketItem(new RetailPriceBasketItemImpl(release, packageId), true, true);
    }

    public void addRetailPriceBasketItem(SDIChartTrack chartTrack, Long packageId) {
        addBasketItem(new RetailPriceBasketItemImpl(chartTrack, packageId), true, true);
    }

    public void addRetailPriceBasketItem(SDIReleaseRecommendedItem releaseRecommendedItem) {
        addBasketItem(new RetailPriceBasketItemImpl(releaseRecommendedItem), true, true);
    }

    public void addRetailPriceBasketItem(SDIPurchasableSearchResult searchResult, Long packageId) {
        addBasketItem(new RetailPriceBasketItemImpl(searchResult, packageId), true, true);
    }

    /**
     * Merges a freshly built item into the basket. Two items count as the same entry when their
     * release ids and their track ids are both equal, so a whole release and a track from that
     * release stay separate entries. A new pair is appended; a known pair keeps its existing
     * object, so that entry's pricing class, ids, package id and version are never changed here,
     * and only the fields gated by the two flags are copied onto it.
     */
    private void addBasketItem(final SDIBasketItem basketItem, boolean updateDetails, boolean updatePrice) {

        // A null item is rejected before analytics or the list are touched.
        if (basketItem == null) {
            throw new IllegalArgumentException();
        }
        // The analytics event fires on every call, including calls that merge into an existing
        // entry, and reports null package data for items built without a package.
        SDIAnalyticsUtil.trackEventBuyPackageTypeSelected(basketItem.getPackageId(), basketItem.getPackageDescription());
        SDIBasketItem basketItemExisting = JSAArrayUtil.find(mBasketItems, new JSAArrayUtil.FindFunction<SDIBasketItem>() {
            @Override
            public boolean matches(SDIBasketItem item) {
                return JSAObjectUtil.equals(basketItem.getReleaseSdiId(), item.getReleaseSdiId()) &&
                        JSAObjectUtil.equals(basketItem.getTrackSdiId(), item.getTrackSdiId());
            }
        });
        // The new item object itself is stored, so later setter calls on it change the basket
        // entry.
        if (basketItemExisting == null) {
            mBasketItems.add(basketItem);
        } else {
            // Blank or null details in the new item never erase existing ones; for example a new
            // item with an empty cover URL leaves the stored cover URL as it was.
            if (updateDetails) {
                if (!TextUtils.isEmpty(basketItem.getArtistName())) {
                    basketItemExisting.setArtistName(basketItem.getArtistName());
                }
                if (!TextUtils.isEmpty(basketItem.getCoverUrl())) {
                    basketItemExisting.setCoverUrl(basketItem.getCoverUrl());
                }
                if (!TextUtils.isEmpty(basketItem.getTitle())) {
                    basketItemExisting.setTitle(basketItem.getTitle());
                }
                if (!TextUtils.isEmpty(basketItem.getReleaseDate())) {
                    basketItemExisting.setReleaseDate(basketItem.getReleaseDate());
                }
            }
            // Unlike the details, price and formatted price are copied even when zero or null, so
            // the latest add with price updates enabled decides the entry's price.
            if (updatePrice) {
                basketItemExisting.setItemPrice(basketItem.getItemPrice());
                basketItemExisting.setFormattedItemPrice(basketItem.getFormattedItemPrice());
            }
        }
    }

    /**
     * Applies a price from a server basket response to the local entry for the same item. The
     * first search needs release id and track id to match; if it finds nothing, a second search
     * accepts an entry with the same release id, for example when the server reports release 42
     * with a track id other than the one stored on the local release-42 entry. A server item that
     * matches no local entry by either search raises IllegalStateException, so items must be added
     * locally before server prices are applied.
     */
    public void setBasketItemPrice(final SDIBasketHelper.ShopBasketItem responseBasketItem) {
        SDIBasketItem basketItemExisting = JSAArrayUtil.find(mBasketItems, new JSAArrayUtil.FindFunction<SDIBasketItem>() {
            @Override
            public boolean matches(SDIBasketItem item) {
                return JSAObjectUtil.equals(responseBasketItem.releaseId, item.getReleaseSdiId()) &&
                        JSAObjectUtil.equals(responseBasketItem.trackId, item.getTrackSdiId());
            }
        });

        if (basketItemExisting == null) {
            // fall back to matching by release id only
            basketItemExisting = JSAArrayUtil.find(mBasketItems, new JSAArrayUtil.FindFunction<SDIBasketItem>() {
                @Override
                public boolean matches(SDIBasketItem item) {
                    return JSAObjectUtil.equals(responseBasketItem.releaseId, item.getReleaseSdiId());
                }
            });
        }

        if (basketItemExisting == null) {
            throw new IllegalStateException("Cannot add a basket item from the server that isn't already added to the local basket!");
        }

        // responseBasketItem.price must be non-null here, or reading its value throws a
        // NullPointerException.
        basketItemExisting.setItemPrice(responseBasketItem.price.value);
        basketItemExisting.setFormattedItemPrice(responseBasketItem.price.formattedPrice);
    }

    /**
     * Used by getAmountDue only while no amount due has been set; adds each item's current price
     * as a float, and an empty list gives 0.
     */
    private float getBasketPriceSum() {
        if (mBasketItems.isEmpty()) {
            return 0;
        }
        float totalPrice = 0f;
        Iterator<SDIBasketItem> iBasketItem = mBasketItems.iterator();
        while (iBasketItem.hasNext()) {
            SDIBasketItem basketItem = iBasketItem.next();
            totalPrice += basketItem.getItemPrice();
        }
        return totalPrice;
    }

    /**
     * Compares exactly against zero: true, for example, for an empty basket with no amount set, or
     * after setAmountDue(0f).
     */
    public boolean isAmountDueZero() {
        return getAmountDue() == 0f;
    }

    /**
     * Common view of a basket entry. The release id is a primitive and so always present, while
     * the track id is boxed: release-level entries built here store null and wishlist release
     * entries store -1, so callers should test isTrack rather than the raw id.
     */
    public interface SDIBasketItem {

        long getReleaseSdiId();

        Long getTrackSdiId();

        String getTitle();

        String getArtistName();

        Long getPackageId();

        String getPackageDescription();

        float getItemPrice();

        String getFormattedItemPrice();

        String getItemCurrencyCode();

        String getReleaseDate();

        String getCoverUrl();

        String getVersion();

        void setTitle(String value);

        void setArtistName(String value);

        void setItemPrice(float value);

        void setFormattedItemPrice(String value);

        void setReleaseDate(String value);

        void setCoverUrl(String value);

        void setVersion(String value);

        boolean isTrack();

        void setPackageId(Long value);

    }

    /**
     * Marker types let code tell by instanceof which pricing kind an entry was built with; they
     * add no members.
     */
    public interface SDIRegularPriceBasketItem extends SDIBasketItem {
        // marker
    }

    public interface SDIRetailPriceBasketItem extends SDIBasketItem {
        // marker
    }

    /**
     * Passes true as regularPrice to every BasketItemImpl constructor that takes one; the
     * playable-item constructor takes no pricing flag.
     */
    private static class RegularPriceBasketItemImpl extends BasketItemImpl implements SDIRegularPriceBasketItem {

        private static final long serialVersionUID = 8129153361765955894L;

        private RegularPriceBasketItemImpl(SDIPurchasableRelease release, SDIPurchasableTrack track, Long releasePackageId) {
            super(true, release, track, releasePackageId);
        }

        private RegularPriceBasketItemImpl(SDIPurchasableRelease release, Long releasePackageId) {
            super(true, release, releasePackageId);
        }

        private RegularPriceBasketItemImpl(SDIWishlistProduct product, Long packageId) {
            super(true, product, packageId);
        }

        private RegularPriceBasketItemImpl(SDIPlayableItem playableItem) {
            super(playableItem);
        }

        private RegularPriceBasketItemImpl(SDIShopRelease release) {
            super(true, release);
        }

        private RegularPriceBasketItemImpl(SDIChartTrack chartTrack, Long releasePackageId) {
            super(true, chartTrack, releasePackageId);
        }

        private RegularPriceBasketItemImpl(SDIReleaseRecommendedItem releaseRecommendedItem) {
            super(true, releaseRecommendedItem);
        }

        private RegularPriceBasketItemImpl(SDIPurchasableSearchResult searchResult, Long releasePackageId) {
            super(true, searchResult, releasePackageId);
        }

    }

    /**
     * Same constructor set as the regular-price class minus the playable-item one, each passing
     * false as regularPrice.
     */
    private static class RetailPriceBasketItemImpl extends BasketItemImpl implements SDIRetailPriceBasketItem {

        private static final long serialVersionUID = 8129153361765955894L;

        private RetailPriceBasketItemImpl(SDIPurchasableRelease release, SDIPurchasableTrack track, Long packageId) {
            super(false, release, track, packageId);
        }

        private RetailPriceBasketItemImpl(SDIPurchasableRelease release, Long packageId) {
            super(false, release, packageId);
        }

        private RetailPriceBasketItemImpl(SDIWishlistProduct product, Long packageId) {
            super(false, product, packageId);
        }

        private RetailPriceBasketItemImpl(SDIShopRelease release) {
            super(false, release);
        }

        private RetailPriceBasketItemImpl(SDIChartTrack chartTrack, Long packageId) {
            super(false, chartTrack, packageId);
        }

        private RetailPriceBasketItemImpl(SDIReleaseRecommendedItem releaseRecommendedItem) {
            super(false, releaseRecommendedItem);
        }

        private RetailPriceBasketItemImpl(SDIPurchasableSearchResult searchResult, Long packageId) {
            super(false, searchResult, packageId);
        }

    }

    /**
     * Shared storage for both pricing kinds. Release id and track id are final and fixed at
     * construction, which keeps the merge key of a listed entry stable; the other fields change
     * through the setters during merges and server price updates. Fields a constructor does not
     * set keep Java defaults: 0 for the price and null for the rest.
     */
    private static abstract class BasketItemImpl implements SDIBasketItem, Serializable {

        private static final long serialVersionUID = -1578333067477957937L;
        private final long mReleaseSdiId;
        private final Long mTrackSdiId;
        private String mItemName;
        private String mVersion;
        private String mArtistName;
        private String mCoverUrl;
        private float mItemPrice;
        private String mFormattedItemPrice;
        private String mItemCurrencyCode;
        private Long mPackageId;
        private String mPackageDescription;
        private String mReleaseDate;

        /**
         * Track entry inside a release: ids come from both objects; title, version, artist, price
         * and currency come from the track; cover and release date come from the release. The
         * package description is looked up among the release's packages using the given package
         * id.
         */
        private BasketItemImpl(boolean regularPrice, SDIPurchasableRelease release, SDIPurchasableTrack track, Long releasePackageId) {
            mReleaseSdiId = release.getSdiId();
            mTrackSdiId = track.getSdiId();
            mItemName = track.getTitle();
            mVersion = track.getVersion();
            mArtistName = track.getTrackArtist();
            mItemPrice = SDIPurchasableItem.Helper.getDisplayPrice(track, regularPrice);
            mFormattedItemPrice = SDIPurchasableItem.Helper.getFormattedDisplayPrice(track, regularPrice);
            mItemCurrencyCode = track.getCurrencyCode();
            mCoverUrl = release.getImageUrl();
            mReleaseDate = release.getReleaseDate();
            mPackageId = releasePackageId;
            mPackageDescription = SDIPackage.Util.getLongDescription(SDIPackage.Util.getPackage(mPackageId, release.getPackages()), "");
        }

        /**
         * Release-level entry: the track id is null and every field, including the package lookup,
         * comes from the release.
         */
        private BasketItemImpl(boolean regularPrice, SDIPurchasableRelease release, Long releasePackageId) {
            mReleaseSdiId = release.getSdiId();
            mTrackSdiId = null;
            mItemName = release.getTitle();
            mVersion = release.getVersion();
            mArtistName = release.getArtistName();
            mItemPrice = SDIPurchasableItem.Helper.getDisplayPrice(release, regularPrice);
            mFormattedItemPrice = SDIPurchasableItem.Helper.getFormattedDisplayPrice(release, regularPrice);
            mItemCurrencyCode = release.getCurrencyCode();
            mCoverUrl = release.getImageUrl();
            mReleaseDate = release.getReleaseDate();
            mPackageId = releasePackageId;
            mPackageDescription = SDIPackage.Util.getLongDescription(SDIPackage.Util.getPackage(mPackageId, release.getPackages()), "");
        }

        /**
         * A wishlist product marks a release with track id -1; then the release title and version
         * are used and -1 itself is stored as the track id. Example: track id -1 gives a release
         * title and isTrack false, while track id 55 gives the track title and isTrack true.
         */
        private BasketItemImpl(boolean regularPrice, SDIWishlistProduct product, Long packageId) {
            boolean isTrack = product.getTrackSdiId() != -1L;
            String itemName = isTrack ? product.getTrackTitle() : product.getReleaseTitle();
            String itemVersion = isTrack ? product.getTrackVersion() : product.getReleaseVersion();

            mReleaseSdiId = product.getReleaseSdiId();
            mTrackSdiId = product.getTrackSdiId();
            mItemName = itemName;
            mVersion = itemVersion;
            mArtistName = product.getArtistName();
            mItemPrice = SDIPurchasableItem.Helper.getDisplayPrice(product, regularPrice);
            mFormattedItemPrice = SDIPurchasableItem.Helper.getFormattedDisplayPrice(product, regularPrice);
            mItemCurrencyCode = product.getCurrencyCode();
            mCoverUrl = product.getImageUrl();
            mReleaseDate = product.getReleaseDate();
            mPackageId = packageId;
            mPackageDescription = SDIPackage.Util.getLongDescription(SDIPackage.Util.getPackage(mPackageId, product.getPackages()), "");
        }

        /**
         * Sets only ids, names and cover; price, formatted price, currency, package id, package
         * description and release date stay at their defaults.
         */
        private BasketItemImpl(SDIPlayableItem playableItem) {
            mReleaseSdiId = playableItem.getExternalReleaseId();
            mTrackSdiId = playableItem.getExternalTrackId();
            mItemName = playableItem.getTrackTitle();
            mVersion = playableItem.getTrackVersion();
            mArtistName = playableItem.getArtistNames();
            mCoverUrl = playableItem.getRawCoverUrl();
        }

        /**
         * Release-level entry with a null track id and no package id or description.
         */
        private BasketItemImpl(boolean regularPrice, SDIShopRelease release) {
            mReleaseSdiId = release.getSdiId();
            mTrackSdiId = null;
            mItemName = release.getTitle();
            mVersion = release.getVersion();
            mArtistName = release.getArtistName();
            mItemPrice = SDIPurchasableItem.Helper.getDisplayPrice(release, regularPrice);
            mFormattedItemPrice = SDIPurchasableItem.Helper.getFormattedDisplayPrice(release, regularPrice);
            mItemCurrencyCode = release.getCurrencyCode();
            mCoverUrl = release.getCoverUrl();
            mReleaseDate = release.getReleaseDate();
        }

        /**
         * Chart tracks supply their own release id and cover; no release date is set, so it stays
         * null until a later merge brings a non-empty one.
         */
        private BasketItemImpl(boolean regularPrice, SDIChartTrack chartTrack, Long packageId) {
            mReleaseSdiId = chartTrack.getReleaseSdiId();
            mTrackSdiId = chartTrack.getSdiId();
            mItemName = chartTrack.getTitle();
            mVersion = chartTrack.getTrackVersion();
            mArtistName = chartTrack.getArtistName();
            mItemPrice = SDIPurchasableItem.Helper.getDisplayPrice(chartTrack, regularPrice);
            mFormattedItemPrice = SDIPurchasableItem.Helper.getFormattedDisplayPrice(chartTrack, regularPrice);
            mItemCurrencyCode = chartTrack.getCurrencyCode();
            mCoverUrl = chartTrack.getCoverUrl();
            mPackageId = packageId;
            mPackageDescription = SDIPackage.Util.getLongDescription(SDIPackage.Util.getPackage(mPackageId, chartTrack.getPackages()), "");
        }

        /**
         * Release-level entry: the track id is null, and no package id or description is set.
         */
        private BasketItemImpl(boolean regularPrice, SDIReleaseRecommendedItem releaseRecommendedItem) {
            mReleaseSdiId = releaseRecommendedItem.getSdiId();
            mTrackSdiId = null;
            mItemName = releaseRecommendedItem.getTitle();
            mVersion = releaseRecommendedItem.getVersion();
            mArtistName = releaseRecommendedItem.getArtistName();
            mItemPrice = SDIPurchasableItem.Helper.getDisplayPrice(releaseRecommendedItem, regularPrice);
            mFormattedItemPrice = SDIPurchasableItem.Helper.getFormattedDisplayPrice(releaseRecommendedItem, regularPrice);
            mItemCurrencyCode = releaseRecommendedItem.getCurrencyCode();
            mCoverUrl = releaseRecommendedItem.getImageUrl();
            mReleaseDate = releaseRecommendedItem.getReleaseDate();
        }

        private BasketItemImpl(boolean regularPrice, SDIPurchasableSearchResult searchResult, Long packageId) {
            // Track results take the release id from the raw track's release and use the result's
            // own id as track id; any other result type is stored as a release with a null track
            // id. A TRACK result must be an SDITrackSearchResult, or the cast throws
            // ClassCastException. The subtitle is what gets stored as artist name.
            boolean isTrack = searchResult.getEntityType() == SDISearchResult.SearchResultType.TRACK;
            long releaseId = isTrack ? ((SDITrackSearchResult) searchResult).getRawTrack().getRelease().getId() : searchResult.getSdiId();
            Long trackId = isTrack ? searchResult.getSdiId() : null;
            mReleaseSdiId = releaseId;
            mTrackSdiId = trackId;
            mItemName = searchResult.getTitle();
            mVersion = searchResult.getVersion();
            mArtistName = searchResult.getSubtitle();
            mItemPrice = SDIPurchasableItem.Helper.getDisplayPrice(searchResult, regularPrice);
            mFormattedItemPrice = SDIPurchasableItem.Helper.getFormattedDisplayPrice(searchResult, regularPrice);
            mItemCurrencyCode = searchResult.getCurrencyCode();
            mCoverUrl = searchResult.getImageUrl();
            mReleaseDate = searchResult.getReleaseDate();
            mPackageId = packageId;
            mPackageDescription = SDIPackage.Util.getLongDescription(SDIPackage.Util.getPackage(mPackageId, searchResult.getPackages()), "");
        }

        public long getReleaseSdiId() {
            return mReleaseSdiId;
        }

        public Long getTrackSdiId() {
            return mTrackSdiId;
        }

        public String getTitle() {
            return mItemName;
        }

        public String getArtistName() {
            return mArtistName;
        }

        public Long getPackageId() {
            return mPackageId;
        }

        public String getPackageDescription() {
            return mPackageDescription;
        }

        public float getItemPrice() {
            return mItemPrice;
        }

        public String getFormattedItemPrice() {
            return mFormattedItemPrice;
        }

        public String getItemCurrencyCode() {
            return mItemCurrencyCode;
        }

        public String getReleaseDate() {
            return mReleaseDate;
        }

        public String getCoverUrl() {
            return mCoverUrl;
        }

        public String getVersion() {
            return mVersion;
        }

        public void setTitle(String value) {
            mItemName = value;
        }

        public void setArtistName(String value) {
            mArtistName = value;
        }

        public void setItemPrice(float value) {
            mItemPrice = value;
        }

        public void setFormattedItemPrice(String value) {
            mFormattedItemPrice = value;
        }

        public void setReleaseDate(String value) {
            mReleaseDate = value;
        }

        public void setCoverUrl(String value) {
            mCoverUrl = value;
        }

        public void setVersion(String value) {
            mVersion = value;
        }

        /**
         * Only a positive id counts as a track: null, 0 and the wishlist's -1 all return false.
         */
        public boolean isTrack() {
            return mTrackSdiId != null && mTrackSdiId > 0;
        }

        public void setPackageId(Long value) {
            mPackageId = value;
        }

    }

    /**
     * Each constant lists the server error codes it stands for and the string resource shown for
     * it. Codes can be shared: 2001 appears under two constants and -1 under two, and lookup by
     * code settles such ties by declaration order.
     */
    public enum BasketError {
        CARD_EXPIRED(new int[]{ 3001 }, R.string.invalid_card_details),
        NO_CARDS_SAVED(new int[]{ 3002 }, R.string.no_valid_cards),
        PAYMENT_FAILED(new int[]{ 3003 }, R.string.invalid_card_details),
        INVALID_COUNTRY(new int[]{ 3005 }, R.string.invalid_purchase_shop),
        PAYMENT_PROVIDER_CONNECTION_ERROR(new int[]{ 3100 }, R.string.could_not_create_basket),
        ADD_CREDIT_CARD_DECLINED(new int[]{ 3104 }, R.string.could_not_create_basket),
        /**
         * The only constant that covers two server codes, so either 3103 or 7100 maps here.
         */
        ADD_CREDIT_CARD_FAILED(new int[]{ 3103, 7100 }, R.string.could_not_create_basket),
        BASKET_UNKNOWN(new int[]{ 2001 }, R.string.could_not_create_basket),
        BASKET_ITEM_UNKNOWN(new int[]{ 2001 }, R.string.could_not_add_item_to_basket),
        NETWORK_CONNECTIVITY_ERROR(new int[]{ -1 }, R.string.connectivity_lost_try_again),
        /**
         * Also the fallback of getByServerErrorId; its own -1 code never selects it there, because
         * NETWORK_CONNECTIVITY_ERROR is declared earlier with the same code.
         */
        UNKNOWN(new int[]{ -1 }, R.string.could_not_purchase_basket);

        private final int[] mServerErrorIds;
        private final int mMessageResId;

        private BasketError(int[] serverErrorIds, int messageResId) {
            mServerErrorIds = serverErrorIds;
            mMessageResId = messageResId;
        }

        /**
         * Uses the basket's shop id, falling back to the shop id saved in preferences when the
         * basket has none.
         */
        public String getMessage(Context context, SDIBasket basket) {
            String shopId = basket.getShopId();
            if (shopId == null) {
                shopId = SDIApplication.getApplicationModel().getPreferencesModel().getShopId();
            }
            return getMessage(context, shopId);
        }

        /**
         * Only INVALID_COUNTRY formats its message with an argument: the shop id's position in the
         * shop id array picks the shop name at the same position in the country name array, so
         * both arrays must keep the same order and length. A shop id not in the list, including
         * null, throws IllegalStateException. Every other constant returns its plain string and
         * ignores shopId.
         */
        public String getMessage(Context context, String shopId) {
            if (equals(INVALID_COUNTRY)) {
                List<String> shopIds = Arrays.asList(context.getResources().getStringArray(R.array.country_shop_id_values));
                int index = shopIds.indexOf(shopId);
                if (index != -1) {
                    List<String> shopNames = Arrays.asList(context.getResources().getStringArray(uk.co.braratra.android.library.R.array.country_array));
                    String shopName = shopNames.get(index);
                    return context.getString(mMessageResId, shopName);
                } else {
                    throw new IllegalStateException("invalid shop id: " + shopId);
                }
            } else {
                return context.getString(mMessageResId);
            }
        }

        /**
         * Scans constants in declaration order and returns the first whose code list holds the id.
         * Example: 2001 returns BASKET_UNKNOWN, never BASKET_ITEM_UNKNOWN; -1 returns
         * NETWORK_CONNECTIVITY_ERROR; 9999 matches nothing and returns UNKNOWN.
         */
        public static BasketError getByServerErrorId(int serverErrorId) {
            BasketError[] errors = values();
            for (BasketError error : errors) {
                if (JSAArrayUtil.contains(error.mServerErrorIds, serverErrorId)) {
                    return error;
                }
            }
            return UNKNOWN;
        }
    }

}
