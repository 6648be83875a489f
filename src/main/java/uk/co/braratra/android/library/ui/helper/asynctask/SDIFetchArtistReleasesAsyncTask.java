/*
 * Requests an artist's releases from the server on a background thread and appends each parsed
 * release to a list owned by the caller. onPreExecute clears that list and broadcasts a started
 * intent. doInBackground builds the query URL, runs the GET, gunzips the body when the response
 * says so and hands the text to populateReleases, which walks releases and release elements and
 * calls unmarshallRelease and unmarshallDownload for each item. The resulting string resource id,
 * with 0 meaning success, goes to onPostExecute, which broadcasts a finished intent carrying that
 * id and the release type. The list is written from the worker thread between those two
 * broadcasts.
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
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import nz.co.meldavia.android.tuple.JSATuple;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.SDIConstants;
import uk.co.braratra.android.library.SDIHelper;
import uk.co.braratra.android.library.download.SDICoverHelper;
import uk.co.braratra.android.library.eo.SDIReleaseShopItem;
import uk.co.braratra.android.library.oauth.SDIXMLHelper;
import uk.co.braratra.android.library.util.SDIServerUtil;
import uk.co.braratra.android.library.util.SDIXmlUtil;

/**
 * This asynchronously fetches artist releases from the server
 */
@Deprecated
public class SDIFetchArtistReleasesAsyncTask extends AsyncTask<Void, Void, Integer> {

    /**
     * Intent action sent from onPreExecute before the request begins, carrying the release type
     * under ARTIST_RELEASE_SEARCH_TYPE.
     */
    public static final String ARTIST_RELEASE_SEARCH_STARTED    = "ARTIST_RELEASE_SEARCH_STARTED";
    /**
     * Intent action sent from onPostExecute, carrying the error resource id under
     * ARTIST_RELEASE_SEARCH_ERROR together with the release type.
     */
    public static final String ARTIST_RELEASE_SEARCH_FINISHED   = "ARTIST_RELEASE_SEARCH_FINISHED";
    /**
     * Extra key for an int string resource id; 0 is sent only when the search succeeded and added
     * at least one release.
     */
    public static final String ARTIST_RELEASE_SEARCH_ERROR      = "ARTIST_RELEASE_SEARCH_ERROR";
    public static final String ARTIST_RELEASE_SEARCH_TYPE       = "ARTIST_RELEASE_SEARCH_TYPE";

    private Activity mActivity;
    /**
     * Supplies the OAuth consumer, the shop id and the country code that doInBackground reads.
     */
    private final SDIApplicationModel mModel;
    private long mArtistSdiId;
    private String mArtistName;
    /**
     * Caller-supplied list that this task clears in onPreExecute and fills on the worker thread; a
     * release is added only when its id is not -1.
     */
    private List<SDIReleaseShopItem> mResults;
    /**
     * Sent as the pageSize parameter; both constructors overwrite this default of 10.
     */
    private int mNumberOfResults     = 10;
    /**
     * Sent URL-encoded as the type parameter and echoed in both broadcasts; the shorter
     * constructor passes album.
     */
    private String mReleaseType;


    /**
     * Create new instance
     *
     * @param activity The activity to notify
     * @param applicationModel Application model
     * @param artistSdiId The artist id
     * @param artistName The artists name
     * @param results The results
     * @param pageSize Page size
     */
    public SDIFetchArtistReleasesAsyncTask(Activity activity,
                                           SDIApplicationModel applicationModel,
                                           long artistSdiId,
                                           String artistName,
                                           List<SDIReleaseShopItem> results,
                                           int pageSize) {
        // Delegates with album as the release type.
        this(activity, applicationModel, artistSdiId, artistName, results, pageSize, "album");
    }

    /**
     * Create new instance
     *
     * @param activity The activity to notify
     * @param applicationModel  Application model
     * @param artistSdiId       Artist id
     * @param artistName        Artist name
     * @param results           Search results
     * @param pageSize          Page size
     * @param releaseType       Release type
     */
    public SDIFetchArtistReleasesAsyncTask(Activity activity,
                                           SDIApplicationModel applicationModel,
                                           long artistSdiId,
                                           String artistName,
                                           List<SDIReleaseShopItem> results,
                                           int pageSize, String releaseType) {
        super();

        this.mActivity          = activity;
        this.mModel             = applicationModel;
        this.mArtistSdiId      = artistSdiId;
        this.mResults          = results;
        this.mArtistName       = artistName;
        this.mNumberOfResults  = pageSize;
        this.mReleaseType      = releaseType;
    }

    /**
     * Execute
     *
     * @param params Params
     * @return the error string resource id, or 0 on success
     */
    @Override
    protected Integer doInBackground(Void... params) {

        // init
        Thread.currentThread().setName(getClass().getName());

        // vars
        int errorStringResourceId                 = R.string.connectivity_lost_try_again;

        // request parameters
        JSATuple<String, String> consumerKey                   = mModel.getOauthConsumer();
        // A null shop id or null country code leaves that parameter out of the query.
        String shopId                               = mModel.getPreferencesModel().getShopId();
        String countryCode                          = mModel.getPreferencesModel().getCountryCode();

        try {

            // build url
            final StringBuffer urlStringBuffer                          = new StringBuffer();

            // request
            urlStringBuffer.append(SDIConstants.SEVEN_DIGITAL_ARTIST_RELEASES_URL);
            urlStringBuffer.append("?artistid=");
            urlStringBuffer.append(URLEncoder.encode(String.valueOf(this.mArtistSdiId), "UTF-8"));

            // append country code
            if (null != countryCode) {
                urlStringBuffer.append("&country=");
                urlStringBuffer.append(countryCode);
            }

            // append shop id
            if (null != shopId) {
                urlStringBuffer.append("&shopId=");
                urlStringBuffer.append(shopId);
            }

            // add consumer key
            urlStringBuffer.append("&oauth_consumer_key=");
            // A null consumer tuple sends an empty key, and only the first element of the tuple is
            // used.
            urlStringBuffer.append(URLEncoder.encode(null != consumerKey ? consumerKey.getA() : "", "UTF-8"));

            // filters
            urlStringBuffer.append("&pageSize=");
            urlStringBuffer.append(URLEncoder.encode(String.valueOf(mNumberOfResults), "UTF-8"));
            urlStringBuffer.append("&type=");
            // Example: with artist id 42, country GB, no shop id, page size 10 and type album, the
            // URL ends ?artistid=42&country=GB&oauth_consumer_key=KEY&pageSize=10&type=album,
            // where KEY is the encoded consumer key.
            urlStringBuffer.append(URLEncoder.encode(mReleaseType, "UTF-8"));

            // init http client
            final HttpClient httpClient                                 = SDIServerUtil.getHttpClient();
            final HttpGet httpGetRequest                                = SDIServerUtil.getHttpGet(urlStringBuffer.toString(), true, true);

            // make request
            final HttpResponse response                                 = httpClient.execute(httpGetRequest);
            final InputStream inputStream                               = response.getEntity().getContent();

            // check for gzip
            final Header contentEncoding                                = response.getFirstHeader("Content-Encoding");
            // Gunzips only when the Content-Encoding header is gzip, compared case-insensitively.
            final InputStream processedInputStream                      = (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) ? new GZIPInputStream(inputStream) : inputStream;

            // convert to string
            final String response_body                                  = SDIHelper.covertInputStreamToString(processedInputStream);

            // parse
            errorStringResourceId                                       = this.populateReleases(response_body);


        }
        catch (SocketTimeoutException ex) {
            // A timeout keeps the connectivity error set before the request, so the finished
            // broadcast reports it.
            ex.printStackTrace();
        }
        catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();

            // clear error
            errorStringResourceId               = 0;
        }
        catch (ClientProtocolException ex) {
            ex.printStackTrace();

            // clear error
            errorStringResourceId              = 0;
        }
        catch (IOException ex) {
            // Other I/O failures also keep the connectivity error set before the request.
            ex.printStackTrace();

        }


        // This holds populateReleases's result only if the request and the read both completed;
        // otherwise it is the value left by the matching handler.
        return errorStringResourceId;
    }

    /**
     * Finished
     *
     * @param resultResourceId Error string
     */
    @Override
    protected void onPostExecute(Integer resultResourceId) {

        // check
        if((resultResourceId == 0) && (mResults.size() == 0)) {
            // An empty list always ends with a nonzero id here. Example: a response with status ok
            // but no release elements returns 0 with nothing added, so the no-results message is
            // sent instead.
            resultResourceId = R.string.sorry_your_search_returned_no_results;
        }

        // create
        final Intent intent = new Intent(SDIFetchArtistReleasesAsyncTask.ARTIST_RELEASE_SEARCH_FINISHED);

        // set
        intent.putExtra(SDIFetchArtistReleasesAsyncTask.ARTIST_RELEASE_SEARCH_ERROR, resultResourceId);
        intent.putExtra(SDIFetchArtistReleasesAsyncTask.ARTIST_RELEASE_SEARCH_TYPE, mReleaseType);

        // finish download
        this.mActivity.sendBroadcast(intent);

        // super
         super.onPostExecute(resultResourceId);

    }

    /**
     * Execute
     */
    @Override
    protected void onPreExecute() {

        // clear
        mResults.clear();

        // create
        final Intent intent                 = new Intent(SDIFetchArtistReleasesAsyncTask.ARTIST_RELEASE_SEARCH_STARTED);

        // set
        intent.putExtra(SDIFetchArtistReleasesAsyncTask.ARTIST_RELEASE_SEARCH_TYPE, mReleaseType);

        // tell the activity start
        this.mActivity.sendBroadcast(intent);

        // super
        super.onPreExecute();

    }

    /**
     * Populate
     *
     * @param xml XML
     * @return  the error string resource id, or 0 if there was no error
     */
    private int populateReleases(String xml) {

        // result
        int errorStringResourceId             = 0;

        // remove leading
        int index1                              = xml.indexOf("<?xml");
        // Any text before the XML declaration is dropped. A body with no <?xml at all skips
        // parsing and returns 0, which onPostExecute turns into the no-results message because the
        // list was cleared.
        if (-1 != index1) {

            // get sub string
            xml                                 = xml.substring(xml.indexOf("<?xml"));

            // parse xml
            try {

                // create parser
                DocumentBuilderFactory parserFactory = DocumentBuilderFactory.newInstance();

                // do not resolve external entities where the parser supports it
                try {
                    // Turning off external general and parameter entities keeps the parser from
                    // loading entity definitions from outside the document. A parser that rejects
                    // a feature throws ParserConfigurationException, which is ignored so parsing
                    // still goes ahead.
                    parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                }
                catch (ParserConfigurationException ex) {
                    // feature not supported by this parser
                }

                DocumentBuilder parser          = parserFactory.newDocumentBuilder();

                // document
                Document doc                    = parser.parse(new ByteArrayInputStream(xml.getBytes()));

                // set result
                boolean statusOk                = doc.getDocumentElement().getAttributes().getNamedItem("status").getNodeValue().equals("ok");

                // check
                if (!statusOk) {
                    // Any status other than ok on the root element sets the connectivity error and
                    // skips item parsing. A missing status attribute makes getNamedItem return
                    // null, and the resulting NullPointerException is caught below as Exception
                    // with the same error.
                    errorStringResourceId        = R.string.connectivity_lost_try_again;
                }

                // check
                if (0 == errorStringResourceId) {

                    // import
                    NodeList nodeList               = doc.getDocumentElement().getElementsByTagName("releases");

                    // check
                    if (null != nodeList && nodeList.getLength() > 0) {

                        // getElementsByTagName searches all descendants, so each releases element
                        // at any depth is unmarshalled, in document order.
                        for (int s = 0; s < nodeList.getLength(); s++) {

                            // node
                            Node parentNode     = nodeList.item(s);

                            // process
                            if (parentNode.getNodeType() == Node.ELEMENT_NODE) {

                                final String nodeName = parentNode.getNodeName();

                                if (nodeName.equals("releases")) {

                                    // The display density is read for each releases element and
                                    // passed down to choose thumbnail sizes.
                                    unmarshallReleases(parentNode, SDIApplication.getDisplayDensity());

                                }
                            }
                        }
                    }

                }



            }
            catch (SAXException ex) {
                // A parse failure happens before any item is added and leaves the result at 0,
                // which onPostExecute reports as no results.
                ex.printStackTrace();

            }
            catch (IOException ex) {
                ex.printStackTrace();

                // error
                errorStringResourceId    = R.string.connectivity_lost_try_again;
            }
            catch (ParserConfigurationException ex) {
                ex.printStackTrace();

            }
            catch (FactoryConfigurationError ex) {
                ex.printStackTrace();

            }
            catch (Exception ex) {
                // Catches failures from the unmarshalling methods, such as a non-numeric release
                // id; items added before the failure stay in the list, yet the connectivity error
                // is reported.
                ex.printStackTrace();

                // error
                errorStringResourceId    = R.string.connectivity_lost_try_again;
            }

        }

        return errorStringResourceId;
    }

    /**
     * Unmarshall releases
     *
     * @param nodeToUnmarshall  Node to unmarshall
     * @param displayDensity    Display density
     */
    private void unmarshallReleases(Node nodeToUnmarshall, int displayDensity) throws Exception {

        // child nodes
        final NodeList nodeList                = nodeToUnmarshall.getChildNodes();

        // Only direct release children are handled, and other elements and text nodes are skipped.
        for (int index = 0; index < nodeList.getLength(); index++) {

            // node
            Node node                               = nodeList.item(index);

            // process
            if (node.getNodeType() == Node.ELEMENT_NODE) {

                final String nodeName               = node.getNodeName();

                // call
                if (nodeName.equals("release")) {

                    // Each release child yields at most one item in mResults.
                    unmarshallRelease(node, displayDensity);

                }

            }

        }

    }

    /**
     * Unmarshall a release item
     *
     * @param nodeToUnmarshall Node to unmarshall
     * @param displayDensity Display density
     * @throws Exception on parse errors
     */
    private void unmarshallRelease(Node nodeToUnmarshall, int displayDensity) throws Exception {

        // create
        final SDIReleaseShopItem item      = new SDIReleaseShopItem(0);

        // set defaults
        item.setType(0);

        // attr for id
        if (nodeToUnmarshall.hasAttributes()) {

            // import id
            final long sdiId               = Long.valueOf(SDIXMLHelper.unmarshallAttribute(nodeToUnmarshall, "id", "-1"));

            // set
            item.setReleaseSdiId(sdiId);

        }

        // set artist name and id
        item.setArtistSdiId(this.mArtistSdiId);
        // The artist id and name come from the task rather than the XML, so every item carries the
        // artist the query was built for.
        item.setArtistName(this.mArtistName);

        // child nodes
        final NodeList nodeList                = nodeToUnmarshall.getChildNodes();

        for (int index = 0; index < nodeList.getLength(); index++) {

            // node
            final Node node                         = nodeList.item(index);

            if (node.getNodeType() == Node.ELEMENT_NODE) {

                // process
                if (node.getNodeType() == Node.ELEMENT_NODE) {

                    // call
                    if (node.getNodeName().equals("title")) {

                        item.setReleaseTitle(SDIXMLHelper.getTagValue((Element) node, node.getNodeName()));

                    }
                    else if (node.getNodeName().equals("version")) {

                        item.setReleaseVersion(SDIXMLHelper.getTagValue((Element) node, "version"));

                    }
                    else if (node.getNodeName().equals("image")) {

                        // set
                        String thumbnailUrl         = SDIXMLHelper.getTagValue((Element) node, node.getNodeName());

                        // determine the best image size
                        if (240 == SDICoverHelper.getCoverSize(displayDensity)) {
                            // Example: when the cover size for this density is 240, a thumbnail
                            // ending _50.jpg is rewritten to _100.jpg; at other densities the
                            // server's URL is kept.
                            thumbnailUrl            = thumbnailUrl.replace("_50.", "_100.");
                        }

                        // set
                        item.setReleaseImageUrl(thumbnailUrl);

                    }
                    else if (node.getNodeName().equals("download")) {

                        // The package list and release date come from the download element through
                        // SDIXmlUtil.
                        this.unmarshallDownload(node, item);

                    }
                    else if (node.getNodeName().equals("url")) {

                        // cache raw share url
                        String url      = SDIXMLHelper.getTagValue((Element) node, node.getNodeName());

                        // set
                        item.setRawShareUrl(url);

                    }

                }

            }

        }

        // check if release id exists, else ignore object
        if (-1 != item.getReleaseSdiId()) {

            // add to results
            this.mResults.add(item);

        }

    }

    /**
     * Unmarshall download
     *
     * @param nodeToUnmarshall  Node to unmarshall
     * @param item              Item
     */
    private void unmarshallDownload(Node nodeToUnmarshall, SDIReleaseShopItem item) throws Exception {

        // parse download
        final SDIXmlUtil.XmlDownload download            = SDIXmlUtil.parseDownload(nodeToUnmarshall);

        // set
        item.setPackages(download.getPackages());
        // This runs for each download child of a release, so a later download element overwrites
        // the packages and date set by an earlier one.
        item.setReleaseDate(download.getReleaseDate());

    }

}
