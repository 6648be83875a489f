/*
 * Runs a release search against a remote catalogue API on a background thread, parses the XML
 * reply into result rows, and reports the outcome through broadcasts. onPreExecute clears the
 * shared result list and announces the start; doInBackground builds the GET request, reads the
 * body (gunzipping if needed), and hands it to populateShopSearchReleases. The parser walks
 * searchResults, then searchResult, then release, and appends one SDISearchResultItem per release
 * that has a supported file format. The unmarshall methods share the unmarshalledArtist and
 * unmarshalledRelease fields, so one release must be fully parsed before the next begins.
 * onPostExecute broadcasts the finish with a string resource id for the error, or 0 for success.
 */
package uk.co.braratra.android.library.ui.helper.asynctask;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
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
import org.apache.http.conn.HttpHostConnectException;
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
import uk.co.braratra.android.library.SDIConstants;
import uk.co.braratra.android.library.SDIHelper;
import uk.co.braratra.android.library.download.SDICoverHelper;
import uk.co.braratra.android.library.eo.SDIRelease;
import uk.co.braratra.android.library.eo.SDIShopItem;
import uk.co.braratra.android.library.oauth.SDIOauthHelper;
import uk.co.braratra.android.library.oauth.SDIXMLHelper;
import uk.co.braratra.android.library.server.SDIXMLRelease;
import uk.co.braratra.android.library.shop.SDIShopHelper;
import uk.co.braratra.android.library.ui.helper.SDISearchResultItem;

/**
 * async task that fetches releases given a search query.
 *
 */
public class SDIFetchReleasesForSearchQueryAsyncTask extends AsyncTask<Void, Void, Integer> {

    /**
     * Intent actions for the broadcasts sent from onPostExecute and onPreExecute; receivers filter
     * on these to learn when a search ends or begins.
     */
    public static final String RELEASE_SEARCH_FINISHED = "uk.co.braratra.android.intent.action.RELEASE_SEARCH_FINISHED";
    public static final String RELEASE_SEARCH_STARTED = "uk.co.braratra.android.intent.action.RELEASE_SEARCH_STARTED";

    private String query = null;

    /**
     * The page size of results to return
     */
    private int pageSize = 50;
    /**
     * Rows appended by unmarshallSearchResult; either created here or supplied by the caller, and
     * cleared in onPreExecute, so a caller's list loses its old contents when the task starts.
     */
    private List<SDISearchResultItem> mResults;
    /**
     * Optional shop-item output, set only by the first constructor; when non-null, doInBackground
     * converts mResults into it after parsing.
     */
    private List<SDIShopItem> mItemResults = null;
    private Activity mFragmentActivity;

    public SDIFetchReleasesForSearchQueryAsyncTask(Activity fragmentActivity, String query,
          int pageSize, ArrayList<SDIShopItem> items) {
        super();
        this.query = query;
        this.pageSize = pageSize;
        this.mFragmentActivity = fragmentActivity;
        this.mItemResults = items;
        this.mResults = new ArrayList<SDISearchResultItem>();

        // The caller's list is emptied at construction, before the task is even executed.
        items.clear();
    }

    /**
     * param: fragmentActivity  - the activity on which is executing the search
     * param: query      - the term to be searched
     * param: pageSize     - the number of results to request
     * param: items     - the list of results to be populated
     */

    public SDIFetchReleasesForSearchQueryAsyncTask(Activity fragmentActivity, String query,
          int pageSize, List<SDISearchResultItem> items) {
        super();
        this.query = query;
        this.pageSize = pageSize;
        this.mFragmentActivity = fragmentActivity;
        // The caller's list becomes mResults itself, so rows are appended straight into it;
        // mItemResults stays null, so no shop-item conversion happens.
        this.mResults = items;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        Thread.currentThread().setName("");
        // 0 means success; any other value is a string resource id describing the failure.
        Integer errorResId = 0;

        // When no country code is available, the country parameter is simply left out of the URL.
        String countryCode = SDIOauthHelper.getCountryCode(mFragmentActivity);

        try {

            // For query "a b", page size 50 and country GB the query string becomes
            // ?q=a+b&oauth_consumer_key=...&country=GB&pageSize=50; URLEncoder turns the space
            // into "+", while the country code is appended unencoded.
            StringBuffer urlBuilder = new StringBuffer();
            urlBuilder.append("http://api.7digital.com/1.2/release/search");
            urlBuilder.append(("?q="));
            urlBuilder.append(URLEncoder.encode(this.query, "UTF-8"));
            urlBuilder.append("&oauth_consumer_key=");
            urlBuilder.append(URLEncoder.encode(mFragmentActivity.getString(R.string.oauth_consumer_key), "UTF-8"));

            if (countryCode != null) {
                urlBuilder.append("&country=");
                urlBuilder.append(countryCode);
            }

            urlBuilder.append("&pageSize=");
            urlBuilder.append(URLEncoder.encode(String.valueOf(pageSize), "UTF-8"));
            HttpParams connparams = new BasicHttpParams();
            // Both connect and read waits are capped at 30000 ms; a read that exceeds it lands in
            // the SocketTimeoutException handler below.
            HttpConnectionParams.setConnectionTimeout(connparams, 30000);
            HttpConnectionParams.setSoTimeout(connparams, 30000);
            HttpClient client = new DefaultHttpClient(connparams);
            HttpGet requestMethod = new HttpGet(urlBuilder.toString());
            // The server may or may not honour this, which is why the response header is checked
            // before unzipping.
            requestMethod.setHeader("Accept-Encoding", "gzip");
            requestMethod.setHeader("User-Agent", SDIHelper.getUserAgentString(mFragmentActivity));
            HttpResponse response = client.execute(requestMethod);
            InputStream instream = response.getEntity().getContent();
            Header contentEncoding = response.getFirstHeader("Content-Encoding");
            // Only wrap when the server declares gzip; wrapping a plain stream would make
            // GZIPInputStream fail on the missing gzip header.
            if (contentEncoding != null &&
                  contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                instream = new GZIPInputStream(instream);
            }

            String xmlResponse = SDIHelper.covertInputStreamToString(instream);

            // A successful parse that finds no releases still returns 0; onPostExecute later turns
            // that into the no-results message.
            errorResId = populateShopSearchReleases(xmlResponse);
            // Conversion runs on whatever rows were added, even when the parse reported an error.
            if (mItemResults != null) {
                SDIShopHelper.convertResultsToItems(mResults, mItemResults, 0);
            }
        } catch (HttpHostConnectException e) {
            errorResId = R.string.connectivity_lost_try_again;
            e.printStackTrace();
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
        return errorResId;
    }

    @Override
    protected void onPostExecute(Integer result) {

        // Runs on the UI thread; a 0 result with no rows becomes the no-results message, so
        // receivers see 0 only when at least one row exists.
        if (result.intValue() == 0 && mResults.size() == 0) {
            result = R.string.sorry_your_search_returned_no_results;
        }

        Intent i = new Intent(RELEASE_SEARCH_FINISHED);
        // The result travels as an Integer extra under the key EXTRA_SEARCH_ERROR.
        i.putExtra("EXTRA_SEARCH_ERROR", result);
        mFragmentActivity.sendBroadcast(i);

        super.onPostExecute(result);
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground starts, so the list holds only rows from
        // this search.
        mResults.clear();
        Intent i = new Intent(RELEASE_SEARCH_STARTED);
        mFragmentActivity.sendBroadcast(i);
        super.onPreExecute();
    }

    /**
     * Returns 0 on success or a string resource id; rows go into mResults as a side effect. A body
     * with no XML declaration is ignored and returns 0, which onPostExecute reports as no results.
     */
    private int populateShopSearchReleases(String xmlResponse) {

        int errorResId = 0;

        // Anything before the first "<?xml" is cut off, so a body like "junk<?xml ...?><response
        // .../>" still parses from the declaration onward.
        if (-1 != xmlResponse.indexOf("<?xml")) {
            String s = xmlResponse.substring(xmlResponse.indexOf("<?xml"));
            try {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db;
                db = dbf.newDocumentBuilder();
                // The string is turned back into bytes with the platform default charset before
                // parsing.
                Document doc = db.parse(new ByteArrayInputStream(s.getBytes()));
                Node response = doc.getDocumentElement();
                // The root element must carry status="ok"; any other value gives the connectivity
                // message. A missing status attribute makes getNamedItem return null, and the
                // resulting exception falls to the final catch with the same message.
                if (!response.getAttributes().getNamedItem("status").getNodeValue().equals(
                      "ok")) {
                    errorResId = R.string.connectivity_lost_try_again;
                }

                if (errorResId == 0) {
                    // getElementsByTagName matches searchResults elements at any depth below the
                    // root; if there are none, the search is reported as having no results.
                    NodeList nl = doc.getDocumentElement().getElementsByTagName("searchResults");
                    if (nl != null && nl.getLength() > 0) {
                        for (int i = 0; i < nl.getLength(); i++) {
                            Node n = nl.item(i);
                            if (n.getNodeType() == Node.ELEMENT_NODE &&
                                  n.getNodeName().equals("searchResults")) {
                                unmarshallSearchResults(n);
                            }
                        }
                    } else {
                        errorResId = R.string.sorry_your_search_returned_no_results;
                    }
                }
            } catch (SAXException e) {
                e.printStackTrace();
            } catch (IOException e) {
                errorResId = R.string.connectivity_lost_try_again;
                e.printStackTrace();
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            } catch (FactoryConfigurationError e) {
                e.printStackTrace();
            } catch (Exception e) {
                errorResId = R.string.connectivity_lost_try_again;
                e.printStackTrace();
            }

        }
        return errorResId;

    }

    /**
     * This function populates the entity objects
     * which will be used to display the search results to the user
     *
     * @param searchResults
     */
    public void unmarshallSearchResults(Node searchResults) {

        // Only direct child elements named searchResult are processed; whitespace text nodes fail
        // the element-type check and are skipped.
        NodeList nodes = searchResults.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
                if(n.getNodeType() == Node.ELEMENT_NODE)
                    if (n.getNodeName().equals("searchResult")){
                        unmarshallSearchResult(n);
                }
        }

    }

    /**
     * Scratch state shared between the unmarshall methods: unmarshallRelease replaces
     * unmarshalledArtist when it meets an artist child, and unmarshallSearchResult reads it
     * afterwards to build the row.
     */
    private Artist unmarshalledArtist;
    private SDIXMLRelease unmarshalledRelease;

    /**
     * This function populates the entity objects
     * which will be used to display the search results to the user
     *
     * @param searchResult
     */
    public void unmarshallSearchResult(Node searchResult) {
        NodeList nodes = searchResult.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);

                if(n.getNodeType() == Node.ELEMENT_NODE)
                    if (n.getNodeName().equals("release")){
                        // Reset before each release, so a release without an artist child gets an
                        // empty Artist with null name and image instead of the previous release's
                        // artist.
                        unmarshalledArtist = new Artist();
                        unmarshalledRelease = new SDIXMLRelease();
                       unmarshalledRelease = unmarshallRelease(n);

                        // Releases with no supported file format are dropped and never reach
                        // mResults.
                        if (unmarshalledRelease.hasValidFormat()) {

                            long releaseId = -1;

                            // check if the item is in the library
                            SDIRelease r = SDIRelease.getBySdiIdAndType(unmarshalledRelease.getSdiId(), 0);
                            // releaseId stays -1 when the release is not in the local library;
                            // otherwise it holds the local row id.
                            if (r != null) {
                                releaseId = r.get_id();
                            }

                            // Each row combines the parsed release with the artist captured while
                            // parsing it; the release id fills two argument positions and the
                            // artist name fills two.
                            mResults.add(new SDISearchResultItem(
                                unmarshalledRelease.getTitle(),
                                null,
                                unmarshalledRelease.getSdiId(),
                                1, // Total releases
                                0,
                                -1,
                                releaseId,
                                unmarshalledRelease.getSdiId(),
                                unmarshalledArtist.getImageUrl(),
                                unmarshalledArtist.getName(),
                                unmarshalledRelease.getVersion(),
                                unmarshalledRelease.getCoverUrl(),
                                null,
                                unmarshalledRelease.getPrice(),
                                unmarshalledRelease.getReleaseDate(),
                                unmarshalledRelease.getFormattedPrice(),
                                unmarshalledArtist.getName(),
                                unmarshalledArtist.getSdiId()));

                    }
                }
            }
    }

    // This function populates the artist object
    public Artist unmarshallArtist(Node artistNode) {
        // The id attribute defaults to "-1" when absent; with no attributes at all, sdiId keeps
        // its field default of 0.
        Artist artist = new Artist();
        if (artistNode.hasAttributes()) {
            artist.setSdiId(Long.valueOf(SDIXMLHelper.unmarshallAttribute(artistNode, "id", "-1")));
        }

        NodeList nodes = artistNode.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);

                if(n.getNodeType() == Node.ELEMENT_NODE)
                    if (n.getNodeName().equals("name")) {
                        artist.setName(SDIXMLHelper.getTagValue(
                            (Element) n, n.getNodeName()));
                    } else if (n.getNodeName().equals("image")) {
                        // The image URL is rewritten by plain text replacement, so ".../x_150.jpg"
                        // becomes ".../x_125.jpg", and a URL without "_150." is left unchanged.
                        artist.setImageUrl(SDIXMLHelper.getTagValue(
                              (Element) n, n.getNodeName()).
                              replace("_150.", "_125."));
                    }

            }

        return artist;
    }

    /**
     * Plain holder for artist data parsed from a release; it is used only inside this task.
     */
    class Artist {
        long sdiId;

        public long getSdiId() {
            return sdiId;
        }

        public void setSdiId(long sdiId) {
            this.sdiId = sdiId;
        }

        String name;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        String imageUrl;

        public String getImageUrl() {
            return imageUrl;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }
    }

    // This function populates the release object
    public SDIXMLRelease unmarshallRelease(Node releaseNode) {
        // Builds a new SDIXMLRelease from the release element's id attribute and child elements,
        // and also updates unmarshalledArtist when an artist child is present.
        SDIXMLRelease r = new SDIXMLRelease();
        if (releaseNode.hasAttributes()) {
            r.setSdiId(Long.valueOf(SDIXMLHelper.unmarshallAttribute(releaseNode, "id", "-1")));
        }

        NodeList nodes = releaseNode.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);

                if(n.getNodeType() == Node.ELEMENT_NODE)
                    if (n.getNodeName().equals("title")) {
                        r.setTitle(SDIXMLHelper.getTagValue((Element) n, n.getNodeName()));
                    } else if (n.getNodeName().equals("version")) {
                        r.setVersion(SDIXMLHelper.getTagValue((Element) n, "version"));
                    } else if (n.getNodeName().equals("image")) {

                        String coverUrl = SDIXMLHelper.getTagValue(
                              (Element) n, n.getNodeName());
                        // Only a cover size of 240 upgrades the image, turning "x_50.jpg" into
                        // "x_100.jpg"; any other size keeps the URL exactly as the server sent it.
                        int h = SDICoverHelper.getCoverSize(SDIApplication.getApplication().getDisplayDensity());
                        if (h == 240) {
                            coverUrl = coverUrl.replace("_50.", "_100.");
                        }

                        r.setCoverUrl(coverUrl);
                    } else if (n.getNodeName().equals("price")) {
                        //  Extract price values
                        unmarshallPrice(n, r);
                    } else if (n.getNodeName().equals("formats")) {
                        // Extract format values
                        unmarshalledFormats(n, r);
                    } else if (n.getNodeName().equals("artist")) {
                        // This assignment is a side effect on the shared field, not a value set on
                        // r; unmarshallSearchResult picks it up when it builds the row.
                        unmarshalledArtist = unmarshallArtist(n);
                    } else if (n.getNodeName().equals("releaseDate")) {
                        r.setReleaseDate(SDIXMLHelper.getTagValue(
                              (Element) n, n.getNodeName()));
                    } else if (n.getNodeName().equals("url")) {
                        r.setShareUrl(SDIXMLHelper.getTagValue(
                              (Element) n, n.getNodeName()));
                    }
            }

        return r;
    }

    // This function populates the price values in the release
    public void unmarshallPrice(Node priceNode, SDIXMLRelease r) {
        // Copies formattedPrice and value into the release as strings; a null release makes both
        // steps no-ops.
        NodeList nodes = priceNode.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
                if(n.getNodeType() == Node.ELEMENT_NODE)
                    if (n.getNodeName().equals("formattedPrice")) {
                        if (r != null) {
                            String price = SDIXMLHelper.getTagValue(
                                  (Element) n, "formattedPrice");
                            r.setFormattedPrice(price);
                        }
                    } else if (n.getNodeName().equals("value")) {
                        if (r != null) {
                            r.setPrice(SDIXMLHelper.getTagValue(
                                  (Element) n, n.getNodeName()));
                        }
                    }

            }
        }

        // This function checks the formats of the release for a supported one
    public void unmarshalledFormats(Node formatsNode, SDIXMLRelease r) {

        // Scans each format child until one is found to be supported; after that, the remaining
        // formats are skipped.
        NodeList nodes = formatsNode.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);

            if(n.getNodeType() == Node.ELEMENT_NODE)
                if (n.getNodeName().equals("format")) {
                    if(!r.hasValidFormat()){
                        unmarshalledFormat(n, r);
                    }
                }
            }

    }

    // This function marks the release as valid if the format is supported
    public void unmarshalledFormat(Node formatsNode, SDIXMLRelease r) {

        // Marks the release valid when a fileFormat value exactly matches an entry in
        // SDIConstants.SUPPORTED_MEDIA_TYPE_CODES; the comparison is case-sensitive, and it never
        // resets the flag to false.
        NodeList nodes = formatsNode.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
                if(n.getNodeType() == Node.ELEMENT_NODE)
                    if (n.getNodeName().equals("fileFormat")) {
                        String format = SDIXMLHelper.getTagValue((Element) n, n.getNodeName());
                        for(int j = 0; j < SDIConstants.SUPPORTED_MEDIA_TYPE_CODES.length;j++){
                            if(SDIConstants.SUPPORTED_MEDIA_TYPE_CODES[j].equals(format)){
                                // a valid format has been found;
                                r.setHasValidFormat(true);
                                // Setting j to the array length ends the loop after the first
                                // match, just as a break would.
                                j =SDIConstants.SUPPORTED_MEDIA_TYPE_CODES.length;
                            }
                        }
                    }
            }

    }
}
