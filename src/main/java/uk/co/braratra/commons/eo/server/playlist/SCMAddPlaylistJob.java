package uk.co.braratra.commons.eo.server.playlist;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyUtil;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Collections;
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

import uk.co.braratra.commons.model.object.playlist.SCMPlaylist;
import uk.co.braratra.commons.model.object.playlist.SCMPlaylistCloudTrack;
import uk.co.braratra.commons.model.object.playlist.SCMPlaylistDeviceTrack;
import uk.co.braratra.commons.model.object.playlist.SCMPlaylistTrack;
import uk.co.braratra.commons.model.object.playlist.SCMPlaylistUnknownTrack;
import uk.co.braratra.commons.module.core.SCMServerEndpoints;
import uk.co.braratra.commons.util.SCMOauthHelper;
import uk.co.braratra.commons.util.SCMServerUtil;

/**
 * JSABackgroundJob implementation to run a task to add a new playlist and return its external id.
 */
public final class SCMAddPlaylistJob extends JDHDaggerBackgroundJob<SCMAddPlaylistJob.Result> {

	/**
	 * Bundle extra for the access token specific to a user account.
	 */
	private static final String EXTRA_SERVER_ACCESS_TOKEN = "extra_server_access_token";

	/**
	 * Bundle extra for the playlist to add.
	 */
	private static final String EXTRA_PLAYLIST = "extra_playlist";

	/**
	 * Build the bundle of parameters required with this job.
	 *
	 * @param serverAccessToken access token.
	 * @param playlist playlist to add.
	 * @return Bundle of parameters ready to be added to job.
	 */
	public static Bundle buildBundle(SCMServerUtil.ServerAccessToken serverAccessToken, SCMPlaylist playlist) {
		// Checks run here so a bad bundle fails when built, not later on the background thread.
		if (serverAccessToken == null) {
			throw new NullPointerException("token cannot be null");
		}
		if (playlist == null) {
			throw new NullPointerException("playlist cannot be null");
		}
		Bundle bundle = new Bundle();
		bundle.putParcelable(EXTRA_SERVER_ACCESS_TOKEN, serverAccessToken);
		bundle.putParcelable(EXTRA_PLAYLIST, playlist);
		return bundle;
	}

	/**
	 * Injected server end point locations.
	 */
	@Inject
	SCMServerEndpoints mServerEndpoints;

	/**
	 * Injected request queue.
	 */
	@Inject
	RequestQueue mRequestQueue;

	/**
	 * Global consumer credentials.
	 */
	@Inject
	SCMServerUtil.OauthConsumer mOauthConsumer;

	/**
	 * Object mapper.
	 */
	@Inject
	ObjectMapper mObjectMapper;

	/**
	 * Constructor.
	 *
	 * @param context context required to provide a global context while background job is processing.
	 */
	public SCMAddPlaylistJob(Context context) {
		super(context);
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public Result execute(Bundle bundle, JSAStoppableProcess stoppableProcess) throws Exception {
		if (bundle == null) {
			throw new NullPointerException("bundle cannot be null");
		}
		SCMServerUtil.ServerAccessToken serverAccessToken = bundle.getParcelable(EXTRA_SERVER_ACCESS_TOKEN);
		SCMPlaylist playlist = bundle.getParcelable(EXTRA_PLAYLIST);
		// Bundle values may be null if the bundle was not made by buildBundle; the static execute
		// rejects them with NullPointerException.
		return execute(getContext(), mServerEndpoints, mRequestQueue, mObjectMapper, mOauthConsumer, serverAccessToken, playlist);
	}

	/**
	 * Execute this job to add a playlist.
	 *
	 * @param context context required to access to resources.
	 * @param serverEndpoints the server endpoints.
	 * @param requestQueue request queue to make network request.
	 * @param objectMapper object mapper.
	 * @param oauthConsumer consumer key/secret.
	 * @param accessToken access token specific to the user that is adding the playlist.
	 * @param playlist playlist to add.
	 * @return results of the call.
	 * @throws SignatureException error generating request signature.
	 * @throws UnsupportedEncodingException error generating request signature.
	 * @throws InterruptedException error making network call.
	 * @throws ExecutionException error making network call.
	 * @throws JsonProcessingException unable to render JSON of playlist provided.
	 */
	public static Result execute(Context context, SCMServerEndpoints serverEndpoints, RequestQueue requestQueue, ObjectMapper objectMapper, SCMServerUtil.OauthConsumer oauthConsumer, SCMServerUtil.ServerAccessToken accessToken, SCMPlaylist playlist) throws SignatureException, UnsupportedEncodingException, InterruptedException, ExecutionException, JsonProcessingException {

		if (context == null) {
			throw new NullPointerException("context cannot be null");
		}
		if (requestQueue == null) {
			throw new NullPointerException("request queue cannot be null");
		}
		if (objectMapper == null) {
			throw new NullPointerException("object mapper queue cannot be null");
		}
		if (oauthConsumer == null) {
			throw new NullPointerException("consumer cannot be null");
		}
		if (accessToken == null) {
			throw new NullPointerException("token cannot be null");
		}
		if (playlist == null) {
			throw new NullPointerException("playlist cannot be null");
		}
		// Only a playlist not yet on the server may be added; an existing external id means it was
		// already created.
		if (playlist.getExternalId() != null) {
			throw new IllegalArgumentException("playlist already contains external id: " + playlist);
		}

		// Generate the timestamp.
		String timestamp = SCMOauthHelper.getServerTime(serverEndpoints, SCMServerUtil.getHttpClient(), oauthConsumer.toTuple());

		// Generate the nonce.
		String nonce = SCMOauthHelper.getNonce();

		// Generate the signature.
		String oauthSignature;
		String urlNoParameters = serverEndpoints.getPostAddPlaylistUrl();
		// Only OAuth parameters are signed; the JSON body is not part of the signature.
		final List<JSATuple<String, String>> parameters = new ArrayList<JSATuple<String, String>>();
		parameters.add(new JSATuple<String, String>("oauth_consumer_key", oauthConsumer.getKey()));
		parameters.add(new JSATuple<String, String>("oauth_nonce", nonce));
		parameters.add(new JSATuple<String, String>("oauth_signature_method", "HMAC-SHA1"));
		parameters.add(new JSATuple<String, String>("oauth_timestamp", timestamp));
		parameters.add(new JSATuple<String, String>("oauth_token", accessToken.getToken()));
		// Sort the parameters.
		Collections.sort(parameters, SCMServerUtil.SORT_ALPHABETICAL_BY_KEY);
		// The signature is computed over the sorted list before oauth_signature is added, since
		// that value cannot sign itself.
		oauthSignature = SCMOauthHelper.generatePostOauthSignature(urlNoParameters, parameters, oauthConsumer.getSecret(), accessToken.getSecret());
		// The list is sorted again so oauth_signature lands in key order within the query string.
		parameters.add(new JSATuple<String, String>("oauth_signature", oauthSignature));
		// Sort the parameters again.
		Collections.sort(parameters, SCMServerUtil.SORT_ALPHABETICAL_BY_KEY);

		// Generate URL that will be used to access the API.
		String urlWithParameters = urlNoParameters + "?" + SCMServerUtil.buildUrlParameterString(parameters);

		// Make the actual request.
		byte[] body = objectMapper.writeValueAsBytes(new JsonRequest(playlist));

		VolleyUtil.CacheEntryRequestParams cacheEntryRequestParams = new VolleyUtil.CacheEntryRequestParams(requestQueue, Request.Method.POST, urlWithParameters);
		cacheEntryRequestParams.setBodyContentType("application/json; charset=utf-8");
		cacheEntryRequestParams.setBody(body);
		VolleyUtil.CacheEntryResponse response = VolleyUtil.executeStringRequest(cacheEntryRequestParams);

		// Check if the response was good.
		if (response == null || response.getNetworkResponse().statusCode != HttpURLConnection.HTTP_OK) {
			throw new IllegalStateException("response invalid: " + response);
		}

		// Grab the playlist external id out of the response header 'Location' param.
		String locationString = response.getNetworkResponse().headers.get("Location");
		// The new id is only trusted when Location starts with the add-playlist URL.
		if (locationString == null || !locationString.startsWith(serverEndpoints.getPostAddPlaylistUrl())) {
			throw new IllegalStateException("location invalid: " + locationString);
		}

		// Skips the URL plus one separator character; e.g. with URL ".../playlists" and Location
		// ".../playlists/abc", the id is "abc".
		String externalId = locationString.substring(serverEndpoints.getPostAddPlaylistUrl().length() + 1);
		// Codes 101 and 102 are read through ResultCode's inherited checks to decide success or
		// failure.
		return new Result(ResultCode.SUCCESS, externalId);
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public Result handleException(Bundle bundle, Exception e, JSAStoppableProcess stoppableProcess) {
		// Any exception from execute ends here and becomes result 102 with a null external id.
		JSAShowDebugToastRunnable.show(getContext(), "problem retrieving chart tracks", Toast.LENGTH_LONG);
		return new Result(ResultCode.FAILURE_UNKNOWN);
	}

	/**
	 * Class for holding the result codes of the 'add playlist' job.
	 */
	public static final class ResultCode extends SCMServerUtil.GenericNetworkResultCode {
	}

	/**
	 * Structure to hold the result of this operation.  If the result code was successful then the {@link #getPlaylistExternalId()} method will
	 * return the external id for the playlist just added.
	 */
	public static final class Result {

		/** Result code. */
		private final int mResultCode;

		/** External id of the playlist just added. */
		private final String mPlaylistExternalId;

		/**
		 * @see #getResultCode()
		 */
		private Result(int resultCode) {
			// Failure results carry no external id.
			this(resultCode, null);
		}

		/**
		 * Constructor.
		 *
		 * @param resultCode {@link ResultCode codes}.
		 * @param playlistExternalId new playlist external id.  This will be set if the result was successful, it will be null if the result was not successful.
		 */
		private Result(int resultCode, String playlistExternalId) {
			mResultCode = resultCode;
			mPlaylistExternalId = playlistExternalId;
		}

		/**
		 * Result code, see {@link ResultCode} for the possible values.
		 *
		 * @return result code, see {@link ResultCode} for the possible values.
		 */
		public int getResultCode() {
			return mResultCode;
		}

		/**
		 * External id of the playlist just added, this is only set if {@link #isSuccess()} method returned true, otherwise this is null.
		 *
		 * @return new playlist external id
		 */
		public String getPlaylistExternalId() {
			return mPlaylistExternalId;
		}

		/**
		 * Was adding the playlist a success.
		 *
		 * @return true if adding the playlist was a success.
		 */
		public boolean isSuccess() {
			return ResultCode.isSuccess(mResultCode);
		}

		/**
		 * Was adding the playlist a failure.
		 *
		 * @return true if adding the playlist was a failure.
		 */
		public boolean isFailure() {
			return ResultCode.isFailure(mResultCode);
		}
	}

	/**
	 * Object used for JSON serialization of the playlist.
	 */
	@JSAKeepNames
	private static final class JsonRequest {

		/**
		 * External playlist name.
		 */
		@JsonProperty("name")
		private final String mName;

		/**
		 * Playlist annotations.
		 */
		@JsonProperty("annotations")
		private final Map<String, String> mAnnotations;

		/**
		 * Playlist visibility, either 'Private' or 'Public'.
		 */
		@JsonProperty("visibility")
		private final String mVisibility;

		/**
		 * Tracks.
		 */
		@JsonProperty("tracks")
		private final List<SCMAddPlaylistTracksJob.JsonPlaylistTrack> mTracks;

		/**
		 * Constructor.
		 *
		 * @param playlist playlist to serialize.
		 */
		private JsonRequest(SCMPlaylist playlist) {

			// Storing params.
			mName = playlist.getName();
			mAnnotations = SCMGetPlaylistsJob.encodeAnnotations(playlist);
			// Any visibility other than PRIVATE, including null-free custom values, is sent as
			// "Public"; a null visibility throws NullPointerException.
			mVisibility = playlist.getVisibility().equals(SCMPlaylist.PlaylistVisibility.PRIVATE) ? "Private" : "Public";

			// Setup the list tracks on this playlist, this requires a little complication.
			mTracks = JSAArrayUtil.map(playlist.getTracks(), new JSAArrayUtil.MapFunction<SCMPlaylistTrack, SCMAddPlaylistTracksJob.JsonPlaylistTrack>() {
				public SCMAddPlaylistTracksJob.JsonPlaylistTrack map(SCMPlaylistTrack item) {

					// Convert the playlist track into a format the JSON mapper understands.
					if (item instanceof SCMPlaylistCloudTrack) {
						return new SCMAddPlaylistTracksJob.JsonPlaylistCloudTrack((SCMPlaylistCloudTrack) item);
					}
					else if (item instanceof SCMPlaylistDeviceTrack) {
						return new SCMAddPlaylistTracksJob.JsonPlaylistDeviceTrack((SCMPlaylistDeviceTrack) item);
					}
					else {
						// Every track that is neither cloud nor device is cast to an unknown
						// track; any other subtype throws ClassCastException.
						return new SCMAddPlaylistTracksJob.JsonPlaylistUnknownTrack((SCMPlaylistUnknownTrack) item);
					}
				}
			});
		}
	}
}
