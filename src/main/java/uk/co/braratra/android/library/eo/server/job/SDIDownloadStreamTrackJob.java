package uk.co.braratra.android.library.eo.server.job;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.URLEncoder;
import java.security.SignatureException;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.download.JSAFileDownloader;
import nz.co.meldavia.android.runnable.JSAShowDebugToastRunnable;
import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSALogUtil;

import org.apache.http.client.HttpClient;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIHelper;
import uk.co.braratra.android.library.eo.SDIFormat;
import uk.co.braratra.android.library.oauth.SDISHA1HashCalculator;
import uk.co.braratra.android.library.oauth.SDIOauthHelper;
import uk.co.braratra.android.library.util.SDIDownloadUtil;
import uk.co.braratra.android.library.util.SDIServerUtil;

/**
 * A background job for downloading a stream track from the seven digital api.
 *
 */
public class SDIDownloadStreamTrackJob extends JSABackgroundJob.SimpleBackgroundJob<SDIDownloadStreamTrackJob.Result> {

    /**
     * Bundle key shared by buildBundle and execute. Both must use the same key, or execute finds
     * no config.
     */
    private static final String STREAM_TRACK_CONFIG = "stream_track_config";
    /**
     * Three default formats, each an id, bitrate and file type: mobile 55/64/M4A, wifi 56/160/M4A,
     * fallback 26/128/MP3. They are used when no database is given.
     */
    private static final int MOBILE_DATA_FORMAT_BITRATE = 64;
    private static final String MOBILE_DATA_FORMAT_FILE_FORMAT = "M4A";
    private static final long MOBILE_DATA_FORMAT_SDI_ID = 55L;
    private static final int WIFI_FORMAT_BITRATE = 160;
    private static final String WIFI_FORMAT_FILE_FORMAT = "M4A";
    private static final long WIFI_FORMAT_SDI_ID = 56L;
    private static final int FALLBACK_FORMAT_BITRATE = 128;
    private static final String FALLBACK_FORMAT_FILE_FORMAT = "MP3";
    private static final long FALLBACK_FORMAT_SDI_ID = 26L;

    /**
     * Get a bundle holding a {@link StreamTrackConfig} to be passed to this job.
     *
     * @param config The {@link StreamTrackConfig} config.
     * @return The bundle.
     */
    public static Bundle buildBundle(final StreamTrackConfig config) {
        // A fresh bundle holds only the config.
        final Bundle bundle = new Bundle();
        bundle.putSerializable(STREAM_TRACK_CONFIG, config);
        return bundle;
    }

    /**
     * Download an SDI stream track.
     *
     * @param context A context.
     * @param data The input data bundle.
     * @param handler The handler of the job.
     * @return The result of the job.
     * @throws Exception Any exception thrown during the download. These exceptions will be handled in
     * {@link #handleException(android.content.Context, android.os.Bundle, Exception, android.os.Handler)}.
     */
    @Override
    public Result execute(final Context context, final Bundle data, final Handler handler) throws Exception {

        // get the stream track config from the data bundle
        final StreamTrackConfig streamTrackConfig = (StreamTrackConfig) data.getSerializable(STREAM_TRACK_CONFIG);
        // A missing config fails before any network call. It ends as FAILURE_UNKNOWN in
        // handleException because it is not an IOException.
        if (streamTrackConfig == null) {
            throw new IllegalArgumentException("stream track config cannot be null");
        }

        // set up the file downloader
        final FileDownloader fileDownloader = new FileDownloader();
        // Part-file mode, with the temp file name coming from the generateTempFile override below.
        fileDownloader.setUsePartFile(true);

        // do the work
        return executeDownload(SDIServerUtil.getHttpClient(), streamTrackConfig, fileDownloader);
    }

    /**
     * Execute the stream track download using an HttpClient, a StreamTrackConfig config
     * and a JSAFileDownloader.
     *
     * @param client The HttpClient to use to execute the http request.
     * @param config The StreamTrackConfig config.
     * @param fileDownloader The file downloader to execute the file download with.
     * @return The result of the job.
     * @throws Exception Any exception thrown while building the url or downloading the file.
     */
    private Result executeDownload(final HttpClient client, final StreamTrackConfig config, final JSAFileDownloader fileDownloader) throws Exception {

        // download the media.
        if (fileDownloader.download(getStreamUrl(client, config), config.getDestinationLocation())) {
            // A true return from the downloader is the only path to SUCCESS.
            return new Result(ResultCode.SUCCESS);
        } else {
            // A false return without an exception carries no cause, so it becomes FAILURE_UNKNOWN.
            return new Result(ResultCode.FAILURE_UNKNOWN);
        }
    }

    /**
     * Get the signed stream url for a given StreamTrackConfig.
     *
     * @param client The HttpClient used to get the server time.
     * @param config The StreamTrackConfig.
     * @return The download url.
     */
    static public String getStreamUrl(final HttpClient client, final StreamTrackConfig config) {

        // The server time is fetched over the network, so building the URL can throw I/O errors
        // too.
        try {

            // get the oauth consumer
            final JSATuple<String, String> oauthConsumer = config.getRequestOauthConsumer();

            // get the server time from the network
            final String timestamp = SDIOauthHelper.getServerTime(client, oauthConsumer);

            // get the stream file format
            final SDIFormat fileFormat = config.getStreamFileFormat();

            // get an oauth nonce to sign the request
            final String nonce = SDIOauthHelper.getNonce();

            // build the request parameter string
            final String parameterString = SDIDownloadUtil.getStreamMediaRequestParameters(config.getRequestAccessToken(), timestamp, nonce, fileFormat.getSdiId(), config.getStreamTrackSdiId(), oauthConsumer);

            // get the signature base string
            final String signatureBaseString = SDIOauthHelper.getGetSignatureBaseString("https://stream.svc.7digital.net/stream/locker", parameterString);

            // build the signing key
            String signingKey = oauthConsumer != null ? oauthConsumer.getB() : "";
            // Unlike the preview key, this one includes the user's token secret:
            // "consumerSecret&tokenSecret". Each half is URI-encoded on its own so that an "&"
            // inside a secret cannot shift the separator. Example: "ab" and "cd" give "ab&cd".
            signingKey = Uri.encode(signingKey) + "&" + Uri.encode(config.getRequestAccessTokenSecret());

            // urlencode the signature
            final String signature = URLEncoder.encode(SDISHA1HashCalculator.calculateRFC2104HMAC(signatureBaseString, signingKey), "UTF-8");

            // build the complete stream URL
            return "https://stream.svc.7digital.net/stream/locker?" + parameterString + "&oauth_signature=" + signature;
        } catch (UnsupportedEncodingException exception) {
            // Checked exceptions are wrapped in unchecked ones. Inside the job they become
            // FAILURE_UNKNOWN.
            throw new RuntimeException(exception);
        } catch (SignatureException exception) {
            throw new RuntimeException(exception);
        }
    }

    /**
     * Handle the exception that occurs during a download track job.
     *
     * @param context A context used to inform the user where relevant.
     * @param data The input data bundle.
     * @param exception The exception that occurred during the job.
     * @param handler The handler of the job.
     * @return The result of the job.
     */
    @Override
    public Result handleException(final Context context, final Bundle data, final Exception exception, final Handler handler) {

        // only log exceptions in debug mode
        final boolean debuggable = SDIApplication.isDebugging();

        // provide some user feedback
        JSAShowDebugToastRunnable.show(context, "error in " + getClass().getSimpleName(), Toast.LENGTH_LONG);

        // log the error
        if (debuggable) {
            // Logging is limited to debug builds. The toast is requested on every failure.
            JSALogUtil.e("error in " + getClass().getSimpleName(), exception);
        }

        // bad filename format
        if (exception instanceof SDIDownloadTrackJob.IllegalMediaTypeException) {
            // Kept first so that an IOException subtype, if this is one, is not caught by the
            // network branches below.
            return new Result(ResultCode.FAILURE_UNKNOWN_TRACK_FORMAT);
        }

        // server errors reported in the exception message
        else if (exception instanceof FileNotFoundException) {
            // This must stay above the IOException check because FileNotFoundException is a
            // subclass of IOException. Here the message carries the server's error code, so it is
            // parsed rather than treated as a network failure.
            return new Result(parseFileNotFoundException((FileNotFoundException) exception));
        }

        // general network errors
        else if (exception instanceof SocketException) {
            // SocketException is an IOException. This branch must stay above the IOException check
            // if its mapping ever differs.
            return new Result(ResultCode.FAILURE_NETWORK);
        }

        // general network errors
        else if (exception instanceof IOException) {
            return new Result(ResultCode.FAILURE_NETWORK);
        }

        // unknown error
        return new Result(ResultCode.FAILURE_UNKNOWN);
    }

    /**
     * Map the server error code in the exception message to a result code.
     */
    private static ResultCode parseFileNotFoundException(final FileNotFoundException exception) {

        // Any parse failure, such as a null message or a message too short for the substring, ends
        // in the catch and gives FAILURE_UNKNOWN instead of throwing out of handleException.
        try {
            final String message = exception.getMessage();
            // 10 is the length of "errorCode=", so index points at the first character of the
            // code.
            int index = message.indexOf("errorCode=") + 10;
            int indexForErrorMessage = message.indexOf("&errorMsg=");
            String errorCode;
            if (-1 != indexForErrorMessage) {
                // Example: "...errorCode=2002&errorMsg=..." yields "2002".
                errorCode = message.substring(index, indexForErrorMessage);
            } else {
                index = message.indexOf("errorCode=") + 10;
                // With no errorMsg parameter, exactly four characters are taken. Example:
                // "...errorCode=9001" yields "9001". Codes of another length are cut off or the
                // substring throws.
                int endIndex = index + 4;
                errorCode = message.substring(index, endIndex);
            }
            if (errorCode.equals("2001")) {
                return ResultCode.FAILURE_SERVER_RESOURCE_NOT_FOUND;
            } else if (errorCode.equals("2002")) {
                return ResultCode.FAILURE_SERVER_RESOURCE_NOT_AVAILABLE;
            } else if (errorCode.equals("2003")) {
                return ResultCode.FAILURE_SERVER_RESOURCE_ALREADY_EXISTS;
            } else if (errorCode.equals("9001")) {
                return ResultCode.FAILURE_SERVER_INTERNAL_ERROR;
            } else {
                // Any code not listed, including a code that was cut off, maps to the generic
                // server error, not to FAILURE_UNKNOWN.
                return ResultCode.FAILURE_SERVER_UNKNOWN_ERROR;
            }
        } catch (Exception parseException) {
            if (SDIApplication.isDebugging()) {
                JSALogUtil.e("error parsing file not found exception", parseException);
            }
            return ResultCode.FAILURE_UNKNOWN;
        }
    }

    /**
     * Get the file format used on mobile data, from the database if one is given, otherwise a default.
     *
     * @param database The database to use to get the format. May be null.
     * @return The mobile data file format.
     */
    public static SDIFormat getMobileDataFileFormat(final SQLiteDatabase database) {
        // With a database, the row for the id is returned as stored. Without one, the constants
        // above are used.
        if (database != null) {
            return SDIFormat.getBySdiId(MOBILE_DATA_FORMAT_SDI_ID, database);
        }
        return new SDIFormat(MOBILE_DATA_FORMAT_SDI_ID, MOBILE_DATA_FORMAT_BITRATE, MOBILE_DATA_FORMAT_FILE_FORMAT);
    }

    /**
     * Get the file format used on wifi, from the database if one is given, otherwise a default.
     *
     * @param database The database to use to get the format. May be null.
     * @return The wifi file format.
     */
    public static SDIFormat getWifiFileFormat(final SQLiteDatabase database) {
        if (database != null) {
            return SDIFormat.getBySdiId(WIFI_FORMAT_SDI_ID, database);
        }
        return new SDIFormat(WIFI_FORMAT_SDI_ID, WIFI_FORMAT_BITRATE, WIFI_FORMAT_FILE_FORMAT);
    }

    /**
     * Get the fallback file format, from the database if one is given, otherwise a default.
     *
     * @param database The database to use to get the format. May be null.
     * @return The fallback file format.
     */
    public static SDIFormat getFallbackFileFormat(final SQLiteDatabase database) {
        if (database != null) {
            return SDIFormat.getBySdiId(FALLBACK_FORMAT_SDI_ID, database);
        }
        return new SDIFormat(FALLBACK_FORMAT_SDI_ID, FALLBACK_FORMAT_BITRATE, FALLBACK_FORMAT_FILE_FORMAT);
    }

    /**
     * Get the file format to start streaming with for the current type of network connection.
     *
     * @param networkIsWifi Whether the device is on wifi.
     * @param database The database to use to get the format. May be null.
     * @return The wifi file format on wifi, otherwise the mobile data file format.
     */
    public static SDIFormat getInitialFileFormat(final boolean networkIsWifi, final SQLiteDatabase database) {
        // Streaming starts at the wifi format on wifi and at the mobile data format otherwise.
        // getNextFileFormat can step down from wifi only.
        return networkIsWifi ? getWifiFileFormat(database) : getMobileDataFileFormat(database);
    }

    /**
     * Get the next lower format file format when performing an error recovery operation.
     *
     * @param currentFileFormat The file format currently.
     * @param database The database to use to look up the download format. May be null, in which case, a default set of formats are used.
     * @return The next lower bitrate file format, or null if there is none.
     */
    public static SDIFormat getNextFileFormat(final SDIFormat currentFileFormat, final SQLiteDatabase database) {
        // A null format is rejected outright instead of being treated as the end of the chain.
        if (currentFileFormat == null) {
            throw new IllegalArgumentException();
        }
        // This compares against the default wifi format built without a database, so the match
        // depends on SDIFormat.equals. Only the wifi format steps down, to mobile data. Every
        // other format, including mobile data and fallback, returns null and ends recovery.
        if (currentFileFormat.equals(getWifiFileFormat(null))) {
            return getMobileDataFileFormat(database);
        }
        return null;
    }

    /**
     * Get all SDI formats in use by the application for this job.
     *
     * @param database The optional database. If provided, the formats will match the 7digital db
     */
    static public SDIFormat[] getPermittedFileFormats(final SQLiteDatabase database) {
        // Includes the download job's minimum format as well as the three stream formats, so all
        // four count as permitted for stream files.
        return new SDIFormat[]{
                getWifiFileFormat(database),
                getMobileDataFileFormat(database),
                getFallbackFileFormat(database),
                SDIDownloadTrackJob.getMinimumFileFormat(database)
        };
    }

    /**
     * Get the destination directory the stream file will be downloaded to.
     *
     * @param context A context to access the file system.
     * @return The folder.
     */
    public static File getDestinationDirectoryNoException(final Context context) {
        // Stream files have their own folder, separate from the preview folder.
        return SDIHelper.getStreamFolderNoException(context);
    }

    /**
     * Get the destination directory the stream file will be downloaded to.
     *
     * @param context A context to access the file system.
     * @return The folder.
     * @throws java.io.IOException if the file cannot be accessed due to I/O errors.
     */
    public static File getDestinationDirectory(final Context context) throws IOException {
        return SDIHelper.getStreamFolder(context);
    }

    /**
     * An encapsulation of the stream track file download job result.
     */
    static public final class Result {

        // the job result code
        private final ResultCode mResultCode;

        /**
         * Access the result code.
         *
         * @return The result code.
         */
        public ResultCode getResultCode() {
            return mResultCode;
        }

        /**
         * Construct a new stream track file download job result with a result code.
         *
         * @param resultCode A result code.
         */
        private Result(final ResultCode resultCode) {
            mResultCode = resultCode;
        }
    }

    /**
     * The enumerated list of possible result codes for the stream track file download job.
     */
    static public enum ResultCode {
        SUCCESS,
        FAILURE_NETWORK,
        /**
         * This class never returns FAILURE_DISK.
         */
        FAILURE_DISK,
        FAILURE_UNKNOWN_TRACK_FORMAT,
        /**
         * The four named server codes come only from parseFileNotFoundException: 2001, 2002, 2003
         * and 9001.
         */
        FAILURE_SERVER_RESOURCE_NOT_FOUND,
        FAILURE_SERVER_RESOURCE_NOT_AVAILABLE,
        FAILURE_SERVER_RESOURCE_ALREADY_EXISTS,
        FAILURE_SERVER_INTERNAL_ERROR,
        FAILURE_SERVER_UNKNOWN_ERROR,
        FAILURE_UNKNOWN
    }

    /**
     * A convenience implementation of StreamTrackConfig which takes the access token, its secret
     * and the oauth consumer from the application.
     */
    static public abstract class ApplicationStreamTrackConfig implements StreamTrackConfig {

        /**
         * Fixed so that serialized configs in job bundles can be read back after the class
         * changes.
         */
        private static final long serialVersionUID = 5211443460613721607L;

        public String getRequestAccessToken() {
            final SharedPreferences privateSharedPreferences = SDIApplication.getPrivateSharedPreferences();
            // If no token is stored this returns "", and the request is then signed with an empty
            // token.
            return privateSharedPreferences.getString("ACCESS_TOKEN", "");
        }

        public String getRequestAccessTokenSecret() {
            final SharedPreferences privateSharedPreferences = SDIApplication.getPrivateSharedPreferences();
            // If no secret is stored this returns "", so the signing key ends in a bare "&".
            return privateSharedPreferences.getString("ACCESS_TOKEN_SECRET", "");
        }

        public JSATuple<String, String> getRequestOauthConsumer() {
            return SDIApplication.getApplicationModel().getOauthConsumer();
        }

        @Override
        public boolean equals(final Object object) {
            // Accepts any StreamTrackConfig, proxied ones included. Only the SDI id and the format
            // are compared.
            if (!(object instanceof StreamTrackConfig)) {
                return false;
            }
            final StreamTrackConfig config = (StreamTrackConfig) object;
            if (getStreamTrackSdiId() != config.getStreamTrackSdiId()) {
                return false;
            }
            if (!getStreamFileFormat().equals(config.getStreamFileFormat())) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            // The long id is truncated to int before the format's hash is added. Example:
            // 4294967298L casts to 2.
            return (int) getStreamTrackId() + getStreamFileFormat().hashCode();
        }
    }

    /**
     * A proxied implementation of any other instance of StreamTrackConfig.
     */
    static public class ProxiedStreamTrackConfig implements StreamTrackConfig {

        /**
         * Fixed for the same serialization reason as the application config.
         */
        private static final long serialVersionUID = -6638077953950359501L;

        // the underlying config to proxy
        private final StreamTrackConfig mConfig;

        /**
         * Construct a new proxied stream track config.
         *
         * @param config A StreamTrackConfig instance to proxy.
         */
        public ProxiedStreamTrackConfig(final StreamTrackConfig config) {
            // A null delegate is rejected here, so the getters can call mConfig directly.
            if (config == null) {
                throw new IllegalArgumentException();
            }
            mConfig = config;
        }

        /**
         * Every method forwards unchanged. equals and hashCode are not overridden, so a proxy is
         * only equal to itself.
         */
        @Override
        public long getStreamTrackId() {
            return mConfig.getStreamTrackId();
        }

        @Override
        public long getStreamTrackSdiId() {
            return mConfig.getStreamTrackSdiId();
        }

        @Override
        public SDIFormat getStreamFileFormat() {
            return mConfig.getStreamFileFormat();
        }

        @Override
        public int getStreamContentLengthBytes() {
            return mConfig.getStreamContentLengthBytes();
        }

        @Override
        public String getRequestAccessToken() {
            return mConfig.getRequestAccessToken();
        }

        @Override
        public String getRequestAccessTokenSecret() {
            return mConfig.getRequestAccessTokenSecret();
        }

        @Override
        public JSATuple<String, String> getRequestOauthConsumer() {
            return mConfig.getRequestOauthConsumer();
        }

        @Override
        public File getDestinationLocation() {
            return mConfig.getDestinationLocation();
        }
    }

    /**
     * The StreamTrackConfig object passes the credentials and track data
     * needed by the stream track download job.
     */
    static public interface StreamTrackConfig extends Serializable {

        /**
         * @return The id of the track to stream.
         */
        long getStreamTrackId();

        /**
         * @return The SDI id of the track to stream.
         */
        long getStreamTrackSdiId();

        /**
         * @return The SDIFormat of the file to stream.
         */
        SDIFormat getStreamFileFormat();

        /**
         * @return The expected size of the file on disk after it has been streamed.
         */
        int getStreamContentLengthBytes();

        /**
         * @return The user's access token used to stream the media.
         */
        String getRequestAccessToken();

        /**
         * @return The user's access secret used to stream the media.
         */
        String getRequestAccessTokenSecret();

        /**
         * @return The client application's oauth key and consumer token pair.
         */
        JSATuple<String, String> getRequestOauthConsumer();

        /**
         * @return The file the stream is downloaded to.
         */
        File getDestinationLocation();

        /**
         * Test another stream track download job config for equality.
         *
         * @param object The other object.
         * @return True if both the jobs are equal, false otherwise.
         */
        boolean equals(Object object);

        /**
         * @return The hashcode of the config.
         */
        int hashCode();
    }

    /**
     * A file downloader which defines a standard temp file naming strategy.
     */
    static private final class FileDownloader extends JSAFileDownloader {

        @Override
        public File generateTempFile(final File finalFile) {
            // The temp file goes in the target's directory with a hidden ".temp." prefix. Example:
            // "123.m4a" becomes ".temp.123.m4a".
            return new File(finalFile.getParentFile(), ".temp." + finalFile.getName());
        }
    }
}
