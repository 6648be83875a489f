/*
 * Holds a shop listing entry: a chart position string, an integer type code taken from the
 * constants below, and pricing stored in a legacy price helper that is created only when first
 * needed. Each price setter creates that helper on first use and passes its value to it. The final
 * price getters hand this object to the shared purchasable helper, which reads the stored data
 * back through the object's interface methods such as getPackages. Until a price setter has run,
 * no helper exists and getPackages returns an empty list.
 */
package uk.co.braratra.android.library.eo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.util.JSAObjectUtil;

import uk.co.braratra.android.library.eo.model.SDIPackage;
import uk.co.braratra.android.library.eo.model.util.SDILegacyPriceHelper;
import uk.co.braratra.android.library.ui.helper.SDIPurchasableItem;
import uk.co.braratra.android.library.ui.helper.SDIPurchasableItemGetter;

/**
 * Generic class for a shop item
 * 
 */
public class SDIShopItem
        extends SDIItem
        implements SDIPurchasableItemGetter, SDIPurchasableItem.Setter, Serializable {

    /**
     * Null until the first call to setCurrencyCode, setPrice or setRetailPrice; it is protected,
     * so subclasses see the same instance these setters fill.
     */
    protected SDILegacyPriceHelper mLegacyPriceHelper;

    private static final long serialVersionUID = -1096214960155889915L;

    String chartNumber;
    int type;

    /**
     * Type codes stored in type; codes 4 to 12 are editorial categories, but
     * getShopItemTypeForEditorialKey returns only six of them.
     */
    public static final int SDI_ITEM_TYPE_CHART_RELEASE = 0;
    public static final int SDI_ITEM_TYPE_CHART_TRACK = 1;
    public static final int SDI_ITEM_TYPE_CHART_ARTIST = 2;
    public static final int SDIITEM_TYPE_NEW_RELEASE = 3;
    public static final int SDI_ITEM_TYPE_EDITORIAL_FEATURED_RELEASE = 4;
    public static final int SDI_ITEM_TYPE_EDITORIAL_NEW_RELEASE = 5;
    public static final int SDI_ITEM_TYPE_EDITORIAL_PROMO_RELEASE = 6;
    public static final int SDI_ITEM_TYPE_EDITORIAL_PREORDER_RELEASE = 7;
    public static final int SDI_ITEM_TYPE_EDITORIAL_STAFF_RELEASE = 8;
    public static final int SDI_ITEM_TYPE_EDITORIAL_POPULAR_RELEASE = 9;
    public static final int SDI_ITEM_TYPE_EDITORIAL_CLASSIC_RELEASE = 10;
    public static final int SDI_ITEM_TYPE_EDITORIAL_NEW_TRACK = 11;
    public static final int SDI_ITEM_TYPE_EDITORIAL_NEW_HD = 12;

    // GETTERS /////////////////////////////////////////////////////////////////////////////////////////////////////////

    public String getChartNumber() {

        return chartNumber;

    }

    public void setChartNumber(String chartNumber) {
        this.chartNumber = chartNumber;
    }

    public int getType() {

        return type;

    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Maps an editorial section key to a type code by exact string match, so "new-hd" gives 12 and
     * "new-tracks" gives 11. Any key not listed here, such as "staff", falls back to 4, the
     * featured release code, so a caller cannot tell an unknown key from
     * "featured-products-last-week".
     */
    public static int getShopItemTypeForEditorialKey(String pKey) {

        if (JSAObjectUtil.equals(pKey, "featured-products-last-week")) {

            return SDI_ITEM_TYPE_EDITORIAL_FEATURED_RELEASE;

        } else if (JSAObjectUtil.equals(pKey, "new-albums")) {

            return SDI_ITEM_TYPE_EDITORIAL_NEW_RELEASE;

        } else if (JSAObjectUtil.equals(pKey, "new-tracks")) {

            return SDI_ITEM_TYPE_EDITORIAL_NEW_TRACK;

        } else if (JSAObjectUtil.equals(pKey, "promo_selection")) {

            return SDI_ITEM_TYPE_EDITORIAL_PROMO_RELEASE;

        } else if (JSAObjectUtil.equals(pKey, "new-preorders")) {

            return SDI_ITEM_TYPE_EDITORIAL_PREORDER_RELEASE;

        } else if (JSAObjectUtil.equals(pKey, "new-hd")) {

            return SDI_ITEM_TYPE_EDITORIAL_NEW_HD;

        } else {
            // fallback for unknown keys
            return SDI_ITEM_TYPE_EDITORIAL_FEATURED_RELEASE;

        }
    }


    // SDIPurchasableItemGetter METHODS ////////////////////////////////////////////////////////////////////////////////

    @Override
    public final String getCurrencyCode() {

        // The price getters are final, so subclasses cannot change how price data is read; each
        // one passes this object to the shared helper.
        return SDIPurchasableItem.Helper.getCurrencyCode(this);

    }

    @Override
    public final Float getPrice() {

        return SDIPurchasableItem.Helper.getPrice(this);

    }

    @Override
    public final Float getRetailPrice() {

        return SDIPurchasableItem.Helper.getRetailPrice(this);

    }

    @Override
    public final String getFormattedPrice() {

        return SDIPurchasableItem.Helper.getFormattedPrice(this);

    }

    @Override
    public final String getFormattedRetailPrice() {

        return SDIPurchasableItem.Helper.getFormattedRetailPrice(this);

    }

    @Override
    public final boolean getOnSale() {

        return SDIPurchasableItem.Helper.getOnSale(this);

    }


    // SDIPurchasable METHODS //////////////////////////////////////////////////////////////////////////////////////////


    @Override
    public List<? extends SDIPackage> getPackages() {

        // When no helper exists, a new empty list is built on each call, so any change a caller
        // makes to that list is not kept.
        return ((mLegacyPriceHelper != null) ? mLegacyPriceHelper.getPackage() : new ArrayList<SDIPackage>());

    }

    @Override
    public final void setCurrencyCode(String pCurrencyCode) {

        // All three setters share this lazy creation: whichever runs first creates the helper and
        // the others reuse it, so currency, price and retail price end up on one instance.
        if (mLegacyPriceHelper == null) {

            mLegacyPriceHelper = new SDILegacyPriceHelper();
        }

        mLegacyPriceHelper.setCurrencyCode(pCurrencyCode);

    }

    @Override
    public final void setPrice(Float pPrice) {

        if (mLegacyPriceHelper == null) {

            mLegacyPriceHelper = new SDILegacyPriceHelper();
        }

        mLegacyPriceHelper.setPrice(pPrice);

    }


    @Override
    public final void setRetailPrice(Float pRetailPrice) {

        if (mLegacyPriceHelper == null) {

            mLegacyPriceHelper = new SDILegacyPriceHelper();
        }

        mLegacyPriceHelper.setRetailPrice(pRetailPrice);
    }

}
