/*
 * Runs a background update that downloads the artist chart from a remote REST API and stores each
 * chart position in the local database. A start intent whose UPDATE_TYPE extra is
 * UPDATE_TYPE_CHARTARTISTS flows through onHandleIntent, doWakefulWork and startUpdating into
 * updateChartArtists. That method builds the request, reads the XML reply (unzipping it if needed)
 * and passes it to populateTopArtists, which walks chart, chartItem and artist elements and writes
 * rows in one transaction. A shared static partial wake lock is held around the work. Progress
 * goes out as started, completed or failed broadcasts, and success also stores a cache timestamp
 * in the app preferences.
 */
package uk.co.braratra.android.library.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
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
import uk.co.braratra.android.library.eo.SDIChartArtist;
import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.oauth.SDIOauthHelper;
import uk.co.braratra.android.library.oauth.SDIXMLHelper;

/**
 * As an IntentService, each start intent is handled in turn on a worker thread. Bound clients can
 * also call startUpdating directly through LocalBinder.
 */
public class SDIChartArtistsUpdateService extends IntentService {

    /**
     * Extra key read by doWakefulWork; only the value UPDATE_TYPE_CHARTARTISTS triggers an update,
     * and other values are ignored.
     */
    public static final String UPDATE_TYPE = "uk.co.braratra.android.library.service.UPDATE_TYPE";
    public static final String UPDATE_TYPE_CHARTARTISTS = "uk.co.braratra.android.library.service.UPDATE_TYPE_CHARTARTISTS";

    public static final String serviceName = "ChartArtistsUpdateService";
    public static final String LOCK_NAME_STATIC = "uk.co.braratra.android.library.service.SDIChartArtistsUpdateService";
    // wakelock for the static methods
    private static PowerManager.WakeLock lockStatic = null;
    /**
     * True from the start to the end of updateChartArtists, and cleared again in onDestroy;
     * startUpdating checks it so an update is not started while one is already in progress on this
     * instance.
     */
    private AtomicBoolean active = new AtomicBoolean(false);

    /**
     * Broadcast actions are matched as exact strings, so receivers must use these constants even
     * though their prefixes differ.
     */
    public static final String STARTED_FETCH_CHART_ARTISTS = "uk.co.braratra.android.library.shop.STARTED_FETCH_CHART_ARTISTS";
    public static final String COMPLETED_FETCH_CHART_ARTISTS = "uk.co.braratra.android.library.shop.COMPLETED_FETCH_CHART_ARTISTS";

    public static final String FAILED_FETCH_CHART_ARTISTS = "uk.co.braratra.android.library.service.FAILED_FETCH_CHART_ARTISTS";
    /**
     * Carries the int string-resource id of the error message in the failure broadcast.
     */
    public static final String EXTRA_ERROR_ID = "EXTRA_ERROR_ID";

    // Binder given to clients
    private final Binder binder = new LocalBinder();

    private SDIDbHelper mDbHelper;

    /**
     * Loaded lazily in updateChartArtists the first time it is needed.
     */
    private SharedPreferences mSettings;

    /** Constructor
     */
    public SDIChartArtistsUpdateService() {
        super(serviceName);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The lock is reference counted, so it is only acquired when not already held; if a caller
        // acquired it through acquireStaticLock before starting the service, the single release
        // below balances that caller's acquire instead.
        if (!getLock(this.getApplicationContext()).isHeld())
            getLock(getApplication()).acquire();

        // do the actual work while holding the wakelock
        doWakefulWork(intent);

        // If doWakefulWork throws, this release is skipped, and onDestroy then releases the lock.
        if (getLock(this.getApplicationContext()).isHeld())
            getLock(this.getApplicationContext()).release();
    }

    /**
     * A null intent, which a restarted service may receive, or a missing or different UPDATE_TYPE
     * extra, leaves this as a no-op.
     */
    protected void doWakefulWork(Intent intent) {
        if (null != intent) {
            if (null != intent.getStringExtra(UPDATE_TYPE)){
                if (intent.getStringExtra(UPDATE_TYPE).equals(UPDATE_TYPE_CHARTARTISTS)){
                    startUpdating();
                }
            }
        }
    }

    /**
     * Hands bound clients in the same process the service instance itself, so they can call
     * isUpdating and startUpdating.
     */
    public class LocalBinder extends Binder {
        public SDIChartArtistsUpdateService getService() {
            return SDIChartArtistsUpdateService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // make sure we release the wakelock if active
        if (getLock(this.getApplicationContext()).isHeld()) {
            getLock(this.getApplicationContext()).release();
        }
        active.set(false);
    }

    public boolean isUpdating(){
        return active.get();
    }

    /**
     * start updating the chartArtists from the server
     */
    public void startUpdating() {
        // Does nothing while an update is active, so repeated requests do not run overlapping
        // fetches.
        if (!isUpdating()){
            mDbHelper = SDIApplication.getApplication().getDbHelper();
            updateChartArtists(mDbHelper);
        }
    }

    /**
     * fetches the chartArtists from the server (REST)
     */
    public void updateChartArtists(SDIDbHelper db) {

        // Set before any work and cleared at the end of the method whatever the outcome; an
        // unchecked exception escaping here would leave it true until onDestroy.
        this.active.set(true);
        
        Intent startedIntent = new Intent(STARTED_FETCH_CHART_ARTISTS);
        sendBroadcast(startedIntent);

        if (mSettings == null)
            mSettings = this.getSharedPreferences(SDIHelper.getApplicationPreferencesString(this), MODE_PRIVATE);

        // Falls back to 160 when no density was stored; the value only decides which artist image
        // size is requested.
        int displayDensity = mSettings.getInt("DISPLAY_DENSITY", 160);

        // Zero means success; any other value is a string resource id and selects the failure
        // broadcast below.
        int errorResId = 0;
        String countryCode = SDIOauthHelper.getCountryCode(this);
        try {
            StringBuffer sb = new StringBuffer();
            // The resulting URL is like ...?oauth_consumer_key=KEY&country=GB&pageSize=20. The
            // country parameter is only added when a country code is available, and it is appended
            // without URL encoding.
            sb.append("http://api.7digital.com/1.2/artist/chart");
            sb.append("?");
            sb.append("oauth_consumer_key=");
            sb.append(URLEncoder.encode(getString(R.string.oauth_consumer_key), "UTF-8"));
            if (null != countryCode) {
                sb.append("&country=");
                sb.append(countryCode);
            }
            sb.append("&pageSize=");
            sb.append(URLEncoder.encode(String.valueOf(20), "UTF-8"));

            HttpParams my_httpParams = new BasicHttpParams();
            // Both connecting and waiting for data time out after 30 seconds; a read timeout
            // surfaces as SocketTimeoutException and maps to the connectivity error.
            HttpConnectionParams.setConnectionTimeout(my_httpParams, 30000);
            HttpConnectionParams.setSoTimeout(my_httpParams, 30000);

            HttpClient httpClient = new DefaultHttpClient(my_httpParams);
            HttpGet httpGet = new HttpGet(sb.toString());
            // Gzip is only requested; the stream is only wrapped for decompression when the
            // response's Content-Encoding header says gzip.
            httpGet.setHeader("Accept-Encoding", "gzip");
            httpGet.setHeader("User-Agent", SDIHelper.getUserAgentString(this));

            HttpResponse response = httpClient.execute(httpGet);
            InputStream in = response.getEntity().getContent();

            Header contentEncoding = response.getFirstHeader("Content-Encoding");
            if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                in = new GZIPInputStream(in);
            }
            String xmlResponse = SDIHelper.covertInputStreamToString(in);

            // The parser returns its own error id, which replaces the zero set above.
            errorResId = populateTopArtists(xmlResponse, displayDensity, db);
        } catch (SocketTimeoutException e) {
            errorResId = R.string.connectivity_lost_try_again;
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            errorResId = R.string.connectivity_lost_try_again;
            e.printStackTrace();
        }

        // On failure no timestamp is written, so the cached-chart date only moves forward after a
        // successful parse.
        if (errorResId != 0){
            Intent i = new Intent(FAILED_FETCH_CHART_ARTISTS);
            i.putExtra(EXTRA_ERROR_ID, errorResId);
            sendBroadcast(i);
        } else {
            SharedPreferences.Editor e = getSharedPreferences(SDIHelper.getApplicationPreferencesString(this), MODE_PRIVATE).edit();
            // Stored as milliseconds since the epoch, taken from the moment the update finished.
            e.putLong("CACHE_CHART_ARTISTS_DATE", System.currentTimeMillis());
            e.commit();
            Intent i = new Intent(COMPLETED_FETCH_CHART_ARTISTS);
            sendBroadcast(i);
        }
        this.active.set(false);
    }

    // static scope
    public static void acquireStaticLock(Context context) {
        getLock(context).acquire();
    }

    /**
     * Synchronized lazy creation of one process-wide lock from whichever context calls first.
     * Because it is reference counted, every acquire needs its own release before the lock is
     * dropped.
     */
    synchronized private static PowerManager.WakeLock getLock(Context context) {
        if (lockStatic == null) {
            PowerManager mgr = (PowerManager)
                    context.getSystemService(Context.POWER_SERVICE);

            lockStatic = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK
                    | PowerManager.ACQUIRE_CAUSES_WAKEUP, LOCK_NAME_STATIC);
            lockStatic.setReferenceCounted(true);
        }
        return (lockStatic);
    }

    /**
     * Scans through the charts in xmlResponse and adds/updates the corresponding chartArtists items in the database
     * @param xmlResponse the charts xml response
     * @param displayDensity constant setting for the density
     * @return error resource or 0
     */
    public int populateTopArtists(String xmlResponse, int displayDensity, SDIDbHelper db) {
        // Rejects input without an XML declaration, then parses from that point. The root
        // element's status attribute must be "ok"; if it is missing, the resulting
        // NullPointerException lands in the generic catch and also gives the connectivity error.
        // All chart elements are written in one transaction, so any exception during
        // unmarshalling, such as a non-numeric artist id, rolls back every row written in this
        // call.
        Node n;
        int errorResId = 0;

        if (-1 != xmlResponse.indexOf("<?xml")) {

            //strip any leading characters before the xml declaration
            String s = xmlResponse.substring(xmlResponse.indexOf("<?xml"));

            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // Entity references are not expanded, so entity references stay as separate nodes
                // in the parsed tree.
                factory.setExpandEntityReferences(false);
                DocumentBuilder builder;

                builder = factory.newDocumentBuilder();

                // The string is turned back into bytes with the platform default charset before
                // parsing.
                Document doc = builder.parse(new ByteArrayInputStream(s.getBytes()));
                Node response = doc.getDocumentElement();
                String responseStatus = response.getAttributes().getNamedItem("status").getNodeValue();

                if (!responseStatus.equals("ok")){
                    errorResId = R.string.connectivity_lost_try_again;
                }

                if (0 == errorResId){

                    // Collects every chart element at any depth under the root, not only direct
                    // children.
                    NodeList nl = doc.getDocumentElement().getElementsByTagName("chart");

                    if (nl != null && nl.getLength() > 0) {
                        db.getWritableDatabase().beginTransaction();
                        try {
                            for (int i = 0 ; i < nl.getLength(); i++) {
                                n = nl.item(i);
                                if (n.getNodeType() == Element.ELEMENT_NODE) {
                                    if (n.getNodeName().equals("chart")) {
                                        unmarshallChart(n, displayDensity, db);
                                    }
                                }
                            }
                            // Only reached when every chart was processed without throwing;
                            // without it endTransaction discards the writes.
                            db.getWritableDatabase().setTransactionSuccessful();
                        } finally {
                            db.getWritableDatabase().endTransaction();
                        }
                    }
                }

            } catch (SAXException e) {
                errorResId = R.string.connectivity_lost_try_again;
                e.printStackTrace();
            } catch (IOException e) {
                errorResId = R.string.connectivity_lost_try_again;
                e.printStackTrace();
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            } catch (FactoryConfigurationError e) {
                e.printStackTrace();
            } catch (Exception e){
                errorResId = R.string.connectivity_lost_try_again;
                e.printStackTrace();
            }

        } else {
            errorResId = R.string.connectivity_lost_try_again;
        }
        return errorResId;
    }

    /**
     * parses a given 'chart' node into chartArtist objects and stores them
     */
    private void unmarshallChart(Node result, int displayDensity, SDIDbHelper db) {
        Node n;
        NodeList nodes = result.getChildNodes();
        for (int i = 0, len = nodes.getLength(); i < len; i++) {
            n = nodes.item(i);
            if (n.getNodeType() == Element.ELEMENT_NODE) {
                if (n.getNodeName().equals("chartItem")) {
                    SDIChartArtist chartArtist = unmarshallArtistChartItem(n, displayDensity);
                    if (chartArtist != null && -1 != chartArtist.getArtistSdiId()){
                        // check to see if this chart position exists already
                        SDIChartArtist duplicate = SDIChartArtist.getByChartNumber(chartArtist.getChartNumber(), db.getReadableDatabase());
                        if (null != duplicate){
                            chartArtist.update(db.getWritableDatabase());
                        } else {
                            // remove any other artists in this spot
                            if (null != chartArtist.getChartNumber()){
                                SDIChartArtist.deleteByChartNumber(chartArtist.getChartNumber(), db.getReadableDatabase());
                            }
                            chartArtist.save(db.getWritableDatabase());
                        }
                    }
                }
            }
        }
    }
    /**
     * parses a given chartItem tag returning a SDIChartArtist object
     * @return a parsed SDIChartArtist object
     */
    private SDIChartArtist unmarshallArtistChartItem(Node chartItemNode, int displayDensity) {
        SDIChartArtist chartArtist = new SDIChartArtist();
        Node n;
        NodeList nodes = chartItemNode.getChildNodes();
        for (int i = 0, len = nodes.getLength(); i < len; i++) {
            n = nodes.item(i);
            if (n.getNodeType() == Element.ELEMENT_NODE) {
                if (n.getNodeName().equals("position")) {
                    chartArtist.setChartNumber(SDIXMLHelper.getTagValue((Element) n, "position"));
                } else if (n.getNodeName().equals("artist")) {
                    unmarshallArtist(n, chartArtist, displayDensity);
                }
            }
        }
        return  chartArtist;
    }

    /**
     * parses a given price tag adding the price to the given chartArtist object; the formatted price is read but not kept (the current items format it from value and currency)
     */
    public void unmarshallPrice(Node priceNode, SDIChartArtist chartArtist) {
        String price;
        Node n;
        NodeList nodes = priceNode.getChildNodes();
        for (int i = 0, len = nodes.getLength(); i < len; i++) {
            n = nodes.item(i);
            if (n.getNodeType() == Element.ELEMENT_NODE) {
                if (n.getNodeName().equals("formattedPrice")) {
                    if (null != chartArtist){
                        price = SDIXMLHelper.getTagValue((Element) n, "formattedPrice");
                    }
                } else if (n.getNodeName().equals("value")) {
                    if (null != chartArtist){
                        chartArtist.setPrice(Float.valueOf(SDIXMLHelper.getTagValue((Element) n, "value")));
                    }
                }
            }
        }
    }

    /**
     * parses a given 'artist' tag populating the given artist object
     */
    private void unmarshallArtist(Node artistNode, SDIChartArtist chartArtist, int displayDensity) {
        Node n;
        if (artistNode.hasAttributes()) {
            // A missing id attribute becomes -1, which makes unmarshallChart skip the item; a
            // non-numeric id throws NumberFormatException out to populateTopArtists.
            chartArtist.setArtistSdiId(Long.valueOf(SDIXMLHelper.unmarshallAttribute(artistNode, "id", "-1")).longValue());
        }
        NodeList nodes = artistNode.getChildNodes();
        for (int i = 0, len = nodes.getLength(); i < len; i++) {
            n = nodes.item(i);
            if (n.getNodeType() == Element.ELEMENT_NODE) {
                if (n.getNodeName().equals("appearsAs")) {
                    chartArtist.setArtistName(SDIXMLHelper.getTagValue((Element) n, "appearsAs"));
                } else if (n.getNodeName().equals("image")) {
                    String artistImageUrl = SDIXMLHelper.getTagValue((Element) n, "image");
                    // When the density maps to a cover size of 240, the larger image is requested
                    // by renaming the size token, e.g. artist_50.jpg becomes artist_100.jpg;
                    // otherwise the URL is kept as given.
                    if (SDICoverHelper.getCoverSize(displayDensity) == 240){
                        artistImageUrl = artistImageUrl.replace("_50.", "_100.");
                    }
                    chartArtist.setArtistImageUrl(artistImageUrl);
                }
            }
        }
    }
}
