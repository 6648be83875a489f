/*
 * Asks the server to select a stored credit card, using a form POST signed with OAuth 1.0
 * HMAC-SHA1. The instance execute reads the card from a bundle made by buildBundle. It takes the
 * consumer, access token and country code from the application model and hands them to the static
 * execute, which callers can also invoke directly with explicit credentials. The static method
 * fetches a server timestamp, signs the parameters, posts cardId, country and the consumer key,
 * and answers true only when the reply contains an ok status. handleException shows a debug toast
 * and answers false.
 */
package uk.co.braratra.android.library.eo.server.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.runnable.JSAShowDebugToastRunnable;
import nz.co.meldavia.android.tuple.JSATuple;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIConstants;
import uk.co.braratra.android.library.SDIHelper;
import uk.co.braratra.android.library.eo.SDICreditCard;
import uk.co.braratra.android.library.oauth.SDIOauthHelper;
import uk.co.braratra.android.library.util.SDIServerUtil;

public final class SDISelectCreditcardJob extends JSABackgroundJob.SimpleBackgroundJob<Boolean> {

    private static final String EXTRA_CREDIT_CARD = "extra_credit_card";

    /**
     * The card is stored as a Serializable under EXTRA_CREDIT_CARD, and execute casts it back, so
     * the bundle has to come from here.
     */
    public static Bundle buildBundle(final SDICreditCard creditCard) {
        final Bundle bundle = new Bundle();
        bundle.putSerializable(EXTRA_CREDIT_CARD, creditCard);
        return bundle;
    }

    public SDISelectCreditcardJob() {
    }

    @Override
    public Boolean execute(final Context context, final Bundle extras, final Handler handler) throws Exception {
        final SDICreditCard sdiCreditCard = (SDICreditCard) extras.getSerializable(EXTRA_CREDIT_CARD);

        return execute(context, SDIApplication.getApplicationModel().getOauthConsumer(),
                SDIApplication.getApplicationModel().getServerAccessToken(),
                sdiCreditCard,
                SDIApplication.getApplicationModel().getPreferencesModel().getCountryCode());
    }

    /**
     * Selects the given credit card on the server with a signed oauth post request.
     *
     * @throws Exception connection errors, bad response etc.
     */
    public static Boolean execute(final Context context, final JSATuple<String, String> consumer, final JSATuple<String, String> token,
                                  final SDICreditCard sdiCreditCard, final String countryCode) throws Exception {
        final String url = SDIConstants.SEVEN_DIGITAL_SELECT_CREDIT_CARD;
        // A null token, or a null half of it, becomes an empty string, so signing and header
        // building get no nulls. For the consumer only the tuple itself is checked for null.
        final String tokenA = (token != null && token.getA() != null) ? token.getA() : "";
        final String tokenB = (token != null && token.getB() != null) ? token.getB() : "";
        final String consumerA = (consumer != null) ? consumer.getA() : "";
        final String consumerB = (consumer != null) ? consumer.getB() : "";

        // fetch the server time for the timestamp
        final String timestamp = SDIOauthHelper.getServerTime(SDIServerUtil.getHttpClient(), consumer);
        final String nonce = SDIOauthHelper.getNonce();

        // A bundle without a card leaves sdiCreditCard null, and this call then throws.
        final String cardId = Long.toString(sdiCreditCard.getSdiId());

        final List<JSATuple<String, String>> parameters = new ArrayList<JSATuple<String, String>>();
        parameters.add(new JSATuple<String, String>("cardId", cardId));
        parameters.add(new JSATuple<String, String>("country", countryCode));
        parameters.add(new JSATuple<String, String>("oauth_consumer_key", consumerA));
        Collections.sort(parameters, SDIServerUtil.SORT_ALPHABETICAL_BY_KEY);
        // Built while the list holds only cardId, country and oauth_consumer_key, before the
        // oauth_ protocol entries are appended.
        final List<NameValuePair> pairs = SDIServerUtil.buildNameValuePairList(parameters);

        // add oauth_nonce, oauth_signature_method, oauth_timestamp, oauth_token and oauth_version
        parameters.add(new JSATuple<String, String>("oauth_nonce", nonce));
        parameters.add(new JSATuple<String, String>("oauth_signature_method", "HMAC-SHA1"));
        parameters.add(new JSATuple<String, String>("oauth_timestamp", timestamp));
        parameters.add(new JSATuple<String, String>("oauth_token", tokenA));
        parameters.add(new JSATuple<String, String>("oauth_version", "1.0"));
        // The signature is computed over this sorted list, which holds both the body fields and
        // the oauth_ fields, as OAuth 1.0 requires for its base string.
        Collections.sort(parameters, SDIServerUtil.SORT_ALPHABETICAL_BY_KEY);

        // calculate the signature
        final String oauthSignature = SDIOauthHelper.generatePostOauthSignature(url, parameters, consumerB, tokenB);

        // add the signature
        parameters.add(new JSATuple<String, String>("oauth_signature", oauthSignature));
        // The signature is added only after signing, because it cannot cover itself. With
        // alphabetical keys it lands between oauth_nonce and oauth_signature_method, since the
        // shorter prefix sorts first.
        Collections.sort(parameters, SDIServerUtil.SORT_ALPHABETICAL_BY_KEY);

        // build up the post request
        final HttpClient client = SDIServerUtil.getHttpClient();
        final HttpPost post = SDIServerUtil.getHttpPost(url, true, true);
        post.addHeader("Content-Type", "application/x-www-form-urlencoded");
        // The Authorization header carries the whole sorted parameter list, including the body
        // fields and the signature.
        post.addHeader("Authorization", "OAuth " + SDIServerUtil.buildBodyParameterString(parameters));
        post.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));

        // execute and parse the result
        final HttpResponse response = client.execute(post);
        final InputStream inputStream = response.getEntity().getContent();
        final Header contentEncoding = response.getFirstHeader("Content-Encoding");
        // Decompression happens only when Content-Encoding equals "gzip", ignoring case. A missing
        // or different header means the stream is read as is.
        final boolean expandGzip = contentEncoding != null &&
                (contentEncoding.getValue().equalsIgnoreCase("gzip"));
        final InputStream stream = (expandGzip ? new GZIPInputStream(inputStream) : inputStream);
        final String content = SDIHelper.covertInputStreamToString(stream);

        // Success is a substring match on the raw body: any reply containing status="ok" yields
        // true, and every other reply yields false.
        if (content.contains("status=\"ok\"")) {
            return true;
        }

        return false;
    }

    @Override
    public Boolean handleException(final Context context, final Bundle extras, final Exception exception, final Handler handler) {
        // Answers false, the same value the caller gets for a reply without an ok status.
        JSAShowDebugToastRunnable.show(context, "problem selecting credit card", Toast.LENGTH_LONG);
        return false;
    }

}
