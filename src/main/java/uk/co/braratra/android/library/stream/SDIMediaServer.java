package uk.co.braratra.android.library.stream;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import nz.co.meldavia.android.database.JSATypedDbBase;
import nz.co.meldavia.android.runnable.JSAShowDebugToastRunnable;
import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSAIntegerUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSANetworkUtil;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.SDITrackHelper;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.eo.SDIFormat;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.eo.SDITrackFormat;
import uk.co.braratra.android.library.eo.database.model.SDIDbeCacheTrack;
import uk.co.braratra.android.library.eo.database.model.SDIDbeStorageFolder;
import uk.co.braratra.android.library.eo.database.portal.SDIDatabaseCacheTrackPortal;
import uk.co.braratra.android.library.eo.database.portal.SDIDatabaseStorageFolderPortal;
import uk.co.braratra.android.library.eo.portal.SDIStorageFolderPortal;
import uk.co.braratra.android.library.eo.server.job.SDIDownloadCatalogTrackJob;
import uk.co.braratra.android.library.eo.server.job.SDIDownloadPreviewTrackJob;
import uk.co.braratra.android.library.eo.server.job.SDIDownloadStreamTrackJob;
import uk.co.braratra.android.library.eo.server.job.SDIDownloadTrackJob;
import uk.co.braratra.android.library.stream.streamable.SDIDownloadUrlStreamable;
import uk.co.braratra.android.library.stream.streamable.SDILocalFileStreamable;
import uk.co.braratra.android.library.stream.streamable.util.SDIStreamableUtil;
import uk.co.braratra.android.library.stream.util.SDIStreamUtil;
import uk.co.braratra.android.library.util.SDIDownloadUtil;
import uk.co.braratra.commons.util.SCMServerUtil;

public class SDIMediaServer {

    /**
     * Set by static injection. It is read only in the CATALOG branch of buildStreamableInternal,
     * to decide whether catalog tracks may be cached to disk.
     */
    @Inject static SDIRuntimeConfig sRuntimeConfig;

    /**
     * Performs the actual row inserts in the three handle*CacheTrackAction methods.
     */
    @Inject static SDIDatabaseCacheTrackPortal sDatabaseCacheTrackPortal;

    /**
     * Supplies the storage folder for a newly planned cache row. It also maps a legacy file to its
     * storage-folder path.
     */
    @Inject static SDIDatabaseStorageFolderPortal sDatabaseStorageFolderPortal;

    private static final boolean DEBUG = false;

    /**
     * Thrown when no cache-track row can be resolved for playback. The connection thread shows its
     * toast, which asks for network or file-system access.
     */
    public static class NetworkFileSystemStreamableException extends StreamableException {

        private static final long serialVersionUID = 2017628589794886973L;

        public NetworkFileSystemStreamableException() {
        }

        public NetworkFileSystemStreamableException(String detailMessage) {
            super(detailMessage);
        }

        @Override
        public int getToastResourceId() {
            return R.string._problem_playing_track_network_or_file_system_required;
        }

    }

    /**
     * Same toast mechanism as the class above, with a message that asks only for network access.
     */
    public static class NetworkStreamableException extends StreamableException {

        private static final long serialVersionUID = -9032471954723274381L;

        public NetworkStreamableException() {
        }

        public NetworkStreamableException(String detailMessage) {
            super(detailMessage);
        }

        @Override
        public int getToastResourceId() {
            return R.string._problem_playing_track_network_required;
        }

    }

    /**
     * Base for failures the user should see. SlaveThread.run catches this type, shows a long toast
     * from getToastResourceId and then logs it, while any other exception is only logged.
     */
    public static abstract class StreamableException extends Exception {

        private static final long serialVersionUID = -2060304753578430774L;

        public StreamableException() {
        }

        public StreamableException(String detailMessage) {
            super(detailMessage);
        }

        abstract public int getToastResourceId();

    }

    /**
     * Marker for the outcome of a cache-track lookup. The handle*CacheTrackAction methods treat
     * every action that is not a UseCacheTrackAction as an InsertCacheTrackAction. A third
     * implementation would therefore fail there with ClassCastException.
     */
    public interface CacheTrackAction {
    }

    /**
     * Means an existing row is reused. The handlers return mTrack unchanged, without touching the
     * database.
     */
    public static class UseCacheTrackAction implements CacheTrackAction {

        public final SDIDbeCacheTrack mTrack;

        private UseCacheTrackAction(SDIDbeCacheTrack track) {
            if (track == null) {
                throw new IllegalArgumentException();
            }
            mTrack = track;
        }

    }

    /**
     * Describes a cache-track row still to be inserted. handleCacheTrackAction uses every field,
     * and mLocalFilename picks which insertCacheTrack overload it calls. The preview and catalog
     * handlers read only mFormat.
     */
    private static class InsertCacheTrackAction implements CacheTrackAction {

        private final SDIFormat mFormat;
        private final SDIDbeCacheTrack.TrackSource mTrackSource;
        private final SDIDbeCacheTrack.CacheState mCacheState;
        /**
         * Holds -1 for rows whose length is not yet known, such as new stream, download, preview
         * or catalog rows. For an imported legacy file it holds the file length.
         */
        private final int mContentLengthBytes;
        /**
         * May be null; neither constructor rejects it.
         */
        private final SDIDbeStorageFolder mStorageFolder;
        private final String mLocalFilename;

        /**
         * Leaves mLocalFilename null, so handleCacheTrackAction calls the insert overload without
         * a filename. Format, source and state must all be non-null, or IllegalArgumentException
         * is thrown.
         */
        private InsertCacheTrackAction(SDIFormat format, SDIDbeCacheTrack.TrackSource trackSource, SDIDbeCacheTrack.CacheState cacheState, int contentLengthBytes, SDIDbeStorageFolder storageFolder) {
            if (format == null || trackSource == null || cacheState == null) {
                throw new IllegalArgumentException();
            }
            mFormat = format;
            mTrackSource = trackSource;
            mCacheState = cacheState;
            mContentLengthBytes = contentLengthBytes;
            mLocalFilename = null;
            mStorageFolder = storageFolder;
        }

        /**
         * Used for a row that points at a file already on disk. The filename is required, so null
         * gets its own IllegalArgumentException message.
         */
        private InsertCacheTrackAction(SDIFormat format, SDIDbeCacheTrack.TrackSource trackSource, SDIDbeCacheTrack.CacheState cacheState, int contentLengthBytes, SDIDbeStorageFolder storageFolder, String localFilename) {
            if (format == null || trackSource == null || cacheState == null) {
                throw new IllegalArgumentException();
            }
            if (localFilename == null) {
                throw new IllegalArgumentException("filename cannot be null");
            }
            mFormat = format;
            mTrackSource = trackSource;
            mCacheState = cacheState;
            mContentLengthBytes = contentLengthBytes;
            mStorageFolder = storageFolder;
            mLocalFilename = localFilename;
        }

    }

    // request parameter names
    private static final String REQUEST_PARAMETER_REQUEST_TYPE = "request_type";
    private static final String REQUEST_PARAMETER_TRACK_ID = "track_id";
    private static final String REQUEST_PARAMETER_FILE = "file";
    private static final String REQUEST_PARAMETER_URL = "url";
    private static final String REQUEST_PARAMETER_CONTENT_LENGTH_BYTES = "content_length_bytes";
    private static final String REQUEST_PARAMETER_TRACK_SDI_ID = "track_sdi_id";
    private static final String REQUEST_PARAMETER_DESTINATION_FILE = "destination_file";
    private static final String REQUEST_PARAMETER_MAX_DOWNLOAD_BYTES = "max_download_bytes";
    private static final String REQUEST_PARAMETER_MIME_TYPE = "mime_type";
    /**
     * Every URL carries this parameter. buildStreamableInternal rejects a request before reading
     * anything else unless its first value equals sRequestToken.
     */
    private static final String REQUEST_PARAMETER_TOKEN = "token";

    /**
     * The localhost.
     */
    public static final String LOCALHOST = "http://127.0.0.1";

    private static final String UTF_8 = "UTF-8";
    /**
     * A uniformly random 130-bit number, drawn once per process and written in base 32, giving at
     * most 26 characters. Because it is regenerated each time the class loads, URLs built in an
     * earlier process stop working.
     */
    private static final String sRequestToken = new BigInteger(130, new SecureRandom()).toString(32);
    /**
     * findOpenPort treats MAX_PORT_NUMBER as exclusive, so ports 8100 to 8399 are tried (300 in
     * all).
     */
    private static final int MIN_PORT_NUMBER = 8100;
    private static final int MAX_PORT_NUMBER = 8400;

    /**
     * Handed to every connection thread. It is used for toasts and for building streamables.
     */
    private final Context mContext;
    /**
     * Non-null only while the server runs. It is guarded by the instance lock, since start, stop,
     * getPort and the URL builders are all synchronized.
     */
    private MasterThread mMasterThread;

    /**
     * Written into request_type with toString and read back with valueOf. Renaming a constant
     * therefore makes URLs already handed out fail to parse.
     */
    private enum RequestType {
        TRACK, PREVIEW_TRACK, CATALOG_TRACK, LOCAL_FILE, URL, SESSION_PURCHASED_STREAM_TRACK
    }

    /**
     * Null is rejected up front, because every connection thread later relies on this context.
     */
    public SDIMediaServer(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        mContext = context;
    }

    /**
     * Same as start, except that a bind failure is logged and null is returned. Callers must check
     * the result before chaining.
     */
    public synchronized SDIMediaServer startNoException() {
        try {
            return start();
        }
        catch (IOException ioe) {
            JSALogUtil.e("error starting media server", ioe);
            return null;
        }
    }

    /**
     * Idempotent: when a master thread already exists, the same instance is returned at once. The
     * port is bound in the MasterThread constructor, so an IOException here leaves mMasterThread
     * null and a later call can retry.
     */
    public synchronized SDIMediaServer start() throws IOException {
        if (mMasterThread != null) {
            return this;
        }
        // create new thread to handle incoming connections
        mMasterThread = new MasterThread(mContext);
        // start thread
        mMasterThread.start();
        return this;
    }

    /**
     * Returns a socket on the first free port in [portNumberMin, portNumberMax) on the loopback
     * address. Backlog 0 means the platform default. Example: if 8100 and 8101 are taken, the
     * third try returns a socket on 8102.
     */
    private static ServerSocket findOpenPort(final int portNumberMin, final int portNumberMax) throws IOException {
        final InetAddress loopback = InetAddress.getByName("127.0.0.1");
        for (int count = portNumberMin; count < portNumberMax; ++ count) {
            try {
                return new ServerSocket(count, 0, loopback);
            }
            catch (IOException ioe) {
                // keep counting
            }
        }
        // Reached only when every port in the range fails. Port 0 lets the system choose any free
        // port, so callers must read the port from getPort rather than assume the range.
        return new ServerSocket(0, 0, loopback); // next available port
    }

    /**
     * Closing the listening socket makes the blocked accept in MasterThread.run throw. The loop
     * logs that, sees isClosed and ends. Connections already accepted keep their own sockets and
     * carry on. Clearing the field lets start bind again, possibly on another port, so URLs built
     * earlier may stop reaching the server.
     */
    public synchronized SDIMediaServer stop() {
        if (mMasterThread == null) {
            return this;
        }
        try {
            mMasterThread.mSocket.close();
        }
        catch (IOException ioe) {
            JSALogUtil.e("error closing http server socket", ioe);
        }
        // get rid of the thread
        mMasterThread = null;
        return this;
    }

    /**
     * Gets the singleton instance.
     * 
     * @return The singleton.
     *
     * @deprecated use SDIApplication.getMediaServer() instead
     */
    @Deprecated
    public static SDIMediaServer getInstance() {
        return SDIApplication.getMediaServer();
    }

    /**
     * Accesses the server port. This may return `-1` if the server is not running.
     * 
     * @return An integer.
     */
    public synchronized int getPort() {
        // The URL builders treat -1 as "not running" and return null instead of a URL.
        return mMasterThread != null ? mMasterThread.mSocket.getLocalPort() : -1;
    }

    /**
     * Gets the socket address.
     * 
     * @return The socket address as a {@link java.net.SocketAddress}.
     */
    public synchronized java.net.SocketAddress getSocketAddress() {
        // Null when stopped, mirroring the -1 from getPort.
        return mMasterThread != null ? mMasterThread.mSocket.getLocalSocketAddress() : null;
    }

    /**
     * Owns the listening socket. The socket is bound in the constructor, so start reports bind
     * failures to its caller synchronously instead of on this thread.
     */
    private static final class MasterThread extends Thread {

        private final Context mContext;
        private final ServerSocket mSocket;

        private MasterThread(Context context) throws IOException {
            super("SDIMediaServer:MasterThread");
            mContext = context;
            mSocket = findOpenPort(MIN_PORT_NUMBER, MAX_PORT_NUMBER); // blocking socket
        }

        @Override
        public void run() {
            // Ending the loop depends on stop closing the socket. Errors from accept or from
            // starting a SlaveThread are logged, and the loop keeps accepting while the socket
            // stays open.
            while (!mSocket.isClosed()) {
                try {
                    new SlaveThread(mContext, mSocket.accept()).start(); // blocking socket
                }
                catch (Exception e) {
                    JSALogUtil.e("error handling socket connection", e);
                }
            }
        }


    }

    /**
     * Serves exactly one accepted connection on its own thread, so a slow stream never blocks
     * accept.
     */
    private static final class SlaveThread extends Thread {

        private final Context mContext;
        private final Socket mSocket;

        public SlaveThread(Context context, Socket socket) {
            super("SDIMediaServer.SlaveThread");
            mContext = context;
            mSocket = socket;
        }

        @Override
        public void run() {
            // Every exception ends here, so a failed request never reaches MasterThread or kills
            // the server.
            try {
                // handle the connection
                SDIMediaServer.onHandleConnection(mContext, mSocket);
            }
            catch (StreamableException se) {
                // show toast to the user
                JSAShowDebugToastRunnable.show(mContext, se.getToastResourceId(), Toast.LENGTH_LONG);
                JSALogUtil.e("error handling socket connection: " + this, se);
            }
            catch (Exception e) {
                JSALogUtil.e("error handling socket connection: " + this, e);
            }
        }
    }

    /**
     * Reads one GET request, builds a Streamable wired to this socket's own streams and start
     * offset, and passes it to the SDIStreamService singleton. The socket is not closed here. Any
     * exception propagates to SlaveThread.run, which decides between toast and log.
     */
    protected static void onHandleConnection(final Context context, final java.net.Socket socket) throws IOException, InterruptedException, StreamableException {
        final java.io.InputStream is  = socket.getInputStream();
        final java.io.OutputStream os = socket.getOutputStream();
        // Parsing reads the request from is, the same stream that is later handed to the
        // Streamable.
        final SDIStreamUtil.HttpGetRequestContents request = SDIStreamUtil.HttpGetRequestContents.parse(is);

        // The start offset comes from SDIStreamUtil.getRangeBytesFrom on the parsed request. Every
        // builder receives it so playback can resume mid-file.
        final SDIStreamService.Streamable streamable = buildStreamableInternal(context, request,
                SDIStreamUtil.getRangeBytesFrom(request), is, os);
        SDIStreamService.getInstance().stream(streamable);
    }

    /** build url to proxy a SDITrack */
    public synchronized String buildMediaServerUrl(final SDITrack track) throws java.io.UnsupportedEncodingException {
        if (track == null) {
            throw new IllegalArgumentException();
        }
        // Uses the local row id, not the SDI id. The TRACK branch looks it up again with
        // SDITrack.getById.
        return buildMediaServerUrl(track.get_id());
    }

    /** build url to proxy a SDITrack */
    public synchronized String buildMediaServerUrl(final long trackId) throws java.io.UnsupportedEncodingException {
        if (this.getPort() == -1) {
            return null;
        }
        final java.util.List<org.apache.http.NameValuePair> nameValuePairs = new java.util.ArrayList<org.apache.http.NameValuePair>();
        nameValuePairs.add(new org.apache.http.message.BasicNameValuePair(REQUEST_PARAMETER_TRACK_ID, Long.toString(trackId)));
        return buildMediaServerUrl(RequestType.TRACK, this.getPort(), nameValuePairs);
    }

    /** build url to proxy a java.io.File */
    public synchronized String buildMediaServerUrl(final File file, final String mimeType) throws java.io.UnsupportedEncodingException {
        // Rejects a null file first, so null is returned only when the server is not running.
        if (file == null) {
            throw new IllegalArgumentException();
        }
        if (this.getPort() == -1) {
            return null;
        }
        final java.util.List<org.apache.http.NameValuePair> nameValuePairs = new java.util.ArrayList<org.apache.http.NameValuePair>();
        // The absolute path is URL-encoded here, before the pair list itself is encoded. The
        // LOCAL_FILE branch applies URLDecoder.decode to the value it reads back.
        nameValuePairs.add(new org.apache.http.message.BasicNameValuePair(REQUEST_PARAMETER_FILE, java.net.URLEncoder.encode(file.getAbsolutePath(), UTF_8))); // all
        // file
        // paths
        // are
        // encoded
        if (mimeType != null) {
            // Optional. When omitted, the LOCAL_FILE branch passes a null MIME type to
            // SDILocalFileStreamable.
            nameValuePairs.add(new org.apache.http.message.BasicNameValuePair(REQUEST_PARAMETER_MIME_TYPE, mimeType));
        }
        return buildMediaServerUrl(RequestType.LOCAL_FILE, this.getPort(), nameValuePairs);
    }

    /** build url to proxy a SDITrack preview */
    public synchronized String buildMediaServerUrlPreview(final SDITrack track) throws java.io.UnsupportedEncodingException {
        if (track == null) {
            throw new IllegalArgumentException();
        }
        // Previews are keyed by the SDI id rather than the local row id, and resolve to PREVIEW
        // cache rows.
        return buildMediaServerUrlPreview(track.getSdiId());
    }

    /** build url to proxy a SDITrack preview */
    public synchronized String buildMediaServerUrlPreview(final long trackSdiId) throws java.io.UnsupportedEncodingException {
        if (this.getPort() == -1) {
            return null;
        }
        final java.util.List<org.apache.http.NameValuePair> nameValuePairs = new java.util.ArrayList<org.apache.http.NameValuePair>();
        nameValuePairs.add(new org.apache.http.message.BasicNameValuePair(REQUEST_PARAMETER_TRACK_SDI_ID, Long.toString(trackSdiId)));
        return buildMediaServerUrl(RequestType.PREVIEW_TRACK, this.getPort(), nameValuePairs);
    }

    /** build url to proxy a catalog track */
    public synchronized String buildMediaServerUrlCatalog(final long trackSdiId) throws java.io.UnsupportedEncodingException {
        if (this.getPort() == -1) {
            return null;
        }
        final java.util.List<org.apache.http.NameValuePair> nameValuePairs = new java.util.ArrayList<org.apache.http.NameValuePair>();
        // Uses the same parameter as the preview URL. The CATALOG_TRACK type is what selects the
        // catalog folder check and the runtime catalog-caching flag on the server side.
        nameValuePairs.add(new org.apache.http.message.BasicNameValuePair(REQUEST_PARAMETER_TRACK_SDI_ID, Long.toString(trackSdiId)));
        return buildMediaServerUrl(RequestType.CATALOG_TRACK, this.getPort(), nameValuePairs);
    }

    /** build url to proxy a java.net.URL */
    public synchronized String buildMediaServerUrlUrl(final String urlAddr) throws java.io.UnsupportedEncodingException {
        if (this.getPort() == -1) {
            return null;
        }
        final java.util.List<org.apache.http.NameValuePair> nameValuePairs = new java.util.ArrayList<org.apache.http.NameValuePair>();
        // Stored as given. The URL branch decodes the value with URLDecoder before opening it.
        nameValuePairs.add(new org.apache.http.message.BasicNameValuePair(REQUEST_PARAMETER_URL, urlAddr));

        return buildMediaServerUrl(RequestType.URL, this.getPort(), nameValuePairs);
    }

    /** build url to proxy a java.net.URL */
    protected synchronized String buildMediaServerUrlTest(final String urlAddr) throws java.io.UnsupportedEncodingException {
        // Builds the same URL as buildMediaServerUrlUrl.
        if (this.getPort() == -1) {
            return null;
        }
        final java.util.List<org.apache.http.NameValuePair> nameValuePairs = new java.util.ArrayList<org.apache.http.NameValuePair>();
        nameValuePairs.add(new org.apache.http.message.BasicNameValuePair(REQUEST_PARAMETER_URL, urlAddr));
        return buildMediaServerUrl(RequestType.URL, this.getPort(), nameValuePairs);
    }

    /** build url to proxy a java.net.URL */
    protected synchronized String buildMediaServerUrlTest(final String urlAddr, final int contentLengthBytes,
            final File destinationFile, final int maxDownloadBytes) throws java.io.UnsupportedEncodingException {
        if (this.getPort() == -1) {
            return null;
        }
        final java.util.List<org.apache.http.NameValuePair> nameValuePairs = new java.util.ArrayList<org.apache.http.NameValuePair>();
        nameValuePairs.add(new org.apache.http.message.BasicNameValuePair(REQUEST_PARAMETER_URL, urlAddr));
        nameValuePairs.add(new org.apache.http.message.BasicNameValuePair(REQUEST_PARAMETER_CONTENT_LENGTH_BYTES,
                Integer.toString(contentLengthBytes)));
        // The presence of destination_file switches the URL branch to the SDIDownloadUrlStreamable
        // constructor that also takes content length, destination and byte limit. That branch then
        // reads all three parameters. destinationFile must be non-null here, since getAbsolutePath
        // is called on it.
        nameValuePairs.add(new org.apache.http.message.BasicNameValuePair(REQUEST_PARAMETER_DESTINATION_FILE,
                destinationFile.getAbsolutePath()));
        nameValuePairs.add(new org.apache.http.message.BasicNameValuePair(REQUEST_PARAMETER_MAX_DOWNLOAD_BYTES,
                Integer.toString(maxDownloadBytes)));
        return buildMediaServerUrl(RequestType.URL, this.getPort(), nameValuePairs);
    }

    /** build url */
    public synchronized String buildMediaServerUrlSessionPurchasedStream(final long trackSdiId) throws java.io.UnsupportedEncodingException {
        if (this.getPort() == -1) {
            return null;
        }
        final java.util.List<org.apache.http.NameValuePair> nameValuePairs = new java.util.ArrayList<org.apache.http.NameValuePair>();
        // SESSION_PURCHASED_STREAM_TRACK is served network-only: no cache row is resolved and
        // nothing is cached.
        nameValuePairs.add(new org.apache.http.message.BasicNameValuePair(REQUEST_PARAMETER_TRACK_SDI_ID, Long.toString(trackSdiId)));
        return buildMediaServerUrl(RequestType.SESSION_PURCHASED_STREAM_TRACK, this.getPort(), nameValuePairs);
    }

    /**
     * Appends request_type and the token to the caller's list, changing that list.
     * JSANetworkUtil.encodeParameters then encodes the pairs into the query of a loopback URL on
     * the given port. Since the token goes last, every public builder only has to add its own
     * parameters.
     */
    private static String buildMediaServerUrl(final RequestType requestType, final int port,
            final java.util.List<org.apache.http.NameValuePair> nameValuePairs) throws java.io.UnsupportedEncodingException {
        nameValuePairs.add(new org.apache.http.message.BasicNameValuePair(REQUEST_PARAMETER_REQUEST_TYPE, requestType.toString()));
        nameValuePairs.add(new org.apache.http.message.BasicNameValuePair(REQUEST_PARAMETER_TOKEN, sRequestToken));
        return "http://127.0.0.1:" + port + "/?" + JSANetworkUtil.encodeParameters(nameValuePairs);
    }

    /**
     * Central dispatcher, with checks in a fixed order: token, request type, database, then a
     * builder per type. A missing or wrong token is rejected with IllegalArgumentException before
     * any other parameter is read. An unknown request_type name fails inside RequestType.valueOf.
     */
    private static SDIStreamService.Streamable buildStreamableInternal(final Context context,
            final SDIStreamUtil.HttpGetRequestContents request, final int rangeBytes, final InputStream socketInputStream,
            final OutputStream socketOutputStream) throws java.io.IOException, SDIMediaServer.StreamableException {
        if (context == null || request == null) {
            throw new IllegalArgumentException();
        }

        // Supplies the user's cache-streamed-music setting and the storage writability checks used
        // below.
        final SDIApplicationModel model = SDIApplication.getApplicationModel();

        final Map<String, List<String>> parameters = request.getParameters();
        final List<String> tokens = parameters.get(REQUEST_PARAMETER_TOKEN);
        // Only the first token value is compared; any further values are ignored.
        if (tokens == null || tokens.isEmpty() || !sRequestToken.equals(tokens.get(0))) {
            throw new IllegalArgumentException("request token invalid");
        }
        final RequestType requestType = RequestType.valueOf(parameters.get(REQUEST_PARAMETER_REQUEST_TYPE).get(0));

        // get database if not offline
        SQLiteDatabase database = null;
        {
            // The database stays null when no application or helper is available. The PREVIEW,
            // TRACK, CATALOG_TRACK and SESSION_PURCHASED_STREAM_TRACK builders reject a null
            // database with IllegalArgumentException, while LOCAL_FILE and URL never use it.
            SDIDbHelper dbHelper = null;
            if (SDIApplication.getApplication() != null) {
                dbHelper = SDIApplication.getDbHelper();
            }
            if (dbHelper != null) {
                database = dbHelper.getReadableDatabase();
            }
        }

        switch (requestType) {
            case PREVIEW_TRACK: {
                final boolean cacheStreamedMusic = model.getStreamModel().isCacheStreamedMusic();
                final boolean diskSpaceAvailable = SDIDownloadUtil.isDiskSpaceAvailableForStream(context);
                // All three conditions must hold, or cacheToDisk is false. Previews check only the
                // preview folder.
                final boolean cacheToDisk = cacheStreamedMusic && model.isPreviewStorageFolderWritable() && diskSpaceAvailable;
                final String trackSdiIdStr = parameters.get(REQUEST_PARAMETER_TRACK_SDI_ID).get(0);
                if (trackSdiIdStr == null) {
                    throw new IllegalStateException("track sdi id invalid");
                }
                return buildPreviewPlaybackStreamable(context, request, rangeBytes, socketInputStream, socketOutputStream,
                        cacheToDisk, Long.parseLong(trackSdiIdStr), database);
            }
            case TRACK: {
                // should we cache the streamed track?
                final boolean cacheStreamedMusic = model.getStreamModel().isCacheStreamedMusic();
                final boolean diskSpaceAvailable = SDIDownloadUtil.isDiskSpaceAvailableForStream(context);
                // Unlike previews, a local track needs both the stream and download folders
                // writable before its stream may be cached.
                final boolean cacheToDisk = cacheStreamedMusic && model.isStreamAndDownloadStorageFoldersWritable() && diskSpaceAvailable;
                final String trackIdStr = parameters.get(REQUEST_PARAMETER_TRACK_ID).get(0);
                if (trackIdStr == null) {
                    throw new IllegalStateException("track id invalid");
                }
                return buildServerPlaybackStreamable(context, request, rangeBytes, socketInputStream, socketOutputStream,
                        cacheToDisk, Long.parseLong(trackIdStr), database);
            }
            case CATALOG_TRACK: {
                // should we cache the streamed track?
                final boolean cacheStreamedMusic = model.getStreamModel().isCacheStreamedMusic();
                final boolean diskSpaceAvailable = SDIDownloadUtil.isDiskSpaceAvailableForStream(context);
                // Catalog caching adds the runtime flag as a fourth condition. Example: caching is
                // on, the folder is writable and space is free, but isCacheCatalogTracksToDisk is
                // false, so cacheToDisk is false.
                final boolean cacheToDisk = cacheStreamedMusic && model.isCatalogStorageFolderWritable() && diskSpaceAvailable &&
                        sRuntimeConfig.isCacheCatalogTracksToDisk();
                final String trackSdiIdStr = parameters.get(REQUEST_PARAMETER_TRACK_SDI_ID).get(0);
                if (trackSdiIdStr == null) {
                    throw new IllegalStateException("track sdi id invalid");
                }
                return buildCatalogPlaybackStreamable(context, request, rangeBytes, socketInputStream, socketOutputStream,
                        cacheToDisk, Long.parseLong(trackSdiIdStr), database);
            }
            case SESSION_PURCHASED_STREAM_TRACK: {
                // There is no cache decision here; this type always goes to the network-only
                // builder.
                final String trackSdiIdStr = parameters.get(REQUEST_PARAMETER_TRACK_SDI_ID).get(0);
                if (trackSdiIdStr == null) {
                    throw new IllegalStateException("track sdi id invalid");
                }
                return buildNetworkOnlyStreamPlaybackStreamable(context, request, rangeBytes, socketInputStream,
                        socketOutputStream, Long.parseLong(trackSdiIdStr), database);
            }
            case LOCAL_FILE: {
                // return stream
                final File file = new File(java.net.URLDecoder.decode(parameters.get(REQUEST_PARAMETER_FILE).get(0), UTF_8));
                final String mimeType = parameters.containsKey(REQUEST_PARAMETER_MIME_TYPE) ?
                        java.net.URLDecoder.decode(parameters.get(REQUEST_PARAMETER_MIME_TYPE).get(0), UTF_8) : null;
                return buildLocalFilePlaybackStreamable(context, request, rangeBytes, socketInputStream, socketOutputStream,
                        file, mimeType);
            }
            case URL: {
                final String urlAddr = java.net.URLDecoder.decode(parameters.get(REQUEST_PARAMETER_URL).get(0), UTF_8);
                if (urlAddr == null) {
                    throw new IllegalArgumentException("url invalid");
                }

                // return stream
                if (!parameters.containsKey(REQUEST_PARAMETER_DESTINATION_FILE)) {
                    // Without destination_file, the remote URL is streamed to the socket with no
                    // local copy.
                    return new SDIDownloadUrlStreamable(context, urlAddr, request, rangeBytes, socketInputStream, socketOutputStream);
                }
                else {

                    // These three values are read only in this branch, because
                    // buildMediaServerUrlTest sets them together with destination_file.
                    final int contentLengthBytes = Integer.parseInt(parameters.get(REQUEST_PARAMETER_CONTENT_LENGTH_BYTES).get(0));
                    final File destinationFile = new File(parameters.get(REQUEST_PARAMETER_DESTINATION_FILE).get(0));
                    final int maxDownloadBytes = Integer.parseInt(parameters.get(REQUEST_PARAMETER_MAX_DOWNLOAD_BYTES).get(0));
                    return new SDIDownloadUrlStreamable(context, urlAddr, request, rangeBytes, contentLengthBytes, destinationFile,
                            maxDownloadBytes, socketInputStream, socketOutputStream);
                }
            }
            // Every RequestType constant has a case above, so this is reached only if a constant
            // is added without adding a case.
            default: {
                throw new IllegalArgumentException("streamable cannot be determined from request type: " + parameters);
            }
        }
    }

    /**
     * Unwraps the track's SDI id and delegates. A null track or database is rejected before any
     * lookup.
     */
    public static SDIStreamService.CacheTrackDownloadPreviewTrackStreamable
    buildPreviewPlaybackStreamable(final Context context, final SDIStreamUtil.HttpGetRequestContents request,
                                   final int rangeBytes, final InputStream socketInputStream,
                                   final OutputStream socketOutputStream, final boolean cacheToDisk, final SDITrack track, final SQLiteDatabase database) throws SDIMediaServer.StreamableException {
        if (context == null || track == null || database == null) {
            throw new IllegalArgumentException();
        }
        return buildPreviewPlaybackStreamable(context, request, rangeBytes, socketInputStream, socketOutputStream, cacheToDisk, track.getSdiId(), database);
    }

    /**
     * Resolves or inserts the PREVIEW cache row, then has SDIStreamableUtil wrap it in a preview
     * streamable bound to the socket streams.
     */
    public static SDIStreamService.CacheTrackDownloadPreviewTrackStreamable
    buildPreviewPlaybackStreamable(final Context context, final SDIStreamUtil.HttpGetRequestContents request,
                                   final int rangeBytes, final InputStream socketInputStream,
                                   final OutputStream socketOutputStream, final boolean cacheToDisk, final long trackSdiId, final SQLiteDatabase database) throws SDIMediaServer.StreamableException {
        if (context == null || database == null) {
            throw new IllegalArgumentException();
        }
        // get/insert cache track
        final SDIDbeCacheTrack track = resolveCacheTrackRequestPreviewPlayback(context, database, trackSdiId);
        // A null row surfaces as NetworkFileSystemStreamableException, so the user sees a toast.
        // Insert failures in handlePreviewCacheTrackAction arrive as IllegalStateException instead
        // and are only logged.
        if (track == null) {
            throw new SDIMediaServer.NetworkFileSystemStreamableException("cache track cannot be resolved");
        }
        return SDIStreamableUtil.buildDownloadPreviewTrackStreamable(context, track, request, rangeBytes, socketInputStream, socketOutputStream, cacheToDisk);
    }

    public static SDIStreamService.CacheTrackDownloadCatalogTrackStreamable
    buildCatalogPlaybackStreamable(final Context context, final SDIStreamUtil.HttpGetRequestContents request,
                                   final int rangeBytes, final InputStream socketInputStream,
                                   final OutputStream socketOutputStream, final boolean cacheToDisk, final SDITrack track, final SQLiteDatabase database) throws SDIMediaServer.StreamableException {
        if (context == null || track == null || database == null) {
            throw new IllegalArgumentException();
        }
        return buildCatalogPlaybackStreamable(context, request, rangeBytes, socketInputStream, socketOutputStream, cacheToDisk, track.getSdiId(), database);
    }

    /**
     * Catalog counterpart of the preview builder. It reads the Wi-Fi state at request time, which
     * picks the format of a newly inserted catalog row.
     */
    public static SDIStreamService.CacheTrackDownloadCatalogTrackStreamable
    buildCatalogPlaybackStreamable(final Context context, final SDIStreamUtil.HttpGetRequestContents request,
                                   final int rangeBytes, final InputStream socketInputStream,
                                   final OutputStream socketOutputStream, final boolean cacheToDisk, final long trackSdiId, final SQLiteDatabase database) throws SDIMediaServer.StreamableException {
        if (context == null || database == null) {
            throw new IllegalArgumentException();
        }
        // get/insert cache track
        final SDIDbeCacheTrack track = resolveCacheTrackRequestCatalogPlayback(context, database, trackSdiId, SDIApplication.getDeviceState().isWifiConnected());
        if (track == null) {
            throw new SDIMediaServer.NetworkFileSystemStreamableException("cache track cannot be resolved");
        }
        return SDIStreamableUtil.buildDownloadCatalogTrackStreamable(context, track, request, rangeBytes, socketInputStream, socketOutputStream, cacheToDisk);
    }

    /**
     * Looks up the local track by row id and rejects a missing one with IllegalStateException
     * before resolving a cache row.
     */
    public static SDIStreamService.Streamable
    buildServerPlaybackStreamable(final Context context, final SDIStreamUtil.HttpGetRequestContents request,
                               final int rangeBytes, final InputStream socketInputStream,
                               final OutputStream socketOutputStream, final boolean cacheToDisk, final long trackId, final SQLiteDatabase database) throws StreamableException {
        if (context == null || database == null) {
            throw new IllegalArgumentException();
        }
        // get track
        final SDITrack.TaggedTrack track = SDITrack.getById(database, trackId);
        if (track == null) {
            throw new IllegalStateException("track cannot be retrieved");
        }
        return buildServerPlaybackStreamable(context, request, rangeBytes, socketInputStream, socketOutputStream, cacheToDisk, track, database);
    }

    /**
     * Resolves the cache row for a local track using the current Wi-Fi state, then lets the row's
     * source choose the playback path.
     */
    private static SDIStreamService.Streamable
    buildServerPlaybackStreamable(final Context context, final SDIStreamUtil.HttpGetRequestContents request,
                               final int rangeBytes, final InputStream socketInputStream,
                               final OutputStream socketOutputStream, final boolean cacheToDisk, final SDITrack track, final SQLiteDatabase database) throws SDIMediaServer.StreamableException {
        if (context == null || track == null || database == null) {
            throw new IllegalArgumentException();
        }
        // get/insert cache track
        final SDIDbeCacheTrack cacheTrack = resolveCacheTrackRequestPlayback(context, database, track, SDIApplication.getDeviceState().isWifiConnected());
        // A null row means resolution hit an IOException and the transaction was rolled back.
        if (cacheTrack == null) {
            throw new SDIMediaServer.NetworkFileSystemStreamableException("cache track cannot be resolved");
        }
        return buildCacheTrackPlaybackStreamable(context, request, rangeBytes, socketInputStream, socketOutputStream, cacheToDisk, cacheTrack);
    }

    /**
     * The row's source decides the path. DOWNLOAD rows are played from their local file, which
     * throws IllegalArgumentException if the file is gone. Any other source goes to
     * SDIStreamableUtil.buildStreamable, which receives the cacheToDisk decision.
     */
    private static SDIStreamService.Streamable buildCacheTrackPlaybackStreamable(final Context context,
            final SDIStreamUtil.HttpGetRequestContents request, final int rangeBytes, final InputStream socketInputStream,
            final OutputStream socketOutputStream, final boolean cacheToDisk, final SDIDbeCacheTrack track)
            throws SDIMediaServer.StreamableException {
        if (context == null || track == null) {
            throw new IllegalArgumentException();
        }

        // play back the track
        if (track.getTrackSource().equals(SDIDbeCacheTrack.TrackSource.DOWNLOAD)) {
            return buildLocalFilePlaybackStreamable(context, request, rangeBytes, socketInputStream,
                    socketOutputStream, track.getLocalFile(), null);
        }
        else {
            return SDIStreamableUtil.buildStreamable(context, track, request, rangeBytes, socketInputStream,
                    socketOutputStream, cacheToDisk);
        }
    }

    /**
     * The file must exist when the request arrives. A missing file raises
     * IllegalArgumentException, which the connection thread logs without a toast.
     */
    public static SDIStreamService.LocalFileStreamable
    buildLocalFilePlaybackStreamable(final Context context, final SDIStreamUtil.HttpGetRequestContents request,
                                        final int rangeBytes, final InputStream socketInputStream,
                                        final OutputStream socketOutputStream, final File file, final String mimeType)
            throws StreamableException {
        if (context == null || file == null) {
            throw new IllegalArgumentException();
        }
        if (!file.exists()) {
            throw new IllegalArgumentException("file does not exist: " + file);
        }
        return new SDILocalFileStreamable(file, mimeType, rangeBytes, socketInputStream, socketOutputStream);
    }

    /**
     * Resolves no cache row. The format comes from SDIDownloadStreamTrackJob.getInitialFileFormat
     * for the current Wi-Fi state and the given database.
     */
    public static SDIStreamService.DownloadStreamTrackStreamable
    buildNetworkOnlyStreamPlaybackStreamable(final Context context, final SDIStreamUtil.HttpGetRequestContents request,
                                             final int rangeBytes, final InputStream socketInputStream,
                                             final OutputStream socketOutputStream, final long trackId, final SQLiteDatabase database) throws SDIMediaServer.StreamableException {
        if (context == null || database == null) {
            throw new IllegalArgumentException();
        }
        return SDIStreamableUtil.buildRawDownloadStreamTrackStreamable(context, trackId,
                SDIDownloadStreamTrackJob.getInitialFileFormat(SDIApplication.getDeviceState().isWifiConnected(),
                        database), request, rangeBytes, socketInputStream, socketOutputStream);
    }

    /**
     * Catalog counterpart of the network-only builder. Its format comes from
     * SDIDownloadCatalogTrackJob.getInitialFileFormat.
     */
    public static SDIStreamService.DownloadCatalogTrackStreamable
    buildNetworkOnlyCatalogPlaybackStreamable(final Context context, final SDIStreamUtil.HttpGetRequestContents request,
            final int rangeBytes, final InputStream socketInputStream,
            final OutputStream socketOutputStream, final long trackId, final SQLiteDatabase database) throws SDIMediaServer.StreamableException {
        if (context == null || database == null) {
            throw new IllegalArgumentException();
        }
        return SDIStreamableUtil.buildRawDownloadCatalogTrackStreamable(context, trackId,
                SDIDownloadCatalogTrackJob.getInitialFileFormat(SDIApplication.getDeviceState().isWifiConnected(),
                        database), request, rangeBytes, socketInputStream, socketOutputStream);
    }

    public static boolean insertOnLegacyFileCacheTrack(final Context context, final SQLiteDatabase database,
            final SDITrack track) {
        try {
            // Returns true only when a legacy file was recorded as a new row. It returns false
            // when a DOWNLOAD row already exists, when no usable legacy file is found, and when
            // anything at all is thrown.
            return resolveCacheTrackRequestLegacyFile(context, database, track) != null;
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Lookup and insert run in one transaction, so the choice and the new row are committed
     * together. On IOException the error is logged and null is returned, and because
     * setTransactionSuccessful was never reached, endTransaction in finally rolls back. Runtime
     * exceptions also roll back but still propagate. The database must be non-null, as it is used
     * before any check.
     */
    public static SDIDbeCacheTrack resolveCacheTrackRequestPlayback(final Context context, final SQLiteDatabase database, final SDITrack track,
                                                             final boolean wifiConnected) {
        // handle cache track action in a transaction
        database.beginTransaction();
        try {
            // find best match, insert if not currently covered
            final CacheTrackAction action = getCacheTrackActionPlayback(context, database, track, wifiConnected);
            // create cache track if necessary
            final SDIDbeCacheTrack result = handleCacheTrackAction(context, database, track, action);

            // set the transaction successful
            database.setTransactionSuccessful();
            return result;
        }
        catch (IOException ioe) {
            JSALogUtil.e("error resolving cache track request for playback: " + track, ioe);
            return null;
        }
        finally {
            database.endTransaction();
        }
    }

    private static CacheTrackAction
    getCacheTrackActionPlayback(final Context context, final SQLiteDatabase database, final SDITrack track,
                              final boolean wifiConnected) throws IOException {
        if (context == null || track == null) {
            throw new IllegalArgumentException();
        }
        // find best match, insert if not currently covered
        final String trackId = Long.toString(track.get_id());
        // Loads every cache row whose external id is the local row id, whatever its source, and
        // sorts them out in memory.
        final Collection<SDIDbeCacheTrack> existingTracks = SDIApplication.getDbHelper().getTable(SDIDbeCacheTrack.class).getSelectedItems(
                "sdicachetrack_external_id", trackId, database, true);

        return getCacheTrackActionPlayback(context, existingTracks, wifiConnected);
    }

    /**
     * Preference order: first a complete STREAM or DOWNLOAD row, then a STREAM row in the initial
     * stream format, and otherwise a new INCOMPLETE STREAM row. Example: given a complete DOWNLOAD
     * row and an incomplete STREAM row, the DOWNLOAD row is reused and played from disk.
     */
    private static CacheTrackAction getCacheTrackActionPlayback(final Context context,
                                                              final Collection<SDIDbeCacheTrack> trackItems,
                                                              final boolean wifiConnected) throws IOException {
        if (context == null || trackItems == null) {
            throw new IllegalArgumentException();
        }
        // check for existing complete cache track
        final UseCacheTrackAction track = getCacheTrackActionComplete(context, trackItems,
                new SDIDbeCacheTrack.TrackSource[]{SDIDbeCacheTrack.TrackSource.STREAM, SDIDbeCacheTrack.TrackSource.DOWNLOAD});
        // When nothing complete exists, the format is chosen from the Wi-Fi state. A row is reused
        // only if its derived format equals that choice.
        if (track != null) {
            return track;
        }
        // get format
        final SDIFormat format = SDIDownloadStreamTrackJob.getInitialFileFormat(wifiConnected, SDIApplication.getApplication() != null ?
                SDIApplication.getDbHelper().getReadableDatabase() : null);
        // use or insert cache track with format
        return getCacheTrackActionWithFormat(context, trackItems, SDIDbeCacheTrack.TrackSource.STREAM, format);
    }

    /**
     * Same transaction and error handling as resolveCacheTrackRequestPlayback. Here the action
     * plans a DOWNLOAD row, and didPurchase feeds the format choice for audio tracks.
     */
    public static SDIDbeCacheTrack resolveCacheTrackRequestActiveDownload(final Context context, final SQLiteDatabase database,
                                                                   final SDITrack track, final boolean wifiConnected,
                                                                   final boolean didPurchase) {

        // handle cache track action in a transaction
        database.beginTransaction();
        try {
            // find best match, insert if not currently covered
            final CacheTrackAction action = getCacheTrackActionActiveDownload(context, database, track, wifiConnected, didPurchase);
            // create cache track if necessary
            final SDIDbeCacheTrack result = handleCacheTrackAction(context, database, track, action);

            // set the transaction successful
            database.setTransactionSuccessful();
            return result;
        }
        catch (IOException ioe) {
            JSALogUtil.e("error resolving cache track request for active download: " + track, ioe);
            return null;
        }
        finally {
            database.endTransaction();
        }
    }

    private static CacheTrackAction getCacheTrackActionActiveDownload(final Context context,
                                                                      final SQLiteDatabase database,
                                                                      final SDITrack track,
                                                                      final boolean wifiConnected,
                                                                      final boolean didPurchase) throws IOException {
        if (context == null || track == null) {
            throw new IllegalArgumentException();
        }

        final String trackId = Long.toString(track.get_id());
        final JSATypedDbBase cacheTracksTable = SDIApplication.getDbHelper().getTable(SDIDbeCacheTrack.class);
        final List<SDIDbeCacheTrack> trackItems = new ArrayList<SDIDbeCacheTrack>();
        try {
            // An IncompatibleClassChangeError from the query is reported to Crashlytics and
            // swallowed. The list stays empty, so a new DOWNLOAD row is planned rather than
            // reusing one.
            trackItems.addAll(cacheTracksTable.getSelectedItems("sdicachetrack_external_id", trackId, database, true));
        }
        catch (java.lang.IncompatibleClassChangeError e) {
            Crashlytics.logException(e);
        }

        return getCacheTrackActionActiveDownload(context, track.get_id(), trackItems, wifiConnected, didPurchase);
    }

    /**
     * Reloads the track by id with the helper's readable database; a missing track raises
     * IOException, which the resolve method turns into null. With no match, the new DOWNLOAD row
     * goes to STREAM_EXTERNAL, since getCacheTrackActionWithFormat special-cases only PREVIEW.
     */
    private static CacheTrackAction getCacheTrackActionActiveDownload(final Context context,
                                                                      final long trackId,
                                                                      final Collection<SDIDbeCacheTrack> trackItems,
                                                                      final boolean wifiConnected,
                                                                      final boolean didPurchase) throws IOException {
        if (context == null || trackItems == null) {
            throw new IllegalArgumentException();
        }

        final SQLiteDatabase database = SDIApplication.getApplication() != null ?
                SDIApplication.getDbHelper().getReadableDatabase() : null;
        // get track object
        final SDITrack.TaggedTrack track = SDITrack.getById(database, trackId);
        if (track == null) {
            throw new IOException("track could not be retrieved from database: " + trackId);
        }
        // determine format
        final SDIFormat format;
        // Audio tracks get a format chosen for the user from the server access token, shop id,
        // Wi-Fi state and didPurchase.
        if (track.isAudioTrack()) {
            final SDIApplicationModel model = SDIApplication.getApplicationModel();
            final JSATuple<String, String> accessToken = model.getServerAccessToken();
            final String shopId = model.getPreferencesModel().getShopId();
            format = SDIDownloadTrackJob.getInitialLockerTrackFileFormatForUser(context, wifiConnected,
                    didPurchase, database, trackId, new SCMServerUtil.ServerAccessToken(accessToken), shopId);
        }
        else {
            final List<SDIFormat> formats = SDITrackFormat.getFormatsForTrackId(database, trackId);
            // Non-audio tracks take the first listed format. With no formats, IOException is
            // raised and the resolve method returns null.
            if (formats.size() == 0) {
                throw new IOException("no formats available for track: " + trackId);
            }
            format = formats.get(0);
        }

        // create track action
        return getCacheTrackActionWithFormat(context, trackItems, SDIDbeCacheTrack.TrackSource.DOWNLOAD, format);
    }

    /**
     * Keyed by SDI id. An IllegalStateException from handlePreviewCacheTrackAction is not caught
     * here: it rolls back the transaction and propagates to the connection thread.
     */
    public static SDIDbeCacheTrack resolveCacheTrackRequestPreviewPlayback(final Context context, final SQLiteDatabase database,
                                                                    final long trackSdiId) {
        // handle cache track action in a transaction
        database.beginTransaction();
        try {
            // find best match, insert if not currently covered
            final CacheTrackAction action = getCacheTrackActionPreviewPlayback(context, database, trackSdiId);
            // create cache track if necessary
            final SDIDbeCacheTrack result = handlePreviewCacheTrackAction(context, database, trackSdiId, action);
            // set the preview transaction successful
            database.setTransactionSuccessful();
            return result;
        }
        catch (IOException ioe) {
            JSALogUtil.e("error resolving cache track request for preview playback: " + trackSdiId, ioe);
            return null;
        }
        finally {
            database.endTransaction();
        }
    }

    /**
     * Same structure as the preview resolution, but for CATALOG rows. The Wi-Fi state only matters
     * when a new row has to be planned.
     */
    public static SDIDbeCacheTrack resolveCacheTrackRequestCatalogPlayback(final Context context, final SQLiteDatabase database,
                                                                           final long trackSdiId, final boolean wifiConnected) {
        // handle cache track action in a transaction
        database.beginTransaction();
        try {
            // find best match, insert if not currently covered
            final CacheTrackAction action = getCacheTrackActionCatalogPlayback(context, database, trackSdiId, wifiConnected);
            // create cache track if necessary
            final SDIDbeCacheTrack result = handleCatalogCacheTrackAction(context, database, trackSdiId, action);
            // set the transaction successful
            database.setTransactionSuccessful();
            return result;
        }
        catch (IOException ioe) {
            JSALogUtil.e("error resolving cache track request for catalog playback: " + trackSdiId, ioe);
            return null;
        }
        finally {
            database.endTransaction();
        }
    }

    private static CacheTrackAction
    getCacheTrackActionPreviewPlayback(final Context context, final SQLiteDatabase database, final long trackSdiId) throws IOException {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        final JSATypedDbBase table = SDIApplication.getDbHelper().getTable(SDIDbeCacheTrack.class);
        // find best match, insert if not currently covered
        final Collection<SDIDbeCacheTrack> existingTracks = table.getSelectedItems(new String[]{
                "sdicachetrack_external_id", "sdicachetrack_track_source"}, new String[]{Long.toString(trackSdiId),
                SDIDbeCacheTrack.TrackSource.PREVIEW.toString()}, database, true);
        return getCacheTrackActionPreviewPlayback(context, existingTracks);
    }

    private static CacheTrackAction
    getCacheTrackActionPreviewPlayback(final Context context, final Collection<SDIDbeCacheTrack> trackItems) throws IOException {
        if (context == null || trackItems == null) {
            throw new IllegalArgumentException();
        }

        // get the preview format
        final SQLiteDatabase database = SDIApplication.getApplication() != null ?
                SDIApplication.getDbHelper().getReadableDatabase() : null;
        // The preview format depends only on the database, not on the Wi-Fi state, so a stored
        // preview row is reused regardless of network.
        final SDIFormat previewFormat = SDIDownloadPreviewTrackJob.getFileFormat(database);
        // insert new or use existing
        return getCacheTrackActionWithFormat(context, trackItems, SDIDbeCacheTrack.TrackSource.PREVIEW, previewFormat);
    }

    private static CacheTrackAction getCacheTrackActionCatalogPlayback(final Context context, final SQLiteDatabase database,
            final long trackSdiId, final boolean wifiConnected) throws IOException {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        final JSATypedDbBase table = SDIApplication.getDbHelper().getTable(SDIDbeCacheTrack.class);
        // find best match, insert if not currently covered
        final Collection<SDIDbeCacheTrack> existingTracks = table.getSelectedItems(new String[]{
                "sdicachetrack_external_id", "sdicachetrack_track_source"}, new String[]{Long.toString(trackSdiId),
                SDIDbeCacheTrack.TrackSource.CATALOG.toString()}, database, true);
        return getCacheTrackActionCatalogPlayback(context, existingTracks, wifiConnected);
    }

    private static CacheTrackAction getCacheTrackActionCatalogPlayback(final Context context,
            final Collection<SDIDbeCacheTrack> trackItems, final boolean wifiConnected) throws IOException {
        if (context == null || trackItems == null) {
            throw new IllegalArgumentException();
        }
        // get the catalog format
        final SDIFormat catalogFormat = SDIDownloadCatalogTrackJob.getInitialFileFormat(wifiConnected,
                SDIApplication.getApplication() != null ?
                        SDIApplication.getDbHelper().getReadableDatabase() : null);
        // insert new or use existing
        return getCacheTrackActionWithFormat(context, trackItems, SDIDbeCacheTrack.TrackSource.CATALOG, catalogFormat);
    }

    /**
     * Imports a legacy file as a DOWNLOAD row, but only when the track has no DOWNLOAD row yet.
     * IOException is not caught here, so it propagates after rollback; that is why
     * insertOnLegacyFileCacheTrack catches everything.
     */
    public static SDIDbeCacheTrack resolveCacheTrackRequestLegacyFile(final Context context, final SQLiteDatabase database,
                                                               final SDITrack track) throws IOException {
        if (context == null || database == null || track == null) {
            throw new IllegalArgumentException();
        }
        // handle cache track action in a transaction
        final String trackId = Long.toString(track.get_id());
        database.beginTransaction();
        try {
            final int downloadCacheTrackCount = SDIApplication.getDbHelper().getTable(SDIDbeCacheTrack.class).getSelectedItems(
                    new String[]{"sdicachetrack_external_id", "sdicachetrack_track_source"},
                    new String[]{trackId, SDIDbeCacheTrack.TrackSource.DOWNLOAD.toString()}, database, true).size();
            // only looks for legacy file if no cache track exists
            if (downloadCacheTrackCount != 0) {
                // Returning here skips setTransactionSuccessful. The read-only transaction is
                // simply ended with nothing written.
                return null;
            }
            // find best match, insert if not currently covered
            final CacheTrackAction action = getCacheTrackActionLegacyFile(context, track);
            // create cache track if necessary
            final SDIDbeCacheTrack result = action != null ? handleCacheTrackAction(context, database, track, action) : null;
            // set the transaction successful
            database.setTransactionSuccessful();
            return result;
        }
        finally {
            database.endTransaction();
        }
    }

    /**
     * Returns an action that records a legacy file as a COMPLETE DOWNLOAD row. It returns null
     * when no legacy file is found, or when the file is missing or empty. SDITrackHelper picks the
     * file and its format from the track's known formats.
     */
    private static InsertCacheTrackAction getCacheTrackActionLegacyFile(final Context context, final SDITrack track) throws IOException {
        final SQLiteDatabase database;
        if (SDIApplication.getApplication() != null) {
            database = SDIApplication.getDbHelper().getReadableDatabase();
        }
        else {
            database = null;
        }

        final JSATuple<File, SDIFormat> result = SDITrackHelper.findServerTrackLegacyFile(context, database, track,
                SDITrackFormat.getFormatsForTrackId(database, track.get_id()));
        if (result == null) {
            return null;
        }
        // check legacy file exists and is not empty
        final File file = result.getA();
        final SDIFormat format = result.getB();
        // A zero-length file is treated as absent, so an empty leftover is never registered as
        // complete.
        if (!file.exists() || file.length() == 0) {
            return null;
        }
        // get storage folder path
        final SDIStorageFolderPortal.StorageFolderPath<SDIDbeStorageFolder> path = sDatabaseStorageFolderPortal.getStorageFolderPath(file,
                SDIDbeStorageFolder.FolderType.ROOT_PRIMARY_EXTERNAL, SDIDbeStorageFolder.FolderType.USER_FILES_SECONDARY_EXTERNAL,
                SDIDbeStorageFolder.FolderType.CUSTOM_DOWNLOAD_EXTERNAL);
        // The file must lie under a root primary external, secondary external user-files or custom
        // download folder. Otherwise IOException is raised and the whole import fails.
        if (path == null) {
            throw new IOException("error retrieving storage folder path for legacy file: " + file);
        }
        // The row records the folder and the path returned by the portal. The file length, cast to
        // int, becomes the content length.
        return new InsertCacheTrackAction(format, SDIDbeCacheTrack.TrackSource.DOWNLOAD,
                SDIDbeCacheTrack.CacheState.COMPLETE, (int)file.length(), path.getStorageFolder(), path.getPath());
    }

    /**
     * Reuses the row at index 0, after sorting by bitrate, among rows with this exact derived
     * format and source. Otherwise it plans an INCOMPLETE row with length -1, placed in
     * PREVIEW_EXTERNAL for previews and in STREAM_EXTERNAL for every other source.
     */
    private static CacheTrackAction getCacheTrackActionWithFormat(final Context context,
            final Collection<SDIDbeCacheTrack> trackItems, final SDIDbeCacheTrack.TrackSource trackSource, final SDIFormat format)
            throws IOException {
        // get matching track format cache tracks
        final List<SDIDbeCacheTrack> matchingFormatCacheTracks = JSAArrayUtil.filter(trackItems,
                new JSAArrayUtil.FilterFunction<SDIDbeCacheTrack>() {
                    @Override public boolean filter(final SDIDbeCacheTrack item) {
                        // Rows with no derived format are dropped. That also keeps the comparator
                        // below from ever seeing a null format.
                        return item.getDerivedFormat() != null && item.getDerivedFormat().equals(format) &&
                                item.getTrackSource().equals(trackSource);
                    }
                });
        // order by format bitrate
        Collections.sort(matchingFormatCacheTracks, new Comparator<SDIDbeCacheTrack>() {
            @Override public int compare(final SDIDbeCacheTrack lhs, final SDIDbeCacheTrack rhs) {
                return JSAIntegerUtil.compareTo(lhs.getDerivedFormat().getBitrate(), rhs.getDerivedFormat().getBitrate());
            }
        });
        // use existing cache track
        if (matchingFormatCacheTracks.size() != 0) {
            // Reuse wins over insert, so repeated requests for the same track and format share one
            // row.
            return new UseCacheTrackAction(matchingFormatCacheTracks.get(0));
        }
        // get storage folder for source
        final SDIDbeStorageFolder.FolderType folderType = trackSource.equals(SDIDbeCacheTrack.TrackSource.PREVIEW)
                ? SDIDbeStorageFolder.FolderType.PREVIEW_EXTERNAL : SDIDbeStorageFolder.FolderType.STREAM_EXTERNAL;
        final SDIDbeStorageFolder storageFolder = sDatabaseStorageFolderPortal.getStorageFolder(folderType);
        // insert a new cache track with the format
        return new InsertCacheTrackAction(format, trackSource,
                SDIDbeCacheTrack.CacheState.INCOMPLETE, -1, storageFolder);
    }

    /**
     * Picks, among complete rows with a derived format and one of the given sources, the one at
     * index 0 after sorting by bitrate. Example: given rows for STREAM complete, DOWNLOAD
     * incomplete and PREVIEW complete with sources {STREAM, DOWNLOAD}, only the STREAM row passes.
     */
    private static UseCacheTrackAction getCacheTrackActionComplete(final Context context,
            final Collection<SDIDbeCacheTrack> trackItems, final SDIDbeCacheTrack.TrackSource[] trackSources) {
        // get matching track format cache tracks
        final List<SDIDbeCacheTrack> matchingFormatCacheTracks = JSAArrayUtil.filter(trackItems,
                new JSAArrayUtil.FilterFunction<SDIDbeCacheTrack>() {
                    @Override public boolean filter(final SDIDbeCacheTrack item) {
                        return item.isDownloadComplete() && item.getDerivedFormat() != null &&
                                JSAArrayUtil.contains(trackSources, item.getTrackSource());
                    }
                });
        // order by format bitrate
        Collections.sort(matchingFormatCacheTracks, new Comparator<SDIDbeCacheTrack>() {
            @Override public int compare(final SDIDbeCacheTrack lhs, final SDIDbeCacheTrack rhs) {
                return JSAIntegerUtil.compareTo(lhs.getDerivedFormat().getBitrate(), rhs.getDerivedFormat().getBitrate());
            }
        });
        // Null means no complete row exists, and the caller falls back to the format-based choice.
        return matchingFormatCacheTracks.size() != 0 ? new UseCacheTrackAction(matchingFormatCacheTracks.get(0)) : null;
    }

    /**
     * Turns an action into a row. A use action returns its row directly. An insert action is
     * inserted through the portal and then reread through the typed table, so the caller gets the
     * stored version. A null at either step raises IOException; the calling resolve method handles
     * it.
     */
    private static SDIDbeCacheTrack handleCacheTrackAction(final Context context, final SQLiteDatabase database, final SDITrack track, final CacheTrackAction action) throws IOException {
        // if no action, throw runtime exception
        if (action == null) {
            throw new IllegalStateException("cache track action invalid");
        }
        // get typed db cache track
        final JSATypedDbBase table = SDIApplication.getDbHelper().getTable(SDIDbeCacheTrack.class);
        // handle use existing
        final UseCacheTrackAction use = action instanceof UseCacheTrackAction ? (UseCacheTrackAction)action : null;
        if (use != null) {
            return use.mTrack;
        }
        // insert cache track
        final InsertCacheTrackAction insert = (InsertCacheTrackAction)action;
        final SDIDbeCacheTrack insertedCacheTrack;
        // A filename is present only for legacy-file imports. Every other insert goes through the
        // overload without a local filename.
        if (insert.mLocalFilename != null) {
            insertedCacheTrack = sDatabaseCacheTrackPortal.insertCacheTrack(track, insert.mFormat, insert.mTrackSource, insert.mCacheState,
                    insert.mContentLengthBytes, insert.mLocalFilename, insert.mStorageFolder);
        }
        else {
            insertedCacheTrack = sDatabaseCacheTrackPortal.insertCacheTrack(track, insert.mFormat, insert.mTrackSource, insert.mCacheState,
                    insert.mContentLengthBytes, insert.mStorageFolder);
        }
        if (insertedCacheTrack == null) {
            throw new IOException("new track cannot be inserted from action: " + action);
        }
        // get inserted cache track
        final SDIDbeCacheTrack newCacheTrackResult = (SDIDbeCacheTrack)table.getItem(insertedCacheTrack, database, true);
        if (newCacheTrackResult == null) {
            throw new IOException("error retrieving track after insert from action: " + action);
        }
        return newCacheTrackResult;
    }

    /**
     * Preview variant: it passes only the format, with length -1, to insertPreviewCacheTrack and
     * ignores the action's source, state and folder. Both a null insert and an IOException become
     * IllegalStateException, which the resolve method does not catch. A null from the reread is
     * returned as is.
     */
    private static SDIDbeCacheTrack handlePreviewCacheTrackAction(final Context context, final SQLiteDatabase database, final long trackId, final CacheTrackAction action) {
        // if no action, throw runtime exception
        if (action == null) {
            throw new IllegalStateException("cache track action invalid");
        }
        // get typed db cache track
        final JSATypedDbBase table = SDIApplication.getDbHelper().getTable(SDIDbeCacheTrack.class);
        // handle use existing
        final UseCacheTrackAction use = action instanceof UseCacheTrackAction ? (UseCacheTrackAction)action : null;
        if (use != null) {
            return use.mTrack;
        }
        // insert cache track
        final InsertCacheTrackAction insert = (InsertCacheTrackAction)action;
        try {
            final SDIDbeCacheTrack insertedCacheTrack = sDatabaseCacheTrackPortal.insertPreviewCacheTrack(trackId, insert.mFormat, -1);
            if (insertedCacheTrack == null) {
                throw new IllegalStateException("new track cannot be inserted: " + trackId + " " + insert.mFormat);
            }
            // get inserted cache track
            return (SDIDbeCacheTrack)table.getItem(insertedCacheTrack, database, true);
        }
        catch (IOException ioe) {
            JSALogUtil.e("error inserting cache track: " + trackId + " " + insert.mFormat, ioe);
            throw new IllegalStateException("new track cannot be inserted: " + trackId + " " + insert.mFormat);
        }
    }

    /**
     * Catalog variant with the same shape: only the format and -1 reach insertCatalogCacheTrack.
     * Failures become IllegalStateException, which escapes resolveCacheTrackRequestCatalogPlayback
     * after rollback.
     */
    private static SDIDbeCacheTrack handleCatalogCacheTrackAction(final Context context, final SQLiteDatabase database,
            final long trackSdiId, final CacheTrackAction action) {
        // if no action, throw runtime exception
        if (action == null) {
            throw new IllegalStateException("cache track action invalid");
        }
        // get typed db cache track
        final JSATypedDbBase table = SDIApplication.getDbHelper().getTable(SDIDbeCacheTrack.class);
        // handle use existing
        final UseCacheTrackAction use = action instanceof UseCacheTrackAction ? (UseCacheTrackAction)action : null;
        if (use != null) {
            return use.mTrack;
        }
        // insert cache track
        final InsertCacheTrackAction insert = (InsertCacheTrackAction)action;
        try {
            final SDIDbeCacheTrack insertedCacheTrack = sDatabaseCacheTrackPortal.insertCatalogCacheTrack(trackSdiId, insert.mFormat, -1);
            if (insertedCacheTrack == null) {
                throw new IllegalStateException("new track cannot be inserted: " + trackSdiId + " " + insert.mFormat);
            }
            // get inserted cache track
            return (SDIDbeCacheTrack)table.getItem(insertedCacheTrack, database, true);
        }
        catch (IOException ioe) {
            JSALogUtil.e("error inserting cache track: " + trackSdiId + " " + insert.mFormat, ioe);
            throw new IllegalStateException("new track cannot be inserted: " + trackSdiId + " " + insert.mFormat);
        }
    }

}
