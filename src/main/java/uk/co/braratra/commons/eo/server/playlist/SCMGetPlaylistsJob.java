/*
 * Fetches one page of playlists from the server with an OAuth-signed GET request and turns the
 * JSON reply into a Result. Callers build a Bundle with buildBundle. The instance execute unpacks
 * that bundle and delegates to the static execute, which checks arguments, signs the parameters,
 * sends the request through Volley and maps each JsonPlaylist to an SCMServerPlaylist. A token, a
 * user id or both must be given, and the user id also chooses the endpoint. The annotation helpers
 * encode and decode a playlist's last-modified time and user position as string maps, which
 * JsonPlaylist reads back.
 */
package uk.co.braratra.commons.eo.server.playlist;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.android.volley.Cache;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyUtil;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;

import nz.co.braranex.android.job.JDHDaggerBackgroundJob;
import nz.co.meldavia.android.proguard.JSAKeepNames;
import nz.co.meldavia.android.runnable.JSAShowDebugToastRunnable;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSAFloatUtil;

import uk.co.braratra.commons.model.object.playlist.SCMPlaylist;
import uk.co.braratra.commons.model.object.playlist.SCMUserPlaylist;
import uk.co.braratra.commons.module.core.SCMServerEndpoints;
import uk.co.braratra.commons.server.object.SCMServerPlaylist;
import uk.co.braratra.commons.server.object.SCMServerPlaylistTrack;
import uk.co.braratra.commons.util.SCMCalendarUtil;
import uk.co.braratra.commons.util.SCMOauthHelper;
import uk.co.braratra.commons.util.SCMServerUtil;

/**
 * Job for getting a page of playlists from the server, along with annotations and totals.
 */
public final class SCMGetPlaylistsJob extends JDHDaggerBackgroundJob<SCMGetPlaylistsJob.Result>
{
	/* extras */
	private static final String EXTRA_SERVER_ACCESS_TOKEN = "extra_server_access_token";
	/**
	 * The user id key is written only when an id exists, so execute can tell a missing id from an
	 * id of 0.
	 */
	private static final String EXTRA_USER_ID = "extra_user_id";
	private static final String EXTRA_PAGE = "extra_page";
	private static final String EXTRA_PAGE_SIZE = "extra_page_size";

	/* annotations */
	private static final String LAST_MODIFIED_TIMESTAMP_ANNOTATION_KEY = "last_modified_timestamp";
	/**
	 * These keys are shared by encodeAnnotations and the two decode helpers; a key changed in one
	 * place must be changed in all three.
	 */
	private static final String USER_POSITION_KEY = "position";

	/* page sizes */
	public static final int DEFAULT_PAGE_SIZE = 20;
	/**
	 * This limit is enforced in both buildBundle and the static execute, so 500 passes and 501
	 * throws.
	 */
	public static final int MAX_PAGE_SIZE = 500;

	/**
	 * The inject adapter fills these fields. The instance execute passes them straight to the
	 * static execute, so they must be injected before the job runs.
	 */
	@Inject SCMServerEndpoints mServerEndpoints;
	@Inject RequestQueue       mRequestQueue;
	@Inject ObjectMapper       mObjectMapper;
	@Inject SCMServerUtil.OauthConsumer mOauthConsumer;

	/**
	 * Build bundle to run this job.
	 *
	 * @param userExternalId external id of user to access.
	 * @param page the page of playlists to retrieve.
	 *
	 * @return bundle suitable for running this job.
	 */
	public static Bundle buildBundle(final long userExternalId, final int page)
	{
		// With no token, the request is later signed with the consumer secret alone and no
		// oauth_token parameter.
		return buildBundle(null, userExternalId, page, DEFAULT_PAGE_SIZE);
	}

	/**
	 * Build bundle to run this job.
	 *
	 * @param userExternalId external id of user to access.
	 * @param page the page of playlists to retrieve.
	 * @param pageSize the size of each page to retrieve.
	 *
	 * @return bundle suitable for running this job.
	 */
	public static Bundle buildBundle(final long userExternalId, final int page, final int pageSize)
	{
		return buildBundle(null, userExternalId, page, pageSize);
	}

	/**
	 * Build bundle to run this job.
	 *
	 * @param serverAccessToken access token of user to access own playlists.
	 * @param userExternalId external id of user to access.
	 * @param page the page of playlists to retrieve.
	 * @param pageSize the size of the pages to retrieve.
	 *
	 * @return bundle suitable for running this job.
	 */
	public static Bundle buildBundle(
			final SCMServerUtil.ServerAccessToken serverAccessToken,
			final Long userExternalId,
			final int page,
			final int pageSize)
	{
		// These checks repeat those in the static execute, so a bad request fails while the bundle
		// is built rather than when the job runs.
		if(page < 1)
		{
			throw new IllegalArgumentException("page is one-indexed, invalid page: " + page);
		}

		if(pageSize < 1)
		{
			throw new IllegalArgumentException("page size invalid: " + pageSize);
		}

		if(pageSize > MAX_PAGE_SIZE)
		{
			throw new IllegalArgumentException("page size: " + pageSize + " exceeds maximum: " + MAX_PAGE_SIZE);
		}

		if(serverAccessToken == null && userExternalId == null)
		{
			throw new IllegalArgumentException("either token or user id must be provided");
		}

		final Bundle bundle = new Bundle();
		// A null token is stored as a null parcelable and comes back as null in execute.
		bundle.putParcelable(EXTRA_SERVER_ACCESS_TOKEN, serverAccessToken);
		if(userExternalId != null)
		{
			bundle.putLong(EXTRA_USER_ID, userExternalId);
		}

		bundle.putInt(EXTRA_PAGE, page);
		bundle.putInt(EXTRA_PAGE_SIZE, pageSize);

		return bundle;
	}

	public SCMGetPlaylistsJob(final Context context)
	{
		super(context);
	}

	@Override
	public Result execute(final Bundle bundle, final JSAStoppableProcess process) throws Exception
	{
		if(bundle == null)
		{
			throw new NullPointerException("bundle cannot be null");
		}

		final SCMServerUtil.ServerAccessToken serverAccessToken = bundle.getParcelable(EXTRA_SERVER_ACCESS_TOKEN);
		// containsKey keeps an absent id as null instead of the getLong default of 0.
		final Long userExternalId = bundle.containsKey(EXTRA_USER_ID) ? bundle.getLong(EXTRA_USER_ID) : null;
		final int page = bundle.getInt(EXTRA_PAGE, 1);
		// This read has no default, so a bundle without a page size yields 0, which the static
		// execute rejects with IllegalArgumentException.
		final int pageSize = bundle.getInt(EXTRA_PAGE_SIZE);
		return execute(getContext(), mServerEndpoints, mRequestQueue, mObjectMapper, mOauthConsumer, serverAccessToken, userExternalId, page, pageSize);
	}

	/**
	 * This static form can be called without the job framework. It validates its arguments, then
	 * builds, signs and sends a single request.
	 */
	public static Result execute(
			final Context context,
			final SCMServerEndpoints endpoints,
			final RequestQueue requestQueue,
			final ObjectMapper objectMapper,
			final SCMServerUtil.OauthConsumer oauthConsumer,
			final SCMServerUtil.ServerAccessToken serverAccessToken,
			final Long userExternalId,
			final int page,
			final int pageSize)
			throws InterruptedException, ExecutionException, IOException, SignatureException
	{
		if(context == null)
		{
			throw new NullPointerException("context cannot be null");
		}

		if(requestQueue == null)
		{
			throw new NullPointerException("request queue cannot be null");
		}

		if(objectMapper == null)
		{
			throw new NullPointerException("object mapper queue cannot be null");
		}

		if(oauthConsumer == null)
		{
			throw new NullPointerException("consumer cannot be null");
		}

		if(page < 1)
		{
			throw new IllegalArgumentException("page one-indexed, invalid page: " + page);
		}

		if(pageSize < 1)
		{
			throw new IllegalArgumentException("page size invalid: " + pageSize);
		}

		if(pageSize > MAX_PAGE_SIZE)
		{
			throw new IllegalArgumentException("page size: " + pageSize + " exceeds maximum: " + MAX_PAGE_SIZE);
		}

		if(serverAccessToken == null && userExternalId == null)
		{
			throw new IllegalArgumentException("either token or user id must be provided");
		}

		// The oauth_timestamp value comes from a separate server call signed with the consumer key
		// pair, not from the device clock.
		final String epoch = SCMOauthHelper.getServerTime(endpoints, SCMServerUtil.getHttpClient(), oauthConsumer.toTuple());
		final String nonce = SCMOauthHelper.getNonce();
		final String url;
		// Any user id selects the playlists URL, and only a token-only request uses the user
		// playlists URL. The URL is part of the signature base, so it must be fixed before
		// signing.
		if(userExternalId != null)
		{
			url = endpoints.getGetPlaylistsUrl();
		}
		else
		{
			url = endpoints.getGetUserPlaylistsUrl();
		}

		// With both a user id and a token there are 8 entries before signing, and with either one
		// alone there are 7.
		final List<JSATuple<String, String>> oauthParameters = new ArrayList<>();
		if(userExternalId != null)
		{
			oauthParameters.add(new JSATuple<>("user", "id:" + Long.toString(userExternalId)));
		}
		oauthParameters.add(new JSATuple<>("pageSize", Integer.toString(pageSize)));
		oauthParameters.add(new JSATuple<>("page", Integer.toString(page)));
		oauthParameters.add(new JSATuple<>("oauth_consumer_key", oauthConsumer.getKey()));
		oauthParameters.add(new JSATuple<>("oauth_nonce", nonce));
		oauthParameters.add(new JSATuple<>("oauth_signature_method", "HMAC-SHA1"));
		oauthParameters.add(new JSATuple<>("oauth_timestamp", epoch));
		if(serverAccessToken != null)
		{
			oauthParameters.add(new JSATuple<>("oauth_token", serverAccessToken.getToken()));
		}

		// sort results for generating oauth signature
		Collections.sort(oauthParameters, SCMServerUtil.SORT_ALPHABETICAL_BY_KEY);

		// generate the oauth signature from all data
		final String oauthConsumerSecret = oauthConsumer.getSecret();
		// A token request signs with both the consumer secret and the token secret; otherwise only
		// the consumer secret is used.
		final String oauthSignature;
		if(serverAccessToken != null)
		{
			oauthSignature = SCMOauthHelper.generateGetOauthSignature(url, oauthParameters, oauthConsumerSecret, serverAccessToken.getSecret());
		}
		else
		{
			oauthSignature = SCMOauthHelper.generateGetOauthSignature(url, oauthParameters, oauthConsumerSecret);
		}

		// add signature and encode request parameters
		oauthParameters.add(new JSATuple<>("oauth_signature", oauthSignature));

		// The signature is added after the first sort, so the list is sorted again to place it
		// among the other keys before the query string is built. The signature covers only the
		// earlier entries.
		Collections.sort(oauthParameters, SCMServerUtil.SORT_ALPHABETICAL_BY_KEY);

		// convert list of requests into encoded string
		final String urlParameters = SCMServerUtil.buildUrlParameterString(oauthParameters);

		// issue oauth request
		final String getRequestUrl = url + "?" + urlParameters;
		// The Volley cache entry from this response is passed back in a successful Result.
		final VolleyUtil.CacheEntryRequestParams params = new VolleyUtil.CacheEntryRequestParams(requestQueue, Request.Method.GET, getRequestUrl);
		params.addHeader("Accept", "application/json");
		final VolleyUtil.CacheEntryResponse<String> playlistDetailsResponse = VolleyUtil.executeStringRequest(params);
		// A missing response or body throws an exception instead of returning a failure Result.
		if(playlistDetailsResponse == null || playlistDetailsResponse.getResponse() == null)
		{
			throw new IllegalStateException("response invalid: " + playlistDetailsResponse);
		}

		// deserialise result
		final JsonResponse getUserPlaylistsResponse = objectMapper.readValue(playlistDetailsResponse.getResponse(), JsonResponse.class);
		// Success needs status "ok" and a non-null playlists object and list. Any other reply
		// falls through to FAILURE_UNKNOWN with no playlists.
		if(getUserPlaylistsResponse != null && getUserPlaylistsResponse.mStatus.equals("ok"))
		{
			// convert json object into object for external consumption
			if(getUserPlaylistsResponse.mDetails != null && getUserPlaylistsResponse.mDetails.mPlaylists != null)
			{
				// Each JsonPlaylist is given the requested user id before it is wrapped; for a
				// token-only request that id is null.
				final List<SCMServerPlaylist> playlists = JSAArrayUtil.map(getUserPlaylistsResponse.mDetails.mPlaylists,
						new JSAArrayUtil.MapFunction<JsonPlaylist, SCMServerPlaylist>()
						{
							@Override
							public SCMServerPlaylist map(final JsonPlaylist jsonPlaylist)
							{
								// set playlist user id from the requested user id
								jsonPlaylist.mUserId = userExternalId;
								return new SCMServerPlaylist(jsonPlaylist);
							}
						}
				);

				// The total comes from totalItems, so callers can work out how many pages exist:
				// 45 items at a page size of 20 means pages 1 to 3.
				return new Result(ResultCode.SUCCESS, playlistDetailsResponse.getCacheEntry(), playlists, getUserPlaylistsResponse.mDetails.mTotalPlaylistCount);
			}
		}

		return new Result(ResultCode.FAILURE_UNKNOWN);
	}

	@Override
	public Result handleException(final Bundle bundle, final Exception exception, final JSAStoppableProcess process)
	{
		// Every exception maps to the same FAILURE_UNKNOWN result, with no cache entry or
		// playlists.
		JSAShowDebugToastRunnable.show(getContext(), "problem retrieving chart tracks", Toast.LENGTH_LONG);

		return new Result(ResultCode.FAILURE_UNKNOWN);
	}

	/**
	 * The last-modified time is always stored as an ISO date-time string. The user position is
	 * added only for SCMUserPlaylist instances with a non-null position, so 3.5f becomes "3.5".
	 */
	public static Map<String, String> encodeAnnotations(final SCMPlaylist<?> playlist)
	{
		final Map<String, String> annotations = new HashMap<>();
		annotations.put(LAST_MODIFIED_TIMESTAMP_ANNOTATION_KEY, SCMCalendarUtil.encodeIsoDateTime(playlist.getLastModifiedTimestamp()));
		if(playlist instanceof SCMUserPlaylist)
		{
			final Float userPosition = ((SCMUserPlaylist) playlist).getUserPosition();
			if(userPosition != null)
			{
				annotations.put(USER_POSITION_KEY, Float.toString(userPosition));
			}
		}

		return annotations;
	}

	/**
	 * A null map, or a timestamp that is missing or does not decode, returns defaultValue; a
	 * decoded annotation always wins.
	 */
	public static Calendar decodeLastModifiedTimestamp(final Map<String, String> annotations, final Calendar defaultValue)
	{
		if(annotations == null)
		{
			return defaultValue;
		}

		final Calendar timestamp = SCMCalendarUtil.decodeIsoDateTime(annotations.get(LAST_MODIFIED_TIMESTAMP_ANNOTATION_KEY), null);
		return timestamp != null ? timestamp : defaultValue;
	}

	/**
	 * A null map, a missing key or text that toFloatOrNull rejects all lead to null.
	 */
	public static Float decodeUserPosition(final Map<String, String> annotations)
	{
		final String userPositionString = annotations != null ? annotations.get(USER_POSITION_KEY) : null;
		if(userPositionString == null)
		{
			return null;
		}
		else
		{
			return JSAFloatUtil.toFloatOrNull(userPositionString);
		}
	}

	@JSAKeepNames
	private static final class JsonResponse
	{
		@JsonProperty("status")
		private String mStatus;

		@JsonProperty("playlists")
		private JsonPlaylistDetails mDetails;
	}

	@JSAKeepNames
	private static final class JsonPlaylistDetails
	{
		@JsonProperty("playlist")
		private List<JsonPlaylist> mPlaylists;

		/**
		 * This stays 0 when totalItems is absent from the reply.
		 */
		@JsonProperty("totalItems")
		private int mTotalPlaylistCount;
	}

	/**
	 * Adapts one playlist JSON object to SCMServerPlaylist.Composition so that an
	 * SCMServerPlaylist can be built from it.
	 */
	@JSAKeepNames
	protected static class JsonPlaylist implements SCMServerPlaylist.Composition
	{
		@JsonProperty("id")
		private String mId;

		@JsonProperty("name")
		private String mName;

		@JsonProperty("image")
		private String mImageUrl;

		/**
		 * This field is not read from the JSON; the map function in execute sets it.
		 */
		private Long mUserId;

		@JsonProperty("trackCount")
		private int mTrackCount;

		@JsonProperty("visibility")
		private String mVisibility;

		@JsonProperty("lastUpdated")
		private String mLastUpdated;

		@JsonProperty("annotations")
		private Map<String, String> mAnnotations;

		@Override
		public String getExternalId()
		{
			return mId;
		}

		@Override
		public String getName()
		{
			return mName;
		}

		@Override
		public String getImageUrl()
		{
			return mImageUrl;
		}

		@Override
		public Long getUserId()
		{
			return mUserId;
		}

		@Override
		public int getTrackCount()
		{
			return mTrackCount;
		}

		@Override
		public SCMPlaylist.PlaylistVisibility getVisibility()
		{
			// The raw visibility text is resolved through getByName.
			return SCMPlaylist.PlaylistVisibility.getByName(mVisibility);
		}

		@Override
		public Calendar getLastModifiedTimestamp()
		{
			// The annotation timestamp comes first, and the parsed lastUpdated field is only the
			// fallback.
			return decodeLastModifiedTimestamp(mAnnotations, SCMCalendarUtil.decodeIsoDateTime(mLastUpdated, null));
		}

		@Override
		public Float getUserPosition()
		{
			return decodeUserPosition(mAnnotations);
		}

		@Override
		public List<SCMServerPlaylistTrack> getTracks()
		{
			// tracks are not read from this response
			return null;
		}
	}

	/**
	 * Indicate result of getting user's playlists.
	 */
	public static final class Result
	{
		/**
		 * A failure built with the one-argument constructor has a null cache entry, null playlists
		 * and a total of 0.
		 */
		private final int mResultCode;
		private final Cache.Entry mCacheEntry;
		private final List<SCMServerPlaylist> mPlaylists;
		private final int mTotalPlaylistCount;

		protected Result(final int resultCode)
		{
			this(resultCode, null, null, 0);
		}

		protected Result(final int resultCode, final Cache.Entry cacheEntry, final List<SCMServerPlaylist> playlists, final int totalPlaylistCount)
		{
			mResultCode = resultCode;
			mCacheEntry = cacheEntry;
			mPlaylists = playlists;
			mTotalPlaylistCount = totalPlaylistCount;
		}

		public int getResultCode()
		{
			return mResultCode;
		}

		public Cache.Entry getCacheEntry()
		{
			return mCacheEntry;
		}

		public List<SCMServerPlaylist> getPlaylists()
		{
			return mPlaylists;
		}

		public int getTotalPlaylistCount()
		{
			return mTotalPlaylistCount;
		}

		/**
		 * These checks delegate to ResultCode, which takes its codes and checks from
		 * SCMServerUtil.GenericNetworkResultCode.
		 */
		public boolean isSuccess()
		{
			return ResultCode.isSuccess(mResultCode);
		}

		public boolean isFailure()
		{
			return ResultCode.isFailure(mResultCode);
		}
	}

	public static class ResultCode extends SCMServerUtil.GenericNetworkResultCode
	{
	}
}
