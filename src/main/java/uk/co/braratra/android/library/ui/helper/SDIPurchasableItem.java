package uk.co.braratra.android.library.ui.helper;

import java.util.List;

import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSAFloatUtil;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.model.SDIPackage;
import uk.co.braratra.android.library.eo.model.SDIPackaged;
import uk.co.braratra.android.library.eo.model.SDIPrice;
import uk.co.braratra.android.library.oauth.SDIXMLHelper;
import uk.co.braratra.android.library.util.SDIPackageUtil;

/**
 * Combines the read-only price getters with package access, so the static Helper below can derive
 * purchasability and display prices from the packages alone.
 */
public interface SDIPurchasableItem extends SDIPurchasableItemGetter, SDIPackaged {

    /**
     * gets whether this item is available for purchase.
     *
     * @return whether the item is purchasable
     */
    public boolean isPurchasable();

    /**
     * gets the price to display for this item.
     * This is not necessarily always the raw price - it depends on whether sale
     * prices are considered.
     *
     * @return the price to display for the item
     */
    public float getDisplayPrice();

    /**
     * gets the formatted price to display for this item.
     * This is not necessarily always the raw price - it depends on whether sale
     * prices are considered.
     *
     * @return the formatted price to display for the item
     */
    public String getFormattedDisplayPrice();

    /**
     * gets whether the display price of this item is free.
     *
     * @return whether the <b>display</b> price is free
     */
    public boolean isDisplayPriceFree();

    /**
     * gets whether this item is considered to have been released.
     *
     * @return whether this item is released
     */
    boolean isReleased();

    /**
     * Stateless price logic shared by all purchasable items. Unavailable values come back as 0.0f
     * for floats, NOT_AVAILABLE for formatted strings and null for currency codes, never as
     * exceptions, except where a null item is rejected.
     */
    public static final class Helper {

        /**
         * Returned for formatted prices that cannot be shown. It is also compared against the
         * item's formatted retail price to detect a missing retail price, so both uses must keep
         * the same text.
         */
        private static final String NOT_AVAILABLE = "N/A";

        /**
         * determines whether or not the item is purchasable, i.e. whether one or more
         * of its packages is purchasable.
         *
         * @param item the item to check
         * @return whether the item is purchasable
         */
        public static boolean isPurchasable(final SDIPackaged item) {

            // Null items fail fast here, so the null checks in the price getters below rely on
            // this throw rather than on their own.
            if (item == null) throw new IllegalArgumentException("item cannot be null");

            final List<? extends SDIPackage> packages = item.getPackages();
            // An item with no packages is never purchasable, and so every derived price below
            // falls back to its unavailable value.
            if (packages.size() == 0) return false;

            for (int i = 0; i < packages.size(); i++) {
                // One purchasable package is enough; the loop stops at the first match.
                if (SDIPackageUtil.isPurchasable(packages.get(i))) return true;
            }

            return false;

        }

        /**
         * gets whether the item is free (i.e. has a zero price).
         *
         * @param item the item to check
         * @return whether the item is free
         */
        private static boolean isPriceFree(final SDIPurchasableItemGetter item) {

            if (item == null) throw new IllegalArgumentException("item cannot be null");
            // An unpurchasable item with a zero price must not be shown as free, so purchasability
            // is checked before the price.
            if (!isPurchasable(item)) return false; // not purchasable, so not considered free

            // A null raw price counts as not free. Only an exact 0.0f matches; a tiny non-zero
            // float does not.
            return ((item.getPrice() != null) && (item.getPrice().floatValue() == 0.0f));

        }

        /**
         * gets whether the item's retail price is free (i.e. has a zero retail price).
         * Falls back on the price if no retail price is available.
         *
         * @param item the item to check
         * @return whether the item's retail price is free
         */
        private static boolean isRetailPriceFree(final SDIPurchasableItemGetter item) {

            if (item == null) throw new IllegalArgumentException("item cannot be null");
            if (!isPurchasable(item)) return false; // not purchasable, so not considered free

            // A null or NOT_AVAILABLE formatted retail price means no retail price exists, so the
            // answer falls back to the sale price. The same fallback order is used by
            // getDisplayPrice.
            if (item.getFormattedRetailPrice() == null) return isPriceFree(item);
            if (item.getFormattedRetailPrice().equals(NOT_AVAILABLE)) return isPriceFree(item);

            return ((item.getRetailPrice() != null) && (item.getRetailPrice().floatValue() == 0.0f));

        }

        /**
         * gets whether the <b>display</b> price is free (i.e. has a zero display price).
         * Either the retail price or the sale price is considered, depending on
         * application-level configuration.
         *
         * @param item the item to check.
         * @return whether the display price is free
         */
        public static boolean isDisplayPriceFree(final SDIPurchasableItemGetter item) {
            // Reads the application runtime configuration on every call, so a change in
            // configuration takes effect on the next call.
            return isDisplayPriceFree(item, SDIApplication.getRuntimeConfig().isSalePriceConsidered());
        }

        /**
         * gets whether the <b>display</b> price is free (i.e. has a zero display price).
         * Either the retail price or the sale price is considered.
         *
         * @param item               the item to check.
         * @param salePriceConsidered whether retail or sale price is considered.
         * @return whether the display price is free
         */
        public static boolean isDisplayPriceFree(final SDIPurchasableItemGetter item, final boolean salePriceConsidered) {

            if (item == null) throw new IllegalArgumentException("item cannot be null");

            // Retail mode goes through isRetailPriceFree, which itself falls back to the sale
            // price when no retail price exists.
            if (!salePriceConsidered) return isRetailPriceFree(item);
            else return isPriceFree(item);

        }

        /**
         * gets the price to display for the item, which considers whether sale or retail prices
         * are considered on an application-level configuration basis.
         *
         * @param item the item to return the display price for.
         * @return the display price
         */
        public static float getDisplayPrice(final SDIPurchasableItemGetter item) {
            return getDisplayPrice(item, SDIApplication.getRuntimeConfig().isSalePriceConsidered());
        }

        /**
         * gets the price to display for the item: the sale price if sale prices are considered,
         * otherwise the retail price, falling back on the sale price if no retail price is available.
         *
         * @param item the item to return the display price for.
         * @param salePriceConsidered whether retail or sale price is considered.
         * @return the display price
         */
        public static float getDisplayPrice(final SDIPurchasableItemGetter item, final boolean salePriceConsidered) {
            if (item == null) throw new IllegalArgumentException("item cannot be null");
            // Returns 0.0f for unpurchasable items. Callers must check isPurchasable, because this
            // value alone looks the same as a free item.
            if (!isPurchasable(item)) return 0.0f; // in fact not even purchasable so price doesn't exist.
            // Auto-unboxes a Float, so a null price or retail price on a purchasable item throws
            // NullPointerException. Example: in retail mode, a formatted retail price of "N/A"
            // with a price of 0.99 returns 0.99.
            return (salePriceConsidered) ? item.getPrice() : (item.getFormattedRetailPrice() == null) ? item.getPrice() : (item.getFormattedRetailPrice().equals("N/A")) ? item.getPrice() : item.getRetailPrice();
        }

        /**
         * gets the formatted price to display for the item, which considers whether sale or retail prices
         * are considered on an application-level configuration basis. The price is taken from the
         * lowest display-priced package of the item.
         *
         * @param item the item to return the display price for.
         * @return the formatted display price
         */
        public static String getFormattedDisplayPrice(final SDIPackaged item) {
            return getFormattedDisplayPrice(item, SDIApplication.getRuntimeConfig().isSalePriceConsidered());
        }

        /**
         * gets the formatted price to display for the item. The price is taken from the
         * lowest display-priced package of the item.
         *
         * @param item the item to return the display price for.
         * @param salePriceConsidered whether retail or sale price is considered.
         * @return the formatted display price
         */
        public static String getFormattedDisplayPrice(final SDIPackaged item, final boolean salePriceConsidered) {
            if (item == null) throw new IllegalArgumentException("item cannot be null");
            // A purchasable item has at least one package, so the empty check on the next line is
            // defensive.
            if (!isPurchasable(item)) return NOT_AVAILABLE; // in fact not even purchasable so price doesn't exist.
            if (JSAArrayUtil.isEmpty(item.getPackages()) == true) return NOT_AVAILABLE;
            final SDIPackage lowestPricedSDIPackage = SDIPackage.Util.getLowestDisplayPricedPackage(item);
            // Reaching this line with no package would mean the lowest-price lookup found nothing
            // despite a purchasable package, so it is treated as a broken state, not as "N/A".
            if (lowestPricedSDIPackage == null) throw new NullPointerException("packages cannot be empty");
            return getFormattedDisplayPrice(lowestPricedSDIPackage, salePriceConsidered);
        }

        /**
         * {@link SDIPackage}-specific variant of getFormattedDisplayPrice(final SDIPackaged item, final boolean salePriceConsidered),
         * which uses the formatted display price if a sale price is being considered,
         * or the formatted retail price if retail price is being considered.
         *
         * @param sdip                the {@link SDIPackage} to return the formatted price of.
         * @param salePriceConsidered whether retail or sale price is considered.
         * @return the formatted price
         */
        public static String getFormattedDisplayPrice(final SDIPackage sdip, final boolean salePriceConsidered) {
            if (sdip == null) throw new NullPointerException("package cannot be empty");
            // Sale mode reads the package's formatted display price and retail mode its formatted
            // retail price. getPrice() on the package is assumed non-null.
            final String formattedDisplayPrice = (salePriceConsidered) ? sdip.getPrice().getFormattedDisplayPrice() : sdip.getPrice().getFormattedRetailPrice();
            return (formattedDisplayPrice == null) ? NOT_AVAILABLE : formattedDisplayPrice;
        }

        /**
         * gets the unformatted price of the lowest display-priced package of the item,
         * falling back on its retail price.
         *
         * @param item the item to return the price of.
         * @return the unformatted price
         */
        public static float getPrice(final SDIPackaged item) {
            // Unlike the display-price methods, this one does not reject a null item itself; a
            // null item still fails inside isPurchasable.
            if (!isPurchasable(item)) return 0.0f;
            final SDIPackage lowestPricedPackage = SDIPackage.Util.getLowestDisplayPricedPackage(item);
            if (lowestPricedPackage == null) return 0.0f; // i.e. there is no package price

            Float price = lowestPricedPackage.getPrice().getRawPrice();
            // Falls back to the raw retail price when no raw sale price exists, so a package with
            // only a retail price still yields a number.
            if (price == null) price = lowestPricedPackage.getPrice().getRawRetailPrice();
            if (price == null) return 0.0f; // i.e. there is no price
            return price.floatValue();
        }

        /**
         * gets the formatted price of the lowest display-priced package of the item.
         *
         * @param item the item to return the price of.
         * @return the formatted price
         */
        public static String getFormattedPrice(final SDIPackaged item) {
            if (!isPurchasable(item)) return NOT_AVAILABLE;
            final SDIPackage lowestPricedPackage = SDIPackage.Util.getLowestDisplayPricedPackage(item);
            if (lowestPricedPackage == null) return NOT_AVAILABLE; // i.e. there is no package price

            final String price = lowestPricedPackage.getPrice().getFormattedPrice();
            if (price == null) return NOT_AVAILABLE; // i.e. there is no price
            return price;
        }

        /**
         * gets the unformatted retail price of the lowest display-priced package of the item.
         *
         * @param item the item to return the retail price of.
         * @return the unformatted retail price
         */
        public static float getRetailPrice(final SDIPackaged item) {
            if (!isPurchasable(item)) return 0.0f;
            final SDIPackage lowestPricedPackage = SDIPackage.Util.getLowestDisplayPricedPackage(item);
            if (lowestPricedPackage == null) return 0.0f; // i.e. there is no package price

            final Float price = lowestPricedPackage.getPrice().getRawRetailPrice();
            if (price == null) return 0.0f; // i.e. there is no price
            return price.floatValue();

        }

        /**
         * gets the formatted retail price of the lowest display-priced package of the item.
         *
         * @param item the item to return the retail price of.
         * @return the formatted retail price
         */
        public static String getFormattedRetailPrice(final SDIPackaged item) {
            if (!isPurchasable(item)) return NOT_AVAILABLE;
            final SDIPackage lowestPricedPackage = SDIPackage.Util.getLowestDisplayPricedPackage(item);
            if (lowestPricedPackage == null) return NOT_AVAILABLE; // i.e. there is no package price

            final String price = lowestPricedPackage.getPrice().getFormattedRetailPrice();
            if (price == null) return NOT_AVAILABLE; // i.e. there is no price
            return price;

        }

        /**
         * gets the currency code of the lowest display-priced package of the item.
         *
         * @param item the item to return the currency code of.
         * @return the currency code, or null
         */
        public static String getCurrencyCode(final SDIPackaged item) {

            if (!isPurchasable(item)) return null;
            final SDIPackage lowestPricedPackage = SDIPackage.Util.getLowestDisplayPricedPackage(item);
            if (lowestPricedPackage == null) return null; // i.e. there is no package currency
            return lowestPricedPackage.getPrice().getCurrencyCode();

        }

        /**
         * gets whether the item is on sale, based on whether or not
         * the lowest display-priced package is on sale.
         *
         * @param item the item to return the on-sale state of.
         * @return whether the item is on sale
         */
        public static boolean getOnSale(final SDIPackaged item) {

            // The configuration is checked first, so in retail mode no item is ever reported on
            // sale, whatever its packages say.
            if (!SDIApplication.getRuntimeConfig().isSalePriceConsidered()) return false; // on sale only applies when sale prices are considered
            if (!isPurchasable(item)) return false;
            final SDIPackage lowestPricedPackage = SDIPackage.Util.getLowestDisplayPricedPackage(item);
            if (lowestPricedPackage == null) return false; // i.e. there is no package sale state
            return lowestPricedPackage.getPrice().isOnSale();

        }

        /**
         * transfers data from a {@link SDIPurchasableItem} to a {@link SDIPurchasableItem.Setter}.
         *
         * @param from the {@link SDIPurchasableItem} to transfer data from.
         * @param to the {@link SDIPurchasableItem.Setter} to transfer data to.
         */
        public static void transfer(final SDIPurchasableItem from, final Setter to) {

            if (from == null) throw new IllegalArgumentException("from item cannot be null");
            if (to == null) throw new IllegalArgumentException("to item cannot be null");

            // Copies by reference, including nulls; the setter receives whatever the getters
            // return.
            to.setPrice(from.getPrice());
            to.setRetailPrice(from.getRetailPrice());
            to.setCurrencyCode(from.getCurrencyCode());

        }

        /**
         * transfers data from a {@link SDIPurchasableItemGetter} to a {@link SDIPurchasableItem.Setter}.
         *
         * @param from the {@link SDIPurchasableItemGetter} to transfer data from.
         * @param to the {@link SDIPurchasableItem.Setter} to transfer data to.
         */
        public static void transfer(final SDIPurchasableItemGetter from, final Setter to) {

            if (from == null) throw new IllegalArgumentException("from item cannot be null");
            if (to == null) throw new IllegalArgumentException("to item cannot be null");

            to.setPrice(from.getPrice());
            to.setRetailPrice(from.getRetailPrice());
            to.setCurrencyCode(from.getCurrencyCode());

        }

        /**
         * method which unmarshalls a price from an XML Node (reading its \<value\>, \<rrp\>
         * and \<currency\> children) to a {@link SDIPurchasableItem.Setter}.
         */
        @Deprecated
        public static void unmarshallPrice(final Node element, final Setter setter) {

            // A null element is not checked here and throws on getChildNodes.
            if (setter == null) throw new IllegalArgumentException();

            final NodeList priceChildNodes = element.getChildNodes();

            for (int priceChild = 0; priceChild < priceChildNodes.getLength(); priceChild++) {

                final Node priceChildNode = priceChildNodes.item(priceChild);

                // Text and comment children are skipped; only element children are matched by
                // name.
                if (priceChildNode.getNodeType() == Node.ELEMENT_NODE) {

                    if (priceChildNode.getNodeName().equals("value")) {
                        // An unparsable or missing value becomes 0.0f rather than null, which the
                        // free checks would then read as a free price.
                        setter.setPrice(JSAFloatUtil.toValidFloatOrDefault(SDIXMLHelper.getTagValue((Element) priceChildNode, priceChildNode.getNodeName()), 0.0f));
                    } else if (priceChildNode.getNodeName().equals("rrp")) {
                        setter.setRetailPrice(JSAFloatUtil.toValidFloatOrDefault(SDIXMLHelper.getTagValue((Element) priceChildNode, priceChildNode.getNodeName()), 0.0f));
                    } else if (priceChildNode.getNodeName().equals("currency")) {
                        // A currency element without a code attribute throws NullPointerException.
                        setter.setCurrencyCode(priceChildNode.getAttributes().getNamedItem("code").getNodeValue());
                    }
                }
            }
        }

        /**
         * method which unmarshalls a price from the lowest display-priced package in a list of SDIPackages.
         *
         * @param packages the packages which contain the item's price details.
         * @param setter   the {@link SDIPurchasableItem.Setter} to set the price and currency details on
         */
        public static void unmarshallPrice(final List<? extends SDIPackage> packages, final Setter setter) {

            if (setter == null) throw new IllegalArgumentException();

            final SDIPackage lowestDisplayPricedPackage = SDIPackage.Util.getLowestDisplayPricedPackage(packages);

            // With no package found, the setter is left untouched, keeping any earlier values.
            if (lowestDisplayPricedPackage == null) return;

            final SDIPrice lowestDisplayPrice = lowestDisplayPricedPackage.getPrice();

            setter.setCurrencyCode(lowestDisplayPrice.getCurrencyCode());
            setter.setPrice(lowestDisplayPrice.getRawPrice());
            setter.setRetailPrice(lowestDisplayPrice.getRawRetailPrice());

        }

    }

    /**
     * An interface which details the methods that a setter must implement for the helper methods
     * to use internally.
     *
     * @see SDIPurchasableItem.Helper
     */
    static interface Setter {

        public void setPrice(Float price);

        public void setRetailPrice(Float retailPrice);

        public void setCurrencyCode(String code);

    }

}
