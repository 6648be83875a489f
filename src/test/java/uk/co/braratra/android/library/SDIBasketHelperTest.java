/*
 * Checks the URLs that the basket helper builds for the store's basket API: the create request,
 * built from a consumer key and a basket's country and shop, and the add-item request for a
 * recommended release. The expected strings show only the consumer key in the query, never the
 * secret.
 */
package uk.co.braratra.android.library;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import nz.co.meldavia.android.tuple.JSATuple;

import uk.co.braratra.android.StoreTestRunner;
import uk.co.braratra.android.library.eo.SDIBasket;
import uk.co.braratra.android.library.ui.helper.SDIReleaseRecommendedItem;

/** The basket-create request: its parameters are sorted by name, and a missing country or shop is left out; the add-item request leaves out a missing package. */
@RunWith(StoreTestRunner.class)
public class SDIBasketHelperTest {

    @Test
    public void createMessageSortsParametersAndLeavesOutMissingOnes() throws Exception {
        final JSATuple<String, String> consumer = new JSATuple<String, String>("KEY", "SECRET");
        final SDIBasket basket = new SDIBasket();
        basket.setShopId("34");
        basket.setCountryCode("GB");
        // country, oauth_consumer_key and shopid are in name order, so country comes first even
        // though the shop id was set first.
        assertEquals(SDIConstants.SEVEN_DIGITAL_CREATE_BASKET_URL + "?country=GB&oauth_consumer_key=KEY&shopid=34",
            SDIBasketHelper.createBasketCreateMessage(consumer, basket));

        final SDIBasket bare = new SDIBasket();
        // An empty shop id and a country that was never set both drop out, leaving only the
        // consumer key.
        bare.setShopId("");
        assertEquals(SDIConstants.SEVEN_DIGITAL_CREATE_BASKET_URL + "?oauth_consumer_key=KEY",
            SDIBasketHelper.createBasketCreateMessage(consumer, bare));
    }

    /** A regular-price item that has no package (a recommended release) is added without a package id. */
    @Test
    public void addRegularPriceItemWithoutPackageLeavesOutPackageId() throws Exception {
        final SDIBasket basket = new SDIBasket();
        basket.setBasketId("B1");
        final SDIReleaseRecommendedItem release = new SDIReleaseRecommendedItem();
        release.setSdiId(204);
        basket.addRegularPriceBasketItem(release);
        // The item is read back from the basket's list, so addRegularPriceBasketItem must wrap the
        // release; its sdi id 204 becomes releaseId, and no package parameter is added.
        assertEquals(SDIConstants.SEVEN_DIGITAL_ADD_BASKET_ITEM_URL + "?basketId=B1&oauth_consumer_key=KEY&releaseId=204",
            SDIBasketHelper.createAddRegularPriceBasketItemUrl(RuntimeEnvironment.getApplication(),
                new JSATuple<String, String>("KEY", "SECRET"), basket, basket.getBasketItems().get(0)));
    }
}
