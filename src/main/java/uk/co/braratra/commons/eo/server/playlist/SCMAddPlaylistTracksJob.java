/*
 * Posts a list of playlist tracks to the server for one playlist, as a signed OAuth 1.0 request
 * with a JSON body. buildBundle packs the access token, playlist external id and tracks into a
 * Bundle. The job's execute unpacks them and calls the static execute with the injected endpoints,
 * request queue, mapper and consumer. That method signs the URL, maps each track to a JSON object
 * through JsonRequest, and sends the POST through Volley; it returns SUCCESS only on HTTP 200 and
 * throws otherwise, and handleException turns an exception into FAILURE_UNKNOWN. The proxy classes
 * wrap tracks so that their external id reads as null, which the JSON mapping requires.
 */
package uk.co.braratra.commons.eo.server.playlist;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyUtil;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.http.HttpStatus;

import java.io.UnsupportedEncodingException;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;

import nz.co.braranex.android.job.JDHDaggerBackgroundJob;
import nz.co.meldavia.android.proguard.JSAKeepNames;
import nz.co.meldavia.android.runnable.JSAShowDebugToastRunnable;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSAArrayUtil;

import uk.co.braratra.commons.model.object.playlist.SCMPlaylistCloudTrack;
import uk.co.braratra.commons.model.object.playlist.SCMPlaylistDeviceTrack;
import uk.co.braratra.commons.model.object.playlist.SCMPlaylistTrack;
import uk.co.braratra.commons.model.object.playlist.SCMPlaylistUnknownTrack;
import uk.co.braratra.commons.model.proxy.playlist.SCMPlaylistCloudTrackProxy;
import uk.co.braratra.commons.model.proxy.playlist.SCMPlaylistDeviceTrackProxy;
import uk.co.braratra.commons.model.proxy.playlist.SCMPlaylistUnknownTrackProxy;
import uk.co.braratra.commons.module.core.SCMServerEndpoints;
import uk.co.braratra.commons.util.SCMOauthHelper;
import uk.co.braratra.commons.util.SCMServerUtil;

/**
 * <p>Job to add tracks to a playlist for this user.</p>
 */
public final class SCMAddPlaylistTracksJob extends JDHDaggerBackgroundJob<SCMAddPlaylistTracksJob.Result> {
	
	// Bundle keys.
    private static final String EXTRA_SERVER_ACCESS_TOKEN = "extra_server_access_token";
    private static final String EXTRA_PLAYLIST_EXTERNAL_ID = "extra_playlist";
    private static final String EXTRA_PLAYLIST_TRACKS = "extra_playlist_tracks";

    /**
     * These are filled by the companion inject adapter, not by the constructor, so they are null
     * until injection has run.
     */
    @Inject SCMServerEndpoints mServerEndpoints;
    @Inject SCMServerUtil.OauthConsumer mOauthConsumer;
    @Inject RequestQueue mRequestQueue;
    @Inject ObjectMapper mObjectMapper;

    /**
     * <p>Build a bundle for this job.</p>
     * 
     * @param accessToken must not be null.
     * @param playlistExternalId must not be null.
     * @param tracks must not be null.
     */
    public static Bundle buildBundle(final SCMServerUtil.ServerAccessToken accessToken, final String playlistExternalId, final ArrayList<? extends SCMPlaylistTrack> tracks) {
        // These checks make a missing argument fail at the call site rather than later, when the
        // job reads the bundle.
        if (accessToken == null) {
            throw new NullPointerException("token cannot be null");
        }
        if (playlistExternalId == null) {
            throw new NullPointerException("playlist external id cannot be null");
        }
        if (tracks == null) {
            throw new NullPointerException("tracks cannot be null");
        }
        final Bundle oResult = new Bundle();
        oResult.putParcelable(EXTRA_SERVER_ACCESS_TOKEN, accessToken);
        oResult.putString(EXTRA_PLAYLIST_EXTERNAL_ID, playlistExternalId);
        // The tracks parameter is typed as ArrayList because putParcelableArrayList accepts only
        // that type.
        oResult.putParcelableArrayList(EXTRA_PLAYLIST_TRACKS, tracks);
        return oResult;
    }

    public SCMAddPlaylistTracksJob(final Context context) {
        super(context);
    }

    @Override
    public Result execute(final Bundle bundle, final JSAStoppableProcess process) throws Exception {

        if (bundle == null) {
            throw new NullPointerException("bundle cannot be null");
        }

        // A missing key is not caught here: getParcelable and getString return null and the static
        // execute rejects that null. For example, a bundle without the token key fails with "token
        // cannot be null".
        final SCMServerUtil.ServerAccessToken token = (SCMServerUtil.ServerAccessToken) bundle.getParcelable(EXTRA_SERVER_ACCESS_TOKEN);
        final String playlistExternalId = bundle.getString(EXTRA_PLAYLIST_EXTERNAL_ID);
        final ArrayList<SCMPlaylistTrack> tracks = bundle.getParcelableArrayList(EXTRA_PLAYLIST_TRACKS);
        // The injected fields are passed explicitly, so the static overload holds all the logic
        // and can also be called without a job instance.
        return execute(getContext(), mServerEndpoints, mRequestQueue, mObjectMapper, mOauthConsumer, token, playlistExternalId, tracks);
    }

    /**
     * This returns a result only on success. A null argument, a signing or JSON error, or a
     * rejected reply each leave as an exception for the caller to handle.
     */
    public static Result execute(final Context context, final SCMServerEndpoints serverEndpoints, final RequestQueue requestQueue, final ObjectMapper objectMapper, final SCMServerUtil.OauthConsumer oauthConsumer, final SCMServerUtil.ServerAccessToken token, final String playlistExternalId, final List<? extends SCMPlaylistTrack> tracks) throws SignatureException, UnsupportedEncodingException, InterruptedException, ExecutionException, JsonProcessingException {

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
        if (token == null) {
            throw new NullPointerException("token cannot be null");
        }
        if (playlistExternalId == null) {
            throw new NullPointerException("playlist external id cannot be null");
        }
        if (tracks == null) {
            throw new NullPointerException("tracks cannot be null");
        }

        // The OAuth timestamp comes from SCMOauthHelper.getServerTime, called with the endpoints,
        // an HTTP client and the consumer key pair, rather than from the device clock.
        final String serverTime = SCMOauthHelper.getServerTime(serverEndpoints, SCMServerUtil.getHttpClient(), oauthConsumer.toTuple());
        final String nonce = SCMOauthHelper.getNonce();
        final String endpoint = serverEndpoints.getPostAddPlaylistTracksUrl(playlistExternalId);
        // These five oauth_ parameters are the ones passed to the signer; the JSON body is never
        // passed to it, so the body lies outside the signature.
        final List<JSATuple<String, String>> queryParams = new ArrayList<JSATuple<String, String>>();
        queryParams.add(new JSATuple<String, String>("oauth_consumer_key", oauthConsumer.getKey()));
        queryParams.add(new JSATuple<String, String>("oauth_nonce", nonce));
        queryParams.add(new JSATuple<String, String>("oauth_signature_method", "HMAC-SHA1"));
        queryParams.add(new JSATuple<String, String>("oauth_timestamp", serverTime));
        queryParams.add(new JSATuple<String, String>("oauth_token", token.getToken()));
        // The list is sorted by key before signing, because OAuth 1.0 signs its parameters in
        // sorted order.
        Collections.sort(queryParams, SCMServerUtil.SORT_ALPHABETICAL_BY_KEY);
        // The signature is computed with both the consumer secret and the token secret, matching
        // the HMAC-SHA1 method declared above.
        final String signature = SCMOauthHelper.generatePostOauthSignature(endpoint, queryParams, oauthConsumer.getSecret(), token.getSecret());
        // The signature is added only after signing, since it cannot cover itself. The list is
        // then sorted again so the query string stays in key order.
        queryParams.add(new JSATuple<String, String>("oauth_signature", signature));
        Collections.sort(queryParams, SCMServerUtil.SORT_ALPHABETICAL_BY_KEY);
        // All six oauth_ values travel in the query string of this URI, and the body is sent
        // separately.
        final String uri = endpoint + "?" + SCMServerUtil.buildUrlParameterString(queryParams);

        // JsonRequest is an ArrayList, so this serialises to a JSON array, and an empty track list
        // posts "[]". A track that already has an external id makes this line throw
        // IllegalArgumentException before anything is sent.
        final byte[] JSON_BODY_BYTES = objectMapper.writeValueAsBytes(new JsonRequest(tracks));

        // This builds a POST with the signed URI on the shared queue; the content type declares
        // the UTF-8 JSON body set on the next lines.
        final VolleyUtil.CacheEntryRequestParams params = new VolleyUtil.CacheEntryRequestParams(requestQueue, Request.Method.POST, uri);
        params.setBodyContentType("application/json; charset=utf-8");
        params.setBody(JSON_BODY_BYTES);
        final VolleyUtil.CacheEntryResponse response = VolleyUtil.executeStringRequest(params);

        // Anything other than exactly 200 counts as failure, so a 201 or 204 reply also throws. A
        // null response is reported in the message as "response invalid: null".
        if (response == null || response.getNetworkResponse().statusCode != HttpStatus.SC_OK) {
            throw new IllegalStateException("response invalid: " + response);
        } else {
            return new Result(ResultCode.SUCCESS);
        }
    }

    @Override
    public Result handleException(final Bundle bundle, final Exception e, final JSAStoppableProcess process) {
        // Every exception, whatever its cause, ends as FAILURE_UNKNOWN, so the caller cannot tell
        // one failure from another.
        JSAShowDebugToastRunnable.show(getContext(), "problem retrieving chart tracks", Toast.LENGTH_LONG);
        return new Result(ResultCode.FAILURE_UNKNOWN);
    }

    // -----------------------------------------------------------------------------------------------------------------
	// 	RESULT
	// -----------------------------------------------------------------------------------------------------------------
	
	public static final class ResultCode extends SCMServerUtil.GenericNetworkResultCode {}
    
    /**
     * Holds only an int code; the code values and whether each means success or failure come from
     * GenericNetworkResultCode through ResultCode.
     */
    public static final class Result {
    	
    	// Vars.
    	private final int mResultCode;
    	
    	// Constructor.
    	private Result(final int resultCode) {
    		mResultCode = resultCode;
    	}
    	
    	private Result(final int resultCode, final String localisedMessage) {
    		mResultCode = resultCode;
    	}

    	// Getters.
		public int getResultCode() { return mResultCode; }
    	/**
    	 * Both checks call static helpers reached through ResultCode, so changing the code set
    	 * there also changes these answers.
    	 */
    	public boolean isSuccess() { return ResultCode.isSuccess(mResultCode); }
    	public boolean isFailure() { return ResultCode.isFailure(mResultCode); }
    }

    // -----------------------------------------------------------------------------------------------------------------
    //  JSON REQUEST
    // -----------------------------------------------------------------------------------------------------------------

    // JSON is always a list of tracks, so we just extend array list which will automatically be converted.
    @JSAKeepNames
    private static final class JsonRequest extends ArrayList<JsonPlaylistTrack> {

        /**
         * Each source track becomes one JSON object, whose subtype is chosen by the track's
         * runtime type.
         */
        private JsonRequest(final List<? extends SCMPlaylistTrack> tracks) {
            addAll(JSAArrayUtil.map(tracks, new JSAArrayUtil.MapFunction<SCMPlaylistTrack, JsonPlaylistTrack>() {
                @Override
                public JsonPlaylistTrack map(final SCMPlaylistTrack sourceItem) {
                    // Cloud and device tracks are tested first. Anything else is cast to
                    // SCMPlaylistUnknownTrack, so a track of any other type would throw
                    // ClassCastException here.
                    if (sourceItem instanceof SCMPlaylistCloudTrack) {
                        return new JsonPlaylistCloudTrack((SCMPlaylistCloudTrack) sourceItem);
                    } else if (sourceItem instanceof SCMPlaylistDeviceTrack) {
                        return new JsonPlaylistDeviceTrack((SCMPlaylistDeviceTrack) sourceItem);
                    } else {
                        return new JsonPlaylistUnknownTrack((SCMPlaylistUnknownTrack) sourceItem);
                    }
                }
            }));
        }
    }

    @JSAKeepNames
    protected static class JsonPlaylistTrack {

        /**
         * Written as the "source" field of every track object, with each subclass supplying its
         * value.
         */
        @JsonProperty("source") private final String mSource;

        protected JsonPlaylistTrack(final String source, final SCMPlaylistTrack track) {
            // Only tracks without an external id are accepted. The proxy classes below report a
            // null external id and so always pass this check.
            if (track.getExternalId() != null) {
                throw new IllegalArgumentException("track already contains external id: " + track);
            }
            mSource = source;
        }
    }

    @JSAKeepNames
    protected static final class JsonPlaylistCloudTrack extends JsonPlaylistTrack {

        @JsonProperty("trackId") private final String mSdiId;
        @JsonProperty("trackTitle") private final String mTitle;
        @JsonProperty("trackVersion") private final String mVersion;
        @JsonProperty("artistAppearsAs") private final String mArtist;
        @JsonProperty("releaseId") private final String mReleaseSdiId;
        @JsonProperty("releaseTitle") private final String mReleaseTitle;
        @JsonProperty("releaseVersion") private final String mReleaseVersion;
        @JsonProperty("releaseArtistAppearsAs") private final String mReleaseArtist;

        protected JsonPlaylistCloudTrack(final SCMPlaylistCloudTrack track) {
            // Cloud tracks use a fixed source string. Their numeric ids are sent as decimal
            // strings, so an id of 12345 becomes "12345".
            super("7digital", track);
            mSdiId = Long.toString(track.getSdiId());
            mTitle = track.getTitle();
            mVersion = track.getVersion();
            mArtist = track.getArtist();
            mReleaseSdiId = Long.toString(track.getReleaseSdiId());
            mReleaseTitle = track.getReleaseTitle();
            mReleaseVersion = track.getReleaseVersion();
            mReleaseArtist = track.getReleaseArtist();
        }
    }

    @JSAKeepNames
    protected static final class JsonPlaylistDeviceTrack extends JsonPlaylistTrack {

        @JsonProperty("trackId") private final String mMediaStoreId;
        @JsonProperty("trackTitle") private final String mTitle;
        @JsonProperty("trackVersion") private final String mVersion;
        @JsonProperty("artistAppearsAs") private final String mArtist;
        @JsonProperty("releaseId")  private final String mMediaStoreReleaseId;
        @JsonProperty("releaseTitle") private final String mReleaseTitle;
        @JsonProperty("releaseVersion") private final String mReleaseVersion;
        @JsonProperty("releaseArtistAppearsAs") private final String mReleaseArtist;

        protected JsonPlaylistDeviceTrack(final SCMPlaylistDeviceTrack track) {
            // The source string is derived from the track's device id by SourceEncoder. The
            // MediaStore ids go out under the same trackId and releaseId keys that cloud ids use.
            super(SCMPlaylistDeviceTrack.SourceEncoder.encodeSource(track.getDeviceId()), track);
            mMediaStoreId = Long.toString(track.getMediaStoreId());
            mTitle = track.getTitle();
            mVersion = track.getVersion();
            mArtist = track.getArtist();
            mMediaStoreReleaseId = Long.toString(track.getMediaStoreReleaseId());
            mReleaseTitle = track.getReleaseTitle();
            mReleaseVersion = track.getReleaseVersion();
            mReleaseArtist = track.getReleaseArtist();
        }
    }

    @JSAKeepNames
    protected static final class JsonPlaylistUnknownTrack extends JsonPlaylistTrack {

        @JsonProperty("trackId") private final String mId;
        @JsonProperty("trackTitle") private final String mTitle;
        @JsonProperty("trackVersion") private final String mVersion;
        @JsonProperty("artistAppearsAs") private final String mArtist;
        @JsonProperty("releaseId")  private final String mReleaseId;
        @JsonProperty("releaseTitle") private final String mReleaseTitle;
        @JsonProperty("releaseVersion") private final String mReleaseVersion;
        @JsonProperty("releaseArtistAppearsAs") private final String mReleaseArtist;

        protected JsonPlaylistUnknownTrack(final SCMPlaylistUnknownTrack track) {
            // Unknown tracks carry their own source string and string ids, and these are sent
            // unchanged.
            super(track.getSource(), track);
            mId = track.getUnknownId();
            mTitle = track.getTitle();
            mVersion = track.getVersion();
            mArtist = track.getArtist();
            mReleaseId = track.getUnknownReleaseId();
            mReleaseTitle = track.getReleaseTitle();
            mReleaseVersion = track.getReleaseVersion();
            mReleaseArtist = track.getReleaseArtist();
        }
    }

    // -----------------------------------------------------------------------------------------------------------------
    //  PROXY CLASSES
    // -----------------------------------------------------------------------------------------------------------------

    protected static final class AnonymousPlaylistCloudTrackProxy extends SCMPlaylistCloudTrackProxy {

        /**
         * Recreates the proxy by reading one nested parcelable of the wrapped cloud track type
         * with that type's class loader, so the wrapped track must have been written as a single
         * parcelable.
         */
        public static Parcelable.Creator<AnonymousPlaylistCloudTrackProxy> CREATOR = new Parcelable.Creator<AnonymousPlaylistCloudTrackProxy>() {

            @Override
            public AnonymousPlaylistCloudTrackProxy createFromParcel(final Parcel source) {
                final SCMPlaylistCloudTrack cloudTrack = source.readParcelable(SCMPlaylistCloudTrack.class.getClassLoader());
                return new AnonymousPlaylistCloudTrackProxy(cloudTrack);
            }

            @Override
            public AnonymousPlaylistCloudTrackProxy[] newArray(final int size) {
                return new AnonymousPlaylistCloudTrackProxy[size];
            }
        };

        public AnonymousPlaylistCloudTrackProxy(final SCMPlaylistCloudTrack cloudTrack) {
            super(cloudTrack);
        }

        /**
         * Always returns null, so a wrapped track passes the external-id check in
         * JsonPlaylistTrack whatever the wrapped track itself reports.
         */
        @Override
        public String getExternalId() {
            return null;
        }
    }

    protected static final class AnonymousPlaylistDeviceTrackProxy extends SCMPlaylistDeviceTrackProxy {

        /**
         * Uses the same unparcelling scheme as the cloud proxy, reading one nested device track.
         */
        public static Parcelable.Creator<AnonymousPlaylistDeviceTrackProxy> CREATOR = new Parcelable.Creator<AnonymousPlaylistDeviceTrackProxy>() {

            @Override
            public AnonymousPlaylistDeviceTrackProxy createFromParcel(final Parcel source) {
                final SCMPlaylistDeviceTrack deviceTrack = source.readParcelable(SCMPlaylistDeviceTrack.class.getClassLoader());
                return new AnonymousPlaylistDeviceTrackProxy(deviceTrack);
            }

            @Override
            public AnonymousPlaylistDeviceTrackProxy[] newArray(final int size) {
                return new AnonymousPlaylistDeviceTrackProxy[size];
            }
        };

        public AnonymousPlaylistDeviceTrackProxy(final SCMPlaylistDeviceTrack deviceTrack) {
            super(deviceTrack);
        }

        /**
         * Returns null for the same reason as the cloud proxy, letting device tracks through the
         * JSON mapping.
         */
        @Override
        public String getExternalId() {
            return null;
        }
    }

    protected static final class AnonymousPlaylistUnknownTrackProxy extends SCMPlaylistUnknownTrackProxy {

        /**
         * Uses the same unparcelling scheme as the cloud proxy, reading one nested unknown track.
         */
        public static Parcelable.Creator<AnonymousPlaylistUnknownTrackProxy> CREATOR = new Parcelable.Creator<AnonymousPlaylistUnknownTrackProxy>() {

            @Override
            public AnonymousPlaylistUnknownTrackProxy createFromParcel(final Parcel source) {
                final SCMPlaylistUnknownTrack unknownTrack = source.readParcelable(SCMPlaylistUnknownTrack.class.getClassLoader());
                return new AnonymousPlaylistUnknownTrackProxy(unknownTrack);
            }

            @Override
            public AnonymousPlaylistUnknownTrackProxy[] newArray(final int size) {
                return new AnonymousPlaylistUnknownTrackProxy[size];
            }
        };

        public AnonymousPlaylistUnknownTrackProxy(final SCMPlaylistUnknownTrack unknownTrack) {
            super(unknownTrack);
        }

        /**
         * Returns null for the same reason as the cloud proxy, letting unknown tracks through the
         * JSON mapping.
         */
        @Override
        public String getExternalId() {
            return null;
        }
    }
}
