/*
 * Checks how BasketError maps the store server's numeric error ids to its constants, and which
 * localized message each constant builds. Lookups go through getByServerErrorId, and messages
 * through getMessage with a Context and a shop id string. INVALID_COUNTRY is the only message
 * checked here that depends on the shop id.
 */
package uk.co.braratra.android.library.eo;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import uk.co.braratra.android.R;
import uk.co.braratra.android.StoreTestRunner;

/** The store's basket and purchase error codes, and the message each one shows. */
@RunWith(StoreTestRunner.class)
public class SDIBasketTest {

    @Test
    public void serverErrorCodesMapToTheirBasketErrors() {
        final Context context = RuntimeEnvironment.getApplication();
        assertEquals(SDIBasket.BasketError.CARD_EXPIRED, SDIBasket.BasketError.getByServerErrorId(3001));
        assertEquals(SDIBasket.BasketError.NO_CARDS_SAVED, SDIBasket.BasketError.getByServerErrorId(3002));
        // 3103 and 7100 are both a failed card addition
        assertEquals(SDIBasket.BasketError.ADD_CREDIT_CARD_FAILED, SDIBasket.BasketError.getByServerErrorId(3103));
        assertEquals(SDIBasket.BasketError.ADD_CREDIT_CARD_FAILED, SDIBasket.BasketError.getByServerErrorId(7100));
        // 2001 is listed twice: the first constant wins
        assertEquals(SDIBasket.BasketError.BASKET_UNKNOWN, SDIBasket.BasketError.getByServerErrorId(2001));
        // -1 is the network error's, unknown codes (the unpaid 7003) fall back to UNKNOWN
        assertEquals(SDIBasket.BasketError.NETWORK_CONNECTIVITY_ERROR, SDIBasket.BasketError.getByServerErrorId(-1));
        assertEquals(SDIBasket.BasketError.UNKNOWN, SDIBasket.BasketError.getByServerErrorId(7003));
        // For these constants the message is the fixed string resource, whatever the shop id.
        assertEquals(context.getString(R.string.no_valid_cards), SDIBasket.BasketError.NO_CARDS_SAVED.getMessage(context, "34"));
        assertEquals(context.getString(R.string.could_not_purchase_basket), SDIBasket.BasketError.UNKNOWN.getMessage(context, "34"));
        // a wrong-country purchase names the shop of the given shop id
        final String shop = context.getResources().getStringArray(uk.co.braratra.android.library.R.array.country_array)[1];
        assertEquals(context.getString(R.string.invalid_purchase_shop, shop), SDIBasket.BasketError.INVALID_COUNTRY.getMessage(context, "2"));
        try {
            // A shop id that has no shop name throws IllegalStateException instead of building a
            // message.
            SDIBasket.BasketError.INVALID_COUNTRY.getMessage(context, "999");
            org.junit.Assert.fail("an unknown shop id has no shop name");
        } catch (IllegalStateException expected) {
            // expected
        }
    }
}
