/*
 * Downloads one piece of content over HTTP and passes each chunk to an optional local file, an
 * optional output stream and an optional listener. stream opens the request through the nested
 * FailoverClient. FailoverClient retries connection timeouts. After a read timeout it reconnects
 * with a Range header at the current offset, and keeps the new response only if it resumes exactly
 * there. Response headers are written to the output stream before the body. The listener gets a
 * begin call, a call per chunk, then a completion or a failure. A DiskStreamerBridge ties this
 * streamer to a disk streamer: its lock is handed on after each completed file write, and
 * streaming stops once either side can no longer use the file.
 */
package uk.co.braratra.android.library.stream.streamer;

import android.content.Context;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nz.co.meldavia.android.util.JSALogUtil;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

import uk.co.braratra.android.library.stream.SDIStreamService;
import uk.co.braratra.android.library.stream.streamer.util.SDIStreamerUtil;
import uk.co.braratra.android.library.stream.util.SDIStreamUtil;
import uk.co.braratra.android.library.util.SDIServerUtil;

/**
 * Streams streamable content from the network.  Handles writing
 * to disk, output stream and providing stream listener callbacks.
 *
 */
public class SDINetworkStreamer implements SDIStreamerUtil.Streamer {

    /** connection timeout to fail connecting on */
    private static final int CONNECTION_TIMEOUT = 15000;

    /** read timeout to fail and retry reading on */
    private static final int READ_TIMEOUT = 20000;

    /** read timeout retries */
    private static final int TIMEOUT_RETRY_COUNT = 1;

    /** context for network usage */
    private final Context mContext;

    /** parent streamer */
    private final SDIStreamerUtil.Streamer mParentStreamer;

    /** bridge hosting this network streamer, we do callbacks on it */
    private final SDINetworkStreamer.DiskStreamerBridge mBridge;

    /** is streaming halted? */
    private boolean mIsHalted;

    /** optional host header value */
    private final String mHostHeader;

    /** buffer size to use */
    private static final int BUFFER_SIZE = 8192;

    /** log debug messages? */
    private static final boolean DEBUG = false;

    /** log debug messages about streaming? */
    private static final boolean DEBUG_STREAM = false;

    /** log debug messages about disk writing? */
    private static final boolean DEBUG_DISK = false;

    /**
     * Delegates with a null host header, so getRequestHeaders adds no Host header to any request.
     */
    public SDINetworkStreamer(final Context context,
                              final SDIStreamerUtil.Streamer parentStreamer,
                              final SDINetworkStreamer.DiskStreamerBridge bridge) {
        this(context, parentStreamer, bridge, null);
    }

    public SDINetworkStreamer(final Context context,
                              final SDIStreamerUtil.Streamer parentStreamer,
                              final SDINetworkStreamer.DiskStreamerBridge bridge,
                              final String hostHeader) {
        super();
        if (parentStreamer == null) {
            throw new IllegalArgumentException("parent streamer invalid");
        }
        if (bridge == null) {
            throw new IllegalArgumentException("bridge invalid");
        }
        // A bridge that reports a disk streamer must supply a lock, because writeBytesToDisk
        // passes it on after every completed write; context and host header are not checked.
        if (bridge.hasDiskStreamer() && bridge.getNetworkStreamerLock() == null) {
            throw new IllegalArgumentException("lock invalid");
        }
        mContext = context;
        mParentStreamer = parentStreamer;
        mBridge = bridge;
        mHostHeader = hostHeader;
    }

    @Override
    public void halt() {
        // Only sets a flag. stream checks it before connecting and before each read, so a read
        // already blocked on the network finishes or times out before the halt takes effect.
        mIsHalted = true;
    }

    @Override
    public boolean isNetworkPotential() {
        return true;
    }

    @Override
    public boolean isNetworkRequired() {
        return true;
    }

    @Override
    public SDIStreamerUtil.Streamer getParentStreamer() {
        return mParentStreamer;
    }

    @Override
    public void stream(final SDIStreamService.Streamable streamable) throws IOException {

        // init
        final SDIStreamerUtil.StreamContent content = streamable.getStreamContent();
        final OutputStream outputStream = streamable.getOutputStream();
        final SDIStreamUtil.HttpGetRequestContents contents = streamable.getHttpRequestContents();
        int rangeBytesFrom = streamable.getRangeBytesFrom();
        final SDIStreamerUtil.StreamListener streamListener = streamable.getStreamListener();
        final SDIStreamerUtil.Streamer rootStreamer = SDIStreamerUtil.getRootStreamer(SDINetworkStreamer.this);

        // set once the listener has been told the outcome, otherwise a failure is reported on exit
        boolean listenerNotified = false;
        // Declared outside the try so the finally block can close whatever connection was opened,
        // even when setup fails part way.
        FailoverClient client = null;
        try {

            // check
            if (content == null) {
                // Thrown inside the try, so it still reaches onStreamFailure through the
                // RuntimeException handler before it propagates.
                throw new IllegalArgumentException("content invalid");
            }
            if (mIsHalted) {
                // Returning here leaves listenerNotified false, so the finally block reports a
                // failure with a null exception.
                return;
            }

            // connect
            final BasicHttpParams params = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
            HttpConnectionParams.setSoTimeout(params, READ_TIMEOUT);
            // The connect timeout is 15 s and the read timeout is 20 s, both in milliseconds; a
            // read timeout surfaces as SocketTimeoutException, which FailoverClient handles.
            final HttpClient httpClient = SDIServerUtil.getHttpClient(params);
            client = new FailoverClient(mContext, httpClient, content, contents, mHostHeader);
            // A retry count of 2 allows up to three connection attempts: two whose
            // SocketTimeoutException is logged and swallowed, then a last one whose exception
            // propagates.
            client.initialiseConnection(rangeBytesFrom, 2);
            final int responseCode = client.getResponseCode();

            // handle license error and other general server errors
            if (responseCode == 403) {
                // HttpResponseException is an IOException, so this goes through the IOException
                // handler to the listener and then to the caller.
                throw new HttpResponseException(responseCode, "no download licence available");
            }
            final boolean responseOk = responseCode == HttpStatus.SC_OK;
            final boolean responsePartial = responseCode == HttpStatus.SC_PARTIAL_CONTENT;
            if (!responseOk && !responsePartial) {
                throw new HttpResponseException(responseCode, "invalid response");
            }

            // read range response
            final Header responseContentRange = client.getHeader("Content-Range");
            final SDIStreamUtil.ContentRangeResponse range
                    = responseContentRange != null
                            ? SDIStreamUtil.ContentRangeResponse.parse(responseContentRange.getValue())
                            : null;
            // A 206 needs Content-Range to say where its body starts; a 200 may omit the header.
            if (responsePartial && range == null) {
                throw new IllegalStateException("range invalid");
            }

            // extract data
            final String contentType
                    = client.getContentTypeHeader() == null
                            ? content.getContentType()
                            : client.getContentTypeHeader().getValue();
            // HttpEntity reports -1 when the length is unknown, so on a 200 without a length
            // byteCount is -1 and the early-end check in the loop is skipped.
            final int totalBytes = (int) client.getContentLength();
            final String eTag
                    = client.getHeader("ETag") == null
                            ? content.getETag()
                            : client.getHeader("ETag").getValue();
            // When Content-Range is present, byteCount comes from the parsed range instead of the
            // entity length. It is passed to onStreamBegin and to each onStreamBytes, and is
            // compared with the absolute offset at end of stream.
            final int byteCount = range != null ? range.mLengthBytes : totalBytes;

            // listener
            if (streamListener != null) {
                streamListener.onStreamBegin(rootStreamer, streamable, byteCount);
            }

            // write output stream headers
            // note that content type and etag may be null, ignore
            if (outputStream != null) {
                if (responseOk) {
                    SDIStreamerUtil.writeOutputStreamHeadersOk(outputStream,
                            contentType,
                            totalBytes,
                            eTag);
                } else if (responsePartial) {
                    SDIStreamerUtil.writeOutputStreamHeadersPartialContent(outputStream,
                            contentType,
                            range,
                            eTag);
                }
            }

            // read data
            if (range != null) {
                // The offset restarts where the server says the body begins, not at the requested
                // offset. For example, if 5000 was requested but the server answers 200 with no
                // Content-Range, the body is the whole resource and writing starts at 0.
                rangeBytesFrom = range.mFromBytes;
            } else {
                rangeBytesFrom = 0;
            }
            final byte[] bytes = new byte[BUFFER_SIZE];
            // File writing starts enabled only when the content has a local file, and stays off
            // after the first IOException.
            boolean diskStreamerOperational = content.getLocalFile() != null;
            while (true) {

                // halted, the failure is reported on exit
                if (mIsHalted) {
                    return;
                }

                // read
                final int bytesRead = client.read(bytes, rangeBytesFrom, TIMEOUT_RETRY_COUNT);

                // error
                if (bytesRead == -1 && byteCount >= 0 && rangeBytesFrom != byteCount) {
                    // End of stream counts as success only when the offset has reached byteCount,
                    // or when byteCount is unknown (-1); an earlier end is reported to the
                    // listener as a failure through the IOException handler below.
                    throw new FileNotFoundException("input stream incomplete");
                }

                // complete
                if (bytesRead == -1) {
                    if (streamListener != null) {
                        // The completion offset is absolute: the start offset plus every byte
                        // read, for example 0 + 3 × 8192 = 24576.
                        streamListener.onStreamComplete(rootStreamer, streamable, rangeBytesFrom);
                    }
                    listenerNotified = true;
                    return;
                }

                // disk
                if (diskStreamerOperational) {

                    // try to write bytes, stop writing on failure
                    diskStreamerOperational = writeBytesToDiskNoException(content, bytes, rangeBytesFrom, bytesRead);
                }

                // output stream
                if (outputStream != null) {

                    // try to write bytes
                    outputStream.write(bytes, 0, bytesRead);
                    // Flushed after every chunk, so each chunk is passed on before the next
                    // blocking network read.
                    outputStream.flush();
                }

                // callback
                if (streamListener != null) {
                    // The offset passed is the chunk's start, because it is advanced only after
                    // this call: a chunk of 8192 bytes at 8192 reports 8192, then the offset
                    // becomes 16384.
                    streamListener.onStreamBytes(rootStreamer, streamable, rangeBytesFrom, bytesRead, byteCount);
                }

                // next chunk
                rangeBytesFrom += bytesRead;

                // if a disk streamer is provided but it's not operating, end
                if (mBridge.hasDiskStreamer() && !mBridge.isDiskStreamerOperational()) {
                    // Ending here leaves listenerNotified false, so the finally block reports a
                    // failure with a null exception even though nothing was thrown.
                    return;
                }

                // if a disk streamer is provided but this streamer can no longer write to disk, end
                if (mBridge.hasDiskStreamer() && !diskStreamerOperational) {
                    // This only matters when a disk streamer depends on the file. Without one,
                    // streaming carries on to the output stream and listener after disk writing
                    // stops.
                    return;
                }
            }
        } catch (final IOException ex) {
            // Set before the callback so the finally block does not report this failure a second
            // time.
            listenerNotified = true;
            if (streamListener != null) {
                streamListener.onStreamFailure(rootStreamer,
                        streamable,
                        rangeBytesFrom,
                        ex);
            }
            throw ex;
        } catch (final RuntimeException ex) {
            listenerNotified = true;
            if (streamListener != null) {
                streamListener.onStreamFailure(rootStreamer,
                        streamable,
                        rangeBytesFrom,
                        ex);
            }
            throw ex;
        } finally {
            // result
            if (client != null) {
                try {
                    // Close failures are logged, not thrown, so an exception from the finally
                    // block cannot replace the one already propagating.
                    client.close();
                } catch (final Exception ex) {
                    JSALogUtil.e("error closing network streamer input stream", ex);
                }
            }

            // listener
            if (!listenerNotified) {
                // Reached after halts, disk-streamer stops and Errors, which all leave without an
                // outcome; the null exception shows that no exception was caught.
                if (streamListener != null) {
                    streamListener.onStreamFailure(rootStreamer,
                            streamable,
                            rangeBytesFrom,
                            null);
                }
            }
        }
    }

    /**
     * Builds the headers for a request that resumes at rangeBytesFrom, storing each value in a
     * list through SDIStreamUtil.addToMap. Offset 0 sends no Range header, so the whole body is
     * requested. Offset 5000 sends Range bytes=5000- for an open-ended tail.
     */
    private static Map<String, List<String>> getRequestHeaders(final SDIStreamUtil.HttpGetRequestContents contents,
                                                               final int rangeBytesFrom,
                                                               final String hostName) {

        // init
        final Map<String, List<String>> headers = new HashMap<String, List<String>>();

        // range
        if (rangeBytesFrom != 0) {
            SDIStreamUtil.addToMap(headers, "Range", "bytes=" + rangeBytesFrom + "-");
        }

        // host name
        if (hostName != null) {
            SDIStreamUtil.addToMap(headers, "Host", hostName);
        }

        // connection
        SDIStreamUtil.addToMap(headers, "Connection", "close");

        // user agent
        final String userAgentString
                = contents != null ? contents.getFirstHeader("User-Agent") : null;
        // The caller's User-Agent is copied only when the request contents carry one.
        if (userAgentString != null) {
            SDIStreamUtil.addToMap(headers, "User-Agent", userAgentString);
        }
        return headers;
    }

    /**
     * Turns an IOException into false so the caller can stop disk writing and keep streaming; an
     * IllegalArgumentException from the parameter checks is not caught.
     */
    private boolean writeBytesToDiskNoException(final SDIStreamerUtil.StreamContent content, final byte[] bytes,
                                                final int offsetBytes,
                                                final int count) {
        try {
            writeBytesToDisk(content, bytes, offsetBytes, count);
        } catch (final IOException ex) {
            return false;
        }
        return true;
    }

    /**
     * Writes a chunk into the local file only where it extends the file without leaving a hole.
     */
    private void writeBytesToDisk(final SDIStreamerUtil.StreamContent content, final byte[] bytes,
                                  final int offsetBytes,
                                  final int count) throws IOException {

        // check parameters
        if (bytes == null) {
            throw new IllegalArgumentException("bytes invalid");
        }
        if (offsetBytes < 0) {
            throw new IllegalArgumentException("invalid offset: " + offsetBytes);
        }
        if (count < 0) {
            throw new IllegalArgumentException("invalid count: " + count);
        }

        // check file
        final File file = content.getLocalFile();
        // A missing file is created only by a write at offset 0, since RandomAccessFile in rw mode
        // creates it; chunks at later offsets are skipped until then.
        if (!file.exists() && offsetBytes != 0) {
            return;
        }

        // check state
        if (offsetBytes > file.length()) {
            // An offset past the end would leave unwritten bytes, for example length 1000 and
            // offset 1200, so the chunk is dropped.
            return;
        }

        // check
        // if the disk file is larger than the write offset suggests, end
        if (offsetBytes + count <= file.length()) {
            // With length 1000, a chunk of 800 bytes at 0 is skipped, while a chunk of 8192 bytes
            // at 800 rewrites bytes 800 to 999 and extends the file to 8992.
            return;
        }

        // write
        final RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw");
        boolean writeComplete = false;
        try {
            randomAccessFile.seek(offsetBytes);
            randomAccessFile.write(bytes, 0, count);
            writeComplete = true;
        } finally {
            randomAccessFile.close();

            // callback
            if (writeComplete && mBridge.getNetworkStreamerLock() != null) {
                // The lock goes to SDIStreamUtil.notifyLock only after seek and write both
                // succeed, and only once the file is closed.
                SDIStreamUtil.notifyLock(mBridge.getNetworkStreamerLock());
            }
        }
    }

    /**
     * Holds the current HTTP response and its body stream for one download, replacing both on each
     * reconnection so stream always reads from the latest connection. The accessors throw
     * IllegalStateException until a request has completed.
     */
    private static class FailoverClient implements Closeable {

        private final Context mContext;
        private final HttpClient mClient;
        private final SDIStreamerUtil.StreamContent mContent;
        private final SDIStreamUtil.HttpGetRequestContents mContents;
        private final String mHostHeader;

        private HttpResponse mResponse;
        private InputStream mInputStream;

        private FailoverClient(final Context context,
                               final HttpClient client,
                               final SDIStreamerUtil.StreamContent content,
                               final SDIStreamUtil.HttpGetRequestContents contents,
                               final String hostHeader) {
            super();
            mContext = context;
            mClient = client;
            mContent = content;
            mContents = contents;
            mHostHeader = hostHeader;
        }

        /**
         * Only SocketTimeoutException is caught; any other IOException ends the attempts at once.
         * The single-argument form never returns false, so the loop ends on the first success.
         */
        private boolean initialiseConnection(final int rangeBytesFrom,
                                             final int timeoutRetryCount) throws ClientProtocolException, IOException {

            // check
            if (timeoutRetryCount < 0) {
                throw new IllegalArgumentException("invalid retry count: " + timeoutRetryCount);
            }

            // loop until the connection is successfully initialised
            for (int n = 0; n < timeoutRetryCount; n++) {
                try {
                    if (initialiseConnection(rangeBytesFrom)) {
                        return true;
                    }
                } catch (final SocketTimeoutException ex) {
                    JSALogUtil.v("network stream initialise connection timeout, attempts remaining: "
                            + (timeoutRetryCount - n));
                }
            }

            // only throw the timeout exception on the last attempt
            return initialiseConnection(rangeBytesFrom);
        }

        /**
         * Returns true or throws; it never returns false.
         */
        private boolean initialiseConnection(final int rangeBytesFrom) throws ClientProtocolException, IOException {

            // close input stream, if necessary
            if (mInputStream != null) {
                // The old body is closed quietly, so a failing close cannot stop the reconnection.
                closeInputStreamNoException();
            }

            // reset
            mResponse = null;
            mInputStream = null;

            // connect
            final HttpGet httpGet = SDIServerUtil.getHttpGet(mContent.getNetworkUrl(),
                    false,
                    true);
            final Map<String, List<String>> headers
                    = getRequestHeaders(mContents, rangeBytesFrom, mHostHeader);
            for (final Map.Entry<String, List<String>> entry : headers.entrySet()) {
                for (final String headerValue : entry.getValue()) {
                    httpGet.setHeader(entry.getKey(), headerValue);
                }
            }

            // user agent spoofing
            httpGet.setHeader("User-Agent", SDIServerUtil.getSpoofedUserAgent(mContext));
            // Uses the HttpClient built in stream, so the connect and read timeouts set there
            // apply to every reconnection.
            final HttpResponse response = mClient.execute(httpGet);

            // update
            mResponse = response;

            // content
            final InputStream inputStream = response.getEntity().getContent();
            mInputStream = inputStream;

            // finish
            return true;
        }

        /**
         * Tries a plain read; on SocketTimeoutException it reconnects at bytesFrom and keeps the
         * new connection only if it resumes at bytesFrom, otherwise it rethrows the original
         * timeout.
         */
        private int read(final byte[] buffer, final int bytesFrom, final int retryCount) throws IOException {

            // check
            if (retryCount < 0) {

                throw new IllegalArgumentException("invalid retry count: " + retryCount);
            }

            // loop until the connection is successfully initialised
            for (int n = 0; n < retryCount; n++) {
                try {
                    return read(buffer);
                } catch (final SocketTimeoutException ex) {
                    JSALogUtil.v("network stream read timeout, attempts remaining: "
                            + (retryCount - n));

                    // if the connection is successfully initialised, decrement attempts remaining
                    // so this connection can have a go
                    if (initialiseConnection(bytesFrom, retryCount)) {
                        final int responseCode = getResponseCode();
                        final boolean responseOk = responseCode == HttpStatus.SC_OK;
                        final boolean responsePartial = responseCode == HttpStatus.SC_PARTIAL_CONTENT;
                        if (!responseOk && !responsePartial) {
                            throw ex;
                        }

                        // parse range
                        final Header responseContentRange = getHeader("Content-Range");
                        final SDIStreamUtil.ContentRangeResponse range = responseContentRange != null
                                ? SDIStreamUtil.ContentRangeResponse.parse(responseContentRange.getValue())
                                : null;
                        if (responsePartial && range == null) {
                            throw ex;
                        }
                        // The new response must resume exactly where reading stopped. After 16384
                        // bytes, bytes=16384- must return a 206 starting at 16384. A 200 counts as
                        // offset 0, so it is accepted only when reading stopped at 0.
                        final int rangeBytesFrom = range != null
                                ? range.mFromBytes
                                : 0;
                        if (rangeBytesFrom != bytesFrom) {
                            throw ex;
                        }
                    } else {

                        // otherwise end as the connection is totally failing
                        throw ex;
                    }
                }
            }

            // only throw the timeout exception on the last attempt
            return read(buffer);
        }

        /**
         * Reads into the whole buffer and returns -1 at the end of the body, as InputStream does.
         */
        private int read(final byte[] buffer) throws IOException {
            final InputStream inputStream = mInputStream;
            if (inputStream == null) {
                throw new IllegalStateException("input stream uninitialised");
            }
            return inputStream.read(buffer);
        }

        /**
         * This and the other accessors read the response from the latest connection, not the first
         * one.
         */
        private int getResponseCode() {

            // check
            final HttpResponse response = mResponse;
            if (response == null) {
                throw new IllegalStateException("response uninitialised");
            }
            return response.getStatusLine().getStatusCode();
        }

        private Header getContentTypeHeader() {

            // check
            final HttpResponse response = mResponse;
            if (response == null) {

                throw new IllegalStateException("response uninitialised");
            }
            // The entity content type may be null; stream then falls back to the content's own
            // type.
            return response.getEntity().getContentType();
        }


        private long getContentLength() {

            // check
            final HttpResponse response = mResponse;
            if (response == null) {
                throw new IllegalStateException("response uninitialised");
            }
            return response.getEntity().getContentLength();
        }

        private Header getHeader(final String key) {

            // check
            final HttpResponse response = mResponse;
            if (response == null) {
                throw new IllegalStateException("response uninitialised");
            }
            return response.getFirstHeader(key);
        }

        @Override
        public void close() throws IOException {
            // Closes only the body stream; the HttpClient itself is not closed here.
            if (mInputStream != null) {
                mInputStream.close();
            }
        }

        /**
         * Used on reconnection, where a close failure on the abandoned stream is only logged.
         */
        private void closeInputStreamNoException() {
            final InputStream inputStream = mInputStream;
            if (inputStream == null) {
                return;
            }
            try {
                inputStream.close();
            } catch (final IOException ex) {
                JSALogUtil.e("error closing input stream", ex);
            }
        }
    }

    /**
     * Bridge for disk streamer and network streamer that need to communicate.
     */
    public interface DiskStreamerBridge {

        /**
         * Has a disk streamer?
         */
        boolean hasDiskStreamer();

        /** lock when streaming from the network */
        Object getNetworkStreamerLock();

        /**
         * Is a disk streamer operational?
         */
        boolean isDiskStreamerOperational();
    }
}
