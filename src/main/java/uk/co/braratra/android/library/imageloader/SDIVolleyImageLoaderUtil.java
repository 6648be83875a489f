/*
 * Picks image URLs and Volley request builders for track, release and artist images, and hands
 * them to a network image view or image package, sized to the caller's bounds. Release images come
 * either from a given URL or, for locker items, from an encoded media-store album-art URI. Artist
 * images use a request that can first fetch an XML info document to find the real image URL, and
 * can swap known placeholders or redirects for a bundled default drawable. Decoded bitmaps are
 * cropped to the aspect ratio of their bounds. Crop ratios and initial URLs are added to cache
 * keys, so different shapes of one URL are cached apart.
 */
package uk.co.braratra.android.library.imageloader;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Network;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.VolleyUtil;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.ManualProxyNetwork;
import com.android.volley.toolbox.NetworkImagePackage;
import com.android.volley.toolbox.StringRequest;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.Map;

import nz.co.meldavia.android.util.JSABitmapUtil;
import nz.co.meldavia.android.util.JSALogUtil;

import org.apache.http.HttpStatus;
import org.apache.http.message.BasicNameValuePair;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.download.SDICoverHelper;
import uk.co.braratra.android.library.eo.SDIRelease;
import uk.co.braratra.android.library.ui.helper.SDIPlayableItem;

public class SDIVolleyImageLoaderUtil {
    /**
     * Thirty days in milliseconds: 1000 × 60 × 60 × 24 × 30 = 2,592,000,000. That is above the int
     * range, so the long literal is needed. It is the cache lifetime of the synthesized default
     * artist image.
     */
    private static final long GENERIC_ARTIST_IMAGE_CACHE_DURATION_MILLIS = 1000L * 60 * 60 * 24 * 30;
    /**
     * Retry settings shared by every cropped and artist request. Under Volley's DefaultRetryPolicy
     * each retry adds timeout × multiplier to the timeout, so the four attempts wait 3000, 9000,
     * 27000 and 81000 ms.
     */
    private static final int DEFAULT_TIMEOUT_MS = 3000;
    private static final int DEFAULT_MAX_RETRIES = 3;
    private static final long DEFAULT_BACKOFF_MULT = 2;

    public static void loadTrackImage(SDIVolleyNetworkImageView image, String url, int maxWidth, int maxHeight) {
        if (image == null) {
            throw new IllegalArgumentException("image cannot be null");
        }

        // The larger bound picks the size: 120 wide by 80 high asks getTrackImageSize for 120.
        // swapSizedImageUrlSize then writes that size into the URL.
        final int swapSize = SDICoverHelper.getTrackImageSize(Math.max(maxWidth, maxHeight));

        if (!TextUtils.isEmpty(url)) {
            final String requestUrl = SDICoverHelper.swapSizedImageUrlSize(url, swapSize);
            image.setImageUrl(requestUrl, SDIApplication.getVolleyImageLoader(), maxWidth, maxHeight);
        } else {
            // A null or empty URL is passed on as a null URL with no loader and zero bounds, in
            // place of a request URL.
            image.setImageUrl(null, null, 0, 0);
        }
    }

    /**
     * The item must be non-null. Its cover URL is taken for the width alone. Its track type,
     * external release id and locker flag decide the final URL in getReleaseRequestUrl.
     */
    public static void loadReleaseImage(SDIVolleyNetworkImageView image, SDIPlayableItem playableItem, int maxWidth, int maxHeight) {
        final int releaseType = playableItem.getTrackType();
        loadReleaseImage(image, playableItem.getCoverUrl(maxWidth), releaseType, playableItem.getExternalReleaseId(), playableItem.isInLocker(), maxWidth, maxHeight);
    }

    public static void loadReleaseImage(SDIVolleyNetworkImageView image, SDIRelease release, int maxWidth, int maxHeight) {
        // A release is always passed as in the locker, so a non-zero release type yields the
        // album-art URI for its id rather than null.
        loadReleaseImage(image, release.getImage(), release.getReleaseType(), release.getSdiId(), true, maxWidth, maxHeight);
    }

    public static void loadReleaseImage(NetworkImagePackage image, ImageLoader.ImageListener listener, SDIPlayableItem playableItem, int maxWidth, int maxHeight) {
        final int releaseType = playableItem.getTrackType();
        loadReleaseImage(image, listener, playableItem.getCoverUrl(maxWidth), releaseType, playableItem.getExternalReleaseId(), playableItem.isInLocker(), maxWidth, maxHeight, true);
    }

    /**
     * Cropping to the bounds' aspect ratio is on by default in this overload and in the one below.
     */
    public static void loadReleaseImage(SDIVolleyNetworkImageView image, String imageUrl, int releaseType, long releaseId, boolean isInLocker, int maxWidth, int maxHeight) {
        loadReleaseImage(image, imageUrl, releaseType, releaseId, isInLocker, maxWidth, maxHeight, true);
    }

    public static void loadReleaseImage(NetworkImagePackage image, ImageLoader.ImageListener listener, String imageUrl, int releaseType, long releaseId, boolean isInLocker, int maxWidth, int maxHeight) {
        loadReleaseImage(image, listener, imageUrl, releaseType, releaseId, isInLocker, maxWidth, maxHeight, true);
    }

    /**
     * The URL comes from getReleaseRequestUrl, so a non-zero type that is not in the locker yields
     * null and clears the view. Otherwise the size for the larger bound is swapped into the URL.
     * The builder then decodes within maxWidth × maxHeight, cropping when squashToAspectRatio is
     * set.
     */
    public static void loadReleaseImage(SDIVolleyNetworkImageView image, String imageUrl, int releaseType, long releaseId, boolean isInLocker, int maxWidth, int maxHeight, boolean squashToAspectRatio) {
        final int swapSize = SDICoverHelper.getReleaseImageSize(Math.max(maxWidth, maxHeight));
        final String requestUrl = getReleaseRequestUrl(imageUrl, releaseType, releaseId, isInLocker, maxWidth, maxHeight);

        if (!TextUtils.isEmpty(requestUrl)) {
            final String swapUrl = SDICoverHelper.swapSizedImageUrlSize(requestUrl, swapSize);
            final CroppedBitmapImageRequestBuilder builder = new CroppedBitmapImageRequestBuilder(squashToAspectRatio, maxWidth, maxHeight);
            image.setImageUrl(swapUrl, SDIApplication.getVolleyImageLoader(), builder, maxWidth, maxHeight);
        } else {
            image.setImageUrl(null, null, 0, 0);
        }
    }

    /**
     * Works like the view overload above, but targets an image package with a listener. An empty
     * URL is handed to the listener as the package's default image only when the package has a
     * non-zero default resource id.
     */
    public static void loadReleaseImage(NetworkImagePackage image, ImageLoader.ImageListener listener, String imageUrl, int releaseType, long releaseId, boolean isInLocker, int maxWidth, int maxHeight, boolean squashToAspectRatio) {
        final int swapSize = SDICoverHelper.getReleaseImageSize(Math.max(maxWidth, maxHeight));
        final String requestUrl = getReleaseRequestUrl(imageUrl, releaseType, releaseId, isInLocker, maxWidth, maxHeight);

        if (!TextUtils.isEmpty(requestUrl)) {
            final String swapUrl = SDICoverHelper.swapSizedImageUrlSize(requestUrl, swapSize);
            final CroppedBitmapImageRequestBuilder builder = new CroppedBitmapImageRequestBuilder(squashToAspectRatio, maxWidth, maxHeight);
            image.setImageUrl(swapUrl, SDIApplication.getVolleyImageLoader(), builder, listener, maxWidth, maxHeight);
        } else if (image.getDefaultImageResId() != 0) {
            // Clears the load, so the package falls back to its default image, and hands that to
            // the listener (setImageUrl refuses a null URL).
            image.setDefaultImageResId(image.getDefaultImageResId());
            image.clearImageUrl();
            // The container holds the package's current bitmap with no URL, cache key or listener.
            // The true flag marks the response as immediate.
            listener.onResponse(SDIApplication.getVolleyImageLoader().new ImageContainer(image.getBitmap(), null, null, null), true);
        }
    }

    /**
     * Both bounds become the single size from getSquareArtistImageSize and are passed on with
     * cropping on.
     */
    public static void loadSquareArtistImage(Context context, SDIVolleyNetworkImageView image, String imageUrl, int imageDefaultResId, long artistId, int maxWidthHeight) {
        final int calculatedMaxWidthHeight = SDICoverHelper.getSquareArtistImageSize(maxWidthHeight);
        loadArtistImage(context, image, imageUrl, imageDefaultResId, artistId, calculatedMaxWidthHeight, calculatedMaxWidthHeight, true);
    }

    public static void loadSquareArtistImage(Context context, NetworkImagePackage image, ImageLoader.ImageListener listener, String imageUrl, int imageDefaultResId, long artistId, int maxWidthHeight) {
        final int calculatedMaxWidthHeight = SDICoverHelper.getSquareArtistImageSize(maxWidthHeight);
        loadArtistImage(context, image, listener, imageUrl, imageDefaultResId, artistId, calculatedMaxWidthHeight, calculatedMaxWidthHeight, true);
    }

    public static void loadArtistImage(Context context, SDIVolleyNetworkImageView image, String imageUrl, int imageDefaultResId, long artistId, int maxWidth, int maxHeight) {
        loadArtistImage(context, image, imageUrl, imageDefaultResId, artistId, maxWidth, maxHeight, true);
    }

    public static void loadArtistImage(Context context, SDIVolleyNetworkImageView image, String imageUrl, int imageDefaultResId, long artistId, int maxWidth, int maxHeight, boolean squashToAspectRatio) {
        // The size for the larger bound goes into the URL and also serves as the square decode
        // bound of the artist request. As a result the builder ignores maxWidth and maxHeight, and
        // any crop is to a 1:1 ratio.
        final int swapSize = SDICoverHelper.getArtistImageSize(Math.max(maxWidth, maxHeight));

        if (!TextUtils.isEmpty(imageUrl)) {
            final String requestUrl = SDICoverHelper.swapSizedImageUrlSize(imageUrl, swapSize);
            // The default resource comes from the view, not from imageDefaultResId. The swapped
            // URL is given as the initial URL, so the request downloads it directly.
            final ArtistManualImageRequestBuilder builder = new ArtistManualImageRequestBuilder(context, requestUrl, artistId, swapSize, squashToAspectRatio, image.getDefaultImageResId());
            image.setImageUrl(requestUrl, SDIApplication.getVolleyImageLoader(), builder, maxWidth, maxHeight);
        } else {
            // When imageDefaultResId equals 1 the view is cleared. Any other value starts a lookup
            // keyed by the artist id. There the null initial URL makes the request fetch the
            // artist info XML first to find the image URL.
            if (imageDefaultResId == 1) {
                image.setImageUrl(null, null, 0, 0);
            } else {
                final String requestUrl = SDICoverHelper.getArtistImageUrl(artistId);
                final ArtistManualImageRequestBuilder builder = new ArtistManualImageRequestBuilder(context, null, artistId, swapSize, squashToAspectRatio, image.getDefaultImageResId());
                image.setImageUrl(requestUrl, SDIApplication.getVolleyImageLoader(), builder, maxWidth, maxHeight);
            }
        }
    }

    /**
     * Throws IllegalArgumentException on a null context or image. In the value-1 branch this
     * overload clears the URL and hands the default image to the listener.
     */
    public static void loadArtistImage(Context context, NetworkImagePackage image, ImageLoader.ImageListener listener, String imageUrl, int imageDefaultResId, long artistId, int maxWidth, int maxHeight, boolean squashToAspectRatio) {
        if (context == null) {
            throw new IllegalArgumentException("context cannot be null");
        }

        if (image == null) {
            throw new IllegalArgumentException("image cannot be null");
        }

        final int swapSize = SDICoverHelper.getArtistImageSize(Math.max(maxWidth, maxHeight));

        // Mirrors the view overload above, except that results and the fallback default image go
        // to the listener.
        if (!TextUtils.isEmpty(imageUrl)) {
            final String requestUrl = SDICoverHelper.swapSizedImageUrlSize(imageUrl, swapSize);
            final ArtistManualImageRequestBuilder builder = new ArtistManualImageRequestBuilder(context, requestUrl, artistId, swapSize, squashToAspectRatio, image.getDefaultImageResId());
            image.setImageUrl(requestUrl, SDIApplication.getVolleyImageLoader(), builder, listener, maxWidth, maxHeight);
        } else {
            if (imageDefaultResId == 1) {
                if (image.getDefaultImageResId() != 0) {
                    image.setDefaultImageResId(image.getDefaultImageResId());
                }
                // setImageUrl refuses a null URL, so the load is cleared and the default handed on.
                image.clearImageUrl();
                listener.onResponse(SDIApplication.getVolleyImageLoader().new ImageContainer(image.getBitmap(), null, null, null), true);
            } else {
                final String requestUrl = SDICoverHelper.getArtistImageUrl(artistId);
                final ArtistManualImageRequestBuilder builder = new ArtistManualImageRequestBuilder(context, null, artistId, swapSize, squashToAspectRatio, image.getDefaultImageResId());
                image.setImageUrl(requestUrl, SDIApplication.getVolleyImageLoader(), builder, listener, maxWidth, maxHeight);
            }
        }
    }

    /**
     * The cover URL is requested for the width alone, as in loadReleaseImage.
     */
    public static String getReleaseRequestUrl(SDIPlayableItem playableItem, int maxWidth, int maxHeight) {
        final int releaseType = playableItem.getTrackType();
        return getReleaseRequestUrl(playableItem.getCoverUrl(maxWidth), releaseType, playableItem.getExternalReleaseId(), playableItem.isInLocker(), maxWidth, maxHeight);
    }

    public static String getReleaseRequestUrl(String imageUrl, int releaseType, long releaseId, boolean isInLocker, int maxWidth, int maxHeight) {
        if (releaseType == 0) {
            return imageUrl;
        } else if (isInLocker) {
            return SDIVolleyCache.encodeUriUrl(ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), releaseId), maxWidth, maxHeight);
        } else {
            return null;
        }
    }

    /**
     * Deserializes the artist info XML. The status must equal "ok" ignoring case, so "OK" also
     * passes, and the image element must be present. Otherwise a VolleyError carrying the whole
     * body is thrown.
     */
    private static String parseArtistInfoResponse(String content) throws VolleyError {
        try {
            final ArtistInfoXmlResponse response = SDIApplication.getSerializer().read(ArtistInfoXmlResponse.class, content);

            if (response.mStatus.toLowerCase(Locale.ENGLISH).equals("ok") && response.mImageUrl != null) {
                return response.mImageUrl;
            } else {
                throw new VolleyError("invalid server response: " + content);
            }
        } catch (VolleyError e) {
            throw e;
        } catch (Exception e) {
            // Any other failure becomes a VolleyError with the parser's message. That includes a
            // missing status attribute, which leaves mStatus null.
            throw new VolleyError("error parsing xml: " + e.getMessage());
        }
    }

    /**
     * Ignores the bounds the loader passes, and always decodes and crops to the fixed size given
     * at construction.
     */
    public static class FixedSizeImageRequestBuilder implements ImageLoader.ImageRequestBuilder {
        private final int mMaxWidth;
        private final int mMaxHeight;

        public FixedSizeImageRequestBuilder(int maxWidth, int maxHeight) {
            mMaxWidth = maxWidth;
            mMaxHeight = maxHeight;
        }

        @Override
        public ImageRequest build(String requestUrl, Response.Listener<Bitmap> responseListener, int maxWidth, int maxHeight, Bitmap.Config imageConfig, Response.ErrorListener errorListener) {
            return new CroppedBitmapImageRequest(requestUrl, true, responseListener, mMaxWidth, mMaxHeight, imageConfig, errorListener);
        }
    }

    /**
     * Decodes within the smaller of the loader's bounds and its own: a 400×400 loader bound and a
     * 300×200 builder give 300×200. A loader bound of 0 gives 0, which Volley's ImageRequest
     * treats as unbounded and which also turns cropping off.
     */
    public static class CroppedBitmapImageRequestBuilder implements ImageLoader.ImageRequestBuilder {
        private final boolean mCrop;
        private final int mMaxWidth;
        private final int mMaxHeight;

        public CroppedBitmapImageRequestBuilder(boolean crop, int maxWidth, int maxHeight) {
            mCrop = crop;
            mMaxWidth = maxWidth;
            mMaxHeight = maxHeight;
        }

        @Override
        public ImageRequest build(String requestUrl, Response.Listener<Bitmap> responseListener, int maxWidth, int maxHeight, Bitmap.Config imageConfig, Response.ErrorListener errorListener) {
            return new CroppedBitmapImageRequest(requestUrl, mCrop, responseListener, Math.min(maxWidth, mMaxWidth), Math.min(maxHeight, mMaxHeight), imageConfig, errorListener);
        }
    }

    /**
     * Decodes like a plain Volley ImageRequest, then crops the bitmap to the ratio of its bounds
     * and gives that ratio its own cache key. Every instance uses the shared retry settings.
     */
    public static class CroppedBitmapImageRequest extends ImageRequest {
        private final int mMaxWidth;
        private final int mMaxHeight;
        private final boolean mCrop;

        public CroppedBitmapImageRequest(String url, boolean crop, Response.Listener<Bitmap> listener, int maxWidth, int maxHeight, Bitmap.Config decodeConfig, Response.ErrorListener errorListener) {
            super(url, listener, maxWidth, maxHeight, decodeConfig, errorListener);

            mMaxWidth = maxWidth;
            mMaxHeight = maxHeight;
            mCrop = crop;

            final DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS, DEFAULT_MAX_RETRIES, DEFAULT_BACKOFF_MULT);
            setRetryPolicy(retryPolicy);
        }

        @Override
        protected Response<Bitmap> parseNetworkResponse(NetworkResponse response) {
            // The crop runs inside the same lock as the decode, so both steps for one response
            // finish before another request holding that lock can decode.
            synchronized (getDecodeLock()) {
                final Response<Bitmap> decodedResponse = super.parseNetworkResponse(response);

                // Cropping needs both bounds non-zero and a decoded bitmap. A failed decode has a
                // null result and is returned unchanged as the error response.
                if (mCrop && mMaxWidth != 0 && mMaxHeight != 0 && decodedResponse.result != null) {
                    // The cropped bitmap replaces the decoded one, but the original cache entry is
                    // kept.
                    return Response.success(JSABitmapUtil.cropBitmapToRatioAndRecycle(decodedResponse.result, mMaxWidth, mMaxHeight), decodedResponse.cacheEntry);
                } else {
                    return decodedResponse;
                }
            }
        }

        @Override
        public String getCacheKey() {
            // The ratio is added as a crop_ratio parameter with two decimals: 300×200 gives 1.50
            // and 400×400 gives 1.00. The same URL cropped to different shapes is therefore cached
            // separately.
            if (mCrop && mMaxWidth != 0 && mMaxHeight != 0) {
                final double cropRatio = (double) mMaxWidth / (double) mMaxHeight;

                try {
                    return SDIVolleyCache.appendUrlParameter(super.getCacheKey(), new BasicNameValuePair("crop_ratio", String.format("%.2f", cropRatio)));
                } catch (UnsupportedEncodingException e) {
                    JSALogUtil.e("error encoding cache key parameter: " + super.getCacheKey());
                    // On an encoding or URI error the plain key is used, so all crop ratios for
                    // that URL share one entry.
                    return super.getCacheKey();
                } catch (URISyntaxException e) {
                    JSALogUtil.e("error encoding cache key parameter: " + super.getCacheKey());
                    return super.getCacheKey();
                }
            } else {
                return super.getCacheKey();
            }
        }
    }

    /**
     * Keeps everything from construction and ignores the URL, bounds and bitmap config passed to
     * build. Its requests therefore always use the square image size and RGB_565.
     */
    public static class ArtistManualImageRequestBuilder implements ImageLoader.ImageRequestBuilder {
        private final Context mContext;
        private final String mInitialUrl;
        private final long mSdiId;
        private final int mImageSize;
        private final boolean mCrop;
        private final int mDefaultImageResId;

        public ArtistManualImageRequestBuilder(Context context, String initialUrl, long sdiId, int imageSize, boolean crop, int defaultImageResId) {
            mContext = context;
            mInitialUrl = initialUrl;
            mSdiId = sdiId;
            mImageSize = imageSize;
            mCrop = crop;
            mDefaultImageResId = defaultImageResId;
        }

        @Override
        public ImageRequest build(String requestUrl, Response.Listener<Bitmap> responseListener, int maxWidth, int maxHeight, Bitmap.Config imageConfig, Response.ErrorListener errorListener) {
            return new ArtistManualImageRequest(mContext, mInitialUrl, mSdiId, mDefaultImageResId, mImageSize, mCrop, responseListener, errorListener);
        }
    }

    /**
     * Implements ManualRequest's performRequest and does the network work itself. It either
     * downloads the initial URL directly or first resolves the image URL from the artist info XML.
     * The downloaded or synthesized bytes are then decoded and cropped by the inherited
     * parseNetworkResponse.
     */
    public static class ArtistManualImageRequest extends CroppedBitmapImageRequest implements ManualProxyNetwork.ManualRequest {
        private final Context mContext;
        private final String mInitialUrl;
        private final long mArtistSdiId;
        private final int mDefaultImageResId;
        private final int mImageSize;
        private final Bitmap.Config mImageConfig;

        public ArtistManualImageRequest(Context context, String initialUrl, long sdiId, int defaultImageResId, int imageSize, boolean crop, Response.Listener<Bitmap> listener, Response.ErrorListener errorListener) {
            this(context, initialUrl, sdiId, defaultImageResId, imageSize, crop, listener, Bitmap.Config.RGB_565, errorListener);
        }

        public ArtistManualImageRequest(Context context, String initialUrl, long artistSdiId, int defaultImageResId, int imageSize, boolean crop, Response.Listener<Bitmap> listener, Bitmap.Config imageConfig, Response.ErrorListener errorListener) {
            // The request URL is always the artist info URL, whatever the initial URL, so
            // getCacheKey adds the initial URL to tell the cases apart. Decoding is bounded to
            // imageSize in both directions.
            super(SDICoverHelper.getArtistImageUrl(artistSdiId), crop, listener, imageSize, imageSize, imageConfig, errorListener);
            mContext = context;

            mInitialUrl = initialUrl;
            mArtistSdiId = artistSdiId;
            mDefaultImageResId = defaultImageResId;
            mImageSize = imageSize;
            mImageConfig = imageConfig;
        }

        @Override
        public NetworkResponse performRequest(Network network) throws VolleyError {
            if (mInitialUrl != null) {
                return performImageRequest(network, mInitialUrl);
            } else {
                final String infoRequestUrl = SDICoverHelper.getArtistImageUrl(mArtistSdiId);
                final InnerStringRequest infoRequest = new InnerStringRequest(infoRequestUrl, null, null);

                // The info request runs synchronously on the same network and is parsed through
                // InnerStringRequest. Its listeners are null because the result is read directly.
                final Response<String> infoResponse = infoRequest.parseNetworkResponse(network.performRequest(infoRequest));
                final String infoResponseString = infoResponse.result;
                final String imageUrl = parseArtistInfoResponse(infoResponseString);

                if (imageUrl == null) {
                    throw new VolleyError("parsed url null");
                }

                // known placeholder images are replaced by the default image resource
                final boolean isGenericImage = imageUrl.equals("http://cdn.images.example/static/img/artistimages/00/000/002/0000000209") ||
                                               imageUrl.equals("http://cdn.images.example/static/img/artistimages/00/003/145/0000314523") ||
                                               imageUrl.equals("http://cdn.images.example/static/img/artistimages/00/008/770/0000877049") ||
                                               imageUrl.equals("http://cdn.images.example/static/img/artistimages/00/000/000/0000000000");

                // A placeholder is an error when no default resource is set, and otherwise becomes
                // the bundled default image. Any other URL is resized with swapSizedImageUrlSize
                // and downloaded.
                if (isGenericImage && mDefaultImageResId == 0) {
                    throw new VolleyError("no default image resource supplied");
                } else if (isGenericImage) {
                    return buildDefaultImageNetworkResponse();
                } else {
                    final String swapUrl = SDICoverHelper.swapSizedImageUrlSize(imageUrl, mImageSize);
                    return performImageRequest(network, swapUrl);
                }
            }
        }

        private NetworkResponse performImageRequest(Network network, String url) throws VolleyError {
            try {
                // This ImageRequest only carries the URL, retry policy and redirect setting to the
                // network. Its null listeners are not needed, because the bytes are returned here
                // and decoded by the enclosing request.
                final ImageRequest imageRequest = new ImageRequest(url, null, mImageSize, mImageSize, mImageConfig, null);
                imageRequest.setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS, DEFAULT_MAX_RETRIES, DEFAULT_BACKOFF_MULT));
                // a redirect is answered with the default image instead of being followed
                imageRequest.setFollowRedirects(false);

                return network.performRequest(imageRequest);
            } catch (ServerError e) {
                // Only a 302 becomes the default image; any other server error is rethrown and
                // fails the request.
                if (e.networkResponse.statusCode == HttpStatus.SC_MOVED_TEMPORARILY) {
                    return buildDefaultImageNetworkResponse();
                } else {
                    throw e;
                }
            }
        }

        @Override
        public String getCacheKey() {
            // For example, an inherited key K, resource 17, size 300 and no initial URL give
            // K:17:300:null. Lookups and direct loads for the same artist therefore do not share
            // an entry.
            return super.getCacheKey() + ":" + mDefaultImageResId + ":" + mImageSize + ":" + mInitialUrl;
        }

        private NetworkResponse buildDefaultImageNetworkResponse() {
            // The headers carry the thirty-day duration, so the synthesized image is cached like a
            // normal response.
            final Map<String, String> headers = VolleyUtil.getNetworkResponseHeaders(GENERIC_ARTIST_IMAGE_CACHE_DURATION_MILLIS);
            final Drawable genericImageDrawable = mContext.getResources().getDrawable(mDefaultImageResId);

            // A default resource that is not a bitmap drawable, such as a shape, yields an empty
            // body.
            if (!(genericImageDrawable instanceof BitmapDrawable)) {
                return new NetworkResponse(new byte[0], headers);
            }

            final BitmapDrawable drawable = (BitmapDrawable) genericImageDrawable;
            final ByteArrayOutputStream stream = new ByteArrayOutputStream();

            // The bitmap is re-encoded as JPEG at quality 100, so its bytes go through the same
            // decode and crop as downloaded images.
            drawable.getBitmap().compress(Bitmap.CompressFormat.JPEG, 100, stream);
            return new NetworkResponse(stream.toByteArray(), headers);
        }
    }

    private static class InnerStringRequest extends StringRequest {
        public InnerStringRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
            super(url, listener, errorListener);
        }

        /**
         * The override is declared here so the enclosing class, which is in this package, can call
         * the protected parseNetworkResponse directly, as performRequest does.
         */
        @Override
        protected Response<String> parseNetworkResponse(NetworkResponse response) {
            return super.parseNetworkResponse(response);
        }
    }

    /**
     * Maps the artist info XML: status is an attribute of the root element, and the image URL is
     * the text of the image element inside artist. strict = false lets unlisted elements and
     * attributes be ignored.
     */
    @Root(strict = false)
    public static class ArtistInfoXmlResponse {
        @Element(name = "image")
        @Path("artist")
        private String mImageUrl;

        @Attribute(name = "status")
        private String mStatus;
    }
}
