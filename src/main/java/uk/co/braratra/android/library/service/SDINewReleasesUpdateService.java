/*
 * Fetches the past week's new releases from a remote release-by-date XML endpoint, stores them in
 * a local SQLite table, and reports progress through broadcasts. onHandleIntent holds a shared
 * partial wake lock while doWakefulWork checks the intent's UPDATE_TYPE and calls
 * updateNewReleases. updateNewReleases checks the network, builds the query URL, runs a Volley
 * string request and reparses only when the cache entry's ttl differs from the stored one.
 * populateNewReleases parses the DOM and checks its status, then the unmarshall methods write each
 * release row inside one database transaction. The wake lock is a single reference-counted static
 * shared by every caller, so each acquire must be matched by a release.
 */
package uk.co.braratra.android.library.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;

import com.android.volley.Cache;
import com.android.volley.Request;
import com.android.volley.VolleyUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSALogUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIConstants;
import uk.co.braratra.android.library.SDIHelper;
import uk.co.braratra.android.library.download.SDICoverHelper;
import uk.co.braratra.android.library.eo.SDINewRelease;
import uk.co.braratra.android.library.oauth.SDIOauthHelper;
import uk.co.braratra.android.library.oauth.SDIXMLHelper;
import uk.co.braratra.android.library.util.SDIServerUtil;
import uk.co.braratra.android.library.util.SDIXmlUtil;

public class SDINewReleasesUpdateService extends IntentService {

	/**
	 * Intent extra key; doWakefulWork compares its value with UPDATE_TYPE_NEWRELEASES and ignores
	 * any other value.
	 */
	public static final String UPDATE_TYPE = "uk.co.braratra.android.library.service.UPDATE_TYPE";

	public static final String UPDATE_TYPE_NEWRELEASES = "uk.co.braratra.android.library.service.UPDATE_TYPE_NEWRELEASES";
	
	/**
	 * Broadcast actions sent in order: STARTED once the network check passes, then exactly one of
	 * COMPLETED or FAILED.
	 */
	public static final String FAILED_FETCH_NEW_RELEASES = "uk.co.braratra.android.library.service.FAILED_FETCH_NEW_RELEASES";
	public static final String STARTED_FETCH_NEW_RELEASES = "uk.co.braratra.android.library.shop.STARTED_FETCH_NEW_RELEASES";
	public static final String COMPLETED_FETCH_NEW_RELEASES = "uk.co.braratra.android.library.shop.COMPLETED_FETCH_NEW_RELEASES";

	/**
	 * Carries a string resource id explaining the failure, or the nonzero code from the network
	 * check.
	 */
	public static final String EXTRA_ERROR_ID = "EXTRA_ERROR_ID";

	public static final String LOCK_NAME_STATIC = "uk.co.braratra.android.library.service.SDINewReleasesUpdateService";

	/**
	 * Created lazily by getLock and shared by all instances and by acquireStaticLock.
	 */
	private static PowerManager.WakeLock lockStatic = null;

	/**
	 * Passed to the IntentService constructor, which uses it to name the worker thread.
	 */
	public static final String serviceName = "NewReleasesUpdateService";
	
	/**
	 * Runs on the IntentService worker thread, one intent at a time.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		// The lock is reference counted, so it is acquired only when not already held; an acquire
		// from acquireStaticLock is then balanced by the single release below.
		if (!getLock(getApplicationContext()).isHeld()) {
			getLock(getApplication()).acquire();
		}
		doWakefulWork(intent);
		if (getLock(getApplicationContext()).isHeld()) {
			getLock(getApplicationContext()).release();
		}
	}

	protected void doWakefulWork(Intent intent) {
		if (intent != null) {
			if (intent.getStringExtra(UPDATE_TYPE) != null) {
				if (intent.getStringExtra(UPDATE_TYPE).equals(UPDATE_TYPE_NEWRELEASES)) {
					updateNewReleases();
				}
			}
		}
	}

	public SDINewReleasesUpdateService() {

		super(serviceName);
	}

	/**
	 * Lets clients in the same process reach the service instance; calling updateNewReleases
	 * through it runs on the caller's thread, not the worker thread.
	 */
	private final Binder binder = new LocalBinder();
	
	@Override
	public IBinder onBind(Intent intent) {

		return binder;
	}
	
	public class LocalBinder extends Binder {
		
		public SDINewReleasesUpdateService getService() {

			return SDINewReleasesUpdateService.this;
		}
	}
	
	/**
	 * Drops one hold on the lock in case the service stops while still holding it.
	 */
	@Override
	public void onDestroy() {

		super.onDestroy();
		
		if (getLock(getApplicationContext()).isHeld()) {
			getLock(getApplicationContext()).release();
		}
	}

	/**
	 * Sends FAILED with the network check's code when the network is unavailable; otherwise sends
	 * STARTED and then COMPLETED or FAILED. Any exception in between, such as a non-numeric server
	 * time, is logged and reported as connectivity_lost_try_again.
	 */
	public void updateNewReleases() {

		final JSATuple<String, String> oAuth = SDIApplication.getApplicationModel().getOauthConsumer();

		final int networkError = SDIHelper.errorIfNetworkUnvailable(getApplicationContext());
		if (networkError != 0) {

			final Intent failedIntent = new Intent(FAILED_FETCH_NEW_RELEASES);
			failedIntent.putExtra(EXTRA_ERROR_ID, networkError);

			sendBroadcast(failedIntent);
			return;
		}

		try {

			Intent startIntent = new Intent(STARTED_FETCH_NEW_RELEASES);
			sendBroadcast(startIntent);

			// Falls back to 160 when no density has been stored; it later picks the cover image
			// size.
			int displayDensity = SDIApplication.getPrivateSharedPreferences().getInt(
					"DISPLAY_DENSITY", 160);
			final String countryCode = SDIApplication.getApplicationModel().getPreferencesModel().getCountryCode();

			String serverTimeSeconds = SDIOauthHelper.getServerTime(SDIServerUtil.getHttpClient(), oAuth);
			Date now = new Date();

			// prefer the server time over the local device time when it is available
			if (serverTimeSeconds != null) {
				// Appending "000" turns seconds into milliseconds as text, e.g. "1000" becomes
				// 1000000 ms.
				now = new Date(Long.valueOf(serverTimeSeconds + "000"));
			}
			SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd", Locale.US);

			// work out today minus 7 days
			Calendar cal = Calendar.getInstance();
			cal.setTime(now);
			// Adding -7 to DAY_OF_YEAR rolls back across month and year boundaries, giving a
			// seven-day window from fromDate to toDate.
			cal.add(Calendar.DAY_OF_YEAR, -7);
			Date sevenDaysAgo = new Date(cal.getTimeInMillis());

			StringBuffer url = new StringBuffer();
			// Both dates are formatted as eight-digit yyyyMMdd strings; a null consumer is sent as
			// an empty key.
			url.append(SDIConstants.SEVEN_DIGITAL_RELEASE_BY_DATE_URL).append("?").append("fromDate=")
					.append(df.format(sevenDaysAgo)).append("&toDate=").append(df.format(now))
					.append("&oauth_consumer_key=").append(URLEncoder.encode((oAuth == null) ? "" : oAuth.getA(), "UTF-8"));
			if (countryCode != null) {
				url.append("&country=" + countryCode);
			}
			url.append("&usageTypes=download");
			// Asks for up to 120 releases in a single page.
			url.append("&pageSize=" + URLEncoder.encode(String.valueOf(120), "UTF-8"));

			final VolleyUtil.CacheEntryResponse<String> cacheResponse = VolleyUtil
					.executeStringRequest(SDIServerUtil.getCacheEntryRequestParams(SDIApplication.getApplication(),
							SDIApplication.getVolleyRequestQueue(), Request.Method.GET, url.toString()));

			// -1 is returned when no expiry has been stored, which never equals a ttl, so the
			// first run always parses.
			final long existingCacheDate = SDIApplication.getApplicationModel().getPreferencesModel()
					.getCacheExpiryDate("NEW_CHART_RELEASES_DATE", -1L);
			final Cache.Entry cache = cacheResponse.getCacheEntry();

			// only repopulate when there is no cache entry or its expiry differs from the stored one
			if (cache == null || existingCacheDate != cache.ttl) {
				final int error = populateNewReleases(cacheResponse.getResponse(), displayDensity);
				if (error != 0) {

					final Intent failedIntent = new Intent(FAILED_FETCH_NEW_RELEASES);
					failedIntent.putExtra(EXTRA_ERROR_ID, error);
					sendBroadcast(failedIntent);
					return;
				}
				else {
					// Stored only after a successful parse, so a failed parse is retried on the
					// next run.
					SDIApplication.getApplicationModel().getPreferencesModel()
							.setCacheExpiryDate("NEW_CHART_RELEASES_DATE", cache);
				}
			}

			Intent completedIntent = new Intent(COMPLETED_FETCH_NEW_RELEASES);
			sendBroadcast(completedIntent);

		} catch (Exception e) {
			JSALogUtil.e("error updating new releases", e);

			final Intent failedIntent = new Intent(FAILED_FETCH_NEW_RELEASES);
			failedIntent.putExtra(EXTRA_ERROR_ID, R.string.connectivity_lost_try_again);
			sendBroadcast(failedIntent);
		}
	}

	public static void acquireStaticLock(Context context) {

		getLock(context).acquire();
	}

	/**
	 * Synchronized on the class so concurrent first calls create only one lock object.
	 */
	synchronized private static PowerManager.WakeLock getLock(Context context) {

		if (lockStatic == null) {
			PowerManager mgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

			lockStatic = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_NAME_STATIC);
			lockStatic.setReferenceCounted(true);
		}
		return (lockStatic);
	}

	/**
	 * Returns 0 on success or a string resource id. An empty body maps to
	 * connectivity_lost_try_again, and a body with no XML declaration maps to
	 * charts_unavailable_at_this_time.
	 */
	public int populateNewReleases(final String xml, final int displayDensity) {

		int error = 0;

		if (xml.length() == 0) {
			error = R.string.connectivity_lost_try_again;
		}
		else if (-1 == xml.indexOf("<?xml")) {
			error = R.string.charts_unavailable_at_this_time;
		}
		else {

			// skip anything before the xml declaration
			final String xmlData = xml.substring(xml.indexOf("<?xml"));

			try {
				DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
				// never resolve external entities from the response
				builder.setEntityResolver(new EntityResolver() {
					@Override
					public InputSource resolveEntity(String publicId, String systemId) {
						return new InputSource(new StringReader(""));
					}
				});
				// getBytes uses the platform default charset to encode the text for the parser.
				Document doc = builder.parse(new ByteArrayInputStream(xmlData.getBytes()));

				Element root = doc.getDocumentElement();
				NamedNodeMap attributes = root.getAttributes();

				// The root element must carry status="ok"; any other value reports
				// charts_unavailable_at_this_time and leaves the table untouched.
				Node status = attributes.getNamedItem("status");
				String statusValue = status.getNodeValue();

				if (statusValue.equals("ok"))
					error = 0;
				else
					error = R.string.charts_unavailable_at_this_time;

				if (error == 0) {

					// getElementsByTagName matches at any depth. deleteAll runs before each
					// matched element is written, so the table keeps only the releases from the
					// last one processed.
					NodeList releasesList = doc.getDocumentElement().getElementsByTagName("releases");
					if (releasesList != null && releasesList.getLength() > 0) {

						for (int i = 0; i < releasesList.getLength(); i++) {
							final Node release = releasesList.item(i);

							if (release.getNodeType() == Node.ELEMENT_NODE && release.getNodeName().equals("releases")) {
								SDINewRelease.deleteAll();
								unmarshallReleases(release, displayDensity);
							}
						}
					}

				}

			} catch (SAXException e) {
				// Malformed XML is reported as charts being unavailable, so the caller treats it
				// as a failure.
				error = R.string.charts_unavailable_at_this_time;
				e.printStackTrace();
			} catch (IOException e) {
				error = R.string.connectivity_lost_try_again;
				e.printStackTrace();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (FactoryConfigurationError e) {
				e.printStackTrace();
			} catch (Exception ex) {
				error = R.string.connectivity_lost_try_again;
				ex.printStackTrace();
			}
		}

		return error;
	}

	/**
	 * All release rows are written in one transaction. If any child throws, endTransaction runs
	 * without setTransactionSuccessful, so those inserts roll back and the exception reaches
	 * populateNewReleases' generic catch.
	 */
	private void unmarshallReleases(Node node, int displayDensity) throws Exception {

		final NodeList children = node.getChildNodes();
		final SDIApplication context = (SDIApplication) getApplication();
		final SQLiteDatabase db = SDIApplication.getDbHelper().getWritableDatabase();

		db.beginTransaction();
		try {

			for (int i = 0; i < children.getLength(); i++) {
				final Node child = children.item(i);

				if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals("release"))
					unmarshallRelease(child, displayDensity, db);
			}

			db.setTransactionSuccessful();
		}
		finally {
			db.endTransaction();
		}
	}

	/**
	 * Builds one release from its attributes and child elements, then saves it through the
	 * caller's open transaction.
	 */
	private void unmarshallRelease(Node node, int displayDensity, SQLiteDatabase db) throws Exception {

		final SDINewRelease release = new SDINewRelease();

		// attributes
		if (node.hasAttributes()) {
			// A missing id attribute yields "-1", which the save check below treats as "no id".
			release.setSdiId(Long.valueOf(unmarshallAttribute(node, "id", "-1")));
		}

		final NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			final Node child = children.item(i);

			if (child.getNodeType() == Node.ELEMENT_NODE) {

				if (child.getNodeType() == Node.ELEMENT_NODE) {

					if (child.getNodeName().equals("title")) {
						release.setTitle(SDIXMLHelper.getTagValue((Element) child, child.getNodeName()));
					}
					else if (child.getNodeName().equals("version")) {
						release.setVersion(SDIXMLHelper.getTagValue((Element) child, "version"));
					}
					else if (child.getNodeName().equals("image")) {
						String uri = SDIXMLHelper.getTagValue((Element) child, child.getNodeName());

						final int coverSize = SDICoverHelper.getCoverSize(displayDensity);
						// For a 240 cover size the 50-pixel variant is swapped for the 100 one,
						// e.g. "x_50.jpg" becomes "x_100.jpg"; other sizes keep the URL unchanged.
						if (coverSize == 240) {
							uri = uri.replace("_50.", "_100.");
						}

						release.setCoverUrl(uri);
					}
					else if (child.getNodeName().equals("artist")) {
						unmarshallArtist(child, release, displayDensity);
					}
					else if (child.getNodeName().equals("download")) {
						unmarshallDownload(child, release);
					}
					else if (child.getNodeName().equals("url")) {
						String uri = SDIXMLHelper.getTagValue((Element) child, child.getNodeName());

						release.setRawShareUrl(uri);
					}
				}

			}
		}

		// only save if we have something worth saving
		if (release.getSdiId() != -1 && release.getFormattedPrice() != null) {

			// ensure that we don't already have this release in the database - we
			// can have duplicates coming back from the server
			if (!SDINewRelease.isInDatabase(release.getSdiId(), release.getFormattedPrice())) {
				release.save(db);
			}
		}
	}

	/**
	 * Fills in the release's artist id, name and image URL, using the same image-size swap as the
	 * release cover.
	 */
	private void unmarshallArtist(Node node, SDINewRelease release, int displayDensity) {

		// attributes
		if (node.hasAttributes()) {
			release.setArtistSdiId((Long.valueOf(unmarshallAttribute(node, "id", "-1"))));
		}

		final NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			final Node child = children.item(i);

			if (child.getNodeType() == Node.ELEMENT_NODE) {

				if (child.getNodeName().equals("appearsAs")) {
					release.setArtistName(SDIXMLHelper.getTagValue((Element) child, child.getNodeName()));
				}
				else if (child.getNodeName().equals("image")) {
					String uri = SDIXMLHelper.getTagValue((Element) child, "image");

					final int coverSize = SDICoverHelper.getCoverSize(displayDensity);
					if (coverSize == 240) {
						uri = uri.replace("_50.", "_100.");
					}

					release.setArtistImageUrl(uri);
				}
			}
		}
	}

	/**
	 * Delegates download parsing to SDIXmlUtil and copies only the packages and the release date
	 * onto the release.
	 */
	private void unmarshallDownload(Node node, SDINewRelease release) throws Exception {

		SDIXmlUtil.XmlDownload download = SDIXmlUtil.parseDownload(node);
		release.setPackages(download.getPackages());
		release.setReleaseDate(download.getReleaseDate());
	}

	/**
	 * Returns the attribute's text, or defaultValue when the node lacks that attribute.
	 */
	private static String unmarshallAttribute(Node node, String attr, String defaultValue) {

		final Node element = node.getAttributes().getNamedItem(attr);
		if (element != null) {
			return element.getNodeValue();
		}
		else {
			return defaultValue;
		}
	}
}
