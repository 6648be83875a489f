/*
 * Streams a byte range of an HTTP or HTTPS resource through HttpURLConnection. open() connects,
 * asking for the spec's range with a Range header, follows redirects, rejects non-2xx codes and
 * unlisted content types, and works out how many bytes to skip and read. When the server ignores
 * the range and answers 200, read() first discards the bytes before the requested position, then
 * reads no more than the expected count and fails if the body ends early. close() may signal
 * OkHttp on API 19 and 20, then closes the stream and disconnects. One skip buffer is shared
 * between all instances through an atomic reference.
 */
package uk.co.braratra.playback.playback;

import android.os.Build;
import android.util.Log;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import uk.co.braratra.utils.SUTextUtil;

public class SDHttpDataStream implements SDDataStream {

    private static final String TAG = "SDHttpDataStream";
    private static final Pattern CONTENT_RANGE_HEADER = Pattern.compile("^bytes (\\d+)-(\\d+)/(\\d+)$");
    /**
     * Holds at most one spare 4096-byte skip buffer for all instances; a user takes it with
     * getAndSet(null), so two threads never hold the same buffer, and a thread that finds it empty
     * allocates its own.
     */
    private static final AtomicReference<byte[]> sSkipBufferReference = new AtomicReference<>();
    
    /**
     * Defaults: 8000 ms connect and read timeouts, at most 20 redirects, gzip and cross-protocol
     * redirects off, no User-Agent header and no content-type filter.
     */
    public static class Builder {
        
        private final String mUrl;
        
        private Set<String> mPermittedContentTypes;
        private String mUserAgent;
        private long mConnectTimeoutMillis;
        private long mReadTimeoutMillis;
        private boolean mAllowCrossProtocolRedirect;
        private boolean mAllowGzip;
        private int mMaxRedirects;
        
        public Builder(final String url) {
            mReadTimeoutMillis = 8000L;
            mConnectTimeoutMillis = 8000L;
            mMaxRedirects = 20;
            mUrl = url;
        }
        
        /**
         * Set the User Agent supplied to an HTTP request
         *
         * @param userAgent user agent header.
         */
        public Builder setUserAgent(final String userAgent) {
            mUserAgent = userAgent;
            return this;
        }
        
        /**
         * Set connection timeout in milliseconds
         *
         * @param connectTimeoutMillis connection timeout in milliseconds
         */
        public Builder setConnectTimeout(final long connectTimeoutMillis) {
            mConnectTimeoutMillis = connectTimeoutMillis;
            return this;
        }

        /**
         * Set read timeout in milliseconds
         *
         * @param readTimeoutMillis read timeout in milliseconds
         */
        public Builder setReadTimeout(final long readTimeoutMillis) {
            mReadTimeoutMillis = readTimeoutMillis;
            return this;
        }
        
        /**
         * Set permitted content types to permit. Those not in set will throw an {@link SDHttpDataStream.InvalidContentTypeException}.
         *
         * @param permittedContentTypes content type list, null if ignore.
         */
        public Builder setPermittedContentTypes(final Set<String> permittedContentTypes) {
            mPermittedContentTypes = permittedContentTypes;
            return this;
        }
        
        /**
         * Set allow cross protocol redirections (http <--> https)
         *
         * @param allowCrossProtocolRedirect boolean to allow cross protocol redirection
         * @return
         */
        public Builder setAllowCrossProtocolRedirect(final boolean allowCrossProtocolRedirect) {
            mAllowCrossProtocolRedirect = allowCrossProtocolRedirect;
            return this;
        }
        
        /**
         * Set allow compression on content. If enabled, input stream outputs decompressed stream. Setting
         * to false will bypass any decompression and pull out raw input stream.
         *
         * @param allowGzip boolean to allow gzip compression on content (defaults to false)
         * @return
         */
        public Builder setAllowGzip(final boolean allowGzip) {
            mAllowGzip = allowGzip;
            return this;
        }
        
        /**
         * Used only when cross-protocol redirects are allowed; the redirect loop then makes at
         * most this many plus one connections.
         */
        public Builder setMaxRedirects(final int maxRedirects) {
            mMaxRedirects = maxRedirects;
            return this;
        }
        
        public SDHttpDataStream build() {
            return new SDHttpDataStream(this);
        }
    }

    /**
     * Every failure from open, read and close is reported as this type or a subclass, carrying the
     * spec that was being served.
     */
    public static class HttpDataStreamException extends IOException {

        private static final long serialVersionUID = 4243455283009248979L;
        private final SDDataSpec mDataSpec;

        private HttpDataStreamException(final SDDataSpec dataSpec, final String msg) {
            super(msg);
            mDataSpec = dataSpec;
        }

        private HttpDataStreamException(final SDDataSpec dataSpec, final IOException exception) {
            super(exception);
            mDataSpec = dataSpec;
        }

        private HttpDataStreamException(final SDDataSpec dataSpec, final String msg, final IOException exception) {
            super(msg, exception);
            mDataSpec = dataSpec;
        }

        public SDDataSpec getDataSpec() {
            return mDataSpec;
        }
    }

    /**
     * Raised when the final response is outside 200 to 299, e.g. a 416 for a range past the end;
     * the code can be read back from the exception.
     */
    public static final class InvalidResponseCodeException extends HttpDataStreamException {
        private static final long serialVersionUID = -8549872699918808356L;
        private final int mResponseCode;

        private InvalidResponseCodeException(final SDDataSpec dataSpec, final int responseCode) {
            super(dataSpec, "Response code: " + responseCode);
            mResponseCode = responseCode;
        }

        public int getResponseCode() {
            return mResponseCode;
        }
    }

    /**
     * Raised when a content-type filter is set and the response's Content-Type is not in it; the
     * rejected value, possibly null, is kept.
     */
    public static final class InvalidContentTypeException extends HttpDataStreamException {

        private static final long serialVersionUID = -6413879540057080203L;
        private final String mContentType;

        private InvalidContentTypeException(final SDDataSpec dataSpec, final String contentType) {
            super(dataSpec, "Invalid content type: " + contentType);
            mContentType = contentType;
        }

        public String getContentType() {
            return mContentType;
        }
    }

    private final String mUrl;
    private final String mUserAgent;
    private final long mConnectTimeoutMillis;
    private final long mReadTimeoutMillis;
    private final boolean mAllowCrossProtocolRedirect;
    private final boolean mAllowGzip;
    private final Set<String> mPermittedContentTypes;
    private final int mMaxRedirects;

    /**
     * Per-open state, replaced by each call to open and cleared by close.
     */
    private SDDataSpec mDataSpec;
    private HttpURLConnection mConnection;
    private InputStream mInputStream;
    /**
     * Starts as the configured URL on each open and moves to each redirect target, so it ends up
     * as the URL that actually answered.
     */
    private URL mCurrentUrl;
    
    /**
     * Counts bytes handed back to callers and bytes discarded while skipping, both reset by open.
     */
    private long mBytesRead;
    private long mBytesSkipped;

    /**
     * -1 when the amount to read is unknown; otherwise the cap that readInternal enforces.
     */
    private long mBytesToRead;
    private long mBytesToSkip;

    protected SDHttpDataStream(final Builder builder) {
        mUrl = builder.mUrl;
        mUserAgent = builder.mUserAgent;
        mConnectTimeoutMillis = builder.mConnectTimeoutMillis;
        mReadTimeoutMillis = builder.mReadTimeoutMillis;
        // The set is copied so later changes to the caller's set do not change which types this
        // stream accepts.
        mPermittedContentTypes = builder.mPermittedContentTypes != null
                ? new HashSet<>(builder.mPermittedContentTypes)
                : null;
        mAllowCrossProtocolRedirect = builder.mAllowCrossProtocolRedirect;
        mAllowGzip = builder.mAllowGzip;
        mMaxRedirects = builder.mMaxRedirects;
    }

    @Override
    public long open(SDDataSpec dataSpec) throws HttpDataStreamException {
        // Counters are reset so the stream can be opened again after close.
        mDataSpec = dataSpec;
        mBytesRead = 0;
        mBytesSkipped = 0;

        try {
            // A malformed URL string fails here as an IOException and is wrapped like a connection
            // failure.
            mCurrentUrl = new URL(mUrl);
            mConnection = makeConnection(dataSpec);
        } catch (IOException e) {
            throw new HttpDataStreamException(dataSpec, "Unable to connect to " + mUrl, e);
        }

        final int responseCode;
        try {
            // If makeConnection already read the status while handling redirects, this returns the
            // status it read.
            responseCode = mConnection.getResponseCode();
        } catch (IOException e) {
            closeConnectionQuietly();
            throw new HttpDataStreamException(dataSpec, "Unable to connect to " + mUrl, e);
        }

        // validate response code
        if (responseCode < 200 || responseCode > 299) {
            closeConnectionQuietly();
            throw new InvalidResponseCodeException(dataSpec, responseCode);
        }

        // check content type is permitted
        final String contentType = mConnection.getContentType();
        // A missing Content-Type is passed as null and is rejected unless the filter itself holds
        // null.
        if (mPermittedContentTypes != null && !mPermittedContentTypes.contains(contentType)) {
            closeConnectionQuietly();
            throw new InvalidContentTypeException(dataSpec, contentType);
        }

        // if we requested a range starting from a non-zero position and received a 200 rather than a
        // 206, then the server does not support partial requests. we'll need to manually skip to the
        // requested position.
        mBytesToSkip = (responseCode == 200 && dataSpec.getPosition() != 0)
                ? dataSpec.getPosition()
                : 0L;

        // Example without gzip: no requested length, Content-Length 5000 and a 200 answer to a
        // request at position 1000 give 5000 - 1000 = 4000 bytes to read; a requested length
        // always wins, and an unknown header gives -1.
        final long dataContentLength = dataSpec.getLength();
        if (!mAllowGzip) {
            long contentLength = getContentLength(mConnection);

            final long bytesToRead = dataContentLength != -1
                    ? dataContentLength
                    : (contentLength != -1 ? (contentLength - mBytesToSkip) : -1);
            mBytesToRead = bytesToRead;
        } else {
            // With gzip allowed only the requested length is used, since header lengths describe
            // the encoded body and not the bytes read from the stream.
            mBytesToRead = dataContentLength;
        }

        // open the input stream in preparation for reading the data.
        try {
            // On failure the connection is dropped before the error is rethrown, leaving no open
            // connection behind.
            mInputStream = mConnection.getInputStream();
        } catch (IOException e) {
            closeConnectionQuietly();
            throw new HttpDataStreamException(dataSpec, e);
        }
        
        // Returns -1 when neither the spec nor the headers fix a length.
        return mBytesToRead;
    }

    @Override
    public int read(final byte[] bytes, final int offset, final int length) throws HttpDataStreamException {
        try {
            // Skipping runs on the first read after open; later calls return at once because the
            // skip target has been reached.
            skipInternal();
            return readInternal(bytes, offset, length);
        } catch (IOException e) {
            throw new HttpDataStreamException(mDataSpec, e);
        }
    }

    @Override
    public void close() throws HttpDataStreamException {
        
        try {
            if (mInputStream != null) {
    
                // An unknown total stays -1; otherwise this is what is left of the expected count,
                // e.g. 4000 expected and 3900 read leaves 100.
                final long bytesRemaining = mBytesToRead == -1
                        ? mBytesToRead
                        : mBytesToRead - mBytesRead;
    
                // Called before the input stream is closed, because it may read from that stream.
                terminateOkHttpInputStream(mConnection, bytesRemaining);
    
                try {
                    mInputStream.close();
                } catch (IOException e) {
                    throw new HttpDataStreamException(mDataSpec, e);
                }
            }
        } finally {
            // The finally block clears the stream and disconnects even when closing the stream
            // throws, so a later close does nothing.
            mInputStream = null;
            closeConnectionQuietly();
        }
    }

    /**
     * Without cross-protocol redirects, HttpURLConnection follows redirects itself. With them,
     * redirects are followed here one connection at a time; the first non-redirect response is
     * returned with its status already read.
     */
    protected HttpURLConnection makeConnection(final SDDataSpec dataSpec) throws IOException {
        final long position = dataSpec.getPosition();
        final long length = dataSpec.getLength();

        if (!mAllowCrossProtocolRedirect) {
            return makeConnection(mCurrentUrl, position, length, mAllowGzip, true /* followRedirects */);
        }

        int redirectCount = 0;
        // The post-increment lets counts 0 to mMaxRedirects through, so with the default of 20
        // there are up to 21 connections: the first request plus 20 redirects.
        while (redirectCount++ <= mMaxRedirects) {
            
            final HttpURLConnection conn = makeConnection(mCurrentUrl, position, length, mAllowGzip, false /* followRedirects */);
            final int responseCode = conn.getResponseCode();
            
            switch (responseCode) {
                case HttpURLConnection.HTTP_MULT_CHOICE:
                case HttpURLConnection.HTTP_MOVED_PERM:
                case HttpURLConnection.HTTP_MOVED_TEMP:
                case HttpURLConnection.HTTP_SEE_OTHER:
                // HttpURLConnection defines no constant for 307, so the number is used directly.
                case 307: // HTTP 307 Temporary Redirect
                    final String location = conn.getHeaderField("Location");
                    // The Location header is read before disconnecting, since disconnecting ends
                    // the exchange.
                    conn.disconnect();
                    // The next loop pass connects to the resolved target with the same range and
                    // headers.
                    mCurrentUrl = handleRedirect(mCurrentUrl, location);
                    break;
                default:
                    return conn;
            }
        }
        
        throw new NoRouteToHostException("too many redirects: " + redirectCount);
    }
    
    /**
     * Builds one connection with timeouts and headers set and calls connect(); the timeouts are
     * cast to int, so values above Integer.MAX_VALUE milliseconds do not survive the cast.
     */
    private HttpURLConnection makeConnection(final URL url,
                                             final long position,
                                             final long length,
                                             final boolean allowGzip,
                                             final boolean followRedirects) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout((int) mConnectTimeoutMillis);
        connection.setReadTimeout((int) mReadTimeoutMillis);
        
        // only request a range when a position or a length is specified
        if (position != 0 || length != -1) {
            StringBuilder requestValue = new StringBuilder();

            requestValue.append("bytes=").append(position).append("-");
            if (length != -1) {
                requestValue.append(position + length - 1);
            }
            connection.setRequestProperty("Range", requestValue.toString());
        }
        
        if (mUserAgent != null) {
            connection.setRequestProperty("User-Agent", mUserAgent);
        }
        
        // Asking for the identity encoding keeps the length headers equal to the bytes read from
        // the stream.
        if (!allowGzip) {
            connection.setRequestProperty("Accept-Encoding", "identity");
        }
        
        connection.setInstanceFollowRedirects(followRedirects);
        connection.connect();
        return connection;
    }
    
    private static URL handleRedirect(final URL originalUrl, final String location) throws IOException {
        if (location == null) {
            throw new ProtocolException("null location redirect");
        }
        
        final URL url = new URL(originalUrl, location);
        final String protocol = url.getProtocol();
        if (!"https".equals(protocol) && !"http".equals(protocol)) {
            throw new ProtocolException("Unsupported protocol redirect: " + protocol);
        }
        
        return url;
    }
    
    /**
     * Returns the body length from the headers, or -1 if neither header gives one. "Content-Range:
     * bytes 100-149/1000" gives 149 - 100 + 1 = 50. If Content-Length also says 40, a warning is
     * logged and the larger value, 50, is used. A value that cannot be parsed is logged and
     * ignored.
     */
    private static long getContentLength(final HttpURLConnection connection) {
        long contentLength = -1;
        
        String contentLengthHeader = connection.getHeaderField("Content-Length");
        if (!SUTextUtil.isEmpty(contentLengthHeader)) {
            try {
                contentLength = Long.parseLong(contentLengthHeader);
            } catch (NumberFormatException e) {
                Log.e(TAG, "Unexpected Content-Length [" + contentLengthHeader + "]");
            }
        }
        
        String contentRangeHeader = connection.getHeaderField("Content-Range");
        if (!SUTextUtil.isEmpty(contentRangeHeader)) {
            // The pattern needs the form "bytes a-b/total" with digits only, so a range with "*"
            // in place of a number is ignored.
            final Matcher matcher = CONTENT_RANGE_HEADER.matcher(contentRangeHeader);
            if (matcher.find()) {
                try {
                    long contentLengthFromRange = Long.parseLong(matcher.group(2)) - Long.parseLong(matcher.group(1)) + 1;
                    
                    if (contentLength < 0) {
                        // No usable Content-Length header. Fall back to the length calculated
                        // from the range.
                        contentLength = contentLengthFromRange;
                    } else if (contentLength != contentLengthFromRange) {
                        // If there is a discrepancy between the Content-Length and Content-Range
                        // headers, assume the one with the larger value is correct.
                        Log.w(TAG, "Inconsistent headers [" + contentLengthHeader + "] [" + contentRangeHeader + "]");
                        contentLength = Math.max(contentLength, contentLengthFromRange);
                    }
                } catch (NumberFormatException e) {
                    Log.e(TAG, "Unexpected Content-Range [" + contentRangeHeader + "]");
                }
            }
        }
        
        return contentLength;
    }
    
    /**
     * Reads and discards bytes until the skip target is reached, reusing the shared buffer when it
     * is free. It throws InterruptedIOException if the thread was interrupted during a read, and
     * EOFException if the body ends before the target.
     */
    private void skipInternal() throws IOException {
        if (mBytesSkipped == mBytesToSkip) {
            return;
        }

        byte[] skipBuffer = sSkipBufferReference.getAndSet(null);
        if (skipBuffer == null) {
            skipBuffer = new byte[4096];
        }

        while (mBytesSkipped != mBytesToSkip) {
            
            // Reads up to one buffer at a time; 10000 bytes to skip with a 4096-byte buffer take
            // reads of 4096, 4096 and 1808 if each read fills fully.
            final int readLength = (int) Math.min(mBytesToSkip - mBytesSkipped, skipBuffer.length);
            final int read = mInputStream.read(skipBuffer, 0, readLength);
            
            // Thread.interrupted() also clears the thread's interrupt flag while checking it.
            if (Thread.interrupted()) {
                throw new InterruptedIOException();
            }
            
            if (read == -1) {
                throw new EOFException();
            }
            
            mBytesSkipped += read;
        }

        // The buffer is offered back only after a full skip; the next user takes it with
        // getAndSet.
        sSkipBufferReference.set(skipBuffer);
    }
    
    /**
     * Caps each read at what is left of a known length, e.g. 4000 expected, 3900 read and a
     * 4096-byte request reads at most 100. A request for 0 bytes, or a used-up count, returns -1
     * without touching the stream.
     */
    private int readInternal(final byte[] buffer, final int offset, int readLength) throws IOException {
        
        if (mBytesToRead != -1) {
            long bytesRemaining = mBytesToRead - mBytesRead;
            readLength = (int) Math.min(readLength, bytesRemaining);
        }
        
        if (readLength == 0) {
            // all of the requested data has been read
            return -1;
        }
        
        int read = mInputStream.read(buffer, offset, readLength);
        // An end of stream before a known length is reached is an EOFException; with an unknown
        // length it is a normal end.
        if (read == -1) {
            if (mBytesToRead != -1 && (mBytesToRead != mBytesRead)) {
                // the server closed the connection having not sent the correct amount of data
                throw new EOFException();
            }
            return -1;
        }
        
        mBytesRead += read;
        return read;
    }
    
    /**
     * Disconnect errors are only logged, so this can run inside error handling without hiding the
     * first exception; clearing the field makes repeat calls do nothing.
     */
    private void closeConnectionQuietly() {
        
        if (mConnection != null) {
            try {
                mConnection.disconnect();
            } catch (Exception e) {
                Log.e(TAG, "Unexpected error while disconnecting", e);
            }
            
            mConnection = null;
        }
    }
    
    /**
     * On API levels 19 and 20, signals an unexpected end of input on a partially consumed
     * OkHttp input stream via reflection.
     */
    private void terminateOkHttpInputStream(final HttpURLConnection connection, final long bytesRemaining) {
        
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT != Build.VERSION_CODES.KITKAT_WATCH) {
            return;
        }
        
        // Any failure in this step, including reflection errors, is swallowed so that close() goes
        // on to close the stream and disconnect.
        try {
            final InputStream inputStream = connection.getInputStream();
            if (bytesRemaining == -1) {
                // unknown remaining data. need to check input stream state
                if (inputStream.read() == -1) {
                    // received sign of end-of-stream, no need to check input stream state
                    return;
                }
            } else if (bytesRemaining <= 2048){
                // 2kb or below threshold, no need to check input stream state
                return;
            }
            
            // mark the OkHttp stream as unexpectedly ended
            String className = inputStream.getClass().getName();
            // Only these two OkHttp stream classes are handled; the method is looked up on their
            // superclass and made accessible before it is called.
            if (className.equals("com.android.okhttp.internal.http.HttpTransport$ChunkedInputStream") ||
                    className.equals("com.android.okhttp.internal.http.HttpTransport$FixedLengthInputStream")) {
                Method unexpectedEndOfInput = inputStream.getClass().getSuperclass().getDeclaredMethod("unexpectedEndOfInput");
                unexpectedEndOfInput.setAccessible(true);
                unexpectedEndOfInput.invoke(inputStream);
            }
        } catch (Exception e) {
            // Ignore - non-critical.
        }
    }
}
