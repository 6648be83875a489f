/*
 * Deletes one track from a playlist on the server with an OAuth 1.0 signed HTTP DELETE, run as a
 * background job. buildBundle stores the access token, the playlist external id and the track
 * external id under three keys, and execute(Bundle) reads them back and hands them, with the
 * injected endpoints, request queue, OAuth consumer and XML serializer, to the static execute.
 * That method builds the track URL from both ids, signs it with a server timestamp and a nonce,
 * sends it and maps any XML error code to a Result. A null or non-200 response throws, and
 * handleException reports thrown exceptions as FAILURE_UNKNOWN.
 */
package uk.co.braratra.commons.eo.server.playlist;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyUtil;

import java.io.UnsupportedEncodingException;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;

import nz.co.braranex.android.job.JDHDaggerBackgroundJob;
import nz.co.meldavia.android.runnable.JSAShowDebugToastRunnable;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.tuple.JSATuple;

import org.apache.http.HttpStatus;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;

import uk.co.braratra.commons.module.core.SCMServerEndpoints;
import uk.co.braratra.commons.util.SCMOauthHelper;
import uk.co.braratra.commons.util.SCMServerUtil;

public final class SCMDeletePlaylistTrackJob extends JDHDaggerBackgroundJob<SCMDeletePlaylistTrackJob.Result> {


  /**
   * These three keys tie buildBundle to execute(Bundle); a key spelled differently on one side
   * reads back as null.
   */
  private static final String EXTRA_SERVER_ACCESS_TOKEN = "extra_server_access_token";
  private static final String EXTRA_PLAYLIST_EXTERNAL_ID = "extra_playlist_external_id";
  private static final String EXTRA_PLAYLIST_TRACK_EXTERNAL_ID = "extra_playlist_track_external_id";


  /**
   * All three values are checked here, so a bundle made through this method always holds non-null
   * entries under every key.
   */
  public static Bundle buildBundle(SCMServerUtil.ServerAccessToken token, String playlistExternalId, String playlistTrackExternalId) {

    if (null == token) {
      throw new NullPointerException("token cannot be null");
    }

    if (null == playlistExternalId) {
      throw new NullPointerException("playlist external id cannot be null");
    }

    if (null == playlistTrackExternalId) {
      throw new NullPointerException("playlist track external id cannot be null");
    }

    final Bundle bundle = new Bundle();
    bundle.putParcelable(EXTRA_SERVER_ACCESS_TOKEN, token);
    bundle.putString(EXTRA_PLAYLIST_EXTERNAL_ID, playlistExternalId);
    bundle.putString(EXTRA_PLAYLIST_TRACK_EXTERNAL_ID, playlistTrackExternalId);

    return bundle;
  }


  /**
   * Assigned by SCMDeletePlaylistTrackJob$$InjectAdapter.injectMembers, which needs package
   * access; before that they are null and are forwarded as they are.
   */
  @Inject SCMServerEndpoints mServerEndpoints;
  @Inject RequestQueue mRequestQueue;
  @Inject SCMServerUtil.OauthConsumer mOauthConsumer;
  @Inject org.simpleframework.xml.Serializer mSerializer;


  public SCMDeletePlaylistTrackJob(Context context) {
    super(context);
  }


  /**
   * Absent bundle entries come back as null and are rejected by the static execute's own checks,
   * not here.
   */
  @Override public Result execute(Bundle bundle, JSAStoppableProcess process) throws Exception {

    if (null == bundle) {
      throw new NullPointerException("bundle cannot be null");
    }

    final SCMServerUtil.ServerAccessToken token = bundle.getParcelable(EXTRA_SERVER_ACCESS_TOKEN);
    final String playlistExternalId = bundle.getString(EXTRA_PLAYLIST_EXTERNAL_ID);
    final String playlistTrackExternalId = bundle.getString(EXTRA_PLAYLIST_TRACK_EXTERNAL_ID);

    return execute(getContext(), mServerEndpoints, mRequestQueue, mOauthConsumer, mSerializer, token, playlistExternalId, playlistTrackExternalId);
  }


  /**
   * Maps every exception to FAILURE_UNKNOWN without looking at it, after showing a debug toast.
   */
  @Override public Result handleException(Bundle bundle, Exception e, JSAStoppableProcess process) {
    JSAShowDebugToastRunnable.show(getContext(), "problem deleting playlist track", Toast.LENGTH_LONG);
    return new Result(ResultCode.FAILURE_UNKNOWN);
  }


  /**
   * Static so the same delete can be run directly by code that already holds its collaborators,
   * outside the job.
   */
  public static Result execute(Context context, SCMServerEndpoints serverEndpoints,
                               RequestQueue requestQueue, SCMServerUtil.OauthConsumer oauthConsumer,
                               Serializer serializer, SCMServerUtil.ServerAccessToken token, String playlistExternalId, String playlistTrackExternalId)
      throws InterruptedException, ExecutionException, SignatureException, UnsupportedEncodingException {

    if (null == context) {
      throw new NullPointerException("context cannot be null");
    }

    if (null == requestQueue) {
      throw new NullPointerException("request queue cannot be null");
    }

    if (null == oauthConsumer) {
      throw new NullPointerException("consumer cannot be null");
    }

    if (null == token) {
      throw new NullPointerException("token cannot be null");
    }

    if (null == playlistExternalId) {
      throw new NullPointerException("playlist external id cannot be null");
    }

    if (null == playlistTrackExternalId) {
      throw new NullPointerException("playlist track external id cannot be null");
    }

    // The timestamp is asked of the server through SCMOauthHelper.getServerTime instead of taken
    // from the device clock; the nonce is new on every call.
    final String serverTime = SCMOauthHelper.getServerTime(serverEndpoints, SCMServerUtil.getHttpClient(), oauthConsumer.toTuple());
    final String nonce = SCMOauthHelper.getNonce();
    // The URL depends on both ids, so the same track id under another playlist gives a different
    // request and signature.
    final String deletePlaylistTrackUrl = serverEndpoints.getDeletePlaylistTrackUrl(playlistExternalId, playlistTrackExternalId);

    // The base parameters are sorted by key because OAuth 1.0 signs them in that order along with
    // the URL.
    final List<JSATuple<String, String>> oauthParams = new ArrayList<JSATuple<String, String>>();
    oauthParams.add(new JSATuple<String, String>("oauth_consumer_key", oauthConsumer.getKey()));
    oauthParams.add(new JSATuple<String, String>("oauth_nonce", nonce));
    oauthParams.add(new JSATuple<String, String>("oauth_signature_method", "HMAC-SHA1"));
    oauthParams.add(new JSATuple<String, String>("oauth_timestamp", serverTime));
    oauthParams.add(new JSATuple<String, String>("oauth_token", token.getToken()));
    Collections.sort(oauthParams, SCMServerUtil.SORT_ALPHABETICAL_BY_KEY);

    // Signed with the consumer secret and the token secret together; oauth_signature joins the
    // list only after signing, since it cannot sign itself, and a second sort keeps the query
    // string in key order.
    final String oauthSignature = SCMOauthHelper.generateDeleteOauthSignature(deletePlaylistTrackUrl, oauthParams, oauthConsumer.getSecret(), token.getSecret());
    oauthParams.add(new JSATuple<String, String>("oauth_signature", oauthSignature));
    Collections.sort(oauthParams, SCMServerUtil.SORT_ALPHABETICAL_BY_KEY);

    final String queryUrl = deletePlaylistTrackUrl + "?" + SCMServerUtil.buildUrlParameterString(oauthParams);
    final VolleyUtil.CacheEntryResponse response = VolleyUtil.executeStringRequest(new VolleyUtil.CacheEntryRequestParams(requestQueue, Request.Method.DELETE, queryUrl));

    // Short-circuit evaluation keeps getNetworkResponse from being called on null; only status 200
    // passes, every other status throws.
    if (null == response
        || response.getNetworkResponse().statusCode != HttpStatus.SC_OK) {
      throw new IllegalStateException("response invalid: " + response);
    }

    final XmlErrorResponse errorResponse;

    // A 200 body that does not read as XmlErrorResponse throws inside read, and that is reported
    // as SUCCESS, as is a null result.
    try {
      errorResponse = serializer.read(XmlErrorResponse.class, (String) response.getResponse());
    } catch (Exception e) {
      return new Result(ResultCode.SUCCESS);
    }

    if (null == errorResponse) {
      return new Result(ResultCode.SUCCESS);
    }

    // Only 2002 has its own mapping, to FAILURE_PERMISSION_DENIED; any other code read from the
    // body, 1002 included, becomes FAILURE_UNKNOWN.
    if (errorResponse.mErrorCode == 2002) {
      return new Result(ResultCode.FAILURE_PERMISSION_DENIED);
    }

    return new Result(ResultCode.FAILURE_UNKNOWN);
  }


  /**
   * Wraps one int code; with a private constructor only this job can create one.
   */
  public static final class Result {

    private final int mResultCode;


    private Result(int resultCode) {
      mResultCode = resultCode;
    }


    public int getResultCode() {
      return mResultCode;
    }


    /**
     * isSuccess is the inherited check, while isFailure below also treats
     * FAILURE_PERMISSION_DENIED as a failure.
     */
    public boolean isSuccess() {
      return ResultCode.isSuccess(mResultCode);
    }


    public boolean isFailure() {
      return ResultCode.isFailure(mResultCode);
    }
  }


  /**
   * Adds a single code, 202, to the inherited set; unlike the playlist job there is no
   * non-existent code here.
   */
  public static final class ResultCode
      extends SCMServerUtil.GenericNetworkResultCode {

    public static final int FAILURE_PERMISSION_DENIED = 202;


    /**
     * Hides the base static method so 202 counts as a failure as well as the inherited failure
     * codes.
     */
    public static boolean isFailure(int resultCode) {
      return SCMServerUtil.GenericNetworkResultCode.isFailure(resultCode)
             || resultCode == FAILURE_PERMISSION_DENIED;
    }
  }


  /**
   * strict = false lets unmapped XML be skipped, so only the code attribute of an error element is
   * bound.
   */
  @Root(strict = false)
  private static final class XmlErrorResponse {

    @SuppressWarnings("unused")
    @Path("error") @Attribute(name = "code") public int mErrorCode;
  }
}
