/*
 * Fetches a response from a given URL on a background thread and takes the text between the first
 * <image> tag and the next </image> tag as an artist image URL. It drops that URL if it contains
 * any of four fixed URL prefixes. The URL is kept in a field that doInBackground writes and
 * onPostExecute reads. On the UI thread, if the activity is not finishing, onPostExecute adapts
 * the size suffix and hands the URL and ImageView to the image loader. The Integer result carries
 * nothing, since doInBackground always returns null.
 */
package uk.co.braratra.android.library.ui.helper.asynctask;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIHelper;
import uk.co.braratra.android.library.download.SDICoverHelper;
import uk.co.braratra.android.library.imageloader.SDIImageLoader;
import uk.co.braratra.android.library.util.SDIServerUtil;

/**
 * Fetch artists images
 */
@Deprecated
public class SDIFetchArtistImageAsyncTask extends AsyncTask<Void, Void, Integer> {

    /**
     * Used only to check isFinishing before anything is displayed.
     */
    private Activity mActivity;
    private String mURL;
    /**
     * Stays null unless a tag pair is found and its value passes the prefix filter, and
     * onPostExecute displays nothing while it is null.
     */
    private String mArtistImageURL = null;
    /**
     * A null image view makes onPostExecute skip loading altogether.
     */
    private ImageView mImageView;
    private SDIImageLoader mAsyncImageLoader;
    /**
     * A value of -1 means no size was chosen, so onPostExecute derives one from the display
     * density and leaves the URL's size suffix untouched.
     */
    private int mImageSize = -1;

    /**
     * Create new instance
     *
     * @param activity Activity for the context
     * @param url URL to make call to
     * @param imageView The image view
     * @param artistImageDownloader The image loader that displays the artist image
     * @param iconSize Icon size to display
     */
    public SDIFetchArtistImageAsyncTask(Activity activity, String url, ImageView imageView, SDIImageLoader artistImageDownloader, int iconSize) {
        super();

        this.mActivity = activity;
        this.mURL = url;
        this.mImageView = imageView;
        this.mAsyncImageLoader = artistImageDownloader;
        this.mImageSize = iconSize;
    }

    /**
     * Do in background
     *
     * @param voids unused
     * @return always null
     */
    @Override
    protected Integer doInBackground(Void... voids) {
        // set thread name
        Thread.currentThread().setName(SDIFetchArtistImageAsyncTask.class.getSimpleName());

        // check
        if (null != mURL) {

            try {

                // init http client
                final HttpClient httpClient    = SDIServerUtil.getHttpClient();
                final HttpGet httpRequest      = SDIServerUtil.getHttpGet(mURL, true, true);

                // make request
                final HttpResponse response    = httpClient.execute(httpRequest);
                final InputStream inputStream  = response.getEntity().getContent();

                // check for gzip
                final Header contentEncoding                = response.getFirstHeader("Content-Encoding");
                // The body is gunzipped only when the server reports a Content-Encoding of gzip,
                // compared case-insensitively; otherwise the raw stream is read.
                final InputStream processedInputStream      = (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) ? new GZIPInputStream(inputStream) : inputStream;

                // convert to string
                final String response_body                  = SDIHelper.covertInputStreamToString(processedInputStream);

                // check
                int index1                                  = response_body.indexOf("<image>");
                // Searching from index1 finds the closing tag after the opening one; if index1 is
                // -1 the search starts at 0, and the check below still rejects the pair.
                int index2                                  = response_body.indexOf("</image>", index1);

                // check
                if (-1 != index1 && -1 != index2) {

                    // increment
                    index1                                  += "<image>".length();
                    // Example: for a body of <image>a_300.jpg</image>, index1 is 0, moves to 7,
                    // and the substring up to index2 is a_300.jpg.
                    mArtistImageURL                         = response_body.substring(index1, index2);

                }

                // replace if no image
                if (null != mArtistImageURL) {

                    // check for no image
                    if (
                        mArtistImageURL.contains("http://cdn.images.example/static/img/artistimages/00/000/002/0000000209") ||
                        mArtistImageURL.contains("http://cdn.images.example/static/img/artistimages/00/003/145/0000314523") ||
                        mArtistImageURL.contains("http://cdn.images.example/static/img/artistimages/00/008/770/0000877049") ||
                        mArtistImageURL.contains("http://cdn.images.example/static/img/artistimages/00/000/000/0000000000")) {
                        // A match clears the URL, so onPostExecute shows nothing for this artist.
                        mArtistImageURL                     = null;
                    }

                }



            }
            catch (UnsupportedEncodingException ex) {
                ex.printStackTrace();

            }
            catch (ClientProtocolException ex) {
                ex.printStackTrace();

            }
            catch (IOException ex) {
                // Network and read failures are only printed; they happen before the URL is
                // assigned, so it stays null and nothing is loaded.
                ex.printStackTrace();

            }

        }



        return null;
    }

    /**
     * Finish
     *
     * @param result Result
     */
    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);

        // check activity
        if (!mActivity.isFinishing() && (null != mArtistImageURL) && (null != mImageView)) {

            // fix size
            if (-1 == mImageSize) {

                // determine the best cover size to load
                mImageSize                  = SDICoverHelper.getCoverSize(SDIApplication.getDisplayDensity());

            }
            else {

                // fix attached image url
                final String rhs            = "_" + mImageSize + ".";
                // Example: with mImageSize 200, rhs is _200., so a_300.jpg becomes a_200.jpg,
                // while a URL that already contains _200. or has no _300. stays unchanged.
                if (!mArtistImageURL.contains(rhs)) {
                    mArtistImageURL         = mArtistImageURL.replace("_300.", rhs);
                }

            }


            // silently load image
            mAsyncImageLoader.displayImage(mArtistImageURL, mImageView, -1L, 0, mImageSize, 2);

        }

    }

}
