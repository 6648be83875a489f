/*
 * Wraps one stream-track download. From the stream config the constructor builds an
 * InternalStreamContent and gets a matching Streamer from SDIStreamerUtil for that content and the
 * range start. execute gives this object to the streamer, which reads the output stream, request
 * contents, range and optional listener back through the getters; halt and isNetworkRequired
 * forward to the same streamer. closeConnections closes both streams after use. Besides the SDI
 * id, this variant also exposes the plain track id and shows both in toString, while equality uses
 * only the range start and the config.
 */
package uk.co.braratra.android.library.stream.streamable;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import uk.co.braratra.android.library.eo.server.job.SDIDownloadStreamTrackJob;
import uk.co.braratra.android.library.stream.SDIStreamService;
import uk.co.braratra.android.library.stream.streamer.util.SDIStreamerUtil;
import uk.co.braratra.android.library.stream.util.SDIStreamUtil;
import uk.co.braratra.android.library.util.SDIServerUtil;
import uk.co.braratra.android.library.util.SDITrackUtil;

public class SDIDownloadStreamTrackStreamable implements SDIStreamService.DownloadStreamTrackStreamable {

    // Fields.
    private final SDIDownloadStreamTrackJob.StreamTrackConfig mConfig;
    private final SDIStreamUtil.HttpGetRequestContents mRequestContents;
    private final int mRangeBytesFrom;
    private final InputStream mIn;
    private final OutputStream mOut;
    private final SDIStreamerUtil.StreamListener mListener;
    private final InternalStreamContent mContent;
    private final SDIStreamerUtil.Streamer mStreamer;

    public SDIDownloadStreamTrackStreamable(Context context, SDIDownloadStreamTrackJob.StreamTrackConfig streamTrackConfig, SDIStreamUtil.HttpGetRequestContents requestContents, int rangeBytesFrom, InputStream in, OutputStream out) {
        // Delegates with a null listener, so getStreamListener returns null for instances built
        // this way.
        this(context, streamTrackConfig, requestContents, rangeBytesFrom, in, out, null);
    }

    public SDIDownloadStreamTrackStreamable(Context context, SDIDownloadStreamTrackJob.StreamTrackConfig streamTrackConfig, SDIStreamUtil.HttpGetRequestContents requestContents, int rangeBytesFrom, InputStream in, OutputStream out, SDIStreamerUtil.StreamListener listener) {

        // Validate.
        if (context == null || streamTrackConfig == null) {
            // Context and config are the only checked arguments; the streams, request contents and
            // listener may all be null.
            throw new IllegalArgumentException();
        }

        // Populate.
        mConfig = streamTrackConfig;
        mRequestContents = requestContents;
        mRangeBytesFrom = rangeBytesFrom;
        mIn = in;
        mOut = out;
        mListener = listener;

        // Build other objects.
        mContent = new InternalStreamContent(context, mConfig);
        // mContent is created first because getStreamer takes it together with the range start.
        mStreamer = SDIStreamerUtil.getStreamer(context, mContent, mRangeBytesFrom);
    }

    @Override
    public void execute() throws IOException {
        // Exceptions from streaming propagate unchanged and the streams stay open, so
        // closeConnections must still be called.
        mStreamer.stream(this);
    }

    @Override
    public void closeConnections() {

        // In.
        try {
            // Closing input and output in separate try blocks lets the output close even when
            // closing the input throws; both errors are ignored.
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

    public long getTrackId() {
        // Returns the config's plain track id, which is separate from the SDI id that
        // getTrackSdiId returns for the interface.
        return mConfig.getStreamTrackId();
    }

    @Override
    public long getTrackSdiId() {
        return mConfig.getStreamTrackSdiId();
    }

    protected SDIStreamerUtil.Streamer getStreamer() {
        return mStreamer;
    }

    protected SDIDownloadStreamTrackJob.StreamTrackConfig getStreamTrackConfig() {
        return mConfig;
    }

    protected SDIStreamUtil.HttpGetRequestContents getRequestContents() {
        return mRequestContents;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + mConfig.getStreamTrackId() + ", " + mConfig.getStreamTrackSdiId() +"]";
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SDIDownloadStreamTrackStreamable)) {
            return false;
        }
        final SDIDownloadStreamTrackStreamable streamable = (SDIDownloadStreamTrackStreamable)o;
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
        // Uses the same fields as equals, so equal instances hash equally; overflow of the int sum
        // wraps without harm.
        return mRangeBytesFrom + mConfig.hashCode();
    }

    // Inner classes.
    public static final class InternalStreamContent implements SDIStreamerUtil.StreamContent {

        // Fields.
        private final SDIDownloadStreamTrackJob.StreamTrackConfig mConfig;

        /**
         * Metadata for the streamer, read from the stream config on each call: a content type from
         * its file format, the declared length, the stream URL and the destination location, with
         * no ETag.
         */
        public InternalStreamContent(Context context, SDIDownloadStreamTrackJob.StreamTrackConfig config) {
            // Populate.
            mConfig = config;
        }

        @Override
        public String getContentType() {
            return SDITrackUtil.getContentType(mConfig.getStreamFileFormat());
        }

        @Override
        public int getContentLengthBytes() {
            return mConfig.getStreamContentLengthBytes();
        }

        @Override
        public String getNetworkUrl() {
            // Each call fetches the client from SDIServerUtil and rebuilds the URL from that
            // client and the config.
            return SDIDownloadStreamTrackJob.getStreamUrl(SDIServerUtil.getHttpClient(), mConfig);
        }

        @Override
        public File getLocalFile() {
            return mConfig.getDestinationLocation();
        }

        @Override
        public String getETag() {
            return null;
        }
    }
}
