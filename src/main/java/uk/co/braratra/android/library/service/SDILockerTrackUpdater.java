/*
 * Pulls the current user's locker of purchased releases and tracks from a server, page by page,
 * and writes them into the local SQLite database. The public update entry points make sure the
 * Various Artists row and an access token exist and recompute artist and release purchase dates.
 * They then fetch page one on the calling thread and, unless the stored sync timestamp shows
 * nothing new, fetch the remaining pages in parallel with RxJava on the io scheduler. Each page is
 * an OAuth-signed GET whose XML reply is parsed with DOM, and the parse itself writes releases,
 * artists, tracks, links and formats, one transaction per locker release, before running
 * cache-state and download-date jobs. Purchase dates are recomputed again in a finally block, and
 * the full-locker entry point also links proxy entities, scans the download folder and tidies the
 * media store.
 */
package uk.co.braratra.android.library.service;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSAObjectUtil;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIConstants;
import uk.co.braratra.android.library.SDIHelper;
import uk.co.braratra.android.library.SDITrackHelper;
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
import uk.co.braratra.android.library.eo.filesystem.util.SDIFileSystemJobUtil;
import uk.co.braratra.android.library.eo.server.job.SDIDownloadTrackJob;
import uk.co.braratra.android.library.eo.service.util.SDIServiceJobUtil;
import uk.co.braratra.android.library.model.SDIPreferencesModel;
import uk.co.braratra.android.library.oauth.SDISHA1HashCalculator;
import uk.co.braratra.android.library.oauth.SDIOauthHelper;
import uk.co.braratra.android.library.oauth.SDIXMLHelper;
import uk.co.braratra.android.library.stream.SDIMediaServer;
import uk.co.braratra.android.library.util.SDIServerUtil;
import uk.co.braratra.android.library.util.SDIXmlUtil;

/**
 * Update the locker track information for the current user.
 */
public final class SDILockerTrackUpdater {

	/**
	 * Page size asked of the server; the page count is worked out from the pageSize the server
	 * echoes back, not from this value.
	 */
	private static final int PAGE_SIZE = 50;
	/**
	 * Used for the proxy-linking, media scan and tidy steps and passed on to the page fetches and
	 * parse jobs.
	 */
	private final Context mContext;
	/**
	 * Database used for the Various Artists lookup, the purchase-date passes and proxy linking;
	 * page parsing writes through the application helper's writable database instead.
	 */
	private final SQLiteDatabase mDatabase;

	public SDILockerTrackUpdater(final Context context, final SQLiteDatabase database) {
		super();
		mContext = context;
		mDatabase = database;
	}

	//--------------------------------------------------------------------------------------------//
	// Update
	//--------------------------------------------------------------------------------------------//

	/**
	 * Update the locker track information.
	 *
	 * @throws InterruptedException
	 * @throws SignatureException
	 * @throws uk.co.braratra.android.library.util.SDIXmlUtil.ParseException
	 * @throws IOException
	 */
	public void update(final boolean force)
			throws InterruptedException, SignatureException, SDIXmlUtil.ParseException, IOException {
		// -1 for both ids means no release or track filter, so the whole locker is requested;
		// force bypasses the early exit on an unchanged purchase timestamp.
		this.update(-1L, -1L, force);
		// link the proxy entities
		SDIArtist.linkProxyArtists(mDatabase);
		SDIRelease.linkProxyReleases(mDatabase);
		// Only this full-locker path starts the media scan and media store tidy; the release and
		// track variants stop after proxy linking.
		scanDownloadTrackFolderWithMediaScanner(mContext);
		// tidy the media store
		tidyMediaStore(mContext);
	}

	/**
	 * Update the locker data of a specific track of a release
	 *
	 * @param trackSdiId
	 * @param releaseSdiId
	 * @throws InterruptedException
	 * @throws SignatureException
	 * @throws uk.co.braratra.android.library.util.SDIXmlUtil.ParseException
	 * @throws IOException
	 */
	public void update(final long trackSdiId, final long releaseSdiId)
			throws InterruptedException, SignatureException, SDIXmlUtil.ParseException, IOException {
		// The private overload takes the release id first, so the two ids are passed in the
		// reverse of this method's parameter order.
		this.update(releaseSdiId, trackSdiId, false);
		// link the proxy entities
		SDIArtist.linkProxyArtists(mDatabase);
		SDIRelease.linkProxyReleases(mDatabase);
	}

	/**
	 * Sync the locker data of the given release from the server and update the local database
	 * accordingly.
	 *
	 * @throws InterruptedException
	 * @throws SignatureException
	 * @throws uk.co.braratra.android.library.util.SDIXmlUtil.ParseException
	 * @throws IOException
	 */
	public void update(final long releaseSdiId)
			throws InterruptedException, SignatureException, SDIXmlUtil.ParseException, IOException {
		// Restricts the request to one release with no track filter and never forces, so it can
		// still exit early when the first page shows no newer purchase.
		this.update(releaseSdiId, -1L, false);
		// link the proxy entities
		SDIArtist.linkProxyArtists(mDatabase);
		SDIRelease.linkProxyReleases(mDatabase);
	}

	/**
	 * Update the locker track information for the current user, optionally restricted to the
	 * given release and/or track (-1 for none).
	 *
	 * @throws InterruptedException
	 * @throws SignatureException
	 * @throws uk.co.braratra.android.library.util.SDIXmlUtil.ParseException
	 * @throws IOException
	 */
	private void update(final long releaseSdiId, final long trackSdiId, final boolean force)
			throws InterruptedException, SignatureException, SDIXmlUtil.ParseException, IOException {
		// Runs the synchronous sync steps and keeps artist and release purchase dates consistent
		// around the network phase; any exception from the fetch still reaches the caller after
		// the second purchase-date pass.
		final SQLiteDatabase database = mDatabase;

		// ensure that the 'Various artists' artist exists
		long variousArtistsId = SDIArtist.getIdForSdiIdAndType(database, 209L, 0);
		// The Various Artists row must exist before parsing, because unmarshallRelease links every
		// multi-artist release to the artist with this id and type.
		if (-1L == variousArtistsId) {
			SDIApplication.getDbHelper().insertVariousArtistsArtist();
		}

		// retrieve the server access token
		final JSATuple<String, String> token = SDIApplication.getApplicationModel().getServerAccessToken();
		if (null == token) {
			// Without a token no request can be signed, so the sync fails before touching the
			// database.
			throw new IOException("user not logged in");
		}

		// update the artist and release purchase dates
		database.beginTransaction();
		try {
			// Both passes run in one transaction so artist and release dates are committed
			// together or not at all.
			updateLockerArtistsPurchaseDate(database);
			updateLockerReleasesPurchaseDate(database);
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}

		// The finally block recomputes purchase dates even when the fetch throws or is
		// interrupted, so releases and artists reflect whatever tracks were committed before the
		// failure; releases left with no tracks are deleted here.
		try {
			// do the update
			update(mContext, releaseSdiId, trackSdiId, force, token.getA(), token.getB());
		} finally {
			// update the purchase dates again
			database.beginTransaction();
			try {
				updateLockerArtistsPurchaseDate(database);
				updateLockerReleasesPurchaseDate(database);
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
			}
		}

	}

	/**
	 * Fetch all locker pages from the server and store them in the database.
	 */
	private void update(final Context context, final long releaseSdiId, final long trackSdiId, final boolean force,
						final String accessToken, final String accessTokenSecret)
			throws InterruptedException, SDIXmlUtil.ParseException, SignatureException, IOException {
		/*
		 * Get locker data for first page.
		 */
		final int currentPage = 1;
		// Page one is fetched and parsed on the calling thread; its totalItems and pageSize decide
		// how many more pages exist and its releases drive the early-exit check.
		final ReleaseResult firstPage = getLockerReleasesAndTracks(
				context, SDIServerUtil.getHttpClient(), accessToken, accessTokenSecret,
				currentPage, PAGE_SIZE, releaseSdiId, trackSdiId
		);

		/*
		 * Check to see if any data has been added.
		 */
		final SDIPreferencesModel preferencesModel = SDIApplication.getApplicationModel().getPreferencesModel();
		// do a quick exit if we've been requested to do so
		if (Thread.interrupted()) {
			// Checking here, and clearing the flag while doing so, stops before any parallel fetch
			// starts if the caller interrupted during page one.
			throw new InterruptedException();
		}
		// Purchase timestamp saved after the last sync that finished without error or
		// interruption.
		final long lastPurchaseTimestamp = preferencesModel.getPreviousSuccessfulLockerTracksSyncPurchaseTimestamp();
		final long newestPurchaseTimestamp;
		// An empty first page yields -1, which is never greater than a stored timestamp of 0 or
		// more, so without force an empty locker returns here.
		if (0 != firstPage.mReleases.size()) {
			// releases are sorted by purchase date descending, so this is the last one of the first page
			newestPurchaseTimestamp = firstPage.mReleases.get(firstPage.mReleases.size() - 1).getPurchaseDate();
		} else {
			newestPurchaseTimestamp = -1L;
		}
		// Example: stored 1000 and the last release on page one bought at 900 returns without
		// fetching more pages; at 1200 the sync continues. With force the comparison is ignored.
		if (!force && newestPurchaseTimestamp <= lastPurchaseTimestamp) {
			return;
		}

		/*
		 * Fetch the remaining pages concurrently using RxJava.
		 */
		// create one observable for each remaining page on the remote locker
		final List<Observable<ReleaseResult>> observables = new ArrayList<Observable<ReleaseResult>>();
		// Float division then ceiling counts partial pages: 120 items with page size 50 gives
		// ceil(2.4) = 3, so pages 2 and 3 are fetched; 100 items gives exactly 2.
		final int totalPages = (int) Math.ceil((float) firstPage.mLockerReleaseCount / (float) firstPage.mResponsePageSize);
		// Page one is already done, so the loop starts at 2; when totalPages is 1 or less no
		// observables are created and the merge below completes at once.
		for (int i = 2; i <= totalPages; i++) {
			// Captured by the anonymous class, which needs an effectively final copy of the loop
			// index.
			final int finalCurrentPage = i;
			observables.add(
					Observable.create(new Observable.OnSubscribe<ReleaseResult>() {

						@Override
						public void call(final Subscriber<? super ReleaseResult> subscriber) {
							// Each page runs as its own cold observable that emits one result then
							// completes, or reports the exception through onError so the merge
							// stops.
							try {
								// Skips the network call when the merged subscription has already
								// been cancelled, for example after another page failed.
								if (subscriber.isUnsubscribed()) {
									return;
								}
								// Fetching the page also parses it and writes it to the database,
								// so by the time onNext fires the page is already stored.
								final ReleaseResult releaseResult = getLockerReleasesAndTracks(
										context, SDIServerUtil.getHttpClient(),
										accessToken, accessTokenSecret,
										finalCurrentPage, PAGE_SIZE,
										releaseSdiId, trackSdiId
								);
								// Guards keep events from being delivered after unsubscription,
								// which RxJava subscribers are not expected to receive.
								if (!subscriber.isUnsubscribed()) {
									subscriber.onNext(releaseResult);
								}
								if (!subscriber.isUnsubscribed()) {
									subscriber.onCompleted();
								}
							} catch (final Exception e) {
								if (!subscriber.isUnsubscribed()) {
									subscriber.onError(e);
								}
							}
						}

					}).subscribeOn(Schedulers.io())
			);
		}

		// and merge them, at most 5 at a time, blocking until done
		final Thread updateThread = Thread.currentThread();
		// Carries an error from the subscriber thread back to the calling thread, which rethrows
		// it after the blocking subscribe returns.
		final JSAObjectUtil.ObjectWrapper<Throwable> errorRef = new JSAObjectUtil.ObjectWrapper<Throwable>();
		// merge with a limit of 5 keeps at most five page requests in flight; toBlocking makes the
		// calling thread wait until every page completes or one fails.
		Observable.merge(observables, 5).subscribeOn(Schedulers.io()).toBlocking().subscribe(new Subscriber<ReleaseResult>() {

			@Override
			public void onCompleted() {
				// do nothing
			}

			@Override
			public void onError(final Throwable e) {
				// The error is only recorded here; it is rethrown below as an IOException once
				// control returns to the calling thread.
				errorRef.setObject(e);
				// handle interruptions if necessary
				boolean interrupted = false;
				// isInterrupted reads without clearing, and interrupt sets the flag again, so the
				// calling thread still sees the interrupt after subscribe returns.
				if (updateThread.isInterrupted()) {
					updateThread.interrupt();
					interrupted = true;
				}
				if (interrupted) {
					// Unsubscribing stops the remaining page observables from starting or
					// emitting.
					unsubscribe();
				}
			}

			@Override
			public void onNext(final ReleaseResult releaseResult) {
				// handle interruptions if necessary
				boolean interrupted = false;
				// Page data is ignored because parsing already stored it; this callback only
				// checks for interruption after each page.
				if (updateThread.isInterrupted()) {
					updateThread.interrupt();
					interrupted = true;
				}
				if (interrupted) {
					unsubscribe();
				}
			}

		});

		// Interruption outranks a recorded error, and interrupted() clears the flag as the
		// exception is thrown.
		if (Thread.interrupted()) {
			throw new InterruptedException();
		}
		// Any page failure fails the whole sync and leaves the stored timestamp unchanged, so the
		// next run does not exit early.
		final Throwable ex = errorRef.getObject();
		if (null != ex) {
			throw new IOException(ex);
		}

		// set the timestamp of the last successful sync to the newest purchase
		if (0 != firstPage.mReleases.size()) {
			// With purchaseDate desc sorting, index 0 is the most recent purchase on page one,
			// which becomes the value the next run compares against.
			preferencesModel.setPreviousSuccessfulLockerTracksSyncPurchaseTimestamp(firstPage.mReleases.get(0).getPurchaseDate());
		}

	}


	//--------------------------------------------------------------------------------------------//
	// Get Locker Releases and Tracks
	//--------------------------------------------------------------------------------------------//

	private ReleaseResult getLockerReleasesAndTracks(final Context context, final HttpClient httpClient,
													 final String accessToken, final String accessTokenSecret,
													 final Integer page, final Integer pageSize,
													 final Long releaseSdiId, final Long trackSdiId)
			throws SDIXmlUtil.ParseException, InterruptedException, IOException, SignatureException {

		// May be null, in which case both the consumer key and consumer secret fall back to empty
		// strings below.
		final JSATuple<String, String> oauthConsumer = SDIApplication.getApplicationModel().getOauthConsumer();

		// construct the HTTP request
		final BasicHttpParams httpParams = new BasicHttpParams();
		// Both timeouts are 30 seconds in milliseconds.
		HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
		HttpConnectionParams.setSoTimeout(httpParams, 30000);
		// build the signed locker request
		final String serverTime = SDIOauthHelper.getServerTime(SDIServerUtil.getHttpClient(), oauthConsumer);
		final String nonce = SDIOauthHelper.getNonce();
		// Parameters are built already encoded and in sorted name order, which OAuth 1.0 needs for
		// the signature base string to match the server's.
		final String urlParams = getEncodedLockerRequestParameters(
				accessToken, serverTime, nonce,
				page, pageSize,
				releaseSdiId, trackSdiId);
		final String urlString = SDIConstants.SEVEN_DIGITAL_USER_LOCKER_URL;
		// The HMAC-SHA1 key is the encoded consumer secret and the encoded token secret joined by
		// an ampersand, as in OAuth 1.0.
		final String consumerSecret = null != oauthConsumer ? oauthConsumer.getB() : "";
		final String signature = SDISHA1HashCalculator.calculateRFC2104HMAC(
				SDIOauthHelper.getGetSignatureBaseString(urlString, urlParams),
				Uri.encode(consumerSecret) + "&" + Uri.encode(accessTokenSecret)
		);
		// The signature is added after the signed parameters, since it is not part of the string
		// being signed.
		final String signedUrl = urlString +
				"?" +
				urlParams +
				"&oauth_signature=" +
				URLEncoder.encode(signature, "UTF-8");
		final HttpUriRequest httpGet = SDIServerUtil.getHttpGet(signedUrl, true, true);
		// execute the HTTP request
		final HttpResponse httpResponse = httpClient.execute(httpGet);
		// get the remote locker data
		final InputStream lockerResponseStream = httpResponse.getEntity().getContent();
		// handle zipped responses
		final Header contentEncodingHeader = httpResponse.getFirstHeader("Content-Encoding");
		// The body is gunzipped only when Content-Encoding is gzip, compared case-insensitively;
		// otherwise the raw stream is read as text.
		final String responseBody = SDIHelper.covertInputStreamToString(
				(null != contentEncodingHeader && contentEncodingHeader.getValue().equalsIgnoreCase("gzip")) ?
						new GZIPInputStream(lockerResponseStream) :
						lockerResponseStream
		);

		// Parsing writes this page to the database before the result is returned.
		return populateLockerResponse(context, responseBody);
	}

	/**
	 * Builds the query string in alphabetical parameter order; releaseId and trackId are added
	 * only when non-null and not -1, and page and pageSize only when non-null.
	 */
	private String getEncodedLockerRequestParameters(final String accessToken, final String timestamp, final String nonce,
													 final Integer page, final Integer pageSize,
													 final Long releaseSdiId, final Long trackSdiId)
			throws SDIXmlUtil.ParseException {
		try {
			final JSATuple<String, String> oauthConsumer = SDIApplication.getApplicationModel().getOauthConsumer();
			final String shopId = SDIApplication.getApplicationModel().getPreferencesModel().getShopId();
			StringBuffer buf = new StringBuffer();
			final String countryCode = SDIApplication.getApplicationModel().getPreferencesModel().getCountryCode();
			if (null != countryCode) {
				// The trailing ampersand is added only when a country is present, so the string
				// never begins with a stray separator.
				buf.append("country=" + URLEncoder.encode(countryCode, "UTF-8") + "&");
			}
			buf.append("oauth_consumer_key=");
			final String oauthKey = null != oauthConsumer ? oauthConsumer.getA() : "";
			buf.append(URLEncoder.encode(oauthKey, "UTF-8"));
			buf.append("&oauth_nonce=");
			// Nonce and timestamp are appended without encoding, so they are expected to be made
			// of URL-safe characters already.
			buf.append(nonce);
			buf.append("&oauth_signature_method=HMAC-SHA1&oauth_timestamp=");
			buf.append(timestamp);
			buf.append("&oauth_token=");
			buf.append(URLEncoder.encode(accessToken, "UTF-8"));
			if (null != page) {
				buf.append("&");
				buf.append("page=");
				buf.append(page.intValue());
			}
			if (null != pageSize) {
				buf.append("&");
				buf.append("pageSize=");
				buf.append(pageSize.intValue());
			}
			if (null != releaseSdiId && -1L != releaseSdiId) {
				buf.append("&");
				buf.append("releaseId=");
				buf.append(releaseSdiId);
			}
			// Added between releaseId and sort, matching its place in the alphabetical order.
			buf.append(SDIOauthHelper.formatShopIdParameter(shopId));
			buf.append("&sort=");
			// URLEncoder turns the space into a plus sign, giving purchaseDate+desc; this
			// newest-first order is what the early-exit and timestamp logic in update rely on.
			buf.append(URLEncoder.encode("purchaseDate desc", "UTF-8"));
			if (null != trackSdiId && -1L != trackSdiId) {
				buf.append("&");
				buf.append("trackId=");
				buf.append(trackSdiId);
			}
			// Restricts the locker to items with download rights.
			buf.append("&usageTypes=download");
			return buf.toString();

		} catch (final UnsupportedEncodingException e) {
			// UTF-8 support is required on every Java platform, so this wrap only keeps the
			// checked exception out of callers.
			throw new SDIXmlUtil.ParseException(e);
		}
	}

	private ReleaseResult populateLockerResponse(final Context context, final String xml)
			throws SDIXmlUtil.ParseException, InterruptedException, IOException {

		Log.i("SDIU", "Page Parsing Start");

		// Drops anything before the XML declaration; a body with no declaration makes indexOf
		// return -1 and substring throws.
		final String trimmed = xml.substring(xml.indexOf("<?xml"));

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// do not resolve external entities in the server response
		try {
			// Turning off external entities stops the parser from loading files or URLs named in
			// the response; parsers that lack the feature keep going.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// feature not supported by this parser
		}
		DocumentBuilder docBuilder;
		try {
			docBuilder = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new SDIXmlUtil.ParseException(e);
		}
		Document doc;
		try {
			// getBytes uses the platform default charset to turn the text back into bytes.
			doc = docBuilder.parse(new ByteArrayInputStream(trimmed.getBytes()));
		} catch (SAXException|IOException e) {
			throw new SDIXmlUtil.ParseException(e);
		}

		Node node = doc.getDocumentElement();
		// The root element must carry a status attribute of ok; a missing attribute leads to a
		// null dereference, and any other value is an IOException.
		String message = node.getAttributes().getNamedItem("status").getNodeValue();
		if (!message.equals("ok")) {
			throw new IOException("invalid response: " + doc.getDocumentElement());
		}

		// getElementsByTagName searches all descendants, not only direct children.
		NodeList releases = doc.getDocumentElement().getElementsByTagName("lockerReleases");
		if (null == releases || releases.getLength() <= 0) {
			throw new IOException("no element");
		}

		// Only the first matching element is processed; the method returns inside the loop.
		for (int s = 0; s < releases.getLength(); s++) {
			// clean interrupts
			if (Thread.interrupted()) {
				throw new InterruptedException();
			}
			node = releases.item(s);
			if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("lockerReleases")) {

				final ReleaseResult releaseResult = unmarshallLockerReleases(context, node);

				// inform listeners of locker page completions (for progress)
				final Intent intent = new Intent("uk.co.braratra.android.library.service.LOCKER_ACTION_PAGE_PROCESSED");
				// One broadcast is sent per parsed page so listeners can track progress; it
				// carries no extras.
				context.sendBroadcast(intent);

				return releaseResult;
			}
		}

		// Reached only when none of the matched nodes is an element.
		throw new IOException("no element");
	}

	//--------------------------------------------------------------------------------------------//
	// Locker Releases to Tracks
	//--------------------------------------------------------------------------------------------//

	private ReleaseResult unmarshallLockerReleases(final Context context, final Node element)
			throws InterruptedException, SDIXmlUtil.ParseException {
		// Walks the direct children of one lockerReleases element, turning each lockerRelease into
		// stored rows and picking up the paging counts.
		final NodeList nodes = element.getChildNodes();
		final ReleaseResult lockerReleaseResult = new ReleaseResult();
		final List<SDIRelease> releases = new ArrayList<SDIRelease>();
		lockerReleaseResult.mReleases = releases;
		for (int s = 0; s < nodes.getLength(); s++) {
			// clean interrupts
			if (Thread.interrupted()) {
				throw new InterruptedException();
			}
			final Node childNode = nodes.item(s);
			if (childNode.getNodeType() == Node.ELEMENT_NODE) {
				if (childNode.getNodeName().equals("lockerRelease")) {
					final UnmarshallLockerReleaseResult result = unmarshallLockerRelease(context, childNode);
					// A lockerRelease with no release element yields a null release, which is left
					// out of the page list.
					if (null != result.mRelease) {
						releases.add(result.mRelease);
					}
				} else if (childNode.getNodeName().equals("pageSize")) {
					// pageSize and totalItems stay 0 when the response leaves them out.
					lockerReleaseResult.mResponsePageSize = Integer.valueOf(SDIXMLHelper.getTagValue((Element) childNode, "pageSize"));
				} else if (childNode.getNodeName().equals("totalItems")) {
					lockerReleaseResult.mLockerReleaseCount = Integer.valueOf(SDIXMLHelper.getTagValue((Element) childNode, "totalItems"));
				}
			}
		}
		return lockerReleaseResult;
	}

	/**
	 * Writes one locker release and its tracks in a single transaction, then runs the cache-state
	 * and download-date jobs outside it.
	 */
	private UnmarshallLockerReleaseResult unmarshallLockerRelease(final Context context, final Node node)
			throws InterruptedException, SDIXmlUtil.ParseException {
		// parse out and write to the database
		final NodeList nodes = node.getChildNodes();
		// Uses the application helper's writable database, not the instance field, for every write
		// of this release.
		final SQLiteDatabase database = SDIApplication.getDbHelper().getWritableDatabase();
		UnmarshallReleaseResult releaseResult = null;
		UnmarshallTracksResult tracksResult = null;
		// An exception or interruption inside the loop ends the transaction without marking it
		// successful, so a half-parsed release is rolled back.
		database.beginTransaction();
		try {
			for (int i = 0; i < nodes.getLength(); i++) {
				// clean interrupts
				if (Thread.interrupted()) {
					throw new InterruptedException();
				}
				final Node childNode = nodes.item(i);
				if (childNode.getNodeType() == Node.ELEMENT_NODE) {
					if (childNode.getNodeName().equals("release")) {
						releaseResult = unmarshallRelease(childNode, database);
					} else if (childNode.getNodeName().equals("lockerTracks")) {
						// Tracks need the release's local id, so the release element must come
						// before lockerTracks in the response.
						if (null == releaseResult) {
							// we have an illegal case here, tracks parsed before release, throw ex
							throw new IllegalStateException("track unmarshalled before release");
						}
						tracksResult = unmarshallLockerTracks(context, childNode, releaseResult.mRelease, database);
					}
				}
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}

		// fire off the cache state jobs for the affected tracks, artists and release
		final SDIRelease release;
		// Both results can be null when the lockerRelease has no release or lockerTracks child;
		// empty sets stand in below so the job loops do nothing.
		if (null != releaseResult) {
			release = releaseResult.mRelease;
		} else {
			release = null;
		}
		final Set<SDITrack> cacheStateTracks;
		final Set<SDIArtist> cacheStateArtists;
		if (null != tracksResult) {
			cacheStateTracks = tracksResult.mUpdateCacheStateTracks;
			cacheStateArtists = tracksResult.mUpdateCacheStateArtists;
		} else {
			cacheStateTracks = new HashSet<SDITrack>();
			cacheStateArtists = new HashSet<SDIArtist>();
		}
		// update track data
		for (final SDITrack track : cacheStateTracks) {
			// Sets hold only tracks and artists whose legacy file was linked to the cache in this
			// parse.
			SDIUpdateTrackCacheStateJob.execute(context, database, track.get_id(), false, false);
		}
		// update artist data
		for (final SDIArtist artist : cacheStateArtists) {
			SDIUpdateArtistCacheStateJob.execute(context, database, artist.get_id());
		}
		// update release data
		if (null != release && 0 != cacheStateTracks.size()) {
			SDIUpdateReleaseCacheStateJob.execute(context, database, release.get_id());
		}

		// update the associated download dates for the affected artists and release
		for (final SDIArtist artist : cacheStateArtists) {
			SDIUpdateArtistDownloadDateJob.execute(context, database, artist.get_id());
		}
		if (null != release && 0 != cacheStateTracks.size()) {
			SDIUpdateReleaseDownloadDateJob.execute(context, database, release.get_id());
		}

		// generate the locker release result
		final List<SDITrack> tracks;
		final Set<SDIArtist> artists;
		if (null != tracksResult) {
			tracks = tracksResult.mTracks;
			artists = tracksResult.mArtists;
		} else {
			tracks = new ArrayList<SDITrack>();
			artists = new HashSet<SDIArtist>();
		}
		// Adds the release artist into the same set that came from the track parse, so the
		// returned artists cover both.
		if (null != releaseResult && null != releaseResult.mArtist) {
			artists.add(releaseResult.mArtist);
		}
		final UnmarshallLockerReleaseResult lockerReleaseResult = new UnmarshallLockerReleaseResult();
		lockerReleaseResult.mRelease = release;
		lockerReleaseResult.mTracks = tracks;
		lockerReleaseResult.mArtists = artists;
		return lockerReleaseResult;
	}

	/**
	 * Finds or inserts the release by its server id with type 0, fills its fields from the child
	 * elements, then saves it with one update.
	 */
	private UnmarshallReleaseResult unmarshallRelease(final Node element, final SQLiteDatabase database)
			throws InterruptedException, SDIXmlUtil.ParseException {

		//get all child nodes
		final NodeList nodes = element.getChildNodes();
		// A missing id attribute gives -1 as the server id.
		final long releaseSdiId = Long.valueOf(unmarshallAttribute(element, "id", "-1"));

		SDIRelease release = SDIRelease.getBySdiIdAndType(database, releaseSdiId, 0);
		boolean newRelease = null == release;
		// A new release is inserted at once so it has a local _id for the artist links made while
		// parsing.
		if (newRelease) {
			release = new SDIRelease();
			release.setSdiId(releaseSdiId);
			release.insert(database);
		}

		final SDIArtist oldArtist = null;
		UnmarshallReleaseArtistResult result = null;
		// now parse the release
		for (int i = 0; i < nodes.getLength(); i++) {
			// clean interrupts
			if (Thread.interrupted()) {
				throw new InterruptedException();
			}
			final Node childNode = nodes.item(i);
			if (childNode.getNodeType() == Node.ELEMENT_NODE) {
				if (childNode.getNodeName().equals("title")) {
					release.setTitle(SDIXMLHelper.getTagValue((Element) childNode, "title"));
				} else if (childNode.getNodeName().equals("label")) {
					unmarshallLabel(childNode, release);
				} else if (childNode.getNodeName().equals("explicitContent")) {
					release.setExplicit(Boolean.valueOf(SDIXMLHelper.getTagValue((Element) childNode, childNode.getNodeName())) ? 1 : 0);
				} else if (childNode.getNodeName().equals("version")) {
					release.setVersion(SDIXMLHelper.getTagValue((Element) childNode, "version"));
				} else if (childNode.getNodeName().equals("artist")) {
					// Only the last artist element is kept as the result, although each one is
					// linked to the release.
					result = unmarshallReleaseArtist(childNode, release.get_id(), database);
				} else if (childNode.getNodeName().equals("image")) {
					release.setImage(SDIXMLHelper.getTagValue((Element) childNode, "image"));
				} else if (childNode.getNodeName().equals("url")) {
					release.setUrl(SDIXMLHelper.getTagValue((Element) childNode, childNode.getNodeName()));
				} else if (childNode.getNodeName().equals("download")) {
					unmarshallDownload(childNode, release);
				} // else available handled in unmarshallAvailable
			}
		}

		// ensure release available flag is set
		unmarshallAvailable(element, release);
		// now update all values
		release.setSdiId(releaseSdiId);
		// Type 0 is the value used for every lookup in this class.
		release.setReleaseType(0);

		// link releases with multiple artists to Various Artists
		Cursor cursor = null;
		try {
			// Counts the artist links created for this release, including those made during this
			// parse.
			cursor = SDIReleaseArtist.getArtistsForRelease(database, release.get_id());
			// Example: links to two artists set the multiple-artists flag, delete both links and
			// replace them with one link to the Various Artists row.
			if (cursor.moveToFirst() && cursor.getCount() > 1) {
				release.setHasMultipleArtistsFlag(1);
				// remove the existing artist links of the release
				SDIReleaseArtist.deleteForRelease(release.get_id(), database);
				// only create following Various Artists entry if it doesn't exist
				final SDIReleaseArtist compilationReleaseArtist = new SDIReleaseArtist();
				compilationReleaseArtist.setArtistId(SDIArtist.getIdForSdiIdAndType(database, 209L, 0));
				compilationReleaseArtist.setReleaseId(release.get_id());
				// Avoids a duplicate Various Artists link when this release was already linked to
				// it.
				if (!SDIReleaseArtist.isReleaseArtistLocal(database, release.get_id(), compilationReleaseArtist.getArtistId())) {
					compilationReleaseArtist.insert(database);
				}
			}
		} finally {
			if (null != cursor && !cursor.isClosed()) {
				cursor.close();
			}
		}
		// update the record
		release.update(database);
		final UnmarshallReleaseResult releaseResult = new UnmarshallReleaseResult();
		releaseResult.mRelease = release;
		// When no artist element was seen, oldArtist supplies null.
		releaseResult.mArtist = null != result ? result.mArtist : oldArtist;
		return releaseResult;
	}

	private void unmarshallDownload(final Node node, final SDIRelease release)
			throws SDIXmlUtil.ParseException {
		// Only the release date is taken from the parsed download data.
		release.setReleaseDate(SDIXmlUtil.parseDownload(node).getReleaseDate());
	}

	/**
	 * Reads a nested label element inside the outer label element; if several are present, the
	 * last one wins.
	 */
	private void unmarshallLabel(final Node node, final SDIRelease release) {
		final NodeList nodes = node.getChildNodes();
		for (int k = 0; k < nodes.getLength(); k++) {
			Node childk = nodes.item(k);
			if (childk.getNodeType() == Node.ELEMENT_NODE) {
				if (childk.getNodeName().equals("label")) {
					release.setLabel(SDIXMLHelper.getTagValue((Element) childk, "label"));
				}
			}
		}
	}

	/**
	 * Scans the siblings of the release element; if several available elements exist the last
	 * wins, and with none the flag keeps its earlier value.
	 */
	private void unmarshallAvailable(final Node node, final SDIRelease release) {
		final NodeList nodes = node.getParentNode().getChildNodes();
		for (int k = 0; k < nodes.getLength(); k++) {
			final Node childk = nodes.item(k);
			if (childk.getNodeType() == Node.ELEMENT_NODE) {
				if (childk.getNodeName().equals("available")) {
					release.setAvailable(Boolean.parseBoolean(SDIXMLHelper.getTagValue((Element) childk, "available")));
				}
			}
		}
	}

	//--------------------------------------------------------------------------------------------//
	// Locker Release Tracks
	//--------------------------------------------------------------------------------------------//

	/**
	 * Unmarshall the lockerTrack nodes of the given lockerTracks node.
	 *
	 * @param node     The lockerTracks node
	 * @param release  The release that the tracks are related to
	 * @param database
	 */
	private UnmarshallTracksResult unmarshallLockerTracks(final Context context, final Node node,
														  final SDIRelease release, final SQLiteDatabase database)
			throws InterruptedException {

		// snag the children
		boolean databaseModified = false;
		final List<SDITrack> tracks = new ArrayList<SDITrack>();
		final Set<SDIArtist> artists = new HashSet<SDIArtist>();
		final Set<SDITrack> updateCacheStateTracks = new HashSet<SDITrack>();
		final Set<SDIArtist> updateCacheStateArtists = new HashSet<SDIArtist>();
		final NodeList children = node.getChildNodes();
		// loop through and parse the locker tracks, skipping non element nodes
		for (int i = 0; i < children.getLength(); i++) {
			// clean interrupts
			if (Thread.interrupted()) {
				throw new InterruptedException();
			}
			final Node childNode = children.item(i);
			// Children other than lockerTrack elements, such as whitespace text, are skipped.
			if (childNode.getNodeType() == Node.ELEMENT_NODE && childNode.getNodeName().equals("lockerTrack")) {
				final UnmarshallTrackResult result = unmarshallLockerTrack(context, childNode, release, database);
				if (null != result) {
					final SDITrack track = result.mTrack;
					final SDIArtist artist = result.mTrackArtist;
					if (null != track) {
						tracks.add(track);
					}
					if (null != artist) {
						artists.add(artist);
					}
					if (null != track && result.mUpdateTrackCacheState) {
						updateCacheStateTracks.add(track);
					}
					// An artist is queued for cache-state jobs only when its track's legacy file
					// was linked.
					if (null != artist && result.mUpdateTrackCacheState) {
						updateCacheStateArtists.add(artist);
					}
					if (!databaseModified) {
						// Once true, the flag stays true for the rest of the loop.
						databaseModified = result.mDatabaseModified;
					}
				}
			}
		}

		// return the result
		final UnmarshallTracksResult unmarshallTracksResult = new UnmarshallTracksResult();
		unmarshallTracksResult.mTracks = tracks;
		unmarshallTracksResult.mArtists = artists;
		unmarshallTracksResult.mUpdateCacheStateTracks = updateCacheStateTracks;
		unmarshallTracksResult.mUpdateCacheStateArtists = updateCacheStateArtists;
		return unmarshallTracksResult;
	}

	/**
	 * Returns null when the lockerTrack has no track element; later children update the track
	 * parsed before them.
	 */
	private UnmarshallTrackResult unmarshallLockerTrack(final Context context, final Node element,
														final SDIRelease release, final SQLiteDatabase database)
			throws InterruptedException {

		final NodeList nodes = element.getChildNodes();
		UnmarshallTrackResult result = null;
		// loop through and parse the locker track
		for (int i = 0; i < nodes.getLength(); i++) {
			// clean interrupts
			if (Thread.interrupted()) {
				throw new InterruptedException();
			}
			final Node node = nodes.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				if (node.getNodeName().equals("track")) {
					// The track element must come first, because the remainingDownloads and
					// purchaseDate branches use result without a null check.
					result = unmarshallTrack(node, release, database);
				} else if (node.getNodeName().equals("remainingDownloads")) {
					final String remainingDownloadsStr = SDIXMLHelper.getTagValue((Element) node, "remainingDownloads");
					if (null != remainingDownloadsStr) {
						final int remainingDownloads = Integer.parseInt(remainingDownloadsStr);
						// Each child saves the track at once, so the row is updated several times
						// per lockerTrack.
						result.mTrack.setRemainingDownloads(remainingDownloads);
						result.mTrack.update(database);
					}
				} else if (node.getNodeName().equals("purchaseDate")) {
					final DateTimeFormatter parser = ISODateTimeFormat.dateTimeParser();
					// ISO 8601 text becomes epoch milliseconds; the parser accepts forms with or
					// without time and offset.
					final Date purchaseDate = new Date(parser.parseMillis(SDIXMLHelper.getTagValue((Element) node, "purchaseDate")));
					result.mTrack.setPurchaseDate(purchaseDate.getTime());
					result.mTrack.update(database);
					// upgrade the release purchase date if applicable
					if (release.getPurchaseDate() < purchaseDate.getTime()) {
						release.setPurchaseDate(purchaseDate.getTime());
						release.update(database);
					}
				} else if (node.getNodeName().equals("downloadUrls") && null != result) {
					final List<SDIFormat> formats = unmarshallDownloadUrls(node);
					// Only the first supported format sets the media type; when none is supported
					// the track is left without a media type or formats.
					final SDIFormat supportedFormat = getSupportedFileFormat(formats);
					if (null != supportedFormat) {
						final String mediaType = SDITrack.getTrackMediaTypeForFormat(supportedFormat.getFileFormat());
						result.mTrack.setTrackMediaType(mediaType);
						// A track is streamable when any listed format, supported or not, is
						// streamable.
						result.mTrack.setStreamable(SDIFormat.containsStreamableFormat(formats));
						result.mTrack.update(database);
						result.mTrack.isAudioTrack();
						// insert the track formats
						SDITrackFormat.insertTrackFormats(database, result.mTrack.get_id(), formats);
						// check if the media set in the database is actually on the filesystem cache
						final List<SDIFormat> databaseFormats = SDITrackFormat.getFormatsForTrackId(database, result.mTrack.get_id());
						result.mUpdateTrackCacheState = updateTrackCacheState(result.mTrack, context, database, databaseFormats);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Finds or inserts the track by server id with type 0 and marks the result as modified only
	 * when a new row was inserted.
	 */
	private static UnmarshallTrackResult unmarshallTrack(final Node trackNode, final SDIRelease release,
														 final SQLiteDatabase database)
			throws InterruptedException {
		final long sdiId = Long.valueOf(unmarshallAttribute(trackNode, "id", "-1"));
		SDITrack track = SDITrack.getBySdiIdAndType(database, sdiId, 0);
		final UnmarshallTrackResult result = new UnmarshallTrackResult();
		final boolean newTrack = result.mDatabaseModified = null == track;
		if (newTrack) {
			track = new SDITrack();
			track.setSdiId(sdiId);
			track.insert(database);
		}
		// The release link is set every time, so a track seen under another release is moved to
		// that release.
		track.setReleaseId(release.get_id());
		track.setReleaseSdiId(release.getSdiId());
		// start parsing out the track
		final NodeList nodes = trackNode.getChildNodes();
		// parse out all track info, and overwrite everything
		for (int i = 0; i < nodes.getLength(); i++) {
			// clean interrupts
			if (Thread.interrupted()) {
				throw new InterruptedException();
			}
			final Node childNode = nodes.item(i);
			if (childNode.getNodeType() == Node.ELEMENT_NODE) {
				if (childNode.getNodeName().equals("title")) {
					track.setTitle(SDIXMLHelper.getTagValue((Element) childNode, childNode.getNodeName()));
				} else if (childNode.getNodeName().equals("duration")) {
					try {
						// Integer.valueOf throws NumberFormatException for both bad text and null,
						// so a missing or malformed duration leaves the old value and is logged
						// only in debug builds.
						track.setDuration(Integer.valueOf(SDIXMLHelper.getTagValue((Element) childNode, childNode.getNodeName())));
					} catch (final NumberFormatException e) {
						if (SDIApplication.isDebugging()) {
							JSALogUtil.e("error parsing track duration", e);
						}
					}
				} else if (childNode.getNodeName().equals("version")) {
					track.setVersion(SDIXMLHelper.getTagValue((Element) childNode, childNode.getNodeName()));
				} else if (childNode.getNodeName().equals("artist")) {
					// Only the last artist element is kept as the track artist, although each one
					// is linked.
					final UnmarshallTrackArtistResult trackArtistResult = unmarshallTrackArtist(childNode, track.get_id(), database);
					result.mTrackArtist = trackArtistResult.mArtist;
				} else if (childNode.getNodeName().equals("trackNumber")) {
					try {
						track.setTrackNumber(Integer.valueOf(SDIXMLHelper.getTagValue((Element) childNode, childNode.getNodeName())));
					} catch (final NumberFormatException e) {
						if (SDIApplication.isDebugging()) {
							JSALogUtil.e("error parsing track number", e);
						}
					}
				} else if (childNode.getNodeName().equals("url")) {
					track.setRawShareUrl(SDIXMLHelper.getTagValue((Element) childNode, childNode.getNodeName()));
				}
			}
		}
		// now update all values
		track.setTrackType(0);
		track.setSdiId(sdiId);
		// One final update stores every field parsed above.
		track.update(database);
		// done
		result.mTrack = track;
		return result;
	}

	/**
	 * Link the track to a legacy file on the filesystem if one exists and it is not cached yet
	 *
	 * @return {@code true} if the legacy file was inserted into the cache, {@code false} otherwise
	 */
	private static boolean updateTrackCacheState(final SDITrack track, final Context context, final SQLiteDatabase database,
												 final List<SDIFormat> formats) {
		// Holds the matching legacy file and its format, or null when the track is already cached
		// or no file was found.
		final JSATuple<File, SDIFormat> legacyTrackFile;
		if (track.getCacheState(SDITrack.CacheState.NO_TRACK_CACHED).isDownloadTrackCached()) {
			// ignore processing if we already have the track cached
			legacyTrackFile = null;
		} else {
			legacyTrackFile = SDITrackHelper.findServerTrackLegacyFile(context, database, track, formats);
		}
		boolean updated = (null != legacyTrackFile);
		if (updated) {
			// The result is true only when a legacy file was found and the media server also
			// accepted it into the cache.
			updated = SDIMediaServer.insertOnLegacyFileCacheTrack(context, database, track);
			if (updated) {
				// use the last modified date of the legacy file as the download date of the track
				final File legacyFile = legacyTrackFile.getA();
				// The file's last-modified time stands in for the download date, because the real
				// download time is not known.
				SDIUpdateTrackDownloadDateJob.execute(
						context, database, track.get_id(), new Date(legacyFile.lastModified()), false, false);
			}
		}
		return updated;
	}

	/**
	 * Flattens the formats of every downloadUrl element into one list in response order, then
	 * removes duplicates by the helper's own equality rule.
	 */
	private static List<SDIFormat> unmarshallDownloadUrls(final Node node) {
		final List<SDIFormat> formats = new ArrayList<SDIFormat>();
		final NodeList nodes = node.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			final Node childNode = nodes.item(i);
			if (childNode.getNodeType() == Node.ELEMENT_NODE) {
				if (childNode.getNodeName().equals("downloadUrl")) {
					formats.addAll(unmarshallDownloadUrl(childNode));
				}
			}
		}
		JSAArrayUtil.removeDuplicatesInPlace(formats);
		return formats;
	}

	/**
	 * Unmarshall the format nodes of a downloadUrl node.
	 *
	 * @param node The node to parse
	 * @return The parsed formats, empty if none. Can contain formats which are not supported in
	 * the client.
	 */
	private static List<SDIFormat> unmarshallDownloadUrl(final Node node) {
		// Returns formats in document order, which decides which one getSupportedFileFormat picks
		// first.
		final List<SDIFormat> formats = new ArrayList<SDIFormat>();
		final NodeList nodes = node.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			final Node childNode = nodes.item(i);
			if (childNode.getNodeType() == Node.ELEMENT_NODE) {
				if (childNode.getNodeName().equals("format")) {
					formats.add(SDIXmlUtil.unmarshallFormat(childNode));
				}
			}
		}
		return formats;
	}

	/**
	 * @param formatsList The list to enumerate
	 * @return The first format that is supported or null if none
	 */
	private static SDIFormat getSupportedFileFormat(final Collection<SDIFormat> formatsList) {
		// A null list is rejected; an empty list returns null.
		if (null == formatsList) {
			throw new IllegalArgumentException();
		}

		for (final SDIFormat format : formatsList) {
			if (SDITrackFormat.isTrackFormatSupported(format.getFileFormat())) {
				return format;
			}
		}
		return null;
	}

	/**
	 * Finds or inserts the artist by server id with type 0; name, appearsAs, url and image are
	 * read only when the artist is not yet linked to this release.
	 */
	private static UnmarshallReleaseArtistResult unmarshallReleaseArtist(final Node node, final Long releaseId, final SQLiteDatabase database) {
		final long sdiId = Long.valueOf(unmarshallAttribute(node, "id", "-1"));
		SDIArtist artist = SDIArtist.getBySdiIdAndType(database, sdiId, 0);
		if (null == artist) {
			artist = new SDIArtist();
			artist.setSdiId(sdiId);
			artist.insert(database);
		}
		// An artist already linked keeps its stored details, so later responses do not overwrite
		// them.
		final boolean alreadyLinked = SDIReleaseArtist.isReleaseArtistLocal(database, releaseId, artist.get_id());
		if (!alreadyLinked) {
			final NodeList nodes = node.getChildNodes();
			for (int i = 0; i < nodes.getLength(); i++) {
				Node childNode = nodes.item(i);
				if (childNode.getNodeType() == Node.ELEMENT_NODE) {
					if (childNode.getNodeName().equals("name")) {
						artist.setName(SDIXMLHelper.getTagValue((Element) childNode, "name"));
					} else if (childNode.getNodeName().equals("appearsAs")) {
						artist.setAppearsAs(SDIXMLHelper.getTagValue((Element) childNode, "appearsAs"));
					} else if (childNode.getNodeName().equals("url")) {
						artist.setRawShareUrl(SDIXMLHelper.getTagValue((Element) childNode, "url"));
					} else if (childNode.getNodeName().equals("image")) {
						// An existing image URL is never replaced.
						if (TextUtils.isEmpty(artist.getImageUrl())) {
							artist.setImageUrl(SDIXMLHelper.getTagValue((Element) childNode, "image"));
						}
					} // else tags
				} // else text etc
			}
			artist.setSdiId(sdiId);
			artist.setArtistType(0);
			artist.update(database);
			// link the artist to the release
			final SDIReleaseArtist compilationReleaseArtist = new SDIReleaseArtist();
			compilationReleaseArtist.setArtistId(artist.get_id());
			compilationReleaseArtist.setReleaseId(releaseId);
			// The link is created only in the not-linked branch, so a release gets at most one
			// link per artist from here.
			compilationReleaseArtist.insert(database);
		}
		final UnmarshallReleaseArtistResult result = new UnmarshallReleaseArtistResult();
		result.mArtist = artist;
		return result;
	}

	/**
	 * Same rules as the release artist, with links and the already-linked check made against the
	 * track instead.
	 */
	private static UnmarshallTrackArtistResult unmarshallTrackArtist(final Node node, final Long trackId, final SQLiteDatabase database) {
		final long sdiId = Long.valueOf(unmarshallAttribute(node, "id", "-1"));
		SDIArtist artist = SDIArtist.getBySdiIdAndType(database, sdiId, 0);
		if (null == artist) {
			artist = new SDIArtist();
			artist.setSdiId(sdiId);
			artist.insert(database);
		}
		// Already-linked artists keep their stored details and get no new link.
		final boolean alreadyLinked = SDITrackArtist.isTrackArtistLocal(database, trackId, artist.get_id());
		if (!alreadyLinked) {
			final NodeList nodes = node.getChildNodes();
			for (int j = 0; j < nodes.getLength(); j++) {
				Node childNode = nodes.item(j);
				if (childNode.getNodeType() == Node.ELEMENT_NODE) {
					if (childNode.getNodeName().equals("name")) {
						artist.setName(SDIXMLHelper.getTagValue((Element) childNode, "name"));
					} else if (childNode.getNodeName().equals("appearsAs")) {
						artist.setAppearsAs(SDIXMLHelper.getTagValue((Element) childNode, "appearsAs"));
					} else if (childNode.getNodeName().equals("url")) {
						artist.setRawShareUrl(SDIXMLHelper.getTagValue((Element) childNode, "url"));
					} else if (childNode.getNodeName().equals("image")) {
						if (TextUtils.isEmpty(artist.getImageUrl())) {
							artist.setImageUrl(SDIXMLHelper.getTagValue((Element) childNode, "image"));
						}
					} // else tags
				} // else text etc
			}
			artist.setSdiId(sdiId);
			artist.setArtistType(0);
			artist.update(database);
			// link the artist to the track
			final SDITrackArtist compilationTrackArtist = new SDITrackArtist();
			compilationTrackArtist.setArtistId(artist.get_id());
			compilationTrackArtist.setTrackId(trackId);
			compilationTrackArtist.insert(database);
		}
		final UnmarshallTrackArtistResult result = new UnmarshallTrackArtistResult();
		result.mArtist = artist;
		return result;
	}

	/**
	 * Returns the default when the attribute is absent; the node must be an element, since other
	 * node types have no attribute map.
	 */
	private static String unmarshallAttribute(Node node, final String name, final String defaultValue) {
		final Node nameItem = node.getAttributes().getNamedItem(name);
		return null != nameItem ? nameItem.getNodeValue() : defaultValue;
	}

	//--------------------------------------------------------------------------------------------//
	// Utility
	//--------------------------------------------------------------------------------------------//

	/**
	 * Update the purchase date of the artists in the database to the latest purchase date of
	 * their tracks
	 */
	private static void updateLockerArtistsPurchaseDate(final SQLiteDatabase database) {

		// get all locker artists to check their purchase date
		final Cursor localArtistsCursor = SDIArtist.getAllLockerArtists(database);

		try {
			localArtistsCursor.moveToFirst();
			while (!localArtistsCursor.isAfterLast()) {
				// Starts at 0, so an artist with no tracks ends with a purchase date of 0.
				long purchaseDate = 0;
				final long artistId = localArtistsCursor.getLong(localArtistsCursor.getColumnIndex("_id"));

				final long databasePurchaseDate = localArtistsCursor.getLong(localArtistsCursor.getColumnIndex("purchasedate"));

				// find tracks for the artist
				final Cursor trackArtistCursor = SDITrackArtist.getAllTracksByArtistCursor(database, artistId);
				try {
					trackArtistCursor.moveToFirst();

					while (!trackArtistCursor.isAfterLast()) {
						final long trackPurchaseDate = trackArtistCursor.getLong(
								trackArtistCursor.getColumnIndex("purchasedate"));
						// Example: tracks bought at 500, 1200 and 900 give 1200; if the row
						// already holds 1200 no write happens.
						if (purchaseDate < trackPurchaseDate) {
							purchaseDate = trackPurchaseDate;
						}

						trackArtistCursor.moveToNext();

					}

					if (databasePurchaseDate != purchaseDate) {
						// The artist is reloaded as an entity so the change goes through its
						// update method; a missing row is skipped.
						SDIArtist artist = SDIArtist.getById(database, artistId);
						if (null != artist) {
							artist.setPurchaseDate(purchaseDate);
						}
						if (null != artist) {
							artist.update(database);
						}
					}
				} finally {
					// Each inner cursor is closed before moving on, so only two cursors are open
					// at a time.
					trackArtistCursor.close();
				}

				localArtistsCursor.moveToNext();
			}
		} finally {
			localArtistsCursor.close();
		}

	}

	/**
	 * Update the purchase date of the releases in the database to the latest purchase date of
	 * their tracks. Releases without tracks are deleted.
	 *
	 * @param database
	 */
	private static void updateLockerReleasesPurchaseDate(final SQLiteDatabase database) {
		// get all locker releases to check their purchase date
		final Cursor localReleasesCursor = SDIRelease.getAllLockerReleases(database);

		try {
			localReleasesCursor.moveToFirst();
			while (!localReleasesCursor.isAfterLast()) {
				long purchaseDate = 0;
				final long releaseId = localReleasesCursor.getLong(localReleasesCursor.getColumnIndex("_id"));

				final long databasePurchaseDate = localReleasesCursor.getLong(
						localReleasesCursor.getColumnIndex("purchasedate"));

				// find tracks of the release
				final Cursor tracksCursor = SDITrack.getDirectTracksForReleaseCursor(database, releaseId);

				try {
					// the release has no tracks, remove it
					if (0 == tracksCursor.getCount()) {
						SDIRelease.delete(releaseId, database);
						// also remove the artist links of the release
						SDIReleaseArtist.delete(releaseId, database);
					} else {
						tracksCursor.moveToFirst();
						while (!tracksCursor.isAfterLast()) {

							final long trackPurchaseDate = tracksCursor.getLong(tracksCursor.getColumnIndex("purchasedate"));
							// The newest track purchase date wins, starting from 0.
							if (purchaseDate < trackPurchaseDate) {
								purchaseDate = trackPurchaseDate;
							}
							tracksCursor.moveToNext();
						}

						// if the values differ, store the latest purchase date for that release
						if (databasePurchaseDate != purchaseDate) {
							SDIRelease release = SDIRelease.getById(database, releaseId);
							if (null != release) {
								release.setPurchaseDate(purchaseDate);
							}
							if (null != release) {
								release.update(database);
							}
						}
					}
				} finally {
					tracksCursor.close();
				}

				localReleasesCursor.moveToNext();
			}
		} finally {
			localReleasesCursor.close();
		}

	}

	/**
	 * Start a media scan of the download destination folder.
	 *
	 * @param context
	 */
	private static void scanDownloadTrackFolderWithMediaScanner(final Context context) {
		// Scans the folder the download job writes to, so files found there are indexed by the
		// media store.
		SDIServiceJobUtil.ScanWithMediaScannerIntentService.startFolderService(context,
				SDIDownloadTrackJob.getDestinationDirectoryNoException(context));
	}

	/**
	 * Start the service that tidies the media store.
	 *
	 * @param context
	 */
	private static void tidyMediaStore(final Context context) {
		// Starts a service that tidies the media store; it runs asynchronously and is not awaited.
		SDIFileSystemJobUtil.TidyMediaStoreIntentService.startService(context);
	}

	//--------------------------------------------------------------------------------------------//
	// Values
	//--------------------------------------------------------------------------------------------//

	private final class UnmarshallLockerReleaseResult {
		private SDIRelease mRelease;
		private List<SDITrack> mTracks;
		private Set<SDIArtist> mArtists;
	}

	/**
	 * The stored release and the last artist parsed from its artist elements.
	 */
	private static class UnmarshallReleaseResult {
		private SDIArtist mArtist;
		private SDIRelease mRelease;
	}

	/**
	 * Tracks and artists from one lockerTracks element, plus the subsets whose legacy file was
	 * linked and so need cache-state jobs.
	 */
	private class UnmarshallTracksResult {
		private Set<SDIArtist> mArtists;
		private List<SDITrack> mTracks;
		private Set<SDITrack> mUpdateCacheStateTracks;
		private Set<SDIArtist> mUpdateCacheStateArtists;
	}

	/**
	 * Per-track outcome; the modified flag is true only when a new track row was inserted.
	 */
	private static class UnmarshallTrackResult {
		private boolean mDatabaseModified;
		private SDITrack mTrack;
		private SDIArtist mTrackArtist;
		/**
		 * Whether the track was linked to a legacy cached file
		 */
		private boolean mUpdateTrackCacheState;
	}

	/**
	 * Wraps the artist found or created for a release artist element.
	 */
	private static final class UnmarshallReleaseArtistResult {
		private SDIArtist mArtist;
	}

	/**
	 * Wraps the artist found or created for a track artist element.
	 */
	private static final class UnmarshallTrackArtistResult {
		private SDIArtist mArtist;
	}

	/**
	 * One page of the locker: releases in server order with the server's totalItems and pageSize,
	 * both 0 when absent.
	 */
	private static final class ReleaseResult {
		private List<? extends SDIRelease> mReleases;
		private int mLockerReleaseCount;
		private int mResponsePageSize;
	}

}
