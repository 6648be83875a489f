/*
 * Runs a shop artist search in the background and wraps the parsed artists in a Result for the
 * caller. The job framework calls the first a method, which reads the query and page size that
 * createArguments stored in the Bundle. It then adds the OAuth consumer and the shop's country and
 * id from the application model and passes everything to the static search method. search builds a
 * sorted query string, executes the request, unwraps gzip bodies and parses the XML into artist
 * items. If an exception occurs, the second a method returns a Result that carries only a
 * connectivity message.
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
import nz.co.meldavia.android.runnable.JSAShowToastRunnable;
import nz.co.meldavia.android.tuple.JSATuple;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIConstants;
import uk.co.braratra.android.library.SDIHelper;
import uk.co.braratra.android.library.ui.helper.SDISearchResultArtistItem;
import uk.co.braratra.android.library.util.SDIServerUtil;
import uk.co.braratra.android.library.util.SDIXmlUtil;

public class SDIGetShopSearchArtistsJob extends JSABackgroundJob.SimpleBackgroundJob<SDIGetShopSearchArtistsJob.Result> {

	@Override
	public Result a(Context context, Bundle state, Handler handler) throws Exception {
		return executeSearch(context, state, handler);
	}

	@Override
	public Result a(Context context, Bundle state, Exception e, Handler handler) {
		return onError(context, state, e, handler);
	}

	/**
	 * The keys written here must match the ones read in executeSearch; if pageSize is missing,
	 * getInt reads it back as 0.
	 */
	public static Bundle createArguments(String query, int pageSize) {
		Bundle bundle = new Bundle();
		bundle.putString("extra_query", query);
		bundle.putInt("pageSize", pageSize);
		return bundle;
	}

	public Result executeSearch(Context context, Bundle state, Handler handler) throws Exception {
		final String query = state.getString("extra_query");
		final int pageSize = state.getInt("pageSize");
		final JSATuple<String, String> consumer = SDIApplication.getModel().getOauthConsumer();
		// A missing query throws here, before the shop details are read from the model.
		if (query == null) {
			throw new IllegalArgumentException();
		}
		return search(query, pageSize, consumer, SDIApplication.getModel().getShop().getCountryCode(), SDIApplication.getModel().getShop().getShopId());
	}

	public static Result search(String query, int pageSize, JSATuple<String, String> consumer, String country, String shopId) throws Exception {
		if (query == null) {
			throw new IllegalArgumentException();
		}
		// Without a consumer, the oauth_consumer_key parameter is still sent, with an empty value.
		String consumerId = (consumer != null) ? consumer.getA() : "";
		// create url
		StringBuffer dataURL = new StringBuffer(SDIConstants.SHOP_SEARCH_ARTISTS_URL);
		// build the sorted query parameters
		final List<JSATuple<String, String>> sortedProperties = new ArrayList<JSATuple<String, String>>();
		sortedProperties.add(new JSATuple<String, String>("q", query));
		sortedProperties.add(new JSATuple<String, String>("oauth_consumer_key", consumerId));
		sortedProperties.add(new JSATuple<String, String>("pageSize", Integer.toString(pageSize)));
		// country and shopId are optional; when they are null the parameter is left out instead of
		// being sent empty.
		if (country != null) {
			sortedProperties.add(new JSATuple<String, String>("country", country));
		}
		if (shopId != null) {
			sortedProperties.add(new JSATuple<String, String>("shopId", shopId));
		}
		// Parameters are ordered with the shared comparator before joining, so the query string
		// does not depend on the order they were added.
		Collections.sort(sortedProperties, SDIServerUtil.PARAMETER_COMPARATOR);
		dataURL.append("?").append(SDIServerUtil.buildQueryString(sortedProperties));
		// execute request
		HttpResponse xmlResponse = SDIServerUtil.getHttpClient().execute(SDIServerUtil.createRequest(dataURL.toString(), true, true));
		InputStream is = xmlResponse.getEntity().getContent();
		final Header contentEncoding = xmlResponse.getFirstHeader("Content-Encoding");
		// The header is compared case-insensitively; only gzip is unwrapped, and any other
		// encoding is read as-is.
		if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
			is = new GZIPInputStream(is);
		}
		// parse the list
		final List<SDISearchResultArtistItem> artistItems = SDIXmlUtil.SearchHelper.parseArtists(SDIHelper.streamToString(is));
		// 0 means no message; a null or empty artist list gives the no-results string, so callers
		// can show messageResourceId whenever it is non-zero.
		final int resultsMessage;
		if (artistItems == null || artistItems.isEmpty()) {
			resultsMessage = R.string.sorry_your_search_returned_no_results;
		} else {
			resultsMessage = 0;
		}
		return new Result(artistItems, resultsMessage);
	}

	public Result onError(Context context, Bundle state, Exception e, Handler handler) {
		if (SDIApplication.isDebugMode()) {
			handler.post(new JSAShowToastRunnable(context, "problem retrieving release tracks", Toast.LENGTH_LONG));
		}
		// Error results have a null artist list, so callers must check messageResourceId or the
		// list before using it.
		return new Result(R.string.connectivity_lost_try_again);
	}

	/**
	 * Immutable pair of the artist list and an optional string resource id; the two-argument
	 * constructor is private, so outside code can only build message-only results.
	 */
	public static class Result {
		public final List<SDISearchResultArtistItem> artistItems;
		public final int messageResourceId;

		private Result(List<SDISearchResultArtistItem> artistItems, int messageResourceId) {
			this.artistItems = artistItems;
			this.messageResourceId = messageResourceId;
		}

		public Result(int messageResourceId) {
			this(null, messageResourceId);
		}
	}
}
