package uk.co.braratra.android.library.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.text.format.DateFormat;
import android.widget.Toast;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import nz.co.meldavia.android.util.JSAResourceUtil;

import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDIBasket;
import uk.co.braratra.android.library.eo.SDIRelease;
import uk.co.braratra.android.library.eo.model.SDIPackage;
import uk.co.braratra.android.library.model.SDIShopHomeModel;
import uk.co.braratra.android.library.ui.SDIShopArtistDetailsActivity;

public class SDIUiShopUtil {

    // resources
    private static final String RESOURCE_CREDIT_CARD_TYPE_CARD_TYPES = "card_types";

    /**
     * Start shop artist details activity.
     * @param sourceActivity Activity to be used for navigation start
     * @param artistSdiId SDI id of the artist to be shown in shop
     * @param analyticsArtistName Artist name to be used for analytics
     * @param analyticsReleaseType Release type to be used for analytics
     * @param sourceIsNewAppLaunch Whether navigating up should finish rather than return to the shop
     */
    public static void startShopArtistActivity(Activity sourceActivity, long artistSdiId, String analyticsArtistName, String analyticsReleaseType, boolean sourceIsNewAppLaunch) {
        // The flag selects the up-navigation mode: "up_home_finish" for a fresh app launch,
        // "up_home_shop" otherwise.
        SDIShopArtistDetailsActivity.startActivity(sourceActivity, artistSdiId, analyticsArtistName, analyticsReleaseType, sourceIsNewAppLaunch ? "up_home_finish" : "up_home_shop");
    }

    /**
     * Records the session purchases, syncs the locker for each item, logs analytics and shows a
     * preorder toast. The toast names the release date when exactly one item is a preorder, and
     * shows a count otherwise.
     */
    public static void onPurchaseSuccess(Context context, SDIBasket basket, SDIShopUtil.PaymentAvenue paymentAvenue) {

        // get basket items
        final List<SDIBasket.SDIBasketItem> basketItems = basket.getBasketItems();

        // collect purchased track and release ids
        List<Long> trackSdiIds = new LinkedList<>();
        List<Long> releaseSdiIds = new LinkedList<>();

        // increment preorder counts
        int preorderCount = 0;

        SDIBasket.SDIBasketItem preorderBasketItem = null;

        // use high quality if any high quality is purchased
        boolean wasLastPurchaseHQ = false;

        // iterate basket items
        for(SDIBasket.SDIBasketItem basketItem : basketItems) {

            // basket item is a track if it has a positive track id
            boolean basketItemIsTrack = basketItem.getTrackSdiId() != null && basketItem.getTrackSdiId() > 0;

            // cache added track sdi ids for later
            if(basketItemIsTrack) {
                // Items with a null or non-positive track id are treated as releases.
                trackSdiIds.add(basketItem.getTrackSdiId());
            } else {
                releaseSdiIds.add(basketItem.getReleaseSdiId());
            }

            // increment preorder only if track is not released
            boolean isReleased = SDIRelease.isReleased(basketItem.getReleaseDate());
            if(!isReleased) {
                // Counts every unreleased item, whether it is a track or a release; the last one
                // seen is kept for the single-preorder toast.
                preorderCount++;

                // remember the preorder item
                preorderBasketItem = basketItem;
            }

            // handle this basket item locker
            syncLockerBasketItem(context, basketItem);

            // Once any item's package is high quality, the flag stays true for the rest of the
            // loop.
            wasLastPurchaseHQ |= basketItem.getPackageId() != null && SDIPackage.Type.getById(basketItem.getPackageId()).isHighQuality();
        }

        SDIShopHomeModel shopHomeModel = SDIApplication.getApplicationModel().getShopHomeModel();
        // Track and release ids go into the same session set, so a track and a release with the
        // same numeric id are not told apart there.
        shopHomeModel.addSessionPurchasedSdiIds(trackSdiIds);
        shopHomeModel.addSessionPurchasedSdiIds(releaseSdiIds);
        
        // log this purchase for stats purposes
        SDIAnalyticsUtil.trackEventBuyPurchaseSuccess();
        SDIAnalyticsUtil.trackEventBuyPurchaseSuccessFormatType(wasLastPurchaseHQ);

        // purchase complete so log transaction and event success
        SDIUiAnalyticsUtil.trackPurchase(basket);
        SDIAnalyticsUtil.trackEventBuyCompletePurchaseWithPaymentAvenue(paymentAvenue);
        
        // one preorder use different message
        if(preorderCount == 1) {
            // preorderBasketItem is non-null here because the count is 1.
            toastPreorderItem(context, preorderBasketItem, 5000L);
            
        // pre download tracks
        } else {
            // Passes a download count of 0, so the toast can only report preorders; with no
            // preorders nothing is shown.
            toastDownloadPreorderItems(context, 0, preorderCount, 5000L);
        }                
    }
    
    public static void onPurchaseFailure(Context context, SDIBasket basket, Exception ex) {
    	
    	// extract failure message if available
    	final String failureMessage = ex != null ? ex.getMessage() : null;
    	
    	// A null exception gives a null failure message.
    	onPurchaseFailure(context, basket, failureMessage);
    }

    public static void onPurchaseFailure(Context context, SDIBasket basket, String failureMessage) {
     	SDIAnalyticsUtil.trackEventBuyPurchaseFailure(failureMessage);
    }

    private static void syncLockerBasketItem(Context context, SDIBasket.SDIBasketItem basketItem) {

        // Unlike onPurchaseSuccess, only -1 counts as "no track" here; 0 or other negative ids
        // sync by track.
        boolean basketItemHasExternalTrackId = basketItem.getTrackSdiId() != null && basketItem.getTrackSdiId() != -1;
        SDIRelease.isReleased(basketItem.getReleaseDate());

        // if basket item has track id, sync locker by track
        if (basketItemHasExternalTrackId) {
            SDIApplication.getDataHub().syncLockerTrack(basketItem.getTrackSdiId(), basketItem.getReleaseSdiId(), false);

        // if basket item does not have a track id, sync locker by release
        } else {
            SDIApplication.getDataHub().syncLockerRelease(basketItem.getReleaseSdiId(), false);
        }
    }

    private static void toastDownloadPreorderItems(Context context, int downloadCount, int preorderCount, long durationMs) {

        // don't print message if no message needed...
        if(downloadCount == 0 && preorderCount == 0) return;

        // setup message
        Resources res = context.getResources();
        StringBuilder message = new StringBuilder();

        // set download section of message
        if(downloadCount != 0) {
            // Quantity strings pick the plural form from the count and also format it into the
            // text.
            message.append(res.getQuantityString(R.plurals.queuing_d_downloads, downloadCount, downloadCount));
        }

        // separator
        if(downloadCount != 0 && preorderCount != 0) {
            // The separator is added only when both parts are present, e.g. "2 downloads; 1
            // preordered".
            message.append("; ");
        }

        // set preorder section of message
        if(preorderCount != 0) {
            message.append(res.getQuantityString(R.plurals.d_items_preordered, preorderCount, preorderCount));
        }

        // present message to user
        SDIApplication.showToast(message.toString(), Toast.LENGTH_LONG, durationMs);
    }

    private static void toastPreorderItem(Context context, SDIBasket.SDIBasketItem basketItem, long duration) {

        final String message = context.getString(R.string.this_is_a_preorder_item) + " ";

        final StringBuffer sb = new StringBuffer();
        sb.append(message);

        DateTimeFormatter format = ISODateTimeFormat.dateTimeParser();
        // The release date must be an ISO-8601 string; a malformed value makes the parser throw.
        long millis = format.parseMillis(basketItem.getReleaseDate());
        Date date = new Date(millis);

        // Formats the date in the user's locale date format.
        java.text.DateFormat df = DateFormat.getDateFormat(context);
        sb.append(df.format(date));

        SDIApplication.showToast(sb.toString(), Toast.LENGTH_LONG, duration);
    }

    /**
     * Uses the per-country override at the shop's index, and the app-wide help URL when the shop
     * is unknown or the override is null.
     */
    public static String getCountryHelpUrl(Context context, String shopId) {
        final int resourceIndex = getCountryResourceIndex(context, shopId);
        if (resourceIndex == -1)
            return context.getString(R.string._help_url);
        // The override array must line up index-for-index with country_shop_id_values, or this
        // indexes the wrong country or goes out of bounds.
        final String resourceUrl = context.getResources().getStringArray(uk.co.braratra.android.library.R.array.country_help_url_overides)[resourceIndex];
        return resourceUrl == null ? context.getString(R.string._help_url) : resourceUrl;
    }

    public static String getCountryForgotPasswordUrl(Context context, String shopId) {
        final int resourceIndex = getCountryResourceIndex(context, shopId);
        if (resourceIndex == -1)
            return context.getString(R.string._forgot_password_url);
        final String resourceUrl = context.getResources().getStringArray(uk.co.braratra.android.library.R.array.country_forgot_password_url_overides)[resourceIndex];
        return resourceUrl == null ? context.getString(R.string._forgot_password_url) : resourceUrl;
    }

    public static String getCountryTermsAndConditionsUrl(Context context, String shopId) {
        final int resourceIndex = getCountryResourceIndex(context, shopId);
        if (resourceIndex == -1)
            return context.getString(R.string._terms_and_conditions_url);
        final String resourceUrl = context.getResources().getStringArray(uk.co.braratra.android.library.R.array.country_terms_and_conditions_url_overides)[resourceIndex];
        return resourceUrl == null ? context.getString(R.string._terms_and_conditions_url) : resourceUrl;
    }

    public static String[] getCountryCreditCardTypes(Context context, String shopId) {

        // get resource index
        final int resourceIndex = getCountryResourceIndex(context, shopId);

        // if defaulting to app wide defaults
        if (resourceIndex == -1) {
            // An unknown shop id gets the default card types.
            return context.getResources().getStringArray(uk.co.braratra.android.library.R.array.default_credit_card_types);
        }


        final JSAResourceUtil.ParseConstraints mapConstraints = new JSAResourceUtil.ParseConstraints()
                                                                         .constrainToResourceId(RESOURCE_CREDIT_CARD_TYPE_CARD_TYPES);
        // Entries in the map array are positional and must line up with country_shop_id_values.
        final Map map = (Map) JSAResourceUtil.parseMapArray(context.getResources(), uk.co.braratra.android.library.R.xml.arrays, "country_credit_card_types_overides", mapConstraints).get(resourceIndex);
        final Integer resourceId = (Integer) map.get(RESOURCE_CREDIT_CARD_TYPE_CARD_TYPES);

        // fall back to the defaults if none specified
        if (resourceId == null || resourceId == 0) {
            return context.getResources().getStringArray(uk.co.braratra.android.library.R.array.default_credit_card_types);
        }

        return context.getResources().getStringArray(resourceId);
    }

    /**
     * Returns the position of shopId in country_shop_id_values, or -1 when it is absent or null.
     */
    public static int getCountryResourceIndex(Context context, String shopId) {

        // get current shop id values
        final String[] shopIds = context.getResources().getStringArray(R.array.country_shop_id_values);

        // match appropriate index
        for (int idx = 0; idx < shopIds.length; idx++) {
            // Comparison is exact and case-sensitive.
            if (shopIds[idx].equals(shopId))
                return idx;
        }

        // return default value
        return -1;
    }
}
