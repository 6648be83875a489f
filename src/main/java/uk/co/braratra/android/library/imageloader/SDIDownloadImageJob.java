/*
 * Resolves and caches release and artist images for a background job. execute reads a serialized
 * JobItem from the input bundle and tries its sizes in order. For each size, getResult picks a
 * source: a given URL, a release record from the local database, or an artist record whose image
 * URL may first be fetched from the server and saved back on another thread. downloadBitmap then
 * serves a cached file when one is large enough, or downloads into a file named by
 * SDIFileCacheUtil. The outcome is a Result holding either a cached File or a media content Uri.
 */
package uk.co.braratra.android.library.imageloader;

import android.content.ContentUris;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSADeviceUtil;
import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.util.JSAImageUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSAObjectUtil;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIConstants;
import uk.co.braratra.android.library.SDIHelper;
import uk.co.braratra.android.library.download.SDICoverHelper;
import uk.co.braratra.android.library.eo.SDIArtist;
import uk.co.braratra.android.library.eo.SDIRelease;
import uk.co.braratra.android.library.util.SDIServerUtil;

public class SDIDownloadImageJob extends JSABackgroundJob.SimpleBackgroundJob<SDIDownloadImageJob.Result> {

    /**
     * Returns the first non-null result across mImageSizes, so earlier sizes take priority. When
     * mUrls is set it is indexed in step with mImageSizes and must be at least as long. Null means
     * no size produced an image.
     */
    @Override
    public Result execute(Context context, Bundle input, Handler handler) throws Exception {

        // retrieve item
        final JobItem item = (JobItem) input.getSerializable("item");

        // iterate over sizes
        for (int s = 0; s < item.mImageSizes.length; s++) {

            // get url (if set)
            String url = null;
            if (item.mUrls != null) {
                url = item.mUrls[s];
            }

            // retrieve result
            final Result result = getResult(context, item, url, item.mImageSizes[s]);
            if (result != null) {
                return result;
            }
        }

        return null;
    }

    /**
     * A size of -1 means no explicit size; the release and artist branches replace it with a size
     * of their own before downloading, while a URL passed in is downloaded with the size
     * unchanged.
     */
    private Result getResult(Context context, JobItem item, String url, int size) throws Exception {

        // vars
        Uri uri = null;
        final int density = SDIApplication.getDisplayDensity();
        final SQLiteDatabase db = SDIApplication.getDbHelper().getReadableDatabase();

        // do we have a url already
        if (url != null) {
            return downloadBitmap(context, url, size);

        } else if (item.mEntityType == SDIConstants.ENTITY_TYPE_RELEASE) {

            // there are two flavours of releases
            // a) catalogue release
            // b) android local release

            // release
            final SDIRelease release = SDIRelease.getBySdiIdAndType(db, item.mSdiId, item.mReleaseType);

            // did we get it
            if (release == null) {
                return null;
            }

            // got catalogue album
            if (item.mReleaseType == 0) {

                // do we have an image for it
                if (release.getImage() == null) {
                    return null;
                }

                // get image url
                String image = release.getImage();

                // ensure we have best image bitmapSize (image default is 50)
                if (-1 == size) {

                    // hi density
                    if (density > DisplayMetrics.DENSITY_LOW) {
                        // With size -1, a density above DENSITY_LOW picks 100, otherwise 50, and
                        // an extra-large screen forces 50 whatever the density.
                        size = 100;
                    } else {
                        size = 50;
                    }

                    // tablet
                    if (JSADeviceUtil.isXlarge(context)) {
                        size = 50;
                    }
                }

                // check other sizes
                if (size != 50 && image.contains("_50")) {
                    // Rewrites the size suffix of the stored URL, e.g. img_50.jpg with size 100
                    // becomes img_100.jpg; at size 50 the stored URL is used as is.
                    image = image.replace("_50.", "_" + size + ".");
                }

                // download
                return downloadBitmap(context, image, size);
            }

            // return android album
            final Uri albumArtBaseUri = Uri.parse("content://media/external/audio/albumart");
            // Any release type other than 0 is treated as a device album, addressed by the media
            // store album art Uri with the release's sdi id appended; nothing is downloaded and
            // the Uri is returned directly.
            uri = ContentUris.withAppendedId(albumArtBaseUri, release.getSdiId());
            return new Result(uri);

        } else if (item.mEntityType == SDIConstants.ENTITY_TYPE_ARTIST && item.mReleaseType == 0) {

            // get artist
            final SDIArtist artist = SDIArtist.getBySdiIdAndType(db, item.mSdiId, item.mReleaseType);

            // did we get it
            if (artist == null) {
                return null;
            }

            // vars
            String artistImageUrl = null;

            // check if it is contained in artist object
            if (artist.getImageUrl().contains(".jpg")) {

                // validate artist image
                artistImageUrl = artist.getImageUrl();
                // Strips the extension so the trailing size suffix can be compared, e.g. a_150.jpg
                // gives the base a_150.
                final String artistBase = artistImageUrl.substring(0, artistImageUrl.lastIndexOf('.'));
                // Converts the requested pixel size to dips and asks SDICoverHelper for an artist
                // image size at least that big; when size is -1 the comparison uses 125 instead.
                final int requestedSizeDips = SDICoverHelper.getArtistImageSizeBiggerThanHeightInDips(context, JSADimensionUtil.getDipsForPixels(size, context));
                final String requestedArtistImage = Integer.toString(-1 != size ? requestedSizeDips : 125);
                if (!artistBase.endsWith(requestedArtistImage)) {

                    // fix size
                    final int length = artistBase.lastIndexOf('_');
                    // Replaces everything after the last underscore with the computed dips, e.g.
                    // base a_150 with 200 dips becomes a_200.jpg. The base needs an underscore,
                    // because lastIndexOf returns -1 otherwise and substring throws.
                    artistImageUrl = artistBase.substring(0, length) + "_" + requestedSizeDips + ".jpg";
                }

            } else {

                // request image url from server
                artistImageUrl = getArtistImageUrl(context, item.mSdiId, size);

                // check image was returned
                if (artistImageUrl != null) {
                    // Storing the fetched URL on the artist sends later requests through the .jpg
                    // branch above, so the server is not asked again.
                    updateArtistUrl(artist, artistImageUrl);
                }
            }

            // check url is fine
            if (artistImageUrl == null) {
                return null;
            }

            // When no size was requested, the artist image is downloaded and cached at the list
            // cover size.
            size = (-1 != size) ? size : SDICoverHelper.getListCoverSize(context);

            // download
            return downloadBitmap(context, artistImageUrl, size);
        }

        // Reached for artists whose release type is not 0 and for any other entity type, so those
        // items never yield an image.
        return null;
    }

    /**
     * Requests the artist's info at size 50 and parses the response as plain text rather than XML.
     * Returns null when the request fails with a protocol or I/O error, when no image element is
     * found, or when the URL matches one of four fixed prefixes.
     */
    private String getArtistImageUrl(Context context, long artistSdiId, int size) {

        // vars
        String url = null;

        // process
        try {

            // download image info from url
            final HttpResponse httpResponseRule = SDIServerUtil.getHttpClient().execute(SDIServerUtil.getHttpGet(SDICoverHelper.getArtistImageUrl(context, 50, artistSdiId), true, true));
            final InputStream is = httpResponseRule.getEntity().getContent();
            final Header contentEncoding = httpResponseRule.getFirstHeader("Content-Encoding");
            // The body is gunzipped only when the Content-Encoding header says gzip, compared
            // case-insensitively.
            String response = SDIHelper.covertInputStreamToString((contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) ? new GZIPInputStream(is) : is);

            // get an index of where our image is in the xml feed
            int startIndex = response.indexOf("<image>");
            // If <image> is missing, startIndex is -1 and this search starts from the beginning;
            // the check below still rejects the pair.
            final int endIndex = response.indexOf("</image>", startIndex);
            if (-1 != startIndex && -1 != endIndex) {

                // strip the url out of this
                startIndex += "<image>".length();
                // Takes the text of the first <image> element.
                url = response.substring(startIndex, endIndex);

                // is this a default image
                if (url.contains("http://cdn.example/static/img/artistimages/00/000/002/0000000209")
                        || url.contains("http://cdn.example/static/img/artistimages/00/003/145/0000314523")
                        || url.contains("http://cdn.example/static/img/artistimages/00/008/770/0000877049")
                        || url.contains("http://cdn.example/static/img/artistimages/00/000/000/0000000000")) {

                    // leave it null
                    return null;

                } else if (url.contains("_150.")) {

                    // change to the requested size
                    if (-1 != size) {
                        // A _150. suffix is rewritten to the dips size SDICoverHelper gives for
                        // the requested size, or to _125. when size is -1. URLs without that
                        // suffix are returned unchanged.
                        url = url.replace("_150.", "_" + SDICoverHelper.getImageSizeDips(2, size) + ".");
                    } else {
                        url = url.replace("_150.", "_125.");
                    }
                }
            }
        } catch (final ClientProtocolException cpe) {}
        catch (final IOException ioe) {}

        return url;
    }

    /**
     * Runs the database write on a new thread so the job does not wait for it; the artist object
     * is shared with that thread and changed there.
     */
    private void updateArtistUrl(final SDIArtist artist, final String url) {

        // update artist url in separate thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                artist.setImageUrl(url);
                artist.update(SDIApplication.getDbHelper().getWritableDatabase());
            }
        }).start();
    }

    /**
     * Checks two cache files before downloading: the one named by the URL alone, then the one
     * named by URL and size. Only when neither serves does it fetch the URL into the sized file.
     * Returns null on any download failure.
     */
    private Result downloadBitmap(Context context, String url, int size) {

        // create file pointing to bitmap (in cache directory)
        File cacheFile = SDIFileCacheUtil.getFile(context, url);

        // check if that version is sufficient resolution
        final JSATuple<Integer, Integer> originalDimensions = JSAImageUtil.getImageDimensions(cacheFile);
        // The unsized file is used when its first dimension exceeds size, or when the integer
        // quotient is at least 1. Width 120 at size 100 passes; width 80 gives 80/100 = 0 and
        // falls through.
        if (originalDimensions != null &&
                (originalDimensions.getA() > size || (originalDimensions.getA() / size) > 0.5)) {
            return new Result(cacheFile);
        }

        // so we'd like a resize of this bitmap
        cacheFile = SDIFileCacheUtil.getFile(context, url, size);

        // does this exist (don't bother checking size as we've already saved resized version)
        final JSATuple<Integer, Integer> dimensions = JSAImageUtil.getImageDimensions(cacheFile);
        if (dimensions != null) {
            // A sized file counts only when both of its dimensions are nonzero.
            if (dimensions.getA() != 0 && dimensions.getB() != 0) {
                return new Result(cacheFile);
            }
        }

        try {

            // get bitmap from internet
            final URL localUrl = new URL(url);
            final HttpURLConnection connection = (HttpURLConnection) localUrl.openConnection();
            // Ten-second connect and read timeouts bound how long a job can block on one image.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);

            // save bitmap
            final InputStream input = connection.getInputStream();
            // HttpURLConnection reports the final URL after following redirects, so a redirected
            // request writes nothing and ends with null.
            if (connection.getURL().equals(localUrl)) {

                // save
                final OutputStream outputStream = new FileOutputStream(cacheFile);
                try {
                    SDIUtils.CopyStream(input, outputStream);
                } catch (final Exception e) {
                    // A partly written file is removed so it does not remain in the cache.
                    cacheFile.delete();
                    // Rethrown to the outer catch, which logs it and returns null.
                    throw e;
                } finally {
                    outputStream.close();
                }

                // return
                return new Result(cacheFile);
            }
        } catch (final Exception e) {
            JSALogUtil.e("error downloading bitmap at url: " + url + ", size: " + size, e);
        }

        return null;
    }

    /**
     * Serializable so it can travel in the job's input bundle under the key item. mUrls may be
     * null, but mImageSizes must hold at least one entry, since execute, equals and hashCode read
     * it.
     */
    public static class JobItem implements Serializable {

        public JobItem(String[] urls, long sdiId, int releaseType, int[] size, int entityType) {
            this(urls, sdiId, releaseType, size, entityType, 1);
        }

        public JobItem(String[] urls, long sdiId, int releaseType, int[] size, int entityType, float ratio) {
            mUrls = urls;
            mSdiId = sdiId;
            mReleaseType = releaseType;
            mImageSizes = size;
            mEntityType = entityType;
            mRatio = ratio;
        }

        private static final long serialVersionUID = -6472162137360750046L;

        public final String[] mUrls;
        public final long mSdiId;
        public final int mReleaseType;
        public final int[] mImageSizes;
        public final int mEntityType;
        public final float mRatio;

        @Override
        public boolean equals(Object o) {

            // simple check
            if (!(o instanceof JobItem)) {
                return false;
            }

            // vars
            final JobItem o1 = (JobItem) o;
            final String[] urls1 = o1.mUrls;
            final String[] urls2 = mUrls;
            final String url1 = (urls1 != null && urls1.length != 0) ? urls1[0] : null;
            final String url2 = (urls2 != null && urls2.length != 0) ? urls2[0] : null;

            // Equality looks only at the first URL and first size, plus id, types and ratio, so
            // items that differ only in later sizes or URLs count as equal.
            return
                    JSAObjectUtil.equals(url1, url2) &&
                            o1.mSdiId == mSdiId &&
                            o1.mReleaseType == mReleaseType &&
                            o1.mImageSizes[0] == mImageSizes[0] &&
                            o1.mEntityType == mEntityType &&
                            o1.mRatio == mRatio;
        }

        @Override
        public int hashCode() {
            int hash = 0;
            final String[] urls = mUrls;
            if (urls != null && urls[0] != null) {
                hash += urls[0].hashCode();
            }
            // Uses the same fields as equals, so equal items hash alike; the ratio adds ratio*100,
            // e.g. 100 for the default ratio of 1.
            return (int) ((int) (hash + mSdiId) + mReleaseType + mImageSizes[0] + mEntityType + (mRatio * 100));
        }
    }

    /**
     * Holds either a cache File or a content Uri and leaves the other null, so callers must check
     * which getter returns a value.
     */
    public static class Result {

        public Result(File file) {
            mFile = file;
        }

        public Result(Uri uri) {
            mUri = uri;
        }

        private File mFile;
        private Uri mUri;

        public File getFile() {
            return mFile;
        }

        public Uri getUri() {
            return mUri;
        }
    }
}
