/*
 * Wraps a non-empty local file, its open streams and an optional listener as a streaming job that
 * runs on the disk streamer from SDIStreamerUtil. execute passes this object to that streamer,
 * which reads the output stream, start offset, listener and content description back through the
 * getters. halt stops a run through the same streamer, and closeConnections closes both streams
 * afterwards. The content type is either given to the constructor or derived from the file.
 * Equality uses only the file and the start offset.
 */
package uk.co.braratra.android.library.stream.streamable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import uk.co.braratra.android.library.stream.SDIStreamService;
import uk.co.braratra.android.library.stream.streamer.util.SDIStreamerUtil;
import uk.co.braratra.android.library.stream.util.SDIStreamUtil;
import uk.co.braratra.android.library.util.SDITrackUtil;

public class SDILocalFileStreamable implements SDIStreamService.LocalFileStreamable {

    private final File mFile;
    private final int mRangeBytesFrom;
    private final InputStream mIn;
    private final OutputStream mOut;
    private final SDIStreamerUtil.Streamer mStreamer;
    private final SDIStreamerUtil.StreamListener mListener;
    private InternalStreamContent mContent;
    public SDILocalFileStreamable(final File file, final int rangeBytesFrom, final InputStream in, final OutputStream out) {
        this(file, null, rangeBytesFrom, in, out);
    }
    public SDILocalFileStreamable(final File file, final String contentType, final int rangeBytesFrom, final InputStream in, final OutputStream out) {
        this(file, contentType, rangeBytesFrom, in, out, null);
    }
    /**
     * Rejects a null file or output stream, and a file that is missing or has zero length; the
     * input stream, content type and listener may be null.
     */
    public SDILocalFileStreamable(final File file, final String contentType, final int rangeBytesFrom, final InputStream in, final OutputStream out, final SDIStreamerUtil.StreamListener listener) {
        if (file == null || out == null) {
            throw new IllegalArgumentException();
        } else if (!file.exists() || file.length() == 0) {
            throw new IllegalArgumentException("file invalid");
        }
        mFile = file;
        mRangeBytesFrom = rangeBytesFrom;
        mIn = in;
        mOut = out;
        mListener = listener;
        mContent = new InternalStreamContent(file, contentType);
        // The streamer is fetched once here and kept, so halt acts on the same streamer that
        // execute used.
        mStreamer = SDIStreamerUtil.getDiskStreamer();
    }
    @Override public void execute() throws IOException {
        mStreamer.stream(this);
    }
    /**
     * Each stream is closed in its own try block, so an IOException from the input stream still
     * lets the output stream close; errors are dropped.
     */
    @Override public void closeConnections() {
        try {
            if (mIn != null) mIn.close();
        } catch (IOException e) {}
        try {
            if (mOut != null) mOut.close();
        } catch (IOException e) {}
    }
    /**
     * Data comes from local disk, so no network is needed and no HTTP request contents exist.
     */
    @Override public boolean isNetworkRequired() {
        return false;
    }
    @Override public SDIStreamUtil.HttpGetRequestContents getHttpRequestContents() {
        return null;
    }
    @Override public void halt() {
        mStreamer.halt();
    }
    @Override public SDIStreamerUtil.StreamContent getStreamContent() {
        return mContent;
    }
    @Override public OutputStream getOutputStream() {
        return mOut;
    }
    @Override public int getRangeBytesFrom() {
        return mRangeBytesFrom;
    }
    @Override public SDIStreamerUtil.StreamListener getStreamListener() {
        return mListener;
    }
    @Override public File getLocalFile() {
        return mFile;
    }
    @Override public String toString() {
        return getClass().getSimpleName() + "[" + mFile + "]";
    }
    /**
     * Streams, listener and content type are ignored, so two jobs on the same file and offset are
     * equal even with different streams.
     */
    @Override public boolean equals(Object o) {
        if (!(o instanceof SDILocalFileStreamable)) return false;
        final SDILocalFileStreamable other = (SDILocalFileStreamable)o;
        if (mRangeBytesFrom != other.mRangeBytesFrom) return false;
        return mFile.equals(other.mFile);
    }
    @Override public int hashCode() {
        // Agrees with equals, since equal file and offset always give the same sum.
        return mRangeBytesFrom + mFile.hashCode();
    }
    public static final class InternalStreamContent implements SDIStreamerUtil.StreamContent {
        private final File mFile;
        private final String mMimeType;
        public InternalStreamContent(final File file, final String mimeType) {
            mFile = file;
            mMimeType = mimeType;
        }
        @Override public String getContentType() {
            // An explicit type takes precedence; otherwise the type is looked up from the file on
            // every call.
            if (mMimeType != null) return mMimeType;
            return SDITrackUtil.getMimeType(mFile);
        }
        @Override public int getContentLengthBytes() {
            // The length is read at call time, so it reflects the file then, not at construction.
            return (int)mFile.length();
        }
        @Override public File getLocalFile() {
            return mFile;
        }
        @Override public String getETag() {
            // A local file has no ETag or network URL, so both getters return null.
            return null;
        }
        @Override public String getNetworkUrl() {
            return null;
        }
    }
}
