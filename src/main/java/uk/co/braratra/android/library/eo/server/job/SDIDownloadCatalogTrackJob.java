/*
 * Downloads one catalogue track to a local file as a background job. A serializable
 * CatalogTrackConfig travels inside the Bundle made by buildBundle, and execute reads it back. The
 * job then builds an OAuth-signed stream URL from the config's track id, format, access token and
 * consumer, and passes that URL and the config's destination to a downloader that writes through a
 * part file. A false return from the downloader, or any exception routed to handleException,
 * becomes a ResultCode. The format-selection helpers delegate to SDIDownloadStreamTrackJob.
 */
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
import uk.co.braratra.android.library.SDIHelper;
import uk.co.braratra.android.library.eo.SDIFormat;
import uk.co.braratra.android.library.oauth.SDIOauthHelper;
import uk.co.braratra.android.library.util.SDIDownloadUtil;
import uk.co.braratra.android.library.util.SDIServerUtil;

public class SDIDownloadCatalogTrackJob extends JSABackgroundJob.SimpleBackgroundJob<SDIDownloadCatalogTrackJob.Result> {

	private static final String CATALOG_TRACK_CONFIG = "catalog_track_config";

	/**
	 * Describes everything needed to sign and place one download; it extends Serializable because
	 * the config is stored in a Bundle by buildBundle and read back in execute.
	 */
	public interface CatalogTrackConfig extends Serializable {

		long getCatalogTrackSdiId();
		SDIFormat getCatalogFileFormat();
		int getCatalogContentLengthBytes();
		String getRequestAccessToken();
		String getRequestAccessTokenSecret();
		JSATuple<String, String> getRequestOauthConsumer();
		File getDestinationLocation();
		boolean equals(Object o);
		int hashCode();
	}

	/**
	 * Forwards every getter to the wrapped config, whose null is rejected in the constructor; it
	 * does not override equals or hashCode, so two proxies compare by identity even when their
	 * wrapped configs are equal.
	 */
	public static class ProxiedCatalogTrackConfig implements CatalogTrackConfig {

		private static final long serialVersionUID = 2483772307011182269L;

		private final CatalogTrackConfig mConfig;

		public ProxiedCatalogTrackConfig(final CatalogTrackConfig config) {
			if(config == null)
				throw new IllegalArgumentException();

			mConfig = config;
		}

		@Override
		public long getCatalogTrackSdiId() {
			return mConfig.getCatalogTrackSdiId();
		}

		@Override
		public SDIFormat getCatalogFileFormat() {
			return mConfig.getCatalogFileFormat();
		}

		@Override
		public int getCatalogContentLengthBytes() {
			return mConfig.getCatalogContentLengthBytes();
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

		public File getDestinationLocation() {
			return mConfig.getDestinationLocation();
		}
	}

	/**
	 * Supplies credentials from application-wide storage, read on each call, leaving track id,
	 * format and destination to subclasses; a token that was never stored comes back as null from
	 * getString.
	 */
	public static abstract class ApplicationCatalogTrackConfig implements CatalogTrackConfig {

		private static final long serialVersionUID = -1863583627181659918L;

		@Override
		public String getRequestAccessToken() {
			return SDIApplication.getPrivateSharedPreferences().getString("ACCESS_TOKEN", null);
		}

		@Override
		public String getRequestAccessTokenSecret() {
			return SDIApplication.getPrivateSharedPreferences().getString("ACCESS_TOKEN_SECRET", null);
		}

		@Override
		public JSATuple<String, String> getRequestOauthConsumer() {
			return SDIApplication.getApplicationModel().getOauthConsumer();
		}

		@Override
		public boolean equals(final Object o) {
			if(!(o instanceof CatalogTrackConfig))
				return false;

			final CatalogTrackConfig config = (CatalogTrackConfig) o;
			// Equality uses only track id and format, so configs with different tokens or
			// destinations still match; for example id 42 in the same format equals any other id
			// 42 config in that format.
			return !(getCatalogTrackSdiId() != config.getCatalogTrackSdiId() || !getCatalogFileFormat().equals(config.getCatalogFileFormat()));

		}

		@Override
		public int hashCode() {
			// Uses the same two fields as equals so equal configs hash alike; the cast keeps only
			// the low 32 bits of the id, so id 4294967297 contributes 1.
			return (int) getCatalogTrackSdiId() + getCatalogFileFormat().hashCode();
		}
	}

	public enum ResultCode {
		SUCCESS, /* finished download successfully */
		FAILURE_NETWORK, /* failed due to network issues */
		FAILURE_DISK, /* failed due to disk issues (e.g. full) */
		FAILURE_UNKNOWN_TRACK_FORMAT, /* failed due to format being unknown */
		FAILURE_UNKNOWN /* failed due to unknown reason */
	}

	/**
	 * Stores the config under the key that execute reads back from the Bundle.
	 */
	public static Bundle buildBundle(final CatalogTrackConfig trackConfig) {

		final Bundle bundle = new Bundle();
		bundle.putSerializable(CATALOG_TRACK_CONFIG, trackConfig);
		return bundle;
	}

	@Override
	public Result execute(final Context context, final Bundle bundle, final Handler callbackHandler) throws Exception {

		// fetch catalog track config arguments from bundle
		final CatalogTrackConfig config = (CatalogTrackConfig) bundle.getSerializable(CATALOG_TRACK_CONFIG);

		// ensure not-null
		if(config == null)
			throw new IllegalArgumentException("catalog track config cannot be null");

		// Turns on part-file writing; the temporary file's name comes from
		// FileDownloader.generateTempFile below.
		final FileDownloader downloader = new FileDownloader();
		downloader.setUsePartFile(true);

		// execute the download job
		return executeDownload(SDIServerUtil.getHttpClient(), config, downloader);
	}

	/**
	 * Builds the URL before downloading, so a signing failure, rethrown as RuntimeException by
	 * getCatalogUrl, reaches handleException without any download starting; a false from download
	 * maps to FAILURE_UNKNOWN.
	 */
	private Result executeDownload(final HttpClient httpClient, final CatalogTrackConfig trackConfig, final JSAFileDownloader fileDownloader) throws Exception {

		final String catalogUrl = getCatalogUrl(httpClient, trackConfig);

		// attempt to download the file, returning result code of the job based on outcome
		if(fileDownloader.download(catalogUrl, trackConfig.getDestinationLocation()))
			return new Result(ResultCode.SUCCESS);

		else
			return new Result(ResultCode.FAILURE_UNKNOWN);
	}

	/**
	 * Each call takes a fresh nonce and the time from SDIOauthHelper.getServerTime, so two calls
	 * for the same track give different URLs; checked encoding and signature exceptions are
	 * wrapped in RuntimeException.
	 */
	public static String getCatalogUrl(final HttpClient httpClient, final CatalogTrackConfig trackConfig) {

		try {

			// generate unique auth information
			final JSATuple<String, String> oauthConsumer = trackConfig.getRequestOauthConsumer();
			final String timestamp = SDIOauthHelper.getServerTime(httpClient, oauthConsumer);
			final SDIFormat format = trackConfig.getCatalogFileFormat();
			final String nonce = SDIOauthHelper.getNonce();

			// build parameter string portion of request URI
			final String parameterRequestUriString = SDIDownloadUtil.getStreamMediaRequestParameters( trackConfig.getRequestAccessToken(), timestamp, nonce, format.getSdiId(), trackConfig.getCatalogTrackSdiId(), oauthConsumer);

			// build final URI
			final String baseUri = "https://stream.media-service.example/stream/catalogue";
			// The consumer secret is Uri-encoded before signing while the token secret is passed
			// as returned; a null consumer or a null token secret each become an empty string.
			final String signature = SDIOauthHelper.generateGetOathSignature(baseUri, parameterRequestUriString, Uri.encode((oauthConsumer != null ? oauthConsumer.getB() : "")), (trackConfig.getRequestAccessTokenSecret() != null ? trackConfig.getRequestAccessTokenSecret() : ""));
			// The signature is appended after the parameters it was computed over, URL-encoded,
			// and is not itself part of the signed parameter string.
			return baseUri + "?" + parameterRequestUriString + "&oauth_signature=" + URLEncoder.encode(signature, "UTF-8");

		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		} catch (SignatureException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public Result handleException(final Context context, final Bundle bundle, final Exception exception, final Handler callbackHandler) {

		boolean debugging = SDIApplication.isDebugging();
		// The toast is requested on every failure; the stack trace is logged only when the
		// application reports debugging.
		JSAShowDebugToastRunnable.show(context, "error in " + getClass().getSimpleName(), Toast.LENGTH_LONG);

		if(debugging)
			JSALogUtil.e("error in " + getClass().getSimpleName(), exception);

		// Order matters: FileNotFoundException and SocketException are subclasses of IOException,
		// so they must be tested before the IOException branch; a missing file is reported as
		// FAILURE_UNKNOWN rather than as a network failure.
		if(exception instanceof SDIDownloadTrackJob.IllegalMediaTypeException)
			return new Result(ResultCode.FAILURE_UNKNOWN_TRACK_FORMAT);

		else if(exception instanceof FileNotFoundException)
			return new Result(ResultCode.FAILURE_UNKNOWN);

		else if(exception instanceof SocketException)
			return new Result(ResultCode.FAILURE_NETWORK);

		else if(exception instanceof IOException)
			return new Result(ResultCode.FAILURE_NETWORK);

		// Any other exception, including the RuntimeException wrapping a signing failure, falls
		// through to FAILURE_UNKNOWN.
		return new Result(ResultCode.FAILURE_UNKNOWN);
	}

	/**
	 * Returns the destination directory of all catalog downloads (the stream folder).
	 *
	 * @param context Any
	 * @return File instance that points to a directory
	 */
	public static File getDestinationDirectoryNoException(final Context context) {
		return SDIHelper.getStreamFolderNoException(context);
	}

	/**
	 * Returns the destination directory of all catalog downloads (the stream folder).
	 *
	 * @param context Any
	 * @return File instance that points to a directory
	 * @throws IOException if the directory cannot be obtained
	 */
	public static File getDestinationDirectory(final Context context) throws IOException {
		return SDIHelper.getStreamFolder(context);
	}

	/**
	 * Delegates to the stream job so that catalogue and stream downloads choose formats by the
	 * same rules.
	 */
	public static SDIFormat getInitialFileFormat(final boolean hasPremium, final SQLiteDatabase database) {
		return SDIDownloadStreamTrackJob.getInitialFileFormat(hasPremium, database);
	}

	public static SDIFormat getNextFileFormat(final SDIFormat currentFormat, final SQLiteDatabase database) {
		return SDIDownloadStreamTrackJob.getNextFileFormat(currentFormat, database);
	}

	public static SDIFormat[] getPermittedFileFormats(final SQLiteDatabase database) {
		return SDIDownloadStreamTrackJob.getPermittedFileFormats(database);
	}

	/**
	 * Carries only the outcome code; the downloaded file is at the config's destination, not in
	 * the result.
	 */
	public static final class Result {

		private final ResultCode mResultCode;

		private Result(final ResultCode resultCode) {
			mResultCode = resultCode;
		}

		public ResultCode getResultCode() {
			return mResultCode;
		}
	}

	private static final class FileDownloader extends JSAFileDownloader {

		@Override
		public File generateTempFile(File destinationFile) {
			// Places the temporary file beside the destination with a ".temp." prefix, for example
			// stream/123.mp3 becomes stream/.temp.123.mp3; a destination with no parent gives a
			// relative name.
			return new File(destinationFile.getParentFile(), ".temp." + destinationFile.getName());
		}
	}

}
