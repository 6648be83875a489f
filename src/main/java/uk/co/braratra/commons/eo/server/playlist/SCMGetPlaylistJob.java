/*
 * Fetches one playlist from the server with an OAuth 1.0 signed GET, can fall back on the Volley
 * cache when offline, and turns the JSON reply into a Result. Callers build a Bundle with
 * buildBundle, and the job's execute reads it back and passes the injected collaborators to the
 * static execute, which can also be called directly. parseResponse maps an ok reply with tracks to
 * an SCMServerPlaylist and error code 2001 to FAILURE_NON_EXISTENT, and other replies give
 * FAILURE_UNKNOWN. Each track goes through a custom deserializer that picks a cloud, device or
 * unknown track class from its source, using the statically injected mapper.
 */
package uk.co.braratra.commons.eo.server.playlist;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.android.volley.Cache;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyUtil;
import com.android.volley.toolbox.HttpHeaderParser;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Calendar;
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

import org.simpleframework.xml.Serializer;

import uk.co.braratra.commons.model.object.playlist.SCMPlaylist;
import uk.co.braratra.commons.model.object.playlist.SCMPlaylistDeviceTrack;
import uk.co.braratra.commons.module.core.SCMServerEndpoints;
import uk.co.braratra.commons.server.object.SCMServerPlaylist;
import uk.co.braratra.commons.server.object.SCMServerPlaylistCloudTrack;
import uk.co.braratra.commons.server.object.SCMServerPlaylistDeviceTrack;
import uk.co.braratra.commons.server.object.SCMServerPlaylistTrack;
import uk.co.braratra.commons.server.object.SCMServerPlaylistUnknownTrack;
import uk.co.braratra.commons.util.SCMCalendarUtil;
import uk.co.braratra.commons.util.SCMOauthHelper;
import uk.co.braratra.commons.util.SCMServerUtil;

public final class SCMGetPlaylistJob extends JDHDaggerBackgroundJob<SCMGetPlaylistJob.Result> {

    private static final String EXTRA_PLAYLIST_EXTERNAL_ID = "extra_playlist_external_id";
    private static final String EXTRA_SERVER_ACCESS_TOKEN = "extra_server_access_token";
    /**
     * A bundle without this key reads as false, so bundles from the two-argument buildBundle never
     * fall back on the cache.
     */
    private static final String EXTRA_FALLBACK_ON_CACHE = "fallback_on_cache";

    /**
     * Both builders reject a null id when the bundle is built; a null access token is allowed and
     * leads to a request signed with the consumer secret alone, without an oauth_token parameter.
     */
    public static Bundle buildBundle(final SCMServerUtil.ServerAccessToken serverAccessToken, final String playlistExternalId) {
        if (playlistExternalId == null) {
            throw new NullPointerException("playlist external id cannot be null");
        }

        final Bundle bundle = new Bundle();
        bundle.putParcelable(EXTRA_SERVER_ACCESS_TOKEN, serverAccessToken);
        bundle.putString(EXTRA_PLAYLIST_EXTERNAL_ID, playlistExternalId);
        return bundle;
    }

    /**
     * Same as the builder above, but it also stores the cache-fallback flag.
     */
    public static Bundle buildBundle(final SCMServerUtil.ServerAccessToken serverAccessToken, final String playlistExternalId, final boolean fallbackOnCache) {
        if (playlistExternalId == null) {
            throw new NullPointerException("playlist external id cannot be null");
        }

        final Bundle bundle = new Bundle();
        bundle.putParcelable(EXTRA_SERVER_ACCESS_TOKEN, serverAccessToken);
        bundle.putString(EXTRA_PLAYLIST_EXTERNAL_ID, playlistExternalId);
        bundle.putBoolean(EXTRA_FALLBACK_ON_CACHE, fallbackOnCache);
        return bundle;
    }

    /**
     * These fields are set by the members injector and stay null until that injection has run.
     */
    @Inject
    SCMServerEndpoints mServerEndpoints;
    @Inject
    RequestQueue mRequestQueue;
    @Inject
    ObjectMapper mObjectMapper;
    @Inject
    SCMServerUtil.OauthConsumer mOauthConsumer;
    @Inject
    Serializer mSerializer;
    /**
     * Static so that the track deserializer, which Jackson creates itself from the annotation and
     * which has no job instance, can convert maps; it is set by static injection.
     */
    @Inject
    static ObjectMapper sObjectMapper;

    public SCMGetPlaylistJob(final Context context) {
        super(context);
    }

    @Override
    public Result execute(final Bundle bundle, final JSAStoppableProcess cancelProcess) throws Exception {
        if (bundle == null) {
            throw new NullPointerException("bundle cannot be null");
        }
        final SCMServerUtil.ServerAccessToken serverAccessToken = bundle.getParcelable(EXTRA_SERVER_ACCESS_TOKEN);
        final String playlistExternalId = bundle.getString(EXTRA_PLAYLIST_EXTERNAL_ID);
        final boolean fallbackOnCache = bundle.getBoolean(EXTRA_FALLBACK_ON_CACHE);

        return execute(getContext(), mServerEndpoints, mRequestQueue, mObjectMapper, mSerializer, mOauthConsumer, serverAccessToken, playlistExternalId, fallbackOnCache);
    }

    /**
     * Overload that never falls back on the cache.
     */
    public static SCMGetPlaylistJob.Result execute(final Context context, final SCMServerEndpoints serverEndpoints, final RequestQueue requestQueue, final ObjectMapper objectMapper, final Serializer serializer, final SCMServerUtil.OauthConsumer oauthConsumer, final SCMServerUtil.ServerAccessToken serverAccessToken, final String playlistExternalId) throws InterruptedException, ExecutionException, IOException, SignatureException {
        return execute(context, serverEndpoints, requestQueue, objectMapper, serializer, oauthConsumer, serverAccessToken, playlistExternalId, false);
    }

    /**
     * Signs in a fixed order: gather the OAuth parameters, sort them, sign the unsigned URL with
     * them, then add the signature and sort again to build the query string.
     */
    public static SCMGetPlaylistJob.Result execute(final Context context, final SCMServerEndpoints serverEndpoints, final RequestQueue requestQueue, final ObjectMapper objectMapper, final Serializer serializer, final SCMServerUtil.OauthConsumer oauthConsumer, final SCMServerUtil.ServerAccessToken serverAccessToken, final String playlistExternalId, final boolean fallbackOnCache) throws InterruptedException, ExecutionException, IOException, SignatureException {
        if (context == null) {
            throw new NullPointerException("context cannot be null");
        }
        if (requestQueue == null) {
            throw new NullPointerException("request queue cannot be null");
        }
        if (objectMapper == null) {
            throw new NullPointerException("object mapper queue cannot be null");
        }
        if (serializer == null) {
            throw new NullPointerException("serialiser cannot be null");
        }
        if (oauthConsumer == null) {
            throw new NullPointerException("consumer cannot be null");
        }
        if (playlistExternalId == null) {
            throw new NullPointerException("playlist external id cannot be null");
        }

        // Timestamp and nonce are computed once and used both in the signature and in the query
        // string, so the two always match.
        final String serverTime = SCMOauthHelper.getServerTime(serverEndpoints, SCMServerUtil.getHttpClient(), oauthConsumer.toTuple());
        final String nonce = SCMOauthHelper.getNonce();

        final String url = serverEndpoints.getGetPlaylistUrl(playlistExternalId);

        final List<JSATuple<String, String>> oauthUrlParameters = new ArrayList<JSATuple<String, String>>();
        oauthUrlParameters.add(new JSATuple<String, String>("oauth_consumer_key", oauthConsumer.getKey()));
        oauthUrlParameters.add(new JSATuple<String, String>("oauth_nonce", nonce));
        oauthUrlParameters.add(new JSATuple<String, String>("oauth_signature_method", "HMAC-SHA1"));
        oauthUrlParameters.add(new JSATuple<String, String>("oauth_timestamp", serverTime));

        if (serverAccessToken != null) {
            oauthUrlParameters.add(new JSATuple<String, String>("oauth_token", serverAccessToken.getToken()));
        }

        // OAuth 1.0 signs the parameters in sorted order, so this sort must come before signing.
        Collections.sort(oauthUrlParameters, SCMServerUtil.SORT_ALPHABETICAL_BY_KEY);

        final String rawSecret = oauthConsumer.getSecret();

        // With a token, the signing key uses both the consumer and token secrets; without one,
        // only the consumer secret is used.
        final String signature = serverAccessToken != null ? SCMOauthHelper.generateGetOauthSignature(url, oauthUrlParameters, rawSecret, serverAccessToken.getSecret()) : SCMOauthHelper.generateGetOauthSignature(url, oauthUrlParameters, rawSecret);

        // The signature is added only after signing because it cannot be part of the parameters it
        // signs; the second sort puts it in key order for the query string.
        oauthUrlParameters.add(new JSATuple<String, String>("oauth_signature", signature));

        Collections.sort(oauthUrlParameters, SCMServerUtil.SORT_ALPHABETICAL_BY_KEY);

        final String urlString = url + "?" + SCMServerUtil.buildUrlParameterString(oauthUrlParameters);

        VolleyUtil.CacheEntryResponse<String> response;

        try {
            final VolleyUtil.CacheEntryRequestParams params = new VolleyUtil.CacheEntryRequestParams(requestQueue, Request.Method.GET, urlString);
            params.addHeader("Accept", "application/json");
            // Keying the cache entry by the unsigned URL is what lets the fallback lookup below
            // find this reply.
            params.setCacheKey(url);

            response = VolleyUtil.executeStringRequest(params);
        } catch (final ExecutionException executionException) {
            // Without the flag, every request failure is rethrown unchanged.
            if (!fallbackOnCache) {
                throw executionException;
            }
            // only fall back on the cache when the network could not be reached
            if (!(executionException.getCause() instanceof NoConnectionError) && !(executionException.getCause() instanceof NetworkError)) {
                throw executionException;
            }
            // The reply is cached under the unsigned playlist URL, which stays the same from call to
            // call, unlike the signed one with its nonce and timestamp.
            final Cache.Entry cacheEntry = requestQueue.getCache().get(url);
            // With no cached reply, the original network error is rethrown rather than reported as
            // an empty playlist.
            if (cacheEntry == null) {
                throw executionException;
            }
            // The cached bytes and headers are rebuilt into a response, so cached and live replies
            // are decoded and parsed the same way, and the cache entry travels on into the Result.
            final NetworkResponse networkResponse = new NetworkResponse(cacheEntry.data, cacheEntry.responseHeaders);
            response = new VolleyUtil.CacheEntryResponse<String>(networkResponse, parseStringNetworkResponse(networkResponse), cacheEntry);
        }

        if (response == null || response.getResponse() == null) {
            throw new IllegalStateException("response invalid: " + response);
        }

        return parseResponse(objectMapper, serializer, response.getResponse(), response.getCacheEntry());
    }

    /**
     * Reads the body as a success reply first, then, unless it is an ok reply with a tracks list,
     * reads it again as an error reply.
     */
    public static SCMGetPlaylistJob.Result parseResponse(final ObjectMapper objectMapper, final Serializer serializer, final String responseString, final Cache.Entry cacheEntry) throws IOException {
        final SCMGetPlaylistJob.JsonResponse response = objectMapper.readValue(responseString, SCMGetPlaylistJob.JsonResponse.class);
        if (response != null) {
            if (response.mStatus.equals("ok")) {
                if (response.mPlaylist != null && response.mPlaylist.mTracks != null) {
                    // validate must run before the playlist is wrapped, because getTracks copies a
                    // list that stays null until validate fills it; exceptions from track
                    // conversion propagate out of parseResponse.
                    response.mPlaylist.validate();
                    // Only success results carry the cache entry and a playlist; the one-argument
                    // Result sets both to null.
                    return new Result(ResultCode.SUCCESS, cacheEntry, new SCMServerPlaylist(response.mPlaylist));
                }
            }
        }

        final SCMGetPlaylistJob.JsonErrorResponse errorResponse = objectMapper.readValue(responseString, SCMGetPlaylistJob.JsonErrorResponse.class);
        if (errorResponse == null) {
            return new Result(ResultCode.FAILURE_UNKNOWN);
        }

        // An error reply without an "error" object leaves this field null.
        if (errorResponse.mErrorCode == null) {
            return new Result(ResultCode.FAILURE_UNKNOWN);
        }

        // For example, code 2001 gives FAILURE_NON_EXISTENT, while code 0 (the int default when
        // "code" is missing) or any other code gives FAILURE_UNKNOWN.
        switch (errorResponse.mErrorCode.mCode) {
            case 2001: {
                return new Result(ResultCode.FAILURE_NON_EXISTENT);
            }
        }

        return new Result(ResultCode.FAILURE_UNKNOWN);
    }

    @Override
    public Result handleException(final Bundle bundle, final Exception exception, final JSAStoppableProcess cancelProcess) {
        JSAShowDebugToastRunnable.show(getContext(), "problem retrieving playlist tracks", Toast.LENGTH_LONG);
        return new SCMGetPlaylistJob.Result(ResultCode.FAILURE_UNKNOWN);
    }

    /**
     * Decodes the body with the charset named in the headers; if Java does not support that
     * charset, it uses the platform default charset instead.
     */
    private static String parseStringNetworkResponse(final NetworkResponse networkResponse) {
        try {
            final String jsonString = new String(networkResponse.data, HttpHeaderParser.parseCharset(networkResponse.headers));
            return jsonString;
        } catch (final UnsupportedEncodingException unsupportedEncodingException) {
            final String jsonString = new String(networkResponse.data);
            return jsonString;
        }
    }

    /**
     * isFailure also counts FAILURE_NON_EXISTENT, on top of whatever the generic check counts.
     */
    public static class ResultCode extends SCMServerUtil.GenericNetworkResultCode {

        public static final int FAILURE_NON_EXISTENT = 201;

        public static boolean isFailure(final int resultCode) {
            return SCMServerUtil.GenericNetworkResultCode.isFailure(resultCode) || resultCode == FAILURE_NON_EXISTENT;
        }

    }

    /**
     * Immutable outcome of one fetch; only success results hold a playlist and the cache entry
     * behind the reply.
     */
    public static final class Result {

        private final int mResultCode;
        private final Cache.Entry mCacheEntry;
        private final SCMServerPlaylist mPlaylist;

        private Result(final int resultCode) {
            this(resultCode, null, null);
        }

        private Result(final int resultCode, final Cache.Entry cacheEntry, final SCMServerPlaylist playlist) {
            mResultCode = resultCode;
            mCacheEntry = cacheEntry;
            mPlaylist = playlist;
        }

        public int getResultCode() {
            return mResultCode;
        }

        public Cache.Entry getCacheEntry() {
            return mCacheEntry;
        }

        public SCMServerPlaylist getPlaylist() {
            return mPlaylist;
        }

        public boolean isSuccess() {
            // Uses the inherited generic success check, since ResultCode adds only a failure code.
            return SCMGetPlaylistJob.ResultCode.isSuccess(mResultCode);
        }

        public boolean isFailure() {
            return SCMGetPlaylistJob.ResultCode.isFailure(mResultCode);
        }

    }

    @JSAKeepNames
    private static final class JsonResponse {

        @JsonProperty("status")
        private String mStatus;

        @JsonProperty("playlist")
        private JsonPlaylist mPlaylist;

    }

    @JSAKeepNames
    private static final class JsonPlaylist implements SCMServerPlaylist.Composition {

        @JsonProperty("id")
        private String mId;

        @JsonProperty("name")
        private String mName;

        @JsonProperty("image")
        private String mImageUrl;

        @JsonProperty("visibility")
        private String mVisibility;

        @JsonProperty("tracks")
        private List<JsonPlaylistTrackWrapper> mTracks;

        @JsonProperty("lastUpdated")
        private String mLastUpdated;

        @JsonProperty("annotations")
        private Map<String, String> mAnnotations;

        /**
         * Not bound from JSON: validate fills it from mTracks, and getTracks reads it.
         */
        private List<SCMServerPlaylistTrack> mValidatedTracks;

        @Override
        public Long getUserId() {
            return null;
        }

        @Override
        public String getExternalId() {
            return mId;
        }

        @Override
        public String getName() {
            return mName;
        }

        @Override
        public String getImageUrl() {
            return mImageUrl;
        }

        @Override
        public SCMPlaylist.PlaylistVisibility getVisibility() {
            return SCMPlaylist.PlaylistVisibility.getByName(mVisibility);
        }

        @Override
        public List<SCMServerPlaylistTrack> getTracks() {
            // Returns a fresh copy, so callers cannot change the validated list; before validate
            // has run this throws NullPointerException.
            return new ArrayList<SCMServerPlaylistTrack>(mValidatedTracks);
        }

        @Override
        public int getTrackCount() {
            // Counts the raw JSON entries, so it works even before validate has run.
            return mTracks == null ? 0 : mTracks.size();
        }

        @Override
        public Calendar getLastModifiedTimestamp() {
            // The lastUpdated value is decoded as an ISO date-time, with null as the fallback, and
            // passed together with the annotations to the shared decoder.
            return SCMGetPlaylistsJob.decodeLastModifiedTimestamp(mAnnotations, SCMCalendarUtil.decodeIsoDateTime(mLastUpdated, null));
        }

        @Override
        public Float getUserPosition() {
            return SCMGetPlaylistsJob.decodeUserPosition(mAnnotations);
        }

        /**
         * The deserializer has already chosen each track's class. Here each track gets this
         * playlist's id and is wrapped in the server track type that matches the composition
         * interface it implements.
         */
        private void validate() {
            if (mTracks == null) {
                throw new IllegalStateException("json tracks cannot be null");
            }

            mValidatedTracks = JSAArrayUtil.map(mTracks, new JSAArrayUtil.MapFunction<SCMGetPlaylistJob.JsonPlaylistTrackWrapper, SCMServerPlaylistTrack>() {

                @Override
                public SCMServerPlaylistTrack map(final JsonPlaylistTrackWrapper wrapper) {
                    final JsonPlaylistTrack track = wrapper.mTrack;
                    track.setPlaylistExternalId(getExternalId());

                    if (track instanceof SCMServerPlaylistCloudTrack.Composition) {
                        return new SCMServerPlaylistCloudTrack((SCMServerPlaylistCloudTrack.Composition) track);
                    }
                    if (track instanceof SCMServerPlaylistDeviceTrack.Composition) {
                        return new SCMServerPlaylistDeviceTrack((SCMServerPlaylistDeviceTrack.Composition) track);
                    }
                    // This cast holds because the deserializer creates only the three subclasses;
                    // any other JsonPlaylistTrack would throw ClassCastException.
                    return new SCMServerPlaylistUnknownTrack((SCMServerPlaylistUnknownTrack.Composition) track);
                }

            });


        }

    }

    @JSAKeepNames
    private static final class JsonErrorResponse {

        @JsonProperty("error")
        public JsonErrorCode mErrorCode;

    }

    @JSAKeepNames
    private static final class JsonErrorCode {

        @JsonProperty("code")
        public int mCode;

    }

    /**
     * Jackson runs the named deserializer for each element of the tracks array instead of binding
     * fields.
     */
    @JsonDeserialize(using = JsonPlaylistTrackWrapperDeserializer.class)
    protected static class JsonPlaylistTrackWrapper {

        private final JsonPlaylistTrack mTrack;

        private JsonPlaylistTrackWrapper(final JsonPlaylistTrack track) {
            mTrack = track;
        }

    }

    private static class JsonPlaylistTrackWrapperDeserializer extends JsonDeserializer<SCMGetPlaylistJob.JsonPlaylistTrackWrapper> {

        @Override
        public JsonPlaylistTrackWrapper deserialize(final JsonParser jp, final DeserializationContext ctxt) throws IOException {
            // Reads the track object into a generic map first, so the source can be checked before
            // the target class is chosen.
            final Map<String, Object> map = jp.readValueAs(new TypeReference<Map<String, Object>>() { });

            final String source = map.get("source").toString();
            final String trackId = map.get("trackId") == null ? null : map.get("trackId").toString();
            // A cloud track needs both the cloud source and a non-null trackId; a cloud-source
            // entry without trackId does not start with the device prefix, so it ends up as an
            // unknown track.
            if (source.equals("7digital") && trackId != null) {
                // convertValue maps the same key-value pairs onto the chosen subclass; this needs
                // static injection to have set sObjectMapper.
                final JsonPlaylistCloudTrack cloudTrack = sObjectMapper.convertValue(map, JsonPlaylistCloudTrack.class);
                return new JsonPlaylistTrackWrapper(cloudTrack);
            }

            else if (source.startsWith("android_local")) {
                final JsonPlaylistDeviceTrack deviceTrack = sObjectMapper.convertValue(map, JsonPlaylistDeviceTrack.class);
                return new JsonPlaylistTrackWrapper(deviceTrack);
            }

            else {
                final JsonPlaylistUnknownTrack unknownTrack = sObjectMapper.convertValue(map, JsonPlaylistUnknownTrack.class);
                return new JsonPlaylistTrackWrapper(unknownTrack);
            }
        }

    }

    @JSAKeepNames
    protected static class JsonPlaylistTrack {

        @JsonProperty("id")
        private String mId;

        @JsonProperty("trackTitle")
        private String mTitle;

        @JsonProperty("trackVersion")
        private String mVersion;

        @JsonProperty("artistAppearsAs")
        private String mArtist;

        @JsonProperty("releaseTitle")
        private String mReleaseTitle;

        @JsonProperty("releaseArtistAppearsAs")
        private String mReleaseArtist;

        @JsonProperty("releaseVersion")
        private String mReleaseVersion;

        private String mPlaylistExternalId;

        protected JsonPlaylistTrack() {
        }

        public String getPlaylistExternalId() {
            return mPlaylistExternalId;
        }

        public void setPlaylistExternalId(final String playlistExternalId) {
            mPlaylistExternalId = playlistExternalId;
        }

        public String getExternalId() {
            return mId;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getVersion() {
            return mVersion;
        }

        public String getArtist() {
            return mArtist;
        }

        public String getReleaseTitle() {
            return mReleaseTitle;
        }

        public String getReleaseArtist() {
            return mReleaseArtist;
        }

        public String getReleaseVersion() {
            return mReleaseVersion;
        }

    }

    @JSAKeepNames
    private static final class JsonPlaylistCloudTrack extends JsonPlaylistTrack implements SCMServerPlaylistCloudTrack.Composition {

        @JsonProperty("trackId")
        private String mSdiId;

        @JsonProperty("releaseId")
        private String mReleaseSdiId;

        @JsonProperty("image")
        private String mImageUrl;

        private JsonPlaylistCloudTrack() {
            super();
        }

        /**
         * Both ids are parsed on every call and throw NumberFormatException if the value is
         * missing or is not a decimal long.
         */
        @Override
        public long getSdiId() {
            return Long.parseLong(mSdiId);
        }

        @Override
        public long getReleaseSdiId() {
            return Long.parseLong(mReleaseSdiId);
        }

        @Override
        public String getImageUrl() {
            return mImageUrl;
        }

    }

    @JSAKeepNames
    private static final class JsonPlaylistDeviceTrack extends JsonPlaylistTrack implements SCMServerPlaylistDeviceTrack.Composition {

        /**
         * Here trackId and releaseId bind to media store ids, which are parsed as longs on every
         * call, while the cloud track binds the same keys to its own ids.
         */
        @JsonProperty("source")
        private String mSource;

        @JsonProperty("trackId")
        private String mMediaStoreId;

        @JsonProperty("releaseId")
        private String mMediaStoreReleaseId;

        private JsonPlaylistDeviceTrack() {
            super();
        }

        @Override
        public String getDeviceId() {
            return SCMPlaylistDeviceTrack.SourceEncoder.decodeSource(mSource);
        }

        @Override
        public long getMediaStoreId() {
            return Long.parseLong(mMediaStoreId);
        }

        @Override
        public long getMediaStoreReleaseId() {
            return Long.parseLong(mMediaStoreReleaseId);
        }

    }

    @JSAKeepNames
    private static final class JsonPlaylistUnknownTrack extends JsonPlaylistTrack implements SCMServerPlaylistUnknownTrack.Composition {

        @JsonProperty("source")
        private String mSource;

        @JsonProperty("trackId")
        private String mTrackId;

        @JsonProperty("releaseId")
        private String mReleaseId;

        @Override
        public String getSource() {
            return mSource;
        }

        @Override
        public String getId() {
            return mTrackId;
        }

        @Override
        public String getReleaseId() {
            return mReleaseId;
        }

    }

}
