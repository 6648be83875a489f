/*
 * Presents prices given through separate setters as a one-element package list. The constructor
 * builds a single price holder, wraps it in a package that has no type, formats, description, id
 * or quality, and puts that package in a list of capacity one. The setters write straight into the
 * shared price holder's fields. So the package returned by getPackage reflects every setter call,
 * whether it was made before or after the list was fetched. Price queries on the package delegate
 * to SDIPrice.Util, except isOnSale, which compares the two stored prices directly.
 */
package uk.co.braratra.android.library.eo.model.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import uk.co.braratra.android.library.eo.SDIFormat;
import uk.co.braratra.android.library.eo.model.SDIPackage;
import uk.co.braratra.android.library.eo.model.SDIPrice;

/**
 * Helper for dealing with legacy pricing setters, exposing them as a single package with a price.
 */
public class SDILegacyPriceHelper implements Serializable {
    private static final long serialVersionUID = -6763872595359344573L;

    /**
     * Helper class for {@link SDIPackage} implementation with an unknown {@link uk.co.braratra.android.library.eo.model.SDIPackage.Type}.
     */
    private static class SDILegacyPackage implements SDIPackage, Serializable {
        private static final long serialVersionUID = -278355413427847157L;

        /**
         * This is the same object the enclosing helper writes to through its setters, so this
         * package always reports the latest values.
         */
        private SDIPrice mPrice;

        public SDILegacyPackage(SDIPrice price) {
            mPrice = price;
        }

        @Override
        public Type getType() {
            // legacy price has no package information; cannot determine type
            return Type.UNKNOWN;
        }

        @Override
        public SDIPrice getPrice() {
            return mPrice;
        }

        /**
         * A new empty list is built on each call, so callers never share or modify a common
         * instance.
         */
        @Override
        public List<SDIFormat> getFormats() {
            // legacy price has no format information
            return new ArrayList<SDIFormat>(0);
        }

        @Override
        public String getDescription() {
            // legacy price has no description
            return "";
        }

        @Override
        public long getSdiId() {
            // legacy price has no ID
            return 0;
        }

        @Override
        public boolean isHighQuality() {
            // legacy price has no quality information; default to false
            return false;
        }
    }

    private static class SDILegacyPrice implements SDIPrice, Serializable {
        private static final long serialVersionUID = -8381702328783749771L;

        /**
         * All three fields stay null until the matching helper setter is called; the nested class
         * has no setters of its own.
         */
        private Float mRawPrice;
        private Float mRawRetailPrice;
        private String mCurrencyCode;

        @Override
        public boolean isPurchasable() {
            return SDIPrice.Util.isPurchasable(this);
        }

        @Override
        public boolean isOnSale() {
            // Example: price 0.99 with retail 1.29 gives true, and both at 0.99 gives false. A
            // null price gives false. Price 0.99 with a null retail price gives true, because
            // Float.equals(null) is false.
            return (mRawPrice != null) && !(mRawPrice.equals(mRawRetailPrice));
        }

        @Override
        public String getCurrencyCode() {
            return mCurrencyCode;
        }

        @Override
        public Float getRawPrice() {
            return mRawPrice;
        }

        @Override
        public String getFormattedPrice() {
            return SDIPrice.Util.getFormattedPrice(getCurrencyCode(), getRawPrice());
        }

        @Override
        public float getRawDisplayPrice() {
            return SDIPrice.Util.getDisplayPrice(this);
        }

        @Override
        public String getFormattedDisplayPrice() {
            return SDIPrice.Util.getFormattedDisplayPrice(this);
        }

        @Override
        public boolean isDisplayPriceFree() {
            return SDIPrice.Util.isDisplayPriceFree(this);
        }

        @Override
        public Float getRawRetailPrice() {
            return mRawRetailPrice;
        }

        @Override
        public String getFormattedRetailPrice() {
            return SDIPrice.Util.getFormattedPrice(getCurrencyCode(), getRawRetailPrice());
        }
    }

    private SDILegacyPrice mPrice;
    /**
     * Holds exactly one package, which wraps mPrice; getPackage hands out this list itself, not a
     * copy.
     */
    private ArrayList<SDIPackage> mPackage;

    public SDILegacyPriceHelper() {
        mPrice = new SDILegacyPrice();
        SDIPackage sdilp = new SDILegacyPackage(mPrice);
        mPackage = new ArrayList<SDIPackage>(1);
        mPackage.add(sdilp);
    }

    public List<SDIPackage> getPackage() {
        return mPackage;
    }

    public void setPrice(Float price) {
        mPrice.mRawPrice = price;
    }

    public void setRetailPrice(Float retailPrice) {
        mPrice.mRawRetailPrice = retailPrice;
    }

    public void setCurrencyCode(String currencyCode) {
        mPrice.mCurrencyCode = currencyCode;
    }
}
