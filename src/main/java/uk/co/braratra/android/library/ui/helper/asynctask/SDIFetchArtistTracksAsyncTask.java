package uk.co.braratra.android.library.ui.helper.asynctask;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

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
import uk.co.braratra.android.library.oauth.SDIOauthHelper;
import uk.co.braratra.android.library.oauth.SDIXMLHelper;
import uk.co.braratra.android.library.player.SDIPlayerHelper;
import uk.co.braratra.android.library.ui.helper.SDISearchResultItem;

/**
 * Fetches the top tracks of an artist.
 */
public class SDIFetchArtistTracksAsyncTask extends AsyncTask<Void, Void, Integer> {

    public static final String ARTIST_TRACK_SEARCH_STARTED = "ARTIST_TRACK_SEARCH_STARTED";
    public static final String ARTIST_TRACK_SEARCH_FINISHED = "ARTIST_TRACK_SEARCH_FINISHED";
    public static final String ARTIST_TRACK_SEARCH_ERROR = "ARTIST_TRACK_SEARCH_ERROR";

    private Activity mActivity; // a reference to the activity that started this task.
    private String mArtistName;
    private long mArtistSdiId;
    private List<SDISearchResultItem> mResults;
    private final List<SDISearchResultItem> mFetchedResults = new ArrayList<SDISearchResultItem>();
    /**
     * Overwritten by the constructor; the 10 only matters if that assignment is removed.
     */
    private int mNumberOfResults = 10; // default page size

    /**
     * Initalises the top tracks fetch for a single artist
     *
     * @param activity        the activity that started this task
     * @param artistSdiId     the sdi id for the main artist
     * @param mainArtistName  the name of the main artist
     * @param results         the current results that are showing to the user.
     * @param numberToReturn  the number of results that we should fetch for the artist
     */
    public SDIFetchArtistTracksAsyncTask(Activity activity, long artistSdiId, String mainArtistName,
                                         List<SDISearchResultItem> results, int numberToReturn) {
        this.mActivity = activity;
        this.mArtistSdiId = artistSdiId;
        this.mResults = results;
        this.mArtistName = mainArtistName;
        this.mNumberOfResults = numberToReturn;
    }

    @Override
    protected Integer doInBackground(Void... params) {

        // Name this thread to something more useful for debugging purposes
        Thread.currentThread().setName(this.getClass().getName());

        int errorResId = 0;

        // The preferences come from the application context, so the shop id survives the activity;
        // "34" is used when the user has never stored one.
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(SDIApplication.getApplication().getApplicationContext());
        String shopId = mSharedPreferences.getString("shop_id", "34");

        // Get the country code the user has chosen
        String countryCode = SDIOauthHelper.getCountryCode(mActivity);

        try {
            // artist/toptracks API Method.
            StringBuffer url = new StringBuffer();
            url.append("http://api.7digital.com/1.2/artist/toptracks");
            // Artist Id
            url.append("?artistid=");
            // The id is numeric, so encoding leaves it unchanged; country and shop id below are
            // appended raw and must already be URL-safe.
            url.append(URLEncoder.encode(String.valueOf(mArtistSdiId), "UTF-8"));
            // Country
            if (countryCode != null) {
                url.append("&country=");
                url.append(countryCode);
            }
            // Shop Id
            if (shopId != null) {
                url.append("&shopId=");
                url.append(shopId);
            }
            // Oauth Consumer Key
            url.append("&oauth_consumer_key=");
            url.append(URLEncoder.encode(mActivity.getString(R.string.oauth_consumer_key), "UTF-8"));

            // Page Size
            url.append("&pageSize=");
            url.append(URLEncoder.encode(String.valueOf(mNumberOfResults), "UTF-8"));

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
            getMethod.setHeader("User-Agent", SDIHelper.getUserAgentString(mActivity));
            HttpResponse httpResponse = httpClient.execute(getMethod);
            InputStream instream = httpResponse.getEntity().getContent();
            Header contentEncoding = httpResponse.getFirstHeader("Content-Encoding");
            // The gzip stream is wrapped only when the server says it compressed; Accept-Encoding
            // is a request, not a guarantee.
            if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                instream = new GZIPInputStream(instream);
            }
            String xmlResponse = SDIHelper.covertInputStreamToString(instream);
            errorResId = populateTopTracks(xmlResponse);

        } catch (SocketTimeoutException e) {
            // Caught before IOException because it is a subclass; both currently map to the same
            // message.
            errorResId = R.string.connectivity_lost_try_again;
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            // Encoding, protocol and parser-configuration failures leave errorResId at 0, so they
            // surface as "no results" when the list is empty.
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

        mResults.addAll(mFetchedResults);

        // Correct the error result (if required)
        if (result == 0 && mResults.size() == 0) {
            result = R.string.sorry_your_search_returned_no_results;
        }

        // Broadcast
        Intent i = new Intent(ARTIST_TRACK_SEARCH_FINISHED);
        // The extra holds a string resource id, or 0 for success; receivers read it under this
        // key.
        i.putExtra(ARTIST_TRACK_SEARCH_ERROR, result);
        mActivity.sendBroadcast(i);

        super.onPostExecute(result);
    }

    @Override
    protected void onPreExecute() {

        // Clear the result list.
        mResults.clear();
        // Broadcast
        Intent i = new Intent(ARTIST_TRACK_SEARCH_STARTED);
        mActivity.sendBroadcast(i);

        super.onPreExecute();
    }

    // XML //

    /**
     * Process results of an artists top tracks from the /artist/toptracks method of the API.
     */
    private int populateTopTracks(String xmlResponse) {

        int errorResId = 0;

        // A body with no XML declaration, such as an HTML error page, parses nothing and returns
        // 0, so onPostExecute reports it as an empty result rather than a connection error.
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
                // getBytes uses the platform default charset while the declaration may name
                // another, so non-ASCII titles depend on the two agreeing.
                Document doc = builder.parse(new ByteArrayInputStream(s.getBytes()));

                // Check the XML is valid by getting the root node and checking the
                // status attribute.
                Node response = doc.getDocumentElement();
                // A root without a status attribute throws here and lands in the generic Exception
                // catch, which maps it to the connectivity message.
                if (!response.getAttributes().getNamedItem("status").getNodeValue().equals("ok")) {
                    errorResId = R.string.connectivity_lost_try_again;
                }

                // Get list of top tracks
                if (errorResId == 0) {
                    // getElementsByTagName searches all descendants, so nested elements named
                    // "tracks" would also be unmarshalled.
                    org.w3c.dom.NodeList nl = doc.getDocumentElement().getElementsByTagName("tracks"); // /artist/toptracks returns tracks node
                    if (null != nl && nl.getLength() > 0) {

                        // Loop through the search results
                        for (int i = 0; i < nl.getLength(); i++) {
                            org.w3c.dom.Node n = nl.item(i);
                            if (n.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {

                                if (n.getNodeName().equals("tracks")) {
                                    unmarshallTracks(n);
                                }
                            }
                        }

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


    private void unmarshallTracks(org.w3c.dom.Node tracks) {

        NodeList nodes = tracks.getChildNodes();

        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                if (n.getNodeName().equals("track")) {
                    // Get the track
                    unmarshallTrack(n);
                }
            }
        }
    }

    private void unmarshallTrack(org.w3c.dom.Node trackNode) {

        SDISearchResultItem t = new SDISearchResultItem();
        t.setType(0);
        t.setEntityType(0);

        // Get Id
        if (trackNode.hasAttributes()) {
            // A missing id attribute yields -1, which excludes the track below; a non-numeric id
            // throws NumberFormatException and fails the whole parse.
            t.setSdiId(Long.valueOf(SDIXMLHelper.unmarshallAttribute(trackNode, "id", "-1")));
        }

        // Store the main artists details (as we need it to construct a hybrid search result but also that there is no artist at the track level for the results returned by /artist/toptracks)
        t.setArtistSdiId(mArtistSdiId);
        t.setArtistName(mArtistName);

        NodeList nodes = trackNode.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            org.w3c.dom.Node n = nodes.item(i);
            if (n.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
                if (n.getNodeName().equals("title")) {
                    t.setTitleOrName(SDIXMLHelper.getTagValue((Element) n, n.getNodeName()));
                } else if (n.getNodeName().equals("version")) {
                    t.setTrackVersion(SDIXMLHelper.getTagValue((Element) n, n.getNodeName()));
                } else if (n.getNodeName().equals("duration")) {
                    // The duration element is seconds as an integer; an empty or non-numeric value
                    // throws and aborts the whole response, not just this track.
                    String duration = SDIPlayerHelper.formatDurationToHoursMinutesSeconds(Integer.valueOf(SDIXMLHelper.getTagValue((Element) n, n.getNodeName())));
                    StringBuffer durationText = new StringBuffer();
                    durationText.append("(");
                    durationText.append(duration);
                    durationText.append(")");
                    t.setDuration(durationText.toString());
                } else if (n.getNodeName().equals("release")) {
                    unmarshallRelease(n, t, SDIApplication.getApplication().getDisplayDensity());
                } else if (n.getNodeName().equals("artist")) {
                    unmarshallArtist(n, t);
                }
            }
        }

        // Add to result
        if(t != null && -1L != t.getSdiId()) {
            mFetchedResults.add(t);
        }
    }

    /**
     * Fetch the release details
     */
    private void unmarshallRelease(org.w3c.dom.Node releaseNode, SDISearchResultItem t, int mDisplayDensity) {

        // Get Id
        if (releaseNode.hasAttributes()) {
            t.setReleaseSdiId(Long.valueOf(SDIXMLHelper.unmarshallAttribute(releaseNode, "id", "-1")));
        }

        // Unmarshall values of a release node
        NodeList nodes = releaseNode.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            org.w3c.dom.Node n = nodes.item(i);
            if (n.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
                if (n.getNodeName().equals("title")) {
                    t.setReleaseTitleOrArtistName(SDIXMLHelper.getTagValue((Element) n, n.getNodeName()));
                } else if (n.getNodeName().equals("version")) {
                    t.setReleaseVersion(SDIXMLHelper.getTagValue((Element) n, "version"));
                } else if (n.getNodeName().equals("image")) {
                    // Get the image url
                    String coverUrl = SDIXMLHelper.getTagValue((Element) n, n.getNodeName());
                    // On screens whose cover size is 240 the 50 px image variant is swapped for
                    // the 100 px one by rewriting the file-name suffix, e.g. "x_50.jpg" becomes
                    // "x_100.jpg".
                    if (SDICoverHelper.getCoverSize(mDisplayDensity) == 240) {
                        coverUrl = coverUrl.replace("_50.", "_100.");
                    }
                    t.setReleaseImageUrl(coverUrl);
                } else if (n.getNodeName().equals("url")) {
                    // Get the share URL
                    t.setShareUrl(SDIXMLHelper.getTagValue((Element) n, n.getNodeName()));
                }
            }
        }
    }

    /**
     * Entity represents an artists data
     */
    private void unmarshallArtist(org.w3c.dom.Node artistNode, SDISearchResultItem t) {

        // Get Id
        if (artistNode.hasAttributes()) {
            // Replaces the main artist id set in unmarshallTrack with the track-level artist when
            // present.
            t.setArtistSdiId(Long.valueOf(SDIXMLHelper.unmarshallAttribute(artistNode, "id", "-1")));
        }

        // This is the name the artist appears as on Top Tracks
        NodeList nodes = artistNode.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            org.w3c.dom.Node n = nodes.item(i);
            if (n.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
                if (n.getNodeName().equals("appearsAs")) {
                    // Replaces the main artist name, so featured artists show under the name they
                    // appear as.
                    t.setArtistName(SDIXMLHelper.getTagValue((Element) n, n.getNodeName()));
                }
            }
        }
    }


}
