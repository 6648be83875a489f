package uk.co.braratra.android.library.eo.server.job;

import android.content.Context;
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
import uk.co.braratra.android.library.SDIConstants;
import uk.co.braratra.android.library.SDIHelper;
import uk.co.braratra.android.library.eo.SDIFormat;
import uk.co.braratra.android.library.oauth.SDISHA1HashCalculator;
import uk.co.braratra.android.library.oauth.SDIOauthHelper;
import uk.co.braratra.android.library.util.SDIServerUtil;

/**
 * A background job for downloading a preview track from the seven digital api.
 *
 */
public class SDIDownloadPreviewTrackJob extends JSABackgroundJob.SimpleBackgroundJob<SDIDownloadPreviewTrackJob.Result> {

    /**
     * Bundle key shared by buildBundle and execute. Both must use the same key, or execute finds
     * no config.
     */
    private static final String PREVIEW_TRACK_CONFIG = "preview_track_config";
    /**
     * Bitrate of the default preview format that getFileFormat builds when no database is given.
     */
    private static final int FORMAT_BITRATE = 192;
    private static final String FORMAT_FILE_FORMAT = "MP3";
    /**
     * SDI id of the preview format. The database lookup and the default built without a database
     * both use this id, so the two paths describe the same format.
     */
    private static final long FORMAT_SDI_ID = 6L;

    /**
     * Get a bundle holding a {@link PreviewTrackConfig} to be passed to this job.
     *
     * @param config The {@link PreviewTrackConfig} config.
     * @return The bundle.
     */
    public static Bundle buildBundle(final PreviewTrackConfig config) {
        // A fresh bundle holds only the config. execute reads nothing else from it.
        final Bundle bundle = new Bundle();
        bundle.putSerializable(PREVIEW_TRACK_CONFIG, config);
        return bundle;
    }

    /**
     * Download an SDI preview track.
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

        // get the preview track config from the data bundle
        final PreviewTrackConfig previewTrackConfig = (PreviewTrackConfig) data.getSerializable(PREVIEW_TRACK_CONFIG);
        // A missing or wrongly typed entry fails here, before any network call. handleException
        // then maps this IllegalArgumentException to FAILURE_UNKNOWN, since it is not an
        // IOException.
        if (previewTrackConfig == null) {
            throw new IllegalArgumentException("preview track config cannot be null");
        }

        // set up the file downloader
        final FileDownloader fileDownloader = new FileDownloader();
        // Turns on the downloader's part-file mode. The name of the partial file comes from the
        // generateTempFile override at the end of this class.
        fileDownloader.setUsePartFile(true);

        // do the work
        return executeDownload(SDIServerUtil.getHttpClient(), previewTrackConfig, fileDownloader);
    }

    /**
     * Execute the preview track download using an HttpClient, a PreviewTrackConfig config
     * and a JSAFileDownloader.
     *
     * @param client The HttpClient to use to execute the http request.
     * @param config The PreviewTrackConfig config.
     * @param fileDownloader The file downloader to execute the file download with.
     * @return The result of the job.
     * @throws Exception Any exception thrown while building the url or downloading the file.
     */
    private Result executeDownload(final HttpClient client, final PreviewTrackConfig config, final JSAFileDownloader fileDownloader) throws Exception {

        // download the media.
        if (fileDownloader.download(getPreviewUrl(client, config), config.getDestinationLocation())) {
            // A true return from the downloader is the only path to SUCCESS. Thrown exceptions
            // skip this method's results and are mapped in handleException.
            return new Result(ResultCode.SUCCESS);
        } else {
            // A plain false return carries no cause, so it is reported as FAILURE_UNKNOWN and not
            // as a network or disk failure.
            return new Result(ResultCode.FAILURE_UNKNOWN);
        }
    }

    /**
     * Get the signed preview url for a given PreviewTrackConfig.
     *
     * @param client The HttpClient used to get the server time.
     * @param config The PreviewTrackConfig.
     * @return The download url.
     */
    static public String getPreviewUrl(final HttpClient client, final PreviewTrackConfig config) {

        // Fetching the server time makes a network request, so building the URL can itself fail
        // with an I/O error before the download starts.
        try {

            // get the oauth consumer
            final JSATuple<String, String> oauthConsumer = config.getRequestOauthConsumer();

            // get the server time from the network
            final String timestamp = SDIOauthHelper.getServerTime(client, oauthConsumer);

            // urlencode the oauth consumer key
            final String consumerKey = URLEncoder.encode(oauthConsumer != null ? oauthConsumer.getA() : "", "UTF-8");

            // get an oauth nonce to sign the request
            final String nonce = SDIOauthHelper.getNonce();

            // get the country code
            final String countryCode = URLEncoder.encode(SDIApplication.getApplicationModel().getPreferencesModel().getCountryCode(), "UTF-8");

            // get the shop id
            final String shopId = URLEncoder.encode(SDIApplication.getApplicationModel().getPreferencesModel().getShopId(), "UTF-8");

            // build the unsigned parameters
            String unsignedParameters = "country=" + countryCode + "&";
            // The parameters are added in ascending name order: country, oauth_consumer_key,
            // oauth_nonce, oauth_signature_method, oauth_timestamp, shopid. OAuth 1.0 signs the
            // sorted parameter list, and this same string is both signed and sent. A new parameter
            // must go into its sorted place, or the server computes a different signature.
            unsignedParameters += "oauth_consumer_key=" + consumerKey + "&";
            unsignedParameters += "oauth_nonce=" + nonce + "&";
            // The method named here must match the HMAC computed below. Changing one without the
            // other breaks the signature.
            unsignedParameters += "oauth_signature_method=HMAC-SHA1&";
            unsignedParameters += "oauth_timestamp=" + timestamp + "&";
            // The shop id comes straight from the preferences model, not from
            // config.getRequestShopId(), so a config that returns another shop id has no effect on
            // the request.
            unsignedParameters += "shopid=" + shopId;

            // get the service endpoint
            final String serviceEndpoint = SDIConstants.SEVEN_DIGITAL_TRACK_PREVIEWS_ENDPOINT + "/" + config.getPreviewTrackSdiId();

            // get the signature base string
            final String signatureBaseString = SDIOauthHelper.getGetSignatureBaseString(serviceEndpoint, unsignedParameters);

            // build the signing key
            String signingKey = oauthConsumer != null ? oauthConsumer.getB() : "";
            // The OAuth 1.0 HMAC-SHA1 key is "consumerSecret&tokenSecret". This request has no
            // user token, so the key ends in a bare "&". With a null consumer both the key and the
            // consumer key are empty strings. Example: secret "ab" gives key "ab&".
            signingKey = Uri.encode(signingKey) + "&";

            // urlencode the signature
            final String signature = URLEncoder.encode(SDISHA1HashCalculator.calculateRFC2104HMAC(signatureBaseString, signingKey), "UTF-8");

            // build the complete preview request url
            return serviceEndpoint + "?" + unsignedParameters + "&oauth_signature=" + signature;
        } catch (UnsupportedEncodingException exception) {
            // Both checked exceptions are wrapped in unchecked ones so this public method declares
            // none. When that happens inside the job, handleException receives a RuntimeException
            // and returns FAILURE_UNKNOWN.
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
            // Logging is limited to debug builds. The toast above is requested on every failure,
            // and the toast helper decides whether it shows.
            JSALogUtil.e("error in " + getClass().getSimpleName(), exception);
        }

        // bad filename format
        if (exception instanceof SDIDownloadTrackJob.IllegalMediaTypeException) {
            // This is checked first because its type hierarchy is not shown here. If it is an
            // IOException, moving it below the IOException check would turn it into
            // FAILURE_NETWORK.
            return new Result(ResultCode.FAILURE_UNKNOWN_TRACK_FORMAT);
        }

        // file I/O errors
        else if (exception instanceof FileNotFoundException) {
            // FileNotFoundException is an IOException, so this check must stay above the
            // IOException branch. Otherwise it would be reported as FAILURE_NETWORK.
            return new Result(ResultCode.FAILURE_UNKNOWN);
        }

        // general network errors
        else if (exception instanceof SocketException) {
            // SocketException is also an IOException and gives the same result. It only needs its
            // own branch if its mapping is changed, and then it must stay above IOException.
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
     * Get the preview file format, from the database if one is given, otherwise a default.
     *
     * @param database The database to use to get the format. May be null.
     * @return The preview file format.
     */
    public static SDIFormat getFileFormat(final SQLiteDatabase database) {
        // With a database, the format row is read by id. The result then depends on what the
        // database holds for that id.
        if (database != null) {
            return SDIFormat.getBySdiId(FORMAT_SDI_ID, database);
        } else {
            // Without a database, the format is built from the constants above, so callers get a
            // usable format before any database is available.
            return new SDIFormat(FORMAT_SDI_ID, FORMAT_BITRATE, FORMAT_FILE_FORMAT);
        }
    }

    /**
     * Get all SDI formats in use by the application for this job.
     *
     * @param database The optional database. If provided, the formats will match the 7digital db
     */
    static public SDIFormat[] getPermittedFileFormats(final SQLiteDatabase database) {
        // Preview downloads allow exactly one format, so this array always has length one.
        return new SDIFormat[]{
                getFileFormat(database)
        };
    }

    /**
     * Get the destination directory the preview file will be downloaded to.
     *
     * @param context A context to access the file system.
     * @return The folder.
     */
    public static File getDestinationDirectoryNoException(final Context context) {
        return SDIHelper.getPreviewFolderNoException(context);
    }

    /**
     * Get the destination directory the preview file will be downloaded to.
     *
     * @param context A context to access the file system.
     * @return The folder.
     * @throws java.io.IOException if the file cannot be accessed due to I/O errors.
     */
    public static File getDestinationDirectory(final Context context) throws IOException {
        return SDIHelper.getPreviewFolder(context);
    }

    /**
     * An encapsulation of the preview track file download job result.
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
         * Construct a new preview track file download job result with a result code.
         *
         * @param resultCode A result code.
         */
        private Result(final ResultCode resultCode) {
            mResultCode = resultCode;
        }
    }

    /**
     * The enumerated list of possible result codes for the preview track file download job.
     */
    static public enum ResultCode {
        SUCCESS,
        FAILURE_NETWORK,
        /**
         * This class never returns FAILURE_DISK. Only the other codes come out of execute and
         * handleException.
         */
        FAILURE_DISK,
        FAILURE_UNKNOWN_TRACK_FORMAT,
        FAILURE_UNKNOWN,
    }

    /**
     * A convenience implementation of PreviewTrackConfig which takes the shop id and the oauth consumer
     * from the application.
     */
    static public abstract class ApplicationPreviewTrackConfig implements PreviewTrackConfig {

        /**
         * Fixed so that configs serialized into a job bundle can still be read back after the
         * class changes.
         */
        private static final long serialVersionUID = -3913643246768369029L;

        /**
         * Not used to build the preview URL, which reads the shop id from preferences itself.
         */
        @Override
        public String getRequestShopId() {
            return SDIApplication.getApplicationModel().getPreferencesModel().getShopId();
        }

        @Override
        public JSATuple<String, String> getRequestOauthConsumer() {
            return SDIApplication.getApplicationModel().getOauthConsumer();
        }

        @Override
        public boolean equals(final Object object) {
            // Accepts any PreviewTrackConfig, including proxied ones. Only the track id and the
            // format are compared, so two configs with different destinations or credentials count
            // as equal.
            if (!(object instanceof PreviewTrackConfig)) {
                return false;
            }
            final PreviewTrackConfig config = (PreviewTrackConfig) object;
            // The id is compared as a full long.
            if (getPreviewTrackSdiId() != config.getPreviewTrackSdiId()) {
                return false;
            }
            if (!getPreviewFileFormat().equals(config.getPreviewFileFormat())) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            // Must agree with equals, so only the id and the format are used. The long id is
            // truncated to int: 4294967297L casts to 1 and then adds the format's hash.
            return (int) getPreviewTrackSdiId() + getPreviewFileFormat().hashCode();
        }
    }

    /**
     * A proxied implementation of any other instance of PreviewTrackConfig.
     */
    static public class ProxiedPreviewTrackConfig implements PreviewTrackConfig {

        /**
         * Fixed for the same serialization reason as the application config.
         */
        private static final long serialVersionUID = -7695073078884252898L;

        // the underlying config to proxy
        private final PreviewTrackConfig mConfig;

        /**
         * Construct a new proxied preview track config.
         *
         * @param config A PreviewTrackConfig instance to proxy.
         */
        public ProxiedPreviewTrackConfig(final PreviewTrackConfig config) {
            // A null delegate is rejected at construction, so every getter below can call mConfig
            // without a null check.
            if (config == null) {
                throw new IllegalArgumentException();
            }
            mConfig = config;
        }

        /**
         * Every method forwards to the wrapped config unchanged. equals and hashCode are not
         * overridden, so a proxy is only equal to itself. The wrapped config's equals may still
         * treat the proxy as equal.
         */
        @Override
        public long getPreviewTrackSdiId() {
            return mConfig.getPreviewTrackSdiId();
        }

        @Override
        public SDIFormat getPreviewFileFormat() {
            return mConfig.getPreviewFileFormat();
        }

        @Override
        public int getPreviewContentLengthBytes() {
            return mConfig.getPreviewContentLengthBytes();
        }

        @Override
        public String getRequestShopId() {
            return mConfig.getRequestShopId();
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
     * The PreviewTrackConfig object passes the credentials and track data
     * needed by the preview track download job.
     */
    static public interface PreviewTrackConfig extends Serializable {

        /**
         * @return The id of the track to download.
         */
        long getPreviewTrackSdiId();

        /**
         * @return The SDIFormat of the file to download.
         */
        SDIFormat getPreviewFileFormat();

        /**
         * @return The expected size of the file on disk after it has been downloaded.
         */
        int getPreviewContentLengthBytes();

        /**
         * @return shopId The shopId the request to 7digital is for.
         */
        String getRequestShopId();

        /**
         * @return The client application's oauth key and consumer token pair.
         */
        JSATuple<String, String> getRequestOauthConsumer();

        /**
         * @return The file the preview is downloaded to.
         */
        File getDestinationLocation();

        /**
         * Test another preview track download job config for equality.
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

        /**
         * Same naming as the stream job's downloader.
         */
        @Override
        public File generateTempFile(final File finalFile) {
            // The temp file sits in the same directory as the target, with a hidden ".temp."
            // prefix. Example: ".../previews/123.mp3" becomes ".../previews/.temp.123.mp3".
            return new File(finalFile.getParentFile(), ".temp." + finalFile.getName());
        }
    }
}
