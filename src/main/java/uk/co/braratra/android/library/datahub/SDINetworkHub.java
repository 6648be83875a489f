/*
 * Fetches shop content over HTTP and sends the terms acceptance, each wrapped in a deferred Rx
 * source so that no network work starts until something subscribes. The merchandising and Prismic
 * paths both read JSON through getString, collect release ids in order, and resolve all of them
 * through one batched catalogue job in getReleases. Merchandising sources are kept per key in a
 * map guarded by its own lock: a failed fetch removes its entry so the next call retries, and
 * clearMerchandisingSink empties the map. The acceptance call builds an OAuth 1.0a signed POST by
 * sorting the parameters, signing them, adding the signature and sorting again before building the
 * query string.
 */
package uk.co.braratra.android.library.datahub;

import android.content.Context;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.inject.Inject;
import javax.inject.Provider;

import nz.co.braranex.android.util.JDHInjectUtil;
import nz.co.meldavia.android.tuple.JSATuple;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

import rx.Observable;
import rx.Single;
import rx.functions.Action1;

import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.eo.SDIEditorialRelease;
import uk.co.braratra.android.library.eo.SDIPrismicRelease;
import uk.co.braratra.android.library.eo.authentication.SDITermsAcceptanceRequest;
import uk.co.braratra.android.library.eo.model.SDIJsonMerchandisingList;
import uk.co.braratra.android.library.eo.model.SDIJsonMerchandisingSection;
import uk.co.braratra.android.library.eo.model.SDIJsonMerchandisingSectionItem;
import uk.co.braratra.android.library.eo.model.prismic.SDIJsonMasterKeyResponse;
import uk.co.braratra.android.library.eo.model.prismic.SDIJsonPrismicFeedResponse;
import uk.co.braratra.android.library.eo.server.job.SDIGetEditorialListJob;
import uk.co.braratra.android.library.eo.server.job.SDIGetReleaseInformationBatchedJob;
import uk.co.braratra.android.library.oauth.SDIOauthHelper;
import uk.co.braratra.android.library.util.SDIServerUtil;
import uk.co.braratra.android.library.util.SDIXmlUtil;
import uk.co.braratra.commons.util.SCMServerUtil;

/**
 * The network side of the data hub: shop content (editorial lists, merchandising lists, Prismic
 * feeds) and the terms and conditions acceptance. Every call runs when its observable is
 * subscribed to.
 */
public class SDINetworkHub {

    /**
     * Passed to the editorial and release jobs, and used to run injection in the constructor.
     */
    private final Context mContext;

    /**
     * The injected fields stay null until JDHInjectUtil.inject runs in the constructor.
     */
    @Inject SDIRuntimeConfig mRuntimeConfig;
    @Inject SDIApplicationModel mApplicationModel;
    @Inject ObjectMapper mObjectMapper;
    /**
     * A Provider, so each acceptance call obtains its consumer at call time rather than at
     * construction.
     */
    @Inject Provider<SCMServerUtil.OauthConsumer> mOauthConsumer;

    /**
     * Merchandising lists fetched so far, by key; cleared with the shop cache.
     */
    private final Map<String, Observable<SDIJsonMerchandisingList>> mMerchandisingSink = new HashMap<String, Observable<SDIJsonMerchandisingList>>();

    public SDINetworkHub(final Context context) {
        mContext = context;
        // Must run before any fetch, because every callable reads the injected fields.
        JDHInjectUtil.inject(context, this);
    }

    public Observable<List<SDIEditorialRelease>> getEditorialContent(final String key) {
        // Not cached: each subscription runs the editorial job again.
        return Observable.fromCallable(new Callable<List<SDIEditorialRelease>>() {
            @Override
            public List<SDIEditorialRelease> call() throws Exception {
                return SDIGetEditorialListJob.execute(mContext, key).getReleases();
            }
        });
    }

    public Observable<SDIJsonMerchandisingList> getMerchandisingContent(final String key) {
        // The lock makes lookup and insert one step, so two callers asking for the same key share
        // one source and one fetch.
        synchronized (mMerchandisingSink) {
            Observable<SDIJsonMerchandisingList> observable = mMerchandisingSink.get(key);
            if (observable == null) {
                // cache() means the first subscriber runs the callable and later subscribers
                // replay its result; nothing runs until that first subscribe.
                observable = Observable.fromCallable(new Callable<SDIJsonMerchandisingList>() {
                    @Override
                    public SDIJsonMerchandisingList call() throws Exception {
                        // The path is "/" plus the key, so key "home" asks getMerchandisingUrl for
                        // "/home".
                        final SDIJsonMerchandisingList merchandisingList = mObjectMapper.readValue(getString(mRuntimeConfig.getMerchandisingUrl("/" + key)), SDIJsonMerchandisingList.class);
                        final List<Long> releaseIds = new ArrayList<Long>();
                        // Ids are gathered section by section and item by item, keeping their
                        // order and any duplicates.
                        for (SDIJsonMerchandisingSection section : merchandisingList.getSections()) {
                            for (SDIJsonMerchandisingSectionItem item : section.getItems()) {
                                releaseIds.add(item.getId().longValue());
                            }
                        }
                        // All ids of the list are resolved in one batched request, not one request
                        // per item.
                        merchandisingList.setReleases(getReleases(releaseIds));
                        return merchandisingList;
                    }
                }).doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(final Throwable throwable) {
                        // Removing the entry stops cache() from replaying the error to every later
                        // caller, so the next call builds a fresh source and retries.
                        synchronized (mMerchandisingSink) {
                            mMerchandisingSink.remove(key);
                        }
                    }
                }).cache();
                // The error handler takes the same lock, so a removal cannot interleave with this
                // insert.
                mMerchandisingSink.put(key, observable);
            }
            return observable;
        }
    }

    /**
     * Only drops the map entries; subscribers already holding a source keep it, and the next call
     * for a key fetches again.
     */
    public void clearMerchandisingSink() {
        synchronized (mMerchandisingSink) {
            mMerchandisingSink.clear();
        }
    }

    /**
     * Reads the Prismic feed of key from the content host (the merchandising host): the master ref
     * first, then the documents of that type, whose release ids are looked up in the catalogue.
     */
    public Observable<List<SDIPrismicRelease>> getPrismicContent(final String key) {
        // Not cached: every subscription reads the master ref and the feed again.
        return Observable.fromCallable(new Callable<List<SDIPrismicRelease>>() {
            @Override
            public List<SDIPrismicRelease> call() throws Exception {
                // The API root must be read first, because the search below needs the current
                // master ref.
                final String masterRef = mObjectMapper.readValue(getString(mRuntimeConfig.getMerchandisingUrl("/api")), SDIJsonMasterKeyResponse.class).getMasterKey();
                // For key "shop" the query is [[:d = at(document.type, "shop")]].
                final String query = "[[:d = at(document.type, \"" + key + "\")]]";
                // Both the ref and the query are URL-encoded as UTF-8 before being appended.
                final String feedUrl = mRuntimeConfig.getMerchandisingUrl("/api/documents/search?ref=" + URLEncoder.encode(masterRef, "UTF-8") + "&q=" + URLEncoder.encode(query, "UTF-8"));
                final String[] ids = mObjectMapper.readValue(getString(feedUrl), SDIJsonPrismicFeedResponse.class).getReleaseIds();
                final List<Long> releaseIds = new ArrayList<Long>(ids.length);
                for (String id : ids) {
                    // A non-numeric id throws NumberFormatException, which fails the whole
                    // observable.
                    releaseIds.add(Long.valueOf(id));
                }
                return getReleases(releaseIds);
            }
        });
    }

    /**
     * Tells the account server that the signed-in user accepted the latest terms and conditions.
     * Emits true once the server has answered with success.
     */
    public Single<Boolean> registerUserAcceptanceObservable(final SCMServerUtil.ServerAccessToken accessToken, final String reason) {
        // Failures, including a non-2xx answer, reach the subscriber as an error instead of false.
        return Single.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                final SCMServerUtil.OauthConsumer oauthConsumer = mOauthConsumer.get();
                final String url = mRuntimeConfig.getServerBaseUrlAccount() + "/user/terms/accept";
                final List<JSATuple<String, String>> parameters = new ArrayList<JSATuple<String, String>>();
                parameters.add(new JSATuple<String, String>("oauth_consumer_key", oauthConsumer.getKey()));
                parameters.add(new JSATuple<String, String>("oauth_nonce", SDIOauthHelper.getNonce()));
                parameters.add(new JSATuple<String, String>("oauth_signature_method", "HMAC-SHA1"));
                // The timestamp comes from the server clock, costing one extra request before the
                // POST.
                parameters.add(new JSATuple<String, String>("oauth_timestamp", SDIOauthHelper.getServerTime(SDIServerUtil.getHttpClient(), oauthConsumer.toTuple())));
                parameters.add(new JSATuple<String, String>("oauth_token", accessToken.getToken()));
                parameters.add(new JSATuple<String, String>("oauth_version", "1.0"));
                parameters.add(new JSATuple<String, String>("reason", reason));
                // Sorted before signing, because the signature base string needs the parameters in
                // key order.
                Collections.sort(parameters, SDIServerUtil.SORT_ALPHABETICAL_BY_KEY);
                // The signature covers the seven parameters above and is only then appended.
                parameters.add(new JSATuple<String, String>("oauth_signature", SDIOauthHelper.generatePostOauthSignature(url, parameters, oauthConsumer.getSecret(), accessToken.getSecret())));
                // Sorting again puts oauth_signature in key order among the others in the query
                // string.
                Collections.sort(parameters, SDIServerUtil.SORT_ALPHABETICAL_BY_KEY);

                // The OAuth parameters travel in the query string, while the body carries the JSON
                // request.
                final HttpPost post = SDIServerUtil.getHttpPost(url + "?" + SDIServerUtil.buildUrlParameterString(parameters), true, true);
                post.addHeader("Content-Type", "application/json");
                // getUserId is given -1L, and whatever it returns is sent as a decimal string.
                final String userId = Long.toString(mApplicationModel.getUserId(-1L));
                post.setEntity(new StringEntity(mObjectMapper.writeValueAsString(new SDITermsAcceptanceRequest(userId)), "UTF-8"));
                final HttpResponse response = SDIServerUtil.getHttpClient().execute(post);
                final int statusCode = response.getStatusLine().getStatusCode();
                // The body is consumed before the status check so the connection is released on
                // both paths.
                EntityUtils.consume(response.getEntity());
                // Any 2xx passes: 204 gives 2 and returns true, while 401 gives 4 and throws.
                if (statusCode / 100 != 2) {
                    throw new IOException("terms acceptance failed with status " + statusCode);
                }
                return Boolean.TRUE;
            }
        });
    }

    /**
     * Returns an empty list without any network call when there are no ids.
     */
    private List<SDIPrismicRelease> getReleases(final List<Long> releaseIds) throws Exception {
        final List<SDIPrismicRelease> releases = new ArrayList<SDIPrismicRelease>(releaseIds.size());
        if (releaseIds.isEmpty()) {
            return releases;
        }
        // Unboxed into a long[] because the batched job takes a primitive array.
        final long[] ids = new long[releaseIds.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = releaseIds.get(i);
        }
        final SDIGetReleaseInformationBatchedJob.Result result = SDIGetReleaseInformationBatchedJob.execute(mContext, ids);
        // A null release list from the job yields an empty result, and the order follows the job's
        // result.
        if (result.mReleases != null) {
            for (SDIXmlUtil.XMLRelease xmlRelease : result.mReleases) {
                releases.add(new SDIPrismicRelease(xmlRelease));
            }
        }
        return releases;
    }

    /**
     * Returns the whole body as UTF-8 text for the callers to parse with the ObjectMapper.
     */
    private String getString(final String url) throws IOException {
        final HttpGet get = SDIServerUtil.getHttpGet(url, false, true);
        get.addHeader("Accept", "application/json");
        final HttpResponse response = SDIServerUtil.getHttpClient().execute(get);
        return EntityUtils.toString(response.getEntity(), "UTF-8");
    }
}
