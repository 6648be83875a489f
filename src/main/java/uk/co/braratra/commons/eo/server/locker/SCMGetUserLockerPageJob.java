/*
 * Fetches one page of a user's locker of purchased releases over an OAuth 1.0 signed GET request
 * and turns the JSON reply into objects that implement the locker model interfaces. Callers pack
 * their arguments with buildBundle, and execute unpacks the same keys and passes them to
 * getUserLockerPage, which does the request. getUserLockerPage first asks the server for its time
 * and then builds and signs the query. It then sends the request through the injected Volley queue
 * and binds the body to the nested Json classes. handleException turns exceptions into result
 * codes, and Result carries either a failure code or the total release count plus this page's
 * releases.
 */
package uk.co.braratra.commons.eo.server.locker;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyUtil;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;

import nz.co.braranex.android.job.JDHDaggerBackgroundJob;
import nz.co.meldavia.android.proguard.JSAKeepNames;
import nz.co.meldavia.android.runnable.JSAShowDebugToastRunnable;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSAIntegerUtil;

import org.apache.http.client.HttpResponseException;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import uk.co.braratra.commons.model.object.locker.SCMLockerArtist;
import uk.co.braratra.commons.model.object.locker.SCMLockerRelease;
import uk.co.braratra.commons.model.object.locker.SCMLockerTrack;
import uk.co.braratra.commons.model.object.locker.SCMLockerTrackDownloadUrl;
import uk.co.braratra.commons.model.object.locker.SCMLockerTrackFileFormat;
import uk.co.braratra.commons.module.core.SCMServerEndpoints;
import uk.co.braratra.commons.util.SCMCalendarUtil;
import uk.co.braratra.commons.util.SCMOauthHelper;
import uk.co.braratra.commons.util.SCMServerUtil;
import uk.co.braratra.commons.util.SCMServerUtil.ServerAccessToken;

/** Fetches the contents of a page of a user's account locker */
@SuppressWarnings("unused")
public class SCMGetUserLockerPageJob extends JDHDaggerBackgroundJob<SCMGetUserLockerPageJob.Result> {
	/**
	 * Bundle keys shared by buildBundle and execute; a value only round-trips if both sides use
	 * the same constant.
	 */
	private static final String SERVER_ACCESS_TOKEN = "server_access_token";
	private static final String SHOP_ID = "shop_id";
	private static final String COUNTRY_CODE = "country_code";
	private static final String PAGE_NUMBER = "page_number";
	private static final String PAGE_SIZE = "page_size";
	private static final String RELEASE_SDI_ID = "release_sdi_id";
	private static final String TRACK_SDI_ID = "track_sdi_id";

	/**
	 * The optional release and track ids are stored only when non-null, so execute can detect
	 * their absence with containsKey. An id of 0 is still stored and later sent as a filter.
	 */
	public static Bundle buildBundle(final ServerAccessToken serverAccessToken, final String shopId, final String countryCode, final int pageNumber, final int pageSize, final Long releaseSdiId, final Long trackSdiId) {
		Bundle bundle = new Bundle();
		bundle.putParcelable(SERVER_ACCESS_TOKEN, serverAccessToken);
		bundle.putString(SHOP_ID, shopId);
		bundle.putString(COUNTRY_CODE, countryCode);
		bundle.putInt(PAGE_NUMBER, pageNumber);
		bundle.putInt(PAGE_SIZE, pageSize);
		if(releaseSdiId != null) {
			bundle.putLong(RELEASE_SDI_ID, releaseSdiId);
		}
		if(trackSdiId != null) {
			bundle.putLong(TRACK_SDI_ID, trackSdiId);
		}
		return bundle;
	}

	@Inject SCMServerEndpoints mServerEndpoints;
	@Inject RequestQueue mRequestQueue;
	@Inject SCMServerUtil.OauthConsumer mOauthConsumer;
	@Inject ObjectMapper mObjectMapper;

	public SCMGetUserLockerPageJob(final Context context) {
		super(context);
	}
    /**
     * Absent optional keys become null rather than the 0 that Bundle.getLong would return, so no
     * releaseId or trackId parameter is sent. A bundle without a page number or size yields 0 from
     * getInt, which getUserLockerPage rejects.
     */
    @Override public Result execute(final Bundle data, final JSAStoppableProcess process) throws Exception {
        if(data == null) {
            throw new NullPointerException("bundle cannot be null");
        }
	    return getUserLockerPage(
			    (ServerAccessToken) data.getParcelable(SERVER_ACCESS_TOKEN),
			    data.getString(SHOP_ID),
			    data.getString(COUNTRY_CODE),
			    data.getInt(PAGE_NUMBER),
			    data.getInt(PAGE_SIZE),
			    data.containsKey(RELEASE_SDI_ID) ? data.getLong(RELEASE_SDI_ID) : null,
			    data.containsKey(TRACK_SDI_ID) ? data.getLong(TRACK_SDI_ID) : null
	    );
    }
	/**
	 * Returns SUCCESS with the total count and this page's releases when the reply status is "ok",
	 * otherwise FAILURE_UNKNOWN. Pages start at 1. A null token, or a page number or size below 1,
	 * throws IllegalArgumentException before any network call.
	 */
	public Result getUserLockerPage(final ServerAccessToken serverAccessToken, final String shopId, final String countryCode, final int pageNumber, final int pageSize, final Long releaseSdiId, final Long trackSdiId) throws IOException, ExecutionException, InterruptedException, SignatureException {
		if(serverAccessToken == null) {
			throw new IllegalArgumentException("email cannot be null");
		}
		if(pageNumber < 1) {
			throw new IllegalArgumentException("page is 1-indexed. requested: " + pageNumber);
		}
		if(pageSize < 1) {
			throw new IllegalArgumentException("invalid page size: " + pageSize);
		}

		// get the current server time and generate a nonce for the request
		final HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
		HttpConnectionParams.setSoTimeout(httpParams, 30000);

		// The OAuth timestamp comes from a separate blocking call for the server's time rather
		// than from the device clock. A device with a skewed clock therefore still sends a
		// timestamp in the server's terms.
		final String timestamp = SCMOauthHelper.getServerTime(mServerEndpoints, SCMServerUtil.getHttpClient(), mOauthConsumer.toTuple());
		final String nonce = SCMOauthHelper.getNonce();

		// build the request url
		final String baseUrl = mServerEndpoints.getGetUserLockerUrl();
		// Holds the query parameters and the OAuth protocol parameters together, because the
		// signature covers both.
		final List<JSATuple<String, String>> parameters = new ArrayList<>();
		parameters.add(new JSATuple<>("page", Integer.toString(pageNumber)));
		parameters.add(new JSATuple<>("pageSize", Integer.toString(pageSize)));
		// A filter on release or track is added only when the caller supplied one. Without it the
		// page spans the whole locker.
		if(releaseSdiId != null) {
			parameters.add(new JSATuple<>("releaseId", Long.toString(releaseSdiId)));
		}
		if(trackSdiId != null) {
			parameters.add(new JSATuple<>("trackId", Long.toString(trackSdiId)));
		}
		parameters.add(new JSATuple<>("oauth_consumer_key", mOauthConsumer.getKey()));
		parameters.add(new JSATuple<>("oauth_nonce", nonce));
		parameters.add(new JSATuple<>("oauth_signature_method", "HMAC-SHA1"));
		parameters.add(new JSATuple<>("oauth_timestamp", timestamp));
		// Results are always requested newest purchase first, so page 1 holds the most recent
		// purchases.
		parameters.add(new JSATuple<>("sort", "purchaseDate desc"));
		parameters.add(new JSATuple<>("shopid", shopId));
		if(countryCode != null) {
			parameters.add(new JSATuple<>("country", countryCode));
		}
		// The user's access token joins the signed parameters; its secret is used only as part of
		// the signing key below.
		parameters.add(new JSATuple<>("oauth_token", serverAccessToken.getToken()));
		// OAuth 1.0 builds its signature base string from parameters in sorted order, so the list
		// is sorted by key before it is signed.
		Collections.sort(parameters, SCMServerUtil.SORT_ALPHABETICAL_BY_KEY);
		// The HMAC-SHA1 key combines the consumer secret and the token secret, and the base string
		// uses the URL without a query.
		final String signature = SCMOauthHelper.generateGetOauthSignature(baseUrl, parameters, mOauthConsumer.getSecret(), serverAccessToken.getSecret());
		// The signature is added only after signing, since it cannot cover itself. The second sort
		// keeps the final query string in key order with oauth_signature among the other oauth_
		// keys.
		parameters.add(new JSATuple<>("oauth_signature", signature));
		Collections.sort(parameters, SCMServerUtil.SORT_ALPHABETICAL_BY_KEY);
		final String url = baseUrl + "?" + SCMServerUtil.buildUrlParameterString(parameters);

		// execute the request and build the response object
		final VolleyUtil.CacheEntryRequestParams request = new VolleyUtil.CacheEntryRequestParams(mRequestQueue, Request.Method.GET, url);
		// Asks for JSON because the body is handed straight to Jackson.
		request.addHeader("Accept", "application/json");
		final VolleyUtil.CacheEntryResponse response = VolleyUtil.executeStringRequest(request);
		// A missing response or body becomes IllegalStateException. Given to handleException, this
		// matches neither network type and falls through to FAILURE_UNKNOWN.
		if(response == null || response.getResponse() == null) {
			throw new IllegalStateException("response invalid: " + response);
		}
		// JSON mapping errors from Jackson are IOExceptions and propagate out of this method.
		final JsonResponse jsonResponse = mObjectMapper.readValue((String) response.getResponse(), JsonResponse.class);
		// The status match is exact and case-sensitive. The returned list is the parsed list
		// itself, holding at most one page of releases, while the count is the total across all
		// pages.
		if(jsonResponse != null && jsonResponse.mStatus.equals("ok")) {
			return new Result(ResultCode.SUCCESS, jsonResponse.mLocker.mReleases.mTotalReleaseCount, jsonResponse.mLocker.mReleases.mReleases);
		} else {
			return new Result(ResultCode.FAILURE_UNKNOWN);
		}
	}

	/**
	 * Shows a debug toast, then classifies the exception. UnknownHostException and
	 * SocketException, including its subclass ConnectException, map to FAILURE_NETWORK. A read
	 * timeout's SocketTimeoutException is an InterruptedIOException, not a SocketException, so it
	 * maps to FAILURE_UNKNOWN, as do HttpResponseException and anything else.
	 */
	@Override public Result handleException(final Bundle data, final Exception exception, final JSAStoppableProcess process) {
		JSAShowDebugToastRunnable.show(getContext(), "error in " + getClass().getSimpleName(), Toast.LENGTH_LONG);
		if(exception instanceof HttpResponseException) {
			return new Result(ResultCode.FAILURE_UNKNOWN);
		}
		else if(exception instanceof UnknownHostException) {
			return new Result(ResultCode.FAILURE_NETWORK);
		}
		else if(exception instanceof SocketException) {
			return new Result(ResultCode.FAILURE_NETWORK);
		}
		else {
			return new Result(ResultCode.FAILURE_UNKNOWN);
		}
	}

	/**
	 * Immutable outcome of one page fetch. Failure results carry a count of 0 and a null release
	 * list, so callers should check isSuccess before reading getReleases.
	 */
	public static class Result {
		private final int mResultCode;
		private final int mTotalReleaseCount;
		private final List<? extends SCMLockerRelease> mReleases;

		/**
		 * Used for every failure path; the fields are fixed at 0 and null.
		 */
		private Result(final int resultCode) {
			mResultCode = resultCode;
			mTotalReleaseCount = 0;
			mReleases = null;
		}
		private Result(final int resultCode, final int totalReleaseCount, final List<? extends SCMLockerRelease> releases) {
			mResultCode = resultCode;
			mTotalReleaseCount = totalReleaseCount;
			mReleases = releases;
		}
		public int getResultCode() {
			return mResultCode;
		}
		public int getTotalReleaseCount() {
			return mTotalReleaseCount;
		}
		public List<? extends SCMLockerRelease> getReleases() {
			return mReleases;
		}
		/**
		 * Delegates to the static helpers inherited by ResultCode, so this class does not decide
		 * which codes count as success.
		 */
		public boolean isSuccess() {
			return ResultCode.isSuccess(mResultCode);
		}
		public boolean isFailure() {
			return ResultCode.isFailure(mResultCode);
		}
	}

	/**
	 * Declares nothing of its own; it exposes the inherited network result codes and helpers under
	 * this job's type.
	 */
	public static class ResultCode extends SCMServerUtil.GenericNetworkResultCode {

	}

	@JSAKeepNames private static final class JsonResponse {
		@JsonProperty("status") private String mStatus;
		@JsonProperty("locker") private JsonLocker mLocker;
	}

	@JSAKeepNames private static final class JsonLocker {
		@JsonProperty("lockerReleases") private JsonLockerReleasesWrapper mReleases;
	}

	/**
	 * totalItems counts releases across every page, while lockerRelease holds only the entries of
	 * the requested page.
	 */
	@JSAKeepNames private static final class JsonLockerReleasesWrapper {
		@JsonProperty("totalItems") private int mTotalReleaseCount;
		@JsonProperty("pageSize") private int mPageSize;
		@JsonProperty("page") private int mPage;
		@JsonProperty("lockerRelease") private List<JsonLockerRelease> mReleases;
	}

	/**
	 * Every getter except the locker-level fields reads through mReleaseInfo or
	 * mLockerTracksObject. The JSON must therefore contain "release" and "lockerTracks" for those
	 * getters to work.
	 */
	@JSAKeepNames private static final class JsonLockerRelease implements SCMLockerRelease {
		@JsonProperty("available") private boolean mAvailable;
		@JsonProperty("release") private JsonLockerReleaseInfo mReleaseInfo;
		@JsonProperty("lockerTracks") private JsonLockerTracksWrapper mLockerTracksObject;
		@Override public long getSdiId() {
			return mReleaseInfo.mSdiId;
		}
		@Override public String getTitle() {
			return mReleaseInfo.mTitle;
		}
		/**
		 * The ISO date string is decoded on every call into a fresh Calendar.getInstance(). Each
		 * call returns a new Calendar, so changing it does not affect later calls.
		 */
		@Override public Calendar getReleaseDate() {
			return SCMCalendarUtil.decodeIsoDateTime(mReleaseInfo.mReleaseDate, Calendar.getInstance());
		}
		@Override public SCMLockerArtist getArtist() {
			return mReleaseInfo.mArtist;
		}
		@Override public String getImageUrl() {
			return mReleaseInfo.mImageUrl;
		}
		@Override public String getVersion() {
			return mReleaseInfo.mVersion;
		}
		@Override public String getType() {
			return mReleaseInfo.mType;
		}
		@Override public List<? extends SCMLockerTrack> getLockerTracks() {
			return mLockerTracksObject.mTracks;
		}
		/**
		 * Equality depends only on the id and accepts any SCMLockerRelease implementation. Two
		 * releases with the same id are equal even if their tracks differ.
		 */
		@Override public boolean equals(final Object o) {
			if(o instanceof SCMLockerRelease == false) {
				return false;
			}
			return ((SCMLockerRelease)o).getSdiId() == getSdiId();
		}
		/**
		 * The long id is narrowed to int, keeping its low 32 bits. For example, id 4294967297
		 * (2^32 + 1) hashes to 1. Equal ids still give equal hashes, so this stays consistent with
		 * equals.
		 */
		@Override public int hashCode() {
			return (int) getSdiId();
		}
	}

	@JSAKeepNames private static final class JsonLockerReleaseInfo {
		@JsonProperty("id") private long mSdiId;
		@JsonProperty("title") private String mTitle;
		@JsonProperty("version") private String mVersion;
		@JsonProperty("type") private String mType;
		@JsonProperty("image") private String mImageUrl;
		@JsonProperty("artist") private JsonLockerArtist mArtist;
		@JsonProperty("releaseDate") private String mReleaseDate;
	}

	@JSAKeepNames private static final class JsonLockerTracksWrapper {
		@JsonProperty("lockerTrack") private List<JsonLockerTrack> mTracks;
	}

	/**
	 * Purchase details are read from this object directly, while the track's own details come from
	 * the nested "track" object.
	 */
	@JSAKeepNames private static final class JsonLockerTrack implements SCMLockerTrack {
		@JsonProperty("remainingDownloads") private int mRemainingDownloadCount;
		@JsonProperty("completeAlbumPurchase") private boolean mCompleteAlbumPurchase;
		@JsonProperty("purchaseDate") private String mPurchaseDate;
		@JsonProperty("purchaseId") private long mPurchaseSdiId;
		@JsonProperty("track") private JsonLockerTrackInfo mTrackInfo;
		@JsonProperty("downloadUrls") private JsonLockerTrackDownloadUrlsWrapper mDownloadUrlsWrapper;
		@Override public long getSdiId() {
			return mTrackInfo.mSdiId;
		}
		@Override public int getDuration() {
			return mTrackInfo.mDuration;
		}
		@Override public String getTitle() {
			return mTrackInfo.mTitle;
		}
		@Override public int getTrackNumber() {
			return mTrackInfo.mTrackNumber;
		}
		@Override public SCMLockerArtist getArtist() {
			return mTrackInfo.mArtist;
		}
		@Override public String getVersion() {
			return mTrackInfo.mVersion;
		}
		@Override public int getRemainingDownloadCount() {
			return mRemainingDownloadCount;
		}
		@Override public boolean isCompleteAlbumPurchase() {
			return mCompleteAlbumPurchase;
		}
		/**
		 * Like the release date, the purchase date string is decoded into a new Calendar on each
		 * call.
		 */
		@Override public Calendar getPurchaseDate() {
			return SCMCalendarUtil.decodeIsoDateTime(mPurchaseDate, Calendar.getInstance());
		}
		@Override public long getPurchaseSdiId() {
			return mPurchaseSdiId;
		}
		/**
		 * Returns the parsed list as is. The "downloadUrls" object must be present in the JSON.
		 */
		@Override public List<? extends SCMLockerTrackDownloadUrl> getDownloadUrls() {
			return mDownloadUrlsWrapper.mDownloadUrls;
		}
		/**
		 * Tracks compare by track id alone, so two purchases of the same track are equal.
		 */
		@Override public boolean equals(final Object o) {
			if(o instanceof SCMLockerTrack == false) {
				return false;
			}
			return ((SCMLockerTrack)o).getSdiId() == getSdiId();
		}
		@Override public int hashCode() {
			return (int) getSdiId();
		}
	}

	@JSAKeepNames private static final class JsonLockerTrackInfo {
		@JsonProperty("id") private long mSdiId;
		@JsonProperty("duration") private int mDuration;
		@JsonProperty("title") private String mTitle;
		@JsonProperty("version") private String mVersion;
		@JsonProperty("trackNumber") private int mTrackNumber;
		@JsonProperty("artist") private JsonLockerArtist mArtist;
	}

	@JSAKeepNames private static final class JsonLockerArtist implements SCMLockerArtist {
		@JsonProperty("name") private String mName;
		@JsonProperty("appearsAs") private String mNameAppearsAs;
		@JsonProperty("id") private long mSdiId;
		@Override public long getSdiId() {
			return mSdiId;
		}
		@Override public String getName() {
			return mName;
		}
		@Override public String getNameAppearsAs() {
			return mNameAppearsAs;
		}
		/**
		 * Artists compare by id; the name and appearsAs strings play no part.
		 */
		@Override public boolean equals(final Object o) {
			if(o instanceof SCMLockerArtist == false) {
				return false;
			}
			return ((SCMLockerArtist)o).getSdiId() == mSdiId;
		}
		@Override public int hashCode() {
			return (int) mSdiId;
		}
	}

	@JSAKeepNames private static final class JsonLockerTrackDownloadUrlsWrapper {
		@JsonProperty("downloadUrl") private List<JsonLockerTrackDownloadUrl> mDownloadUrls;
	}

	@JSAKeepNames private static final class JsonLockerTrackDownloadUrl implements SCMLockerTrackDownloadUrl {
		@JsonProperty("url") private String mUrl;
		@JsonProperty("format") private JsonLockerTrackFileFormat mFileFormat;
		@Override public String getUrl() {
			return mUrl;
		}
		@Override public SCMLockerTrackFileFormat getFileFormat() {
			return mFileFormat;
		}
		/**
		 * Two download entries are equal when their file formats are equal, even if their URLs
		 * differ. The other entry's format must be non-null, since its equals is called.
		 */
		@Override public boolean equals(final Object o) {
			if(o instanceof SCMLockerTrackDownloadUrl == false) {
				return false;
			}
			return ((SCMLockerTrackDownloadUrl)o).getFileFormat().equals(mFileFormat);
		}
		/**
		 * Hashes through the format, matching equals. The format's own hash is its narrowed id.
		 */
		@Override public int hashCode() {
			return mFileFormat.hashCode();
		}
	}

	@JSAKeepNames private static final class JsonLockerTrackFileFormat implements SCMLockerTrackFileFormat {
		@JsonProperty("id") private long mSdiId;
		@JsonProperty("bitRate") private String mBitRate;
		@JsonProperty("drmFree") private boolean mDrmFree;
		@JsonProperty("fileFormat") private String mFileFormat;
		@Override public long getSdiId() {
			return mSdiId;
		}
		/**
		 * bitRate arrives as a JSON string and is converted on each call. 0 is the default passed
		 * for text that is not a valid integer.
		 */
		@Override public int getBitrate() {
			return JSAIntegerUtil.toValidIntegerOrDefault(mBitRate, 0);
		}
		@Override public boolean isDrmFree() {
			return mDrmFree;
		}
		@Override public String getFileFormat() {
			return mFileFormat;
		}
		/**
		 * Formats compare by id only, so the bit rate, DRM flag and format name are not consulted.
		 */
		@Override public boolean equals(final Object o) {
			if(o instanceof SCMLockerTrackFileFormat == false) {
				return false;
			}
			return ((SCMLockerTrackFileFormat)o).getSdiId() == mSdiId;
		}
		@Override public int hashCode() {
			return (int) mSdiId;
		}
	}
}
