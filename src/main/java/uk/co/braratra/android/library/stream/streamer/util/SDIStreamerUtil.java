/*
 * Chooses and builds streamers for a piece of content and holds the contracts they share: the
 * Streamer, StreamListener and StreamContent interfaces, plus HTTP/1.0 header writers used before
 * the body bytes. getStreamer picks a disk-only, network-only or combined disk-and-network
 * streamer from the local file's size, the known content length and the requested start byte. The
 * private wrappers let SDIDiskStreamer and SDINetworkStreamer stand alone as root streamers, with
 * bridges that report no partner. The proxy classes forward content getters to one wrapped object
 * and listener callbacks to several.
 */
package uk.co.braratra.android.library.stream.streamer.util;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.List;

import nz.co.meldavia.android.util.JSAArrayUtil;

import uk.co.braratra.android.library.stream.SDIStreamService;
import uk.co.braratra.android.library.stream.streamer.SDIDiskNetworkStreamer;
import uk.co.braratra.android.library.stream.streamer.SDIDiskStreamer;
import uk.co.braratra.android.library.stream.streamer.SDINetworkStreamer;
import uk.co.braratra.android.library.stream.util.SDIStreamUtil;

public class SDIStreamerUtil {

    private static final boolean DEBUG = false;

    /**
     * Example with 1000-byte content: a 600-byte file with start 700 goes to the network only, and
     * start 600 or less gets the combined streamer. A 1000-byte file with start up to 1000 goes to
     * disk only. A missing file or an unknown length (-1) always means network only.
     */
    public static Streamer getStreamer(final Context context, final StreamContent content, final int rangeBytesFrom) {

        if (content.getLocalFile() != null && content.getLocalFile().exists() && content.getContentLengthBytes() != -1) {

            // if the requested range starts beyond what is on disk
            if (rangeBytesFrom > content.getLocalFile().length()) {
                return new InternalNetworkStreamer(context);
            } else if (content.getLocalFile().length() == content.getContentLengthBytes()) {
                // the file has been downloaded completely
                return new InternalDiskStreamer();
            } else {
                // the file partially exists
                return new SDIDiskNetworkStreamer(context);
            }
        } else {
            // local file unavailable
            return new InternalNetworkStreamer(context);
        }
    }

    /**
     * Always disk-only, whatever the file state. With no network partner, a short file makes the
     * stream fail instead of waiting.
     */
    public static Streamer getDiskStreamer() {
        return new InternalDiskStreamer();
    }

    /**
     * Follows parent links until a streamer has none; a top-level streamer returns itself.
     */
    public static Streamer getRootStreamer(Streamer streamer) {

        if (streamer == null) {
            throw new IllegalArgumentException();
        }

        while (streamer.getParentStreamer() != null) {
            streamer = streamer.getParentStreamer();
        }

        return streamer;
    }

    /**
     * halt() comes from Haltable. The disk-only wrapper answers false to both network queries, and
     * the network-only wrapper answers true to both.
     */
    public static interface Streamer extends SDIStreamService.Haltable {

        Streamer getParentStreamer();
        boolean isNetworkPotential();
        void stream(SDIStreamService.Streamable streamable) throws IOException;
        boolean isNetworkRequired();
    }

    /**
     * In onStreamBytes, byteRangeFrom is the offset where the reported chunk starts.
     * onStreamFailure may receive a null exception, as when a stream is halted.
     */
    public static interface StreamListener {

        void onStreamBegin(Streamer streamer, SDIStreamService.Streamable streamable, int streamLengthBytes);
        void onStreamBytes(Streamer streamer, SDIStreamService.Streamable streamable, int byteRangeFrom, int bytesRead, int streamLengthBytes);
        void onStreamComplete(Streamer streamer, SDIStreamService.Streamable streamable, int streamLengthBytes);
        void onStreamFailure(Streamer streamer, SDIStreamService.Streamable streamable, int byteRangeFrom, Exception exception);

    }

    @SuppressWarnings("UnusedDeclaration")
    public static interface StreamContent {

        String getContentType();
        int getContentLengthBytes();
        String getETag();
        String getNetworkUrl();
        File getLocalFile();
    }

    /**
     * A disk-only root streamer that acts as its own bridge and reports no network streamer and no
     * lock. SDIDiskStreamer therefore skips the lock check, never waits, and fails on a file
     * shorter than the content.
     */
    private static class InternalDiskStreamer implements Streamer, SDIDiskStreamer.NetworkStreamerBridge {

        private final SDIDiskStreamer mDiskStreamer;

        public InternalDiskStreamer() {
            mDiskStreamer = new SDIDiskStreamer(this, this);
        }

        @Override
        public void stream(SDIStreamService.Streamable streamable) throws IOException {
            mDiskStreamer.stream(streamable);
        }

        @Override
        public void halt() {
            mDiskStreamer.halt();
        }

        @Override
        public boolean isNetworkPotential() {
            return false;
        }

        @Override
        public boolean isNetworkRequired() {
            return false;
        }

        @Override
        public Streamer getParentStreamer() {
            return null;
        }

        @Override
        public boolean hasNetworkStreamer() {
            return false;
        }

        @Override
        public boolean isNetworkStreamerOperational() {
            return false;
        }

        @Override
        public Object getNetworkStreamerLock() {
            return null;
        }

    }

    /**
     * A network-only root streamer that acts as its own bridge and reports no disk streamer and no
     * lock.
     */
    private static class InternalNetworkStreamer implements Streamer, SDINetworkStreamer.DiskStreamerBridge {

        private final SDINetworkStreamer mNetworkStreamer;

        public InternalNetworkStreamer(Context context) {
            mNetworkStreamer = new SDINetworkStreamer(context, this, this);
        }

        @Override
        public void stream(SDIStreamService.Streamable streamable) throws IOException {
            mNetworkStreamer.stream(streamable);
        }

        @Override
        public void halt() {
            mNetworkStreamer.halt();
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
        public Streamer getParentStreamer() {
            return null;
        }

        @Override
        public boolean hasDiskStreamer() {
            return false;
        }

        @Override
        public boolean isDiskStreamerOperational() {
            return false;
        }

        @Override
        public Object getNetworkStreamerLock() {
            return null;
        }

    }

    /**
     * Writes the status line, the headers and the blank line that ends them, then flushes the
     * PrintWriter without closing it, since closing would also close the caller's stream. Body
     * bytes written to os afterwards follow the headers.
     */
    public static void writeOutputStreamHeadersOk(final OutputStream os, final String contentType, final int contentLengthBytes, final String eTag) {

        final PrintWriter w = new PrintWriter(os);

        // Nothing is written before this check, so a -1 length leaves the stream untouched.
        if (contentLengthBytes == -1) {
            throw new IllegalArgumentException("content length invalid");
        }

        final int statusCode = SDIStreamUtil.HTTP_RESPONSE_CODE_OK;
        final String statusText = "OK";

        w.print("HTTP/1.0 " + statusCode + " " + statusText + "\r\n");
        SDIStreamUtil.writeHeaderLine(w, "Connection", "close");
        SDIStreamUtil.writeHeaderLine(w, "Content-Type", contentType);
        SDIStreamUtil.writeHeaderLineDate(w);
        SDIStreamUtil.writeHeaderLine(w, "Accept-Ranges", "bytes");

        if (eTag != null) {
            SDIStreamUtil.writeHeaderLine(w, "ETag", eTag);
        }

        SDIStreamUtil.writeHeaderLine(w, "Content-Length", contentLengthBytes + "");
        w.print("\r\n");
        w.flush();
    }

    /**
     * Unpacks a parsed range response into the explicit overload below.
     */
    public static void writeOutputStreamHeadersPartialContent(final OutputStream os, final String contentType, final SDIStreamUtil.ContentRangeResponse response, final String eTag) {
        writeOutputStreamHeadersPartialContent(os, contentType, response.mFromBytes, response.mToBytes, response.mLengthBytes, eTag);
    }

    /**
     * Unlike the 200 response, this writes no Connection header, and its body length is derived
     * from the range rather than the full content.
     */
    public static void writeOutputStreamHeadersPartialContent(final OutputStream os, final String contentType, final int fromBytes, final int toBytes, final int lengthBytes, final String eTag) {

        final PrintWriter w = new PrintWriter(os);

        if (lengthBytes == -1) {
            throw new IllegalArgumentException("content length invalid");
        }

        final int statusCode = SDIStreamUtil.HTTP_RESPONSE_CODE_PARTIAL_CONTENT;
        final String statusText = "Partial Content";

        w.print("HTTP/1.0 " + statusCode + " " + statusText + "\r\n");
        SDIStreamUtil.writeHeaderLine(w, "Content-Type", contentType);
        SDIStreamUtil.writeHeaderLineDate(w);
        SDIStreamUtil.writeHeaderLine(w, "Accept-Ranges", "bytes");

        if (eTag != null) {
            SDIStreamUtil.writeHeaderLine(w, "ETag", eTag);
        }

        SDIStreamUtil.writeHeaderLine(w, "Content-Range", "bytes " + fromBytes + "-" + toBytes + "/" + lengthBytes);
        // Range ends are inclusive, so the body length is toBytes - fromBytes + 1; for 400-999
        // that is 600 bytes.
        SDIStreamUtil.writeHeaderLine(w, "Content-Length", (toBytes - fromBytes + 1) + "");
        w.print("\r\n");
        w.flush();
    }

    @SuppressWarnings("UnusedDeclaration")
    public static class ProxiedStreamContent implements StreamContent {

        private final StreamContent mContent;

        public ProxiedStreamContent(final StreamContent content) {
            if (content == null) {
                throw new IllegalArgumentException();
            }

            mContent = content;
        }

        @Override
        public String getContentType() {
            return mContent.getContentType();
        }

        @Override
        public int getContentLengthBytes() {
            return mContent.getContentLengthBytes();
        }

        @Override
        public String getETag() {
            return mContent.getETag();
        }

        @Override
        public String getNetworkUrl() {
            return mContent.getNetworkUrl();
        }

        @Override
        public File getLocalFile() {
            return mContent.getLocalFile();
        }

    }

    /**
     * Fans each callback out to every listener in list order. An exception from one listener skips
     * the remaining listeners and propagates.
     */
    public static class ProxiedStreamListener implements StreamListener {

        private final List<StreamListener> mListeners;

        public ProxiedStreamListener(final StreamListener... listeners) {
            this(JSAArrayUtil.toArrayList(listeners));
        }

        /**
         * Keeps the given list itself rather than a copy, so later changes to that list change
         * which listeners are called.
         */
        public ProxiedStreamListener(final List<StreamListener> listeners) {

            if (listeners == null) {
                throw new IllegalArgumentException();
            }

            mListeners = listeners;
        }

        @Override
        public void onStreamBegin(Streamer streamer, SDIStreamService.Streamable streamable, int streamLengthBytes) {
            for (final StreamListener listener : mListeners) {
                listener.onStreamBegin(streamer, streamable, streamLengthBytes);
            }
        }

        @Override
        public void onStreamBytes(Streamer streamer, SDIStreamService.Streamable streamable, int byteRangeFrom, int bytesRead, int streamLengthBytes) {
            for (final StreamListener listener : mListeners) {
                listener.onStreamBytes(streamer, streamable, byteRangeFrom, bytesRead, streamLengthBytes);
            }
        }

        @Override
        public void onStreamComplete(Streamer streamer, SDIStreamService.Streamable streamable, int streamLengthBytes) {
            for (final StreamListener listener : mListeners) {
                listener.onStreamComplete(streamer, streamable, streamLengthBytes);
            }
        }

        @Override
        public void onStreamFailure(Streamer streamer, SDIStreamService.Streamable streamable, int byteRangeFrom, Exception exception) {
            for (final StreamListener listener : mListeners) {
                listener.onStreamFailure(streamer, streamable, byteRangeFrom, exception);
            }
        }

    }

}
