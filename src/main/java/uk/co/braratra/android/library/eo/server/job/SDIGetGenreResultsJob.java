/*
 * Builds a tag-search URL for artists or releases and fetches it over Apache HttpClient. It
 * decompresses the body when the server marks it gzip, then parses it into shop items. execute
 * reads shop ID and country from preferences, and the tag and request type from a Bundle made by
 * buildArtistBundle or buildReleaseBundle. It broadcasts STARTED before the request and FINISHED
 * only after a non-null parse result. handleException shows a debug toast, broadcasts FAILED with
 * a connectivity message resource, and returns null.
 */
package uk.co.braratra.android.library.eo.server.job;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.List;
import java.util.zip.GZIPInputStream;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.broadcast.JSABroadcastSender;
import nz.co.meldavia.android.runnable.JSAShowDebugToastRunnable;
import nz.co.meldavia.android.tuple.JSATuple;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIConstants;
import uk.co.braratra.android.library.SDIHelper;
import uk.co.braratra.android.library.eo.SDIShopItem;
import uk.co.braratra.android.library.util.SDIGenreResultsUtil;
import uk.co.braratra.android.library.util.SDIServerUtil;

/**
 * This job retrieves the genre results for a particular tag: there are several options for this, currently:
 * <ol>
 * <li>For all artists with a particular tag</li>
 * <li>For all releases with a particular tag</li>
 * </ol>
 */
public final class SDIGetGenreResultsJob extends JSABackgroundJob.SimpleBackgroundJob<List<? extends SDIShopItem>> {
  @Override
  public List<? extends SDIShopItem> execute(
      final Context context,
      final Bundle bundle,
      final Handler callingHandler) throws Exception {


    final String shopId;
    final String countryCode;
    final String genreSdiId;
    final int requestType;

    shopId = SDIApplication.getApplicationModel().getPreferencesModel().getShopId();
    countryCode = SDIApplication.getApplicationModel().getPreferencesModel().getCountryCode();
    genreSdiId = bundle.getString(GENRE_SDI_ID);
    // getInt returns 0 when the key is absent, which equals REQUEST_RELEASE, so a Bundle with no
    // type asks for releases.
    requestType = bundle.getInt(REQUEST_TYPE);

    // started
    JSABroadcastSender.sendBroadcast(
        context, new Intent(FETCH_GENRE_RESULTS_STARTED)
    );

    final List<? extends SDIShopItem> response = retrieveNetworkResponse(
        context, requestType, genreSdiId, shopId, countryCode
    );

    // A null parse result is turned into an exception so FINISHED is never broadcast for it.
    if (response == null) {
      throw new IllegalStateException();
    }

    // completed
    JSABroadcastSender.sendBroadcast(
        context, new Intent(FETCH_GENRE_RESULTS_FINISHED)
    );

    return response;
  }

  private List<? extends SDIShopItem> retrieveNetworkResponse(
      final Context context,
      final int requestType,
      final String genreSdiId,
      final String shopId,
      final String countryCode) throws Exception {

    // A non-zero value means the network check failed, and the request is abandoned before any URL
    // is built.
    if (SDIHelper.errorIfNetworkUnvailable(context) != 0) {
      throw new IllegalStateException();
    }

    if (SDIHelper.errorIfNetworkUnvailable(context) != 0) {
      throw new IllegalStateException();
    }

    final JSATuple<String, String> oAuthConsumer = SDIApplication.getApplicationModel().getOauthConsumer();
    final StringBuilder builder = new StringBuilder();

    // Any type other than REQUEST_ARTIST, including unknown values, takes the release URL; the
    // parser choice at the end follows the same rule.
    if (requestType == REQUEST_ARTIST) {
      builder.append(SDIConstants.SEVEN_DIGITAL_ARTIST_BY_TAG_URL);
    } else {
      builder.append(SDIConstants.SEVEN_DIGITAL_RELEASE_BY_TAG_URL);
    }

    // The tag and consumer key are URL-encoded; for example a tag "rock & roll" becomes
    // "rock+%26+roll". A null consumer sends an empty key.
    builder.append("?tags=").append(URLEncoder.encode(genreSdiId, "UTF-8"));
    builder.append("&oauth_consumer_key=").append(URLEncoder.encode(oAuthConsumer != null ? oAuthConsumer.getA() : "", "UTF-8"));

    // Country and shop ID are appended without encoding, and each is left out entirely when null.
    if (countryCode != null) {
      builder.append("&country=" + countryCode);
    }

    if (shopId != null) {
      builder.append("&shopId=" + shopId);
    }

    // The page size is fixed at 100 results and usage is limited to download.
    builder
        .append("&pageSize=").append(URLEncoder.encode(String.valueOf(100), "UTF-8"))
        .append("&usageTypes=download")
    ;

    final HttpClient httpClient = SDIServerUtil.getHttpClient();
    final HttpGet httpGet = SDIServerUtil.getHttpGet(builder.toString(), true, true);

    // response from the server
    final HttpResponse httpResponse = httpClient.execute(httpGet);

    // getting the original content from the server
    final InputStream inputStream;
    final InputStream responseStream;

    inputStream = httpResponse.getEntity().getContent();
    // Only a Content-Encoding of gzip, in any letter case, gets wrapped in GZIPInputStream; a
    // missing header or any other encoding is read as-is.
    final Header contentEncoding = httpResponse.getFirstHeader("Content-Encoding");
    responseStream = contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")
        ? new GZIPInputStream(inputStream) : inputStream;
    final String response = SDIHelper
        .covertInputStreamToString(responseStream);

    // and parsing it
    if (requestType == REQUEST_ARTIST) {
      return SDIGenreResultsUtil.populateArtistsByTag(response);
    } else {
      return SDIGenreResultsUtil.populateReleasesByTag(response);
    }
  }

  /**
   * Returns null instead of a list, so whatever receives the job result must allow for it.
   */
  @Override
  public List<SDIShopItem> handleException(
      final Context context,
      final Bundle bundle,
      final Exception exception,
      final Handler callingHandler) {

    JSAShowDebugToastRunnable.show(context, "problem retrieving genre results", Toast.LENGTH_LONG);

    final Intent intent;

    intent = new Intent(FETCH_GENRE_RESULTS_FAILED);
    // The extra is an int string resource ID, not text; receivers resolve it with their own
    // Context.
    intent.putExtra(EXTRA_FETCH_GENRE_RESULTS_ERROR, R.string.connectivity_lost_try_again);
    JSABroadcastSender.sendBroadcast(context, intent);

    return null;
  }

  /**
   * Pairs with execute: stores the artist type and the tag under the keys it reads.
   */
  public static final Bundle buildArtistBundle(final String genreSdiId) {
    final Bundle bundle = new Bundle();
    bundle.putInt(REQUEST_TYPE, REQUEST_ARTIST);
    bundle.putString(GENRE_SDI_ID, genreSdiId);
    return bundle;
  }

  /**
   * Same as buildArtistBundle, but selects the release search.
   */
  public static final Bundle buildReleaseBundle(final String genreSdiId) {
    final Bundle bundle = new Bundle();
    bundle.putInt(REQUEST_TYPE, REQUEST_RELEASE);
    bundle.putString(GENRE_SDI_ID, genreSdiId);
    return bundle;
  }

  /**
   * Broadcast action names that listeners use to follow the fetch: STARTED, then FINISHED on
   * success, or FAILED from handleException.
   */
  public static final String FETCH_GENRE_RESULTS_STARTED = "uk.co.braratra.android.intent.action.FETCH_GENRE_RESULTS_STARTED";
  public static final String FETCH_GENRE_RESULTS_FAILED = "uk.co.braratra.android.intent.action.FETCH_GENRE_RESULTS_FAILED";
  public static final String FETCH_GENRE_RESULTS_FINISHED = "uk.co.braratra.android.intent.action.FETCH_GENRE_RESULTS_FINISHED";
  public static final String EXTRA_FETCH_GENRE_RESULTS_ERROR = "EXTRA_FETCH_GENRE_RESULTS_ERROR";

  private static final int REQUEST_ARTIST = 2;
  /**
   * Zero matches getInt's default, which makes releases the fallback request type.
   */
  private static final int REQUEST_RELEASE = 0;

  private static final String GENRE_SDI_ID = "genre_sdi_id";
  private static final String REQUEST_TYPE = "request_type";
}
