/*
 * Fetches an artist's top tracks from the remote top tracks service as chart tracks. buildBundle
 * packs the artist id and the page size, which defaults to 50. execute reads them and builds a
 * key-sorted query that adds HD package ids, country and shop when they apply. It then issues a
 * GET and unzips a gzip body. The text goes through parseResponse, and a null list makes execute
 * read an error resource id from the same XML; handleException substitutes the connectivity
 * message.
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
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIConstants;
import uk.co.braratra.android.library.SDIHelper;
import uk.co.braratra.android.library.eo.SDIChartTrack;
import uk.co.braratra.android.library.util.SDIChartTracksArtistUtil;
import uk.co.braratra.android.library.util.SDIServerUtil;
import uk.co.braratra.android.library.util.SDIXmlUtil;

public class SDIGetArtistTopTracksJob extends JSABackgroundJob.SimpleBackgroundJob<SDIGetArtistTopTracksJob.Result> {

    private static final String ARTIST_SDI_ID = "artistSdiId";
    private static final String PAGE_SIZE = "pageSize";

    /**
     * Used by the single-argument buildBundle; being private, it cannot be referenced by callers
     * directly.
     */
    private static final int DEFAULT_PAGE_SIZE = 50;

    public static Bundle buildBundle(long artistSdiId) {
        return buildBundle(artistSdiId, DEFAULT_PAGE_SIZE);
    }

    public static Bundle buildBundle(long artistSdiId, int pageSize) {
        Bundle bundle = new Bundle();
        bundle.putLong(ARTIST_SDI_ID, artistSdiId);
        bundle.putInt(PAGE_SIZE, pageSize);
        return bundle;
    }

    @Override
    public Result execute(Context context, Bundle bundle, Handler handler) throws Exception {

        // gets parameters to call
        JSATuple<String, String> oauthConsumer = SDIApplication.getApplicationModel().getOauthConsumer();
        // getLong without a default returns 0 for a missing key, so the -1 check only rejects an
        // id stored as -1.
        long artistSdiId = bundle.getLong(ARTIST_SDI_ID);
        // Also 0 when absent, although both buildBundle overloads store it.
        int pageSize = bundle.getInt(PAGE_SIZE);

        // check bundle
        if (artistSdiId == -1L) {
            throw new IllegalArgumentException();
        }

        // build url
        String requestedCountryCode = SDIApplication.getApplicationModel().getPreferencesModel().getCountryCode();
        String shopId = SDIApplication.getApplicationModel().getPreferencesModel().getShopId();
		// An absent consumer still sends oauth_consumer_key, with an empty value.
		String oauthConsumerKey = oauthConsumer != null ? oauthConsumer.getA() : "";
		StringBuffer urlBuilder = new StringBuffer(SDIConstants.SEVEN_DIGITAL_ARTIST_TOP_TRACKS_URL);
		List<JSATuple<String, String>> getParameters = new ArrayList<>();
		getParameters.add(new JSATuple<>("artistid", Long.toString(artistSdiId)));
		getParameters.add(new JSATuple<>("oauth_consumer_key", oauthConsumerKey));
		if (SDIApplication.getRuntimeConfig().isHdOnly()) {
			getParameters.add(new JSATuple<>("packageIds", "9,12,16,17")); // restrict to the HD package ids
		}
        getParameters.add(new JSATuple<>("pageSize", Integer.toString(pageSize)));
		getParameters.add(new JSATuple<>("usageTypes", "download"));
		if (requestedCountryCode != null) {
			getParameters.add(new JSATuple<>("country", requestedCountryCode));
		}
		if (shopId != null) {
			getParameters.add(new JSATuple<>("shopId", shopId));
		}
		// Sorting by key fixes the parameter order in the query string regardless of insertion
		// order.
		Collections.sort(getParameters, SDIServerUtil.SORT_ALPHABETICAL_BY_KEY);
		urlBuilder.append("?").append(SDIServerUtil.buildUrlParameterString(getParameters));

		// execute query
		DefaultHttpClient httpClient = SDIServerUtil.getHttpClient();
		HttpGet httpGet = SDIServerUtil.getHttpGet(urlBuilder.toString(), true, true);
        HttpResponse response = httpClient.execute(httpGet);
		InputStream responseStream = response.getEntity().getContent();

		// de-compress input stream (if required)
		Header contentEncoding = response.getFirstHeader("Content-Encoding");
		// Only a gzip Content-Encoding, matched ignoring case, wraps the stream; other bodies are
		// read directly.
		if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
			responseStream = new GZIPInputStream(responseStream);
		}

		// retrieve results
		String responseString = SDIHelper.covertInputStreamToString(responseStream);

        // build result
        Result result = new Result();
        // A null list from parseResponse is the failure signal; on success mErrorResultResId stays
        // 0.
        result.mArtistChartTracks = parseResponse(responseString, artistSdiId);
        if(result.mArtistChartTracks == null) {
            result.mErrorResultResId = SDIXmlUtil.unmarshallErrorCodeResId(responseString);
        }

        return result;
	}

    /**
     * Public and static, so XML obtained elsewhere can be turned into chart tracks for an artist
     * without running the job; it simply delegates to populateTopTracks.
     */
    public static List<SDIChartTrack> parseResponse(String xml, long artistSdiId) {
        return SDIChartTracksArtistUtil.populateTopTracks(xml, artistSdiId);
    }

	@Override
	public Result handleException(Context context, Bundle bundle, Exception e, Handler handler) {
        JSAShowDebugToastRunnable.show(context, "problem retrieving release tracks", Toast.LENGTH_LONG);
        Result result = new Result();
        // A thrown failure yields a Result with no tracks and the connectivity message.
        result.mErrorResultResId = R.string.connectivity_lost_try_again;
        return result;
	}

    /**
     * A null mArtistChartTracks means failure, with mErrorResultResId set from the XML or by
     * handleException.
     */
    public static class Result {
        public List<SDIChartTrack> mArtistChartTracks;
        public int mErrorResultResId;
    }
}
