package uk.co.braratra.android.library.ui.helper.asynctask;

import android.content.Intent;
import android.os.AsyncTask;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;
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
import uk.co.braratra.android.library.SDIHelper;
import uk.co.braratra.android.library.oauth.SDIOauthHelper;
import uk.co.braratra.android.library.oauth.SDIXMLHelper;
import uk.co.braratra.android.library.ui.SDIShopSearchActivity;
import uk.co.braratra.android.library.ui.helper.SDISearchResultItem;

/**
 * Fetches the artists for the query specified and populates the ArtistResult List.
 */
public class SDIFetchArtistsForSearchQueryAsyncTask extends AsyncTask<Void, Void, Integer> {

    public static final String ARTIST_SEARCH_STARTED = "uk.co.braratra.android.intent.action.ARTIST_SEARCH_STARTED";
    public static final String ARTIST_SEARCH_FINISHED = "uk.co.braratra.android.intent.action.ARTIST_SEARCH_FINISHED";

    /**
     * Results and the error code live on the activity, not on this task, so the activity must
     * outlive the task.
     */
    SDIShopSearchActivity mFragmentActivity;
    String query = null;
    int pageSize = 50;
    /**
     * The list set on the activity by this task; results are only ever added to this list.
     */
    private ArrayList<SDISearchResultItem> mResultItems;

    /**
     * Creates an artist search instance for the activity specified
     *
     * @param activity       a reference to the search activity
     * @param searchQuery    the search query to perform
     * @param artistPageSize the number of artists to fetch
     */
    public SDIFetchArtistsForSearchQueryAsyncTask(SDIShopSearchActivity activity, String searchQuery, int artistPageSize) {
        query = searchQuery;
        this.pageSize = artistPageSize;
        this.mFragmentActivity = activity;
    }

    @Override
    protected Integer doInBackground(Void... params) {

        // Name this thread to something more useful for debugging purposes
        Thread.currentThread().setName(this.getClass().getName());

        // 0 means success; any other value is a string resource id shown to the user.
        Integer errorResId = 0;

        // Get the country code
        String countryCode = SDIOauthHelper.getCountryCode(mFragmentActivity);

        try {
            // Build URL String.

            StringBuffer url = new StringBuffer();
            url.append("http://api.7digital.com/1.2/artist/search"); // Base URL for artist/search
            // Add the query
            url.append("?");
            url.append("q=");
            // The query is URL-encoded as UTF-8; a null query throws NullPointerException, which
            // none of the catch blocks handle.
            url.append(URLEncoder.encode(query, "UTF-8"));
            // Add the OAuth Consumer Key
            url.append("&");
            url.append("oauth_consumer_key=");
            url.append(URLEncoder.encode(mFragmentActivity.getString(R.string.oauth_consumer_key), "UTF-8"));
            // Country
            if (countryCode != null) {
                // countryCode is appended unencoded and must already be URL-safe.
                url.append("&country=" + countryCode);
            }
            // Add the page size
            url.append("&");
            url.append("pageSize");
            url.append("=");
            url.append(URLEncoder.encode(String.valueOf(pageSize), "UTF-8"));

            // Set the timeout in milliseconds until a connection is established. The default value is zero, that means the timeout is not used.
            int timeoutConnection = 30000;
            HttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            // Set the default socket timeout (SO_TIMEOUT)
            // in milliseconds which is the timeout for waiting for data.
            int timeoutSocket = 30000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

            // Create a new HttpClient
            HttpClient httpClient = new DefaultHttpClient(httpParameters);
            // Perform a GET request to fetch the XML.
            HttpGet getMethod = new HttpGet(url.toString());
            getMethod.setHeader("Accept-Encoding", "gzip");
            getMethod.setHeader("User-Agent", SDIHelper.getUserAgentString(mFragmentActivity));
            HttpResponse httpResponse = httpClient.execute(getMethod);
            InputStream instream = httpResponse.getEntity().getContent();
            httpResponse.getFirstHeader("Content-Encoding");
            Header contentEncoding = httpResponse.getFirstHeader("Content-Encoding");
            if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                instream = new GZIPInputStream(instream);
            }
            String xmlResponse = SDIHelper.covertInputStreamToString(instream);
            errorResId = populateShopSearchArtists(xmlResponse);

        } catch (HttpHostConnectException e) {
            // Listed before IOException, its superclass, so it is reached; the result is the same
            // connectivity message either way.
            errorResId = R.string.connectivity_lost_try_again;
            e.printStackTrace();
        } catch (SocketTimeoutException e) {
            errorResId = R.string.connectivity_lost_try_again;
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            // These leave errorResId at 0, so onPostExecute reports an empty list as "no results".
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

        // Correct the error result (if required)
        if (result == 0) {
            if (mFragmentActivity.getmArtistResultItems().size() == 0) {
                result = R.string.sorry_your_search_returned_no_results;
                mFragmentActivity.setmArtistSearchResultError(result);
            }
        } else {
            // Error fetching the result
            mFragmentActivity.setmArtistSearchResultError(result);
        }

        // Broadcast
        Intent i = new Intent(ARTIST_SEARCH_FINISHED);
        // Receivers read the resource id, or 0 for success, under this key.
        i.putExtra("EXTRA_SEARCH_ERROR", result);
        mFragmentActivity.sendBroadcast(i);

        super.onPostExecute(result);
    }

    @Override
    protected void onPreExecute() {
        // A fresh list replaces the old one before the background thread starts adding, so a
        // previous search's results are never mixed in.
        mResultItems = new ArrayList<SDISearchResultItem>();
        mFragmentActivity.setmArtistResultItems(mResultItems);
        // Reset so a previous search's error is not shown while this one runs.
        mFragmentActivity.setmArtistSearchResultError(0);

        // Broadcast
        Intent i = new Intent(ARTIST_SEARCH_STARTED);
        mFragmentActivity.sendBroadcast(i);

        super.onPreExecute();
    }


    /*
     * Artist Search Result Fetching.
     */

    /**
     * Process the xml response when searching for Artists.
     *
     * @return integer denoting the success of the search.
     */
    private int populateShopSearchArtists(String xmlResponse) {

        int errorResId = 0;

        // Without an XML declaration nothing is parsed and 0 is returned, which onPostExecute
        // turns into "no results".
        if (-1 != xmlResponse.indexOf("<?xml")) {

            // Process the XML Response
            String s = xmlResponse.substring(xmlResponse.indexOf("<?xml"));
            try {
                // BUILD THE DOCUMENT
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // Refuse DOCTYPE declarations so that external entities are never resolved
                try {
                    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                } catch (ParserConfigurationException e) {
                    // feature not supported by this parser
                }
                DocumentBuilder builder = factory.newDocumentBuilder();
                // Bytes use the platform default charset; if it differs from the declared encoding
                // non-ASCII names can be mangled.
                Document doc = builder.parse(new ByteArrayInputStream(s.getBytes()));

                // Check the XML is valid by getting the root node and checking the
                // status attribute.
                Node response = doc.getDocumentElement();
                // A missing status attribute throws NullPointerException, caught below as a
                // connectivity error.
                if (!response.getAttributes().getNamedItem("status").getNodeValue().equals("ok")) {
                    errorResId = R.string.connectivity_lost_try_again;
                }

                // Get list of search results
                if (errorResId == 0) {
                    org.w3c.dom.NodeList nl = doc.getDocumentElement().getElementsByTagName("searchResults");
                    if (null != nl && nl.getLength() > 0) {

                        // Loop through the search results
                        for (int i = 0; i < nl.getLength(); i++) {
                            org.w3c.dom.Node n = nl.item(i);
                            if (n.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {

                                if (n.getNodeName().equals("searchResults")) {
                                    unmarshallSearchResults(n);
                                }
                            }
                        }

                    } else {
                        // No results found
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

    public void unmarshallSearchResults(org.w3c.dom.Node searchResults) {

        NodeList nodes = searchResults.getChildNodes();

        for (int i = 0; i < nodes.getLength(); i++) {
            org.w3c.dom.Node n = nodes.item(i);
            if (n.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
                if (n.getNodeName().equals("searchResult")) {
                    // Get the search result
                    unmarshallSearchResult(n);
                }

            }
        }
    }

    /**
     * Held as a field but only used within one searchResult iteration; each artist element
     * replaces it.
     */
    private Artist unmarshalledArtist;

    public void unmarshallSearchResult(org.w3c.dom.Node searchResult) {

        NodeList nodes = searchResult.getChildNodes();

        for (int i = 0; i < nodes.getLength(); i++) {
            org.w3c.dom.Node n = nodes.item(i);
            if (n.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {

                if (n.getNodeName().equals("artist")) {

                    // Unmarshall and add to list
                    unmarshalledArtist = new Artist();
                    // The instance created on the line above is discarded and replaced by this
                    // one.
                    unmarshalledArtist = unmarshallArtist(n);
                    // Artists without a name element are skipped; a missing id attribute leaves
                    // sdiId at 0, not -1.
                    if (unmarshalledArtist.getName() != null) {
                        // Item type 2 marks an artist row; the -1 and empty release fields mark
                        // values that do not apply to artists.
                        mResultItems.add(new SDISearchResultItem(
                                unmarshalledArtist.getName(), // title
                                null, // track version
                                unmarshalledArtist.getSdiId(), // sdi id
                                2,  // item type
                                -1, // no track number
                                -1L, // no release sdi id
                                -1L, // no release number
                                -1L, // no album disc number
                                unmarshalledArtist.getImageUrl(), // image url
                                unmarshalledArtist.getName(), // artistName
                                null, // track duration
                                null, // share URL
                                null, // preview URL
                                "", // release title
                                "", // release version
                                "", // release artist
                                unmarshalledArtist.getName(), // main artist name
                                unmarshalledArtist.getSdiId() // main artist sdi id
                        ));
                    }


                }

            }
        }
    }

    /**
     * Represents an artist
     */
    class Artist {
        long sdiId;
        String name;
        String imageUrl;

        public long getSdiId() {
            return sdiId;
        }

        public void setSdiId(long sdiId) {
            this.sdiId = sdiId;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }
    }

    public Artist unmarshallArtist(org.w3c.dom.Node artistNode) {

        Artist a = new Artist();

        // Get Id
        if (artistNode.hasAttributes()) {
            // Non-numeric ids throw NumberFormatException, aborting the whole parse into the
            // connectivity error.
            a.setSdiId(Long.valueOf(SDIXMLHelper.unmarshallAttribute(artistNode, "id", "-1")));
        }

        // Unmarshall values of an artist
        NodeList nodes = artistNode.getChildNodes();

        for (int i = 0; i < nodes.getLength(); i++) {
            org.w3c.dom.Node n = nodes.item(i);
            if (n.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
                if (n.getNodeName().equals("name")) {
                    a.setName(SDIXMLHelper.getTagValue((Element) n, n.getNodeName()));
                } else if (n.getNodeName().equals("image")) {
                    // Get the image url
                    a.setImageUrl(SDIXMLHelper.getTagValue((Element) n, n.getNodeName()).replace("_150.", "_125."));
                }
            }
        }

        return a;
    }
}
