/*
 * Wraps one preview track download for streaming. The constructor builds an InternalStreamContent
 * from the preview config and gets a Streamer for that content and the range start from
 * SDIStreamerUtil. execute passes this object to the streamer, which reads the output stream,
 * request contents, range and listener back through the getters, while halt and isNetworkRequired
 * forward to it. Unlike the catalog and stream-track variants there is no constructor without a
 * listener, and the content reports no local file. Equality rests on the range start and the
 * preview config.
 */
package uk.co.braratra.android.library.stream.streamable;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import uk.co.braratra.android.library.eo.server.job.SDIDownloadPreviewTrackJob;
import uk.co.braratra.android.library.stream.SDIStreamService;
import uk.co.braratra.android.library.stream.streamer.util.SDIStreamerUtil;
import uk.co.braratra.android.library.stream.util.SDIStreamUtil;
import uk.co.braratra.android.library.util.SDIServerUtil;
import uk.co.braratra.android.library.util.SDITrackUtil;

public class SDIDownloadPreviewTrackStreamable implements SDIStreamService.DownloadPreviewTrackStreamable {

    // Fields.
    private final SDIDownloadPreviewTrackJob.PreviewTrackConfig mConfig;
    private final SDIStreamUtil.HttpGetRequestContents mRequestContents;
    private final int mRangeBytesFrom;
    private final InputStream mIn;
    private final OutputStream mOut;
    private final SDIStreamerUtil.StreamListener mListener;
    private final InternalStreamContent mContent;
    private final SDIStreamerUtil.Streamer mStreamer;

    public SDIDownloadPreviewTrackStreamable(Context context, SDIDownloadPreviewTrackJob.PreviewTrackConfig previewTrackConfig, SDIStreamUtil.HttpGetRequestContents requestContents, int rangeBytesFrom, InputStream in, OutputStream out, SDIStreamerUtil.StreamListener listener) {

        // Validate.
        if (context == null || previewTrackConfig == null) {
            // Only the context and config are required; the listener may be null, and null streams
            // are tolerated by closeConnections.
            throw new IllegalArgumentException();
        }

        // Populate.
        mConfig = previewTrackConfig;
        mRequestContents = requestContents;
        mRangeBytesFrom = rangeBytesFrom;
        mIn = in;
        mOut = out;
        mListener = listener;

        // Build other objects.
        mContent = new InternalStreamContent(context, mConfig);
        // The content is built first because getStreamer takes it together with the range start.
        mStreamer = SDIStreamerUtil.getStreamer(context, mContent, mRangeBytesFrom);
    }

    @Override
    public void execute() throws IOException {
        // IOExceptions from the streamer propagate to the caller and nothing is closed here, so
        // closeConnections must still be called afterwards.
        mStreamer.stream(this);
    }

    @Override
    public void closeConnections() {

        // In.
        try {
            // Separate try blocks mean that a failure closing the input does not skip closing the
            // output; both failures are ignored.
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
        return mConfig.getPreviewTrackSdiId();
    }

    protected SDIStreamerUtil.Streamer getStreamer() {
        return mStreamer;
    }

    protected SDIDownloadPreviewTrackJob.PreviewTrackConfig getPreviewTrackConfig() {
        return mConfig;
    }

    protected SDIStreamUtil.HttpGetRequestContents getRequestContents() {
        return mRequestContents;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + mConfig.getPreviewTrackSdiId() + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SDIDownloadPreviewTrackStreamable)) {
            return false;
        }
        final SDIDownloadPreviewTrackStreamable streamable = (SDIDownloadPreviewTrackStreamable)o;
        // A differing range start makes two otherwise identical preview downloads unequal.
        if (mRangeBytesFrom != streamable.mRangeBytesFrom) {
            return false;
        }
        else {
            return mConfig.equals(streamable.mConfig);
        }
    }

    @Override
    public int hashCode() {
        // Built from the same fields as equals, keeping the hashes of equal objects identical;
        // overflow of the int sum simply wraps.
        return mRangeBytesFrom + mConfig.hashCode();
    }

    // Inner classes.
    public static final class InternalStreamContent implements SDIStreamerUtil.StreamContent {

        // Fields.
        private final SDIDownloadPreviewTrackJob.PreviewTrackConfig mConfig;

        /**
         * Metadata read from the preview config on each call; only the config is kept, and the
         * context argument is not stored.
         */
        public InternalStreamContent(Context context, SDIDownloadPreviewTrackJob.PreviewTrackConfig config) {
            // Populate.
            mConfig = config;
        }

        @Override
        public String getContentType() {
            // The preview format object is unwrapped through getFileFormat before SDITrackUtil
            // maps it to a content type, whereas the catalog variant passes its format directly.
            return SDITrackUtil.getContentType(mConfig.getPreviewFileFormat().getFileFormat());
        }

        @Override
        public int getContentLengthBytes() {
            return mConfig.getPreviewContentLengthBytes();
        }

        @Override
        public String getNetworkUrl() {
            // On each call the client is taken from SDIServerUtil and passed, together with the
            // config, to getPreviewUrl.
            return SDIDownloadPreviewTrackJob.getPreviewUrl(SDIServerUtil.getHttpClient(), mConfig);
        }

        @Override
        public String getETag() {
            return null;
        }

        @Override
        public File getLocalFile() {
            // Previews report no local file, in contrast to the catalog and stream-track content,
            // which return the config's destination.
            return null;
        }
    }
}
