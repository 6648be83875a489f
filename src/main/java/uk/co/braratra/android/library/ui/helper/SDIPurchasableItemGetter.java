package uk.co.braratra.android.library.ui.helper;

import uk.co.braratra.android.library.eo.model.SDIPackaged;

/**
 * an interface which is read-only access to a purchasable item.
 *
 * @see SDIPurchasableItem
 * @see SDIPurchasableItem.Setter
 */
public interface SDIPurchasableItemGetter extends SDIPackaged {

    /*
     * getter methods
     */

    /**
     * get the formatted sale price of the item, for display to the user.
     * For price comparisons, use the raw price from {@link #getPrice()}.
     *
     * @return a formatted price, which is viable for displaying to the user.
     *
     * @see #getPrice()
     */
    public String getFormattedPrice();

    /**
     * get the formatted retail (i.e. non-sale) price of the item, for display to the user.
     * For price comparisons, use the raw price from {@link #getRetailPrice()}.
     *
     * @return a formatted price, which is viable for displaying to the user.
     *
     * @see #getRetailPrice()
     */
    public String getFormattedRetailPrice();

    /**
     * gets the currency code associated with the price of the item.
     *
     * @return the currency code of the price which is displayed on the item, or null.
     */
    public String getCurrencyCode();

    /**
     * gets whether the item is on sale.
     *
     * @return whether the item is on sale
     */
    public boolean getOnSale();

    /**
     * gets the raw (unformatted) sale price of the item, which is suitable
     * for comparison with other raw prices.
     *
     * @return the raw price
     *
     * @see #getFormattedPrice()
     */
    public Float getPrice();

    /**
     * gets the raw (unformatted) retail price of the item, which is suitable
     * for comparison with other raw prices.
     *
     * @return the raw retail price
     *
     * @see #getFormattedRetailPrice()
     */
    public Float getRetailPrice();


}
