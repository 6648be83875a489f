package uk.co.braratra.android.library.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.os.PowerManager;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSAObjectUtil;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIConstants;
import uk.co.braratra.android.library.SDIHelper;
import uk.co.braratra.android.library.eo.SDIGenre;
import uk.co.braratra.android.library.oauth.SDIXMLHelper;
import uk.co.braratra.android.library.util.SDIServerUtil;

/**
 * Service for updating the genre tags from the server.
 *
 */
public final class SDIGenresUpdateService extends IntentService
{

    /**
     * One lock shared by every instance and thread; created lazily by getWakeLock and reference
     * counted, so each acquire needs its own release.
     */
    private static PowerManager.WakeLock wakeLock = null;

    /**
     * Updates the local stored genre data. If the genres are already cached it will only update when that cache has expired
     * @param tryTimes the number of attempts to lookup the genres API before aborting
     */
    public static void startUpdate(Context context, int tryTimes) {
        Intent intent = new Intent(context, SDIGenresUpdateService.class);
        intent.putExtra("uk.co.braratra.android.library.service.UPDATE_TYPE",
            "uk.co.braratra.android.library.service.UPDATE_TYPE_GENRES");
        // Read back in updateIfStale with a default of 1 attempt when missing.
        intent.putExtra("try_count", tryTimes);
        context.startService(intent);
    }

    public SDIGenresUpdateService()
    {
        super("GenresUpdateService");
    }

    /**
     * Handle Intent received in onStartCommand()
     * @param intent Intent passed to onStartCommand()
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Ensure a wake lock is held while the genres are being updated
        if (!getWakeLock(getApplicationContext()).isHeld()) {
            // Skipping acquire when already held keeps the reference count at one for back-to-back
            // intents, so the single release below frees it.
            getWakeLock(getApplication()).acquire();
        }

        // Runs on the IntentService worker thread; intents are handled one at a time.
        updateIfStale(intent);

        // Released here rather than only in onDestroy because the service may process several
        // intents before being destroyed.
        if (getWakeLock(getApplicationContext()).isHeld()) {
            getWakeLock(getApplicationContext()).release();
        }
    }

    /**
     * Checks for the intent extras and just attempts to update the genre data if its stale. Checks
     * if the datestamp stored (meaning it has previously been loaded) and is within an appropriate
     * time limit.
     * @param intent Intent passed onStartCommand()
     */
    private void updateIfStale(Intent intent)
    {
        // Any other intent, or a null one after a restart, does nothing.
        if (intent != null
            && JSAObjectUtil.isEqual(intent.getStringExtra("uk.co.braratra.android.library.service.UPDATE_TYPE"),
                "uk.co.braratra.android.library.service.UPDATE_TYPE_GENRES")) {

            int tryTimes   = intent.getIntExtra("try_count", 1);
            // 30 days
            long syncDelay = 2592000000L;
            long nowTime   = System.currentTimeMillis();
            // -1 means genres were never saved; CACHE_GENRES_DATE is written only after a
            // successful parse.
            long oldTime   = SDIApplication.getInstance().getCacheDates().getDate("CACHE_GENRES_DATE", -1L);

            // if we have no genres OR the cached genres are older than the sync delay
            if (oldTime == -1 || (nowTime - oldTime) >= syncDelay) {

                // get genres
                fetchGenresWithRetries(tryTimes);
            }
        }
    }

    /**
     * Service has now completely finished, cleanup
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Cleared here so the flag never stays true after the service stops, even when the fetch
        // loop returned early.
        SDIApplication.getInstance().getGenreFetchState().setFetching(false);

        // onHandleIntent may not have reached its release, so the lock is freed here as well.
        if (getWakeLock(getApplicationContext()).isHeld()) {
            getWakeLock(getApplicationContext()).release();
        }
    }

    /**
     * Tries connecting to the server to download the latest genres a specified amount of times,
     * stopping if one is successful. If it fails it will broadcast a failure notification.
     * @param tryTimes the number of attempts to lookup the genres API before aborting
     * @return true if successful, false otherwise
     */
    private boolean fetchGenresWithRetries(int tryTimes)
    {
        // Set before any request so callers can see a fetch is in progress; cleared only in
        // onDestroy.
        SDIApplication.getInstance().getGenreFetchState().setFetching(true);
        boolean success = true;
        sendBroadcast(new Intent("uk.co.braratra.android.library.shop.STARTED_FETCH_GENRES"));

        // A tryTimes of zero or less makes no attempt and goes straight to the failure broadcast.
        for (int i = 0; i < tryTimes; i++) {

            // update
            List<SDIGenre> results = requestGenres();

            // results back
            if (results != null) {
                sendBroadcast(new Intent("uk.co.braratra.android.library.shop.COMPLETED_FETCH_GENRES"));
                // success is never changed from true, so this always returns true.
                return success;
            }
        }

        // broadcast failure
        Intent failedIntent = new Intent("uk.co.braratra.android.library.service.FAILED_FETCH_GENRES");
        failedIntent.putExtra("EXTRA_ERROR", getString(R.string.connectivity_lost_try_again));
        sendBroadcast(failedIntent);

        return false;
    }

    /**
     * Does the API lookups for downloading the most recent tags. If successful it will save the
     * data to the database and flag it with the date.
     * @return a list of all the downloaded tags, null otherwise
     */
    private List<SDIGenre> requestGenres()
    {
        // Only a status of 0 proceeds to the network; any other status returns null without
        // counting as an error.
        if (SDIHelper.getConnectionStatus(getApplicationContext()) == 0) {
            List<SDIGenre> tags = null;

            // create URL
            JSATuple<String, String> oauthTuple = SDIApplication.getInstance().getOAuthConsumer();
            try {
                StringBuffer urlBuffer = new StringBuffer();
                // pageSize is fixed at 100, so at most one page of 100 tags is requested.
                urlBuffer.append(SDIConstants.TAGS_URL)
                    .append("?")
                    .append("oauth_consumer_key=")
                    .append(URLEncoder.encode((oauthTuple != null) ? oauthTuple.getFirst() : "", "UTF-8"))
                    .append("&pageSize=")
                    .append(URLEncoder.encode(String.valueOf(100), "UTF-8"));

                // create and execute http request
                HttpUriRequest req = SDIServerUtil.createRequest(urlBuffer.toString(), true, true);
                // Any network, stream or parse exception is caught below and turns into a null
                // result, which the caller retries.
                HttpResponse response = SDIServerUtil.getHttpClient().execute(req);

                InputStream inputStream = response.getEntity().getContent();
                Header contentEncoding = response.getFirstHeader("Content-Encoding");
                // Servers may gzip the body; without this wrap the compressed bytes would reach
                // the XML parser.
                if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")){
                    inputStream = new GZIPInputStream(inputStream);
                }

                String contentResponse = SDIHelper.readStream(inputStream);

                // parse content
                tags = parseGenresXml(contentResponse);

                // no tags
                if (tags == null) {
                    // Returning here skips saving the cache date, so the next start will try
                    // again.
                    return null;
                }

                // save time
                SDIApplication.getInstance().getCacheDates().saveCurrentDate("CACHE_GENRES_DATE");

            } catch (Exception e) {

                // something went wrong
                JSALogUtil.logError("error updating genres", e, SDIGenresUpdateService.class);
                // The cache date is not saved on failure.
                tags = null;
            }

            return tags;
        }

        return null;
    }

    /**
     * Gets the WakeLock object with the right properties
     * @param context context used to get the power service
     * @return WakeLock for the package
     */
    private static synchronized PowerManager.WakeLock getWakeLock(Context context)
    {
        if (wakeLock == null) {
            PowerManager mgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, SDIGenresUpdateService.class.getName());
            // Reference counted: each acquire must be paired with a release or the lock stays
            // held.
            wakeLock.setReferenceCounted(true);
        }
        return wakeLock;
    }

    /**
     * Search through the returned XML document to find the genre list, then sends to {@link SDIGenresUpdateService#parseTags(org.w3c.dom.Node)}
     * to process the xml. It automatically wraps the database for speed (this can occur async so
     * speed isn't critical when saving).
     * @param xmlData the XML data
     */
    private static List<SDIGenre> parseGenresXml(String xmlData)
    {
        // Anything before the XML declaration is dropped; a body without "<?xml" counts as no
        // data.
        int xmlIndex = xmlData.indexOf("<?xml");
        if (-1 == xmlIndex) {
            return null;
        }

        // seek forward in file to xml beginning and convert to bytes
        xmlData = xmlData.substring(xmlIndex);

        // create document
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            // getBytes uses the platform default charset.
            Document dom = db.parse(new ByteArrayInputStream(xmlData.getBytes()));

            // is it OK?
            String response = dom.getDocumentElement().getAttributes().getNamedItem("status").getNodeValue();
            // A missing status attribute throws and is caught below, giving null.
            if (response.equals("ok")) {

                // get tags elements
                NodeList rootItems = dom.getDocumentElement().getElementsByTagName("tags");
                if (rootItems != null && rootItems.getLength() > 0) {

                    for (int i = 0; i < rootItems.getLength(); i++) {

                        // process node
                        Node node = rootItems.item(i);
                        short nodeType = node.getNodeType();
                        if (nodeType == Node.ELEMENT_NODE) {
                            String nodeName = node.getNodeName();

                            // element
                            if (nodeName.equals("tags")) {
                                // Only the first tags element is parsed; any later ones are
                                // ignored.
                                return parseTags(node);
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            JSALogUtil.logError("error populating genre tags", e, SDIGenresUpdateService.class);
        }

        return null;
    }

    /**
     * Process a subsection of the xml document for genres (given by node). It wraps the parseTag()
     * calls in a database transaction for better speed.
     * @param node the xml chunk
     * @return tags that were just added to the database
     */
    private static List<SDIGenre> parseTags(Node node)
    {
        // Returns an empty, non-null list when there are no tag children, which the caller treats
        // as success.
        List<SDIGenre> tagList = new ArrayList<SDIGenre>();

        NodeList itemNodeList = node.getChildNodes();

        // wrap in try
        SQLiteDatabase db = SDIApplication.getDatabaseHelper().getWritableDatabase();
        // All inserts and updates run in one transaction, so either every tag is committed or, if
        // an exception escapes, none are.
        db.beginTransaction();
        try {
            for (int i = 0; i < itemNodeList.getLength(); i++) {
                node = itemNodeList.item(i);

                // process node
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    String nodeName = node.getNodeName();

                    // look for tag element
                    if (nodeName.equals("tag")) {

                        // update
                        SDIGenre record = parseTag(node, db);
                        if (record != null) {
                            tagList.add(record);
                        }
                    }
                }
            }

            db.setTransactionSuccessful();

        } finally {
            // Ends the transaction even on exception; without setTransactionSuccessful it rolls
            // back.
            db.endTransaction();
        }

        return tagList;
    }

    /**
     * Inserts the given tag into the database. It checks first if it already exists and updates
     * the entry if it does.
     * @param node the xml chunk to parse
     * @param db database to insert
     * @return the tag if successful, null otherwise
     */
    private static SDIGenre parseTag(Node node, SQLiteDatabase db)
    {
        SDIGenre genre = new SDIGenre();

        // parse details
        if (node.hasAttributes()) {

            // id
            String tagText = getAttributeValue(node, "id", "-1");
            // Defaults to "-1" when the id attribute is missing, which makes the tag be skipped
            // below.
            genre.setId(tagText);
        }

        // create, assign and save genre
        NodeList list = node.getChildNodes();
        for (int j = 0; j < list.getLength(); j++) {
            node       = list.item(j);
            short type = node.getNodeType();

            if (type == Node.ELEMENT_NODE) {
                String name = node.getNodeName();

                if (name.equals("text")) {
                    String nodeValue = SDIXMLHelper.getElementText((Element)node, name);

                    // capitalise genre name
                    StringBuffer buffer = new StringBuffer();
                    // Only the first character is upper-cased; for "rock" the name becomes "Rock".
                    // An empty text gives an empty name.
                    if (nodeValue.length() > 0) {
                        buffer.append((nodeValue.substring(0, 1)).toUpperCase());
                        buffer.append(nodeValue.substring(1));
                    }

                    genre.setName(buffer.toString());

                } else if (name.equals("count")) {

                    try {
                        genre.setCount(Long.valueOf(SDIXMLHelper.getElementText((Element)node, name)).longValue());

                    } catch (NumberFormatException e) {
                        // A non-numeric count is stored as 0 instead of failing the whole tag.
                        genre.setCount(0L);
                    }
                }
            }
        }

        // Tags without an id return null and are left out of the result list.
        if (genre.getId().equals("-1")) {
            return null;
        } else if (SDIGenre.findById(genre.getId()) == null){
            genre.insert(db);
        } else {
            genre.update(db);
        }
        return genre;
    }

    /**
     * Gets the attribute value from the xml node given by the key. Returns the <b>substitute</b> if
     * the value does not exist
     *
     * @param node xml node
     * @param key related value
     * @param substitute optional replacement value if not found
     * @return retrieved value
     */
    private static String getAttributeValue(Node node, String key, String substitute)
    {
        Node namedItem = node.getAttributes().getNamedItem(key);
        return (namedItem != null) ? namedItem.getNodeValue() : substitute;
    }

    /**
     * Sort the given genres into the top genres
     * @param genres the list to sort
     * @return the genres sorted into top genres first
     */
    public static List<SDIGenre> sortGenres(List<SDIGenre> genres)
    {
        // Top genre ids come from the top_genres resource array, in display order.
        Resources resources = SDIApplication.getContext().getApplicationContext().getResources();

        List<SDIGenre> finalTopList = new ArrayList<SDIGenre>();
        List<SDIGenre> finalList    = new ArrayList<SDIGenre>();

        String[] allowedTopGenres = resources.getStringArray(R.array.top_genres);
        SDIGenre[] topGenres      = new SDIGenre[allowedTopGenres.length];

        // create one list of only top genres and another with just normal tags
        for (SDIGenre tag : genres) {

            String tagId   = tag.getId();
            boolean isTop = false;

            for (int i = 0; i < allowedTopGenres.length; i++) {
                String topId = allowedTopGenres[i];

                // is top genre
                if (topId.equals(tagId)) {
                    isTop = true;
                    // The tag is placed at the resource's index; a later tag with the same id
                    // replaces an earlier one.
                    topGenres[i] = tag;
                }
            }

            // a tag we don't care about, add to normal list
            if (!isTop) {
                finalList.add(tag);
            }
        }

        for (int i = 0; i < allowedTopGenres.length; i++) {
            // Slots with no matching genre stay null and are left out.
            if (topGenres[i] != null) {
                finalTopList.add(topGenres[i]);
            }
        }

        Collections.sort(finalList, new Comparator()
        {
            @Override
            public int compare(Object o1, Object o2)
            {
                return compareGenres((SDIGenre) o1, (SDIGenre) o2);
            }

            public int compareGenres(SDIGenre left, SDIGenre right)
            {
                // Non-top genres are sorted by name, ignoring case; a null name throws here.
                return left.getName().compareToIgnoreCase(right.getName());
            }
        });

        // stick top genres above normal genres
        for (SDIGenre tag: finalList) {
            finalTopList.add(tag);
        }

        return finalTopList;
    }
}
