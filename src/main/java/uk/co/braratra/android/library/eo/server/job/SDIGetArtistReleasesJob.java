/*
 * Fetches one page of an artist's releases from the remote artist releases service and reduces
 * them to albums and singles. buildBundle packs the artist id, an optional release type and the
 * page size. execute reads them back, builds a key-sorted query, issues a GET, unzips a gzip body
 * and hands the text to SDIShopArtistReleaseUtil.populateReleases. The outcome is a Result holding
 * either the filtered release list or a string resource id describing the failure, which
 * handleException also fills when the job throws.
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
import nz.co.meldavia.android.util.JSAArrayUtil;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIConstants;
import uk.co.braratra.android.library.SDIHelper;
import uk.co.braratra.android.library.eo.SDINewRelease;
import uk.co.braratra.android.library.ui.fragment.SDIShopArtistReleaseUtil;
import uk.co.braratra.android.library.util.SDIServerUtil;
import uk.co.braratra.android.library.util.SDIXmlUtil;

public class SDIGetArtistReleasesJob extends JSABackgroundJob.SimpleBackgroundJob<SDIGetArtistReleasesJob.Result> {

    /**
     * Values a caller passes as releaseType to buildBundle; execute sends the chosen one as the
     * request's type parameter.
     */
    public static final String RELEASE_TYPE_VIDEO = "video";
    public static final String RELEASE_TYPE_ALBUM = "album";
    public static final String RELEASE_TYPE_SINGLES_EPS = "single";

    /**
     * Page size used by the single-argument buildBundle.
     */
    public static final int DEFAULT_PAGE_SIZE = 50;

    private static final String ARTIST_SDI_ID = "artistSdiId";
    private static final String RELEASE_TYPE = "releaseType";
    private static final String PAGE_SIZE = "pageSize";

    /**
     * Leaves the type out, so the request carries no type parameter, and asks for 50 releases.
     */
    public static Bundle buildBundle(long artistSdiId) {
        return buildBundle(artistSdiId, null, DEFAULT_PAGE_SIZE);
    }

    public static Bundle buildBundle(long artistSdiId, String releaseType, int pageSize) {
        Bundle bundle = new Bundle();
        bundle.putLong(ARTIST_SDI_ID, artistSdiId);
        // A null type is simply not stored, so execute reads null back and omits the type
        // parameter.
        if(releaseType != null) bundle.putString(RELEASE_TYPE, releaseType);
        bundle.putInt(PAGE_SIZE, pageSize);
        return bundle;
    }

    @Override
    public Result execute(Context context, Bundle bundle, Handler handler) throws Exception {

        JSATuple<String, String> oauthConsumer = SDIApplication.getApplicationModel().getOauthConsumer();
        // Read without a default, so a bundle lacking the key yields 0, not -1; only an id
        // explicitly stored as -1 is rejected below.
        long artistSdiId = bundle.getLong(ARTIST_SDI_ID);
        String releaseType = bundle.getString(RELEASE_TYPE);
        // Likewise 0 when absent; both buildBundle overloads always store it.
        int pageSize = bundle.getInt(PAGE_SIZE);

        // check bundle
        if (artistSdiId == -1L) {
            throw new IllegalArgumentException();
        }

        // build url
        String requestedCountryCode = SDIApplication.getApplicationModel().getPreferencesModel().getCountryCode();
        String shopId = SDIApplication.getApplicationModel().getPreferencesModel().getShopId();
		String oauthConsumerKey = oauthConsumer != null ? oauthConsumer.getA() : "";
		StringBuilder urlBuilder = new StringBuilder(SDIConstants.SEVEN_DIGITAL_ARTIST_RELEASES_URL);
		List<JSATuple<String, String>> getParameters = new ArrayList<>();
		getParameters.add(new JSATuple<>("artistid", Long.toString(artistSdiId)));
		getParameters.add(new JSATuple<>("oauth_consumer_key", oauthConsumerKey));
		// In HD-only configurations the request is narrowed to a fixed set of package ids.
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
        if(releaseType != null) {
            getParameters.add(new JSATuple<>("type", releaseType));
        }
		// Sorted by key before encoding, so the query string's order does not depend on which
		// optional parameters were added.
		Collections.sort(getParameters, SDIServerUtil.SORT_ALPHABETICAL_BY_KEY);
        urlBuilder.append("?").append(SDIServerUtil.buildUrlParameterString(getParameters));

		// execute query
		DefaultHttpClient httpClient = SDIServerUtil.getHttpClient();
		HttpGet httpGet = SDIServerUtil.getHttpGet(urlBuilder.toString(), true, true);
        HttpResponse response = httpClient.execute(httpGet);
		InputStream responseStream = response.getEntity().getContent();
		List<SDINewRelease> artistReleases;

		// de-compress input stream (if required)
		Header contentEncoding = response.getFirstHeader("Content-Encoding");
		if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
			responseStream = new GZIPInputStream(responseStream);
		}

		// retrieve results
		String responseString = SDIHelper.covertInputStreamToString(responseStream);
        // A null from populateReleases skips the filter and is what later switches the result to
        // an error code.
        artistReleases = SDIShopArtistReleaseUtil.populateReleases(responseString, artistSdiId);
        if(artistReleases != null) {
            // Keeps only releases whose media type is Album or Single, ignoring case: one typed
            // "album" stays, one typed "Video" is dropped. getReleaseMediaType must return
            // non-null for every release.
            artistReleases = JSAArrayUtil.filter(artistReleases, new JSAArrayUtil.FilterFunction<SDINewRelease>() {
                @Override public boolean filter(SDINewRelease release) {
                    return release.getReleaseMediaType().equalsIgnoreCase("Album") || release.getReleaseMediaType().equalsIgnoreCase("Single");
                }
            });
        }
        // build result
        Result result = new Result();
        result.mArtistReleases = artistReleases;

        // parse error code
        if(artistReleases == null) {
            // The raw XML is read again for an error code only when the list is null; a successful
            // Result keeps the int default 0 here.
            result.mErrorResponseResId = SDIXmlUtil.unmarshallErrorCodeResId(responseString);
        }

        return result;
	}

	@Override
	public Result handleException(Context context, Bundle bundle, Exception e, Handler handler) {
        JSAShowDebugToastRunnable.show(context, "problem retrieving release tracks", Toast.LENGTH_LONG);
        Result result = new Result();
        // A thrown failure yields the connectivity message with a null release list.
        result.mErrorResponseResId = R.string.connectivity_lost_try_again;
        return result;
	}

    /**
     * A null mArtistReleases marks a failure, with mErrorResponseResId taken from the response or
     * set to the connectivity message; on success the id stays 0.
     */
    public static class Result {
        public List<SDINewRelease> mArtistReleases;
        public int mErrorResponseResId;
    }
}
