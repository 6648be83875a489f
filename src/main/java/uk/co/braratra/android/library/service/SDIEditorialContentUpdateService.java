/*
 * Downloads five editorial XML feeds one after another over HTTP, parses each with DOM and saves
 * its list items to the local SQLite database through the release objects' own save methods. The
 * work only starts when the incoming intent carries UPDATE_TYPE_EDITORIALCONTENT. Each feed sends
 * a started broadcast, then either a completed broadcast or a failed broadcast carrying a string
 * resource id. A process-wide, reference-counted partial wake lock is created lazily by getLock
 * and held around the work. An AtomicBoolean shows bound clients, reached through LocalBinder,
 * whether an update is running. populateEditorialContent is a separate public path: it takes an
 * XML string of releases and replaces the new-release table from it inside one transaction.
 */
package uk.co.braratra.android.library.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIHelper;
import uk.co.braratra.android.library.download.SDICoverHelper;
import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.eo.SDIEditorialRelease;
import uk.co.braratra.android.library.eo.SDINewRelease;
import uk.co.braratra.android.library.eo.SDIShopItem;
import uk.co.braratra.android.library.oauth.SDIXMLHelper;
import uk.co.braratra.android.library.shop.SDIShopHelper;

public class SDIEditorialContentUpdateService extends IntentService {

	/**
	 * Passed to the IntentService constructor, which uses it to name the worker thread.
	 */
	public static final String serviceName = "EditorialContentUpdateService";
	
    /**
     * Every started, completed and failed broadcast carries the feed key in the
     * "EXTRA_EDITORIAL_KEY" extra; only the failed one also carries EXTRA_ERROR_ID.
     */
    public static final String COMPLETED_FETCH_EDITORIAL_CONTENT = "uk.co.braratra.android.library.service.COMPLETED_FETCH_EDITORIAL_CONTENT";
    public static final String STARTED_FETCH_EDITORIAL_CONTENT = "uk.co.braratra.android.library.service.STARTED_FETCH_EDITORIAL_CONTENT";
    public static final String FAILED_FETCH_EDITORIAL_CONTENT = "uk.co.braratra.android.library.service.FAILED_FETCH_EDITORIAL_CONTENT";
    /**
     * Extra holding a non-zero string resource id that describes why a feed failed.
     */
    public static final String EXTRA_ERROR_ID = "EXTRA_ERROR_ID";
    
    /**
     * One lock shared by every instance, built on first use by getLock. Because it is reference
     * counted, each acquire needs its own release before the lock is let go.
     */
    private static PowerManager.WakeLock lockStatic = null;
    public static final String UPDATE_TYPE = "uk.co.braratra.android.library.service.UPDATE_TYPE";
    /**
     * The only UPDATE_TYPE value that doWakefulWork acts on; any other value, or none, does
     * nothing.
     */
    public static final String UPDATE_TYPE_EDITORIALCONTENT = "uk.co.braratra.android.library.service.UPDATE_TYPE_EDITORIALCONTENT";
    public static final String LOCK_NAME_STATIC = "uk.co.braratra.android.library.service.SDIEditorialContentUpdateService";
    
    /**
     * Set by updateEditorialContent as each feed starts, and cleared in startUpdating's finally
     * block and in onDestroy. It belongs to the instance, not the class.
     */
    private AtomicBoolean active = new AtomicBoolean(false);
    /**
     * Handed to every client that binds, so that in-process callers can reach this instance.
     */
    private final Binder binder = new LocalBinder();	
    
    private SDIDbHelper mDbHelper;
    private SharedPreferences mSettings;
    
    public SDIEditorialContentUpdateService() {
        super(serviceName);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	// If a caller already took the lock through acquireStaticLock, no second count is added
    	// here, so the release below drops the caller's count. With a prior acquire the count goes
    	// 1 to 0; without one it goes 0, 1, 0. The context only matters on the first getLock call,
    	// because the lock is cached after that.
    	if (!getLock(this.getApplicationContext()).isHeld()) {
    		getLock(getApplication()).acquire();
    	}
    	// Runs synchronously on the IntentService worker thread, so intents are handled one at a
    	// time.
    	doWakefulWork(intent);
    	if (getLock(this.getApplicationContext()).isHeld()) {
    		getLock(this.getApplicationContext()).release();
    	}
    }
    
    protected void doWakefulWork(Intent intent) {
    	// A null intent, a missing extra or any other update type leaves the service idle for that
    	// intent.
    	if ((intent != null) && (intent.getStringExtra(UPDATE_TYPE) != null) && intent.getStringExtra(UPDATE_TYPE).equals(UPDATE_TYPE_EDITORIALCONTENT)) {
    		startUpdating();
    	}
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return binder;
    }

    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// Drops one count if the lock is still held when the service is torn down.
    	if (getLock(this.getApplicationContext()).isHeld()) {
			getLock(this.getApplicationContext()).release();
		}
    	// Clears the flag set by updateEditorialContent; startUpdating also resets it once the
    	// five feeds have run.
    	active.set(false);
    }

    /**
     * Lets a bound client poll for progress; it is true only while a feed is being processed.
     */
    public boolean isUpdating() { 
    	return active.get(); 
    }
    
    /**
     * The five feeds run in a fixed order. A failure in one is only broadcast and does not stop
     * the next. A runtime exception that escapes a feed skips the rest, while the finally block
     * still clears the flag.
     */
    public void startUpdating() {
    	if (!isUpdating()) {
        	mDbHelper = SDIApplication.getApplication().getDbHelper();
        	try {
    		updateEditorialContent("featured_albums", this.getApplicationContext(), mDbHelper);
    		updateEditorialContent("new_releases", this.getApplicationContext(), mDbHelper);
    		updateEditorialContent("promo_selection", this.getApplicationContext(), mDbHelper);
    		updateEditorialContent("preorders", this.getApplicationContext(), mDbHelper);
    		updateEditorialContent("staff_recommendations", this.getApplicationContext(), mDbHelper);    		
        	} finally {
        		active.set(false);
        	}
    	}
    }

	/**
	 * errorResId stays 0 on success; any other value is a string resource id sent with the failed
	 * broadcast.
	 */
	public void updateEditorialContent(String editorialKey, Context context, SDIDbHelper db) {
		int errorResId = 0;
		if (mSettings == null) {
			mSettings = ((SDIApplication) getApplication()).getPrivateSharedPreferences();
    	}
    	// The display density defaults to 160 when it has not been stored. It only decides,
    	// further down, whether image URLs are switched to the larger size.
    	int displayDensity = mSettings.getInt("DISPLAY_DENSITY", 160);
		// The flag is set before the started broadcast, so a receiver that checks isUpdating at
		// that moment sees true.
		this.active.set(true);
		Intent si = new Intent(SDIEditorialContentUpdateService.STARTED_FETCH_EDITORIAL_CONTENT);
		si.putExtra("EXTRA_EDITORIAL_KEY", editorialKey);
		sendBroadcast(si);
		try {
			String url = SDIShopHelper.getEditorialURLForKey(editorialKey, context);
			HttpParams httpParams = new BasicHttpParams();
			// Both the connect and read timeouts are 30 seconds. An expired read surfaces as a
			// SocketTimeoutException, which is reported as a connectivity error.
			HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
			HttpConnectionParams.setSoTimeout(httpParams, 30000);
			HttpClient httpClient = new DefaultHttpClient(httpParams);
			HttpGet getMethod = new HttpGet(url);
			// Asks for a compressed body. The stream is only unwrapped when the response really
			// declares gzip in Content-Encoding.
			getMethod.setHeader("Accept-Encoding","gzip");
			getMethod.setHeader("User-Agent", SDIHelper.getUserAgentString(context));
			HttpResponse response = httpClient.execute(getMethod);
			InputStream instream = response.getEntity().getContent();
			Header contentEncoding = response.getFirstHeader("Content-Encoding");
			if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
				instream = new GZIPInputStream(instream);
			}
			// The body is read in full before the status is checked, so error bodies are consumed
			// as well.
			String xmlResponse = SDIHelper.covertInputStreamToString(instream);
			// Integer division maps any 2xx code to 2. For example, 200/100 is 2 and gets parsed,
			// while 304/100 is 3 and 404/100 is 4, both reported as failures.
			if (response.getStatusLine().getStatusCode() / 100 != 2) {
				errorResId = R.string.connectivity_lost_try_again;
			} else {
				errorResId = populateEditorialReleases(xmlResponse, displayDensity, db, editorialKey);
			}
} catch (SocketTimeoutException e) { errorResId = R.string.connectivity_lost_try_again; e.printStackTrace();
		} catch (UnsupportedEncodingException e) { e.printStackTrace();
		} catch (ClientProtocolException e) { e.printStackTrace();
		} catch (IOException e) { errorResId = R.string.connectivity_lost_try_again; e.printStackTrace(); }
		// Only timeouts and other IO errors set an id in the catches above. The encoding and
		// protocol catches leave it at zero, which takes the completed branch.
		if (errorResId != 0) {
			Intent i = new Intent(SDIEditorialContentUpdateService.FAILED_FETCH_EDITORIAL_CONTENT);
			i.putExtra("EXTRA_EDITORIAL_KEY", editorialKey);
			i.putExtra(SDIEditorialContentUpdateService.EXTRA_ERROR_ID, errorResId);
			sendBroadcast(i);
		} else {
			// A single timestamp is shared by all five feeds, so it holds the time of the most
			// recent feed that succeeded.
			SharedPreferences.Editor e = getSharedPreferences(SDIHelper.getApplicationPreferencesString(this), Context.MODE_PRIVATE).edit();
			e.putLong("CACHE_EDITORIAL_CONTENT_DATE", System.currentTimeMillis());
			e.commit();
			Intent i = new Intent(SDIEditorialContentUpdateService.COMPLETED_FETCH_EDITORIAL_CONTENT);
			i.putExtra("EXTRA_EDITORIAL_KEY", editorialKey);
			sendBroadcast(i);
		}
	}

	/**
	 * Returns 0 on success or a string resource id; the caller uses this to choose between the
	 * failed and completed broadcasts.
	 */
	private int populateEditorialReleases(String xmlResponse, int displayDensity, SDIDbHelper db, String editorialKey) {
		int errorResId = 0;
		// Anything before the first "<?xml" is dropped before parsing; a response with no
		// declaration at all is reported as a connectivity error.
		if (-1 == xmlResponse.indexOf("<?xml")) {
			errorResId = R.string.connectivity_lost_try_again;
		}
		if (-1 != xmlResponse.indexOf("<?xml")) {
			// Parsing starts at the first "<?xml". For example, "\n\n<?xml ..." is cut from index
			// 2.
			String s = xmlResponse.substring(xmlResponse.indexOf("<?xml"));
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// refuse DOCTYPE declarations where the parser supports it
				try { factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); } catch (ParserConfigurationException ignored) { }
				DocumentBuilder builder = factory.newDocumentBuilder();
				// getBytes uses the platform default charset to turn the text back into bytes for
				// the parser.
				Document doc = builder.parse(new ByteArrayInputStream(s.getBytes()));
				Node response = doc.getDocumentElement();
				// The root element must carry status="ok". If the attribute is missing,
				// getNamedItem returns null, and the resulting NullPointerException lands in the
				// generic catch as a connectivity error.
				if (!response.getAttributes().getNamedItem("status").getNodeValue().equals("ok")) {
					errorResId = R.string.connectivity_lost_try_again;    		
				}
				if (errorResId == 0) {
					// getElementsByTagName searches every descendant in document order, so
					// listItems elements at any depth are processed.
					NodeList nl = doc.getDocumentElement().getElementsByTagName("listItems");
					if ((nl != null) && (nl.getLength() > 0)) {		
						for (int i = 0; i < nl.getLength(); i ++) {
							Node n = nl.item(i);
							if ((n.getNodeType() == Node.ELEMENT_NODE) && (n.getNodeName().equals("listItems"))) {
								unmarshallListItems(n, displayDensity, db, editorialKey);
							}
						}
					}
				}
			} catch (SAXException e) { errorResId = R.string.connectivity_lost_try_again; e.printStackTrace();
			} catch (IOException e) { errorResId = R.string.connectivity_lost_try_again; e.printStackTrace();
			} catch (ParserConfigurationException e) { e.printStackTrace();
			} catch (FactoryConfigurationError e) { e.printStackTrace();
			} catch (Exception e) { errorResId = R.string.connectivity_lost_try_again; e.printStackTrace();
			}
		}
		return errorResId;
	}
	
	/**
	 * Each item is saved on its own as it is parsed, with no enclosing transaction, so items saved
	 * before a later parse exception stay in the database.
	 */
	private void unmarshallListItems(Node result, int displayDensity, SDIDbHelper db, String editorialKey) {
		SDIEditorialRelease eli = null;
		NodeList nodes = result.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node n = nodes.item(i);
			if ((n.getNodeType() == Node.ELEMENT_NODE) && (n.getNodeName().equals("listItem"))) {
				eli = unmarshallListItem(n, displayDensity, editorialKey);
				// unmarshallListItem never returns null; items whose id came back as the "-1"
				// default are skipped.
				if ((eli != null) && (-1 != eli.getSdiId())) {
					eli.save(db.getWritableDatabase());
				}
			}
		}
	}
	
	private SDIEditorialRelease unmarshallListItem(Node result, int displayDensity, String editorialKey) {
		SDIEditorialRelease shopEditorialRelease = new SDIEditorialRelease();
		if (result.hasAttributes()) {
			// Long.valueOf throws on a non-numeric id. That exception stops the whole feed in
			// populateEditorialReleases and is reported as a connectivity error.
			shopEditorialRelease.setSdiId(Long.valueOf(SDIXMLHelper.unmarshallAttribute(result, "id", "-1")));
			// The type comes from the feed key and is only set when the element has attributes.
			shopEditorialRelease.setType(SDIShopItem.getShopItemTypeForEditorialKey(editorialKey));
		}
		NodeList nodes = result.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node n = nodes.item(i);
			// If there are several release children, each one writes into the same object, so
			// later values overwrite earlier ones.
			if ((n.getNodeType() == Node.ELEMENT_NODE) && (n.getNodeName().equals("release"))) {
				unmarshallRelease(n, shopEditorialRelease, displayDensity);
			}
		}
		return shopEditorialRelease;
	}
	
	private void unmarshallRelease(Node releaseNode, SDIEditorialRelease shopEditorialRelease, int displayDensity) {
		NodeList nodes = releaseNode.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node n = nodes.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				if (n.getNodeName().equals("title")) {
					shopEditorialRelease.setTitle(SDIXMLHelper.getTagValue((Element) n, "title"));
				} else if (n.getNodeName().equals("version")) {
					shopEditorialRelease.setVersion(SDIXMLHelper.getTagValue((Element) n, "version"));
				} else if (n.getNodeName().equals("image")) {
					String coverUrl = SDIXMLHelper.getTagValue((Element) n, "image");
					// larger covers suit this cover size
					if (SDICoverHelper.getCoverSize(displayDensity) == 240) {
						coverUrl = coverUrl.replace("_50.", "_100.");
					}
					shopEditorialRelease.setCoverUrl(coverUrl);
				} else if (n.getNodeName().equals("price")) {
					unmarshallPrice(n, shopEditorialRelease);
				} else if (n.getNodeName().equals("artist")) {
					unmarshallArtist(n, shopEditorialRelease, displayDensity);
				} else if (n.getNodeName().equals("releaseDate")) {
					shopEditorialRelease.setReleaseDate(SDIXMLHelper.getTagValue((Element) n, "releaseDate"));
				} else if (n.getNodeName().equals("url")) {
					// The release's url element is stored as the share URL.
					shopEditorialRelease.setShareUrl(SDIXMLHelper.getTagValue((Element) n, n.getNodeName()));
				}
			}
		}
	}
	
	/**
	 * A null release is tolerated: child elements are still walked, but nothing is set.
	 */
	public void unmarshallPrice(Node priceNode, SDIEditorialRelease r) {
		NodeList nodes = priceNode.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node n = nodes.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				if (n.getNodeName().equals("formattedPrice")) {
					if (r != null) {
						String price = SDIXMLHelper.getTagValue((Element) n, "formattedPrice");
						r.setFormattedPrice(price);
					}
				}
				else if (n.getNodeName().equals("value")) {
					if (r != null) {
						r.setPrice(SDIXMLHelper.getTagValue((Element) n, "value"));
					}
				}
			}
		}
	}    
	
	private void unmarshallArtist(Node artistNode,
			SDIEditorialRelease r, int displayDensity) {
		if (artistNode.hasAttributes()) {
			// Without an id attribute the artist id falls back to -1 via the "-1" default.
			r.setArtistSdiId(Long.valueOf(SDIXMLHelper.unmarshallAttribute(artistNode, "id", "-1")));
		}
		NodeList nodes = artistNode.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node n = nodes.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				if (n.getNodeName().equals("appearsAs")) {
					r.setArtistName(SDIXMLHelper.getTagValue((Element) n, "appearsAs"));
				} else if (n.getNodeName().equals("image")) {
					String artistImageUrl = SDIXMLHelper.getTagValue((Element) n, "image");
					// Uses the same cover-size rule as release covers, so artist images follow the
					// same density choice.
					if (SDICoverHelper.getCoverSize(displayDensity) == 240) {
						artistImageUrl = artistImageUrl.replace("_50.", "_100.");
					}
					r.setArtistImageUrl(artistImageUrl);
				}
			}
		}
	}
	
	/**
	 * Lets a caller hold the lock before starting the service, so the device stays awake until
	 * onHandleIntent runs. onHandleIntent then releases this count.
	 */
	public static void acquireStaticLock(Context context) {
    	getLock(context).acquire();
	}
	
	/**
	 * Synchronized so concurrent first callers still create only one lock. The context of the
	 * first caller is the one used to reach the power manager.
	 */
	private synchronized static PowerManager.WakeLock getLock(Context context) {
		if (lockStatic == null) {
			PowerManager mgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			lockStatic = mgr.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.PARTIAL_WAKE_LOCK, LOCK_NAME_STATIC);
			lockStatic.setReferenceCounted(true);
		}
		return lockStatic;
	}
	
	/**
	 * Returns the outer instance directly, so it only works for clients in the same process.
	 */
	public class LocalBinder extends Binder {
		public SDIEditorialContentUpdateService getService() {
			return SDIEditorialContentUpdateService.this;
		}
	}

	/**
	 * Unlike the feed path, an empty string is a connectivity error, while a missing declaration,
	 * a bad status or malformed XML report charts as unavailable. The string must not be null,
	 * because length() is called outside the try.
	 */
	public int populateEditorialContent(String xmlResponse, int displayDensity) {
		int errorResId = 0;
		if (xmlResponse.length() == 0) {
			errorResId = R.string.connectivity_lost_try_again;
		} else if (-1 == xmlResponse.indexOf("<?xml")) {
			errorResId = R.string.charts_unavailable_at_this_time;
		} else {
			String s = xmlResponse.substring(xmlResponse.indexOf("<?xml"));
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// refuse DOCTYPE declarations where the parser supports it
				try { factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); } catch (ParserConfigurationException ignored) { }
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document doc = builder.parse(new ByteArrayInputStream(s.getBytes()));
				Node response = doc.getDocumentElement();
				if (!response.getAttributes().getNamedItem("status").getNodeValue().equals("ok")) {
					errorResId = R.string.charts_unavailable_at_this_time;    		
				}
				if (errorResId == 0) {
					NodeList nl = doc.getDocumentElement().getElementsByTagName("releases");
					if ((nl != null) && (nl.getLength() > 0)) {		
						for (int i = 0; i < nl.getLength(); i ++) {
							Node n = nl.item(i);
							if ((n.getNodeType() == Node.ELEMENT_NODE) && (n.getNodeName().equals("releases"))) {
								// The table is cleared right before each releases element is
								// stored. If the response has two such elements, the rows from the
								// first are replaced by the second.
								SDINewRelease.deleteAll();
								unmarshallReleases(n, displayDensity);
							}
						}
					}
				}
			} catch (SAXException e) { errorResId = R.string.charts_unavailable_at_this_time; e.printStackTrace();
			} catch (IOException e) { errorResId = R.string.connectivity_lost_try_again; e.printStackTrace();
			} catch (ParserConfigurationException e) { e.printStackTrace();
			} catch (FactoryConfigurationError e) { e.printStackTrace();
			} catch (Exception e) { errorResId = R.string.connectivity_lost_try_again; e.printStackTrace();
			}
		}
		return errorResId;
	}
	
	private void unmarshallReleases(Node releasesNode, int displayDensity) {
		NodeList nodes = releasesNode.getChildNodes();
		// All releases of one element are inserted in a single transaction. An exception thrown
		// from the loop reaches endTransaction without setTransactionSuccessful, so those inserts
		// are rolled back.
		SQLiteDatabase db = ((SDIApplication)getApplication()).getDbHelper().getWritableDatabase();
	    db.beginTransaction();
	    try {	    	
			for (int i = 0; i < nodes.getLength(); i++) {
				Node n = nodes.item(i);
				if ((n.getNodeType() == Node.ELEMENT_NODE) && (n.getNodeName().equals("release"))) {
		    		unmarshallRelease(n, displayDensity, db);
				}
			}
			db.setTransactionSuccessful();
	    } finally { db.endTransaction(); }
	}
	
	private void unmarshallRelease(Node releaseNode, int displayDensity, SQLiteDatabase db) {
		SDINewRelease r = new SDINewRelease();
		if (releaseNode.hasAttributes()) {
			// Uses this class's own attribute reader, with the same "-1" fallback for a missing
			// id.
			r.setSdiId(Long.valueOf(unmarshallAttribute(releaseNode, "id", "-1")));
		}
		NodeList nodes = releaseNode.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node n = nodes.item(i);
			if ((n.getNodeType() == Node.ELEMENT_NODE) && (n.getNodeType() == Node.ELEMENT_NODE)) {
				if (n.getNodeName().equals("title")) {
					r.setTitle(SDIXMLHelper.getTagValue((Element) n, n.getNodeName()));
				} else if (n.getNodeName().equals("version")) {
					r.setVersion(SDIXMLHelper.getTagValue((Element) n, "version"));
				} else if (n.getNodeName().equals("image")) {
					String coverUrl = SDIXMLHelper.getTagValue((Element) n, n.getNodeName());
					if (SDICoverHelper.getCoverSize(displayDensity) == 240) {
						coverUrl = coverUrl.replace("_50.", "_100.");
					}
					r.setCoverUrl(coverUrl);
				} else if (n.getNodeName().equals("price")) {
					unmarshallPrice(n, r);
				} else if (n.getNodeName().equals("artist")) {
					unmarshallArtist(n, r, displayDensity);
				} else if (n.getNodeName().equals("releaseDate")) {
					r.setReleaseDate(SDIXMLHelper.getTagValue((Element) n, n.getNodeName()));
				}
			}
		}
		// A release is stored only if it has an id and a formatted price and is not already
		// present with that id and price. This also skips repeats within the same response.
		if ((r != null) && (r.getSdiId() != -1) && (r.getFormattedPrice() != null) && !SDINewRelease.isInDatabase(r.getSdiId(), r.getFormattedPrice())) {
			r.save(db);
		}
	}
	
	/**
	 * Same logic as the editorial-release version, applied to the new-release type.
	 */
	private void unmarshallArtist(Node artistNode,
			SDINewRelease r, int displayDensity) {
		if (artistNode.hasAttributes()) {
			r.setArtistSdiId(Long.valueOf(unmarshallAttribute(artistNode, "id", "-1")));
		}
		NodeList nodes = artistNode.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node n = nodes.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				if (n.getNodeName().equals("appearsAs")) {
					r.setArtistName(SDIXMLHelper.getTagValue((Element) n, n.getNodeName()));
				} else if (n.getNodeName().equals("image")) {
					String artistImageUrl = SDIXMLHelper.getTagValue((Element) n, "image");
					if (SDICoverHelper.getCoverSize(displayDensity) == 240) {
						artistImageUrl = artistImageUrl.replace("_50.", "_100.");
					}
					r.setArtistImageUrl(artistImageUrl);
				}
			}
		}
	}
	
	/**
	 * Mirrors the editorial-release price parser, including tolerating a null release.
	 */
	public void unmarshallPrice(Node priceNode, SDINewRelease r) {
		NodeList nodes = priceNode.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node n = nodes.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				if (n.getNodeName().equals("formattedPrice")) {
					if (r != null) {
						String price = SDIXMLHelper.getTagValue((Element) n, n.getNodeName());
						r.setFormattedPrice(price);
					}
				}
				else if (n.getNodeName().equals("value")) {
					if (r != null) {
						r.setPrice(SDIXMLHelper.getTagValue((Element) n, n.getNodeName()));
					}
				}
			}
		}
	}
	
 	/**
 	 * Returns the attribute's text, or defaultValue when the attribute is absent. For example, a
 	 * node without id gives "-1", which callers turn into the id -1.
 	 */
 	private static String unmarshallAttribute(Node node, String name, String defaultValue) {
  		Node n = node.getAttributes().getNamedItem(name);
  		return (n != null) ? n.getNodeValue() : (defaultValue);
  	}
	
}
