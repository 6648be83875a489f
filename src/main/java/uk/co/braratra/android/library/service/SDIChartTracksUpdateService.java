/*
 * Fetches a chart of tracks from a web API in the background, parses the XML reply and writes each
 * chart entry into the local SQLite database, broadcasting when a fetch starts, fails or
 * completes. onHandleIntent holds a shared static partial wake lock around doWakefulWork, which
 * starts an update only for intents carrying UPDATE_TYPE_CHARTTRACKS. updateChartTracks builds the
 * request, reads the body (gunzipping it when the response says so) and hands it to
 * populateTopTracks. populateTopTracks walks chart, chartItem, track, release and artist nodes to
 * fill SDIChartTrack objects. The active flag marks a running fetch for startUpdating and for
 * clients bound through LocalBinder.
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
import java.net.URLEncoder;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIHelper;
import uk.co.braratra.android.library.download.SDICoverHelper;
import uk.co.braratra.android.library.eo.SDIChartTrack;
import uk.co.braratra.android.library.oauth.SDIOauthHelper;
import uk.co.braratra.android.library.oauth.SDIXMLHelper;
import uk.co.braratra.android.library.player.SDIPlayerHelper;

public class SDIChartTracksUpdateService extends IntentService {

    /**
     * Passed to the IntentService constructor, which uses it to name the worker thread.
     */
    public final static String serviceName = "ChartTracksUpdateService";
    public static final String LOCK_NAME_STATIC = "uk.co.braratra.android.library.service.SDIChartTracksUpdateService";
    /**
     * One wake lock shared by every instance and by static callers, created lazily in getLock; it
     * is reference counted, so each acquire needs a matching release before the device may sleep.
     */
    private static PowerManager.WakeLock lockStatic = null;

    // broadcast intent actions and extras
    public static final String COMPLETED_FETCH_CHART_TRACKS = "uk.co.braratra.android.library.shop.COMPLETED_FETCH_CHART_TRACKS";
    public static final String STARTED_FETCH_CHART_TRACKS = "uk.co.braratra.android.library.shop.STARTED_FETCH_CHART_TRACKS";
    public static final String FAILED_FETCH_CHART_TRACKS = "uk.co.braratra.android.library.service.FAILED_FETCH_CHART_TRACKS";
    /**
     * Carries a string resource id for the failure; it is sent only when that id is nonzero.
     */
    public static final String EXTRA_ERROR_ID = "EXTRA_ERROR_ID";

    // intent extras
    public static final String UPDATE_TYPE = "uk.co.braratra.android.library.service.UPDATE_TYPE";
    /**
     * The only UPDATE_TYPE value that doWakefulWork acts on; any other value is ignored.
     */
    public static final String UPDATE_TYPE_CHARTTRACKS = "uk.co.braratra.android.library.service.UPDATE_TYPE_CHARTTRACKS";


    /**
     * Loaded lazily in updateChartTracks from the application's private preferences and read only
     * for the display density.
     */
    private SharedPreferences mSettings;
    /**
     * True only between the start broadcast in updateChartTracks and its finally block.
     */
    private AtomicBoolean active = new AtomicBoolean(false); // provide thread safe updating

    private final Binder binder = new LocalBinder();

    /**
     * Lets in-process clients that bind through onBind reach this instance and call isUpdating or
     * startUpdating directly.
     */
    public class LocalBinder extends Binder {
        public SDIChartTracksUpdateService getService() {
            return SDIChartTracksUpdateService.this;
        }
    }

    public SDIChartTracksUpdateService() {
        super(serviceName);
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time. It adds a count to the lock
     * only when the lock is not already held, and afterwards releases one count if any is still
     * held.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (!getLock(getApplicationContext()).isHeld()) {
            getLock(getApplication()).acquire();
        }
        doWakefulWork(intent);
        if (getLock(getApplicationContext()).isHeld()) {
            getLock(getApplicationContext()).release();
        }
    }

    protected void doWakefulWork(Intent intent) {
        // A null intent, or a missing or different UPDATE_TYPE extra, does nothing.
        if (intent != null && intent.getStringExtra(UPDATE_TYPE) != null && intent.getStringExtra(UPDATE_TYPE).equals(UPDATE_TYPE_CHARTTRACKS)) {
            startUpdating();
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return binder;
    }

    /**
     * Releases one outstanding lock count, if any, and clears the active flag so a stopped service
     * never reports an update in progress.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getLock(getApplicationContext()).isHeld()) {
            getLock(getApplicationContext()).release();
        }
        active.set(false);
    }

    public boolean isUpdating() {
        return active.get();
    }

    /**
     * Returns without fetching when a fetch is already marked active.
     */
    public void startUpdating() {
        if (!isUpdating()) {
            updateChartTracks();
        }
    }

    /**
     * Runs synchronously on the calling thread. Throughout, an errorResourceId of 0 means success
     * and any other value is the string resource reported in the failure broadcast.
     */
    public void updateChartTracks() {

        int errorResourceId = SDIHelper.errorIfNetworkUnvailable(this.getApplicationContext());
        // A nonzero id here means no network, so the fetch is skipped and the failure broadcast
        // below is sent straight away.
        if (errorResourceId == 0) {

            active.set(true);
            Intent startedGetJukeboxTracksIntent = new Intent(STARTED_FETCH_CHART_TRACKS);
            sendBroadcast(startedGetJukeboxTracksIntent);

            if (mSettings == null) {
                mSettings = ((SDIApplication) getApplication()).getPrivateSharedPreferences();
            }
            // Falls back to 160 when no density was stored; the value later picks the cover image
            // URL size.
            int displayDensity = mSettings.getInt("DISPLAY_DENSITY", 160);
            String countryCode = SDIOauthHelper.getCountryCode(this);

            try {
                StringBuffer url = new StringBuffer();
                url.append("http://api.7digital.com/1.2");
                url.append("/track/chart");
                url.append("?");
                url.append("oauth_consumer_key=").append(URLEncoder.encode(getString(R.string.oauth_consumer_key), "UTF-8"));
                // The country parameter is left out entirely when no country code is known.
                if (countryCode != null) {
                    url.append("&country=").append(countryCode);
                }
                // Each request asks for a fixed page of 20 chart entries.
                url.append("&pageSize=").append(URLEncoder.encode(String.valueOf(20), "UTF-8"));

                org.apache.http.params.HttpParams httpParameters = new org.apache.http.params.BasicHttpParams();
                // Both the connect and read timeouts are 30 seconds; expiry throws
                // SocketTimeoutException, which is mapped to the connectivity error below.
                HttpConnectionParams.setConnectionTimeout(httpParameters, 30000 /*timeoutConnection*/);
                HttpConnectionParams.setSoTimeout(httpParameters, 30000 /*timeoutSocket*/);
                HttpClient client = new DefaultHttpClient(httpParameters);

                HttpGet getMethod = new HttpGet(url.toString());
                // Gzip is only requested; the body is wrapped in GZIPInputStream only when the
                // response's Content-Encoding is gzip (any case), otherwise it is read as sent.
                getMethod.setHeader("Accept-Encoding", "gzip");
                getMethod.setHeader("User-Agent", SDIHelper.getUserAgentString(this));

                HttpResponse response = client.execute(getMethod);
                InputStream inputStream = response.getEntity().getContent();

                Header contentEncoding = response.getFirstHeader("Content-Encoding");
                if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                    inputStream = new GZIPInputStream(inputStream);
                }

                String data = SDIHelper.covertInputStreamToString(inputStream);
                // populateTopTracks returns 0 or an error resource id, and that value decides
                // which broadcast is sent below.
                errorResourceId = populateTopTracks(data, displayDensity);
            } catch (SocketTimeoutException e) {
                errorResourceId = R.string.connectivity_lost_try_again;
                e.printStackTrace();
            }  catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                errorResourceId = R.string.connectivity_lost_try_again;
                e.printStackTrace();
            } finally {
                // Clears the flag on every path out of the try, including exceptions not caught
                // here.
                active.set(false);
            }
        }

        // On success, the fetch time is committed synchronously to the preferences file named by
        // SDIHelper before the completion broadcast, so receivers see the new timestamp.
        if (errorResourceId != 0) {
            Intent i = new Intent(FAILED_FETCH_CHART_TRACKS);
            i.putExtra(EXTRA_ERROR_ID, errorResourceId);
            sendBroadcast(i);
        } else {
            final SharedPreferences preferences = this.getSharedPreferences(SDIHelper.getApplicationPreferencesString(this), Context.MODE_PRIVATE);
            final SharedPreferences.Editor prefEditor = preferences.edit();
            prefEditor.putLong("CACHE_CHART_TRACKS_DATE", System.currentTimeMillis());
            prefEditor.commit();

            Intent i = new Intent(COMPLETED_FETCH_CHART_TRACKS);
            sendBroadcast(i);
        }
    }

    /**
     * Lets code outside the service take a count on the shared lock before the service runs; a
     * later release in onHandleIntent or onDestroy drops that count.
     */
    public static void acquireStaticLock(Context context) {
        getLock(context).acquire();
    }

    /**
     * Synchronized on the class so concurrent first calls create only one lock. PARTIAL_WAKE_LOCK
     * keeps the CPU running while the screen may stay off.
     */
    synchronized private static PowerManager.WakeLock getLock(Context context) {
        if (lockStatic == null) {
            PowerManager mgr = (PowerManager) context.getSystemService(POWER_SERVICE);
            lockStatic = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, LOCK_NAME_STATIC);
            lockStatic.setReferenceCounted(true);
        }

        return (lockStatic);
    }

    /**
     * Drops any characters before the first XML declaration; a body with no declaration is
     * reported as a connectivity error. The root element must carry status="ok". A missing status
     * attribute throws, and the generic catch turns that into the same error. Parse and I/O
     * failures also map to that error, while parser configuration errors are only logged and
     * return 0.
     */
    public int populateTopTracks(String xml, int displayDensity) {

        int result = 0;

        int firstXMLIndex = xml.indexOf("<?xml");
        if (-1 != firstXMLIndex) {
            xml = xml.substring(firstXMLIndex);
            javax.xml.parsers.DocumentBuilder builder;
            try {
                builder = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder();
                org.w3c.dom.Document doc = builder.parse(new ByteArrayInputStream(xml.getBytes()));

                org.w3c.dom.Node firstNode = doc.getDocumentElement();
                org.w3c.dom.NamedNodeMap attributes = firstNode.getAttributes();
                org.w3c.dom.Node statusAttribute = attributes.getNamedItem("status");

                if (!statusAttribute.getNodeValue().equals("ok")) {
                    result = R.string.connectivity_lost_try_again;
                }

                if (result == 0) {

                    // getElementsByTagName matches chart elements at any depth, not only direct
                    // children of the root.
                    org.w3c.dom.NodeList result_list = doc.getDocumentElement().getElementsByTagName("chart");
                    if (result_list != null && result_list.getLength() > 0) {

                        SDIApplication application = (SDIApplication) getApplication();
                        SQLiteDatabase db = application.getDbHelper().getWritableDatabase();

                        // write all chart rows in a single transaction
                        db.beginTransaction();
                        // setTransactionSuccessful is reached only when every chart was written
                        // without throwing; otherwise endTransaction rolls back every row written
                        // so far, and the exception reaches the catches below.
                        try {
                            for (int i = 0; i < result_list.getLength(); i++) {
                                org.w3c.dom.Node n = result_list.item(i);
                                if (n.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE && n.getNodeName().equals("chart")) {
                                    unmarshallChart(n, displayDensity, db);
                                }
                            }
                            db.setTransactionSuccessful();
                        } finally {
                            db.endTransaction();
                        }
                    }
                }
            } catch (org.xml.sax.SAXException sax) {
                result = R.string.connectivity_lost_try_again;
                sax.printStackTrace();
            } catch (IOException e) {
                result = R.string.connectivity_lost_try_again;
                e.printStackTrace();
            } catch (javax.xml.parsers.ParserConfigurationException e) {
                e.printStackTrace();
            } catch (javax.xml.parsers.FactoryConfigurationError e) {
                e.printStackTrace();
            } catch (Exception e) {
                result = R.string.connectivity_lost_try_again;
                e.printStackTrace();
            }
        } else {
            result = R.string.connectivity_lost_try_again;
        }

        return result;
    }

    /**
     * For each chartItem child it builds a track and skips it when the id is -1, which means the
     * track id attribute was absent. It then upserts by chart number: it updates when a row
     * already exists for that position and inserts otherwise, so each position keeps a single row.
     */
    private void unmarshallChart(org.w3c.dom.Node result, int displayDensity, SQLiteDatabase db) {
        // loop over all of the chart items
        org.w3c.dom.NodeList nodes = result.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            org.w3c.dom.Node n = nodes.item(i);
            if (n.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
                if (n.getNodeName().equals("chartItem")) {
                    SDIChartTrack chartTrack = unmarshallTrackChartItem(n, displayDensity);
                    if (chartTrack != null && -1 != chartTrack.getSdiId()) {
                        if (SDIChartTrack.getByChartNumber(chartTrack.getChartNumber()) != null) {
                            chartTrack.update(db);
                        } else {
                            chartTrack.insert(db);
                        }
                    }
                }
            }
        }
    }

    /**
     * Never returns null; the position text becomes the chart number, and any field absent from
     * the XML keeps the SDIChartTrack default.
     */
    private SDIChartTrack unmarshallTrackChartItem(org.w3c.dom.Node chartItemNode, int displayDensity){
        SDIChartTrack chartTrack = new SDIChartTrack();

        org.w3c.dom.NodeList nodes = chartItemNode.getChildNodes();

        for (int i = 0; i < nodes.getLength(); i++) {
            org.w3c.dom.Node n = nodes.item(i);

            if (n.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
                if (n.getNodeName().equals("position")) {
                    org.w3c.dom.Element e = (org.w3c.dom.Element) n;
                    chartTrack.setChartNumber(SDIXMLHelper.getTagValue(e, n.getNodeName()));
                } else if (n.getNodeName().equals("track")) {
                    unmarshallTrack(n, chartTrack, displayDensity);
                }
            }
        }

        return chartTrack;
    }

    private void unmarshallTrack(org.w3c.dom.Node trackNode, SDIChartTrack chartTrack, int displayDensity){

        if (trackNode.hasAttributes()) {
            // Defaults to "-1" when the id attribute is missing, so unmarshallChart skips that
            // track. A non-numeric id makes Long.valueOf throw, which fails the whole fetch and
            // rolls back the transaction.
            chartTrack.setSdiId(Long.valueOf(unmarshallAttribute(trackNode,"id","-1")));
        }

        org.w3c.dom.NodeList nodes = trackNode.getChildNodes();

        for (int i = 0; i < nodes.getLength(); i++) {
            org.w3c.dom.Node n = nodes.item(i);
            if (n.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
                if (n.getNodeName().equals("title")) {
                    org.w3c.dom.Element e = (org.w3c.dom.Element) n;
                    chartTrack.setTitle(SDIXMLHelper.getTagValue(e, n.getNodeName()));
                } else if (n.getNodeName().equals("version")) {
                    org.w3c.dom.Element e = (org.w3c.dom.Element) n;
                    chartTrack.setTrackVersion(SDIXMLHelper.getTagValue(e, n.getNodeName()));
                } else if (n.getNodeName().equals("duration")) {
                    org.w3c.dom.Element e = (org.w3c.dom.Element) n;
                    // The duration text must be an integer, or Integer.valueOf throws and the
                    // whole fetch fails. If the formatter returns 3:25, the stored duration is
                    // "(3:25)".
                    String durationString = SDIPlayerHelper.formatDurationToHoursMinutesSeconds(Integer.valueOf(SDIXMLHelper.getTagValue(e, n.getNodeName())));
                    final StringBuffer result = new StringBuffer();
                    result.append("(");
                    result.append(durationString);
                    result.append(")");
                    chartTrack.setDuration(result.toString());
                } else if (n.getNodeName().equals("release")) {
                    unmarshallRelease(n,chartTrack,displayDensity);
                } else if (n.getNodeName().equals("artist")) {
                    unmarshallArtist(n,chartTrack);
                }
            }
        }
    }

    private void unmarshallRelease(org.w3c.dom.Node releaseNode, SDIChartTrack chartTrack, int displayDensity){

        if (releaseNode.hasAttributes()) {
            // Same "-1" default as the track id. The release id is stored as given and does not
            // decide whether the row is written.
            chartTrack.setReleaseSdiId(Long.valueOf(unmarshallAttribute(releaseNode,"id","-1")));
        }

        org.w3c.dom.NodeList nodes = releaseNode.getChildNodes();

        for (int i = 0; i < nodes.getLength(); i++) {
            org.w3c.dom.Node n = nodes.item(i);
            if (n.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
                if (n.getNodeName().equals("title")) {
                    org.w3c.dom.Element e = (org.w3c.dom.Element) n;
                    chartTrack.setReleaseTitle(SDIXMLHelper.getTagValue(e, n.getNodeName()));
                } else if (n.getNodeName().equals("image")) {
                    org.w3c.dom.Element e = (org.w3c.dom.Element) n;
                    String coverUrl = SDIXMLHelper.getTagValue(e, n.getNodeName());
                    // use the larger cover image when the cover size is 240
                    if (SDICoverHelper.getCoverSize(displayDensity) == 240) {
                        coverUrl = coverUrl.replace("_50.", "_100.");
                    }
                    chartTrack.setCoverUrl(coverUrl);
                } else if (n.getNodeName().equals("url")) {
                    org.w3c.dom.Element e = (org.w3c.dom.Element) n;
                    chartTrack.setRawShareUrl(SDIXMLHelper.getTagValue(e, n.getNodeName()));
                }
            }
        }

    }

    /**
     * Takes the artist id from the id attribute (default -1) and the artist name from the
     * appearsAs child; other children are ignored.
     */
    private void unmarshallArtist(org.w3c.dom.Node artistNode, SDIChartTrack chartTrack){
        if (artistNode.hasAttributes()) {
            chartTrack.setArtistSdiId(Long.valueOf(unmarshallAttribute(artistNode,"id","-1")));
        }

        org.w3c.dom.NodeList nodes = artistNode.getChildNodes();

        for (int i = 0; i < nodes.getLength(); i++) {
            org.w3c.dom.Node n = nodes.item(i);
            if (n.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
                if (n.getNodeName().equals("appearsAs")) {
                    org.w3c.dom.Element e = (org.w3c.dom.Element) n;
                    chartTrack.setArtistName(SDIXMLHelper.getTagValue(e, n.getNodeName()));
                }
            }
        }
    }

    /**
     * Returns defaultValue when the attribute is absent. getAttributes is called without a null
     * check, so callers first confirm hasAttributes on the node.
     */
    static private String unmarshallAttribute(org.w3c.dom.Node node, String name, String defaultValue) {
        org.w3c.dom.Node attributeNode = node.getAttributes().getNamedItem(name);
        String result = null;
        if (attributeNode != null) {
            result = attributeNode.getNodeValue();
        } else {
            result = defaultValue;
        }
        return result;
    }

}
