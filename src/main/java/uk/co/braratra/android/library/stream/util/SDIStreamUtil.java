/*
 * Holds HTTP status codes, header names and small helpers for a local HTTP exchange: writing
 * CRLF-terminated header lines, parsing byte ranges, and parsing a GET request from an input
 * stream. HttpGetRequestContents.parse reads up to 8 KiB until the blank line that ends the
 * headers. It then re-reads those bytes line by line into method, decoded URI, query parameters
 * and lower-cased headers. getRangeBytesFrom looks up the Range header on that result through
 * RangeRequestHeader.parse. The two regex patterns are compiled once and shared by every call.
 */
package uk.co.braratra.android.library.stream.util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSALogUtil;

public class SDIStreamUtil {

    public static final int HTTP_RESPONSE_CODE_OK = 200;
    public static final String HTTP_RESPONSE_MESSAGE_OK = "OK";
    public static final int HTTP_RESPONSE_CODE_PARTIAL_CONTENT = 206;
    public static final String HTTP_RESPONSE_MESSAGE_PARTIAL_CONTENT = "Partial Content";
    public static final int HTTP_RESPONSE_CODE_NO_DOWNLOADS_AVAILABLE = 403;
    public static final String HTTP_RESPONSE_MESSAGE_NO_DOWNLOADS_AVAILABLE = "no download licence available";

    public static final String HTTP_RESPONSE_HEADER_ACCEPT_RANGES = "Accept-Ranges";
    public static final String HTTP_RESPONSE_HEADER_CONNECTION = "Connection";
    public static final String HTTP_RESPONSE_HEADER_CONTENT_LENGTH = "Content-Length";
    public static final String HTTP_RESPONSE_HEADER_CONTENT_RANGE = "Content-Range";
    public static final String HTTP_RESPONSE_HEADER_CONTENT_TYPE = "Content-Type";
    public static final String HTTP_RESPONSE_HEADER_DATE = "Date";
    public static final String HTTP_RESPONSE_HEADER_ETAG = "ETag";

    public static final String HTTP_REQUEST_HEADER_CONNECTION = "Connection";
    public static final String HTTP_REQUEST_HEADER_HOST = "Host";
    public static final String HTTP_REQUEST_HEADER_RANGE = "Range";
    public static final String HTTP_REQUEST_HEADER_ACCEPT_ENCODING = "Accept-Encoding";
    public static final String HTTP_REQUEST_HEADER_USER_AGENT = "User-Agent";

    /**
     * Matches a whole Content-Range value such as "bytes 0-499/1234", capturing start, end and
     * total length; all three must be present.
     */
    private static final Pattern CONTENT_RANGE_RESPONSE_HEADER_PATTERN
            = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)");

    /**
     * Matches a whole Range value with a required start and an optional end, e.g. "bytes=100-" or
     * "bytes=0-499"; several ranges or a suffix range such as "bytes=-500" do not match.
     */
    private static final Pattern RANGE_REQUEST_HEADER_PATTERN
            = Pattern.compile("bytes=(\\d+)-(\\d*)");

    /**
     * Every line from writeHeaderLine ends with this CRLF pair, and headerTerminalByteIndex looks
     * for two of them in a row.
     */
    public static final String HTTP_HEADER_LINE_TERMINAL = "\r\n";

    /**
     * Writes a Date header in GMT with the US locale, so day and month names are English whatever
     * the device locale; the day of month is not zero-padded because the pattern uses a single
     * "d".
     */
    public static void writeHeaderLineDate(final PrintWriter printWriter) {

        final SimpleDateFormat dateFormat = new SimpleDateFormat("E, d MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

        final String dateHeaderValue = dateFormat.format(new Date());
        writeHeaderLine(printWriter, SDIStreamUtil.HTTP_RESPONSE_HEADER_DATE, dateHeaderValue);
    }

    public static void writeHeaderLine(final PrintWriter printWriter,
                                       final String header, final String value) {

        // Produces "Name: value" plus CRLF; the caller must still write the empty CRLF line that
        // ends the header block.
        final String line = new StringBuilder().append(header).append(": ").append(value).append(SDIStreamUtil.HTTP_HEADER_LINE_TERMINAL).toString();
        printWriter.print(line);
    }

    /**
     * notify must be called while holding the object's monitor or it throws
     * IllegalMonitorStateException, hence the synchronized block; it wakes at most one thread
     * waiting on the same object.
     */
    public static void notifyLock(final Object lockObject) {

        synchronized (lockObject) {
            lockObject.notify();
        }
    }

    /**
     * Returns the start offset from the request's Range header, or 0 when there is none;
     * "bytes=100-" gives 100. A present but malformed value makes RangeRequestHeader.parse throw
     * IllegalArgumentException, which propagates. The lookup is case-insensitive through
     * getFirstHeader.
     */
    public static int getRangeBytesFrom(final HttpGetRequestContents contents) {

        final String rangeHeaderValue = contents.getFirstHeader(SDIStreamUtil.HTTP_REQUEST_HEADER_RANGE);
        final RangeRequestHeader rangeRequestHeader = (rangeHeaderValue != null)
                ? RangeRequestHeader.parse(rangeHeaderValue) : null;

        return (rangeRequestHeader != null) ? rangeRequestHeader.mFromBytes : 0;
    }

    /**
     * Appends value to the list stored under key and creates the list on first use; duplicates are
     * kept, so adding "a" twice gives ["a", "a"].
     */
    public static void addToMap(final Map<String, List<String>> map,
                                final String key, final String value) {

        final List<String> list = map.containsKey(key) ?
                map.get(key) : new ArrayList<String>();
        list.add(value);

        map.put(key, list);
    }

    private static HttpGetRequestContents parseHttpGetRequest(final InputStream inputStream)
            throws IOException, InterruptedException {

        // The whole header block must fit in this buffer; once it is full, the next read asks for
        // zero bytes, returns 0 and ends the loop with whatever was read.
        final int bufferSize = 8 * 1024;

        final byte[] buffer
                = new byte[bufferSize];

        int read = 0;
        int size = inputStream.read(buffer, 0, buffer.length);
        while (size > 0) {

            read = read + size;

            // Stops as soon as the blank line after the headers is in the buffer; body bytes from
            // the same read are kept, but the stream is not read further.
            if (headerTerminalByteIndex(buffer, read) > 0) {
                break;
            }

            // Reads at offset read so that successive chunks form one contiguous block; -1 at end
            // of stream also ends the loop.
            size = inputStream.read(buffer, read, bufferSize - read);
        }

        final InputStream byteArrayInuptStream
                = new ByteArrayInputStream(buffer, 0, read);

        // InputStreamReader uses the platform default charset here, so any non-ASCII header bytes
        // are decoded with it.
        final BufferedReader bufferedReader
                = new BufferedReader(new InputStreamReader(byteArrayInuptStream));

        try {

            return parseHttpGetRequest(bufferedReader);

        } finally {

            byteArrayInuptStream.close();
            bufferedReader.close();
        }
    }

    /**
     * The outer while(true) runs at most once and uses break as an early exit. If the request line
     * has fewer than three tokens, no headers are read and getHeaders(key) later returns an empty
     * list.
     */
    private static HttpGetRequestContents parseHttpGetRequest(final BufferedReader bufferedReader)
            throws InterruptedException, IOException {
        String line;
        final HttpGetRequestContents contents
                = new HttpGetRequestContents();

        while (true) {

            if ((line = bufferedReader.readLine()) == null) {
                break;
            }

            final StringTokenizer stringTokenizer
                    = new StringTokenizer(line);

            if (!stringTokenizer.hasMoreTokens()) {
                break;
            }

            contents.setMethod(stringTokenizer.nextToken());

            if (!stringTokenizer.hasMoreTokens()) {
                break;
            }

            String uri = stringTokenizer.nextToken();

            // The query is split off before percent-decoding, so an encoded "%3F" in the path
            // stays part of the URI and does not start a query.
            int qmi = uri.indexOf('?');
            if (qmi >= 0) {
                contents.setParameters(parseParmeters(uri.substring(qmi + 1)));
                uri = decodePercent(uri.substring(0, qmi));
            } else {
                uri = decodePercent(uri);
            }

            contents.setUri(uri);

            // The third token, the protocol version, is only checked for presence; without it the
            // header lines are not read.
            if (!stringTokenizer.hasMoreTokens()) {
                break;
            }

            final Map<String, List<String>> headers
                    = new HashMap<String, List<String>>();

            while (true) {

                line = bufferedReader.readLine();
                // An empty or whitespace-only line ends the headers; null means the buffered bytes
                // ran out first.
                if (line == null || line.trim().length() <= 0) {
                    break;
                }

                // Only lines that split into exactly two parts on ":" are kept; other lines are
                // skipped without error.
                final String[] pair = line.split(":");
                if (pair.length != 2) {
                    continue;
                }

                // Keys are lower-cased, so repeated headers that differ only in case share one
                // list.
                final String key = pair[0].trim().toLowerCase();
                final String value = pair[1].trim();

                if(headers.containsKey(key)) {
                    headers.get(key).add(value);
                } else {
                    final String[] valueArray = { value };
                    headers.put(key, JSAArrayUtil.toArrayList(valueArray));
                }
            }

            contents.setHeaders(headers);

            break;
        }

        return contents;
    }

    /**
     * Splits the query on "&" and then on "=", percent-decodes and trims both sides, and gathers
     * repeated keys into one list, so "a=1&a=2" gives a -> [1, 2]. A pair without exactly two
     * parts is dropped: "flag" and "a=b=c" are skipped, and so is "a=", because String.split drops
     * the trailing empty part.
     */
    private static Map<String, List<String>> parseParmeters(final String parameterString)
            throws InterruptedException, UnsupportedEncodingException {
        if (parameterString == null) {
            return null;
        }

        final Map<String, List<String>> parameters
                = new HashMap<String, List<String>>();

        final StringTokenizer st
                = new StringTokenizer(parameterString, "&");

        while (st.hasMoreTokens()) {

            final String token = st.nextToken();

            final String[] pair = token.split("=");
            if (pair.length != 2) {
                continue;
            }

            final String key
                    = decodePercent(pair[0].trim()).trim();

            final String value
                    = decodePercent(pair[1].trim()).trim();

            if (parameters.containsKey(key)) {
                parameters.get(key).add(value);
            } else {
                final String[] array = { value };
                parameters.put(key, JSAArrayUtil.toArrayList(array));
            }
        }

        return parameters;
    }

    /**
     * URLDecoder also turns "+" into a space and throws IllegalArgumentException on a broken
     * escape such as "%zz".
     */
    private static String decodePercent(final String s) throws UnsupportedEncodingException {

        return URLDecoder.decode(s, "UTF-8");
    }

    /**
     * Returns the index just past the first CRLF CRLF within the first length bytes, or 0 when
     * there is none; a match is always at least 4, so callers can test for > 0. For "GET /
     * HTTP/1.1\r\n\r\n" the match starts at 14 and the result is 18.
     */
    private static int headerTerminalByteIndex(final byte[] buffer,
                                               final int length) {

        int i = 0;
        // The i + 3 bound keeps the four-byte comparison inside the bytes actually read.
        while (i + 3 < length) {

            if (buffer[i] == '\r' && buffer[i + 1] == '\n'
                    && buffer[i + 2] == '\r' && buffer[i + 3] == '\n') {
                return i + 4;
            }

            i++;
        }

        return 0;
    }

    /**
     * Holds one parsed byte range; mToBytes is -1 when the request left the end open.
     */
    public static class RangeRequestHeader {

        public final int mFromBytes;
        public final int mToBytes;

        public RangeRequestHeader(final int fromBytes) {

            this(fromBytes, -1);
        }

        public RangeRequestHeader(final int fromBytes, final int toBytes) {

            mFromBytes = fromBytes;
            mToBytes = toBytes;
        }

        public static RangeRequestHeader parse(final String string) {

            final Matcher matcher
                    = RANGE_REQUEST_HEADER_PATTERN.matcher(string);

            if (!matcher.matches()) {
                throw new IllegalArgumentException();
            }

            final int fromBytes = Integer.parseInt(matcher.group(1));
            // An empty second group means an open range, so "bytes=100-" yields 100 and -1 while
            // "bytes=0-499" yields 0 and 499; a number beyond int range makes Integer.parseInt
            // throw NumberFormatException.
            final int toBytes = (matcher.group(2).length() != 0) ? Integer.parseInt(matcher.group(2)) : -1;

            return new RangeRequestHeader(fromBytes, toBytes);
        }
    }

    public static class ContentRangeResponse {

        public final int mFromBytes;
        public final int mToBytes;
        public final int mLengthBytes;

        public ContentRangeResponse(final int fromBytes, final int toBytes, final int lengthBytes) {

            mFromBytes = fromBytes;
            mToBytes = toBytes;
            mLengthBytes = lengthBytes;
        }

        public static ContentRangeResponse parse(final String string) {

            final Matcher matcher = CONTENT_RANGE_RESPONSE_HEADER_PATTERN.matcher(string);

            if (!matcher.matches()) {
                throw new IllegalArgumentException();
            }

            final int fromBytes = Integer.parseInt(matcher.group(1));
            final int toBytes = Integer.parseInt(matcher.group(2));
            final int lengthBytes = Integer.parseInt(matcher.group(3));

            return new ContentRangeResponse(fromBytes, toBytes, lengthBytes);
        }
    }

    /**
     * Writes exactly as PrintWriter does, then sends each printed String or Object to the verbose
     * log, so headers written through writeHeaderLine are logged line by line.
     */
    public static final class LoggedPrintWriter extends PrintWriter {

        public LoggedPrintWriter(final OutputStream outputStream) {

            super(outputStream);
        }

        @Override
        public void print(final String object) {

            super.print(object);

            JSALogUtil.v(object);
        }

        @Override
        public void print(final Object object) {

            super.print(object);

            JSALogUtil.v(object);
        }
    }

    /**
     * Setters are private, so only the parsing code in the enclosing class fills this object; a
     * field left unset stays null, such as the parameters when the URI has no "?".
     */
    public static final class HttpGetRequestContents {

        private String mMethod;
        private String mUri;
        private Map<String, List<String>> mParameters;
        private Map<String, List<String>> mHeaders;

        private void setMethod(final String method) {

            mMethod = method;
        }

        private void setUri(final String uri) {

            mUri = uri;
        }

        private void setParameters(final Map<String, List<String>> parameters) {

            mParameters = parameters;
        }

        private void setHeaders(final Map<String, List<String>> headers) {

            mHeaders = headers;
        }

        public String getMethod() {

            return mMethod;
        }

        public String getUri() {

            return mUri;
        }

        public Map<String, List<String>> getParameters() {

            return mParameters;
        }

        public Map<String, List<String>> getHeaders() {

            return mHeaders;
        }

        /**
         * Matches key case-insensitively, merges values from every entry whose key matches and
         * returns a new list; when no headers were parsed it returns an empty list, never null.
         */
        public List<String> getHeaders(final String key) {

            if (mHeaders == null) {
                return new ArrayList<String>();
            }

            final String lower = key.toLowerCase(Locale.ENGLISH);
            final List<String> headers = new ArrayList<String>();
            for (final Map.Entry<String, List<String>> entry : mHeaders.entrySet()) {
                final String localKey = entry.getKey().toLowerCase(Locale.ENGLISH);
                if (localKey.equals(lower)) {
                    headers.addAll(entry.getValue());
                }
            }

            return headers;
        }

        /**
         * Returns the first value for key, or null when there is none, so callers must check for
         * null.
         */
        public String getFirstHeader(final String key) {

            final List<String> headers = getHeaders(key);
            if (headers.size() == 0) {
                return null;
            }

            return headers.get(0);
        }

        public static HttpGetRequestContents parse(final InputStream inputStream)
                throws IOException, InterruptedException {

            return SDIStreamUtil.parseHttpGetRequest(inputStream);
        }

        /**
         * The URI, parameters and headers are appended with no separator between them.
         */
        @Override
        public String toString() {

            return new StringBuilder().append("HttpGetRequestContents [")
                    .append(mMethod).append(" ")
                    .append(mUri)
                    .append(mParameters)
                    .append(mHeaders).append("]")
                    .toString();
        }
    }
}
