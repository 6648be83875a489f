/*
 * Sends one signed POST that changes a playlist's name, visibility and annotations on the server,
 * and reports the outcome as a Result code. Callers pack an access token and a playlist into a
 * Bundle with buildBundle. The injected execute unpacks that Bundle and passes the injected
 * endpoints, queue, mapper, serializer and consumer to the static execute, which can also be
 * called directly. The static execute gets the server time, builds an OAuth 1.0 HMAC-SHA1 signed
 * query string, serialises the playlist to JSON through JsonRequest, and reads the reply as XML
 * through XmlErrorResponse to tell success from a server-reported error. handleException turns any
 * exception it is given into FAILURE_UNKNOWN.
 */
package uk.co.braratra.commons.eo.server.playlist;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyUtil;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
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

import org.apache.http.HttpStatus;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;

import uk.co.braratra.commons.model.object.playlist.SCMPlaylist;
import uk.co.braratra.commons.module.core.SCMServerEndpoints;
import uk.co.braratra.commons.util.SCMOauthHelper;
import uk.co.braratra.commons.util.SCMServerUtil;

/**
 * The type argument ties the base job to Result, so execute and handleException both return this
 * job's own Result.
 */
public final class SCMUpdatePlaylistDetailsJob extends JDHDaggerBackgroundJob<SCMUpdatePlaylistDetailsJob.Result> {

    /* -------------------------------------------------- Static Methods -------------------------------------------------- */

    private static final String EXTRA_SERVER_ACCESS_TOKEN = "extra_server_access_token";
    /**
     * Both keys are shared by buildBundle and execute(Bundle); renaming one without the other
     * makes getParcelable return null, and the static execute then throws.
     */
    private static final String EXTRA_PLAYLIST = "extra_playlist";

    /**
     * Checks the same preconditions as the static execute, so a bad playlist fails when the job is
     * queued instead of later in the background; the external id is required because it becomes
     * part of the POST URL.
     */
    public static Bundle buildBundle(SCMServerUtil.ServerAccessToken serverAccessToken, SCMPlaylist playlist) {
        if (serverAccessToken == null) {
            throw new NullPointerException("token cannot be null");
        } else if (playlist == null) {
            throw new NullPointerException("playlist cannot be null");
        } else if (playlist.getExternalId() == null) {
            throw new IllegalArgumentException("playlist must have external id");
        }
        final Bundle args = new Bundle();
        args.putParcelable(EXTRA_SERVER_ACCESS_TOKEN, serverAccessToken);
        args.putParcelable(EXTRA_PLAYLIST, playlist);
        return args;
    }

    /**
     * The body is empty, so the class only gives this job its own name for the inherited codes
     * (SUCCESS, FAILURE_UNKNOWN) and the static isSuccess and isFailure checks that Result uses.
     */
    @SuppressWarnings("UnusedDeclaration")
    public static final class ResultCode extends SCMServerUtil.GenericNetworkResultCode {}

    /* -------------------------------------------------- Injected Fields -------------------------------------------------- */

    @Inject SCMServerEndpoints mServerEndpoints;
    /**
     * These fields are set by the Dagger members injector after construction, not by the
     * constructor, so they stay null until injectMembers has run on this instance.
     */
    @Inject RequestQueue mRequestQueue;
    @Inject ObjectMapper mObjectMapper;
    @Inject Serializer mSerializer;
    @Inject SCMServerUtil.OauthConsumer mOauthConsumer;

    /* -------------------------------------------------- Constructor -------------------------------------------------- */

    public SCMUpdatePlaylistDetailsJob(Context context) {
        super(context);
    }

    /* -------------------------------------------------- Methods: Public -------------------------------------------------- */

    @Override
    public Result execute(Bundle bundle, JSAStoppableProcess jobProcess) throws Exception {
        // Only the Bundle is checked here; a missing extra comes back from getParcelable as null
        // and is rejected by the null checks in the static execute.
        if (bundle == null) {
            throw new NullPointerException("bundle cannot be null");
        }
        final SCMServerUtil.ServerAccessToken serverAccessToken = bundle.getParcelable(EXTRA_SERVER_ACCESS_TOKEN);
        final SCMPlaylist playlist = bundle.getParcelable(EXTRA_PLAYLIST);
        // The job's own state goes in as arguments, so the static form holds all the logic and
        // needs no job instance.
        return execute(getContext(), mServerEndpoints, mRequestQueue, mObjectMapper, mSerializer, mOauthConsumer, serverAccessToken, playlist);
    }

    /**
     * Does blocking network work: one server-time lookup, then one POST, and it returns only after
     * the reply is read. Any check below that fails throws before either request is made.
     */
    public static Result execute(Context context, SCMServerEndpoints serverEndpoints, RequestQueue requestQueue,
                                         ObjectMapper objectMapper, Serializer serializer, SCMServerUtil.OauthConsumer oauthConsumer,
                                         SCMServerUtil.ServerAccessToken serverAccessToken, SCMPlaylist playlist)
            throws InterruptedException, ExecutionException, IOException, SignatureException {
        if (context == null) {
            throw new NullPointerException("context cannot be null");
        } else if (requestQueue == null) {
            throw new NullPointerException("request queue cannot be null");
        } else if (objectMapper == null) {
            throw new NullPointerException("object mapper queue cannot be null");
        } else if (oauthConsumer == null) {
            throw new NullPointerException("consumer cannot be null");
        } else if (serverAccessToken == null) {
            throw new NullPointerException("token cannot be null");
        } else if (playlist == null) {
            throw new NullPointerException("playlist cannot be null");
        } else if (playlist.getExternalId() == null) {
            throw new IllegalArgumentException("playlist must have external id");
        }
        // The oauth_timestamp comes from this lookup, which is made with its own HTTP client, not
        // from the device clock.
        final String serverTime = SCMOauthHelper.getServerTime(serverEndpoints, SCMServerUtil.getHttpClient(), oauthConsumer.toTuple());

        /* build full url */
        final String nonce = SCMOauthHelper.getNonce();
        // The external id is placed in the endpoint URL, so it is the server-side identity of the
        // playlist being changed.
        final String updatePlaylistDetailsUrl = serverEndpoints.getPostUpdatePlaylistDetailsUrl(playlist.getExternalId());
        final List<JSATuple<String, String>> parameters = new ArrayList<JSATuple<String, String>>();
        parameters.add(new JSATuple<String, String>("oauth_consumer_key", oauthConsumer.getKey()));
        parameters.add(new JSATuple<String, String>("oauth_nonce", nonce));
        parameters.add(new JSATuple<String, String>("oauth_signature_method", "HMAC-SHA1"));
        parameters.add(new JSATuple<String, String>("oauth_timestamp", serverTime));
        parameters.add(new JSATuple<String, String>("oauth_token", serverAccessToken.getToken()));
        // OAuth 1.0 signs the parameters in sorted key order, so they must be sorted before the
        // signature is computed; the JSON body is not among the signed parameters.
        Collections.sort(parameters, SCMServerUtil.SORT_ALPHABETICAL_BY_KEY);
        final String oauthSignature = SCMOauthHelper.generatePostOauthSignature(updatePlaylistDetailsUrl, parameters, oauthConsumer.getSecret(), serverAccessToken.getSecret());
        // The signature cannot cover itself, so it is added only after signing and the list is
        // sorted again to keep the query string in key order. With plain string order,
        // oauth_signature sorts between oauth_nonce and oauth_signature_method.
        parameters.add(new JSATuple<String, String>("oauth_signature", oauthSignature));
        Collections.sort(parameters, SCMServerUtil.SORT_ALPHABETICAL_BY_KEY);
        // All OAuth values travel in the URL query string, not in a header, and the POST body
        // carries only the JSON.
        final String requestUrl = updatePlaylistDetailsUrl + "?" + SCMServerUtil.buildUrlParameterString(parameters);

        // Gives a body such as {"name":..., "visibility":"Private", "annotations":{...}}; tracks
        // are not part of this request.
        final JsonRequest jsonRequest = new JsonRequest(playlist);
        final byte[] postBody = objectMapper.writeValueAsBytes(jsonRequest);

        /* build request */
        final VolleyUtil.CacheEntryRequestParams params = new VolleyUtil.CacheEntryRequestParams(requestQueue, Request.Method.POST, requestUrl);
        params.setBodyContentType("application/json; charset=utf-8");
        params.setBody(postBody);
        final VolleyUtil.CacheEntryResponse response = VolleyUtil.executeStringRequest(params);

        // The null test comes first so that getNetworkResponse is never called on null. Only
        // status 200 passes; for example, a 201 or 204 reply throws IllegalStateException.
        if (response == null || response.getNetworkResponse().statusCode != HttpStatus.SC_OK) {
            throw new IllegalStateException("response invalid: " + response);
        }

        /* attempt to parse the xml response - server might have returned an xml error */
        final String xmlData = (String) response.getResponse();
        // A 200 reply can still carry an error in XML, so the body is read as an XmlErrorResponse
        // to find out which case it is.
        try {
            // An object returned from read means an error element with an integer code was found,
            // and the result is FAILURE_UNKNOWN; the code number itself is not passed into Result.
            final XmlErrorResponse xmlErrorResponse = serializer.read(XmlErrorResponse.class, xmlData);
            if (xmlErrorResponse == null) {
                return new Result(ResultCode.SUCCESS);
            } else {
                return new Result(ResultCode.FAILURE_UNKNOWN);
            }
        } catch (Exception e) {
            // Any body the serializer cannot map to XmlErrorResponse, such as one that is not XML,
            // throws here and is reported as SUCCESS.
            return new Result(ResultCode.SUCCESS);
        }
    }

    /**
     * Every exception gets the same debug toast and FAILURE_UNKNOWN; neither the exception type
     * nor the Bundle is looked at.
     */
    @Override
    public Result handleException(Bundle intent, Exception exception, JSAStoppableProcess jobProcess) {
        JSAShowDebugToastRunnable.show(getContext(), "problem updating playlist details", Toast.LENGTH_LONG);
        return new Result(ResultCode.FAILURE_UNKNOWN);
    }

    /* -------------------------------------------------- Class: Result -------------------------------------------------- */

    public static final class Result {

        /* -------------------------------------------------- Fields -------------------------------------------------- */

        private final int mResultCode;

        /* -------------------------------------------------- Constructor -------------------------------------------------- */

        private Result(int resultCode) {
            // The constructor is private, so only this job can create Results, and each Result
            // holds one of the ResultCode values used above.
            mResultCode = resultCode;
        }

        /* -------------------------------------------------- Methods: Public -------------------------------------------------- */

        public int getResultCode() {
            return mResultCode;
        }

        /**
         * Success and failure are judged by the inherited ResultCode helpers, not by comparing
         * against a single constant here.
         */
        public boolean isSuccess() {
            return ResultCode.isSuccess(mResultCode);
        }

        public boolean isFailure() {
            return ResultCode.isFailure(mResultCode);
        }
    }

    /* -------------------------------------------------- Class: XmlErrorResponse -------------------------------------------------- */

    @Root(strict = false)
    private static final class XmlErrorResponse {

        /* -------------------------------------------------- Parsed Attributes -------------------------------------------------- */

        @SuppressWarnings("UnusedDeclaration")
        @Attribute(name = "code")
        @Path(value = "error")
        public int mErrorCode;

         /* -------------------------------------------------- Constructor -------------------------------------------------- */

        private XmlErrorResponse() {}
    }

    /* -------------------------------------------------- Class: JsonRequest -------------------------------------------------- */

    @JSAKeepNames
    private static final class JsonRequest {

        /* -------------------------------------------------- Fields -------------------------------------------------- */

        @JsonProperty(value = "name")
        private final String mName;

        /**
         * Holds only two strings: PRIVATE becomes "Private", and every other visibility becomes
         * "Public".
         */
        @JsonProperty(value = "visibility")
        private final String mVisibility;

        /**
         * Uses the same annotation encoding as SCMGetPlaylistsJob, so what is sent matches the
         * format that job produces from a playlist.
         */
        @JsonProperty(value = "annotations")
        private final Map<String, String> mAnnotations;

        /* -------------------------------------------------- Constructor -------------------------------------------------- */

        private JsonRequest(SCMPlaylist playlist) {
            mName = playlist.getName();
            // getVisibility() must not be null, because equals is called on its result.
            mVisibility = playlist.getVisibility().equals(SCMPlaylist.PlaylistVisibility.PRIVATE) ? "Private" : "Public";
            mAnnotations = SCMGetPlaylistsJob.encodeAnnotations(playlist);
        }
    }

}
