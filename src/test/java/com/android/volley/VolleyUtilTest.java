/*
 * Checks VolleyUtil.executeStringRequest against the application's request queue. A fresh fetch
 * returns 200 and leaves a cache entry holding the same bytes, and a fresh cache entry is answered
 * without the network. Both setUseCache(false) and an expired entry send the request to the
 * network again.
 */
package com.android.volley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.android.volley.toolbox.HttpHeaderParser;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.concurrent.FutureTask;

import uk.co.braratra.android.Idle;
import uk.co.braratra.android.StoreTestRunner;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.standin.StoreStandIn;

/** Cache-entry requests on the app's own request queue (from its object graph), as the playlist and chart jobs send them. */
@RunWith(StoreTestRunner.class)
public class VolleyUtilTest {

    private static final String API = "https://api.musicstore.example/1.2";

    @Test
    public void freshAnswersAreFetchedAndKeptAndCachedAnswersServed() throws Exception {
        StoreStandIn.start();
        final RequestQueue queue = SDIApplication.getVolleyRequestQueue();

        final String url = API + "/release/details?releaseid=201";
        final VolleyUtil.CacheEntryRequestParams params = new VolleyUtil.CacheEntryRequestParams(queue, Request.Method.GET, url);
        params.addHeader("Accept", "application/xml");
        final VolleyUtil.CacheEntryResponse<String> fetched = fetch(params);
        assertEquals(200, fetched.getNetworkResponse().statusCode);
        assertTrue(fetched.getResponse().contains("Northern Tides"));
        assertNotNull(fetched.getCacheEntry());
        // The cache is keyed by URL, and the stored body decodes as UTF-8 to exactly the returned
        // string.
        assertEquals(fetched.getResponse(), new String(queue.getCache().get(url).data, "UTF-8"));

        // a fresh entry in the cache answers without the network; an expired one or a request that skips the cache goes to it
        final String cachedUrl = API + "/release/details?releaseid=202";
        // The stored entry is parsed from headers that getNetworkResponseHeaders builds from
        // 3600000 ms, so its expiry comes from the same header parsing as a network answer.
        final NetworkResponse stored = new NetworkResponse("<cached/>".getBytes("UTF-8"), VolleyUtil.getNetworkResponseHeaders(3600000L));
        queue.getCache().put(cachedUrl, HttpHeaderParser.parseCacheHeaders(stored));
        assertEquals("<cached/>", fetch(new VolleyUtil.CacheEntryRequestParams(queue, Request.Method.GET, cachedUrl)).getResponse());

        final VolleyUtil.CacheEntryRequestParams skipCache = new VolleyUtil.CacheEntryRequestParams(queue, Request.Method.GET, cachedUrl);
        skipCache.setUseCache(false);
        // The body differs from the cached one, which shows that the answer came from the network.
        assertTrue(fetch(skipCache).getResponse().contains("Lantern Season"));

        final Cache.Entry expired = HttpHeaderParser.parseCacheHeaders(stored);
        // Setting both ttl and softTtl one second in the past makes the entry expired, not just
        // due for refresh, so it is not served.
        expired.ttl = expired.softTtl = System.currentTimeMillis() - 1000L;
        queue.getCache().put(cachedUrl, expired);
        assertTrue(fetch(new VolleyUtil.CacheEntryRequestParams(queue, Request.Method.GET, cachedUrl)).getResponse().contains("Lantern Season"));
    }

    /** Jobs send from worker threads: the answer is delivered through the main looper. */
    private static VolleyUtil.CacheEntryResponse<String> fetch(VolleyUtil.CacheEntryRequestParams params) throws Exception {
        final FutureTask<VolleyUtil.CacheEntryResponse<String>> task =
            new FutureTask<VolleyUtil.CacheEntryResponse<String>>(() -> VolleyUtil.executeStringRequest(params));
        new Thread(task).start();
        assertTrue("no answer", Idle.until(task::isDone, 20000));
        return task.get();
    }
}
