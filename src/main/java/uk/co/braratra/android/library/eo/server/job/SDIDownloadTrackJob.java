/*
 * Downloads one track file to a local destination and reports the outcome as a ResultCode. Callers
 * store a DownloadTrackConfig in a Bundle with buildBundle, and execute reads it back. execute
 * builds a URL with getDownloadUrl, either the stream job's URL for the two low-quality formats or
 * an OAuth-signed media download URL, and hands it to a part-file downloader. Static helpers pick
 * the first format to request and the one to retry with, using fixed format ids, the user's
 * download preferences read through the injected static sApplicationModel, and a server query of
 * the locker track's formats. handleException turns thrown errors into result codes.
 */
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.download.JSAFileDownloader;
import nz.co.meldavia.android.runnable.JSAShowDebugToastRunnable;
import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSALogUtil;

import org.apache.http.client.HttpClient;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.SDIConstants;
import uk.co.braratra.android.library.SDIHelper;
import uk.co.braratra.android.library.SDITrackHelper;
import uk.co.braratra.android.library.eo.SDIFormat;
import uk.co.braratra.android.library.eo.SDIRelease;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.eo.SDITrackFormat;
import uk.co.braratra.android.library.eo.application.job.SDIUpdateLockerTrackFileFormatsJob;
import uk.co.braratra.android.library.model.SDIDownloadModel;
import uk.co.braratra.android.library.oauth.SDISHA1HashCalculator;
import uk.co.braratra.android.library.oauth.SDIOauthHelper;
import uk.co.braratra.android.library.util.SDIDownloadUtil;
import uk.co.braratra.android.library.util.SDIServerUtil;
import uk.co.braratra.commons.util.SCMServerUtil;

public class SDIDownloadTrackJob extends JSABackgroundJob.SimpleBackgroundJob<SDIDownloadTrackJob.Result> {

    /**
     * Bundle key shared by buildBundle, which writes the config, and execute, which reads it back.
     */
    private static final String DOWNLOAD_TRACK_CONFIG = "download_track_config";

    /**
     * Each group of three constants is the id, file format and bitrate of one format; the getters
     * below build an SDIFormat from them when no database is passed, and look the id up otherwise.
     */
    private static final long MINIMUM_FORMAT_SDI_ID = 50;
    private static final String MINIMUM_FORMAT_FILE_FORMAT = "MP3";
    private static final int MINIMUM_FORMAT_BITRATE = 64;

    private static final long HIGH_QUALITY_FORMAT_SDI_ID = 33;
    private static final String HIGH_QUALITY_FORMAT_FILE_FORMAT = "M4A";
    private static final int HIGH_QUALITY_FORMAT_BITRATE = 320;

    private static final long INFERRED_FORMAT_SDI_ID = 17;
    private static final String INFERRED_FORMAT_FILE_FORMAT = "MP3";
    private static final int INFERRED_FORMAT_BITRATE = 320;

    private static final long LEGACY_FLAC_FORMAT_SDI_ID = 52;
    private static final String LEGACY_FLAC_FORMAT_FILE_FORMAT = "FLAC";
    private static final int LEGACY_FLAC_FORMAT_BITRATE = 192;

    /**
     * Static so the static helpers can reach it; static injection must fill it before
     * getHighQualityFileFormatForTrack or getPreferredFileFormatIfAvailable run, since both
     * dereference it without a null check.
     */
    @Inject
    static SDIApplicationModel sApplicationModel;

    /**
     * The config travels as a Serializable, which DownloadTrackConfig guarantees by extending that
     * interface.
     */
    public static Bundle buildBundle(final DownloadTrackConfig config) {
        final Bundle args = new Bundle();
        args.putSerializable(DOWNLOAD_TRACK_CONFIG, config);
        return args;
    }

    @Deprecated
    public static SDIFormat getInitialFileFormat(final boolean requestHighQuality, final boolean lockerTrack,
                                                 final SQLiteDatabase database) {
        // A high-quality request or any locker track takes element 0 of the high-quality list, the
        // high quality format; otherwise it takes element 0 of the low-quality list, the stream
        // job's wifi format. The database only decides how each format is built.
        return requestHighQuality || lockerTrack ?
                SDIDownloadTrackJob.getHighQualityFileFormats(database)[0] :
                SDIDownloadTrackJob.getLowQualityFileFormats(database)[0];
    }

    public static SDIFormat getInitialLockerTrackFileFormatForUser(final Context context,
                                                                   final boolean requestHighQuality,
                                                                   final boolean lockerTrack,
                                                                   final SQLiteDatabase database,
                                                                   final long lockerTrackId,
                                                                   final SCMServerUtil.ServerAccessToken accessToken,
                                                                   final String shopId) {
        // In HD-only mode both flags are ignored and the best of the formats stored for this
        // locker track is returned.
        if (SDIApplication.getRuntimeConfig().isHdOnly()) {
            final List<SDIFormat> permittedLockerTrackFormats = SDITrackFormat.getFormatsForTrackId(database, lockerTrackId);
            return SDIFormat.getHighestQualityFormatForFormats(permittedLockerTrackFormats);
        } else if (!requestHighQuality && !lockerTrack) {
            // A standard request for a non-locker track gets the user's preferred format among the
            // two low-quality formats, or else the higher quality of the two.
            return SDIDownloadTrackJob.getPreferredFileFormatIfAvailable(SDIDownloadTrackJob.getLowQualityFileFormats(database));
        } else {
            // Otherwise the server is asked about the track's formats: if that check says so the
            // inferred format is used, or else the high-quality pick for this track, which may be
            // FLAC when the user wants it.
            return
                    isInitialHighQualityLockerTrackFileFormatInferredForUser(
                            context,
                            lockerTrackId,
                            accessToken,
                            shopId) ?
                            SDIDownloadTrackJob.getInferredFileFormat(database) :
                            SDIDownloadTrackJob.getHighQualityFileFormatForTrack(database, lockerTrackId);
        }
    }

    public static SDIFormat getNextLockerTrackFileFormatForUser(final Context context,
                                                                final SDIFormat currentFileFormat,
                                                                final SQLiteDatabase database,
                                                                final long lockerTrackId,
                                                                final SCMServerUtil.ServerAccessToken accessToken,
                                                                final String shopId) {
        // HD-only mode has no retry format; null tells callers to stop.
        if (SDIApplication.getRuntimeConfig().isHdOnly()) {
            return null;
        } else if (!JSAArrayUtil.contains(SDIDownloadTrackJob.getHighQualityFileFormats(null), currentFileFormat)) {
            return SDIDownloadTrackJob.getNextFileFormat(currentFileFormat, database);
        } else {
            // The server check is repeated here rather than remembered, so each call makes the
            // same request as the initial choice. Whichever of the inferred and high-quality
            // formats that check picks first, the other is returned next, and anything else gives
            // null. Example: if the check is true and the first try used the inferred format, the
            // next is the high-quality one; calling again with the high-quality format returns
            // null, ending retries.
            final boolean initialHighQualityLockerTrackFileFormatInferredForUser =
                    isInitialHighQualityLockerTrackFileFormatInferredForUser(
                            context,
                            lockerTrackId,
                            accessToken,
                            shopId);

            if (initialHighQualityLockerTrackFileFormatInferredForUser
                    && currentFileFormat.equals(SDIDownloadTrackJob.getInferredFileFormat(null))) {
                return SDIDownloadTrackJob.getHighQualityFileFormat(database);
            } else if (!initialHighQualityLockerTrackFileFormatInferredForUser
                    && currentFileFormat.equals(SDIDownloadTrackJob.getHighQualityFileFormat(null))) {
                return SDIDownloadTrackJob.getInferredFileFormat(database);
            } else {
                return null;
            }
        }
    }

    @Deprecated
    private static SDIFormat getNextFileFormat(final SDIFormat currentFileFormat,
                                               final SQLiteDatabase database) {
        // A null format is rejected. The high-quality format falls back to the inferred one and
        // the wifi format to the stream fallback; every other format, those fallbacks included,
        // gives null, so each chain has one step.
        if (currentFileFormat == null) {
            throw new IllegalArgumentException();
        } else if (currentFileFormat.equals(SDIDownloadTrackJob.getHighQualityFileFormat(null))) {
            return SDIDownloadTrackJob.getInferredFileFormat(database);
        } else if (currentFileFormat.equals(SDIDownloadStreamTrackJob.getWifiFileFormat(null))) {
            return SDIDownloadStreamTrackJob.getFallbackFileFormat(database);
        } else {
            return null;
        }
    }

    /**
     * Element order matters: getInitialFileFormat takes element 0, and getDownloadUrl uses this
     * list to decide whether to fetch a stream URL.
     */
    public static SDIFormat[] getLowQualityFileFormats(final SQLiteDatabase database) {
        return new SDIFormat[] {
                SDIDownloadStreamTrackJob.getWifiFileFormat(database),
                SDIDownloadStreamTrackJob.getFallbackFileFormat(database)
        };
    }

    /**
     * Element 0 is the high quality format, the default first choice.
     */
    public static SDIFormat[] getHighQualityFileFormats(final SQLiteDatabase database) {
        return new SDIFormat[] {
                SDIDownloadTrackJob.getHighQualityFileFormat(database),
                SDIDownloadTrackJob.getInferredFileFormat(database)
        };
    }

    /**
     * Every format this job knows, built from constants when the database is null, like the other
     * lists.
     */
    public static SDIFormat[] getPermittedFileFormats(final SQLiteDatabase database) {
        return new SDIFormat[] {
                SDIDownloadTrackJob.getHighQualityFileFormat(database),
                SDIDownloadStreamTrackJob.getFallbackFileFormat(database),
                SDIDownloadTrackJob.getInferredFileFormat(database),
                SDIDownloadStreamTrackJob.getWifiFileFormat(database),
                SDIDownloadTrackJob.getLegacyFlacFileFormat(database)
        };
    }

    @Override
    public Result handleException(final Context context, final Bundle args, final Exception exception, final Handler handler) {
        // The debug toast is requested for every error, while the exception is logged only when
        // SDIApplication.isDebugging() is true.
        final boolean debugging = SDIApplication.isDebugging();
        JSAShowDebugToastRunnable.show(context, "error in " + getClass().getSimpleName(), Toast.LENGTH_LONG);
        if (debugging) {
            JSALogUtil.e("error in " + getClass().getSimpleName(), exception);
        }
        // Order matters: FileNotFoundException and SocketException are both IOException
        // subclasses, so they must be tested before the general IOException branch. A
        // FileNotFoundException is read for a server error code; any other IOException counts as a
        // network failure.
        if (exception instanceof IllegalMediaTypeException) {
            return new SDIDownloadTrackJob.Result(SDIDownloadTrackJob.ResultCode.FAILURE_UNKNOWN_TRACK_FORMAT);
        } else if (exception instanceof FileNotFoundException) {
            return new SDIDownloadTrackJob.Result(SDIDownloadTrackJob.parseFileNotFoundException((FileNotFoundException) exception));
        } else if (exception instanceof SocketException) {
            return new SDIDownloadTrackJob.Result(SDIDownloadTrackJob.ResultCode.FAILURE_NETWORK);
        } else if (exception instanceof IOException) {
            return new SDIDownloadTrackJob.Result(SDIDownloadTrackJob.ResultCode.FAILURE_NETWORK);
        } else {
            return new SDIDownloadTrackJob.Result(SDIDownloadTrackJob.ResultCode.FAILURE_UNKNOWN);
        }
    }

    /**
     * Takes a {@link FileNotFoundException} and returns the associated {@link ResultCode}.
     */
    private static ResultCode parseFileNotFoundException(final FileNotFoundException exception) {
        try {
            // retrieve the error code for analysis
            final String message = exception.getMessage();
            // Adding 10, the length of "errorCode=", moves index1 to the code's first character.
            // Example: for a message ending "errorCode=2002&errorMsg=Gone" the code is the text up
            // to "&errorMsg=", here 2002, giving FAILURE_SERVER_RESOURCE_NOT_AVAILABLE; without
            // that marker exactly four characters are taken.
            final int index1 = message.indexOf("errorCode=") + 10;
            final int index2 = message.indexOf("&errorMsg=");
            String errorCode = null;
            if (-1 == index2) {
                errorCode = message.substring(index1, index1 + 4);
            } else {
                errorCode = message.substring(index1, message.indexOf("&errorMsg="));
            }

            // parse errorCode
            if (errorCode.equals("2001")) {
                return ResultCode.FAILURE_SERVER_RESOURCE_NOT_FOUND;
            } else if (errorCode.equals("2002")) {
                return ResultCode.FAILURE_SERVER_RESOURCE_NOT_AVAILABLE;
            } else if (errorCode.equals("2003")) {
                return ResultCode.FAILURE_SERVER_RESOURCE_ALREADY_EXISTS;
            } else if (errorCode.equals("9001")) {
                return ResultCode.FAILURE_SERVER_INTERNAL_ERROR;
            } else {
                return ResultCode.FAILURE_SERVER_UNKNOWN_ERROR;
            }
        } catch (Exception exception2) {
            if (SDIApplication.isDebugging()) {
                JSALogUtil.e("error parsing file not found exception", exception2);
            }
            return ResultCode.FAILURE_UNKNOWN;
        }
    }

    public static File getDestinationDirectory(final Context context) throws IOException {
        final File directory = SDIDownloadTrackJob.getDestinationDirectoryNoException(context);
        // exists() is checked first because mkdirs() returns false for a directory that already
        // exists, which would otherwise count as failure; unlike the NoException variant, a
        // directory still absent raises IOException.
        final boolean directoryExists = directory.exists() || directory.mkdirs();
        if (!directoryExists) {
            throw new IOException("directory does not exist");
        } else {
            return directory;
        }
    }

    public static File getDestinationDirectoryNoException(final Context context) {
        // The directory comes from the pref_music_storage_directory preference, defaulting to
        // SDIHelper's music storage directory; without preferences the default is used. A failed
        // mkdirs is ignored, so callers needing the directory to exist use
        // getDestinationDirectory.
        final SharedPreferences sharedPreferences = SDIApplication.getPublicSharedPreferences();
        final String original = SDIHelper.getDefaultMusicStorageDirectory(context);
        final String destination = sharedPreferences != null ?
                sharedPreferences.getString("pref_music_storage_directory", original) :
                null;
        final File directory = destination != null ? new File(destination) : new File(original);
        if (!directory.exists()) {
            directory.mkdirs();
        }
        return directory;
    }

    /**
     * Defines a filename convention for downloaded tracks.
     * The format filename is of this form: <code>trackTitle_trackSdiId_formatSdiId.formatString</code>.
     */
    public static String getDestinationFilename(final SDITrack track, final SDIFormat format) {
        if (track == null || format == null) {
            throw new IllegalArgumentException();
        } else {
            // The format id is appended by default, so each format of a track gets its own file
            // name.
            return SDIDownloadTrackJob.getDestinationFilename(track, format, true);
        }
    }

    public static String getDestinationFilename(final SDITrack track, final SDIFormat format, final boolean formatSdiIdIsPostfix) {
        if (track == null || format == null) {
            throw new IllegalArgumentException();
        } else {
            // Example: for sanitized title T, track id 123 and a format with id 33 and file format
            // "M4A", the name is T_123_33.m4a, or T_123.m4a when formatSdiIdIsPostfix is false.
            final StringBuilder builder = new StringBuilder();
            builder.append(SDITrackHelper.stringToDigitsAndLatinCharacters(track.getTitle()));
            builder.append("_");
            builder.append(track.getSdiId());
            if (formatSdiIdIsPostfix) {
                builder.append("_" + format.getSdiId());
            }
            // Locale.ENGLISH keeps the extension's lowercasing independent of the device locale,
            // for example the Turkish dotless i.
            builder.append("." + format.getFileFormat().toLowerCase(Locale.ENGLISH));
            return builder.toString();
        }
    }

    /**
     * Defines a filename convention for downloaded tracks.
     * The format filename is of this form: <code>trackTitle_trackSdiId.formatString</code>.
     */
    @Deprecated
    public static String getDestinationFilename(final String trackTitle, final long trackSdiId, final String formatString) {
        if (trackTitle == null || formatString == null) {
            throw new IllegalArgumentException();
        } else {
            final String sanitizedFileformat = formatString.toLowerCase(Locale.ENGLISH);
            return
                    SDITrackHelper.stringToDigitsAndLatinCharacters(trackTitle) +
                            "_" + trackSdiId +
                            "." + sanitizedFileformat;
        }
    }

    /**
     * With a database the stored row for the id is returned; without one a new SDIFormat is built
     * from the constants, which lets callers compare against the format when no database is at
     * hand. The other format getters follow the same rule.
     */
    public static SDIFormat getMinimumFileFormat(final SQLiteDatabase database) {
        if (database != null) {
            return SDIFormat.getBySdiId(MINIMUM_FORMAT_SDI_ID, database);
        } else {
            return new SDIFormat(MINIMUM_FORMAT_SDI_ID, MINIMUM_FORMAT_BITRATE, MINIMUM_FORMAT_FILE_FORMAT);
        }
    }

    public static SDIFormat getHighQualityFileFormat(final SQLiteDatabase database) {
        if (database != null) {
            return SDIFormat.getBySdiId(HIGH_QUALITY_FORMAT_SDI_ID, database);
        } else {
            return new SDIFormat(HIGH_QUALITY_FORMAT_SDI_ID, HIGH_QUALITY_FORMAT_BITRATE, HIGH_QUALITY_FORMAT_FILE_FORMAT);
        }
    }

    public static SDIFormat getHighQualityFileFormatForTrack(final SQLiteDatabase database, final long lockerTrackId) {
        // Starts from the formats stored for the locker track and takes the user's preferred
        // standard format among them, or the highest quality one. Then, when the download model
        // asks for FLAC, it swaps in a FLAC format from the same list if there is one.
        final SDIDownloadModel downloadModel = sApplicationModel.getDownloadModel();
        final List<SDIFormat> permittedLockerTrackFormats = SDITrackFormat.getFormatsForTrackId(database, lockerTrackId);
        final SDIFormat preferredFormat =
                SDIDownloadTrackJob.getPreferredFileFormatIfAvailable(
                        JSAArrayUtil.toArray(
                                permittedLockerTrackFormats,
                                SDIFormat.class));
        final boolean downloadFlac = downloadModel.getDownloadFlacIfAvailable();
        return downloadFlac ? SDIDownloadTrackJob.getFlacFileFormatIfAvailable(permittedLockerTrackFormats, preferredFormat) : preferredFormat;
    }

    /**
     * Returns the first format whose file format is exactly "FLAC", compared case-sensitively; if
     * there is none, the given preferred format comes back unchanged.
     */
    private static SDIFormat getFlacFileFormatIfAvailable(final List<SDIFormat> permittedLockerTrackFormats,
                                                          final SDIFormat preferredFormat) {
        // check if flac is available
        final ArrayList<String> permittedLockerTrackFileFormats = new ArrayList<String>();
        for (SDIFormat lockerTrackFormat : permittedLockerTrackFormats) {
            permittedLockerTrackFileFormats.add(lockerTrackFormat.getFileFormat());
        }
        final boolean flacAvailable =
                JSAArrayUtil.contains(
                        permittedLockerTrackFileFormats.toArray(),
                        "FLAC");

        // find flac
        if (flacAvailable) {
            for (SDIFormat format : permittedLockerTrackFormats) {
                if (format.getFileFormat().equals("FLAC")) {
                    return format;
                }
            }
        }

        return preferredFormat;
    }

    private static SDIFormat getPreferredFileFormatIfAvailable(final SDIFormat[] allowedFormats) {
        // retrieve the preferred format
        String preferredFormat = sApplicationModel.getDownloadModel().getPreferredStandardDownloadFormat();
        // The preference may say AAC while format records use M4A, as the high quality constant
        // does, so the name is mapped before matching.
        if (preferredFormat.equals("AAC")) {
            preferredFormat = "M4A";
        }

        // check if preferred format is available
        final String[] allowedFormatStrings = new String[allowedFormats.length];
        for (int i = 0; i < allowedFormats.length; i++) {
            allowedFormatStrings[i] = allowedFormats[i].getFileFormat();
        }
        final boolean preferredFileFormatAvailable =
                JSAArrayUtil.contains(
                        allowedFormatStrings,
                        preferredFormat);

        // find preferred format
        if (preferredFileFormatAvailable) {
            // Returns the first allowed format with the preferred file format, so when several
            // share it, such as two MP3 bitrates, array order decides.
            for (SDIFormat format : allowedFormats) {
                if (format.getFileFormat().equals(preferredFormat)) {
                    return format;
                }
            }
        }

        // With no match, falls back to the highest quality among all allowed formats.
        return SDIFormat.getHighestQualityFormatForFormats(
                JSAArrayUtil.toArrayList(
                        allowedFormats));
    }

    public static SDIFormat getInferredFileFormat(final SQLiteDatabase database) {
        if (database != null) {
            return SDIFormat.getBySdiId(INFERRED_FORMAT_SDI_ID, database);
        } else {
            return new SDIFormat(INFERRED_FORMAT_SDI_ID, INFERRED_FORMAT_BITRATE, INFERRED_FORMAT_FILE_FORMAT);
        }
    }

    public static SDIFormat getLegacyFlacFileFormat(final SQLiteDatabase database) {
        if (database != null) {
            return SDIFormat.getBySdiId(LEGACY_FLAC_FORMAT_SDI_ID, database);
        } else {
            return new SDIFormat(LEGACY_FLAC_FORMAT_SDI_ID, LEGACY_FLAC_FORMAT_BITRATE, LEGACY_FLAC_FORMAT_FILE_FORMAT);
        }
    }

    /**
     * Fetches the locker track's current formats from the server. Any caught exception or a failed
     * result gives false, which sends callers to the high-quality format instead of the inferred
     * one.
     */
    private static boolean isInitialHighQualityLockerTrackFileFormatInferredForUser(final Context context,
                                                                                     final long lockerTrackId,
                                                                                     final SCMServerUtil.ServerAccessToken accessToken,
                                                                                     final String shopId) {
        // fetch the formats of the locker track from the server
        final SDIUpdateLockerTrackFileFormatsJob.Result result;
        final boolean failure;
        try {
            result = new SDIUpdateLockerTrackFileFormatsJob(context).updateLockerTrackFileFormats(lockerTrackId, accessToken, shopId, null);
            failure = result.isFailure();
        } catch (InterruptedException | ExecutionException | SignatureException | IOException exception) {
            JSALogUtil.e("error updating locker track formats: " + lockerTrackId, exception);
            return false;
        }
        if (failure) {
            return false;
        }

        // the inferred format is used only when it is available and the first sorted format is below the high quality id
        Collections.sort(result.getFormats());
        // Collections.sort reorders the result's list in place by SDIFormat's natural order.
        // Example: if the first format after sorting has id 17 and id 17 is present,
        // highQualityFirst is false because 17 is below HIGH_QUALITY_FORMAT_SDI_ID, and the method
        // returns true. If the first id is 33 or more it returns false. An empty list gives false.
        final boolean highQualityFirst = !JSAArrayUtil.isEmpty(result.getFormats())
                && result.getFormats().get(0).getSdiId() >= HIGH_QUALITY_FORMAT_SDI_ID;
        final boolean inferredAvailable = JSAArrayUtil.find(result.getFormats(), new JSAArrayUtil.FindFunction<SDIFormat>() {
            @Override
            public boolean matches(final SDIFormat format) {
                return format.getSdiId() == INFERRED_FORMAT_SDI_ID;
            }
        }) != null;
        return inferredAvailable && !highQualityFirst;
    }

    public static String getDownloadUrl(final HttpClient httpClient,
                                        final DownloadTrackConfig config) {
        // Low-quality formats are fetched through the stream job's URL, with the config wrapped in
        // an adapter; every other format gets a signed GET to the media download endpoint built
        // below.
        final boolean useStreamUrl = JSAArrayUtil.contains(
                SDIDownloadTrackJob.getLowQualityFileFormats(null),
                config.getDownloadFileFormat());
        String url = null;
        if (useStreamUrl) {
            url = SDIDownloadStreamTrackJob.getStreamUrl(httpClient, new DownloadTrackStreamTrackConfig(config));
        } else {
            try {
                final JSATuple<String, String> oauthConsumer = config.getRequestOauthConsumer();
                // Server time and a fresh nonce go into the signed parameters, so each call
                // produces a newly signed URL.
                final String serverTime = SDIOauthHelper.getServerTime(httpClient, oauthConsumer);
                final SDIFormat targetFormat = config.getDownloadFileFormat();
                final String nonce = SDIOauthHelper.getNonce();
                final String requestParameters =
                        SDIDownloadUtil.getDownloadMediaRequestParameters(
                                config.getRequestAccessToken(),
                                serverTime,
                                nonce,
                                targetFormat.getSdiId(),
                                config.getDownloadTrackSdiId(),
                                config.getDownloadReleaseSdiId(),
                                config.getRequestShopId(),
                                oauthConsumer);

                // configure signature base string
                final String baseURL = SDIConstants.SEVEN_DIGITAL_MEDIA_DOWNLOAD_URL;
                // Builds the string to sign from the base URL and the request parameters.
                final String signatureBaseString = SDIOauthHelper.getGetSignatureBaseString(baseURL, requestParameters);
                final String accessTokenSecret = config.getRequestAccessTokenSecret();
                // The HMAC key is the percent-encoded consumer secret, the second tuple element,
                // joined to the encoded token secret by "&"; without a consumer nothing stands
                // before the ampersand.
                final String hashingKey = Uri.encode(oauthConsumer != null ? oauthConsumer.getB() : "") + "&" + Uri.encode(accessTokenSecret);
                final String hmacSha1Hash = SDISHA1HashCalculator.calculateRFC2104HMAC(signatureBaseString, hashingKey);

                // build request
                url = baseURL + "?" + requestParameters + "&oauth_signature=" + URLEncoder.encode(hmacSha1Hash, "UTF-8");
            } catch (final UnsupportedEncodingException exception) {
                // Encoding and signing failures are rethrown unchecked; handleException maps such
                // a RuntimeException to FAILURE_UNKNOWN.
                throw new RuntimeException(exception);
            } catch (final SignatureException exception) {
                throw new RuntimeException(exception);
            }
        }
        return url;
    }

    @Override
    public Result execute(final Context context, final Bundle args, final Handler handler) throws Exception {
        final DownloadTrackConfig config = (DownloadTrackConfig) args.getSerializable(DOWNLOAD_TRACK_CONFIG);
        // A missing config is a caller error, thrown as IllegalArgumentException and mapped to
        // FAILURE_UNKNOWN by handleException.
        if (config == null) {
            throw new IllegalArgumentException("download track config cannot be null");
        } else {
            final FileDownloader downloader = new FileDownloader();
            // Part-file mode is turned on; FileDownloader names the temporary file beside the
            // destination.
            downloader.setUsePartFile(true);
            return execute(SDIServerUtil.getHttpClient(), config, downloader);
        }
    }

    /**
     * Takes the HTTP client and downloader as parameters so callers can supply their own. A false
     * return from download becomes FAILURE_UNKNOWN; exceptions from URL building or the download
     * itself propagate to the caller.
     */
    public Result execute(final HttpClient httpClient,
                          final DownloadTrackConfig config,
                          final JSAFileDownloader downloader) throws Exception {
        final String url = SDIDownloadTrackJob.getDownloadUrl(httpClient, config);
        final File destinationLocation = config.getDestinationLocation();
        if (downloader.download(url, destinationLocation)) {
            return new Result(ResultCode.SUCCESS);
        } else {
            return new Result(ResultCode.FAILURE_UNKNOWN);
        }
    }

    /**
     * Adapter that lets getStreamUrl read a download config through the stream job's interface.
     * Each getter reads the wrapped config at call time; shop and release ids are not forwarded.
     */
    private static final class DownloadTrackStreamTrackConfig implements SDIDownloadStreamTrackJob.StreamTrackConfig {

        private static final long serialVersionUID = 1188282799995704508L;

        private final DownloadTrackConfig mConfig;

        private DownloadTrackStreamTrackConfig(final DownloadTrackConfig config) {
            mConfig = config;
        }

        @Override
        public long getStreamTrackId() {
            return mConfig.getDownloadTrackId();
        }

        @Override
        public long getStreamTrackSdiId() {
            return mConfig.getDownloadTrackSdiId();
        }

        @Override
        public SDIFormat getStreamFileFormat() {
            return mConfig.getDownloadFileFormat();
        }

        @Override
        public int getStreamContentLengthBytes() {
            return mConfig.getDownloadContentLengthBytes();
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
     * Downloader that writes into a hidden temp file next to the destination file.
     */
    public final static class FileDownloader extends JSAFileDownloader {

        @Override
        public File generateTempFile(final File destinationFile) {
            // Example: destination /music/Song_123_33.m4a gets temp file
            // /music/.temp.Song_123_33.m4a in the same directory, and the leading dot hides it on
            // Unix-like file systems. A destination without a parent directory resolves the temp
            // name against the current directory.
            return new File(destinationFile.getParentFile(), ".temp." + destinationFile.getName());
        }
    }

    /**
     * This exception may be thrown if the track indicated by the id does not have the right
     * media type (not MP3, M4A etc)
     */
    public static final class IllegalMediaTypeException extends RuntimeException {

        private static final long serialVersionUID = 556814396509252923L;

        /**
         * handleException maps this exception to FAILURE_UNKNOWN_TRACK_FORMAT.
         */
        public IllegalMediaTypeException(final String message) {
            super(message);
        }
    }

    /**
     * Everything needed to download one track; it must be Serializable to travel in the job
     * Bundle. equals and hashCode are redeclared, and ApplicationDownloadTrackConfig bases both on
     * the track sdi id and download format.
     */
    public interface DownloadTrackConfig extends Serializable {

        public long getDownloadTrackId();

        public long getDownloadTrackSdiId();

        public long getDownloadReleaseSdiId();

        public SDIFormat getDownloadFileFormat();

        public int getDownloadContentLengthBytes();

        public String getRequestShopId();

        public String getRequestAccessToken();

        public String getRequestAccessTokenSecret();

        public JSATuple<String, String> getRequestOauthConsumer();

        public File getDestinationLocation();

        @Override
        public boolean equals(final Object object);

        @Override
        public int hashCode();
    }

    /**
     * Forwards every getter to the wrapped config, so a subclass can override just the ones it
     * changes. It does not override equals or hashCode, so two proxies are equal only when they
     * are the same instance.
     */
    public static class ProxiedDownloadTrackConfig implements DownloadTrackConfig {

        private static final long serialVersionUID = 8369383643792914559L;

        private final DownloadTrackConfig mConfig;

        public ProxiedDownloadTrackConfig(final DownloadTrackConfig config) {
            if (config == null) {
                throw new IllegalArgumentException();
            }
            mConfig = config;
        }

        @Override
        public long getDownloadTrackId() {
            return mConfig.getDownloadTrackId();
        }

        @Override
        public long getDownloadTrackSdiId() {
            return mConfig.getDownloadTrackSdiId();
        }

        @Override
        public long getDownloadReleaseSdiId() {
            return mConfig.getDownloadReleaseSdiId();
        }

        @Override
        public SDIFormat getDownloadFileFormat() {
            return mConfig.getDownloadFileFormat();
        }

        @Override
        public int getDownloadContentLengthBytes() {
            return mConfig.getDownloadContentLengthBytes();
        }

        @Override
        public String getRequestShopId() {
            return mConfig.getRequestShopId();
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
     * Credentials, shop id and OAuth consumer are read from application state on each call rather
     * than stored, so a deserialized config uses whatever values are current when the request is
     * built.
     */
    public static abstract class ApplicationDownloadTrackConfig implements DownloadTrackConfig {

        private static final long serialVersionUID = -7430950360871316187L;

        public String getRequestShopId() {
            return SDIApplication.getApplicationModel().getPreferencesModel().getShopId();
        }

        public String getRequestAccessToken() {
            return SDIApplication.getPrivateSharedPreferences().getString("ACCESS_TOKEN", "");
        }

        public String getRequestAccessTokenSecret() {
            return SDIApplication.getPrivateSharedPreferences().getString("ACCESS_TOKEN_SECRET", "");
        }

        public JSATuple<String, String> getRequestOauthConsumer() {
            return SDIApplication.getApplicationModel().getOauthConsumer();
        }

        @Override
        public boolean equals(final Object object) {
            // Equal to any DownloadTrackConfig, of whatever class, with the same track sdi id and
            // an equal download format; destination and content length are ignored.
            if (!(object instanceof DownloadTrackConfig)) {
                return false;
            } else {
                final DownloadTrackConfig other = (DownloadTrackConfig) object;
                if (getDownloadTrackSdiId() != other.getDownloadTrackSdiId()) {
                    return false;
                } else return getDownloadFileFormat().equals(other.getDownloadFileFormat());
            }
        }

        @Override
        public int hashCode() {
            // Uses the same two fields as equals, so equal configs share a hash. The cast keeps
            // the low 32 bits of the id, so ids differing only above them collide, which is
            // allowed.
            return (int) getDownloadTrackSdiId() + getDownloadFileFormat().hashCode();
        }
    }

    /**
     * Ids come from the track and release passed in; subclasses still supply the format, content
     * length and destination.
     */
    public static abstract class SimpleApplicationDownloadTrackConfig extends ApplicationDownloadTrackConfig {

        private static final long serialVersionUID = -8840531745600986058L;

        protected final SDITrack mTrack;
        protected final SDIRelease mRelease;

        public SimpleApplicationDownloadTrackConfig(final SDITrack track,
                                                    final SDIRelease release) {
            // Both are required since the id getters dereference them.
            if (track == null || release == null) {
                throw new IllegalArgumentException();
            } else {
                mTrack = track;
                mRelease = release;
            }
        }

        @Override
        public long getDownloadTrackId() {
            return mTrack.get_id();
        }

        @Override
        public long getDownloadTrackSdiId() {
            return mTrack.getSdiId();
        }

        @Override
        public long getDownloadReleaseSdiId() {
            return mRelease.getSdiId();
        }
    }

    /**
     * Holds one ResultCode; the private constructor means only this job creates results.
     */
    public static final class Result {

        /**
         * The reason for the success or failure.
         */
        private final ResultCode mResultCode;

        private Result(final ResultCode resultCode) {
            mResultCode = resultCode;
        }

        public ResultCode getResultCode() {
            return mResultCode;
        }
    }

    public enum ResultCode {

        SUCCESS, // success
        FAILURE_NETWORK, // network problem
        FAILURE_DISK, // local storage problem
        FAILURE_UNKNOWN_TRACK_FORMAT, // the track is of a format that is not recognised
        FAILURE_SERVER_RESOURCE_NOT_FOUND, // server error code 2001
        FAILURE_SERVER_RESOURCE_NOT_AVAILABLE, // server error code 2002
        FAILURE_SERVER_RESOURCE_ALREADY_EXISTS, // server error code 2003
        FAILURE_SERVER_INTERNAL_ERROR, // server error code 9001
        FAILURE_SERVER_UNKNOWN_ERROR, // any other server error code
        FAILURE_UNKNOWN // something unexpected happened

    }
}
