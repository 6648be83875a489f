/*
 * Deletes one playlist on the server with an OAuth 1.0 signed HTTP DELETE, run as a background
 * job. buildBundle packs the access token and playlist external id under two keys, and the
 * instance execute reads them back and passes them, with the four injected collaborators, to the
 * static execute that does the work. That method gets a server timestamp and a nonce, signs the
 * sorted OAuth parameters, sends the request through the Volley queue and maps the XML body to a
 * Result. A null or non-200 response throws, and handleException turns a thrown exception into
 * FAILURE_UNKNOWN.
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

public final class SCMDeletePlaylistJob extends JDHDaggerBackgroundJob<SCMDeletePlaylistJob.Result> {


  /**
   * buildBundle and execute(Bundle) share these keys; changing one without the other makes the
   * values read back null.
   */
  private static final String EXTRA_SERVER_ACCESS_TOKEN = "extra_server_access_token";
  private static final String EXTRA_PLAYLIST_EXTERNAL_ID = "extra_playlist_external_id";


  /**
   * Rejects null arguments while the bundle is built, before the static execute would reject them
   * at run time.
   */
  public static Bundle buildBundle(SCMServerUtil.ServerAccessToken token, String playlistExternalId) {

    if (null == token) {
      throw new NullPointerException("token cannot be null");
    }

    if (null == playlistExternalId) {
      throw new NullPointerException("playlist external id cannot be null");
    }

    final Bundle bundle = new Bundle();
    bundle.putParcelable(EXTRA_SERVER_ACCESS_TOKEN, token);
    bundle.putString(EXTRA_PLAYLIST_EXTERNAL_ID, playlistExternalId);
    return bundle;
  }


  /**
   * Package-private so SCMDeletePlaylistJob$$InjectAdapter.injectMembers can assign them; they
   * stay null until it has run, and execute(Bundle) passes them on as they are.
   */
  @Inject SCMServerEndpoints mServerEndpoints;
  @Inject RequestQueue mRequestQueue;
  @Inject SCMServerUtil.OauthConsumer mOauthConsumer;
  @Inject org.simpleframework.xml.Serializer mSerializer;


  public SCMDeletePlaylistJob(Context context) {
    super(context);
  }


  /**
   * A key missing from the bundle yields null, which the static execute's null checks then reject.
   */
  @Override public Result execute(Bundle bundle, JSAStoppableProcess process) throws Exception {

    if (null == bundle) {
      throw new NullPointerException("bundle cannot be null");
    }

    final SCMServerUtil.ServerAccessToken token = bundle.getParcelable(EXTRA_SERVER_ACCESS_TOKEN);
    final String playlistExternalId = bundle.getString(EXTRA_PLAYLIST_EXTERNAL_ID);

    return execute(getContext(), mServerEndpoints, mRequestQueue, mOauthConsumer, mSerializer, token, playlistExternalId);
  }


  /**
   * The exception itself is not inspected, so every failure that reaches here looks the same to
   * the caller: FAILURE_UNKNOWN plus a debug toast.
   */
  @Override public Result handleException(Bundle bundle, Exception e, JSAStoppableProcess process) {
    JSAShowDebugToastRunnable.show(getContext(), "problem deleting playlist", Toast.LENGTH_LONG);
    return new Result(ResultCode.FAILURE_UNKNOWN);
  }


  /**
   * Static so a caller that already holds the collaborators can run the delete directly, without a
   * job instance.
   */
  public static Result execute(Context context, SCMServerEndpoints serverEndpoints,
                               RequestQueue requestQueue, SCMServerUtil.OauthConsumer oauthConsumer,
                               Serializer serializer, SCMServerUtil.ServerAccessToken token, String playlistExternalId)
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

    // The timestamp comes from SCMOauthHelper.getServerTime rather than the device clock, and each
    // call makes a fresh nonce.
    final String serverTime = SCMOauthHelper.getServerTime(serverEndpoints, SCMServerUtil.getHttpClient(), oauthConsumer.toTuple());
    final String nonce = SCMOauthHelper.getNonce();
    final String deletePlaylistUrl = serverEndpoints.getDeletePlaylistUrl(playlistExternalId);

    // OAuth 1.0 signs its parameters in sorted key order, so the five base parameters are sorted
    // before the signature is made over them and the URL.
    final List<JSATuple<String, String>> oauthParams = new ArrayList<JSATuple<String, String>>();
    oauthParams.add(new JSATuple<String, String>("oauth_consumer_key", oauthConsumer.getKey()));
    oauthParams.add(new JSATuple<String, String>("oauth_nonce", nonce));
    oauthParams.add(new JSATuple<String, String>("oauth_signature_method", "HMAC-SHA1"));
    oauthParams.add(new JSATuple<String, String>("oauth_timestamp", serverTime));
    oauthParams.add(new JSATuple<String, String>("oauth_token", token.getToken()));
    Collections.sort(oauthParams, SCMServerUtil.SORT_ALPHABETICAL_BY_KEY);

    // The signature is keyed by both the consumer secret and the token secret; oauth_signature is
    // added only afterwards because it cannot be part of its own input, then the list is sorted
    // again so the query string stays in key order.
    final String oauthSignature = SCMOauthHelper.generateDeleteOauthSignature(deletePlaylistUrl, oauthParams, oauthConsumer.getSecret(), token.getSecret());
    oauthParams.add(new JSATuple<String, String>("oauth_signature", oauthSignature));
    Collections.sort(oauthParams, SCMServerUtil.SORT_ALPHABETICAL_BY_KEY);

    final String queryUrl = deletePlaylistUrl + "?" + SCMServerUtil.buildUrlParameterString(oauthParams);
    final VolleyUtil.CacheEntryResponse response = VolleyUtil.executeStringRequest(new VolleyUtil.CacheEntryRequestParams(requestQueue, Request.Method.DELETE, queryUrl));

    // The || short-circuits, so getNetworkResponse is read only on a non-null response; any status
    // but 200, even another 2xx, throws.
    if (null == response
        || response.getNetworkResponse().statusCode != HttpStatus.SC_OK) {
      throw new IllegalStateException("response invalid: " + response);
    }

    final XmlErrorResponse errorResponse;

    // A 200 body that cannot be read as XmlErrorResponse makes read throw, and that case counts as
    // SUCCESS, as does a null result.
    try {
      errorResponse = serializer.read(XmlErrorResponse.class, (String) response.getResponse());
    } catch (Exception e) {
      return new Result(ResultCode.SUCCESS);
    }

    if (null == errorResponse) {
      return new Result(ResultCode.SUCCESS);
    }

    // Code 1002 maps to FAILURE_NON_EXISTENT and 2002 to FAILURE_PERMISSION_DENIED; any other code
    // that was read falls through to FAILURE_UNKNOWN.
    if (errorResponse.mErrorCode == 1002) {
      return new Result(ResultCode.FAILURE_NON_EXISTENT);
    }

    if (errorResponse.mErrorCode == 2002) {
      return new Result(ResultCode.FAILURE_PERMISSION_DENIED);
    }

    return new Result(ResultCode.FAILURE_UNKNOWN);
  }


  /**
   * Holds one int code; the private constructor means only this job creates Results.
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
     * Uses the inherited ResultCode.isSuccess, while isFailure below uses the version that also
     * knows the two codes added here.
     */
    public boolean isSuccess() {
      return ResultCode.isSuccess(mResultCode);
    }


    public boolean isFailure() {
      return ResultCode.isFailure(mResultCode);
    }
  }


  public static final class ResultCode
      extends SCMServerUtil.GenericNetworkResultCode {

    public static final int FAILURE_PERMISSION_DENIED = 202;
    public static final int FAILURE_NON_EXISTENT = 203;


    /**
     * Hides the base static method so that 202 and 203 count as failures along with the inherited
     * failure codes.
     */
    public static boolean isFailure(int resultCode) {
      return SCMServerUtil.GenericNetworkResultCode.isFailure(resultCode)
             || resultCode == FAILURE_PERMISSION_DENIED
             || resultCode == FAILURE_NON_EXISTENT;
    }
  }


  /**
   * strict = false lets the reader skip XML content not mapped here, so only the code attribute of
   * an error element is bound.
   */
  @Root(strict = false)
  private static final class XmlErrorResponse {

    @SuppressWarnings("unused")
    @Path("error") @Attribute(name = "code") public int mErrorCode;
  }
}
