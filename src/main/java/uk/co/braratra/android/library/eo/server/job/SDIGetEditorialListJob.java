/*
 * Fetches the editorial releases list for one key through Volley and packs the response's cache
 * entry and the parsed releases into a Result. The job entry point reads the key from a Bundle
 * made by buildBundle and hands off to the one-argument static overload. That overload takes the
 * request queue, OAuth consumer and country code from the application model, then calls the
 * five-argument overload, which runs the GET and parses the body. Success always carries
 * ResultCode.SUCCESS. handleException logs, shows a debug toast and returns a Result holding only
 * FAILURE_UNKNOWN.
 */
package uk.co.braratra.android.library.eo.server.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.android.volley.Cache;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyUtil;

import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.runnable.JSAShowDebugToastRunnable;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSALogUtil;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDIEditorialRelease;
import uk.co.braratra.android.library.shop.SDIShopHelper;
import uk.co.braratra.android.library.util.SDIEditorialUtil;
import uk.co.braratra.android.library.util.SDIServerUtil;

/**
 * A job which executes the request for the editorial releases list.
 */
public final class SDIGetEditorialListJob extends JSABackgroundJob.SimpleBackgroundJob<SDIGetEditorialListJob.Result> {
  @Override
  public Result execute(final Context context,
                        final Bundle bundle,
                        final Handler callingHandler,
                        final JSAStoppableProcess stoppableProcess) throws Exception {
    // The key is read under EDITORIAL_KEY, so the Bundle should come from buildBundle; a Bundle
    // without that key passes null on as the editorial key.
    return execute(context, bundle.getString(EDITORIAL_KEY));
  }

  /**
   * Lets callers run the request outside the job framework; it reads the shared request queue and
   * preferences at call time, so the application model must already be set up.
   */
  public static Result execute(final Context context, final String editorialKey) throws Exception {
    return execute(
      context,
      SDIApplication.getVolleyRequestQueue(),
      SDIApplication.getApplicationModel().getOauthConsumer(),
      SDIApplication.getApplicationModel().getPreferencesModel().getCountryCode(),
      editorialKey
    );
  }

  /**
   * Executes the job without a Bundle.
   *
   * @return The Result holding the cache entry and the editorial releases.
   */
  public static SDIGetEditorialListJob.Result execute(final Context context,
                                                      final RequestQueue requestQueue,
                                                      final JSATuple<String, String> oAuthConsumer,
                                                      final String countryCode,
                                                      final String editorialKey) throws Exception {
    final Cache.Entry cacheEntry;
    List<SDIEditorialRelease> releases;
    VolleyUtil.CacheEntryResponse<String> networkResponse;

    // first, retrieving the network response
    networkResponse = retrieveNetworkResponse(context, requestQueue, oAuthConsumer, editorialKey, countryCode);

    // getting the cache entry
    cacheEntry = networkResponse.getCacheEntry();

    // ...and populating the relevant data structure
    releases = SDIEditorialUtil.populateEditorialReleases(networkResponse.getResponse(), editorialKey);

    // finally returning the result
    return new Result(ResultCode.SUCCESS, cacheEntry, releases);
  }

  /**
   * Takes editorialKey before countryCode, the reverse of the public overload, so argument order
   * must be kept straight when changing either signature.
   */
  private static VolleyUtil.CacheEntryResponse<String> retrieveNetworkResponse(final Context context,
                                                                               final RequestQueue requestQueue,
                                                                               final JSATuple<String, String> oAuthConsumer,
                                                                               final String editorialKey,
                                                                               final String countryCode) throws Exception {
    // Builds a GET for the key, consumer and country, then runs it through VolleyUtil; the
    // returned pair holds both the response body and its cache entry.
    return VolleyUtil.executeStringRequest(
      SDIServerUtil.getCacheEntryRequestParams(
        context,
        requestQueue,
        Request.Method.GET,
        SDIShopHelper.getEditorialURLForKey(oAuthConsumer, editorialKey, countryCode)
      )
    );
  }

  /**
   * The failure Result has a null cache entry and null releases, so callers must check
   * getResultCode before using either.
   */
  @Override
  public Result handleException(final Context context,
                                final Bundle bundle,
                                final Exception exception,
                                final Handler handler) {
    JSALogUtil.e("problem retrieving editorial releases", exception);
    JSAShowDebugToastRunnable.show(context, "problem retrieving editorial releases", Toast.LENGTH_LONG);
    return new Result(ResultCode.FAILURE_UNKNOWN);
  }

  /**
   * Pairs with the Bundle-based execute: the key stored here is the one it reads back.
   */
  public static Bundle buildBundle(final String editorialKey) {
    final Bundle bundle = new Bundle();
    bundle.putString(EDITORIAL_KEY, editorialKey);
    return bundle;
  }

  /**
   * A result class which returns the cache entry from the call: it's also possible to get at the error condition this way (if there was one).
   */
  public static final class Result {
    /**
     * Holds one of the ResultCode constants inherited from GenericNetworkResultCode.
     */
    private final int mResultCode;
    private final Cache.Entry mCacheEntry;
    private final List<SDIEditorialRelease> mReleases;

    /**
     * Failure-only form: cache entry and releases are left null.
     */
    private Result(final int resultCode) {
      this(resultCode, null, null);
    }

    private Result(final int resultCode, final Cache.Entry cacheEntry, final List<SDIEditorialRelease> releases) {
      mResultCode = resultCode;
      mCacheEntry = cacheEntry;
      mReleases = releases;
    }

    public final int getResultCode() {
      return mResultCode;
    }

    public final Cache.Entry getCacheEntry() {
      return mCacheEntry;
    }

    public final List<SDIEditorialRelease> getReleases() {
      return mReleases;
    }
  }

  /**
   * A class which defines the result code for the associated job.
   */
  public static final class ResultCode extends SDIServerUtil.GenericNetworkResultCode {
  }

  /**
   * Bundle key shared by buildBundle and the Bundle-based execute.
   */
  private static final String EDITORIAL_KEY = "editorial_key";
}
