/*
 * Static shop helpers for two jobs: telling whether a user is logged in, and building an editorial
 * request URL. Login is decided solely by whether the application model holds a server access
 * token. The editorial overloads fill in the country code and OAuth consumer from the global
 * application model, then join everything onto a base URL.
 */
package uk.co.braratra.android.library.shop;

import android.content.Context;

import nz.co.meldavia.android.tuple.JSATuple;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.SDIConstants;

public class SDIShopHelper {

    public static boolean isUserLoggedIn(final Context pContext) {
        return isUserLoggedIn(SDIApplication.getApplicationModel());
    }

    public static boolean isUserLoggedIn() {
        return isUserLoggedIn(SDIApplication.getApplicationModel());
    }

    public static boolean isUserLoggedIn(final SDIApplicationModel pModel) {
        return pModel.getServerAccessToken() != null;
    }

    public static String getEditorialURLForKey(final String pKey) {
        // The country code comes from the preferences model held by the application model.
        return getEditorialURLForKey(pKey, SDIApplication.getApplicationModel().getPreferencesModel().getCountryCode());
    }

    @Deprecated
    public static String getEditorialURLForKey(final String pKey, final String pCountryCode) {
        return getEditorialURLForKey(SDIApplication.getApplicationModel().getOauthConsumer(), pKey, pCountryCode);
    }

    /**
     * Values are appended as given, with no encoding. A null consumer gives an empty
     * oauth_consumer_key, and a null key becomes the text "null". For example, key "top" and
     * country "GB" produce base?key=top&country=GB&oauth_consumer_key=A&usageTypes=download, where
     * A is the consumer's first value.
     */
    public static String getEditorialURLForKey(final JSATuple<String, String> pOauthConsumerDetails, final String pKey, final String pCountryCode) {
        return SDIConstants.SEVEN_DIGITAL_EDITORIAL + "?" +
                "key" + "=" + pKey + "&" +
                "country" + "=" + pCountryCode + "&" +
                "oauth_consumer_key" + "=" + (pOauthConsumerDetails != null ? pOauthConsumerDetails.getA() : "") + "&" +
                "usageTypes=download";
    }
}
