/*
 * Moves one track to a new position in a server-side playlist with a single OAuth 1.0 signed POST.
 * Callers either store the arguments in a Bundle with buildBundle for the background-job path, or
 * call a static execute overload directly. On the job path, execute(Bundle, ...) reads the extras
 * back and passes them, together with the injected collaborators, to the same static execute. That
 * method signs the request, posts the new position as JSON and reads the reply as an XML error.
 * getAfterTrackExternalId turns a pair of list positions into the "after" track id that the server
 * expects.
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
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;

import nz.co.braranex.android.job.JDHDaggerBackgroundJob;
import nz.co.meldavia.android.proguard.JSAKeepNames;
import nz.co.meldavia.android.runnable.JSAShowDebugToastRunnable;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.tuple.JSATuple;

import org.apache.http.HttpStatus;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;

import uk.co.braratra.commons.model.object.playlist.SCMPlaylist;
import uk.co.braratra.commons.model.object.playlist.SCMPlaylistTrack;
import uk.co.braratra.commons.module.core.SCMServerEndpoints;
import uk.co.braratra.commons.util.SCMOauthHelper;
import uk.co.braratra.commons.util.SCMServerUtil;

public final class SCMMovePlaylistTrackJob extends JDHDaggerBackgroundJob<SCMMovePlaylistTrackJob.Result> {
    /**
     * These four keys are written by buildBundle and read back by execute(Bundle, ...), so the two
     * must use the same constants.
     */
    private static final String EXTRA_SERVER_ACCESS_TOKEN = "extra_server_access_token";
    private static final String EXTRA_PLAYLIST_EXTERNAL_ID = "extra_playlist_external_id";
    private static final String EXTRA_PLAYLIST_TRACK_EXTERNAL_ID = "extra_playlist_track_external_id";
    private static final String EXTRA_AFTER_PLAYLIST_TRACK_EXTERNAL_ID = "extra_after_playlist_track_external_id";

    @Inject
    SCMServerEndpoints mServerEndpoints;
    @Inject
    RequestQueue mRequestQueue;
    @Inject
    ObjectMapper mObjectMapper;
    @Inject
    Serializer mSerializer;
    @Inject
    SCMServerUtil.OauthConsumer mOauthConsumer;

    /**
     * Returns {@code null} if the track is being moved to the top of the playlist.
     * Otherwise returns the external id of the track that will be located BEFORE the moved track once moved.
     */
    public static String getAfterTrackExternalId(final List<? extends SCMPlaylistTrack> tracks, final int fromPosition, final int toPosition) {
        // Both positions are checked against the current, pre-move list, so an empty list rejects
        // every call.
        if (fromPosition < 0 || fromPosition >= tracks.size()) {
            throw new IllegalArgumentException("invalid from position: " + fromPosition + " for tracks length: " + tracks.size());
        }
        if (toPosition < 0 || toPosition >= tracks.size()) {
            throw new IllegalArgumentException("invalid to position: " + toPosition + " for tracks length: " + tracks.size());
        }

        if (toPosition == 0) {
            return null;
        } else {
            final int positionOfTrackBeforeMovedTrack;
            // Worked example with tracks [A,B,C,D]: moving index 3 to 1 reads index 0 and returns
            // A, giving A,D,B,C. Moving index 0 to 2 reads index 2 and returns C, giving B,C,A,D.
            // When from equals to, the track already before it is returned, so nothing moves.
            if (fromPosition >= toPosition) {
                // Moving up: the track currently just above the target position ends up before the moved track
                positionOfTrackBeforeMovedTrack = toPosition - 1;
            } else {
                // Moving down: the track currently at the target position shifts up and ends up before the moved track
                positionOfTrackBeforeMovedTrack = toPosition;
            }

            return tracks.get(positionOfTrackBeforeMovedTrack).getExternalId();
        }
    }

    /**
     * Validates both positions against getTrackCount, resolves the moved track's id and the after
     * id from the playlist's current order, and delegates to the id-based overload.
     */
    public static Bundle buildBundle(final SCMServerUtil.ServerAccessToken token, final SCMPlaylist<?> playlist, final int fromPosition, final int toPosition) {
        if (token == null) {
            throw new NullPointerException("token cannot be null");
        }
        if (playlist == null) {
            throw new NullPointerException("playlist cannot be null");
        }
        if (fromPosition < 0 || fromPosition >= playlist.getTrackCount()) {
            throw new IllegalArgumentException("invalid from position: " + fromPosition + " for playlist length: " + playlist.getTrackCount());
        }
        if (toPosition < 0 || toPosition >= playlist.getTrackCount()) {
            throw new IllegalArgumentException("invalid to position: " + toPosition + " for playlist length: " + playlist.getTrackCount());
        }

        final String movedTrackApiId = playlist.getTracks().get(fromPosition).getExternalId();
        final String afterTrackId = getAfterTrackExternalId(playlist.getTracks(), fromPosition, toPosition);

        return buildBundle(token, playlist.getExternalId(), movedTrackApiId, afterTrackId);
    }

    /**
     * afterTrackExternalId is not checked because null is the valid "move to top" value; it is
     * stored as null and read back as null in execute.
     */
    public static Bundle buildBundle(final SCMServerUtil.ServerAccessToken token, final String playlistExternalId, final String movedTrackExternalId, final String afterTrackExternalId) {
        if (token == null) {
            throw new NullPointerException("token cannot be null");
        }
        if (playlistExternalId == null) {
            throw new NullPointerException("playlist external id cannot be null");
        }
        if (movedTrackExternalId == null) {
            throw new NullPointerException("track external id cannot be null");
        }

        final Bundle bundle = new Bundle();

        // The token is stored as a Parcelable, so the bundle can carry it to wherever the job
        // runs.
        bundle.putParcelable(EXTRA_SERVER_ACCESS_TOKEN, token);
        bundle.putString(EXTRA_PLAYLIST_EXTERNAL_ID, playlistExternalId);
        bundle.putString(EXTRA_PLAYLIST_TRACK_EXTERNAL_ID, movedTrackExternalId);
        bundle.putString(EXTRA_AFTER_PLAYLIST_TRACK_EXTERNAL_ID, afterTrackExternalId);

        return bundle;
    }

    public SCMMovePlaylistTrackJob(final Context context) {
        super(context);
    }

    @Override
    public Result execute(final Bundle extras, final JSAStoppableProcess jsaStoppableProcess) throws Exception {
        // Only the bundle itself is checked here; missing or null values are rejected by the
        // static execute's null checks.
        if (extras == null) {
            throw new NullPointerException("bundle cannot be null");
        }

        final SCMServerUtil.ServerAccessToken token = extras.getParcelable(EXTRA_SERVER_ACCESS_TOKEN);
        final String playlistExternalId = extras.getString(EXTRA_PLAYLIST_EXTERNAL_ID);
        final String movedTrackExternalId = extras.getString(EXTRA_PLAYLIST_TRACK_EXTERNAL_ID);
        final String afterTrackExternalId = extras.getString(EXTRA_AFTER_PLAYLIST_TRACK_EXTERNAL_ID);

        // The injected fields are passed as arguments, so the static overloads can be reused
        // without a job instance or an injection graph.
        return execute(getContext(), mServerEndpoints, mRequestQueue, mObjectMapper, mSerializer, mOauthConsumer, token, playlistExternalId, movedTrackExternalId, afterTrackExternalId);
    }

    /**
     * Same validation and id resolution as the playlist-based buildBundle, for callers that run
     * the move directly without a bundle.
     */
    public static Result execute(final Context context, final SCMServerEndpoints serverEndpoints, final RequestQueue requestQueue, final ObjectMapper objectMapper, final Serializer serializer, final SCMServerUtil.OauthConsumer oauthConsumer, final SCMServerUtil.ServerAccessToken token, final SCMPlaylist<?> playlist, final int fromPosition, final int toPosition) throws SignatureException, UnsupportedEncodingException, InterruptedException, ExecutionException, JsonProcessingException {
        if (fromPosition < 0 || fromPosition >= playlist.getTrackCount()) {
            throw new IllegalArgumentException("invalid from position: " + fromPosition + " for playlist length: " + playlist.getTrackCount());
        }
        if (toPosition < 0 || toPosition >= playlist.getTrackCount()) {
            throw new IllegalArgumentException("invalid to position: " + toPosition + " for playlist length: " + playlist.getTrackCount());
        }

        final String movedTrackApiId = playlist.getTracks().get(fromPosition).getExternalId();
        final String afterTrackId = getAfterTrackExternalId(playlist.getTracks(), fromPosition, toPosition);

        return execute(context, serverEndpoints, requestQueue, objectMapper, serializer, oauthConsumer, token, playlist.getExternalId(), movedTrackApiId, afterTrackId);
    }


    public static Result execute(final Context context, final SCMServerEndpoints serverEndpoints, final RequestQueue requestQueue, final ObjectMapper objectMapper, final Serializer serializer, final SCMServerUtil.OauthConsumer oauthConsumer, final SCMServerUtil.ServerAccessToken token, final String playlistExternalId, final String movedTrackExternalId, final String afterTrackExternalId) throws SignatureException, UnsupportedEncodingException, InterruptedException, ExecutionException, JsonProcessingException {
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
        if (movedTrackExternalId == null) {
            throw new NullPointerException("track external id cannot be null");
        }

        // The timestamp comes from SCMOauthHelper.getServerTime, which is given its own HTTP
        // client and the consumer credentials; this lookup happens before anything is signed.
        final String timestamp = SCMOauthHelper.getServerTime(serverEndpoints, SCMServerUtil.getHttpClient(), oauthConsumer.toTuple());
        final String nonce = SCMOauthHelper.getNonce();
        final String url = serverEndpoints.getPostMovePlaylistTrackUrl(playlistExternalId, movedTrackExternalId);
        final List<JSATuple<String, String>> oauthParameters = new ArrayList<JSATuple<String, String>>();

        oauthParameters.add(new JSATuple<String, String>("oauth_consumer_key", oauthConsumer.getKey()));
        oauthParameters.add(new JSATuple<String, String>("oauth_nonce", nonce));
        oauthParameters.add(new JSATuple<String, String>("oauth_signature_method", "HMAC-SHA1"));
        oauthParameters.add(new JSATuple<String, String>("oauth_timestamp", timestamp));
        oauthParameters.add(new JSATuple<String, String>("oauth_token", token.getToken()));
        // OAuth 1.0 builds the signature base string from parameters sorted by key, so the list is
        // sorted before signing.
        Collections.sort(oauthParameters, SCMServerUtil.SORT_ALPHABETICAL_BY_KEY);

        final String signature = SCMOauthHelper.generatePostOauthSignature(url, oauthParameters, oauthConsumer.getSecret(), token.getSecret());
        // The signature is computed over the other five parameters and only then added; the list
        // is sorted again so the query string stays in key order.
        oauthParameters.add(new JSATuple<String, String>("oauth_signature", signature));
        Collections.sort(oauthParameters, SCMServerUtil.SORT_ALPHABETICAL_BY_KEY);

        // The OAuth parameters go in the query string rather than a header. The body is JSON and
        // not form-encoded, so under OAuth 1.0 it plays no part in the signature.
        final String urlWithOauthParametersInUrl = url + "?" + SCMServerUtil.buildUrlParameterString(oauthParameters);

        // Serializes to {"pos": afterId}, or {"pos": "0"} for a move to the top.
        final byte[] requestBody = objectMapper.writeValueAsBytes(new JsonRequest(afterTrackExternalId));

        final VolleyUtil.CacheEntryRequestParams params = new VolleyUtil.CacheEntryRequestParams(requestQueue, Request.Method.POST, urlWithOauthParametersInUrl);
        params.setBodyContentType("application/json; charset=utf-8");
        params.setBody(requestBody);
        final VolleyUtil.CacheEntryResponse response = VolleyUtil.executeStringRequest(params);

        // A missing response or any status other than 200 throws instead of returning a Result, so
        // the caller sees an exception.
        if (response == null || response.getNetworkResponse().statusCode != HttpStatus.SC_OK) {
            throw new IllegalStateException("response invalid: " + response);
        }

        try {
            // A 200 reply is still parsed as an XML error document; a body that lacks an error
            // element with a numeric code attribute fails to parse and ends in the catch below.
            final XmlErrorResponse xmlErrorResponse = serializer.read(XmlErrorResponse.class, (String) response.getResponse());

            if (xmlErrorResponse == null) {
                return new Result(ResultCode.SUCCESS);
            }

            // For example, an error code of 2002 maps to FAILURE_PERMISSION_DENIED, and any other
            // code maps to FAILURE_UNKNOWN.
            switch (xmlErrorResponse.mErrorCode) {
                case 2002: // Not allowed to edit playlist.
                    return new Result(ResultCode.FAILURE_PERMISSION_DENIED);
                default:
                    return new Result(ResultCode.FAILURE_UNKNOWN);
            }
        } catch (final Exception e) {
            // When the body cannot be read as an error, the move is reported as a success, so
            // success here means that no error could be parsed.
            return new Result(ResultCode.SUCCESS);
        }
    }

    @Override
    public Result handleException(final Bundle extras, final Exception e, final JSAStoppableProcess jsaStoppableProcess) {
        JSAShowDebugToastRunnable.show(getContext(), "problem retrieving chart tracks", Toast.LENGTH_LONG);
        return new Result(ResultCode.FAILURE_UNKNOWN);
    }

    /**
     * Immutable wrapper around an int code. Its constructor is private, so only this job creates
     * Results. Success and failure are judged by ResultCode.
     */
    public static final class Result {
        private final int mResultCode;

        private Result(int resultCode) {
            mResultCode = resultCode;
        }

        public int getResultCode() {
            return mResultCode;
        }

        public boolean isSuccess() {
            // isSuccess is not redefined in ResultCode, so whether 202 counts as success depends
            // only on the inherited check.
            return ResultCode.isSuccess(mResultCode);
        }

        public boolean isFailure() {
            return ResultCode.isFailure(mResultCode);
        }
    }

    public static final class ResultCode extends SCMServerUtil.GenericNetworkResultCode {
        /**
         * A job-specific failure code that is added to the codes inherited from
         * GenericNetworkResultCode.
         */
        public static final int FAILURE_PERMISSION_DENIED = 202;

        /**
         * This static method hides the parent's isFailure; Result.isFailure calls it through
         * ResultCode, so 202 counts as a failure there.
         */
        public static boolean isFailure(final int resultCode) {
            return SCMServerUtil.GenericNetworkResultCode.isFailure(resultCode) || resultCode == FAILURE_PERMISSION_DENIED;
        }
    }

    /**
     * strict = false lets Simple XML skip elements and attributes that have no matching field, so
     * only the error code is read.
     */
    @Root(strict = false)
    private static final class XmlErrorResponse {
        /**
         * Reads the code attribute of the error element nested under the root.
         */
        @Path("error")
        @Attribute(name = "code")
        public int mErrorCode;
    }

    @JSAKeepNames
    private static final class JsonRequest {
        /**
         * Jackson writes this private field under the JSON name "pos".
         */
        @JsonProperty("pos")
        private String mAfterTrackExternalId;

        // A null id means the track moves to the top, which the server expects as "0"
        private JsonRequest(final String afterTrackExternalId) {
            mAfterTrackExternalId = afterTrackExternalId == null ? "0" : afterTrackExternalId;
        }
    }
}
