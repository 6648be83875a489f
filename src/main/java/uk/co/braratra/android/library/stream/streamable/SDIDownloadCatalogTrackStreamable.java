/*
 * Wraps one catalog track download as a streamable job. The constructor turns the config into an
 * InternalStreamContent and asks SDIStreamerUtil.getStreamer for a Streamer built from the
 * context, that content and the range start. execute hands this object to that streamer, which
 * reads the output stream, request contents, range start and listener back through the getters
 * below. halt and isNetworkRequired forward to the same streamer, and closeConnections closes both
 * streams once the caller is done. Two instances are equal when they share a range start and an
 * equal config.
 */
package uk.co.braratra.android.library.stream.streamable;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import uk.co.braratra.android.library.eo.server.job.SDIDownloadCatalogTrackJob;
import uk.co.braratra.android.library.stream.SDIStreamService;
import uk.co.braratra.android.library.stream.streamer.util.SDIStreamerUtil;
import uk.co.braratra.android.library.stream.util.SDIStreamUtil;
import uk.co.braratra.android.library.util.SDIServerUtil;
import uk.co.braratra.android.library.util.SDITrackUtil;

public class SDIDownloadCatalogTrackStreamable implements SDIStreamService.DownloadCatalogTrackStreamable {

    // Fields.
    private final SDIDownloadCatalogTrackJob.CatalogTrackConfig mConfig;
    private final SDIStreamUtil.HttpGetRequestContents mRequestContents;
    private final int mRangeBytesFrom;
    private final InputStream mIn;
    private final OutputStream mOut;
    private final SDIStreamerUtil.StreamListener mListener;
    private final InternalStreamContent mContent;
    private final SDIStreamerUtil.Streamer mStreamer;

    /**
     * Convenience form with no listener; the seven-argument constructor receives null for it, so
     * getStreamListener then returns null.
     */
    public SDIDownloadCatalogTrackStreamable(Context context, SDIDownloadCatalogTrackJob.CatalogTrackConfig catalogTrackConfig, SDIStreamUtil.HttpGetRequestContents requestContents, int rangeBytesFrom, InputStream in, OutputStream out) {
        this(context, catalogTrackConfig, requestContents, rangeBytesFrom, in, out, null);
    }

    public SDIDownloadCatalogTrackStreamable(Context context, SDIDownloadCatalogTrackJob.CatalogTrackConfig catalogTrackConfig, SDIStreamUtil.HttpGetRequestContents requestContents, int rangeBytesFrom, InputStream in, OutputStream out, SDIStreamerUtil.StreamListener listener) {

        // Validate.
        if (context == null || catalogTrackConfig == null) {
            // Only the context and config are checked; request contents, both streams and the
            // listener may be null, which is why closeConnections tests each stream before closing
            // it.
            throw new IllegalArgumentException();
        }

        // Populate.
        mConfig = catalogTrackConfig;
        mRequestContents = requestContents;
        mRangeBytesFrom = rangeBytesFrom;
        mIn = in;
        mOut = out;
        mListener = listener;

        // Build other objects.
        mContent = new InternalStreamContent(context, mConfig);
        // The streamer is chosen from the content just built and the range start, so mContent has
        // to be assigned before this call.
        mStreamer = SDIStreamerUtil.getStreamer(context, mContent, mRangeBytesFrom);
    }

    @Override
    public void execute() throws IOException {
        // Any IOException from the streamer reaches the caller, and the streams are not closed
        // here, so callers still need closeConnections afterwards.
        mStreamer.stream(this);
    }

    @Override
    public void closeConnections() {

        // In.
        try {
            // Each stream is closed in its own try block, so a failure closing the input still
            // lets the output be closed; both failures are swallowed.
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
    public long getTrackSdiId() {
        return mConfig.getCatalogTrackSdiId();
    }

    protected SDIStreamerUtil.Streamer getStreamer() {
        return mStreamer;
    }

    protected SDIDownloadCatalogTrackJob.CatalogTrackConfig getCatalogTrackConfig() {
        return mConfig;
    }

    protected SDIStreamUtil.HttpGetRequestContents getRequestContents() {
        return mRequestContents;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + mConfig.getCatalogTrackSdiId() + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SDIDownloadCatalogTrackStreamable)) {
            return false;
        }
        final SDIDownloadCatalogTrackStreamable streamable = (SDIDownloadCatalogTrackStreamable)o;
        // Two downloads of the same config from different byte offsets are not equal.
        if (mRangeBytesFrom != streamable.mRangeBytesFrom) {
            return false;
        }
        else {
            return mConfig.equals(streamable.mConfig);
        }
    }

    @Override
    public int hashCode() {
        // Sums the same two values that equals compares, so equal instances hash alike; the int
        // sum may wrap on overflow, which does not matter for hashing.
        return mRangeBytesFrom + mConfig.hashCode();
    }

    // Inner classes.
    public static final class InternalStreamContent implements SDIStreamerUtil.StreamContent {

        // Fields.
        private final SDIDownloadCatalogTrackJob.CatalogTrackConfig mConfig;

        /**
         * Content metadata for the streamer, read from the catalog config on each call rather than
         * cached: a type derived from the catalog file format, the declared length, the catalog
         * URL and the destination file, with no ETag.
         */
        public InternalStreamContent(Context context, SDIDownloadCatalogTrackJob.CatalogTrackConfig config) {
            // Populate.
            mConfig = config;
        }

        @Override
        public String getContentType() {
            return SDITrackUtil.getContentType(mConfig.getCatalogFileFormat());
        }

        @Override
        public int getContentLengthBytes() {
            return mConfig.getCatalogContentLengthBytes();
        }

        @Override
        public String getNetworkUrl() {
            // The URL is rebuilt on each call from the client returned by
            // SDIServerUtil.getHttpClient and the config.
            return SDIDownloadCatalogTrackJob.getCatalogUrl(SDIServerUtil.getHttpClient(), mConfig);
        }

        @Override
        public File getLocalFile() {
            // The config's destination location is reported as the local file, whereas the preview
            // variant returns null here.
            return mConfig.getDestinationLocation();
        }

        @Override
        public String getETag() {
            return null;
        }
    }
}
