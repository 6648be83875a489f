/*
 * Replaces a whole playlist on the server with one signed POST that carries its name, visibility,
 * annotations and full track list, and returns a Result code. buildBundle packs an access token
 * and a playlist, and execute(Bundle) unpacks them into the instance execute. That method uses the
 * injected endpoints, queue, mapper and consumer directly, so injection must finish before it
 * runs. It gets the server time, signs the URL with OAuth 1.0 HMAC-SHA1, builds the JSON body
 * through JsonRequest, and treats any HTTP 200 reply as success. JsonRequest reuses the track JSON
 * classes of SCMAddPlaylistTracksJob to encode each track by its runtime type.
 */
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

import org.apache.http.HttpStatus;

import uk.co.braratra.commons.model.object.playlist.SCMPlaylist;
import uk.co.braratra.commons.model.object.playlist.SCMPlaylistCloudTrack;
import uk.co.braratra.commons.model.object.playlist.SCMPlaylistDeviceTrack;
import uk.co.braratra.commons.model.object.playlist.SCMPlaylistTrack;
import uk.co.braratra.commons.model.object.playlist.SCMPlaylistUnknownTrack;
import uk.co.braratra.commons.module.core.SCMServerEndpoints;
import uk.co.braratra.commons.util.SCMOauthHelper;
import uk.co.braratra.commons.util.SCMServerUtil;

@SuppressWarnings("UnusedDeclaration")
public final class SCMUpdatePlaylistJob extends JDHDaggerBackgroundJob<SCMUpdatePlaylistJob.Result> {

    /* -------------------------------------------------- Static Methods -------------------------------------------------- */

    private static final String EXTRA_SERVER_ACCESS_TOKEN = "extra_server_access_token";
    private static final String EXTRA_PLAYLIST = "extra_playlist";

    /**
     * Unlike the details job, this does not check the external id; a playlist without one is
     * queued and fails later, when execute throws IllegalStateException.
     */
    public static Bundle buildBundle(SCMServerUtil.ServerAccessToken serverAccessToken, SCMPlaylist<?> playlist) {
        if (serverAccessToken == null) {
            throw new NullPointerException("token cannot be null");
        } else if (playlist == null) {
            throw new NullPointerException("playlist cannot be null");
        }
        final Bundle args = new Bundle();
        args.putParcelable(EXTRA_SERVER_ACCESS_TOKEN, serverAccessToken);
        args.putParcelable(EXTRA_PLAYLIST, playlist);
        return args;
    }

    /**
     * The body is empty, so the class only gives this job its own name for the inherited codes and
     * for the static checks that Result uses.
     */
    @SuppressWarnings("UnusedDeclaration")
    public static final class ResultCode extends SCMServerUtil.GenericNetworkResultCode {}

    /* -------------------------------------------------- Injected Fields -------------------------------------------------- */

    @Inject SCMServerEndpoints mServerEndpoints;
    /**
     * These fields are filled by the Dagger members injector after construction; the instance
     * execute reads them directly, so they must be set before it is called.
     */
    @Inject RequestQueue mRequestQueue;
    @Inject ObjectMapper mObjectMapper;
    @Inject SCMServerUtil.OauthConsumer mOauthConsumer;

    /* -------------------------------------------------- Constructor -------------------------------------------------- */

    public SCMUpdatePlaylistJob(Context context) {
        super(context);
    }

    /* -------------------------------------------------- Methods: Public -------------------------------------------------- */

    @Override
    public Result execute(Bundle bundle, JSAStoppableProcess jobProcess) throws Exception {
        // Only the Bundle is checked here; a missing extra comes back as null and is rejected by
        // the null checks in the next method.
        if (bundle == null) {
            throw new NullPointerException("bundle cannot be null");
        }
        final SCMServerUtil.ServerAccessToken serverAccessToken = bundle.getParcelable(EXTRA_SERVER_ACCESS_TOKEN);
        final SCMPlaylist<?> playlist = bundle.getParcelable(EXTRA_PLAYLIST);
        return execute(serverAccessToken, playlist);
    }

    /**
     * Does blocking network work: one server-time lookup, then the POST. Token and playlist are
     * checked before any request is made.
     */
    public Result execute(SCMServerUtil.ServerAccessToken serverAccessToken, SCMPlaylist<?> playlist) throws SignatureException, UnsupportedEncodingException, InterruptedException, ExecutionException, JsonProcessingException {
        if (serverAccessToken == null) {
            throw new NullPointerException("token cannot be null");
        } else if (playlist == null) {
            throw new NullPointerException("playlist cannot be null");
        }

        // The oauth_timestamp comes from this lookup, made with its own HTTP client, not from the
        // device clock.
        final String serverTime = SCMOauthHelper.getServerTime(mServerEndpoints, SCMServerUtil.getHttpClient(), mOauthConsumer.toTuple());

        /* build full url */
        final String nonce = SCMOauthHelper.getNonce();

        // The external id is checked only after the server time has been fetched, so a playlist
        // without one still costs that request before the IllegalStateException.
        final String externalId = playlist.getExternalId();
        if (externalId == null) {
            throw new IllegalStateException("playlist does not contain external id");
        }

        final String updatePlaylistUrl = mServerEndpoints.getPostUpdatePlaylistUrl(externalId);
        final List<JSATuple<String, String>> parameters = new ArrayList<JSATuple<String, String>>();
        parameters.add(new JSATuple<String, String>("oauth_consumer_key", mOauthConsumer.getKey()));
        parameters.add(new JSATuple<String, String>("oauth_nonce", nonce));
        parameters.add(new JSATuple<String, String>("oauth_signature_method", "HMAC-SHA1"));
        parameters.add(new JSATuple<String, String>("oauth_timestamp", serverTime));
        parameters.add(new JSATuple<String, String>("oauth_token", serverAccessToken.getToken()));
        // OAuth 1.0 signs the parameters in sorted key order, so they are sorted before signing;
        // the JSON body is not among the signed parameters.
        Collections.sort(parameters, SCMServerUtil.SORT_ALPHABETICAL_BY_KEY);
        final String oauthSignature = SCMOauthHelper.generatePostOauthSignature(updatePlaylistUrl, parameters, mOauthConsumer.getSecret(), serverAccessToken.getSecret());
        // The signature is added after signing, since it cannot cover itself, and the list is
        // sorted again so the query string stays in key order.
        parameters.add(new JSATuple<String, String>("oauth_signature", oauthSignature));
        Collections.sort(parameters, SCMServerUtil.SORT_ALPHABETICAL_BY_KEY);
        final String requestUrl = updatePlaylistUrl + "?" + SCMServerUtil.buildUrlParameterString(parameters);

        /* build json object */
        final JsonRequest jsonRequest = new JsonRequest(playlist);
        // The whole playlist, tracks included, becomes the POST body, so the request grows with
        // the number of tracks.
        final byte[] postBody = mObjectMapper.writeValueAsBytes(jsonRequest);

        /* build request */
        final VolleyUtil.CacheEntryRequestParams params = new VolleyUtil.CacheEntryRequestParams(mRequestQueue, Request.Method.POST, requestUrl);
        params.setBodyContentType("application/json; charset=utf-8");
        params.setBody(postBody);
        final VolleyUtil.CacheEntryResponse response = VolleyUtil.executeStringRequest(params);

        // The null test comes first so that getNetworkResponse is never called on null; any status
        // other than 200, such as 204, throws IllegalStateException.
        if (response == null || response.getNetworkResponse().statusCode != HttpStatus.SC_OK) {
            throw new IllegalStateException("response invalid: " + response);
        }

        // The body of a 200 reply is not read, so every 200 counts as SUCCESS.
        return new Result(ResultCode.SUCCESS);
    }

    /**
     * Every exception gets the same debug toast and FAILURE_UNKNOWN; neither the exception nor the
     * Bundle is looked at.
     */
    @Override
    public Result handleException(Bundle intent, Exception exception, JSAStoppableProcess jobProcess) {
        JSAShowDebugToastRunnable.show(getContext(), "problem updating playlist tracks", Toast.LENGTH_LONG);
        return new Result(ResultCode.FAILURE_UNKNOWN);
    }

    /* -------------------------------------------------- Class: Result -------------------------------------------------- */

    public static final class Result {

        /* -------------------------------------------------- Fields -------------------------------------------------- */

        private final int mResultCode;

        /* -------------------------------------------------- Constructor -------------------------------------------------- */

        private Result(int resultCode) {
            // The constructors are private, so only this job can create Results.
            mResultCode = resultCode;
        }

        /**
         * Only the code is stored; the message argument is not kept anywhere in Result.
         */
        private Result(int resultCode, String message) {
            mResultCode = resultCode;
        }

        /* -------------------------------------------------- Methods: Public -------------------------------------------------- */

        public int getResultCode() {
            return mResultCode;
        }

        /**
         * Success and failure are judged by the inherited ResultCode helpers.
         */
        public boolean isSuccess() {
            return ResultCode.isSuccess(mResultCode);
        }

        public boolean isFailure() {
            return ResultCode.isFailure(mResultCode);
        }
    }

    /* -------------------------------------------------- Class: JsonRequest -------------------------------------------------- */

    @JSAKeepNames
    private static final class JsonRequest {

        /* -------------------------------------------------- Fields -------------------------------------------------- */

        @JsonProperty(value = "name")
        private final String mName;

        /**
         * PRIVATE becomes "Private", and every other visibility becomes "Public".
         */
        @JsonProperty(value = "visibility")
        private final String mVisibility;

        /**
         * Uses the same annotation encoding as SCMGetPlaylistsJob, so both directions share one
         * format.
         */
        @JsonProperty(value = "annotations")
        private final Map<String, String> mAnnotations;

        /**
         * Each element is one of the track types from SCMAddPlaylistTracksJob, so tracks are
         * serialised the same way as in that job.
         */
        @JsonProperty(value = "tracks")
        private final List<SCMAddPlaylistTracksJob.JsonPlaylistTrack> mTracks;

        /* -------------------------------------------------- Constructor -------------------------------------------------- */

        private JsonRequest(SCMPlaylist playlist) {
            mName = playlist.getName();
            // getVisibility() must not be null, because equals is called on its result.
            mVisibility = playlist.getVisibility().equals(SCMPlaylist.PlaylistVisibility.PRIVATE) ? "Private" : "Public";
            mAnnotations = SCMGetPlaylistsJob.encodeAnnotations(playlist);
            // Maps the tracks one by one into the JSON list; the output keeps the same count as
            // the playlist's tracks.
            mTracks = JSAArrayUtil.map(playlist.getTracks(), new JSAArrayUtil.MapFunction<SCMPlaylistTrack, SCMAddPlaylistTracksJob.JsonPlaylistTrack>() {
                @Override
                public SCMAddPlaylistTracksJob.JsonPlaylistTrack map(SCMPlaylistTrack scmPlaylistTrack) {
                    // Each track is sorted by its runtime class, and the instanceof tests come
                    // before each cast so the proxy gets the right subtype.
                    if (scmPlaylistTrack instanceof SCMPlaylistCloudTrack) {
                        return new SCMAddPlaylistTracksJob.JsonPlaylistCloudTrack(new SCMAddPlaylistTracksJob.AnonymousPlaylistCloudTrackProxy((SCMPlaylistCloudTrack) scmPlaylistTrack));
                    } else if (scmPlaylistTrack instanceof SCMPlaylistDeviceTrack) {
                        return new SCMAddPlaylistTracksJob.JsonPlaylistDeviceTrack(new SCMAddPlaylistTracksJob.AnonymousPlaylistDeviceTrackProxy((SCMPlaylistDeviceTrack) scmPlaylistTrack));
                    } else {
                        // Any track that is neither a cloud track nor a device track is cast to
                        // SCMPlaylistUnknownTrack, so every other subtype must be that class or
                        // the cast throws ClassCastException.
                        return new SCMAddPlaylistTracksJob.JsonPlaylistUnknownTrack(new SCMAddPlaylistTracksJob.AnonymousPlaylistUnknownTrackProxy((SCMPlaylistUnknownTrack) scmPlaylistTrack));
                    }
                }
            });
        }
    }
}
