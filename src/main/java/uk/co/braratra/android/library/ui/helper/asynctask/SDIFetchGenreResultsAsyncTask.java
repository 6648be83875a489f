/*
 * Fetches a page of top releases or top artists for one genre tag from a remote HTTP API on a
 * background thread, then hands the results to an adapter on the UI thread. onPreExecute clears
 * the adapter, shows the indeterminate progress spinner and broadcasts a start intent.
 * doInBackground builds the request URL, reads the optionally gzipped XML body and passes it to
 * the release or artist parser chosen by mType. Each parser walks the DOM into mParsedResults.
 * onPostExecute copies those items into the shared list and broadcasts either a finished intent or
 * a failed intent carrying an int code, where 0 means success.
 */
package uk.co.braratra.android.library.ui.helper.asynctask;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.ArrayAdapter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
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
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIHelper;
import uk.co.braratra.android.library.eo.SDIGenre;
import uk.co.braratra.android.library.eo.SDIShopItem;
import uk.co.braratra.android.library.oauth.SDIOauthHelper;
import uk.co.braratra.android.library.oauth.SDIXMLHelper;

public class SDIFetchGenreResultsAsyncTask extends AsyncTask<Void, Void, Integer> {

    /**
     * Key of the int extra on the failed broadcast; its value is the non-zero result code, usually
     * a string resource id.
     */
    public static final String EXTRA_FETCH_GENRE_RESULTS_ERROR = "EXTRA_FETCH_GENRE_RESULTS_ERROR";

    /**
     * Intent actions broadcast through the activity at start, on success and on failure, so
     * receivers can track the fetch without a reference to the task.
     */
    public static final String FETCH_GENRE_RESULTS_FAILED = "uk.co.braratra.android.intent.action.FETCH_GENRE_RESULTS_FAILED";
    public static final String FETCH_GENRE_RESULTS_FINISHED = "uk.co.braratra.android.intent.action.FETCH_GENRE_RESULTS_FINISHED";
    public static final String FETCH_GENRE_RESULTS_STARTED = "uk.co.braratra.android.intent.action.FETCH_GENRE_RESULTS_STARTED";

    /**
     * The activity is used for resources, broadcasts, the country code and the progress spinner,
     * so it must outlive the task or the callbacks will act on a dead activity.
     */
    private Activity mActivity;
    private ArrayAdapter<SDIShopItem> mAdapter;
    private SDIGenre mGenre;
    /**
     * List owned by the caller; it is only appended to, and only on the UI thread in
     * onPostExecute.
     */
    private List<SDIShopItem> mResults;
    /**
     * Filled only by the background parsers, so the caller's list is never modified off the UI
     * thread.
     */
    private final List<SDIShopItem> mParsedResults = new ArrayList<SDIShopItem>();
    /**
     * 0 selects releases and 2 selects artists; the same value picks the endpoint, the parser and
     * the type stamped on each SDIShopItem.
     */
    private int mType;

    public SDIFetchGenreResultsAsyncTask(
        SDIGenre theGenre,
        int theType,
        Activity theActivity,
        List<SDIShopItem> theResults,
        ArrayAdapter<SDIShopItem> theAdapter) {

        mActivity = theActivity;
        mAdapter = theAdapter;
        mGenre = theGenre;
        mResults = theResults;
        mType = theType;
    }

    /**
     * Returns 0 on success, otherwise an error code that onPostExecute puts in the failed
     * broadcast.
     */
    @Override
    protected Integer doInBackground(Void... params) {
        // Name the thread so that it can be identified
        Thread.currentThread().setName(this.getClass().getName());

        // A non-zero code here skips the request entirely, so no network call is made while
        // offline.
        int resultCode = SDIHelper.errorIfNetworkUnvailable(SDIApplication.getApplication().getApplicationContext());

        if (resultCode != 0) {
            return resultCode;
        }

        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(SDIApplication.getApplication().getApplicationContext());
        // Falls back to the default shop id when the preference has never been set.
        String shopId = mSharedPreferences.getString("shop_id", "34");
        String countryCode = SDIOauthHelper.getCountryCode(mActivity);

        try {
            StringBuffer url = new StringBuffer();

            // Only types 0 and 2 have an endpoint; the same two values are handled by the parser
            // switch below.
            switch (mType) {
                case 0:
                    url.append("http://api.7digital.com/1.2/release/bytag/top");
                    break;
                case 2:
                    url.append("http://api.7digital.com/1.2/artist/bytag/top");
                    break;
            }

            // Example: a genre id of "hip hop" is encoded as "hip+hop", giving "?tags=hip+hop",
            // followed by the consumer key, the optional country and shop id, and "&pageSize=100".
            url.append("?tags=");
            url.append(URLEncoder.encode(mGenre.getSdiId(), "UTF-8"));

            url.append("&oauth_consumer_key=");
            url.append(URLEncoder.encode(mActivity.getString(uk.co.braratra.android.R.string.oauth_consumer_key), "UTF-8"));

            // The country and shop id are appended without URL encoding, unlike the tag and key.
            if (null != countryCode) {
                url.append("&country=");
                url.append(countryCode);
            }

            if (null != shopId) {
                url.append("&shopId=");
                url.append(shopId);
            }

            url.append("&pageSize=");
            url.append(URLEncoder.encode(String.valueOf(100), "UTF-8"));

            // Both the connect timeout and the socket read timeout are 30000 ms, so a stalled
            // server surfaces as SocketTimeoutException instead of a hanging task.
            HttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
            HttpConnectionParams.setSoTimeout(httpParameters, 30000);
            HttpClient httpClient = new DefaultHttpClient(httpParameters);

            HttpGet getMethod = new HttpGet(url.toString());
            // Gzip is only requested; the body is unwrapped below only when the server confirms it
            // in Content-Encoding.
            getMethod.setHeader("Accept-Encoding", "gzip");
            getMethod.setHeader("User-Agent", SDIHelper.getUserAgentString(mActivity));

            HttpResponse resp = httpClient.execute(getMethod);
            InputStream respIn = resp.getEntity().getContent();

            // The header check is case-insensitive, so "GZIP" and "gzip" both get a
            // GZIPInputStream; any other or missing encoding is read as-is.
            Header responseEncodingHeader = resp.getFirstHeader("Content-Encoding");
            if ((null != responseEncodingHeader) && (responseEncodingHeader.getValue().equalsIgnoreCase("gzip"))) {
                respIn = new GZIPInputStream(respIn);
            }

            // The whole body is read into memory before parsing; the parsers then take it from the
            // first XML declaration onward.
            String xmlResponse = SDIHelper.covertInputStreamToString(respIn);

            switch (mType) {
                case 0:
                    resultCode = populateReleasesByTag(xmlResponse);
                    break;
                case 2:
                    resultCode = populateArtistsByTag(xmlResponse);
                    break;
            }
        } catch (SocketTimeoutException e) {
            // SocketTimeoutException is a subclass of IOException and must stay caught before it;
            // both map to the same connectivity message.
            resultCode = uk.co.braratra.android.R.string.connectivity_lost_try_again;
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            // Other I/O failures, including a broken gzip stream, are reported as lost
            // connectivity.
            resultCode = uk.co.braratra.android.R.string.connectivity_lost_try_again;
            e.printStackTrace();
        }

        return resultCode;
    }

    /**
     * Runs on the UI thread; when the activity is finishing it skips the list update and the
     * broadcasts, but still hides the spinner.
     */
    @Override
    protected void onPostExecute(Integer result) {
        if (!mActivity.isFinishing()) {
            if (result != 0) {
                Intent intent = new Intent(FETCH_GENRE_RESULTS_FAILED);
                intent.putExtra(EXTRA_FETCH_GENRE_RESULTS_ERROR, result);
                mActivity.sendBroadcast(intent);
            } else {
                // Parsed items are appended, not swapped in, so the list relies on onPreExecute
                // having cleared the adapter first.
                mResults.addAll(mParsedResults);
                // The adapter is told about the change only after every item is in place, so it
                // redraws once.
                mAdapter.notifyDataSetChanged();
                Intent intent = new Intent(FETCH_GENRE_RESULTS_FINISHED);
                mActivity.sendBroadcast(intent);
            }
        }

        //Notify the Action Bar/Activity Title Bar that the async task has finished
        mActivity.setProgressBarIndeterminateVisibility(false);

        super.onPostExecute(result);
    }

    /**
     * Runs on the UI thread before doInBackground, so the cleared adapter and visible spinner are
     * in place before any results can arrive.
     */
    @Override
    protected void onPreExecute() {
        // Clear the adapter before we run our query
        mAdapter.clear();

        //Notify the Action Bar/Activity Title Bar that the async task has started
        mActivity.setProgressBarIndeterminateVisibility(true);

        // Receivers get the start broadcast before the fetch begins.
        Intent intent = new Intent(FETCH_GENRE_RESULTS_STARTED);
        mActivity.sendBroadcast(intent);

        super.onPreExecute();
    }

    /**
     * Returns 0 when the root has status "ok" and at least one taggedResults element exists;
     * artists are added to mParsedResults as a side effect.
     */
    private int populateArtistsByTag(String xmlResponse) {
        int resultCode = 0;

        // Any text before the XML declaration is dropped, so "junk<?xml ...>" parses from "<?xml".
        // A body with no declaration returns 0 and yields no items.
        if (-1 != xmlResponse.indexOf("<?xml")) {
            String xml = xmlResponse.substring(xmlResponse.indexOf("<?xml"));

            try {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                // Never resolve external entities from the response
                db.setEntityResolver(new EntityResolver() {
                    @Override
                    public InputSource resolveEntity(String publicId, String systemId) {
                        return new InputSource(new StringReader(""));
                    }
                });
                Document doc = db.parse(new ByteArrayInputStream(xml.getBytes()));

                Node response = doc.getDocumentElement();

                // A root element with no status attribute makes getNamedItem return null; the
                // resulting NullPointerException is caught by the general Exception handler below.
                if (!response.getAttributes().getNamedItem("status").getNodeValue().equals("ok")) {
                    resultCode = uk.co.braratra.android.R.string.connectivity_lost_try_again;
                }

                if (0 == resultCode) {
                    // getElementsByTagName searches all descendants, not just direct children.
                    NodeList taggedResultsNodes = doc.getDocumentElement().getElementsByTagName("taggedResults");

                    if ((null != taggedResultsNodes) && (0 < taggedResultsNodes.getLength())) {
                        for (int i = 0; i < taggedResultsNodes.getLength(); i++) {
                            Node node = taggedResultsNodes.item(i);

                            if ((node.getNodeType() == Node.ELEMENT_NODE) && (node.getNodeName().equals("taggedResults"))) {
                                unmarshallTaggedArtistResults(node);
                            }
                        }
                    } else {
                        // A successful response with no taggedResults element is reported as a
                        // network error instead of an empty list.
                        resultCode = uk.co.braratra.android.R.string.network_error_please_reconnect_and_try_again;
                    }
                }
            } catch (SAXException e) {
                e.printStackTrace();
            } catch (IOException e) {
                resultCode = uk.co.braratra.android.R.string.connectivity_lost_try_again;
                e.printStackTrace();
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            } catch (FactoryConfigurationError e) {
                e.printStackTrace();
            } catch (Exception e) {
                // Catches runtime failures such as a missing status attribute or a non-numeric id
                // in Long.valueOf, and reports them as lost connectivity.
                resultCode = uk.co.braratra.android.R.string.connectivity_lost_try_again;
                e.printStackTrace();
            }
        }

        return resultCode;
    }

    /**
     * Walks taggedResults to taggedItem to artist, ignoring text nodes and any other element names
     * at each level.
     */
    private void unmarshallTaggedArtistResults(Node result) {
        NodeList nodes = result.getChildNodes();

        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);

            if ((node.getNodeType() == Node.ELEMENT_NODE) && (node.getNodeName().equals("taggedItem"))) {
                unmarshallTaggedArtistItem(node);
            }
        }
    }

    private void unmarshallTaggedArtistItem(Node result) {
        NodeList nodes = result.getChildNodes();

        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);

            if ((node.getNodeType() == Node.ELEMENT_NODE) && (node.getNodeName().equals("artist"))) {
                unmarshallTaggedArtistResult(node);
            }
        }
    }

    /**
     * Builds one artist item from an artist element; an item is kept only if an id was read from
     * its attributes.
     */
    private void unmarshallTaggedArtistResult(Node result) {
        SDIShopItem artist = new SDIShopItem();
        // Type 2 matches mType for artist searches.
        artist.setType(2);

        if (result.hasAttributes()) {
            // A missing id attribute yields "-1", which is then filtered out below; a non-numeric
            // id throws out of the whole parse.
            artist.setArtistSdiId(Long.valueOf(SDIXMLHelper.unmarshallAttribute(result, "id", "-1")));
        }

        NodeList nodes = result.getChildNodes();

        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);

            if (node.getNodeType() == Node.ELEMENT_NODE) {
                if (node.getNodeName().equals("name")) {
                    artist.setArtistName(SDIXMLHelper.getTagValue((Element) node, node.getNodeName()));
                } else if (node.getNodeName().equals("image")) {
                    // Rewrites the image size marker, e.g. "img_150.jpg" becomes "img_125.jpg";
                    // URLs without "_150." are left unchanged.
                    artist.setArtistImageUrl(SDIXMLHelper.getTagValue((Element) node, node.getNodeName()).replace("_150.", "_125."));
                }
            }
        }

        // Only items with an id are kept
        if (-1L != artist.getArtistSdiId()) {
            mParsedResults.add(artist);
        }
    }

    /**
     * Mirrors populateArtistsByTag but parses releases, and maps a non-"ok" status to a no-results
     * message instead of a connectivity one.
     */
    private int populateReleasesByTag(String xmlResponse) {
        int resultCode = 0;

        if (-1 != xmlResponse.indexOf("<?xml")) {
            String xml = xmlResponse.substring(xmlResponse.indexOf("<?xml"));

            try {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                // Never resolve external entities from the response
                db.setEntityResolver(new EntityResolver() {
                    @Override
                    public InputSource resolveEntity(String publicId, String systemId) {
                        return new InputSource(new StringReader(""));
                    }
                });
                Document doc = db.parse(new ByteArrayInputStream(xml.getBytes()));

                Node response = doc.getDocumentElement();

                if (!response.getAttributes().getNamedItem("status").getNodeValue().equals("ok")) {
                    resultCode = uk.co.braratra.android.R.string.sorry_your_search_returned_no_results;
                }

                if (0 == resultCode) {
                    NodeList taggedResultsNodes = doc.getDocumentElement().getElementsByTagName("taggedResults");

                    if ((null != taggedResultsNodes) && (0 < taggedResultsNodes.getLength())) {
                        for (int i = 0; i < taggedResultsNodes.getLength(); i++) {
                            Node node = taggedResultsNodes.item(i);

                            if ((node.getNodeType() == Node.ELEMENT_NODE) && (node.getNodeName().equals("taggedResults"))) {
                                unmarshallTaggedReleaseResults(node);
                            }
                        }
                    } else {
                        resultCode = uk.co.braratra.android.R.string.network_error_please_reconnect_and_try_again;
                    }
                }
            } catch (SAXException e) {
                e.printStackTrace();
            } catch (IOException e) {
                resultCode = uk.co.braratra.android.R.string.connectivity_lost_try_again;
                e.printStackTrace();
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            } catch (FactoryConfigurationError e) {
                e.printStackTrace();
            } catch (Exception e) {
                resultCode = uk.co.braratra.android.R.string.connectivity_lost_try_again;
                e.printStackTrace();
            }
        }

        return resultCode;
    }

    /**
     * Walks taggedResults to taggedItem to release, ignoring text nodes and any other element
     * names at each level.
     */
    private void unmarshallTaggedReleaseResults(Node result) {
        NodeList nodes = result.getChildNodes();

        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);

            if ((node.getNodeType() == Node.ELEMENT_NODE) && (node.getNodeName().equals("taggedItem"))) {
                unmarshallTaggedReleaseItem(node);
            }
        }
    }

    private void unmarshallTaggedReleaseItem(Node result) {
        NodeList nodes = result.getChildNodes();

        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);

            if ((node.getNodeType() == Node.ELEMENT_NODE) && (node.getNodeName().equals("release"))) {
                unmarshallTaggedReleaseResult(node);
            }
        }
    }

    /**
     * Builds one release item from a release element, including its nested artist; an item is kept
     * only if an id was read from its attributes.
     */
    private void unmarshallTaggedReleaseResult(Node result) {
        SDIShopItem release = new SDIShopItem();
        // Type 0 matches mType for release searches.
        release.setType(0);

        if (result.hasAttributes()) {
            // A missing id attribute yields "-1", which is then filtered out below; a non-numeric
            // id throws out of the whole parse.
            release.setReleaseSdiId(Long.valueOf(SDIXMLHelper.unmarshallAttribute(result, "id", "-1")));
        }

        NodeList nodes = result.getChildNodes();

        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);

            if (node.getNodeType() == Node.ELEMENT_NODE) {
                if (node.getNodeName().equals("title")) {
                    release.setReleaseTitle(SDIXMLHelper.getTagValue((Element) node, node.getNodeName()));
                } else if (node.getNodeName().equals("version")) {
                    release.setReleaseVersion(SDIXMLHelper.getTagValue((Element) node, "version"));
                } else if (node.getNodeName().equals("image")) {
                    release.setReleaseImageUrl(SDIXMLHelper.getTagValue((Element) node, node.getNodeName()));
                } else if (node.getNodeName().equals("artist")) {
                    // The nested artist element fills the artist fields of this same release item
                    // instead of creating a separate item.
                    unmarshallArtist(node, release);
                } else if (node.getNodeName().equals("releaseDate")) {
                    release.setReleaseDate(SDIXMLHelper.getTagValue((Element) node, node.getNodeName()));
                } else if (node.getNodeName().equals("url")) {
                    release.setShareUrl(SDIXMLHelper.getTagValue((Element) node, node.getNodeName()));
                }
            }
        }

        // Only items with an id are kept
        if (-1L != release.getReleaseSdiId()) {
            mParsedResults.add(release);
        }
    }

    /**
     * Sets the artist id and display name on an existing item; the name comes from the appearsAs
     * child, and any other children are ignored.
     */
    private void unmarshallArtist(Node artistNode, SDIShopItem item) {
        if (artistNode.hasAttributes()) {
            // A missing id attribute stores -1, but unlike the release id this value does not
            // decide whether the item is kept.
            item.setArtistSdiId(Long.valueOf(SDIXMLHelper.unmarshallAttribute(artistNode, "id", "-1")));
        }

        NodeList nodes = artistNode.getChildNodes();

        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);

            if (node.getNodeType() == Node.ELEMENT_NODE) {
                if (node.getNodeName().equals("appearsAs")) {
                    item.setArtistName(SDIXMLHelper.getTagValue((Element) node, node.getNodeName()));
                }
            }
        }
    }
}
