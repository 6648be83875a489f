/*
 * Drives in-app purchases against the shop server: it turns the purchase flow's activity results
 * into basket rebuilds and purchase restarts, copies the user's saved payment cards from the
 * server into the local SQLite card table, and builds, prices and pays for a server-side basket
 * using HTTP GET calls. makePurchase needs a basket id, which setupBasket obtains before it adds
 * each item for the server to price. Both make blocking network calls. Basket steps catch network
 * and parsing failures and record them on the SDIBasket as a BasketError. The shared state sits
 * outside these static methods: the application model's basket, the credit-card table and shared
 * preferences.
 */
package uk.co.braratra.android.library.shop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSALogUtil;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.SDIBasketHelper;
import uk.co.braratra.android.library.SDIConstants;
import uk.co.braratra.android.library.SDIHelper;
import uk.co.braratra.android.library.SDIUiApplication;
import uk.co.braratra.android.library.SDIUiApplicationModel;
import uk.co.braratra.android.library.eo.SDIBasket;
import uk.co.braratra.android.library.eo.SDIChartTrack;
import uk.co.braratra.android.library.eo.SDICreditCard;
import uk.co.braratra.android.library.eo.SDIShopRelease;
import uk.co.braratra.android.library.eo.SDIWishlistProduct;
import uk.co.braratra.android.library.eo.model.SDIPackage;
import uk.co.braratra.android.library.eo.model.SDIPackaged;
import uk.co.braratra.android.library.eo.model.SDIPrice;
import uk.co.braratra.android.library.eo.server.job.SDISelectCreditcardJob;
import uk.co.braratra.android.library.oauth.SDISHA1HashCalculator;
import uk.co.braratra.android.library.oauth.SDIOauthHelper;
import uk.co.braratra.android.library.ui.SDIShopPurchaseConfirmationActivity;
import uk.co.braratra.android.library.ui.helper.SDIPurchasableItem;
import uk.co.braratra.android.library.ui.helper.SDIPurchasableRelease;
import uk.co.braratra.android.library.ui.helper.SDIPurchasableTrack;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;
import uk.co.braratra.android.library.util.SDIServerUtil;
import uk.co.braratra.android.library.util.SDIShopUtil;
import uk.co.braratra.android.library.util.SDIUiShopUtil;

/**
 * Holds only static methods and private XML mapping types, so all state passes through arguments,
 * the application model, the database or preferences.
 */
public class SDIUiShopHelper {

//    ---- NAVIGATION -----------------------------------------------------------------------------

    public static boolean shopOnActivityResult(final int requestCode, final int resultCode, final Intent data, final Fragment fragment) {
        // Fetched once because several branches below rebuild its basket or set flags on it.
        SDIUiApplicationModel appModel = SDIUiApplication.getApplicationModel();
        if (requestCode == 107){
            // Codes -10 and -15 both lead straight back into the purchase. Any other result for
            // 107 ends the flow here and returns true.
            if (resultCode == -10) {
                // we just automatically restart the purchase
                attemptPurchase(fragment);
            } else if (resultCode == -15) {
                attemptPurchase(fragment);
            } else {
                return true;
            }

        } else if (requestCode == 102){
            if (resultCode != -11) {
                return true;
            }
            // 102 is the request code attemptPurchase gives to the login screen, so -11 is taken
            // as a finished login. The flag asks the library model to refresh the locker after the
            // purchase, and it is set before the purchase starts again.
            appModel.getYourMusicModel().setUpdateLockerAfterPurchase(true);
            attemptPurchase(fragment);

        } else if (requestCode == 103){
            return true;
        }

        else if (requestCode == 301) {
            if (resultCode == Activity.RESULT_OK) {

                // Prepare for purchase
                Long formatSelected = data.getLongExtra("package_id", -1);
                // A missing package_id extra comes back as -1, boxed into a Long.
                SDIShopRelease downloadable = (SDIShopRelease) data.getSerializableExtra("downloadable");

                // Only items that expose packages get their price overwritten from the chosen
                // package. Other items keep the price they came with.
                if (downloadable instanceof SDIPurchasableItem && downloadable instanceof SDIPackaged) {
                    updatePrice(downloadable, formatSelected);
                }

                // Add the items to the basket
                appModel.getBasketModel().clearBasket();
                // Clearing first means the purchase covers only this one item. Unlike requests 304
                // and 305, this branch passes a package id of -1 through as it is instead of
                // turning it into null.
                appModel.getBasketModel().addToBasket(downloadable, formatSelected);


                attemptPurchase(fragment);
            }
        }

        else if (requestCode == 304) {
            if (resultCode == Activity.RESULT_OK)
            {
                // Prepare for purchase
                Long formatSelected = data.getLongExtra("package_id", -1);
                SDIChartTrack downloadable = (SDIChartTrack) data.getSerializableExtra("downloadable");
                if (downloadable instanceof SDIPurchasableItem && downloadable instanceof SDIPackaged) {
                    updatePrice(downloadable, formatSelected);
                }

                appModel.getBasketModel().clearBasket();
                // -1 means no package was chosen, so null is passed.
                appModel.getBasketModel().addToBasket(downloadable, formatSelected != -1 ? formatSelected : null);
                attemptPurchase(fragment);
            }
        }

        else if (requestCode == 305)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                // Prepare for purchase
                Long formatSelected = data.getLongExtra("package_id", -1);
                SDIWishlistProduct downloadable = (SDIWishlistProduct) data.getSerializableExtra("downloadable");
                if (downloadable instanceof SDIPurchasableItem && downloadable instanceof SDIPackaged) {
                    updatePrice(downloadable, formatSelected);
                }

                appModel.getBasketModel().clearBasket();
                appModel.getBasketModel().addToBasket(downloadable, formatSelected != -1 ? formatSelected : null);
                attemptPurchase(fragment);
            }

        }

        else if (requestCode == 302) {
            if (resultCode == Activity.RESULT_OK) {

                // Get the data
                Long formatSelected = data.getLongExtra("package_id", -1L);
                // Request 302 carries a track together with the release it belongs to, so both go
                // into the basket as one entry.
                SDIPurchasableTrack track = (SDIPurchasableTrack) data.getSerializableExtra("downloadable");
                SDIPurchasableRelease release = (SDIPurchasableRelease) data.getSerializableExtra("release");

                // Add to basket
                appModel.getBasketModel().clearBasket();
                appModel.getBasketModel().addToBasket(release, track, formatSelected == -1 ? null : formatSelected);
                attemptPurchase(fragment);
            }
        }

        // Reached by the branches that restart the purchase and by any request code not handled
        // above. Only the 107, 102 and 103 paths that end the flow return true.
        return false;
    }

    /**
     * Copies the price of the first package whose SDI id equals formatSelected onto the item. For
     * example, with packages 2 and 5 and formatSelected 5, the second package's price is used. If
     * no package matches, as with the -1 default, the item is left unchanged.
     */
    private static void updatePrice(final SDIPurchasableItem.Setter item, final Long formatSelected) {
        for (final SDIPackage sdiPackage : ((SDIPackaged) item).getPackages()) {
            if (sdiPackage.getSdiId() != formatSelected.longValue()) {
                continue;
            }
            final SDIPrice price = sdiPackage.getPrice();
            final Float rawPrice = price.getRawPrice();
            final Float rawRetailPrice = price.getRawRetailPrice();
            final String currencyCode = price.getCurrencyCode();

            // A missing raw price or retail price becomes 0.0f. The currency code is copied even
            // when it is null.
            item.setPrice(rawPrice != null ? rawPrice : 0.0f);
            item.setRetailPrice(rawRetailPrice != null ? rawRetailPrice : 0.0f);
            item.setCurrencyCode(currencyCode);

            break;
        }
    }




    /**
     * Replaces the basket's contents with this single release and track pair before the login or
     * confirmation step.
     */
    public static void attemptPurchase(Fragment fragment, SDIPurchasableRelease release, SDIPurchasableTrack track, Long formatSelected) {

        SDIUiApplication.getApplicationModel().getBasketModel().clearBasket();
        SDIUiApplication.getApplicationModel().getBasketModel().addToBasket(release, track, formatSelected);

        attemptPurchase(fragment);
    }

    @Deprecated
    public static void attemptPurchase(Fragment fragment) {


        // A logged-out user is sent to login under code 102, and shopOnActivityResult resumes the
        // purchase when that returns -11. A logged-in user goes to confirmation under code 103.
        if(SDIShopHelper.isUserLoggedIn(fragment.getActivity())) {
            SDIShopPurchaseConfirmationActivity.startActivityForResult(fragment, 103);
        } else {
            SDIApplication.getRuntimeConfig().navigateToLoginForResult(fragment, 102);
        }
    }

    public static void attemptPurchase(Activity activity) {

        if(SDIShopHelper.isUserLoggedIn(activity)) {
            SDIShopPurchaseConfirmationActivity.startActivityForResult(activity, 103);
        } else {
            SDIApplication.getRuntimeConfig().navigateToLoginForResult(activity, 102);
        }
    }

    /**
     * Returns a string resource id for the error, or 0 when the cards were stored. It starts as
     * the connectivity message and changes only when the response text contains status="ok", in
     * which case populateCards gives the result. Any exception, including a null country code,
     * leaves the connectivity message in place.
     */
    public static int fetchUserCardsFromShop(final Context context, final SDIApplicationModel appModel) {

        // A missing consumer pair or token pair becomes empty strings below, so the request is
        // still built and signed.
        final JSATuple<String, String> oauthConsumer = appModel.getOauthConsumer();

        final JSATuple<String, String> tokens = appModel.getServerAccessToken();
        String token = "";
        if (tokens != null && tokens.getA() != null) {
            token = tokens.getA();
        }

        String tokenSecret = "";
        if (tokens != null && tokens.getB() != null) {
            tokenSecret = tokens.getB();
        }

        String country = appModel.getPreferencesModel().getCountryCode();

        int errorMessageId = R.string.connectivity_lost_try_again;



        try {
            String userCardsUrl = SDIConstants.SEVEN_DIGITAL_USER_PAYMENT_CARDS;

            // The query parameters are added in alphabetical order, as the OAuth 1.0 signature
            // base string needs. The same string is later reused unsigned to build the request
            // URL.
            StringBuffer urlBuffer = new StringBuffer();
            urlBuffer.append("country=").append(URLEncoder.encode(country.toLowerCase(), "UTF-8"));
            urlBuffer.append("&oauth_consumer_key=").append(URLEncoder.encode(oauthConsumer != null ? oauthConsumer.getA() : "", "UTF-8"));
            urlBuffer.append("&oauth_nonce=").append(SDIOauthHelper.getNonce());
            urlBuffer.append("&oauth_signature_method=HMAC-SHA1");
            urlBuffer.append("&oauth_timestamp=");
            // The timestamp comes from the server's clock, so a wrong device clock does not make
            // the signature fail.
            urlBuffer.append(SDIOauthHelper.getServerTime(SDIServerUtil.getHttpClient(), oauthConsumer));
            urlBuffer.append("&oauth_token=").append(URLEncoder.encode(token, "UTF-8"));

            // The HMAC-SHA1 key is the encoded consumer secret and the encoded token secret joined
            // by '&', following OAuth 1.0. The signature is added last and left out of the signed
            // string.
            String signatureBaseString = SDIOauthHelper.getGetSignatureBaseString(userCardsUrl, urlBuffer.toString());

            //Calculate HMAC signature
            String signature = SDISHA1HashCalculator.calculateRFC2104HMAC(signatureBaseString, Uri.encode(oauthConsumer != null ? oauthConsumer.getB() : "") + "&" + Uri.encode(tokenSecret));

            HttpGet getRequest = SDIServerUtil.getHttpGet(SDIOauthHelper.getUnsignedURL(userCardsUrl, urlBuffer.toString()) + "&oauth_signature=" + Uri.encode(signature), true, true);


            // execute request
            HttpResponse response = SDIServerUtil.getHttpClient().execute(getRequest);

            // get response
            InputStream xmlInputStream = response.getEntity().getContent();

            Header contentEncoding = response.getFirstHeader("Content-Encoding");

            // The server may gzip the body. The stream is unwrapped only when Content-Encoding
            // says so.
            if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                xmlInputStream = new GZIPInputStream(xmlInputStream);
            }

            String xmlResponse = SDIHelper.covertInputStreamToString(xmlInputStream);

            if (xmlResponse.contains("status=\"ok\"")) {
                errorMessageId = populateCards(xmlResponse, context);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
        return errorMessageId;
    }

    /**
     * Parses the card list with DOM. It returns 0 when the root element's status attribute is "ok"
     * and otherwise returns the connectivity message id. A missing status attribute or malformed
     * XML throws, which is caught and also gives the connectivity message.
     */
    public static int populateCards(String xmlResponse, Context context){
        int errorMessageId = R.string.connectivity_lost_try_again;

        try {
            // use Java DOM parser (build in to Android SDK)
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            InputStream xmlInputStream = new ByteArrayInputStream(xmlResponse.getBytes());
            Document xmlDoc = docBuilder.parse(xmlInputStream);

            // start unmarshalling data
            boolean success = xmlDoc.getDocumentElement().getAttributes().getNamedItem("status").getNodeValue().equals("ok");

            // zero means no error
            int result;
            if (!success) {
                result = R.string.connectivity_lost_try_again;
            } else {
                result = 0;
            }

            // check if there is an error
            if (result == 0) {

                // getElementsByTagName matches every descendant named "cards", not only direct
                // children. Each match is stored, and each call first wipes the card table.
                NodeList cardsRootNodeList = xmlDoc.getDocumentElement().getElementsByTagName("cards");

                // get the element
                if (cardsRootNodeList != null && cardsRootNodeList.getLength() > 0) {

                    for (int i = 0; i < cardsRootNodeList.getLength(); i++) {

                        Node n = cardsRootNodeList.item(i);

                        // only element nodes named "cards" (Node.ELEMENT_NODE = 1, Node.TEXT_NODE = 3)
                        if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals("cards")) {
                            unmarshallCards(n, context);
                        }
                    }
                }
            }
            // Set only after every card has been stored. If an exception happens midway, the
            // method still returns the error id, and the cards saved up to that point stay in the
            // table.
            errorMessageId = result;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return errorMessageId;
    }

//    -- infrastructure ----------------------------------------------------------------------------

    public static void unmarshallCards(Node cardsRootNode, Context context) {

        // delete any existing cards
        SQLiteDatabase database = SDIApplication.getDbHelper().getWritableDatabase();
        // Wiping first makes the table match the server's list. An empty cards element leaves no
        // stored cards.
        SDICreditCard.deleteAll(database);

        // get the child nodes
        NodeList nodeList = cardsRootNode.getChildNodes();

        // iterate the child nodes of the cards tag
        for (int i = 0; i < nodeList.getLength(); i++) {

            // get this node
            Node n = nodeList.item(i);

            // only element nodes named "card" (Node.ELEMENT_NODE = 1, Node.TEXT_NODE = 3)
            if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals("card")) {
                // Only direct child elements named card are stored. Text and other elements are
                // skipped.
                unmarshallCard(n, context);
            }
        }
    }

    public static void unmarshallCard(Node n, Context context) {
        unmarshallCard(n, context, false);
    }

    /**
     * Builds one SDICreditCard from a card element and saves it. With setToDefault, the previous
     * default card is demoted first, so only the new card is marked default.
     */
    public static void unmarshallCard(Node n, Context context, boolean setToDefault) {
        // initiate object
        SDICreditCard creditCard = new SDICreditCard();

        // get the attributes
        if (n.hasAttributes()) {
            // An element with other attributes but no id gets -1. An element with no attributes at
            // all never has its id set. A non-numeric id throws NumberFormatException.
            creditCard.setSdiId(Long.valueOf(unmarshallAttribute(n, "id", "-1")));
        }

        // get the child nodes
        NodeList children = n.getChildNodes();

        // iterate child nodes
        for (int x = 0; x < children.getLength(); x++) {
            // get this child
            Node childNode = children.item(x);

            // check its an element
            if (childNode.getNodeType() == Node.ELEMENT_NODE) {

                // Unknown child elements are ignored. If the same name appears twice, the later
                // value wins.
                if (childNode.getNodeName().equals("type")) {
                    creditCard.setType(unmarshallText(childNode));

                } else if (childNode.getNodeName().equals("last4digits")) {
                    creditCard.setLast4digits(unmarshallText(childNode));

                } else if (childNode.getNodeName().equals("cardHolderName")) {
                    creditCard.setCardHolderName(unmarshallText(childNode));

                } else if (childNode.getNodeName().equals("expiryDate")) {
                    creditCard.setExpiryDate(unmarshallText(childNode));

                } else if (childNode.getNodeName().equals("default")) {

                    // parseBoolean is true only for "true" in any case, so for example "1" or
                    // "yes" store 0.
                    creditCard.setIsDefault(Boolean.parseBoolean(unmarshallText(childNode)) ? 1 : 0);
                }
            }
        }

        SQLiteDatabase database = SDIApplication.getDbHelper().getWritableDatabase();
        if (setToDefault) {
            // we just clear the existing defaults (if any)
            SDICreditCard cleard = SDICreditCard.getDefaultCard(database);
            if (cleard != null) {
                cleard.setIsDefault(0);
            }

            // and update it
            if (cleard != null) {
                cleard.update(database);
            }

            // now lets set the new one as default
            creditCard.setIsDefault(1);
        }
        // and when we save the card, it will be set as default

        // save the card
        creditCard.save(database);
    }

    /**
     * Joins the element's direct text children, for example "12" and "34" become "1234". Child
     * elements and non-text nodes such as CDATA are skipped, and an element with no text gives "".
     */
    private static String unmarshallText(Node n) {
        // might be more than one text node (if carriage return present in text)
        StringBuffer stringBuffer = new StringBuffer();
        NodeList nodeList = n.getChildNodes();
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node childNode = nodeList.item(i);
            if (childNode.getNodeType() == Node.TEXT_NODE) {
                stringBuffer.append(childNode.getNodeValue());
            }
        }

        return stringBuffer.toString();
    }

    /**
     * The node must carry an attribute map, since getAttributes is null for non-element nodes. The
     * callers check hasAttributes first.
     */
    private static String unmarshallAttribute(Node n, String attName, String defaultValue) {
        Node attNode = n.getAttributes().getNamedItem(attName);

        String attValue = defaultValue;
        if (attNode != null) {
            attValue = attNode.getNodeValue();
        }
        return attValue;
    }

//    -- buy service -------------------------------------------------------------------------------

    /**
     * Performs network calls, so it must not be called from the UI thread.
     * Will make the purchase and return the basket object with any errors described on it
     * Post purchase event will be broadcast if the purchase succeeds. Use that event to perform
     * cleanup (ie, updating your music model)
     *
     * @param basket the basket object representing your basket request.
     * @param paymentAvenue provide a route for your purchase to lead to.
     * @return as described above. The basket encapsulates any errors
     */
    public static SDIBasket.BasketError makePurchase(SDIBasket basket, SDIShopUtil.PaymentAvenue paymentAvenue) {
        if (basket == null || basket.getBasketId() == null) {
            throw new IllegalStateException("basket invalid");
        } else if (basket.getBasketItems().isEmpty()) {
            throw new IllegalStateException("basket empty");
        } else if (basket.isError()) {
            throw new IllegalStateException("basket contains error");
        }
        // purchaseBasketOrError changes the basket in place, so the error is read from it
        // afterwards.
        purchaseBasketOrError(basket, paymentAvenue);
        return basket.getError();
    }

    @Deprecated
    public static void setupBasket(SDIBasket basket, SDIApplicationModel applicationModel) {
        // Uses the application context and passes the model's consumer pair and server
        // access-token pair as the two credential tuples.
        setupBasket(SDIApplication.getApplication().getApplicationContext(), applicationModel, applicationModel.getOauthConsumer(), applicationModel.getServerAccessToken(), basket);
    }

    /**
     * Fills in only the fields that are still null, gets a server basket id if there is none, then
     * adds each item in turn. Items are skipped if an id could not be obtained, or if the basket
     * already had an id and an error. An item that fails does not stop later items, so a later
     * error replaces an earlier one.
     */
    public static void setupBasket(Context context, SDIApplicationModel applicationModel, JSATuple<String, String> tokenSecret, JSATuple<String, String> userToken, SDIBasket basket) {
        // default to shop id based on country if none exists
        if (basket.getShopId() == null) {
            basket.setShopId(applicationModel.getPreferencesModel().getShopId());
        }

        // default to stored default credit card
        if (basket.getCreditCard() == null) {
            basket.setCreditCard(SDICreditCard.getDefaultCard(SDIApplication.getDbHelper().getReadableDatabase()));
        }

        // default to the stored country code if none exists
        if (basket.getCountryCode() == null) {
            basket.setCountryCode(applicationModel.getPreferencesModel().getCountryCode());
        }

        // if no basket id, create a new one - respond if success / fail
        if (basket.getBasketId() == null) {
            // Clears any earlier error before asking, so a basket that failed before can be set up
            // again.
            fetchBasketIdOrError(basket, tokenSecret);
        }

        // basket id acquired; add items. basket object updated by callee & if any naughty items found, error states logged accordingly
        if (basket.getBasketId() != null && basket.isError() == false) {
            for (SDIBasket.SDIBasketItem basketItem : basket.getBasketItems()) {
                addItemToBasketOrError(context, tokenSecret, userToken, basket, basketItem);
            }
        }
    }

    /**
     * Creates a server basket and stores its id on the given basket, which is also returned. A
     * response that is not successful gives UNKNOWN. An IOException, which includes a body that is
     * not valid gzip, gives NETWORK_CONNECTIVITY_ERROR, and any other exception gives UNKNOWN.
     */
    private static SDIBasket fetchBasketIdOrError(SDIBasket basket, JSATuple<String, String> tokenSecret) {
        basket.setError(null);
        SDIBasket.BasketError error = null;
        try {
            HttpGet httpGet = SDIServerUtil.getHttpGet(SDIBasketHelper.createBasketCreateMessage(tokenSecret, basket), true, true);

            // execute request
            HttpResponse response = SDIServerUtil.getHttpClient().execute(httpGet);

            // get response
            InputStream inputStream = response.getEntity().getContent();

            Header contentEncoding = response.getFirstHeader("Content-Encoding");

            if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip"))
            {
                inputStream = new GZIPInputStream(inputStream);
            }

            // convert input stream to string
            String xmlResponse = SDIHelper.covertInputStreamToString(inputStream);

            // deserialise
            SDIBasketHelper.ShopBasketResponse r = SDIApplication.getSerializer().read(SDIBasketHelper.ShopBasketResponse.class, xmlResponse);

            // if everything ok, we got a basket id
            if (r != null && r.isSuccessfull()) {
                basket.setBasketId(r.basket.id);

            } else { // otherwise, that's a strange one
                error = SDIBasket.BasketError.UNKNOWN;
            }
        } catch (Exception e) {
            // http exceptions or unmarshalling error
            e.printStackTrace();

            // log and return error
            error = e instanceof java.io.IOException ? SDIBasket.BasketError.NETWORK_CONNECTIVITY_ERROR : SDIBasket.BasketError.UNKNOWN;
        } finally {
            // store the error, if any
            if (error != null) {
                // Done in finally so the error recorded in the try and the one recorded in the
                // catch are stored in the same place.
                basket.setError(error);
            }
        }

        return basket;
    }

    /**
     * Chooses the add request by the item's pricing kind. A null argument or an unknown item
     * subclass throws instead of recording an error, and that exception leaves setupBasket.
     */
    private static SDIBasket addItemToBasketOrError(Context context, JSATuple<String, String> tokenSecret, JSATuple<String, String> userToken, SDIBasket basket, SDIBasket.SDIBasketItem basketItem) {
        if (basket == null || basketItem == null) {throw new IllegalArgumentException("basket: " + basket + " or item: " + basketItem + " invalid");}

        if (basketItem instanceof SDIBasket.SDIRegularPriceBasketItem) {
            return addItemToBasketOrErrorRegularPrice(context, tokenSecret, basket, (SDIBasket.SDIRegularPriceBasketItem) basketItem);
        } else if (basketItem instanceof SDIBasket.SDIRetailPriceBasketItem) {
            return addItemToBasketOrErrorRetailPrice(context, tokenSecret, userToken, basket, (SDIBasket.SDIRetailPriceBasketItem) basketItem);
        } else {
            throw new IllegalArgumentException("unknown basket item: " + basketItem);
        }
    }

    /**
     * Adds one item at its catalogue price. The server answers with the whole basket, so every
     * returned item's price and the amount due are taken from this latest response. A response
     * that is not successful or cannot be parsed gives BASKET_ITEM_UNKNOWN, and an IOException
     * gives NETWORK_CONNECTIVITY_ERROR.
     */
    private static SDIBasket addItemToBasketOrErrorRegularPrice(Context context, JSATuple<String, String> tokenSecret, SDIBasket basket, SDIBasket.SDIRegularPriceBasketItem basketItem) {
        SDIBasket.BasketError error = null;
        try {
            HttpGet httpGet = SDIServerUtil.getHttpGet(SDIBasketHelper.createAddRegularPriceBasketItemUrl(context, tokenSecret, basket, basketItem), true, true);

            // execute request
            HttpResponse response = SDIServerUtil.getHttpClient().execute(httpGet);

            // get response
            InputStream inputStream = response.getEntity().getContent();

            Header contentEncoding = response.getFirstHeader("Content-Encoding");

            if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip"))
            {
                inputStream = new GZIPInputStream(inputStream);
            }

            // convert input stream to string
            String xmlResponse = SDIHelper.covertInputStreamToString(inputStream);


            // deserialise
            SDIBasketHelper.ShopBasketResponse r = SDIApplication.getSerializer().read(SDIBasketHelper.ShopBasketResponse.class, xmlResponse);

            // if everything ok, the basket totals & prices will now be exist
            if (r != null && r.isSuccessfull()) {
                for (SDIBasketHelper.ShopBasketItem returnedBasketItem : r.basket.basketItems) {
                    basket.setBasketItemPrice(returnedBasketItem);
                }

                // The total comes from the response and replaces the basket's amount due each
                // time. It is not added up locally.
                basket.setAmountDue(r.basket.amountDue.amount);
                basket.setFormattedAmountDue(r.basket.amountDue.formattedAmount);

            } else { // otherwise, that's a strange one
                error = SDIBasket.BasketError.BASKET_ITEM_UNKNOWN;
                basket.setError(error);
            }
        } catch (Exception e) {
            // http exceptions or unmarshalling error
            e.printStackTrace();

            // log and return error
            error = e instanceof java.io.IOException ? SDIBasket.BasketError.NETWORK_CONNECTIVITY_ERROR : SDIBasket.BasketError.BASKET_ITEM_UNKNOWN;
        } finally {
            // store the error, if any
            if (error != null) {
                basket.setError(error);
            }
        }

        return basket;
    }

    /**
     * Same flow as the catalogue-price add, but the URL is also built with the user token for a
     * retail-priced item.
     */
    private static SDIBasket addItemToBasketOrErrorRetailPrice(Context context, JSATuple<String, String> tokenSecret, JSATuple<String, String> userToken, SDIBasket basket, SDIBasket.SDIRetailPriceBasketItem basketItem) {
        SDIBasket.BasketError error = null;
        try {
            HttpGet httpGet = SDIServerUtil.getHttpGet(SDIBasketHelper.createAddPricedBasketItemUrl(context, tokenSecret, userToken, basket, basketItem), true, true);

            // execute request
            HttpResponse response = SDIServerUtil.getHttpClient().execute(httpGet);

            // get response
            InputStream inputStream = response.getEntity().getContent();

            Header contentEncoding = response.getFirstHeader("Content-Encoding");

            if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip"))
            {
                inputStream = new GZIPInputStream(inputStream);
            }

            // convert input stream to string
            String xmlResponse = SDIHelper.covertInputStreamToString(inputStream);


            // deserialise
            SDIBasketHelper.ShopBasketResponse r = SDIApplication.getSerializer().read(SDIBasketHelper.ShopBasketResponse.class, xmlResponse);

            // if everything ok, the basket totals & prices will now be exist
            if (r != null && r.isSuccessfull()) {
                for (SDIBasketHelper.ShopBasketItem returnedBasketItem : r.basket.basketItems) {
                    basket.setBasketItemPrice(returnedBasketItem);
                }

                basket.setAmountDue(r.basket.amountDue.amount);
                basket.setFormattedAmountDue(r.basket.amountDue.formattedAmount);

            } else { // otherwise, that's a strange one
                error = SDIBasket.BasketError.BASKET_ITEM_UNKNOWN;
                basket.setError(error);
            }
        } catch (Exception e) {
            // http exceptions or unmarshalling error
            e.printStackTrace();

            // log and return error
            error = e instanceof java.io.IOException ? SDIBasket.BasketError.NETWORK_CONNECTIVITY_ERROR : SDIBasket.BasketError.BASKET_ITEM_UNKNOWN;
        } finally {
            // store the error, if any
            if (error != null) {
                basket.setError(error);
            }
        }

        return basket;
    }

    // major league method - use with caution
    public static SDIBasket purchaseBasketOrError(SDIBasket basket, SDIShopUtil.PaymentAvenue paymentAvenue) {

        Context context = SDIApplication.getApplication().getApplicationContext();

        // Taken before card selection, so the timing sent to analytics covers card selection, the
        // purchase call and the success handling.
        long beganTimeMillis = System.currentTimeMillis();
        SDIBasket.BasketError error = null;

        // when debugging without real purchases, there's no purchase - issue a success broadcast
        boolean alwaysSucceed = SDIApplication.isDebugging() && SDIApplication.isDebuggingPurchase() == false;
        if (alwaysSucceed) {
            onPurchaseBasketSuccess(context, basket, paymentAvenue);

            return basket;
        }

        // add card for payment if we have one. else the basket is already populated with the stored default card. shouldnt be null
        boolean cardSetForPayment = true;
        // The && short-circuits, so a basket with zero amount due never runs the card selection
        // job and goes on with whichever default card is stored.
        if (basket.isAmountDueZero() == false && setBasketCreditCard(context, basket) == false) {
            // there was an error setting card; bail here and basket already populated accordingly
            cardSetForPayment = false;
        }

        if (cardSetForPayment) {
            // figure out which card is set to be default
            basket.setCreditCard(SDICreditCard.getDefaultCard(SDIApplication.getDbHelper().getReadableDatabase()));

            // attempt purchase!
            try {
                PurchaseBasketXmlResponse xmlResponse = getPurchaseBasketResponse(context, basket);
                // Treats the response as successful only if the status reads "ok" in any case, for
                // example "OK". A missing response or status counts as an error.
                boolean error2 = xmlResponse.mResponse == null || xmlResponse.mResponse.status == null || xmlResponse.mResponse.status.toLowerCase(Locale.US).equals("ok") == false;

                if (error2) {
                    // This branch only records and tracks the server's error. onPurchaseFailure
                    // runs only in the exception path below.
                    onPurchaseBasketError(context, basket, xmlResponse);
                } else {
                    onPurchaseBasketSuccess(context, basket, paymentAvenue);
                }

                // track how long the server call took
                long finishTimeMillis = System.currentTimeMillis();
                long duration = finishTimeMillis - beganTimeMillis;
                // Timing is sent only for successful purchases.
                if (error2 == false) {
                    boolean wifiOn = SDIApplication.getDeviceState().isWifiConnected();
                    SDIAnalyticsUtil.trackTimingBuyPurchaseServerResponseTime(duration, wifiOn);
                }
            } catch (Exception e) {
                JSALogUtil.e(e);

                // log and return error
                error = e instanceof IOException ? SDIBasket.BasketError.NETWORK_CONNECTIVITY_ERROR : SDIBasket.BasketError.UNKNOWN;
                basket.setError(error);

                // and perform required clean up
                SDIUiShopUtil.onPurchaseFailure(context, basket, e);
            }
        }

        return basket;
    }

    /**
     * Runs SDISelectCreditcardJob for the basket's card and waits for its Boolean result. On
     * failure it records ADD_CREDIT_CARD_FAILED and deletes all stored cards, and it returns
     * false.
     */
    private static boolean setBasketCreditCard(Context context, SDIBasket basket) {
        // need to send the the credit card of the basket
        boolean error = false;
        Bundle bundle = SDISelectCreditcardJob.buildBundle(basket.getCreditCard());

        Boolean result = JSABackgroundJob.Helper.execute(new SDISelectCreditcardJob(), context, bundle, SDIApplication.getApplication().getUiThreadHandler(), null);

        if (result.booleanValue()) {
            return true;
        } else {
            error = true;
        }

        if (error){
            basket.setError(SDIBasket.BasketError.ADD_CREDIT_CARD_FAILED);
            SDICreditCard.deleteAll(SDIApplication.getDbHelper().getWritableDatabase());
        }
        return false;
    }

    /**
     * Reads the access token and secret from the app's private preferences, using "" when they are
     * absent. It keeps the raw XML next to the parsed status so onPurchaseBasketError can parse it
     * again as an error document. Network and parse failures are thrown to the caller.
     */
    private static PurchaseBasketXmlResponse getPurchaseBasketResponse(Context context, SDIBasket basket) throws Exception {
        SharedPreferences prefs = context.getSharedPreferences(SDIHelper.getApplicationPreferencesString(context), 0);
        String token = prefs.getString("ACCESS_TOKEN", "");
        String tokenSecret = prefs.getString("ACCESS_TOKEN_SECRET", "");

        HttpGet httpGet = SDIServerUtil.getHttpGet(SDIBasketHelper.createPurchaseBasketUrl(basket, token, tokenSecret), true, true);

        // execute request
        HttpResponse response = SDIServerUtil.getHttpClient().execute(httpGet);

        // get response
        InputStream inputStream = response.getEntity().getContent();

        Header contentEncoding = response.getFirstHeader("Content-Encoding");

        if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip"))
        {
            inputStream = new GZIPInputStream(inputStream);
        }

        // convert input stream to string
        String xmlResponse = SDIHelper.covertInputStreamToString(inputStream);

        // deserialise
        Serializer serializer = SDIApplication.getSerializer();
        PurchaseBasketXmlResponse response2 = new PurchaseBasketXmlResponse();
        response2.mXmlResponse = xmlResponse;
        response2.mResponse = serializer.read(PurchaseBasketResponse.class, xmlResponse);
        return response2;
    }

    /**
     * Maps the error code in the response to a BasketError, falling back to UNKNOWN if the
     * response cannot be read as an error document.
     */
    private static void onPurchaseBasketError(Context context, SDIBasket basket, PurchaseBasketXmlResponse response) {
        // try to get the error message from the response
        SDIBasket.BasketError error;
        try {
            // try to get the error message from the response
            Serializer serializer = SDIApplication.getSerializer();
            XmlErrorResponse errorResponse = serializer.read(XmlErrorResponse.class, response.mXmlResponse);
            error = SDIBasket.BasketError.getByServerErrorId(errorResponse.mErrorCode);
        } catch (Exception e2) {
            // presume unknown error
            error = SDIBasket.BasketError.UNKNOWN;
        }

        basket.setError(error);

        // if no cards saved, make sure no lingering cards in local database (keep in sync with server)
        if (error.equals(SDIBasket.BasketError.NO_CARDS_SAVED)) {
            SQLiteDatabase database = SDIApplication.getDbHelper().getWritableDatabase();
            SDICreditCard.deleteAll(database);
        }

        SDIAnalyticsUtil.trackEventBuyPurchaseFailure(error.getMessage(context, basket));
    }

    /**
     * Also reached by the debug bypass, so subscribers to the bus event hear about a purchase even
     * when no server call was made. The UI utility runs before the event is posted.
     */
    private static void onPurchaseBasketSuccess(final Context context, final SDIBasket basket, final SDIShopUtil.PaymentAvenue paymentAvenue) {
        SDIUiShopUtil.onPurchaseSuccess(context, basket, paymentAvenue);
        SDIApplication.getEventBus().post(new SDIConstants.ItemsPurchasedBusEvent());
    }

    // stores the partner code and the time it was stored on a background thread
    public static void storeProxyPartnerCode(final SharedPreferences preferences, final String partnerCode) {

        // A null code is ignored and leaves any stored code and time in place.
        if (partnerCode == null) {
            return;
        }

        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("SETTINGS_PARTNER_CODE", partnerCode);
                // Stored as milliseconds since the epoch, next to the code.
                editor.putLong("SETTINGS_PARTNER_TIME", System.currentTimeMillis());
                editor.apply();
            }
        });
        thread.start();
    }

    /**
     * Non-strict, so every other element and attribute in the document is ignored. Only the code
     * attribute of the child error element is read into mErrorCode.
     */
    @Root(strict = false)
    private static final class XmlErrorResponse {

        @Attribute(name = "code")
        @Path("error")
        public int mErrorCode;
    }

    /**
     * Pairs the parsed status with the raw response text so the same body can be parsed again as
     * an error.
     */
    private static class PurchaseBasketXmlResponse {
        private PurchaseBasketResponse mResponse;
        private String mXmlResponse;
    }

    /**
     * Non-strict mapping that reads only the root element's status attribute.
     */
    @Root(strict = false)
    private static class PurchaseBasketResponse {
        @Attribute
        private String status;
    }
}
