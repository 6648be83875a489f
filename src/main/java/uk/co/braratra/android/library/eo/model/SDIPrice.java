/*
 * Defines the price of a package or item: sale and retail raw values, formatted strings and
 * purchasability. The Util helpers derive a display price by choosing between the sale and retail
 * values, format it as currency for a given code, and test whether a price is free or purchasable.
 * The one-argument variants read the sale preference from the runtime config on each call.
 */
package uk.co.braratra.android.library.eo.model;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.Currency;

import uk.co.braratra.android.library.SDIApplication;

public interface SDIPrice extends Serializable {

    /**
     * @return true if item is on sale, false otherwise.
     */
    public boolean isOnSale();

    public String getFormattedRetailPrice();

    /**
     * @deprecated use {@link SDIPrice.Util#getDisplayPrice(SDIPrice, boolean)} or {@link SDIPrice.Util#getFormattedDisplayPrice(SDIPrice, boolean)} instead.
     */
    @Deprecated
    public Float getRawPrice();

    /**
     * @deprecated use {@link SDIPrice.Util#getDisplayPrice(SDIPrice, boolean)} or {@link SDIPrice.Util#getFormattedDisplayPrice(SDIPrice, boolean)} instead.
     */
    @Deprecated
    public String getFormattedPrice();

    public Float getRawRetailPrice();

    public float getRawDisplayPrice();

    public String getFormattedDisplayPrice();

    public boolean isDisplayPriceFree();

    public boolean isPurchasable();

    public String getCurrencyCode();

    public static final class Util {

        private static final String NOT_AVAILABLE = "N/A";

        /**
         * A price counts as purchasable when either the sale or the retail raw value is present; a
         * null price throws IllegalArgumentException.
         */
        public static boolean isPurchasable(SDIPrice price) {
            if (price == null) {
                throw new IllegalArgumentException("item cannot be null");
            }
            return (price.getRawPrice() != null || price.getRawRetailPrice() != null);
        }

        public static float getDisplayPrice(SDIPrice price) {
            return getDisplayPrice(price, SDIApplication.getRuntimeConfig().isSalePriceConsidered());
        }

        /**
         * Prefers the sale value when considerSale is true and the retail value otherwise, falling
         * back to the other one when the preferred one is null. Example: sale 4.99 and retail 9.99
         * give 4.99 with considerSale and 9.99 without; both null give 0.
         */
        public static float getDisplayPrice(SDIPrice price, boolean considerSale) {
            if (price == null) {
                throw new IllegalArgumentException("item cannot be null");
            }
            final Float salePrice = price.getRawPrice();
            final Float retailPrice = price.getRawRetailPrice();
            if (salePrice == null && retailPrice == null) {
                return 0;
            } else if (considerSale) {
                return (salePrice != null ? salePrice : retailPrice);
            } else {
                return (retailPrice != null ? retailPrice : salePrice);
            }
        }

        public static String getFormattedDisplayPrice(SDIPrice price) {
            return getFormattedDisplayPrice(price, SDIApplication.getRuntimeConfig().isSalePriceConsidered());
        }

        public static String getFormattedDisplayPrice(SDIPrice price, boolean considerSale) {
            if (price == null) {
                throw new IllegalArgumentException("item cannot be null");
            }
            // A price that is not purchasable gives null here rather than a formatted zero.
            if (!isPurchasable(price)) {
                return null;
            }
            return SDIPrice.Util.getFormattedPrice(price.getCurrencyCode(), getDisplayPrice(price, considerSale));
        }

        public static String getFormattedPrice(String currencyCode, Float price) {
            if (price == null) {
                return null;
            }
            try {
                // Uses the default locale's currency pattern with the given currency. An unknown
                // currency code makes Currency.getInstance throw IllegalArgumentException, and the
                // catch then returns the code and the number joined by a space.
                final NumberFormat format = NumberFormat.getCurrencyInstance();
                format.setCurrency(Currency.getInstance(currencyCode));
                return format.format(price);
            } catch (IllegalArgumentException ex) {
                return currencyCode + " " + price;
            }
        }

        public static boolean isDisplayPriceFree(SDIPrice price) {
            // Compares exactly with zero, so a price with neither a sale nor a retail value counts
            // as free.
            return getDisplayPrice(price) == 0.0f;
        }

        public static boolean isDisplayPriceFree(SDIPrice price, boolean considerSale) {
            return getDisplayPrice(price, considerSale) == 0.0f;
        }
    }
}
