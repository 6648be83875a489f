/*
 * Fetches the track list of one release from the release-tracks endpoint and parses the XML reply
 * into preview track items. buildBundle stores the release id under a private key that execute
 * reads back. execute builds the GET query, sends it, unwraps a gzip body, and reads an error
 * resource id from the body before parsing any tracks. handleException turns a failure into a
 * Result that holds a connectivity error string id and no tracks.
 */
package uk.co.braratra.android.library.eo.server.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.List;
import java.util.zip.GZIPInputStream;

import nz.co.meldavia.android.background.JSABackgroundJob;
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
import uk.co.braratra.android.library.eo.SDIPreviewTrackShopItem;
import uk.co.braratra.android.library.util.SDIServerUtil;
import uk.co.braratra.android.library.util.SDIXmlUtil;

public class SDIGetReleaseTracksJob extends JSABackgroundJob.SimpleBackgroundJob<SDIGetReleaseTracksJob.Result> {

	/**
	 * Shared by buildBundle and execute, so renaming it in only one place would stop execute
	 * finding the id.
	 */
	private final static String RELEASE_SDI_ID = "releaseSdiId";

	public static Bundle buildBundle(long sdiReleaseId) {
		Bundle bundle = new Bundle();
		bundle.putLong(RELEASE_SDI_ID, sdiReleaseId);
		return bundle;
	}

	@Override
	public Result execute(Context context, Bundle bundle, Handler handler) throws Exception {
		long releaseSdiId = bundle.getLong(RELEASE_SDI_ID);

		// May be null; in that case an empty consumer key is sent rather than failing here.
		JSATuple<String, String> oAuthConsumerTuple = SDIApplication.getApplicationModel().getOauthConsumer();
		// An id of -1 is rejected before any network work is done.
		if (releaseSdiId == -1) {
			throw new IllegalArgumentException();
		}

		String countryCode = SDIApplication.getApplicationModel().getPreferencesModel().getCountryCode();

		StringBuffer urlBuffer = new StringBuffer();
		// For release 123 the query starts "?releaseid=123&oauth_consumer_key=..." and then adds
		// the optional country and the required shop id.
		urlBuffer.append(SDIConstants.SEVEN_DIGITAL_RELEASE_TRACKS_URL).append("?");
		urlBuffer.append("releaseid=").append(URLEncoder.encode(String.valueOf(releaseSdiId), "UTF-8"));
		urlBuffer.append("&oauth_consumer_key=").append(URLEncoder.encode(oAuthConsumerTuple != null ? oAuthConsumerTuple.getA() : "", "UTF-8"));
		// With no stored country code the parameter is left out entirely.
		if(countryCode != null) {
			urlBuffer.append("&country=").append(countryCode);
		}

		urlBuffer.append("&shopid=").append(SDIApplication.getApplicationModel().getPreferencesModel().getShopId());

		// Only this one request is made, so a call asks for at most 200 tracks and never fetches a
		// further page.
		int tracksPerPage = 200;

		urlBuffer.append("&pageSize=").append(URLEncoder.encode(String.valueOf(tracksPerPage), "UTF-8"));
		urlBuffer.append("&usageTypes=").append("download");

		HttpClient httpClient = SDIServerUtil.getHttpClient();

		HttpGet httpGet = SDIServerUtil.getHttpGet(urlBuffer.toString(), true, true);
		HttpResponse httpResponse = httpClient.execute(httpGet);
		InputStream contentInputStream = httpResponse.getEntity().getContent();

		// A gzip-encoded body must be wrapped before it is read, or the compressed bytes would
		// reach the XML parser.
		Header contentEncoding = httpResponse.getFirstHeader("Content-Encoding");
		if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
			contentInputStream = new GZIPInputStream(contentInputStream);
		}

		String result = SDIHelper.covertInputStreamToString(contentInputStream);

		// The error id comes from the same body. A value of zero or below counts as success.
		Result trackListResult = new Result(SDIXmlUtil.unmarshallErrorCodeResId(result));

		// parse xml into a list of tracks
		if (trackListResult.mErrorResponseId <= 0) {
			// On an error reply mTrackListItems stays null.
			trackListResult.mTrackListItems = SDIXmlUtil.parseReleaseTracks(result);
		}

		return trackListResult;
	}

	/**
	 * @see nz.co.meldavia.android.background.JSABackgroundJob.SimpleBackgroundJob#handleException
	 */
	@Override
	public Result handleException(Context context, Bundle bundle, Exception ex, Handler resultHandler) {
		SDIApplication.isDebugging();
		JSAShowDebugToastRunnable.show(context, "problem retrieving release tracks", Toast.LENGTH_LONG);

		// The track list is left null, so callers must check mErrorResponseId first.
		return new Result(R.string.connectivity_lost_try_again);
	}


	/**
	 * Either carries an error string id above zero with a null list, or a parsed list. Its fields
	 * are public and mutable because execute fills the list after construction.
	 */
	public static class Result {
		public List<SDIPreviewTrackShopItem> mTrackListItems;
		public int mErrorResponseId;

		/**
		 * Leaves the list null and the error id 0.
		 */
		public Result(){

		}

		public Result(int errorResponseId) {
			mErrorResponseId = errorResponseId;
		}
	}
}
