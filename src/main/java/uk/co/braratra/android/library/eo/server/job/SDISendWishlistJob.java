/*
 * Uploads the user's whole wishlist as one JSON POST, signed with OAuth 1.0 using both consumer
 * and access-token credentials. The static execute reads the user's wishlist products and the
 * stored wishlist update timestamp from the database. It maps each product into a
 * WishlistRequestItem inside a Request payload, signs the sorted OAuth parameters, and posts the
 * JSON with an Authorization header. The instance execute only gathers the default consumer,
 * access token and user email, then delegates. The result is true only for HTTP 200; the static
 * method's exceptions reach its caller, and handleException answers with a debug toast and false.
 */
package uk.co.braratra.android.library.eo.server.job;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.proguard.JSAKeepNames;
import nz.co.meldavia.android.runnable.JSAShowDebugToastRunnable;
import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSAArrayUtil;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIConstants;
import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.eo.SDIWishlistProduct;
import uk.co.braratra.android.library.eo.server.util.SDIServerJobUtil;
import uk.co.braratra.android.library.oauth.SDIOauthHelper;
import uk.co.braratra.android.library.util.SDIDateUtil;
import uk.co.braratra.android.library.util.SDIServerUtil;

public class SDISendWishlistJob extends JSABackgroundJob.SimpleBackgroundJob<Boolean> {

    // models
    @JSAKeepNames @SuppressWarnings("unused") private static class Request {
        /**
         * The object mapper writes these public fields as the JSON body, keyed by field name.
         */
        public String lastUpdated;
        public List<WishlistRequestItem> products;
    }

    /**
     * Holds the title, version and artist fields, used both for the item itself and for the nested
     * release of a track item.
     */
    @JSAKeepNames @SuppressWarnings("unused") private static class WishlistRequestBaseItem {
        public String artistAppearsAs;
        public String title;
        public String version;
    }

    @JSAKeepNames @SuppressWarnings("unused") private static class WishlistRequestItem extends WishlistRequestBaseItem {
        /**
         * In items built from a product, releaseId is always set, while trackId and release stay
         * null unless the product is a track.
         */
        @JsonDeserialize(as = Long.class)             public Long releaseId;
        @JsonDeserialize(as = Long.class)             public Long trackId;
        public WishlistRequestBaseItem release;

        /**
         * Leaves every field null; Jackson uses a no-argument constructor when reading this type
         * back.
         */
        public WishlistRequestItem() {

        }

        public WishlistRequestItem(SDIWishlistProduct product) {
            super();

            // build up details (a track id of -1 means the item is a whole release)
            final boolean containsTrack = product.getTrackSdiId() != -1L;
            releaseId = product.getReleaseSdiId();
            // A product with track id 42 gets the track title and version, trackId 42, and a
            // nested release holding the release title and version. A product with id -1 gets the
            // release title and version, with trackId and release left null.
            title = containsTrack ? product.getTrackTitle() : product.getReleaseTitle();
            version = containsTrack ? product.getTrackVersion() : product.getReleaseVersion();
            // The item and any nested release both take the same artist name from the product.
            artistAppearsAs = product.getArtistName();

            // if this item contains a track, set the release it belongs to
            if (containsTrack) {
                release = new WishlistRequestBaseItem();
                release.title = product.getReleaseTitle();
                release.version = product.getReleaseVersion();
                release.artistAppearsAs = product.getArtistName();
                trackId = product.getTrackSdiId();
            }
        }
    }

    // builders
    public static Bundle buildBundle() {
        return new Bundle();
    }

    @Override
    public Boolean execute(Context context, Bundle bundle, Handler handler) throws Exception {

        // get tuples
        JSATuple<String, String> consumer = SDIServerJobUtil.getDefaultConsumer();
        JSATuple<String, String> accessTokenTuple = SDIServerJobUtil.getDefaultAccessTokenTuple();

        // use static implementation for translation of getting items
        final String userEmail = SDIApplication.getApplicationModel().getUserEmail();
        return execute(context, userEmail, consumer, accessTokenTuple);
    }

    /**
     * note:
     * exceptions are not caught here; they are left to the caller
     */

    public static Boolean execute(Context context, String userEmail, JSATuple<String, String> consumerTuple, JSATuple<String, String> accessTokenTuple) throws Exception {

        // get database and hold on to it
        SDIDbHelper dbHelper = SDIApplication.getDbHelper();
        // This one handle serves both the wishlist query and the timestamp lookup below.
        SQLiteDatabase database = dbHelper.getReadableDatabase();

        // get this user's wishlist details
        List<SDIWishlistProduct> wishlistProducts = SDIWishlistProduct.getAllWishlistProducts(database, userEmail);

        // build up the payload able to be sent
        final Request payload = new Request();
        // The value is the user-action timestamp stored under the wishlist key, converted by the
        // date utility into the string form the payload carries.
        payload.lastUpdated = SDIDateUtil.getLongAsWindowsString(dbHelper
                .getUserActionTimestampDatabase()
                .getItem("WISHLIST_LAST_UPDATE_KEY", database, false)
                .getTimestamp());

        // Each wishlist product becomes one request item through the product constructor above.
        payload.products = JSAArrayUtil.map(wishlistProducts, new JSAArrayUtil.MapFunction<SDIWishlistProduct, WishlistRequestItem>() {
            @Override
            public WishlistRequestItem map(SDIWishlistProduct original) {
                return new WishlistRequestItem(original);
            }
        });

        // the wishlist resource url is kept in SDIConstants
        final String url = SDIConstants.SEVEN_DIGITAL_WISHLIST_URL;

        // consumer and access token credentials
        String consumerKey = consumerTuple.getA();
        String consumerSecret = consumerTuple.getB();
        String token = accessTokenTuple.getA();
        String tokenSecret = accessTokenTuple.getB();

        // build up the oauth configurations
        final String timestamp = Long.toString(SDIOauthHelper.getServerTimeInMillis(SDIServerUtil.getHttpClient(), null) / 1000L);
        // The timestamp above is whole seconds from getServerTimeInMillis, so 5999 ms gives "5".
        final String nonce = SDIOauthHelper.getNonce();
        final List<JSATuple<String, String>> tuples = new ArrayList<JSATuple<String, String>>();
        tuples.add(new JSATuple<String, String>("oauth_consumer_key", consumerKey));
        tuples.add(new JSATuple<String, String>("oauth_nonce", nonce));
        tuples.add(new JSATuple<String, String>("oauth_signature_method", "HMAC-SHA1"));
        tuples.add(new JSATuple<String, String>("oauth_timestamp", timestamp));
        // Unlike the ping log job, this request includes oauth_token, so the signature below needs
        // the token secret as well as the consumer secret.
        tuples.add(new JSATuple<String, String>("oauth_token", token));
        tuples.add(new JSATuple<String, String>("oauth_version", "1.0"));
        // Sorted before signing, because the signature covers the parameters in this order.
        Collections.sort(tuples, SDIServerUtil.SORT_ALPHABETICAL_BY_KEY);

        // build up signature
        final String signature = SDIOauthHelper.generatePostOauthSignature(url, tuples, consumerSecret, tokenSecret);

        // convert object to json
        final String json = SDIApplication.getObjectMapper().writeValueAsString(payload);

        // add the signature into the parameters, re-sort
        tuples.add(new JSATuple<String, String>("oauth_signature", signature));
        // Re-sorting after adding oauth_signature keeps the header parameters in the same key
        // order as the signed set.
        Collections.sort(tuples, SDIServerUtil.SORT_ALPHABETICAL_BY_KEY);

        // add this to the post request
        final HttpClient httpClient = SDIServerUtil.getHttpClient();
        final HttpPost httpPost = SDIServerUtil.getHttpPost(url, true, true);
        httpPost.addHeader("Content-Type", "application/json");
        httpPost.addHeader("Authorization", "OAuth " + SDIServerUtil.buildBodyParameterString(tuples));
        // The body is encoded as UTF-8, so titles and artist names outside ASCII reach the server
        // intact.
        httpPost.setEntity(new StringEntity(json, "UTF-8"));

        // execute the request
        final HttpResponse response = httpClient.execute(httpPost);
        // Only 200 counts as success; any other status gives false, while network failures throw
        // to the caller.
        return response.getStatusLine().getStatusCode() == HttpStatus.SC_OK;
    }

    @Override
    public Boolean handleException(Context context, Bundle bundle, Exception exception, Handler handler) {
        SDIApplication.isDebugging();
        // Whatever the exception, the job reports false, the same value as an unsuccessful status.
        JSAShowDebugToastRunnable.show(context, "problem sending wishlist", Toast.LENGTH_LONG);
        return false;
    }
}
