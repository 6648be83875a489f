package uk.co.braratra.android.library.imageloader;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Cache;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSAFileUtil;
import nz.co.meldavia.android.util.JSAImageUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSANetworkUtil;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class SDIVolleyCache implements Cache {
    // ==========================================
    // STATIC FIELDS
    // ==========================================

    public static final String PREFIX_URI = "uri://";
    public static final String PREFIX_FILE = "file://";

    // legacy image urls end in _<size>.jpg
    public static final Pattern LEGACY_FILE_PATTERN = Pattern.compile("http.*_(\\d+).jpg");

    // ==========================================
    // FIELDS
    // ==========================================

    private final Context mContext;
    /**
     * Receives every put, invalidate, remove, initialize and clear for ordinary keys, and is
     * checked first on every get.
     */
    private final Cache mFallbackCache;

    // ==========================================
    // CONSTRUCTORS
    // ==========================================

    public SDIVolleyCache(Context context, Cache fallbackCache) {
        if (context == null) throw new IllegalArgumentException("context cannot be null");
        mContext = context;

        if (fallbackCache == null) throw new IllegalArgumentException("fallback cache cannot be null");
        mFallbackCache = fallbackCache;
    }

    // ==========================================
    // METHODS
    // ==========================================

    @Override
    public Entry get(String key) {
        // if the fallback data is requested, return it
        Entry fallbackEntry = mFallbackCache.get(key);
        // The fallback is consulted even for prefixed keys; only on a miss does the key's prefix
        // decide the source.
        if (fallbackEntry != null) {
            return fallbackEntry;
        }

        // get uri data
        if (key.startsWith(PREFIX_URI)) {
            return getUri(key);
        }

        // get file data
        if (key.startsWith(PREFIX_FILE)) {
            return getFile(key);
        }

        // Keys that match no prefix and not the legacy pattern end up returning null, which Volley
        // treats as a miss.
        return getLegacy(key);
    }

    @Override
    public void put(String key, Entry entry) {
        // Prefixed entries are rebuilt from their source on each get, so storing them would only
        // duplicate the bytes.
        if (key.startsWith(PREFIX_URI) || key.startsWith(PREFIX_FILE)) {
            return;
        }

        mFallbackCache.put(key, entry);
    }

    @Override
    public void initialize() {
        mFallbackCache.initialize();
    }

    @Override
    public void invalidate(String key, boolean fullExpire) {
        if (key.startsWith(PREFIX_URI) || key.startsWith(PREFIX_FILE)) {
            return;
        }

        mFallbackCache.invalidate(key, fullExpire);
    }

    @Override
    public void remove(String key) {
        if (key.startsWith(PREFIX_URI) || key.startsWith(PREFIX_FILE)) {
            return;
        }

        // Removing an ordinary key removes only that entry from the fallback cache.
        mFallbackCache.remove(key);
    }

    @Override
    public void clear() {
        mFallbackCache.clear();
    }

    /**
     * Any failure in decoding the key, reading the content or building the entry is caught here,
     * logged and returned as a miss. Only the Uri is used; the decoded max width and height do not
     * limit the bytes read.
     */
    private Entry getUri(String key) {
        try {
            // get the uri
            final Uri uri = decodeUriUrl(key).mUri;
            return new UriCacheEntry(uri, loadUriBytes(uri));
        } catch (Exception e) {
            JSALogUtil.e("error getting cache uri: " + key, e);
        }

        return null;
    }

    /**
     * A missing or unreadable file makes loadFileBytes return null; the entry constructor then
     * throws, and this catch turns that into a logged miss.
     */
    private Entry getFile(String key) {
        try {
            // get the file
            final File file = decodeFileUrl(key);
            return new FileCacheEntry(file, loadFileBytes(file));
        } catch (Exception e) {
            JSALogUtil.e("error getting cache file: " + key, e);
        }

        return null;
    }

    /**
     * loads a legacy cached image for urls matching LEGACY_FILE_PATTERN
     */
    private Entry getLegacy(String key) {
        if (key == null) return null;

        try {
            // matches() requires the whole key to fit the pattern; for a key starting with http
            // and ending in _300.jpg, group 1 is "300".
            final Matcher m = LEGACY_FILE_PATTERN.matcher(key);
            if (m != null && m.matches()) {
                final int dim = Integer.parseInt(m.group(1));

                final File result = getLegacyCacheFile(mContext, key, dim);
                if (result != null) {
                    return new FileCacheEntry(result, loadFileBytes(result));
                }
            }
        } catch (Exception e) {
            JSALogUtil.e("error getting legacy: " + key, e);
        }

        return null;
    }

    /**
     * Returns null on any failure after logging it, which makes the entry constructor throw in the
     * caller.
     */
    private byte[] loadUriBytes(Uri uri) {
        InputStream input = null;

        try {
            input = mContext.getContentResolver().openInputStream(uri);
            return JSAFileUtil.readFileStream(input).toByteArray();
        } catch (Exception e) {
            JSALogUtil.e("error loading uri bytes: " + uri, e);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                }
            }
        }
        return null;
    }

    private byte[] loadFileBytes(File file) {
        FileInputStream input = null;

        try {
            input = new FileInputStream(file);
            // The buffer is sized from file.length(), and readFully throws if fewer bytes arrive,
            // so a file that shrinks between the two calls is reported as an error.
            byte[] data = new byte[(int) file.length()];
            new DataInputStream(input).readFully(data);
            input.close();
            return data;
        } catch (IOException e) {
            JSALogUtil.e("error loading file bytes: " + file, e);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                }
            }
        }
        return null;
    }

    private static final class UriBundle {
        private final Uri mUri;
        private final int mMaxWidth;
        private final int mMaxHeight;

        private UriBundle(Uri uri, int maxWidth, int maxHeight) {
            mUri = uri;
            mMaxWidth = maxWidth;
            mMaxHeight = maxHeight;
        }
    }

    /**
     * The source file is used when its first dimension is at least size. The second test uses
     * integer division, so it holds exactly when that quotient is 1 or more: a 300-wide source
     * serves size 300, but a 299-wide one falls through to the sized file.
     */
    private File getLegacyCacheFile(Context context, String url, int size) {
        final File srcFile = SDIFileCacheUtil.getFile(context, url);
        final JSATuple<Integer, Integer> srcSize = JSAImageUtil.getImageDimensions(srcFile);
        final boolean isUseSrcFile = srcSize != null && (srcSize.getA() > size || srcSize.getA() / size > .5);

        if (isUseSrcFile) {
            return srcFile;
        }

        final File sizedFile = SDIFileCacheUtil.getFile(context, url, size);
        final JSATuple<Integer, Integer> dstSize = JSAImageUtil.getImageDimensions(sizedFile);
        // The sized file is accepted only if both of its dimensions could be read and are
        // non-zero; otherwise the key is a miss.
        final boolean isSuccess = dstSize != null && dstSize.getA() != 0 && dstSize.getB() != 0;

        if (isSuccess) {
            return sizedFile;
        }

        return null;
    }

    /**
     * Entry for bytes read from disk; a null byte array is rejected so callers can treat it as a
     * miss.
     */
    private static class FileCacheEntry extends Entry {
        private FileCacheEntry(File file, byte[] bytes) {
            if (bytes == null) throw new IllegalArgumentException("bitmap cannot be null");

            final long now = System.currentTimeMillis();
            data = bytes;
            etag = null;
            serverDate = now;
            // Long.MAX_VALUE ttl and softTtl keep the entry from ever being seen as expired or
            // needing a refresh by Volley.
            ttl = Long.MAX_VALUE;
            softTtl = Long.MAX_VALUE;
        }
    }

    /**
     * Same fixed expiry rules as FileCacheEntry, for bytes read through the content resolver.
     */
    private static class UriCacheEntry extends Entry {
        private UriCacheEntry(Uri uri, byte[] bytes) {
            if (bytes == null) throw new IllegalArgumentException("bitmap cannot be null");

            final long now = System.currentTimeMillis();
            data = bytes;
            etag = null;
            serverDate = now;
            ttl = Long.MAX_VALUE;
            softTtl = Long.MAX_VALUE;
        }
    }

    /**
     * Parses the key, keeps its existing parameters, adds the new one last, and re-encodes them as
     * UTF-8 joined by '&' after the base part. A duplicate name is appended, not replaced.
     */
    public static String appendUrlParameter(String key, NameValuePair param) throws UnsupportedEncodingException, URISyntaxException {
        if (key == null) throw new IllegalArgumentException("cache key cannot be null");
        if (param == null) throw new IllegalArgumentException("param cannot be null");

        // parse existing url
        UrlProperties urlProperties = parseUrl(key);

        // append value and re-encode
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        if (urlProperties.mParams != null && !JSAArrayUtil.isEmpty(urlProperties.mParams)) {
            params.addAll(urlProperties.mParams);
        }
        params.add(param);
        // mQuery holds the text before the '?', so any earlier query string is rebuilt from the
        // parsed parameters.
        return urlProperties.mQuery + "?" + JSANetworkUtil.encodeParameters(params, "UTF-8", '&');
    }

    public static String encodeFileUrl(File file) {
        if (file == null) throw new IllegalArgumentException("file cannot be null");

        return PREFIX_FILE + file.getAbsolutePath();
    }

    /**
     * The prefix length is stripped without checking it, so the key must start with PREFIX_FILE
     * for the path to come out right.
     */
    public static File decodeFileUrl(String key) {
        if (key == null) throw new IllegalArgumentException("key cannot be null");

        return new File(key.substring(PREFIX_FILE.length()));
    }

    /**
     * The first append finds no '?' and starts the query with max_width; the second parses it back
     * and adds max_height. If either step throws, the error is logged and the url built so far is
     * returned.
     */
    public static String encodeUriUrl(Uri uri, int maxWidth, int maxHeight) {
        if (uri == null) throw new IllegalArgumentException("uri cannot be null");

        String url = PREFIX_URI + uri.toString();
        try {
            url = appendUrlParameter(url, new BasicNameValuePair("max_width", Integer.toString(maxWidth)));
            url = appendUrlParameter(url, new BasicNameValuePair("max_height", Integer.toString(maxHeight)));
        } catch (Exception e) {
            JSALogUtil.e("error encoding uri url: " + uri, e);
        }
        return url;
    }

    public static UriBundle decodeUriUrl(String key) {
        if (key == null) throw new IllegalArgumentException("key cannot be null");

        // The key must carry PREFIX_URI. A missing max_width or max_height gives parseInt a null,
        // which throws NumberFormatException; that is logged and the method returns null.
        String url = key.substring(PREFIX_URI.length());
        try {
            UrlProperties urlProperties = parseUrl(url);
            int maxWidth = Integer.parseInt(urlProperties.getParamValue("max_width"));
            int maxHeight = Integer.parseInt(urlProperties.getParamValue("max_height"));
            return new UriBundle(Uri.parse(urlProperties.mQuery), maxWidth, maxHeight);
        } catch (Exception e) {
            JSALogUtil.e("error decoding uri url: " + key);
        }
        return null;
    }

    /**
     * Without a '?' the whole url becomes mQuery with an empty parameter list. Otherwise the
     * parameters come from parsing the full url as a java.net.URI, so an invalid url throws
     * URISyntaxException to the caller.
     */
    public static UrlProperties parseUrl(String url) throws URISyntaxException {
        if (url == null) throw new IllegalArgumentException();

        // get query
        int qmIndex = url.indexOf("?");
        if (qmIndex == -1) {
            return new UrlProperties(url, new ArrayList<NameValuePair>());
        }
        String query = url.substring(0, qmIndex);

        // get params
        List<NameValuePair> params = URLEncodedUtils.parse(new URI(url), "UTF-8");
        return new UrlProperties(query, params);
    }

    /**
     * Split form of a url: the part before '?' in mQuery and its decoded name/value pairs in
     * mParams.
     */
    public static class UrlProperties {
        public final String mQuery;
        public final List<NameValuePair> mParams;
        public UrlProperties(String url, List<NameValuePair> params) {
            mQuery = url;
            mParams = params;
        }

        /**
         * Linear search where the first pair with the name wins; a name that is absent gives null.
         */
        public String getParamValue(String name) {
            for (NameValuePair param : mParams) {
                if (param.getName().equals(name)) {
                    return param.getValue();
                }
            }
            return null;
        }
    }

}
