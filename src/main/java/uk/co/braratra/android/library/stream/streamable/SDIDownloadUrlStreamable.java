/*
 * Streams an arbitrary URL rather than a track config. The constructors funnel into one private
 * constructor, which stores the URL, the range start, an optional content length and an optional
 * destination file. It then builds an InternalStreamContent from them and obtains a Streamer for
 * it from SDIStreamerUtil. execute hands this object to that streamer, which reads the output
 * stream, request contents, range and listener back through the getters. The constructor taking a
 * download cap installs a LimitedStreamListener that halts the streamer once the cap is reached.
 * Without a destination file, the content builds a temporary mp3 path on external storage.
 * Equality uses the range start and the URL.
 */
package uk.co.braratra.android.library.stream.streamable;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import nz.co.meldavia.android.util.JSAFileUtil;
import nz.co.meldavia.android.util.JSARandomUtil;

import uk.co.braratra.android.library.stream.SDIStreamService;
import uk.co.braratra.android.library.stream.streamer.util.SDIStreamerUtil;
import uk.co.braratra.android.library.stream.util.SDIStreamUtil;
import uk.co.braratra.android.library.util.SDITrackUtil;

public class SDIDownloadUrlStreamable implements SDIStreamService.Streamable, SDIStreamService.UrlStreamable {

    // Fields.
    private final String mUrl;
    private final SDIStreamUtil.HttpGetRequestContents mRequestContents;
    private final int mRangeBytesFrom;
    private final int mContentLengthBytes;
    private final File mDestinationFile;
    private final InputStream mIn;
    private final OutputStream mOut;
    private final SDIStreamerUtil.StreamListener mListener;
    private final InternalStreamContent mContent;
    private final SDIStreamerUtil.Streamer mStreamer;

    public SDIDownloadUrlStreamable(Context context, String url, SDIStreamUtil.HttpGetRequestContents requestContents, int rangeBytesFrom, InputStream in, OutputStream out) {
        // No listener is attached on this path.
        this(context, url, requestContents, rangeBytesFrom, in, out, null);
    }

    public SDIDownloadUrlStreamable(Context context, String url, SDIStreamUtil.HttpGetRequestContents requestContents, int rangeBytesFrom, InputStream in, OutputStream out, SDIStreamerUtil.StreamListener listener) {
        // Passes -1 for the content length and the cap and null for the destination, so the
        // content reports a length of -1 and generates its own temporary file; the cap goes no
        // further because the listener is supplied directly.
        this(context, url, requestContents, rangeBytesFrom, -1, null, -1, in, out, listener);
    }

    public SDIDownloadUrlStreamable(Context context, String url, SDIStreamUtil.HttpGetRequestContents requestContents, int rangeBytesFrom, int contentLengthBytes, File destinationFile, int capDownloadSizeBytes, InputStream in, OutputStream out) {
        // The cap only takes effect through the LimitedStreamListener built here, which receives
        // the same range start; a cap of -1 makes that listener do nothing. This path cannot
        // combine a cap with a caller's own listener.
        this(context, url, requestContents, rangeBytesFrom, contentLengthBytes, destinationFile, capDownloadSizeBytes, in, out, new LimitedStreamListener(rangeBytesFrom, capDownloadSizeBytes));
    }

    private SDIDownloadUrlStreamable(Context context, String url, SDIStreamUtil.HttpGetRequestContents requestContents, int rangeBytesFrom, int contentLengthBytes, File destinationFile, int capDownloadSizeBytes, InputStream in, OutputStream out, SDIStreamerUtil.StreamListener listener) {

        // Validate.
        if (context == null || url == null || in == null || out == null) {
            // Unlike the track streamables, the URL and both streams are mandatory here; request
            // contents, destination file and listener may be null.
            throw new IllegalArgumentException();
        }

        // Populate.
        mUrl = url;
        mRequestContents = requestContents;
        mRangeBytesFrom = rangeBytesFrom;
        mContentLengthBytes = contentLengthBytes;
        mDestinationFile = destinationFile;
        mIn = in;
        mOut = out;
        mListener = listener;

        // Build the other objects.
        mContent = new InternalStreamContent(mUrl, mContentLengthBytes, mDestinationFile);
        // The content is built before the streamer because getStreamer takes it together with the
        // range start.
        mStreamer = SDIStreamerUtil.getStreamer(context, mContent, mRangeBytesFrom);
    }

    @Override
    public void execute() throws IOException {
        // IOExceptions propagate to the caller, and the streams are not closed here.
        mStreamer.stream(this);
    }

    @Override
    public void closeConnections() {

        // In.
        try {
            // Independent try blocks let the output be closed even if closing the input fails;
            // both failures are swallowed.
            if (mIn != null) {
                mIn.close();
            }
        }
        catch (IOException e) {
            // Fail silently.
        }

        // Out.
        try {
            if (mOut != null) {
                mOut.close();
            }
        }
        catch (IOException e) {
            // Fail silently.
        }
    }

    @Override
    public void halt() {
        mStreamer.halt();
    }

    @Override
    public boolean isNetworkRequired() {
        return mStreamer.isNetworkRequired();
    }

    @Override
    public SDIStreamerUtil.StreamContent getStreamContent() {
        return mContent;
    }

    @Override
    public OutputStream getOutputStream() {
        return mOut;
    }

    @Override
    public SDIStreamUtil.HttpGetRequestContents getHttpRequestContents() {
        return mRequestContents;
    }

    @Override
    public int getRangeBytesFrom() {
        return mRangeBytesFrom;
    }

    @Override
    public SDIStreamerUtil.StreamListener getStreamListener() {
        return mListener;
    }

    @Override
    public String getUrl() {
        return mUrl;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + mUrl + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SDIDownloadUrlStreamable)) {
            return false;
        }
        final SDIDownloadUrlStreamable streamable = (SDIDownloadUrlStreamable)o;
        // A different range start makes two downloads of the same URL unequal; the URLs are
        // compared with exact string equality.
        if (mRangeBytesFrom != streamable.mRangeBytesFrom) {
            return false;
        }
        else {
            return mUrl.equals(streamable.mUrl);
        }
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal instances share a hash; the int sum wraps on
        // overflow.
        return mRangeBytesFrom + mUrl.hashCode();
    }

    // Inner classes.
    private static final class LimitedStreamListener implements SDIStreamerUtil.StreamListener {

        // Fields.
        private final int mRangeBytesFrom;
        private final int mMaxBytes;

        /**
         * Reacts only to byte progress, halting the streamer once the computed size reaches
         * mMaxBytes; the begin, complete and failure callbacks do nothing.
         */
        private LimitedStreamListener(int rangeBytesFrom, int maxBytes) {

            // Populate.
            mRangeBytesFrom = rangeBytesFrom;
            mMaxBytes = maxBytes;
        }

        @Override
        public void onStreamBegin(SDIStreamerUtil.Streamer streamer, SDIStreamService.Streamable streamable, int contentLengthBytes) {
            // No need to do anything here.
        }

        @Override
        public void onStreamBytes(SDIStreamerUtil.Streamer streamer, SDIStreamService.Streamable streamable, int contentLengthBytes, int total, int delta) {

            // If there is no limit then just return.
            if (mMaxBytes == -1) {
                return;
            }

            // If we haven't yet passed the max bytes limit then do nothing.
            if (contentLengthBytes + total - mRangeBytesFrom < mMaxBytes) {
                // Keeps streaming while contentLengthBytes + total - mRangeBytesFrom stays below
                // mMaxBytes. For example, with a cap of 1000, a range start of 200 and a content
                // length of 500, a total of 600 gives 900 and streaming continues, while a total
                // of 700 gives exactly 1000 and the streamer is halted.
                return;
            }

            // Otherwise halt.
            streamer.halt();
        }

        @Override
        public void onStreamComplete(SDIStreamerUtil.Streamer streamer, SDIStreamService.Streamable streamable, int contentLengthBytes) {
            // No need to do anything here.
        }

        @Override
        public void onStreamFailure(SDIStreamerUtil.Streamer streamer, SDIStreamService.Streamable streamable, int contentLengthBytes, Exception e) {
            // No need to do anything here.
        }
    }

    public static final class InternalStreamContent implements SDIStreamerUtil.StreamContent {

        // Fields.
        private final String mUrl;
        private final int mContentLengthBytes;
        private final File mDestinationFile;

        /**
         * Stores values as given, so the -1 length from the shorter constructors is reported
         * unchanged by getContentLengthBytes.
         */
        public InternalStreamContent(String url, int contentLengthBytes, File destinationFile) {
            // Populate.
            mUrl = url;
            mContentLengthBytes = contentLengthBytes;
            mDestinationFile = destinationFile;
        }

        @Override
        public String getContentType() {
            // The content type is fixed to mp3 whatever the URL serves, matching the .mp3 name
            // given to generated files.
            return SDITrackUtil.getContentType("mp3");
        }

        @Override
        public int getContentLengthBytes() {
            return mContentLengthBytes;
        }

        @Override
        public String getNetworkUrl() {
            return mUrl;
        }

        @Override
        public File getLocalFile() {

            // If we have a file given, use that.
            if (mDestinationFile != null) {
                // A caller-supplied file always wins; the fallback below is built only when none
                // was given.
                return mDestinationFile;
            }

            // Otherwise build a generic one.
            final File directory = JSAFileUtil.buildFolderStructureNoException(Environment.getExternalStorageDirectory().getAbsolutePath(), ".temp");
            // The fallback lives in a .temp folder under the external storage root and is named
            // with randomHexString(10) plus .mp3; it is not cached, so each call builds a new
            // name, and callers must keep the first result to reuse the same file.
            final String name = JSARandomUtil.randomHexString(10) + ".mp3";
            return new File(directory, name);
        }

        @Override
        public String getETag() {
            return null;
        }
    }

}
