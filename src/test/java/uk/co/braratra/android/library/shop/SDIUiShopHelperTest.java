/*
 * Checks that SDIUiShopHelper.makePurchase refuses unusable baskets by throwing
 * IllegalStateException with a message naming the reason, walking one basket from null, to newly
 * built, to holding an id but no items.
 */
package uk.co.braratra.android.library.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;

import uk.co.braratra.android.StoreTestRunner;
import uk.co.braratra.android.library.eo.SDIBasket;
import uk.co.braratra.android.library.util.SDIShopUtil;

/** A purchase is only sent for a created, non-empty basket without an error. */
@RunWith(StoreTestRunner.class)
public class SDIUiShopHelperTest {

    /**
     * Passes only if makePurchase throws IllegalStateException with exactly this message; a normal
     * return hits fail(), and any other exception type escapes and errors the test.
     */
    private static void assertRefused(final SDIBasket basket, final String reason) {
        try {
            SDIUiShopHelper.makePurchase(basket, SDIShopUtil.PaymentAvenue.VOUCHER);
            fail("purchase of an unusable basket: " + reason);
        } catch (IllegalStateException expected) {
            assertEquals(reason, expected.getMessage());
        }
    }

    @Test
    public void unusableBasketsAreNotPurchased() {
        assertRefused(null, "basket invalid");
        final SDIBasket basket = new SDIBasket();
        assertRefused(basket, "basket invalid");
        // Setting an id moves the refusal from "basket invalid" to "basket empty", because the
        // same object still holds no items.
        basket.setBasketId("b1");
        assertRefused(basket, "basket empty");
    }
}
