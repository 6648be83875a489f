package uk.co.braratra.android.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nz.co.meldavia.android.tuple.JSATuple;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import uk.co.braratra.android.library.eo.SDIBasket;
import uk.co.braratra.android.library.oauth.SDISHA1HashCalculator;
import uk.co.braratra.android.library.oauth.SDIOauthHelper;
import uk.co.braratra.android.library.util.SDIServerUtil;

/**
 * A class that contains handly utility for basket/buybox actions.
 */
public class SDIBasketHelper {

    /**
     * Create a basket create message for shop
     *
     * @param basket
     *            the basket to create the create URL for.
     * @return the encoded create basket URL.
     * @throws Exception
     *             if an error occurs calculating the signature.
     * @deprecated look at using {@link #createBasketCreateMessage(nz.co.meldavia.android.tuple.JSATuple, uk.co.braratra.android.library.eo.SDIBasket)} instead
     */
    @Deprecated
    public static String createBasketCreateMessage(final SDIBasket basket) throws Exception {
        // Resolves the consumer from the application model and delegates, so this overload behaves
        // exactly like the two-argument one.
        final JSATuple<String, String> oauthConsumer = SDIApplication.getApplicationModel().getOauthConsumer();
        return createBasketCreateMessage(oauthConsumer, basket);
    }


    /**
     * Create a basket create message for shop
     *
     * @param oauthConsumer
     *            the oauth consumer to use
     * @param basket
     *            the basket to create the create URL for
     * @return the encoded url as a string
     * @throws Exception
     *             if an error occurs calculating the signature
     */
    public static String createBasketCreateMessage(final JSATuple<String, String> oauthConsumer, final SDIBasket basket) throws Exception {
        final String countryCode = basket.getCountryCode();
        final List<JSATuple<String, String>> params = new ArrayList<JSATuple<String, String>>();
        // Only the consumer key is sent; this create request carries no token, nonce or signature.
        params.add(new JSATuple<String, String>("oauth_consumer_key", oauthConsumer.getA()));
        // A null country is left out rather than sent empty.
        if (countryCode != null) {
            params.add(new JSATuple<String, String>("country", countryCode));
        }

        // Shop id is sent only when non-null and non-empty; TextUtils.isEmpty covers both cases.
        if (!TextUtils.isEmpty(basket.getShopId())) {
            params.add(new JSATuple<String, String>("shopid", basket.getShopId()));
        }
        // Parameters are sorted by key, so the query string is always alphabetical whatever order
        // they were added in.
        Collections.sort(params, SDIServerUtil.SORT_ALPHABETICAL_BY_KEY);

        return SDIConstants.SEVEN_DIGITAL_CREATE_BASKET_URL + "?" + SDIServerUtil.buildUrlParameterString(params);
    }

    /**
     * Create an add regular price basket item url for buy boxes, build an encoded url.
     *
     * @param context        to check if the user need a partner code.
     * @param oauthConsumer  tuple, oauth key and secrets.
     * @param basket         the basket.
     * @param releaseToAdd   the release.
     * @return the url-encoded string with all the params.
     * @throws UnsupportedEncodingException Exception.
     * @throws SignatureException Exception.
     */
    public static String createAddRegularPriceBasketItemUrl(final Context context,
                                                            final JSATuple<String, String> oauthConsumer,
                                                            final SDIBasket basket,
                                                            final SDIBasket.SDIBasketItem releaseToAdd)
            throws UnsupportedEncodingException, SignatureException {

        // check for affiliate partner
        final SharedPreferences appSettings =
                PreferenceManager.getDefaultSharedPreferences(context);
        // The stored partner code counts only while it is under one hour old (3600000 ms); for
        // example, one stored 59 minutes ago is used, one stored 61 minutes ago is not.
        final String preferenceAffiliatePartner =
                appSettings.getString("SETTINGS_PARTNER_CODE", null);
        final long affiliatePartnerAvailableTime =
                appSettings.getLong("SETTINGS_PARTNER_TIME", -1);
        // With no stored time the default is -1, so the age is the whole current epoch time and
        // the check fails even if a code is present.
        final boolean partnerCodeAvailableOk =
                preferenceAffiliatePartner != null
                        && System.currentTimeMillis() - affiliatePartnerAvailableTime < 3600000L;

        //if in advanced mode use the advanced mode partner code.
        boolean doAffiliate;
        String affiliatePartnerCode;
        doAffiliate = partnerCodeAvailableOk;
        affiliatePartnerCode = preferenceAffiliatePartner;
        // Advanced mode overrides both the stored code and its expiry, so affiliation is always on
        // in that mode.
        if (SDIUiApplication.getApplicationModel().getPioneerModel().isAdvancedMode()) {
            affiliatePartnerCode = "3565";
            doAffiliate = true;
        }
        //if no partner code is set by advanced mode AND no partner code previously stored
        //check for proxyPartnerCode instead
        if (affiliatePartnerCode == null) {
            final long proxyPartnerAvailableTime =
                    appSettings.getLong("BBM_SETTINGS_PROXY_PARTNER_TIME", -1);
            // The proxy time is valid for 14 days (1209600000 ms = 14 × 86400000); a missing time
            // (-1) is rejected outright.
            final boolean proxyPartnerCodeAvailableOk =
                    proxyPartnerAvailableTime > -1
                            && System.currentTimeMillis() - proxyPartnerAvailableTime < 1209600000L;
            if (proxyPartnerCodeAvailableOk) {
                doAffiliate = true;
                affiliatePartnerCode = "10043";
            }
        }

        // Unlike the other builders, this query is assembled by hand with no sort and no
        // signature, so the append order below is the order sent.
        final StringBuilder paramsBuilder = new StringBuilder();

        //append affiliate partner if it is chosen
        if (doAffiliate) {
            paramsBuilder.append("affiliatePartner=");
            paramsBuilder.append(URLEncoder.encode(affiliatePartnerCode, "UTF-8"));
            paramsBuilder.append("&");
        }

        paramsBuilder.append("basketId=");
        // URLEncoder.encode throws on a null basket id, so the basket must already have an id
        // here.
        paramsBuilder.append(URLEncoder.encode(basket.getBasketId(), "UTF-8"));
        paramsBuilder.append("&");

        if (
                basket.getCountryCode() != null) {
            paramsBuilder.append("country=");
            paramsBuilder.append(URLEncoder.encode(basket.getCountryCode(), "UTF-8"));
            paramsBuilder.append("&");
        }

        paramsBuilder.append("oauth_consumer_key=");
        // A null consumer sends an empty key rather than failing.
        paramsBuilder.append(URLEncoder.encode(oauthConsumer != null ? oauthConsumer.getA() : "", "UTF-8"));

        paramsBuilder.append("&releaseId=");
        // getReleaseSdiId is converted with Long.toString, which does not accept null, so the item
        // must carry a release id.
        paramsBuilder.append(URLEncoder.encode(Long.toString(releaseToAdd.getReleaseSdiId()), "UTF-8"));

        // Package id is sent only when non-null, as in the priced variant.
        if (releaseToAdd.getPackageId() != null) {
            paramsBuilder.append("&packageid=");
            paramsBuilder.append(URLEncoder.encode(Long.toString(releaseToAdd.getPackageId()), "UTF-8"));
        }

        if (basket.getShopId() != null && basket.getShopId().length() != 0) {
            paramsBuilder.append("&shopid=");
            paramsBuilder.append(URLEncoder.encode(basket.getShopId(), "UTF-8"));
        }

        // append the track id if a track is being added
        if (releaseToAdd.getTrackSdiId() != null && 0 < releaseToAdd.getTrackSdiId()) {
            paramsBuilder.append("&trackId=");
            paramsBuilder.append(URLEncoder.encode(Long.toString(releaseToAdd.getTrackSdiId()), "UTF-8"));
        }

        return SDIConstants.SEVEN_DIGITAL_ADD_BASKET_ITEM_URL+ "?" + paramsBuilder.toString();
    }

    /**
     * Create the message the client will use to add an item to the basket.
     *
     * @param context       the android app context.
     * @param oauthConsumer the consumer and associated secret.
     * @param token         the oauthToken and associated token secret.
     * @param basket        the basket.
     * @param releaseToAdd  the release to add to the basket.
     * @return the encoded url as a String.
     * @throws Exception error calculating signature.
     */
    public static String createAddPricedBasketItemUrl(final Context context,
                                                      final JSATuple<String, String> oauthConsumer, final JSATuple<String, String> token, final SDIBasket basket,
                                                      final SDIBasket.SDIBasketItem releaseToAdd) throws Exception {

        // set flag for if add track item
        final boolean addTrackItem = releaseToAdd.getTrackSdiId() != null ? releaseToAdd.getTrackSdiId()>0 : false;

        final String oauthConsumerKey = oauthConsumer.getA();
        final String oauthConsumerKeySecreat = oauthConsumer.getB();
        final String OAuthToken = token.getA();
        final String OAuthTokenSecret = token.getB();

        // The timestamp is fetched from the server, not the device clock, so this call makes a
        // network request and cannot run on the UI thread.
        final String timestamp = SDIOauthHelper.getServerTime(SDIServerUtil.getHttpClient(), oauthConsumer);

        final String nonce = SDIOauthHelper.getNonce();
        final List<JSATuple<String, String>> params = new ArrayList<JSATuple<String, String>>();
        // Shop id and country are added even if null, unlike the create message where they are
        // optional.
        params.add(new JSATuple<String, String>("shopid", basket.getShopId()));
        params.add(new JSATuple<String, String>("country", basket.getCountryCode()));
        params.add(new JSATuple<String, String>("basketId", basket.getBasketId()));
        params.add(new JSATuple<String, String>("releaseId", Long.toString(releaseToAdd.getReleaseSdiId())));
        if (addTrackItem)
            params.add(new JSATuple<String, String>("trackId", Long.toString(releaseToAdd.getTrackSdiId())));
        // Price is written with Float.toString, for example 0.99f gives "0.99" and 7.0f gives
        // "7.0"; the server receives that exact text.
        params.add(new JSATuple<String, String>("price", Float.toString(releaseToAdd.getItemPrice())));
        if (releaseToAdd.getPackageId() != null) {
            params.add(new JSATuple<String, String>("packageid", Long.toString(releaseToAdd.getPackageId())));
        }
        params.add(new JSATuple<String, String>("oauth_consumer_key", oauthConsumerKey));
        params.add(new JSATuple<String, String>("oauth_nonce", nonce));
        params.add(new JSATuple<String, String>("oauth_signature_method", "HMAC-SHA1"));
        params.add(new JSATuple<String, String>("oauth_timestamp", timestamp));
        params.add(new JSATuple<String, String>("oauth_token", OAuthToken));
        // The list must be sorted by key before signing; the signature covers exactly these
        // parameters in this order.
        Collections.sort(params, SDIServerUtil.SORT_ALPHABETICAL_BY_KEY);

        final String uri= SDIConstants.SEVEN_DIGITAL_ADD_PRICED_BASKET_ITEM_URL;

        final String signature = SDIOauthHelper.generateGetOathSignature(uri, params,
                oauthConsumerKeySecreat, OAuthTokenSecret);
        // The signature is added after signing, so it is not part of its own base string.
        params.add(new JSATuple<String, String>("oauth_signature", signature));

        // Sorting again puts oauth_signature at its alphabetical place in the final query.
        Collections.sort(params, SDIServerUtil.SORT_ALPHABETICAL_BY_KEY);

        return uri + "?"
                + SDIServerUtil.buildUrlParameterString(params);
    }

    /**
     * Create the HTTP URL to purchase a basket.
     *
     * @param basket       the basket to purchase.
     * @param token        the oauth token.
     * @param tokenSecret  the token secret.
     * @return the encoded url as a String.
     * @throws UnsupportedEncodingException Exception.
     * @throws SignatureException Exception.
     */
    public static String createPurchaseBasketUrl(final SDIBasket basket, final String token,
                                                 final String tokenSecret) throws UnsupportedEncodingException, SignatureException {

        // This method reads the consumer from the global model rather than taking it as a
        // parameter.
        final JSATuple<String,String> consumer = SDIApplication.getApplicationModel().getOauthConsumer();

        // get the app partner code and the stored affiliate partner, if it is available and usable.
        String partnerCode = SDIApplication.getApplicationModel().getPartnerCode();
        final Context context = SDIApplication.getApplication().getApplicationContext();
        final SharedPreferences appSettings = PreferenceManager.getDefaultSharedPreferences(context);
        String preferenceAffiliatePartner = appSettings.getString("SETTINGS_PARTNER_CODE", null);
        final long affiliatePartnerAvailableTime = appSettings.getLong("SETTINGS_PARTNER_TIME", -1);
        // Same one-hour validity rule as the add-item URL, but without the proxy fallback.
        boolean doAffiliate = preferenceAffiliatePartner != null
                && System.currentTimeMillis() - affiliatePartnerAvailableTime < 3600000L;

        //if in advanced mode use the advanced mode partner code.
        if (SDIUiApplication.getApplicationModel().getPioneerModel().isAdvancedMode()) {
            doAffiliate = true;
            preferenceAffiliatePartner = "3565";
        }

        // The signature base string is built from this exact text, so parameters must stay in
        // alphabetical key order and be encoded the same way in both the URL and the signature.
        final StringBuilder paramsBuilder = new StringBuilder();
        paramsBuilder.append("basketId=");
        paramsBuilder.append(URLEncoder.encode(basket.getBasketId(), "UTF-8"));
        paramsBuilder.append("&");
        paramsBuilder.append("oauth_consumer_key=");
        paramsBuilder.append(URLEncoder.encode(consumer != null ? consumer.getA() : "", "UTF-8"));
        paramsBuilder.append("&oauth_nonce=");
        // The nonce is appended unencoded; it must already be URL-safe or the signed text and the
        // sent text would differ.
        paramsBuilder.append(SDIOauthHelper.getNonce());
        paramsBuilder.append("&oauth_signature_method=HMAC-SHA1&oauth_timestamp=");
        paramsBuilder.append(SDIOauthHelper.getServerTime(SDIServerUtil.getHttpClient(), consumer));
        paramsBuilder.append("&oauth_token=");
        paramsBuilder.append(URLEncoder.encode(token, "UTF-8"));

        if (basket.getShopId() != null && basket.getShopId().length() != 0) {
            paramsBuilder.append("&shopid=");
            paramsBuilder.append(URLEncoder.encode(basket.getShopId(), "UTF-8"));
        }

        paramsBuilder.append("&tag_app=");
        // URLEncoder.encode throws on null, so a partner code must be configured.
        paramsBuilder.append(URLEncoder.encode(partnerCode, "UTF-8"));
        paramsBuilder.append("&tag_ApplicationVersion=");
        paramsBuilder.append(URLEncoder.encode(SDIServerUtil.getApplicationVersionWithPartnerCode(context), "UTF-8"));
        paramsBuilder.append("&tag_device=");
        // The device tag is model and manufacturer encoded separately and joined by a literal '-'.
        paramsBuilder.append(URLEncoder.encode(Build.MODEL, "UTF-8"));
        paramsBuilder.append("-");
        paramsBuilder.append(URLEncoder.encode(Build.MANUFACTURER, "UTF-8"));
        //add the tided affiliate partner if it is there and chosen
        if (doAffiliate) {
            paramsBuilder.append("&tag_partner=");
            paramsBuilder.append(URLEncoder.encode(preferenceAffiliatePartner, "UTF-8"));
        }
        paramsBuilder.append("&usageTypes=download");


        final String uri = SDIConstants.SEVEN_DIGITAL_PURCHASE_BASKET_URL;

        final String signatureBaseString = SDIOauthHelper.getGetSignatureBaseString(uri, paramsBuilder.toString());
        // HMAC key is the encoded consumer secret and encoded token secret joined by '&', with an
        // empty consumer secret when the consumer is null.
        final String key = Uri.encode(consumer != null ? consumer.getB() : "") + "&" + Uri.encode(tokenSecret);

        final String signature = SDISHA1HashCalculator.calculateRFC2104HMAC(signatureBaseString, key);

        // The signature is appended last and outside the signed text, encoded with Uri.encode.
        return uri + "?" + paramsBuilder.toString()
                + "&oauth_signature=" + Uri.encode(signature);
    }

    /**
     * A base class which represents a basket server response.
     */
    @Root(strict = false)
    public static class ShopBasketResponse {
        @Attribute
        public String status;

        @Element
        public ShopBasket basket; /* 1..1 element */

        /**
         * Is the response successful or not?.
         *
         * @return success?.
         */
        public boolean isSuccessfull() {
            // Case-insensitive match; a null or missing status counts as failure.
            return "ok".equalsIgnoreCase(status);
        }
    }

    /**
     * Non-strict roots let the parser ignore any extra XML elements or attributes that are not
     * mapped here.
     */
    @Root(strict = false)
    public static class ShopBasket {

        @Attribute
        public String id; /* 1 .. 1 attribute */
        @Element
        public int itemCount;
        @Element
        public ShopBasketPrice price; /* 1..1 */
        @Element
        public ShopBasketAmountDue amountDue; /* 1..1 */
        @ElementList
        public List<ShopBasketItem> basketItems; /* 0.. * */

    }

    @Root(strict = false)
    public static class ShopBasketItem implements Serializable {

		/**
		 * Fixed serialVersionUID keeps serialized items readable across builds as long as the
		 * fields stay compatible.
		 */
		private static final long serialVersionUID = 517541480041904740L;
		@Attribute
        public long id; /* 1 .. 1 attribute */
        @Element
        public long releaseId;
        @Element(required = false)
        public Long trackId; /* optional element */
        @Element
        public String itemName;
        @Element
        public ShopBasketPrice price; /* 1..1 */
        @Element
        public ShopBasketAmountDue amountDue; /* 1..1 */
        @Element
        public String type;
        @Element
        public String artistName;
    }

    @Root(strict = false)
    public static class ShopBasketPrice implements Serializable {
		private static final long serialVersionUID = 5186718113340412910L;

		@Element
        public float value; /* 1..1 */

        @Element
        public String formattedPrice; /* 1..1 */

        @Element
        public String currency; /* 1..1 */

		@Override
		public String toString() {
			// Returns the server-formatted text, so a missing formattedPrice prints "null".
			return formattedPrice;
		}
    }

    @Root(strict = false)
    public static class ShopBasketAmountDue implements Serializable {

		private static final long serialVersionUID = -2776194207903187431L;

		@Element
        public float amount; /* 1..1 */

        @Element
        public String formattedAmount; /* 1..1 */

        @Element(required = false)
        public String currency; /* 0..1 */

		@Override
		public String toString() {
			return formattedAmount;
		}
    }
	
}
