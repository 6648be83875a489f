/*
 * Keeps the app's music database in step with two sources: the user's purchased-music locker,
 * fetched page by page from the server, and the audio files MediaStore reports on external
 * storage. Locker sync signs each page request with OAuth, parses the XML reply, and writes
 * releases, tracks, artists and their links. Each page is written in its own database transaction,
 * and cache-state and download-date jobs run after that transaction closes. Local import rebuilds
 * type 1 rows from a MediaStore query and then deletes type 1 rows it did not see. Both paths
 * share a static stop handle that parsing loops poll, and both report progress through
 * LOCKER_ACTION_PAGE_PROCESSED and LOCKER_ACTION_FINISHED broadcasts.
 */
package uk.co.braratra.android.library.service;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import nz.co.meldavia.android.broadcast.JSABroadcastSender;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSAObjectUtil;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action0;
import rx.schedulers.Schedulers;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIConstants;
import uk.co.braratra.android.library.SDIHelper;
import uk.co.braratra.android.library.SDITrackHelper;
import uk.co.braratra.android.library.download.SDICoverHelper;
import uk.co.braratra.android.library.eo.SDIArtist;
import uk.co.braratra.android.library.eo.SDIFormat;
import uk.co.braratra.android.library.eo.SDIRelease;
import uk.co.braratra.android.library.eo.SDIReleaseArtist;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.eo.SDITrackArtist;
import uk.co.braratra.android.library.eo.SDITrackFormat;
import uk.co.braratra.android.library.eo.database.job.SDIUpdateArtistCacheStateJob;
import uk.co.braratra.android.library.eo.database.job.SDIUpdateArtistDownloadDateJob;
import uk.co.braratra.android.library.eo.database.job.SDIUpdateReleaseCacheStateJob;
import uk.co.braratra.android.library.eo.database.job.SDIUpdateReleaseDownloadDateJob;
import uk.co.braratra.android.library.eo.database.job.SDIUpdateTrackCacheStateJob;
import uk.co.braratra.android.library.eo.database.job.SDIUpdateTrackDownloadDateJob;
import uk.co.braratra.android.library.eo.database.launcher.SDIDatabaseJobLauncher;
import uk.co.braratra.android.library.eo.filesystem.util.SDIFileSystemJobUtil;
import uk.co.braratra.android.library.eo.server.job.SDIDownloadTrackJob;
import uk.co.braratra.android.library.eo.service.util.SDIServiceJobUtil;
import uk.co.braratra.android.library.oauth.SDISHA1HashCalculator;
import uk.co.braratra.android.library.oauth.SDIOauthHelper;
import uk.co.braratra.android.library.oauth.SDIXMLHelper;
import uk.co.braratra.android.library.stream.SDIMediaServer;
import uk.co.braratra.android.library.util.SDIServerUtil;
import uk.co.braratra.android.library.util.SDIXmlUtil;

/**
 * Holds only static members. Server rows are stored with type 0 and MediaStore rows with type 1,
 * and every lookup by sdiId passes the matching type so the two kinds never collide.
 */
@Deprecated
public final class SDILockerUpdateService {
	/** Called when the entire locker list has been retrieved. */
	@Deprecated
	public static final String LOCKER_ACTION_FINISHED = "uk.co.braratra.android.library.service.LOCKER_ACTION_FINISHED";

	/** Called every time a single page from the locker list has been processed. */
	@Deprecated
	public static final String LOCKER_ACTION_PAGE_PROCESSED = "uk.co.braratra.android.library.service.LOCKER_ACTION_PAGE_PROCESSED";

	/**
	 * Set again by every public entry point and read by cancelled(), so parsing on any thread
	 * stops once the most recently passed process reports stopped. It is static, so a second
	 * concurrent sync replaces the handle the first one is polling.
	 */
	private static JSAStoppableProcess sStoppable;
	/**
	 * Cleared at the start of each locker fetch, then filled from the first page and from every
	 * later page accepted in onNext, which runs on RxJava io threads.
	 */
	private static ArrayList<SDIArtist> mLockerArtistList = new ArrayList<SDIArtist>();
	private static ArrayList<SDIRelease> mLockerReleaseList = new ArrayList<SDIRelease>();
	private static ArrayList<SDITrack> mLockerTrackList = new ArrayList<SDITrack>();

	/**
	 * Imports MediaStore music, then relinks proxy artists and releases. The linking runs even
	 * when the import returns early because nothing changed or the process was stopped.
	 */
	@Deprecated
	public static void updateLocal(Context context, SQLiteDatabase wrDb, JSAStoppableProcess stoppable, boolean forceUpdate) {
		sStoppable = stoppable;
		startUpdatingLocalMusic(context, wrDb, stoppable, forceUpdate);
		SDIArtist.linkProxyArtists(wrDb);
		SDIRelease.linkProxyReleases(wrDb);
	}

	/**
	 * Runs a full locker sync with no release or track filter (-1, -1) and updateLockerReleases
	 * false. After that it relinks proxies, asks the media scanner to scan the download folder,
	 * and starts the media-store tidy service. Note that updateLocker takes the release id before
	 * the track id.
	 */
	@Deprecated
	public static void syncLocker(final Context context, final SQLiteDatabase wrDb, JSAStoppableProcess stoppable, final boolean startDownloadAll) {
		sStoppable = stoppable;
		updateLocker(context, wrDb, stoppable, -1, -1, startDownloadAll, false);
		SDIArtist.linkProxyArtists(wrDb);
		SDIRelease.linkProxyReleases(wrDb);

		scanDownloadTrackFolderWithMediaScanner(context);
		tidyMediaStore(context);
	}

	/**
	 * The arguments are swapped on purpose: updateLocker's parameter order is release id, then
	 * track id. The request then carries both releaseId and trackId filters.
	 */
	@Deprecated
	public static void syncLockerTrack(Context context, SQLiteDatabase wrDb, JSAStoppableProcess stoppable, long lockerTrackId, long lockerReleaseId, boolean startDownload) {
		sStoppable = stoppable;
		updateLocker(context, wrDb, stoppable, lockerReleaseId, lockerTrackId, startDownload, false);
		SDIArtist.linkProxyArtists(wrDb);
		SDIRelease.linkProxyReleases(wrDb);
	}

	/**
	 * Passes -1 as the track id, which getEncodedLockerRequestParameters treats as "no trackId
	 * parameter".
	 */
	@Deprecated
	public static void syncLockerRelease(Context context, SQLiteDatabase wrDb, JSAStoppableProcess stoppable, long lockerReleaseId, boolean startDownload) {
		sStoppable = stoppable;
		updateLocker(context, wrDb, stoppable, lockerReleaseId, -1, startDownload, false);
		SDIArtist.linkProxyArtists(wrDb);
		SDIRelease.linkProxyReleases(wrDb);
	}

	/**
	 * Returns false when no stop handle has been set, so callers that pass a null process are
	 * never cancelled.
	 */
	private static boolean cancelled() {
		return sStoppable != null && sStoppable.isStopped();
	}

	/**
	 * Drives one locker sync. First it makes sure the Various Artists row exists (sdiId 209, type
	 * 0), because unmarshallRelease links multi-artist releases to that id. Purchase dates are
	 * recomputed before the fetch, after it, and again in finally unless stopped, so they also
	 * reflect any pages written before an exception. Every exception is swallowed, and it is only
	 * logged when debugging, so callers never learn that a sync failed.
	 */
	private static void updateLocker(final Context context, final SQLiteDatabase wrDb, final JSAStoppableProcess stoppable, long releaseSdiId, long trackSdiId, final boolean startDownload, boolean updateLockerReleases) {
		// firstly make sure Various Artists is in there
		long variousArtistsId = SDIArtist.getIdForSdiIdAndType(wrDb, 209L, 0);
		if (-1L == variousArtistsId) {
			SDIApplication.getApplication().getDbHelper().insertVariousArtistsArtist();
		}

		// A missing token pair, or a missing half of it, becomes an empty string. The request is
		// still built and signed with that empty value rather than being skipped.
		final JSATuple<String, String> serverTokens = SDIApplication.getApplicationModel().getServerAccessToken();
		final String accessToken = (serverTokens == null || serverTokens.getA() == null) ? "" : serverTokens.getA();
		final String accessSecret = (serverTokens == null || serverTokens.getB() == null) ? "" : serverTokens.getB();
		// Falls back to DisplayMetrics.DENSITY_MEDIUM when no density has been stored yet.
		int displayDensity = SDIApplication.getPrivateSharedPreferences().getInt("DISPLAY_DENSITY", DisplayMetrics.DENSITY_MEDIUM);

		try {
			// Each recompute pass runs in its own short transaction, so the many per-row updates
			// commit together.
			wrDb.beginTransaction();
			try {
				updateLockerArtistsPurchaseDate(wrDb);
				updateLockerReleasesPurchaseDate(wrDb);
				wrDb.setTransactionSuccessful();
			} finally {
				wrDb.endTransaction();
			}

			// Blocks until every page has been processed or the merge stops, because
			// retrieveLockerReleasesAndTracks waits on a latch.
			retrieveLockerReleasesAndTracks(context, releaseSdiId, trackSdiId, updateLockerReleases, accessToken, accessSecret, displayDensity);

			wrDb.beginTransaction();
			try {
				updateLockerArtistsPurchaseDate(wrDb);
				updateLockerReleasesPurchaseDate(wrDb);
				wrDb.setTransactionSuccessful();
			} finally {
				wrDb.endTransaction();
			}

			// start downloading tracks
			if (startDownload) {
				SDIDatabaseJobLauncher.UpdateSessionPurchasedDownloadQueueIntentService.startService(context);
			}
		} catch (HttpResponseException responseException) {
			if (SDIApplication.isDebugging()) {
				final String message = "error updating locker ";
				JSALogUtil.e(message, responseException);
			}
		} catch (UnknownHostException unknownHost) {
			if (SDIApplication.isDebugging()) {
				final String message = "error updating locker ";
				JSALogUtil.e(message, unknownHost);
			}
		} catch (SocketException socketException) {
			if (SDIApplication.isDebugging()) {
				final String message = "error updating locker ";
				JSALogUtil.e(message, socketException);
			}
		} catch (Exception exception) {
			if (SDIApplication.isDebugging()) {
				final String message = "error updating locker ";
				JSALogUtil.e(message, exception);
			}
		} finally {
			// A stopped sync skips the last recompute. Because the return is inside finally, any
			// exception still pending at that point is dropped as well.
			if (stoppable != null && stoppable.isStopped()) {
				return;
			}
			wrDb.beginTransaction();
			try {
				updateLockerArtistsPurchaseDate(wrDb);
				updateLockerReleasesPurchaseDate(wrDb);
				wrDb.setTransactionSuccessful();
			} finally {
				wrDb.endTransaction();
			}
		}
	}

	/**
	 * Fetches page 1 synchronously. Its total page count decides how many more pages to request,
	 * and those pages are requested in parallel on io threads. The method returns only after the
	 * finished broadcast, either straight away or once the merged stream unsubscribes and releases
	 * the latch.
	 */
	private static void retrieveLockerReleasesAndTracks(final Context context, final long releaseSdiId, final long trackSdiId, final boolean updateLockerReleases, final String accessToken, final String accessSecret, final int displayDensity) throws Exception {
		JSALogUtil.d("Locker Update Started");

		final int startPage = 1;
		// Must match the page size the server reports. unmarshallLockerReleases only uses a
		// default of 50 when pageSize arrives after totalItems or not at all.
		final int pageSize = 50;
		final TempReleaseResult result = updateLockerReleasesAndTracks(context, SDIServerUtil.getHttpClient(), accessToken, accessSecret, startPage, pageSize, displayDensity, releaseSdiId, trackSdiId);

		// A stop during page 1 still sends the finished broadcast, so listeners are not left
		// waiting.
		if (cancelled()) {
			onLockerUpdateFinished(context);
			return;
		}

		mLockerArtistList.clear();
		mLockerReleaseList.clear();
		mLockerTrackList.clear();

		// add the first page
		if (result.mLockerReleaseResult != null) {
			mLockerArtistList.addAll(result.mLockerReleaseResult.mArtists);
			mLockerReleaseList.add(result.mLockerReleaseResult.mRelease);
			mLockerTrackList.addAll(result.mLockerReleaseResult.mTracks);
		}

		// now go through the rest of the pages and use RxJava to run them
		final List<Observable<TempReleaseResult>> lockerObservables = new ArrayList<Observable<TempReleaseResult>>();
		// Pages run from 2 up to and including mTotalPageCount. For example, 120 items at 50 per
		// page gives 3 pages, so pages 2 and 3 are queued here.
		for (int page = startPage + 1; page <= result.mTotalPageCount; page++) {
			// Copied into an effectively final local so the anonymous OnSubscribe can capture it.
			final int finalCurrentPage = page;
			lockerObservables.add(
					Observable.create(new Observable.OnSubscribe<TempReleaseResult>() {
						@Override
						public void call(Subscriber<? super TempReleaseResult> subscriber) {
							try {
								// Checks before the network call, so a page whose subscriber has
								// already unsubscribed never sends its request.
								if (subscriber.isUnsubscribed()) {
									return;
								}
								// Each page builds its own signed request with a fresh nonce and
								// server time through updateLockerReleasesAndTracks.
								final TempReleaseResult result = updateLockerReleasesAndTracks(context, SDIServerUtil.getHttpClient(), accessToken, accessSecret, finalCurrentPage, pageSize, displayDensity, releaseSdiId, trackSdiId);
								if (!subscriber.isUnsubscribed()) {
									subscriber.onNext(result);
								}
								if (!subscriber.isUnsubscribed()) {
									subscriber.onCompleted();
								}
							} catch (Exception e) {
								// A failed page is sent as onError. In a merge this ends the whole
								// stream, so the remaining pages are dropped.
								if (!subscriber.isUnsubscribed()) {
									subscriber.onError(e);
								}
							}
						}
					})
							.subscribeOn(Schedulers.io())
			);
		}

		// Observables are lazy. When page 1 changed nothing and no full refresh was asked for, the
		// later pages are never requested and the finished broadcast is sent at once.
		if (!updateLockerReleases && !result.mDatabaseModified) {
			onLockerUpdateFinished(context);
		} else {
			// Released from doOnUnsubscribe, which runs after completion, after an error, or after
			// onNext unsubscribes. This blocks the calling thread until one of those happens.
			final CountDownLatch latch = new CountDownLatch(1);
			// process at most 5 pages concurrently
			Observable.merge(lockerObservables, 5)
					.doOnUnsubscribe(new Action0() {
						// This is the single place that sends the finished broadcast on the
						// multi-page path. With no further pages, the empty merge completes
						// straight away and this runs at once.
						@Override
						public void call() {
							// inform listeners that the locker update has finished
							JSALogUtil.d("Locker Update Finished");
							onLockerUpdateFinished(context);
							latch.countDown();
						}
					})
					.subscribeOn(Schedulers.io())
					.subscribe(new Subscriber<TempReleaseResult>() {
						@Override
						public void onCompleted() {
						}

						@Override
						public void onError(Throwable e) {
							// An error ends the merge. onLockerUpdateFinished is called here, and
							// doOnUnsubscribe then calls it again when the subscription is torn
							// down.
							e.printStackTrace();

							JSALogUtil.d("Error in SDILockerUpdateService#updateLocker() lockerObservables: ", e);
							onLockerUpdateFinished(context);
						}

						@Override
						public void onNext(TempReleaseResult result) {
							// Debug logging of whether this page wrote anything new.
							JSALogUtil.d("lockerObservables onNext: mDatabaseModified = " + result.mDatabaseModified);
							// Stops on the first page that wrote nothing new, unless a full
							// refresh was asked for. The unsubscribe cancels pages still in flight
							// and triggers doOnUnsubscribe.
							if (!cancelled() && (updateLockerReleases || result.mDatabaseModified)) {
								// collect this page's results
								mLockerArtistList.addAll(result.mLockerReleaseResult.mArtists);
								mLockerReleaseList.add(result.mLockerReleaseResult.mRelease);
								mLockerTrackList.addAll(result.mLockerReleaseResult.mTracks);
							} else {
								unsubscribe();
							}
						}
					});
			// Interrupted waits propagate as an exception to updateLocker, which catches and logs
			// it.
			latch.await();
		}
	}

	/**
	 * Sends the finished notice twice: as a global broadcast carrying LOCKER_ACTION_FINISHED, and
	 * through JSABroadcastSender with the "locker_update" key.
	 */
	private static void onLockerUpdateFinished(Context context) {
		context.sendBroadcast(new Intent(LOCKER_ACTION_FINISHED));
		JSABroadcastSender.sendBroadcast(context, "locker_update");
	}

	/**
	 * Builds and sends one signed locker GET and returns the parsed page. The server time is
	 * fetched with a separate request first and used as oauth_timestamp. The signature key is the
	 * URL-encoded consumer secret and access secret joined by "&", following the OAuth 1.0
	 * HMAC-SHA1 scheme. The signature is appended after the signed query, so it is not itself part
	 * of the base string.
	 */
	private static TempReleaseResult updateLockerReleasesAndTracks(Context context, HttpClient client, String accessToken, String accessSecret, Integer page, Integer pageSize, int displayDensity, Long releaseSdiId, Long trackSdiId) throws Exception {
		final JSATuple<String, String> oauthConsumer = SDIApplication.getApplicationModel().getOauthConsumer();
		final BasicHttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, 30000);
		HttpConnectionParams.setSoTimeout(params, 30000);

		final String serverTime = SDIOauthHelper.getServerTime(SDIServerUtil.getHttpClient(), oauthConsumer);
		final String nonce = SDIOauthHelper.getNonce();
		final String urlParameters = getEncodedLockerRequestParameters(client, accessToken, serverTime, nonce, page, pageSize, releaseSdiId, trackSdiId);
		final String serviceUrl = SDIConstants.SEVEN_DIGITAL_USER_LOCKER_URL;

		// An empty string is used when no consumer pair exists. The key then reads "&" followed by
		// the encoded access secret.
		String consumerSecret = "";
		if (oauthConsumer != null) {
			consumerSecret = oauthConsumer.getB();
		}
		final String keyString = Uri.encode(consumerSecret) + "&" + Uri.encode(accessSecret);
		final String signatureBaseString = SDIOauthHelper.getGetSignatureBaseString(serviceUrl, urlParameters);
		final String theSignature = SDISHA1HashCalculator.calculateRFC2104HMAC(signatureBaseString, keyString);
		// The Base64 HMAC can contain '+', '/' and '=', so it is URL-encoded before it goes into
		// the query string.
		final String navigationUrl = serviceUrl + "?" + urlParameters + "&oauth_signature=" + URLEncoder.encode(theSignature, "UTF-8");
		final HttpGet httpGet = SDIServerUtil.getHttpGet(navigationUrl, true, true);
		final HttpResponse response = client.execute(httpGet);

		final HttpEntity httpEntity = response.getEntity();
		// Replies flagged with a gzip Content-Encoding header are wrapped in GZIPInputStream. Any
		// other reply is read as is.
		InputStream inputStream = httpEntity.getContent();
		final Header contentEncoding = response.getFirstHeader("Content-Encoding");
		if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
			inputStream = new GZIPInputStream(inputStream);
		}

		// The whole body is read into memory before parsing, and the XML declaration is located in
		// that text.
		String responseString = SDIHelper.covertInputStreamToString(inputStream);
		return populateLockerResponse(context, responseString, client, accessToken, accessSecret, displayDensity);
	}

	/**
	 * Builds the query string that is both signed and sent. Parameters are appended in
	 * alphabetical order of name (country, oauth_*, page, pageSize, releaseId, shop id, sort,
	 * trackId), and the string feeds the OAuth signature base string directly. Any parameter you
	 * add must go in its sorted position, or the signature will not match. Null values, and -1 for
	 * either id, leave that parameter out.
	 */
	private static String getEncodedLockerRequestParameters(HttpClient httpclient, String accessToken, String serverTime, String nonce, Integer page, Integer pageSize, Long releaseSdiId, Long trackSdiId) throws UnsupportedEncodingException {
		final JSATuple<String, String> oauthConsumer = SDIApplication.getApplicationModel().getOauthConsumer();
		final String shopId = SDIApplication.getApplicationModel().getPreferencesModel().getShopId();

		StringBuffer parametersString = new StringBuffer();
		final String countryCode = SDIApplication.getApplicationModel().getPreferencesModel().getCountryCode();
		// With no country code the string starts directly at oauth_consumer_key, so no leading "&"
		// is produced.
		if (countryCode != null) {
			parametersString.append("country=" + URLEncoder.encode(countryCode, "UTF-8") + "&");
		}
		parametersString.append("oauth_consumer_key=");
		String consumerKey = "";
		if (oauthConsumer != null) {
			consumerKey = oauthConsumer.getA();
		}
		parametersString.append(URLEncoder.encode(consumerKey, "UTF-8"));
		// The nonce and timestamp are appended without encoding, so their producers must return
		// URL-safe text.
		parametersString.append("&oauth_nonce=" + nonce);
		parametersString.append("&oauth_signature_method=HMAC-SHA1");
		parametersString.append("&oauth_timestamp=" + serverTime);
		parametersString.append("&oauth_token=" + URLEncoder.encode(accessToken, "UTF-8"));
		if (page != null) {
			parametersString.append("&");
			parametersString.append("page=" + page + "");
		}
		if (pageSize != null) {
			parametersString.append("&");
			parametersString.append("pageSize=" + pageSize + "");
		}
		if (releaseSdiId != null && -1 != releaseSdiId) {
			parametersString.append("&");
			parametersString.append("releaseId=" + releaseSdiId + "");
		}
		parametersString.append(SDIOauthHelper.formatShopIdParameter(shopId));

		// Newest purchases come first. That ordering is what makes page 1 a meaningful test of
		// whether anything has changed.
		String sort = "purchaseDate desc";
		sort = URLEncoder.encode(sort, "UTF-8");
		parametersString.append("&sort=" + sort);

		if (trackSdiId != null && trackSdiId != -1) {
			parametersString.append("&");
			parametersString.append("trackId=" + trackSdiId + "");
		}

		return parametersString.toString();
	}

	/**
	 * Parses one page reply. Any text before the first "<?xml" is dropped before the DOM parse. A
	 * root status other than "ok", or a reply with no lockerReleases element, yields an empty
	 * result: mDatabaseModified false, a page count of 0 and a null release result. One
	 * PAGE_PROCESSED broadcast is sent per parsed page.
	 */
	private static TempReleaseResult populateLockerResponse(Context context, String streamBody, HttpClient httpclient, String accessToken, String accessSecret, int displayDensity) throws Exception {
		int errorCode = 0;

		Log.i("SDIU", "Page Parsing Start");
		int indexOfStart = streamBody.indexOf("<?xml");
		String goodStuff = streamBody.substring(indexOfStart);

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = dbf.newDocumentBuilder();
		// getBytes() uses the platform default charset. The parser then decodes the bytes
		// according to the XML declaration.
		Document doc = db.parse(new ByteArrayInputStream(goodStuff.getBytes()));

		// The root element must carry a status attribute. The only value that counts as success is
		// exactly "ok".
		if (!doc.getDocumentElement().getAttributes().getNamedItem("status").getNodeValue().equals("ok")) {
			errorCode = R.string.connectivity_lost_try_again;
		}

		if (errorCode == 0) {
			NodeList responseNodeList = doc.getDocumentElement().getElementsByTagName("lockerReleases");

			if (responseNodeList != null && responseNodeList.getLength() > 0) {
				for (int i = 0; i < responseNodeList.getLength() && !cancelled(); i++) {
					Node node = responseNodeList.item(i);
					if (node.getNodeType() == Node.ELEMENT_NODE) {
						if (node.getNodeName().equals("lockerReleases")) {
							// Only the first lockerReleases element is used. Returning here ends
							// the loop.
							final TempReleaseResult tempReleaseResult = unmarshallLockerReleases(context, node, displayDensity);
							context.sendBroadcast(new Intent(LOCKER_ACTION_PAGE_PROCESSED));
							return tempReleaseResult;
						}
					}
				}
			}
		}

		final TempReleaseResult tempReleaseResult = new TempReleaseResult();
		tempReleaseResult.mDatabaseModified = false;
		return tempReleaseResult;
	}

	/**
	 * Walks one page's children. It writes each lockerRelease as it goes, ORs their modified flags
	 * together, and computes the page count. Only the last lockerRelease parsed ends up in
	 * mLockerReleaseResult. The count is ceil(totalItems / pageSize), so 101 items at 50 per page
	 * gives 3. If totalItems appears before pageSize, the default of 50 is used.
	 */
	private static TempReleaseResult unmarshallLockerReleases(Context context, Node lockerReleasesNode, int displayDensity) {
		NodeList childNodes = lockerReleasesNode.getChildNodes();

		int pageSize = 50;
		boolean databaseModified = false;
		final TempReleaseResult tempReleaseResult = new TempReleaseResult();
		UnmarshallLockerReleaseResult lockerReleaseResult = null;
		for (int i = 0; i < childNodes.getLength() && !cancelled(); i++) {
			Node node = childNodes.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				if (node.getNodeName().equals("lockerRelease")) {
					lockerReleaseResult = unmarshallLockerRelease(context, node, displayDensity);
					databaseModified = databaseModified || lockerReleaseResult.mDatabaseModified;
				} else if (node.getNodeName().equals("pageSize")) {
					pageSize = Integer.valueOf(SDIXMLHelper.getTagValue((Element) node, "pageSize"));
				} else if (node.getNodeName().equals("totalItems")) {
					int totalItems = Integer.valueOf(SDIXMLHelper.getTagValue((Element) node, "totalItems"));
					tempReleaseResult.mTotalPageCount = (int) Math.ceil((double) totalItems / (double) pageSize);
				}
			}
		}

		tempReleaseResult.mDatabaseModified = databaseModified;
		tempReleaseResult.mLockerReleaseResult = lockerReleaseResult;
		return tempReleaseResult;
	}

	/**
	 * Writes one lockerRelease inside its own transaction on the shared writable database. A
	 * release element is expected before lockerTracks, because the tracks are linked to its row.
	 * After commit it runs cache-state jobs for flagged tracks and artists, then for the release,
	 * then download-date jobs for the artists and the release. The release jobs run only when at
	 * least one track was flagged.
	 */
	private static UnmarshallLockerReleaseResult unmarshallLockerRelease(Context context, Node node, int displayDensity) {
		NodeList childNodes = node.getChildNodes();

		SQLiteDatabase wrDb = SDIApplication.getDbHelper().getWritableDatabase(); // database update to write changes
		UnmarshallReleaseResult unmarshallReleaseResult = null;
		UnmarshallTracksResult lockerTracksResult = null;

		wrDb.beginTransaction();
		try {
			for (int i = 0; i < childNodes.getLength() && !cancelled(); i++) {
				Node ichildNode = childNodes.item(i);
				if (ichildNode.getNodeType() == Node.ELEMENT_NODE) {
					if (ichildNode.getNodeName().equals("release")) {
						unmarshallReleaseResult = unmarshallRelease(context, ichildNode, displayDensity, wrDb);
					} else if (ichildNode.getNodeName().equals("lockerTracks")) {
						// Uses the release parsed earlier in this same lockerRelease. If
						// unmarshallRelease returned null, nothing here guards against it.
						lockerTracksResult = unmarshallLockerTracks(context, ichildNode, unmarshallReleaseResult.mRelease, wrDb);
					}
				}
			}

			// A stop mid-loop still commits, so rows written before the stop are kept.
			wrDb.setTransactionSuccessful();
		} finally {
			wrDb.endTransaction();
		}

		SDIRelease release = unmarshallReleaseResult != null ? unmarshallReleaseResult.mRelease : null;
		// Without a lockerTracks element these are empty sets, and every job loop below does
		// nothing.
		Set<SDITrack> updateCacheStateTrackList = lockerTracksResult != null ? lockerTracksResult.mUpdateCacheStateTracks : new HashSet<SDITrack>();
		Set<SDIArtist> updateCacheStateArtistList = lockerTracksResult != null ? lockerTracksResult.mUpdateCacheStateArtists : new HashSet<SDIArtist>();

		for (SDITrack iupdateCacheStateTrack : updateCacheStateTrackList) {
			SDIUpdateTrackCacheStateJob.execute(context, wrDb, iupdateCacheStateTrack.get_id(), false, false);
		}

		for (SDIArtist iupdateCacheStateArtist : updateCacheStateArtistList) {
			SDIUpdateArtistCacheStateJob.execute(context, wrDb, iupdateCacheStateArtist.get_id());
		}

		if (release != null && updateCacheStateTrackList.size() != 0) {
			SDIUpdateReleaseCacheStateJob.execute(context, wrDb, release.get_id());
		}

		for (SDIArtist iupdateCacheStateArtist : updateCacheStateArtistList) {
			SDIUpdateArtistDownloadDateJob.execute(context, wrDb, iupdateCacheStateArtist.get_id());
		}

		if (release != null && updateCacheStateTrackList.size() != 0) {
			SDIUpdateReleaseDownloadDateJob.execute(context, wrDb, release.get_id());
		}

		List<SDITrack> tempTrackList;
		Set<SDIArtist> tempArtistSet;
		boolean tempReleaseDatabaseModified;
		boolean tempTrackDatabaseModified;

		tempTrackList = lockerTracksResult != null ? lockerTracksResult.mTracks : new ArrayList<SDITrack>();
		tempArtistSet = lockerTracksResult != null ? lockerTracksResult.mArtists : new HashSet<SDIArtist>();

		if (unmarshallReleaseResult != null && unmarshallReleaseResult.mArtist != null) {
			// The release artist joins the track artists, so the page's artist list also covers
			// artists that appear only at release level.
			tempArtistSet.add(unmarshallReleaseResult.mArtist);
		}

		tempReleaseDatabaseModified = unmarshallReleaseResult != null ? unmarshallReleaseResult.mDatabaseModified : false;
		tempTrackDatabaseModified = lockerTracksResult != null ? lockerTracksResult.mDatabaseModified : false;

		final UnmarshallLockerReleaseResult lockerReleaseResult = new UnmarshallLockerReleaseResult();
		// True when the release or any track or artist row was newly inserted. Field-only updates
		// to existing rows do not count.
		lockerReleaseResult.mDatabaseModified = tempReleaseDatabaseModified || tempTrackDatabaseModified;
		lockerReleaseResult.mRelease = release;
		lockerReleaseResult.mTracks = tempTrackList;
		lockerReleaseResult.mArtists = tempArtistSet;

		return lockerReleaseResult;
	}

	/**
	 * Finds the type 0 release by its id attribute, or inserts a skeletal row so it has an _id
	 * that artist links can use. Then it fills the fields from the children and saves with update.
	 * A release whose id attribute is missing gets sdiId -1. Any parsing exception returns null
	 * and leaves a skeletal row that was just inserted in place.
	 */
	private static UnmarshallReleaseResult unmarshallRelease(Context context, Node node, int displayDensity, SQLiteDatabase wrDb) {
		NodeList childNodes = node.getChildNodes();
		long id = Long.valueOf(unmarshallAttribute(node, "id", "-1"));

		// get existing release from the database based on sdiId, or create a new one
		SDIRelease release = SDIRelease.getBySdiIdAndType(wrDb, id, 0);
		boolean newRelease = (null == release);

		// save skeletal release
		if (newRelease) {
			release = new SDIRelease();
			release.setSdiId(id);
			release.insert(wrDb);
		}

		UnmarshallReleaseArtistResult unmarshallReleaseArtistResult = null;

		try {
			for (int i = 0; i < childNodes.getLength() && !cancelled(); i++) {
				Node ichildNode = childNodes.item(i);
				if (ichildNode.getNodeType() == Node.ELEMENT_NODE) {
					Element ichildNodeElement = (Element) ichildNode;
					if (ichildNode.getNodeName().equals("title")) {
						release.setTitle(SDIXMLHelper.getTagValue((Element) ichildNode, "title"));
					} else if (ichildNode.getNodeName().equals("label")) {
						unmarshallLabel(ichildNode, release);
					} else if (ichildNode.getNodeName().equals("explicitContent")) {
						release.setExplicit(Boolean.valueOf(SDIXMLHelper.getTagValue(ichildNodeElement, ichildNode.getNodeName())) ? 1 : 0);
					} else if (ichildNode.getNodeName().equals("version")) {
						release.setVersion(SDIXMLHelper.getTagValue(ichildNodeElement, "version"));
					} else if (ichildNode.getNodeName().equals("artist")) {
						// Only the last artist element is kept in the result. Every artist element
						// still adds its own release-artist link through unmarshallReleaseArtist.
						unmarshallReleaseArtistResult = unmarshallReleaseArtist(ichildNode, release.get_id(), wrDb);
					} else if (ichildNode.getNodeName().equals("image")) {
						String image = SDIXMLHelper.getTagValue(ichildNodeElement, "image");
						release.setImage(image);
					} else if (ichildNode.getNodeName().equals("url")) {
						String url = SDIXMLHelper.getTagValue(ichildNodeElement, ichildNode.getNodeName());
						release.setUrl(url);
					} else if (ichildNode.getNodeName().equals("download")) {
						unmarshallDownload(ichildNode, release);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		// The available flag comes from the parent lockerRelease, not from the release element
		// itself.
		unmarshallAvailable(node, release);
		release.setSdiId(id);
		release.setReleaseType(0);

		// releases with more than one artist are linked to Various Artists instead
		boolean databaseModified = newRelease || (unmarshallReleaseArtistResult != null && unmarshallReleaseArtistResult.mDatabaseModified);
		Cursor cursor = null;
		try {
			// Counts the links left after parsing. Two or more links are replaced by a single link
			// to Various Artists, and the release is flagged as multi-artist. A single artist is
			// kept as is.
			cursor = SDIReleaseArtist.getArtistsForRelease(wrDb, release.get_id());
			if (cursor.moveToFirst()) {
				if (cursor.getCount() > 1) {
					release.setHasMultipleArtistsFlag(1);
					SDIReleaseArtist.deleteForRelease(release.get_id(), wrDb);

					SDIReleaseArtist releaseArtist = new SDIReleaseArtist();
					// Looked up again here. updateLocker inserts this row before any parsing
					// starts, so the lookup is expected to succeed.
					long various_artists_id = SDIArtist.getIdForSdiIdAndType(wrDb, 209L, 0);
					releaseArtist.setArtistId(various_artists_id);
					releaseArtist.setReleaseId(release.get_id());

					// Guards against a duplicate Various Artists link. deleteForRelease has just
					// run, though, so it normally finds none.
					if (false == SDIReleaseArtist.isReleaseArtistLocal(wrDb, release.get_id(), releaseArtist.getArtistId())) {
						releaseArtist.insert(wrDb);
					}
				}
			}
		} finally {
			if (cursor != null && false == cursor.isClosed()) {
				cursor.close();
			}
		}

		// update the skeletal release with the full details
		release.update(wrDb);

		final UnmarshallReleaseResult unmarshallReleaseResult = new UnmarshallReleaseResult();
		unmarshallReleaseResult.mRelease = release;
		unmarshallReleaseResult.mArtist = unmarshallReleaseArtistResult != null ? unmarshallReleaseArtistResult.mArtist : null;
		unmarshallReleaseResult.mDatabaseModified = databaseModified;
		return unmarshallReleaseResult;
	}

	/**
	 * Takes only the release date from SDIXmlUtil's parse of the download element. An exception
	 * from it makes unmarshallRelease return null.
	 */
	private static void unmarshallDownload(Node node, SDIRelease release) throws Exception {
		release.setReleaseDate(SDIXmlUtil.parseDownload(node).getReleaseDate());
	}

	/**
	 * Reads the nested label element inside label. The last one found wins.
	 */
	private static void unmarshallLabel(Node node, SDIRelease release) {
		NodeList childNodes = node.getChildNodes();

		for (int i = 0; i < childNodes.getLength(); i++) {
			Node ichildNode = childNodes.item(i);
			if (ichildNode.getNodeType() == Node.ELEMENT_NODE) {
				Element ichildNodeElement = (Element) ichildNode;
				if (ichildNode.getNodeName().equals("label")) {
					release.setLabel(SDIXMLHelper.getTagValue(ichildNodeElement, "label"));
				}
			}
		}
	}

	/**
	 * Scans the siblings of the release node, that is the lockerRelease children, for an available
	 * element. When none exists the release's current value is left unchanged.
	 */
	private static void unmarshallAvailable(Node node, SDIRelease release) {
		NodeList childNodes = node.getParentNode().getChildNodes();

		for (int i = 0; i < childNodes.getLength(); i++) {
			Node ichildNode = childNodes.item(i);
			if (ichildNode.getNodeType() == Node.ELEMENT_NODE) {
				Element ichildNodeElement = (Element) ichildNode;
				if (ichildNode.getNodeName().equals("available")) {
					release.setAvailable(Boolean.parseBoolean(SDIXMLHelper.getTagValue(ichildNodeElement, "available")));
				}
			}
		}
	}

	/**
	 * Parses each lockerTrack and collects tracks and artists, plus two sets of those whose cache
	 * state should be refreshed. An artist enters the refresh set only with a track that was
	 * itself flagged. Sets remove duplicates, so an artist credited on several tracks is processed
	 * once. lockerTrack elements with no track child return null and are skipped.
	 */
	private static UnmarshallTracksResult unmarshallLockerTracks(Context context, Node node, SDIRelease release, SQLiteDatabase wrDb) {
		List<SDITrack> trackList = new ArrayList<SDITrack>();
		Set<SDIArtist> artistSet = new HashSet<SDIArtist>();
		Set<SDITrack> updateCacheStateTrackList = new HashSet<SDITrack>();
		Set<SDIArtist> updateCacheStateArtistList = new HashSet<SDIArtist>();

		NodeList childNodes = node.getChildNodes();

		boolean databaseModified = false;
		for (int i = 0; i < childNodes.getLength() && !cancelled(); i++) {
			Node ichildNode = childNodes.item(i);
			if (ichildNode.getNodeType() == Node.ELEMENT_NODE) {
				if (ichildNode.getNodeName().equals("lockerTrack")) {
					UnmarshallTrackResult unmarshallTrackResult = unmarshallLockerTrack(context, ichildNode, release, wrDb);
					if (unmarshallTrackResult != null) {
						SDITrack track = unmarshallTrackResult.mTrack;
						SDIArtist artist = unmarshallTrackResult.mTrackArtist;

						if (track != null) {
							trackList.add(track);
						}
						if (artist != null) {
							artistSet.add(artist);
						}
						if (track != null && unmarshallTrackResult.mUpdateTrackCacheState) {
							updateCacheStateTrackList.add(track);
						}
						if (artist != null && unmarshallTrackResult.mUpdateTrackCacheState) {
							updateCacheStateArtistList.add(artist);
						}

						databaseModified = databaseModified || unmarshallTrackResult.mDatabaseModified;
					}
				}
			}
		}

		final UnmarshallTracksResult unmarshallTracksResult = new UnmarshallTracksResult();
		unmarshallTracksResult.mTracks = trackList;
		unmarshallTracksResult.mArtists = artistSet;
		unmarshallTracksResult.mUpdateCacheStateTracks = updateCacheStateTrackList;
		unmarshallTracksResult.mUpdateCacheStateArtists = updateCacheStateArtistList;
		unmarshallTracksResult.mDatabaseModified = databaseModified;
		return unmarshallTracksResult;
	}

	/**
	 * Handles one lockerTrack. The track child must come before remainingDownloads, purchaseDate
	 * and downloadUrls, because those write into the track it creates. Each of those steps calls
	 * update right away. The release purchase date only ever moves forward: a track bought later
	 * than the release's current date replaces it.
	 */
	private static UnmarshallTrackResult unmarshallLockerTrack(Context context, Node ichildNode, SDIRelease release, SQLiteDatabase wrDb) {
		NodeList ichildNodeChildNodes = ichildNode.getChildNodes();
		UnmarshallTrackResult unmarshallTrackResult = null;

		for (int j = 0; j < ichildNodeChildNodes.getLength() && !cancelled(); j++) {
			Node jchildNode = ichildNodeChildNodes.item(j);

			if (jchildNode.getNodeType() == Node.ELEMENT_NODE) {
				Element jchildNodeElement = (Element) jchildNode;
				if (jchildNode.getNodeName().equals("track")) {
					unmarshallTrackResult = unmarshallTrack(context, jchildNode, release, wrDb);
				} else if (jchildNode.getNodeName().equals("remainingDownloads")) {
					final String remainingDownloadsString = SDIXMLHelper.getTagValue(jchildNodeElement, "remainingDownloads");
					if (remainingDownloadsString != null) {
						final int remainingDownloads = Integer.parseInt(remainingDownloadsString);
						unmarshallTrackResult.mTrack.setRemainingDownloads(remainingDownloads);
						unmarshallTrackResult.mTrack.update(wrDb);
					}
				} else if (jchildNode.getNodeName().equals("purchaseDate")) {
					final DateTimeFormatter formatter = ISODateTimeFormat.dateTimeParser();
					final String lockerTrackPurchaseDateString = SDIXMLHelper.getTagValue(jchildNodeElement, "purchaseDate");
					// Joda's ISO parser accepts a date with optional time and offset and returns
					// UTC milliseconds. A malformed value throws. unmarshallLockerRelease does not
					// catch this, and the transaction then ends without being marked successful.
					final long lockerTrackPurchaseDateInMillis = formatter.parseMillis(lockerTrackPurchaseDateString);
					final Date lockerTrackPurchaseDate = new Date(lockerTrackPurchaseDateInMillis);
					unmarshallTrackResult.mTrack.setPurchaseDate(lockerTrackPurchaseDate.getTime());
					unmarshallTrackResult.mTrack.update(wrDb);

					// update release purchase date
					if (release.getPurchaseDate() < lockerTrackPurchaseDate.getTime()) {
						release.setPurchaseDate(lockerTrackPurchaseDate.getTime());
						release.update(wrDb);
					}
				} else if (jchildNode.getNodeName().equals("downloadUrls") && unmarshallTrackResult != null) {
					List<SDIFormat> formatList = unmarshallDownloadUrls(jchildNode);
					// Picks the first supported format in reply order. When none is supported, the
					// media type, the stored formats and the cache state are all left untouched,
					// and the flag stays false.
					SDIFormat supportedFileFormat = getSupportedFileFormat(formatList);

					if (supportedFileFormat != null) {
						String trackMediaType = SDITrack.getTrackMediaTypeForFormat(supportedFileFormat.getFileFormat());
						unmarshallTrackResult.mTrack.setTrackMediaType(trackMediaType);
						unmarshallTrackResult.mTrack.setStreamable(SDIFormat.containsStreamableFormat(formatList));
						unmarshallTrackResult.mTrack.update(wrDb);

						unmarshallTrackResult.mTrack.isAudioTrack();
						// Formats are inserted first and then read back from the database, so the
						// cache-state check sees what is stored for the track rather than this
						// reply's list.
						SDITrackFormat.insertTrackFormats(wrDb, unmarshallTrackResult.mTrack.get_id(), formatList);

						final List<SDIFormat> dedupedFormatList = SDITrackFormat.getFormatsForTrackId(wrDb, unmarshallTrackResult.mTrack.get_id());
						final boolean updateTrackCacheState = updateTrackCacheState(unmarshallTrackResult.mTrack, context, wrDb, dedupedFormatList);
						unmarshallTrackResult.mUpdateTrackCacheState = updateTrackCacheState;
					}
				}
			}
		}
		return unmarshallTrackResult;
	}

	/**
	 * Finds the type 0 track by its id attribute, or inserts a skeletal row so that artist links
	 * can use its _id. The track is then reassigned to the given release, filled from its children
	 * and saved. mDatabaseModified is true only when the row was newly inserted. A duration or
	 * track number that does not parse as an integer keeps its previous value and is logged only
	 * when debugging.
	 */
	private static UnmarshallTrackResult unmarshallTrack(Context context, Node node, SDIRelease release, SQLiteDatabase wrDb) {
		NodeList childNodes = node.getChildNodes();
		long id = Long.valueOf(unmarshallAttribute(node, "id", "-1"));
		SDITrack track = SDITrack.getBySdiIdAndType(wrDb, id, 0);
		final UnmarshallTrackResult unmarshallTrackResult = new UnmarshallTrackResult();
		unmarshallTrackResult.mDatabaseModified = (track == null);

		if (track == null) {
			track = new SDITrack();
			track.setSdiId(id);
			track.insert(wrDb);
		}

		track.setReleaseId(release.get_id());
		track.setReleaseSdiId(release.getSdiId());

		for (int i = 0; i < childNodes.getLength() && !cancelled(); i++) {
			Node ichildNode = childNodes.item(i);
			if (ichildNode.getNodeType() == Node.ELEMENT_NODE) {
				Element ichildNodeElement = (Element) ichildNode;
				if (ichildNode.getNodeName().equals("title")) {
					track.setTitle(SDIXMLHelper.getTagValue(ichildNodeElement, ichildNode.getNodeName()));
				} else if (ichildNode.getNodeName().equals("duration")) {
					try {
						track.setDuration(Integer.valueOf(SDIXMLHelper.getTagValue(ichildNodeElement, ichildNode.getNodeName())));
					} catch (NumberFormatException nfe) {
						if (SDIApplication.isDebugging()) {
							final String message = "error parsing track duration";
							JSALogUtil.e(message, nfe);
						}
					}
				} else if (ichildNode.getNodeName().equals("version")) {
					track.setVersion(SDIXMLHelper.getTagValue(ichildNodeElement, ichildNode.getNodeName()));
				} else if (ichildNode.getNodeName().equals("artist")) {
					// Only the last artist element is reported. Each artist element still gets its
					// own track-artist link.
					unmarshallTrackResult.mTrackArtist = unmarshallTrackArtist(ichildNode, track.get_id(), wrDb).mArtist;
				} else if (ichildNode.getNodeName().equals("trackNumber")) {
					try {
						track.setTrackNumber(Integer.valueOf(SDIXMLHelper.getTagValue(ichildNodeElement, ichildNode.getNodeName())));
					} catch (NumberFormatException nfe) {
						if (SDIApplication.isDebugging()) {
							final String message = "error parsing track number";
							JSALogUtil.e(message, nfe);
						}
					}
				} else if (ichildNode.getNodeName().equals("url")) {
					track.setRawShareUrl(SDIXMLHelper.getTagValue(ichildNodeElement, ichildNode.getNodeName()));
				}
			}
		}

		track.setTrackType(0);
		track.setSdiId(id);
		track.update(wrDb);

		unmarshallTrackResult.mTrack = track;
		return unmarshallTrackResult;
	}

	// returns whether a legacy file was moved into the track cache
	private static boolean updateTrackCacheState(final SDITrack track, Context context, SQLiteDatabase wrDb, List<SDIFormat> dedupedFormatList) {
		// if cached then bail out early
		boolean cacheWasAlreadyFullyDownloaded = track.getCacheState(SDITrack.CacheState.NO_TRACK_CACHED).isDownloadTrackCached();
		if (cacheWasAlreadyFullyDownloaded) {
			return false;
		}

		// attempt to find if the legacy file exists
		JSATuple<File, SDIFormat> legacyFile = SDITrackHelper.findServerTrackLegacyFile(context, wrDb, track, dedupedFormatList);

		boolean isArtUpdated = false;
		if (legacyFile != null && !cacheWasAlreadyFullyDownloaded) {
			// migrate file
			boolean cacheSizeChanged = SDIMediaServer.insertOnLegacyFileCacheTrack(context, wrDb, track);
			isArtUpdated = cacheSizeChanged;

			// update track download date
			if (cacheSizeChanged) {
				final long legacyLastModifiedDate = legacyFile.getA().lastModified();
				SDIUpdateTrackDownloadDateJob.execute(context, wrDb, track.get_id(), new Date(legacyLastModifiedDate), false, false);
			}
		}
		return isArtUpdated;
	}

	/**
	 * Combines the format elements of every downloadUrl into one list, then runs
	 * JSAArrayUtil.removeDuplicatesInPlace on it before returning.
	 */
	private static List<SDIFormat> unmarshallDownloadUrls(Node node) {
		List<SDIFormat> formatList = new ArrayList<SDIFormat>();
		NodeList iChildNodeChildNodes = node.getChildNodes();
		for (int i = 0; i < iChildNodeChildNodes.getLength(); i++) {
			Node jchildNode = iChildNodeChildNodes.item(i);

			if (jchildNode.getNodeType() == Node.ELEMENT_NODE) {
				if (jchildNode.getNodeName().equals("downloadUrl")) {
					final List<SDIFormat> iChildFormatList = unmarshallDownloadUrl(jchildNode);
					formatList.addAll(iChildFormatList);
				}
			}
		}

		JSAArrayUtil.removeDuplicatesInPlace(formatList);
		return formatList;
	}

	/**
	 * Each format child is turned into an SDIFormat by SDIXmlUtil.unmarshallFormat. Other children
	 * are ignored.
	 */
	private static List<SDIFormat> unmarshallDownloadUrl(Node node) {
		List<SDIFormat> formatList = new ArrayList<SDIFormat>();
		NodeList childNodes = node.getChildNodes();
		for (int i = 0; i < childNodes.getLength(); i++) {

			Node ichildNode = childNodes.item(i);

			if (ichildNode.getNodeType() == Node.ELEMENT_NODE) {
				if (ichildNode.getNodeName().equals("format")) {
					formatList.add(SDIXmlUtil.unmarshallFormat(ichildNode));
				}
			}
		}

		return formatList;
	}

	/**
	 * A null list throws IllegalArgumentException, while an empty list returns null. The first
	 * supported format wins, so the order of the reply decides the track's media type.
	 */
	private static SDIFormat getSupportedFileFormat(final Collection<SDIFormat> formatList) {
		if (formatList == null) {
			throw new IllegalArgumentException();
		}
		for (final SDIFormat format : formatList) {
			if (SDITrackFormat.isTrackFormatSupported(format.getFileFormat())) {
				return format;
			}
		}
		return null;
	}

	/**
	 * Finds or inserts the type 0 artist by its id attribute. The fields are refreshed and the
	 * release link is created only when that link does not exist yet, so an artist already linked
	 * keeps its stored name and details. An existing image URL is never overwritten.
	 * mDatabaseModified is true only for a newly inserted artist.
	 */
	private static UnmarshallReleaseArtistResult unmarshallReleaseArtist(Node node, Long lrelease_id, SQLiteDatabase wrDb) {
		long id = Long.valueOf(unmarshallAttribute(node, "id", "-1"));
		SDIArtist artist = SDIArtist.getBySdiIdAndType(wrDb, id, 0);

		boolean databaseModified = (artist == null);
		if (artist == null) {
			artist = new SDIArtist();
			artist.setSdiId(id);
			artist.insert(wrDb);
		}

		// if the release already has this artist don't bother
		if (false == SDIReleaseArtist.isReleaseArtistLocal(wrDb, lrelease_id, artist.get_id())) {
			NodeList childNodes = node.getChildNodes();

			for (int i = 0; i < childNodes.getLength(); i++) {
				Node ichildNode = childNodes.item(i);
				if (ichildNode.getNodeType() == Node.ELEMENT_NODE) {
					Element ichildNodeElement = (Element) ichildNode;
					if (ichildNode.getNodeName().equals("name")) {
						artist.setName(SDIXMLHelper.getTagValue(ichildNodeElement, "name"));
					} else if (ichildNode.getNodeName().equals("appearsAs")) {
						artist.setAppearsAs(SDIXMLHelper.getTagValue(ichildNodeElement, "appearsAs"));
					} else if (ichildNode.getNodeName().equals("url")) {
						artist.setRawShareUrl(SDIXMLHelper.getTagValue(ichildNodeElement, "url"));
					} else if (ichildNode.getNodeName().equals("image")) {
						if (TextUtils.isEmpty(artist.getImageUrl())) {
							artist.setImageUrl(SDIXMLHelper.getTagValue(ichildNodeElement, "image"));
						}
					}
				}
			}

			artist.setSdiId(id);
			artist.setArtistType(0);
			artist.update(wrDb);

			// create the linking artist -> release
			SDIReleaseArtist releaseArtist = new SDIReleaseArtist();
			releaseArtist.setArtistId(artist.get_id());
			releaseArtist.setReleaseId(lrelease_id);
			releaseArtist.insert(wrDb);
		}

		final UnmarshallReleaseArtistResult unmarshallReleaseArtistResult = new UnmarshallReleaseArtistResult();
		unmarshallReleaseArtistResult.mDatabaseModified = databaseModified;
		unmarshallReleaseArtistResult.mArtist = artist;
		return unmarshallReleaseArtistResult;
	}

	/**
	 * Mirrors unmarshallReleaseArtist for track links. It does not report whether the artist was
	 * newly inserted, so track artists never mark a page as modified on their own.
	 */
	private static UnmarshallTrackArtistResult unmarshallTrackArtist(Node node, Long ltrack_id, SQLiteDatabase wrDb) {

		long id = Long.valueOf(unmarshallAttribute(node, "id", "-1"));
		SDIArtist artist = SDIArtist.getBySdiIdAndType(wrDb, id, 0);

		if (artist == null) {
			artist = new SDIArtist();
			artist.setSdiId(id);
			artist.insert(wrDb);
		}

		// if the track already has this artist dont bother
		if (false == SDITrackArtist.isTrackArtistLocal(wrDb, ltrack_id, artist.get_id())) {
			NodeList childNodes = node.getChildNodes();

			for (int i = 0; i < childNodes.getLength(); i++) {
				Node ichildNode = childNodes.item(i);
				if (ichildNode.getNodeType() == Node.ELEMENT_NODE) {
					Element ichildNodeElement = (Element) ichildNode;
					if (ichildNode.getNodeName().equals("name")) {
						artist.setName(SDIXMLHelper.getTagValue(ichildNodeElement, "name"));
					} else if (ichildNode.getNodeName().equals("appearsAs")) {
						artist.setAppearsAs(SDIXMLHelper.getTagValue(ichildNodeElement, "appearsAs"));
					} else if (ichildNode.getNodeName().equals("url")) {
						artist.setRawShareUrl(SDIXMLHelper.getTagValue(ichildNodeElement, "url"));
					} else if (ichildNode.getNodeName().equals("image")) {
						if (TextUtils.isEmpty(artist.getImageUrl())) {
							artist.setImageUrl(SDIXMLHelper.getTagValue(ichildNodeElement, "image"));
						}
					}
				}
			}

			artist.setSdiId(id);
			artist.setArtistType(0);
			artist.update(wrDb);

			// create the linking artist -> track
			SDITrackArtist trackArtist = new SDITrackArtist();
			trackArtist.setArtistId(artist.get_id());
			trackArtist.setTrackId(ltrack_id);
			trackArtist.insert(wrDb);
		}

		final UnmarshallTrackArtistResult unmarshallTrackArtistResult = new UnmarshallTrackArtistResult();
		unmarshallTrackArtistResult.mArtist = artist;
		return unmarshallTrackArtistResult;
	}

	/**
	 * Returns the default when the node lacks the attribute. Callers pass "-1", so a missing id
	 * becomes sdiId -1.
	 */
	private static String unmarshallAttribute(Node node, String attributeName, String defaultValue) {

		Node attributeNode = node.getAttributes().getNamedItem(attributeName);

		return (attributeNode != null ? attributeNode.getNodeValue() : defaultValue);
	}

	/**
	 * Sets each locker artist's purchase date to the latest purchase date among its tracks, or 0
	 * when it has none. The row is written only when that value differs from the stored one. For
	 * example, tracks bought at 100 and 250 give 250.
	 */
	private static void updateLockerArtistsPurchaseDate(SQLiteDatabase wrDb) {

		Cursor cursor = SDIArtist.getAllLockerArtists(wrDb);

		try {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				long id = cursor.getLong(cursor.getColumnIndex("_id"));
				long purchaseDate = cursor.getLong(cursor.getColumnIndex("purchasedate"));
				long latestPurchaseDate = 0;

				Cursor children = SDITrackArtist.getAllTracksByArtistCursor(wrDb, id);

				try {
					children.moveToFirst();

					while (!children.isAfterLast()) {
						long childPurchaseDate = children.getLong(children.getColumnIndex("purchasedate"));

						if (latestPurchaseDate < childPurchaseDate) {
							latestPurchaseDate = childPurchaseDate;
						}

						children.moveToNext();
					}

					if (purchaseDate != latestPurchaseDate) {
						SDIArtist artist = SDIArtist.getById(wrDb, id);
						if (artist != null) {
							artist.setPurchaseDate(latestPurchaseDate);
						}

						if (artist != null) {
							artist.update(wrDb);
						}
					}

				} finally {
					children.close();
				}
				cursor.moveToNext();
			}
		} finally {
			cursor.close();
		}
	}

	/**
	 * Same recompute for locker releases, using only their direct tracks. A locker release with no
	 * direct tracks is deleted along with its artist links, which clears out releases left empty.
	 */
	private static void updateLockerReleasesPurchaseDate(SQLiteDatabase wrDb) {

		Cursor cursor = SDIRelease.getAllLockerReleases(wrDb);

		try {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				long id = cursor.getLong(cursor.getColumnIndex("_id"));
				long purchaseDate = cursor.getLong(cursor.getColumnIndex("purchasedate"));
				long latestPurchaseDate = 0;

				Cursor children = SDITrack.getDirectTracksForReleaseCursor(wrDb, id);

				try {
					if (children.getCount() == 0) {
						SDIRelease.delete(id, wrDb);
						SDIReleaseArtist.delete(id, wrDb);
					} else {
						children.moveToFirst();

						while (!children.isAfterLast()) {
							long childPurchaseDate = children.getLong(children.getColumnIndex("purchasedate"));

							if (latestPurchaseDate < childPurchaseDate) {
								latestPurchaseDate = childPurchaseDate;
							}

							children.moveToNext();
						}

						if (purchaseDate != latestPurchaseDate) {
							SDIRelease release = SDIRelease.getById(wrDb, id);
							if (release != null) {
								release.setPurchaseDate(latestPurchaseDate);
							}

							if (release != null) {
								release.update(wrDb);
							}
						}
					}
				} finally {
					children.close();
				}

				cursor.moveToNext();
			}
		} finally {
			cursor.close();
		}
	}

	/**
	 * Imports MediaStore music as type 1 rows. On first run it deletes cached cover files whose
	 * names start with 'L'. It then compares MediaStore with the database and returns if nothing
	 * has changed and no update was forced. Otherwise it upserts every row in one transaction, and
	 * in three further transactions deletes type 1 releases, artists and tracks not seen in this
	 * pass. Removed tracks are also taken out of the player queue. Stopping during the upsert
	 * rolls the whole upsert back.
	 */
	private static void startUpdatingLocalMusic(Context context, SQLiteDatabase wrDb, JSAStoppableProcess stoppable, boolean forceUpdate) {

		Log.i("SDIU", "Started updating SD card music...");
		Cursor cursor = null;

		SDIHelper.checkAndSetupFolders(context);
		boolean doRemoveCacheImages = false;

		// if local music hasn't been imported before then delete existing cached cover images
		boolean localMusicImportedOnce = SDIApplication.getApplicationModel().getPreferencesModel().isLocalMusicImported();
		if (!localMusicImportedOnce) {
			doRemoveCacheImages = true;
		}

		if (doRemoveCacheImages) {
			String externalStorageDirectory = Environment.getExternalStorageDirectory().getAbsolutePath();
			File rootPossible;
			File folder;
			try {
				rootPossible = new File(externalStorageDirectory + File.separator + SDIHelper.getRootFolderName(context));
				if (rootPossible.exists() && rootPossible.canWrite()) {
					folder = new File(externalStorageDirectory + File.separator + SDIHelper.getRootFolderName(context) + File.separator + context.getString(R.string.cover_folder_name));
					if (folder.exists() && folder.canWrite()) {
						// list() returns null when the folder cannot be read. The catch-all around
						// this block then ends the cleanup silently.
						String filesToDeleteArr[] = folder.list();
						for (int i = 0; i < filesToDeleteArr.length; i++) {
							File f = new File(externalStorageDirectory + File.separator + SDIHelper.getRootFolderName(context) + File.separator + context.getString(R.string.cover_folder_name) + File.separator + filesToDeleteArr[i]);
							if (f.getName().indexOf('L') == 0) {
								f.delete();
							}
						}
					}
				}
			} catch (Exception ignore) {
			}
			// Set even when the deletion failed, so the cleanup runs at most once.
			SDIApplication.getApplicationModel().getPreferencesModel().setLocalMusicImported(true);
		}

		// These hold database _id values, not MediaStore ids. The deletion passes later compare
		// them against each table's own _id column.
		Set<Long> tracksReceived = new HashSet<Long>();
		Set<Long> releasesReceived = new HashSet<Long>();
		Set<Long> artistsReceived = new HashSet<Long>();

		long variousArtistsId = SDIArtist.getIdForSdiIdAndType(wrDb, 209L, 0);
		if (-1L == variousArtistsId) {
			SDIApplication.getApplication().getDbHelper().insertVariousArtistsArtist();
		}

		if (stoppable == null || !stoppable.isStopped()) {

			try {
				cursor = createQueryforMusic(context);

				Cursor localTracks = null;
				int localTracksCount;

				try {

					localTracks = SDITrack.getAllTracksTitleSdiIdByType(wrDb, 1);

					if (localTracks.moveToFirst()) {
						localTracksCount = localTracks.getCount();

						// does the number of db tracks match up with the result?
						forceUpdate = forceUpdate || ((cursor.moveToFirst() ? cursor.getCount() : 0) != localTracksCount);

						// Collects stored type 1 sdiIds, which hold MediaStore audio _ID values,
						// so the next loop can look for a MediaStore row that has not been
						// imported. If an update is already forced, the loop breaks at once.
						List<Long> trackList = new ArrayList<Long>();
						// check unique tracks
						while (!localTracks.isAfterLast()) {
							long sdiId = localTracks.getLong(localTracks.getColumnIndex("sdiid"));

							if (forceUpdate) {
								break;
							}

							trackList.add(sdiId);
							localTracks.moveToNext();
						}

						if (cursor.moveToFirst()) {
							while (!cursor.isAfterLast()) {
								long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
								if (forceUpdate) {
									break;
								}

								// Equal counts can still hide a swap, such as one file removed and
								// another added, so each MediaStore _ID is checked as well. List
								// contains is linear, so this check is quadratic in the track
								// count.
								if (false == trackList.contains(id)) {
									// the MediaStore has a track that's not in the database
									forceUpdate = true;
									break;
								}

								cursor.moveToNext();
							}
						}

					} else if (cursor.moveToFirst()) {
						// the MediaStore has tracks but the database has none
						forceUpdate = true;
					}

				} finally {
					if (localTracks != null && false == localTracks.isClosed()) {
						localTracks.close();
					}
				}

				if (false == forceUpdate) {
					return;
				}

				if (stoppable != null && stoppable.isStopped()) {
					return;
				}

				wrDb.beginTransaction();
				boolean importStopped = false;
				try {
					// The import stops early once primary external storage is no longer mounted.
					// That case commits whatever was written so far, because importStopped stays
					// false.
					cursor.moveToFirst();

					while (!cursor.isAfterLast() && SDIApplication.getApplicationModel().isPrimaryExternalStorageMounted()) {

						if (!(stoppable == null || !stoppable.isStopped())) {
							importStopped = true;
							break;
						}

						// Sends a progress broadcast on rows 0, 10, 20 and so on.
						if (cursor.getPosition() % 10 == 0) {
							context.sendBroadcast(new Intent(LOCKER_ACTION_PAGE_PROCESSED));
						}

						String path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));

						if (path == null || path.trim().length() == 0) {
							cursor.moveToNext();
							continue;
						}

						long albumSdiId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
						String albumTitle = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
						// The release is keyed by MediaStore ALBUM_ID. Artwork is handled before
						// the track checks below, so even rows that are skipped later can produce
						// cover files.
						SDIRelease localRelease = initialiseLocalRelease(albumSdiId, albumTitle);
						releasesReceived.add(localRelease.get_id());

						retrieveLocalAlbumArtwork(context, cursor, localRelease);

						long artistSdiId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID));
						String artistName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
						SDIArtist localTrackArtist = initialiseLocalTrackArtist(artistSdiId, artistName);
						artistsReceived.add(localTrackArtist.get_id());

						// The album artist tag comes from the Albums table. When it is empty, or
						// equal to the track artist's name, the track artist also serves as the
						// release artist.
						artistName = getLocalReleaseArtistName(context, cursor);
						SDIArtist localReleaseArtist = initialiseLocalReleaseArtist(localTrackArtist, artistName);
						artistsReceived.add(localReleaseArtist.get_id());

						SDIReleaseArtist releaseArtist = new SDIReleaseArtist();
						releaseArtist.setArtistId(localReleaseArtist.get_id());
						releaseArtist.setReleaseId(localRelease.get_id());

						// When the release has no link to the track artist, all its artist links
						// are replaced by one link to the release artist.
						boolean trackArtistLocal = SDIReleaseArtist.isReleaseArtistLocal(wrDb, localRelease.get_id(), localTrackArtist.get_id());

						if (!trackArtistLocal) {
							SDIReleaseArtist.deleteForRelease(localRelease.get_id(), wrDb);
						}

						if (!trackArtistLocal) {
							releaseArtist.insert(wrDb);
						}

						// Files with no extension, or with an extension that is not supported, are
						// skipped. The release and artist rows touched above are kept.
						int trackMediaTypeIndex = path.lastIndexOf('.');
						if (trackMediaTypeIndex == -1) {
							cursor.moveToNext();
							continue;
						}

						if (!SDITrackFormat.isTrackFormatSupported(path.substring(trackMediaTypeIndex + 1))) {
							cursor.moveToNext();
							continue;
						}

						String trackMediaType = SDITrack.getTrackMediaTypeForFormat(path.substring(trackMediaTypeIndex + 1));

						SDITrack localTrack = new SDITrack();
						localTrack.setTrackType(1);

						long sdiId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
						localTrack.setSdiId(sdiId);
						// MediaStore stores duration in milliseconds and the track row holds
						// seconds, so 215000 becomes 215.
						Long trackDuration = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
						if (trackDuration != null) {
							localTrack.setDuration(trackDuration / 1000);
						}

						localTrack.setReleaseId(localRelease.get_id());
						localTrack.setReleaseSdiId(localRelease.getSdiId());
						localTrack.setTitle(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE)));
						int trackNumber = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.TRACK));
						localTrack.setTrackNumber(trackNumber);

						String trackShareUrl = localRelease.getUrl();
						if (!TextUtils.isEmpty(trackShareUrl)) {
							trackShareUrl += "&h=" + (trackNumber > 9 ? "0" : "") + trackNumber;
						}

						// Only releases that have a URL get a track share URL. It is built by
						// SDITrack.getTrackShareUrlFromRelease from the release URL and the track
						// number.
						if (!TextUtils.isEmpty(trackShareUrl)) {
							trackShareUrl = SDITrack.getTrackShareUrlFromRelease(localRelease.getUrl(), Integer.toString(trackNumber));
							localTrack.setRawShareUrl(trackShareUrl);
						}

						localTrack.setTrackMediaType(trackMediaType);

						File trackFile = new File(path);
						// MediaStore can list files that no longer exist on disk. Those rows are
						// skipped and their tracks are removed by the deletion pass.
						if (!trackFile.exists()) {
							cursor.moveToNext();
							continue;
						}
						long trackFileLastModifiedDate = trackFile.lastModified();
						localTrack.setDownloadDate(trackFileLastModifiedDate);

						// store the file size
						final long trackFileSize = trackFile.length();
						localTrack.setSize(trackFileSize);

						long trackId;
						// Upserts by MediaStore _ID with type 1. An existing row takes the stored
						// _id so that update rewrites it in place.
						boolean trackLocal = SDITrack.isTrackLocal(wrDb, localTrack.getSdiId(), 1);

						if (!trackLocal) {
							trackId = localTrack.insert(wrDb);
						} else {
							trackId = SDITrack.getIdForSdiIdAndType(wrDb, localTrack.getSdiId(), 1);
							localTrack.set_id(trackId);
							localTrack.update(wrDb);
						}

						// The release and both artists carry the newest file modification time
						// among their tracks, raised one track at a time.
						if (localRelease.getDownloadDate() < trackFileLastModifiedDate) {
							localRelease.setDownloadDate(trackFileLastModifiedDate);
							localRelease.update(wrDb);
						}

						if (localTrackArtist.getDownloadDate() < trackFileLastModifiedDate) {
							localTrackArtist.setDownloadDate(trackFileLastModifiedDate);
							localTrackArtist.update(wrDb);
						}

						if (localReleaseArtist.getDownloadDate() < trackFileLastModifiedDate) {
							localReleaseArtist.setDownloadDate(trackFileLastModifiedDate);
							localReleaseArtist.update(wrDb);
						}

						tracksReceived.add(localTrack.get_id());

						SDITrackArtist trackArtist = new SDITrackArtist();
						trackArtist.setArtistId(localTrackArtist.get_id());
						trackArtist.setTrackId(trackId);

						if (!SDITrackArtist.isTrackArtistLocal(wrDb, trackId, localTrackArtist.get_id())) {
							trackArtist.insert(wrDb);
						}

						cursor.moveToNext();
					}

					// a stopped import is rolled back
					if (!importStopped) {
						wrDb.setTransactionSuccessful();
					}

				} finally {

					wrDb.endTransaction();
					// Runs whether the upsert committed or rolled back, so listeners refresh in
					// both cases.
					context.sendBroadcast(new Intent(LOCKER_ACTION_PAGE_PROCESSED));
				}

				// A stopped import also skips the deletion passes. Rows missing from the sets
				// would otherwise be deleted on the strength of a partial scan.
				if (importStopped) {
					return;
				}

				if (stoppable == null || !stoppable.isStopped()) {

					// delete unfound releases
					wrDb.beginTransaction();
					Cursor releasesDb = null;
					try {
						releasesDb = SDIRelease.getAllReleasesSdiIdByType(wrDb, 1);
						releasesDb.moveToFirst();

						while (!releasesDb.isAfterLast()) {
							// MediaStore.Audio.Albums._ID is the column name "_id", so this reads
							// the release table's own _id and matches releasesReceived.
							long id = releasesDb.getLong(releasesDb.getColumnIndex(MediaStore.Audio.Albums._ID));
							if (!releasesReceived.contains(id)) {
								if (SDIApplication.isDebugging()) {
									SDIRelease deletedRelease = SDIRelease.getById(wrDb, id);
									JSALogUtil.v("deleting release: " + deletedRelease.getTitle() + " " + id);
								}
								SDIReleaseArtist.delete(id, wrDb);
								SDIRelease.delete(id, wrDb);

								// delete image
								int displayDensity = SDIApplication.getDisplayDensity();
								// Each deleted local release also loses its cached cover at the
								// current display density.
								File cachedCover = new File(SDICoverHelper.getCoverFilenameForLocalReleaseId(id, displayDensity));
								if (cachedCover.exists()) {
									cachedCover.delete();
								}
							}

							releasesDb.moveToNext();
						}

						wrDb.setTransactionSuccessful();
					} finally {
						if (null != releasesDb) {
							releasesDb.close();
						}
						wrDb.endTransaction();
						JSABroadcastSender.sendBroadcast(context, new Intent(LOCKER_ACTION_PAGE_PROCESSED));
					}

					if (stoppable == null || !stoppable.isStopped()) {
						// delete unfound artists
						wrDb.beginTransaction();
						Cursor artistsDb = null;
						try {
							artistsDb = SDIArtist.getAllArtistsIdsByType(wrDb, 1);
							artistsDb.moveToFirst();

							while (!artistsDb.isAfterLast()) {
								// Same "_id" column name: compares artist row ids against
								// artistsReceived. Track and release links are removed before the
								// artist row itself.
								long id = artistsDb.getLong(artistsDb.getColumnIndex(MediaStore.Audio.Artists._ID));
								if (!artistsReceived.contains(id)) {
									if (SDIApplication.isDebugging()) {
										SDIArtist deletedArtist = SDIArtist.getById(wrDb, id);
										JSALogUtil.v("deleting artist: " + deletedArtist.getName() + " " + id);
									}
									SDITrackArtist.deleteForArtist(id, wrDb);
									SDIReleaseArtist.deleteForArtist(id, wrDb);
									SDIArtist.delete(id, wrDb);
								}
								artistsDb.moveToNext();
							}

							wrDb.setTransactionSuccessful();
						} finally {
							if (null != artistsDb) {
								artistsDb.close();
							}
							wrDb.endTransaction();
							JSABroadcastSender.sendBroadcast(context, new Intent(LOCKER_ACTION_PAGE_PROCESSED));
						}
					}

					if (stoppable == null || !stoppable.isStopped()) {
						// delete unfound tracks
						List<Long> tracksRemoved = new ArrayList<Long>();
						wrDb.beginTransaction();

						Cursor tracksDb = null;
						try {
							tracksDb = SDITrack.getAllTracksTitleSdiIdByType(wrDb, 1);
							tracksDb.moveToFirst();

							while (!tracksDb.isAfterLast()) {
								long id = tracksDb.getLong(tracksDb.getColumnIndex(MediaStore.Audio.Media._ID));

								if (!tracksReceived.contains(id)) {
									if (SDIApplication.isDebugging()) {
										SDITrack deletedTrack = SDITrack.getById(wrDb, id);
										JSALogUtil.v("deleting track: " + deletedTrack.getTitle() + " " + id);
									}

									tracksRemoved.add(id);
									SDITrackArtist.delete(id, wrDb);
									SDITrack.delete(id, wrDb);
								}
								tracksDb.moveToNext();
							}
							wrDb.setTransactionSuccessful();
						} finally {

							if (null != tracksDb) {
								tracksDb.close();
							}

							wrDb.endTransaction();
							JSABroadcastSender.sendBroadcast(context, new Intent(LOCKER_ACTION_PAGE_PROCESSED));

							// The player queue is told only after the deletion transaction has
							// ended, and it receives database _id values.
							if (!tracksRemoved.isEmpty()) {
								long[] tracksRemovedArray = new long[tracksRemoved.size()];
								for (int i = 0; i < tracksRemoved.size(); i++) {
									tracksRemovedArray[i] = tracksRemoved.get(i);
								}
								SDIPlayerService.externalRemoveTracksFromQueue(context, tracksRemovedArray);
							}
						}
					}
				}
			} catch (Exception exception) {
				// Any exception ends the import and is always logged, not only when debugging.
				// Transactions already committed stay in place.
				final String message = "error updating local music";
				JSALogUtil.e(message, exception);
			} finally {
				Log.i("SDIU", "Completed updating SD card music...");
				if (cursor != null && cursor.isClosed() == false) {
					cursor.close();
				}
			}
		}
	}

	/**
	 * Returns the existing type 1 release for this album id, or inserts one with the given title.
	 * An existing release keeps its stored title even if the album was renamed.
	 */
	private static SDIRelease initialiseLocalRelease(long sdiId, String title) {

		SQLiteDatabase wrDb = SDIApplication.getDbHelper().getWritableDatabase();

		SDIRelease tempRelease = SDIRelease.getBySdiIdAndType(wrDb, sdiId, 1);
		if (tempRelease != null) {
			return tempRelease;
		}

		tempRelease = new SDIRelease();
		tempRelease.setReleaseType(1);
		tempRelease.setSdiId(sdiId);
		tempRelease.setTitle(title);
		tempRelease.insert(wrDb);

		return tempRelease;

	}

	/**
	 * Returns the track artist when the album artist tag is empty or matches its name. Otherwise
	 * it finds a type 1 artist by name, or inserts one with sdiId -1, because the Albums table
	 * gives a name but no artist id.
	 */
	private static SDIArtist initialiseLocalReleaseArtist(SDIArtist trackArtist, String artistName) {

		SQLiteDatabase wrDb = SDIApplication.getDbHelper().getWritableDatabase();

		SDIArtist releaseArtist;
		// use track artist if album artist tag is missing
		if (artistName == null || artistName.length() == 0) {
			return trackArtist;
		} else if (JSAObjectUtil.equals(trackArtist.getName(), artistName)) {
			return trackArtist;
		} else {
			releaseArtist = SDIArtist.getByNameAndType(wrDb, artistName, 1);
			if (releaseArtist != null) {
				return releaseArtist;
			}

			releaseArtist = new SDIArtist();
			releaseArtist.setArtistType(1);
			releaseArtist.setName(artistName);
			releaseArtist.setSdiId(-1);
			releaseArtist.insert(wrDb);
		}

		return releaseArtist;
	}

	/**
	 * Looks first by MediaStore artist id. Failing that, it looks by name and rebinds the matching
	 * artist to this id. A new artist is inserted only when neither lookup matches, so artist ids
	 * that change in MediaStore reuse the row with the same name.
	 */
	private static SDIArtist initialiseLocalTrackArtist(long sdiId, String artistName) {

		SQLiteDatabase wrDb = SDIApplication.getDbHelper().getWritableDatabase();

		SDIArtist tempArtist = SDIArtist.getBySdiIdAndType(wrDb, sdiId, 1);
		if (tempArtist != null) {
			return tempArtist;
		}

		if (artistName != null) {
			tempArtist = SDIArtist.getByNameAndType(wrDb, artistName, 1);
		}

		if (tempArtist != null) {
			tempArtist.setSdiId(sdiId);
			tempArtist.update(wrDb);
		} else {
			tempArtist = new SDIArtist();
			tempArtist.setArtistType(1);
			tempArtist.setName(artistName);
			tempArtist.setSdiId(sdiId);
			tempArtist.insert(wrDb);
		}

		return tempArtist;

	}

	/**
	 * Writes list-size and cover-size square JPEGs from MediaStore album art for a local release.
	 * It returns early when both files already exist. The release image is first set to the album
	 * art path and saved, and later setImage calls change only the in-memory object until
	 * localRelease is updated again.
	 */
	private static void retrieveLocalAlbumArtwork(Context context, Cursor cursor, SDIRelease localRelease) {

		SQLiteDatabase dbh = SDIApplication.getDbHelper().getWritableDatabase();

		String albumArtFilePath = null;
		Cursor sealedCursor = null;
		Bitmap bitmap = null;
		try {
			long albumId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));

			sealedCursor = createQueryForAlbum(context, albumId);

			if (sealedCursor != null && sealedCursor.moveToFirst() == true) {

				albumArtFilePath = sealedCursor.getString(sealedCursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));

				String listPath = SDICoverHelper.getListCoverFilenameForLocalReleaseId(context, localRelease.get_id());
				File listFile = new File(listPath);

				int displayDensity = SDIApplication.getDisplayDensity();
				String coverPath = SDICoverHelper.getCoverFilenameForLocalReleaseId(localRelease.get_id(), displayDensity);
				File coverFile = new File(coverPath);

				// The check is made per row, so on later rows of the same album the two existing
				// files stop the work here.
				if (listFile.exists() && coverFile.exists()) {
					return;
				}

				if (albumArtFilePath != null) {
					localRelease.setImage(albumArtFilePath);
					localRelease.update(dbh);

					// decodeFile returns null when the file is missing or cannot be decoded. Then
					// neither cover is written.
					bitmap = BitmapFactory.decodeFile(albumArtFilePath);
				}

				if (bitmap != null) {
					int listSize = SDICoverHelper.getListCoverSize(context);
					// Scaled to a square without filtering, so art that is not square is
					// stretched.
					Bitmap scaledList = Bitmap.createScaledBitmap(bitmap, listSize, listSize, false);
					if (scaledList != null) {
						try {
							FileOutputStream listFileOutputStream = new FileOutputStream(listPath);
							try {
								scaledList.compress(Bitmap.CompressFormat.JPEG, 100, listFileOutputStream);
							} finally {
								listFileOutputStream.close();
							}
							Log.i("SDIU", "Added image: " + listPath + ", for release: " + localRelease.getTitle());
							localRelease.setImage(listPath);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					int coverSize = SDICoverHelper.getCoverSize(displayDensity);
					Bitmap scaledCover = Bitmap.createScaledBitmap(bitmap, coverSize, coverSize, false);
					if (scaledCover != null) {
						try {
							FileOutputStream coverFileOutputStream = new FileOutputStream(coverPath);
							try {
								scaledCover.compress(Bitmap.CompressFormat.JPEG, 100, coverFileOutputStream);
							} finally {
								coverFileOutputStream.close();
							}
							localRelease.setImage(coverPath);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		} finally {
			if (sealedCursor != null && sealedCursor.isClosed() == false) {
				sealedCursor.close();
			}
		}
	}

	/**
	 * Returns the artist column of the track's album row, or null when MediaStore has no such
	 * album.
	 */
	private static String getLocalReleaseArtistName(Context context, Cursor cursor) {

		Cursor sealedCursor = null;

		try {
			sealedCursor = createQueryForAlbum(context, cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID)));

			if (sealedCursor.getCount() == 0) {
				return null;
			}
			sealedCursor.moveToFirst();

			String tempArtistName = sealedCursor.getString(sealedCursor.getColumnIndex(MediaStore.Audio.Albums.ARTIST));

			return tempArtistName;

		} finally {
			if (sealedCursor != null)
				sealedCursor.close();
		}
	}

	/**
	 * Selects MediaStore rows flagged as music whose path does not contain the app's download
	 * folder, so files the app downloaded are not imported as local music. Only the leading
	 * separator is removed, so "/sdcard/Foo" becomes the pattern "%sdcard/Foo%". Rows come back
	 * sorted by title.
	 */
	private static Cursor createQueryforMusic(Context context) {

		final ContentResolver contentResolver = context.getContentResolver();
		String where = new StringBuilder(MediaStore.Audio.Media.IS_MUSIC + "!=0 AND ").append(MediaStore.Audio.AudioColumns.DATA + " NOT LIKE ?").toString();

		String externalStorageDirectoryPath = SDIDownloadTrackJob.getDestinationDirectoryNoException(context).getAbsolutePath();
		String includeQuery = externalStorageDirectoryPath.substring(externalStorageDirectoryPath.indexOf(File.separator) + 1);
		String[] selectionArgs = new String[] { "%" + includeQuery + "%" };

		// we only copy what we need from MediaStore
		final String[] ucolumns = { MediaStore.Audio.AudioColumns._ID, MediaStore.Audio.AudioColumns.TITLE, MediaStore.Audio.AudioColumns.ARTIST, MediaStore.Audio.AudioColumns.ARTIST_ID, MediaStore.Audio.AudioColumns.ALBUM, MediaStore.Audio.AudioColumns.ALBUM_ID, MediaStore.Audio.AudioColumns.MIME_TYPE, MediaStore.Audio.AudioColumns.DATE_MODIFIED, MediaStore.Audio.AudioColumns.DATA, MediaStore.Audio.Media.TRACK, android.provider.MediaStore.Audio.Media.DURATION };

		final Cursor cursor = contentResolver.query(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ucolumns, where, selectionArgs, android.provider.MediaStore.Audio.Media.TITLE + " ASC");

		return cursor;
	}

	/**
	 * Returns album art and artist for a single album _id. It can return null if the provider
	 * fails, and retrieveLocalAlbumArtwork checks for that.
	 */
	private static Cursor createQueryForAlbum(Context context, long albumId) {
		Cursor ret = null;
		final ContentResolver contentResolver = context.getContentResolver();
		final String where = MediaStore.Audio.Albums._ID + "=?";
		final String[] selectionArgs = { String.valueOf(albumId) };
		// we only copy what we need from MediaStore
		final String[] ucolumns = { MediaStore.Audio.AlbumColumns.ALBUM_ART, MediaStore.Audio.AlbumColumns.ARTIST };
		ret = contentResolver.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, ucolumns, where, selectionArgs, null);

		return ret;
	}

	/**
	 * Hands the download folder to an intent service for scanning, so newly downloaded files get
	 * MediaStore entries.
	 */
	private static void scanDownloadTrackFolderWithMediaScanner(Context context) {
		// kick media scanner service to make sure all files get scanned
		final File trackSourceDirectory = SDIDownloadTrackJob.getDestinationDirectoryNoException(context);
		SDIServiceJobUtil.ScanWithMediaScannerIntentService.startFolderService(context, trackSourceDirectory);
	}

	private static void tidyMediaStore(Context context) {
		// start the media store tidy service
		SDIFileSystemJobUtil.TidyMediaStoreIntentService.startService(context);
	}

	//--- Inner classes -----------------------------------------------------------------------------------------------

	private static final class UnmarshallTrackArtistResult {
		/**
		 * The artist linked to the track. This holder carries no modified flag.
		 */
		private SDIArtist mArtist;
	}

	/**
	 * Carries the last release artist parsed, and whether that artist row was newly inserted.
	 */
	private static final class UnmarshallReleaseArtistResult {
		private SDIArtist mArtist;
		private boolean mDatabaseModified;
	}

	/**
	 * Per-track outcome. mUpdateTrackCacheState is true only when updateTrackCacheState migrated a
	 * legacy file.
	 */
	private static class UnmarshallTrackResult {
		private SDITrack mTrack;
		private SDIArtist mTrackArtist;
		private boolean mDatabaseModified;
		private boolean mUpdateTrackCacheState;
	}

	/**
	 * Combined outcome of one lockerTracks element. The two mUpdateCacheState sets drive the jobs
	 * that run after the transaction in unmarshallLockerRelease.
	 */
	private static class UnmarshallTracksResult {
		private List<SDITrack> mTracks;
		private Set<SDIArtist> mArtists;
		private Set<SDITrack> mUpdateCacheStateTracks;
		private Set<SDIArtist> mUpdateCacheStateArtists;
		private boolean mDatabaseModified;
	}

	/**
	 * mArtist is the last release artist parsed. mDatabaseModified is true when the release or
	 * that artist was newly inserted.
	 */
	private static class UnmarshallReleaseResult {
		private SDIRelease mRelease;
		private SDIArtist mArtist;
		private boolean mDatabaseModified;
	}

	/**
	 * Outcome of one lockerRelease. mArtists includes the release artist as well as the track
	 * artists.
	 */
	private static final class UnmarshallLockerReleaseResult {
		private SDIRelease mRelease;
		private List<SDITrack> mTracks;
		private Set<SDIArtist> mArtists;
		private boolean mDatabaseModified;
	}

	/**
	 * Outcome of one page. mTotalPageCount stays 0 unless the reply had totalItems, and
	 * mLockerReleaseResult is null when the page held no lockerRelease.
	 */
	private static final class TempReleaseResult {
		private boolean mDatabaseModified;
		private int mTotalPageCount;
		public UnmarshallLockerReleaseResult mLockerReleaseResult;
	}
}
