/*
 * Turns a completed basket into an analytics purchase transaction plus one purchase item per
 * basket entry, and passes both to the application's analytics tracker.
 */
package uk.co.braratra.android.library.util;

import java.util.ArrayList;
import java.util.List;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDIBasket;
import uk.co.braratra.android.library.eo.SDIBasket.SDIBasketItem;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil.PurchaseItem;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil.PurchaseItemCategory;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil.PurchaseTransaction;

public class SDIUiAnalyticsUtil {
    /**
     * Throws on a null basket; an empty basket still reports a transaction, with a null currency
     * and no items.
     */
    public static void trackPurchase(SDIBasket basket) {
        if(basket == null) {
            throw new IllegalArgumentException();
        }

        // The transaction currency is taken from the first basket item only.
        final SDIBasketItem basketItem = basket.getBasketItems().size() == 0 ? null : basket.getBasketItems().get(0);
        final String currency = basketItem == null ? null : basketItem.getItemCurrencyCode();

        final PurchaseTransaction purchaseTransaction = new PurchaseTransaction(basket.getBasketId(), basket.getShopId(), basket.getAmountDue(), 0, 0, currency);

        final List<PurchaseItem> purchaseItems = new ArrayList<PurchaseItem>(basket.getBasketItems().size());

        for(SDIBasketItem item : basket.getBasketItems()) {
            // Track entries are reported by track id and release entries by release id, with the
            // category set to match.
            final long sdiId = item.isTrack() ? item.getTrackSdiId() : item.getReleaseSdiId();
            final String description = item.getTitle() + " - " + item.getArtistName();
            final PurchaseItemCategory category = item.isTrack() ? PurchaseItemCategory.TRACK : PurchaseItemCategory.RELEASE;

            // Each basket entry is reported with quantity 1 and keeps its own currency code.
            purchaseItems.add(
                    new PurchaseItem(
                            Long.toString(sdiId),
                            description,
                            category,
                            item.getItemPrice(),
                            1,
                            item.getItemCurrencyCode()
                    )
            );
        }

        SDIApplication.getAnalyticsTracker().trackPurchase(purchaseTransaction, purchaseItems);
    }
}
