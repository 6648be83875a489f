/*
 * Runs a track search against a remote web service off the UI thread and fills the calling search
 * activity's track result list from the XML reply. onPreExecute gives the activity a fresh list
 * and broadcasts the start action. doInBackground builds the GET URL, fetches the body and unzips
 * it when needed. populateShopSearchTracks then parses it and walks searchResults, searchResult
 * and track elements down into artist, release, price and format children, turning each track into
 * one result item in the shared list. onPostExecute turns an empty success into a no-results
 * error, stores any error on the activity and broadcasts the finish action with the error resource
 * id, 0 meaning success.
 */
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
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIConstants;
import uk.co.braratra.android.library.SDIHelper;
import uk.co.braratra.android.library.download.SDICoverHelper;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.oauth.SDIOauthHelper;
import uk.co.braratra.android.library.oauth.SDIXMLHelper;
import uk.co.braratra.android.library.player.SDIPlayerHelper;
import uk.co.braratra.android.library.server.SDIXMLRelease;
import uk.co.braratra.android.library.ui.SDIShopSearchActivity;
import uk.co.braratra.android.library.ui.helper.SDISearchResultItem;

/**
 * This task is responsible for calling the 7digital server to load a search
 * term for tracks.
 *
 */
public class SDIFetchTracksForSearchQueryAsyncTask extends AsyncTask<Void, Void, Integer> {
    /**
     * Broadcast actions sent on the UI thread; FINISHED carries the error resource id in the
     * EXTRA_SEARCH_ERROR extra, 0 for success.
     */
    public static final String TRACK_SEARCH_FINISHED = "uk.co.braratra.android.intent.action.TRACK_SEARCH_FINISHED";
    /**
     * Sent from onPreExecute with no extras, before any network work starts.
     */
    public static final String TRACK_SEARCH_STARTED = "uk.co.braratra.android.intent.action.TRACK_SEARCH_STARTED";

    /**
     * The raw search term; it is URL-encoded as UTF-8 when the request URL is built.
     */
    String query = null;
    /**
     * Number of results requested; the constructor always overwrites this default of 50.
     */
    int pageSize = 50;
    /**
     * Owns the result list and error state, and is also the Context used for resources, the
     * country code and broadcasts.
     */
    SDIShopSearchActivity mFragmentActivity;
    /**
     * The list set on the activity by this task; results are only ever added to this list.
     */
    private ArrayList<SDISearchResultItem> mResultItems;
    /**
     * Scratch state shared between unmarshallSearchResult and unmarshallTrack: the latter replaces
     * these when a track has artist or release children, and the former reads them straight after
     * to build the result item.
     */
    private Artist unmarshalledArtist;
    private SDIXMLRelease unmarshalledRelease;
    /**
     * Holds the track most recently parsed; it is reassigned for every track element.
     */
    private Track unmarshalledTrack;

    /**
     * Constructor.
     *
     * @param context      Context.
     * @param q            The search term.
     * @param pageSize     The size of the search.
     */
    public SDIFetchTracksForSearchQueryAsyncTask(final SDIShopSearchActivity context, final String q, final int pageSize) {
        this.query = q;
        this.pageSize = pageSize;
        this.mFragmentActivity = context;
    }

    /**
     * This method is called from the AsyncTask to perform the network
     * operations.
     *
     * @param params vararg parameters.
     */
    @Override
    protected Integer doInBackground(final Void... params) {
        // Naming the worker thread after this class makes it identifiable in thread dumps and
        // logs.
        Thread.currentThread().setName(this.getClass().getName());
        // Stays 0 unless a step below sets a string resource id, so exceptions that leave it unset
        // report success.
        Integer errorResId = 0;

        // Get the country code for this request.
        final String countryCode = SDIOauthHelper.getCountryCode(mFragmentActivity);

        try {
            final StringBuffer sb = new StringBuffer();

            final String urlString;

            // Parameters are appended in the order q, oauth_consumer_key, optional country,
            // pageSize; every value except the country code is URL-encoded.
            sb.append("http://api.7digital.com/1.2/track/search");

            sb.append("?q=");
            sb.append(URLEncoder.encode(query, "UTF-8"));

            sb.append("&oauth_consumer_key=");
            sb.append(URLEncoder.encode(mFragmentActivity.getString(R.string.oauth_consumer_key), "UTF-8"));
            // Without a country code the parameter is left out entirely rather than sent empty.
            if (countryCode != null) {
                sb.append("&country=");
                sb.append(countryCode);
            }


            sb.append("&pageSize=");
            // Example: pageSize 50 ends the URL with &pageSize=50.
            sb.append(URLEncoder.encode(String.valueOf(pageSize), "UTF-8"));

            urlString = sb.toString();

            // Set up HttpClient with a correct timeout timeout limits.
            final HttpParams httpParams = new BasicHttpParams();
            // Both the connect and the read timeouts are 30000 ms, so a stalled server ends the
            // request with an exception after 30 seconds instead of blocking the task.
            HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
            HttpConnectionParams.setSoTimeout(httpParams, 30000);

            // A new client is built for every run; nothing is shared between searches.
            final HttpClient httpClient = new DefaultHttpClient(httpParams);
            final HttpGet getMethod = new HttpGet(urlString);

            // Turn on GZIP compression, so we can get it decoded
            // before it get to the inputstream.
            getMethod.setHeader("Accept-Encoding", "gzip");

            getMethod.setHeader("User-Agent", SDIHelper.getUserAgentString(mFragmentActivity));

            // Runs the request synchronously on this background thread; connection failures
            // surface as the exceptions caught below.
            final HttpResponse response = httpClient.execute(getMethod);

            // The status line is not inspected; any body goes through the same XML path, where the
            // root status attribute decides success.
            InputStream instream = response.getEntity().getContent();

            // Handle the response.
            final Header contentEncoding = response.getFirstHeader("Content-Encoding");

            // check if the server accepted our gzip request
            if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                // if so, use GZIPInputStream
                instream = new GZIPInputStream(instream);
            }

            // Reads the whole body, gunzipped when needed, into one string before parsing.
            final String xmlResponse = SDIHelper.covertInputStreamToString(instream);
            // Parsing is the last step, so its return value becomes the result only when nothing
            // earlier throws.
            errorResId = populateShopSearchTracks(xmlResponse);
        } catch (final HttpHostConnectException e) {
            errorResId = R.string.connectivity_lost_try_again;
            e.printStackTrace();
        } catch (final SocketTimeoutException e) {
            errorResId = R.string.connectivity_lost_try_again;
            e.printStackTrace();
        } catch (final UnsupportedEncodingException e) {
            // Encoding and protocol failures only log; errorResId stays 0, so onPostExecute
            // reports them as an empty search.
            e.printStackTrace();
        } catch (final ClientProtocolException e) {
            e.printStackTrace();
        } catch (final IOException e) {
            // Any other I/O failure, including a gzip stream that cannot be read, maps to the
            // connectivity message.
            errorResId = R.string.connectivity_lost_try_again;
            e.printStackTrace();
        }

        // The value is handed to onPostExecute on the UI thread.
        return errorResId;
    }

    /**
     * This method is called when the task has been completed.
     *
     * @param result The error result from the Async task.
     */
    @Override
    protected void onPostExecute(Integer result) {
        // Example: a parse that added three items returns 0 and keeps the error cleared in
        // onPreExecute; one that added none is turned into the no-results message.
        if (result == 0) {
            if (mFragmentActivity.getmTrackResultItems().size() == 0) {
                result = R.string.sorry_your_search_returned_no_results;
                mFragmentActivity.setmTrackSearchResultError(result);
            }
        } else {
            // Non-zero results are passed to the activity unchanged.
            mFragmentActivity.setmTrackSearchResultError(result);
        }

        final Intent i = new Intent(TRACK_SEARCH_FINISHED);
        // The extra holds the possibly rewritten result, so listeners see the no-results id for an
        // empty success.
        i.putExtra("EXTRA_SEARCH_ERROR", result);
        mFragmentActivity.sendBroadcast(i);

        super.onPostExecute(result);
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground, so the list exists and the activity already
        // holds it when the background parse starts adding items; a new list per run keeps earlier
        // results out of this search.
        mResultItems = new ArrayList<SDISearchResultItem>();
        mFragmentActivity.setmTrackResultItems(mResultItems);
        // Clears any error left by an earlier search so it is not shown while this one runs.
        mFragmentActivity.setmTrackSearchResultError(0);

        final Intent i = new Intent(TRACK_SEARCH_STARTED);
        mFragmentActivity.sendBroadcast(i);

        super.onPreExecute();
    }

    /**
     * This method takes the xml response and unmarshalls it to a an object graph.
     *
     * @param xmlResponse A string representing the XML to marshall.
     * @return 0 on success or an error string resource id.
     */
    private int populateShopSearchTracks(final String xmlResponse) {
        int errorResId = 0;

        // Replies with no XML prolog are skipped and return 0, which onPostExecute turns into no
        // results because the list is empty.
        if (-1 != xmlResponse.indexOf("<?xml")) {
            // Drops anything before the prolog, such as stray text ahead of '<?xml', so the parser
            // sees the declaration first.
            final String s = xmlResponse.substring(xmlResponse.indexOf("<?xml"));

            try {
                final DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
                // Refuse DTDs where the parser allows it, so external entities are never resolved.
                try {
                    documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                } catch (ParserConfigurationException e) {
                    documentBuilderFactory.setExpandEntityReferences(false);
                }
                final DocumentBuilder builder = documentBuilderFactory
                        .newDocumentBuilder();

                // getBytes uses the platform default charset to turn the string back into bytes
                // for the parser.
                final Document doc = builder.parse(new ByteArrayInputStream(s.getBytes()));

                /** Root element. */
                final Node response = doc.getDocumentElement();
                // A root with no status attribute makes getNamedItem return null; the resulting
                // NullPointerException lands in the generic catch as a connectivity error.
                if (!response.getAttributes().getNamedItem("status").getNodeValue().equals("ok")) {
                    errorResId = R.string.connectivity_lost_try_again;
                }

                if (errorResId == 0) {

                    // getElementsByTagName matches searchResults at any depth under the root, not
                    // only direct children.
                    final NodeList nl = doc.getDocumentElement().getElementsByTagName("searchResults");

                    if (nl != null && nl.getLength() > 0) {
                        for (int i = 0; i < nl.getLength(); i++) {
                            final Node n = nl.item(i);
                            if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals("searchResults")) {
                                unmarshallSearchResults(n);
                            }
                        }

                    } else {
                        // A successful reply with no searchResults element is reported as no
                        // results straight away.
                        errorResId = R.string.sorry_your_search_returned_no_results;
                    }

                }
            } catch (SAXException e) {
                // Malformed XML only logs and returns 0; parsing fails before any item is added,
                // so this shows as no results.
                e.printStackTrace();
            } catch (final IOException e) {
                errorResId = R.string.connectivity_lost_try_again;
                e.printStackTrace();
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            } catch (FactoryConfigurationError e) {
                e.printStackTrace();
            } catch (Exception e) {
                // Catches runtime failures during the walk, such as a non-numeric id or duration;
                // items added before the failure stay in the list.
                errorResId = R.string.connectivity_lost_try_again;
                e.printStackTrace();
            }
        }

        return errorResId;
    }

    /**
     * Only direct searchResult children are handled; other elements and text nodes are skipped.
     */
    public void unmarshallSearchResults(final Node searchResults) {
        final NodeList nodes = searchResults.getChildNodes();

        for (int i = 0; i < nodes.getLength(); i++) {
            final Node n = nodes.item(i);

            if (n.getNodeType() == Node.ELEMENT_NODE) {
                if (n.getNodeName().equals("searchResult")) {
                    unmarshallSearchResult(n);
                }
            }

        }
    }

    /**
     * Each track child becomes exactly one result item, built from the track plus the artist and
     * release that unmarshallTrack left in the shared fields.
     */
    public void unmarshallSearchResult(final Node searchResult) {
        final NodeList nodes = searchResult.getChildNodes();

        for (int i = 0; i < nodes.getLength(); i++) {
            final Node n = nodes.item(i);

            if (n.getNodeType() == Node.ELEMENT_NODE) {
                if (n.getNodeName().equals("track")) {
                    // Resetting artist and release first means a track with no artist or release
                    // child gets empty objects rather than the previous track's values.
                    unmarshalledArtist = new Artist();
                    unmarshalledRelease = new SDIXMLRelease();
                    unmarshalledTrack = new Track();
                    unmarshalledTrack = unmarshallTrack(n);

                    // -1 marks a track not found in the local store.
                    long trackId = -1;
                    long releaseId = -1;

                    // Looks up a locally stored track by its remote id and type 0; when one is
                    // found, its local row id and release id are passed into the item.
                    final SDITrack track = SDITrack.getBySdiIdAndType(unmarshalledTrack.getSdiId(), 0);
                    if (track != null) {
                        releaseId = track.getReleaseId();
                        trackId = track.get_id();
                    }

                    // getDuration returns a String, so String.valueOf passes it through unchanged,
                    // and a track with no duration element gives the text "null".
                    mResultItems.add(
                            new SDISearchResultItem(
                                    unmarshalledTrack.getTitle(),
                                    unmarshalledTrack.getVersion(),
                                    unmarshalledTrack.getSdiId(),
                                    0,
                                    0,
                                    trackId,
                                    releaseId,
                                    unmarshalledRelease.getSdiId(),
                                    unmarshalledArtist.getImageUrl(),
                                    unmarshalledRelease.getTitle(),
                                    unmarshalledRelease.getVersion(),
                                    unmarshalledRelease.getCoverUrl(),
                                    String.valueOf(unmarshalledTrack.getDuration()),
                                    null,
                                    null,
                                    null,
                                    unmarshalledArtist.getName(),
                                    unmarshalledArtist.getSdiId()));
                }
            }

        }
    }

    /**
     * Besides returning the track, this replaces the shared artist and release fields when those
     * children appear, so it must run after unmarshallSearchResult resets them.
     */
    public Track unmarshallTrack(final Node track) {
        final Track t = new Track();

        if (track.hasAttributes()) {
            // unmarshallAttribute is given "-1" as its fallback; a track element with no
            // attributes at all keeps sdiId 0.
            t.setSdiId(Long.valueOf(SDIXMLHelper.unmarshallAttribute(track, "id", "-1")));
        }
        final NodeList nodes = track.getChildNodes();

        for (int i = 0; i < nodes.getLength(); i++) {
            final Node n = nodes.item(i);

            if (n.getNodeType() == Node.ELEMENT_NODE) {
                if (n.getNodeName().equals("artist")) {
                    unmarshalledArtist = unmarshallArtist(n);
                } else if (n.getNodeName().equals("release")) {
                    unmarshalledRelease = unmarshallRelease(n);
                } else if (n.getNodeName().equals("title")) {
                    t.setTitle(SDIXMLHelper.getTagValue((Element) n, n.getNodeName()));
                } else if (n.getNodeName().equals("version")) {
                    t.setVersion(SDIXMLHelper.getTagValue((Element) n, n.getNodeName()));
                } else if (n.getNodeName().equals("duration")) {
                    final StringBuffer sb = new StringBuffer();
                    sb.append("(");
                    // The numeric duration is formatted by the player helper and wrapped in
                    // parentheses, then stored as text.
                    sb.append(SDIPlayerHelper.formatDurationToHoursMinutesSeconds(Integer.valueOf(SDIXMLHelper.getTagValue((Element) n,
                            n.getNodeName()))));
                    sb.append(")");

                    t.setDuration(sb.toString());
                }
            }

        }

        return t;
    }

    /**
     * Builds an artist from its id attribute and its name and image children; other children are
     * ignored.
     */
    public Artist unmarshallArtist(final Node artist) {
        final Artist a = new Artist();

        if (artist.hasAttributes()) {
            a.setSdiId(Long.valueOf(SDIXMLHelper.unmarshallAttribute(artist, "id", "-1")));
        }
        final NodeList nodes = artist.getChildNodes();

        for (int i = 0; i < nodes.getLength(); i++) {
            final Node n = nodes.item(i);

            if (n.getNodeType() == Node.ELEMENT_NODE) {
                if (n.getNodeName().equals("name")) {
                    a.setName(SDIXMLHelper.getTagValue((Element) n, n.getNodeName()));
                } else if (n.getNodeName().equals("image")) {
                    // Example: an image URL ending in abc_150.jpg becomes abc_125.jpg; URLs
                    // without "_150." are kept as they are.
                    a.setImageUrl(SDIXMLHelper.getTagValue((Element) n, n.getNodeName()).replace("_150.", "_125."));
                }
            }

        }

        return a;
    }

    /**
     * Builds a release from the id attribute and the title, version, image, price, formats and url
     * children; price and format details are written onto the same object.
     */
    public SDIXMLRelease unmarshallRelease(final Node release) {
        final SDIXMLRelease r = new SDIXMLRelease();

        if (release.hasAttributes()) {
            r.setSdiId(Long.valueOf(SDIXMLHelper.unmarshallAttribute(release, "id", "-1")));
        }
        final NodeList nodes = release.getChildNodes();

        for (int i = 0; i < nodes.getLength(); i++) {
            final Node n = nodes.item(i);

            if (n.getNodeType() == Node.ELEMENT_NODE) {
                if (n.getNodeName().equals("title")) {
                    r.setTitle(SDIXMLHelper.getTagValue((Element) n, n.getNodeName()));
                } else if (n.getNodeName().equals("version")) {
                    r.setVersion(SDIXMLHelper.getTagValue((Element) n, "version"));
                } else if (n.getNodeName().equals("image")) {

                    String coverUrl = SDIXMLHelper.getTagValue((Element) n, n.getNodeName());
                    // Where the cover size is 240, use the larger cover image.
                    if (SDICoverHelper.getCoverSize(SDIApplication.getApplication().getDisplayDensity()) == 240) {
                        // Example: cover_50.jpg becomes cover_100.jpg when the helper reports 240;
                        // for any other size the URL is kept.
                        coverUrl = coverUrl.replace("_50.", "_100.");
                    }

                    r.setCoverUrl(coverUrl);
                } else if (n.getNodeName().equals("price")) {
                    unmarshallPrice(n, r);
                } else if (n.getNodeName().equals("formats")) {
                    unmarshalledFormats(n, r);
                } else if (n.getNodeName().equals("url")) {
                    r.setShareUrl(SDIXMLHelper.getTagValue((Element) n, n.getNodeName()));
                }
            }

        }

        return r;
    }

    /**
     * Copies formattedPrice and value into the release; both are skipped when rel is null.
     */
    public void unmarshallPrice(final Node price, final SDIXMLRelease rel) {
        final NodeList nodes = price.getChildNodes();

        for (int i = 0; i < nodes.getLength(); i++) {
            final Node n = nodes.item(i);

            if (n.getNodeType() == Node.ELEMENT_NODE) {
                if (n.getNodeName().equals("formattedPrice")) {
                    if (rel != null) {
                        final String p = SDIXMLHelper.getTagValue((Element) n, "formattedPrice");

                        rel.setFormattedPrice(p);
                    }
                } else if (n.getNodeName().equals("value")) {
                    if (rel != null) {
                        rel.setPrice(SDIXMLHelper.getTagValue((Element) n, n.getNodeName()));
                    }
                }
            }

        }
    }

    /**
     * Once any format has marked the release valid, later format elements are not examined.
     */
    public void unmarshalledFormats(final Node formats, final SDIXMLRelease rel) {
        final NodeList nodes = formats.getChildNodes();

        for (int i = 0; i < nodes.getLength(); i++) {
            final Node n = nodes.item(i);

            if (n.getNodeType() == Node.ELEMENT_NODE) {
                if (n.getNodeName().equals("format")) {
                    if (!rel.hasValidFormat()) {
                        unmarshalledFormat(n, rel);
                    }
                }
            }

        }
    }

    /**
     * Marks the release valid when a fileFormat value equals one of the supported media type codes
     * exactly, with case counted.
     */
    public void unmarshalledFormat(final Node format, final SDIXMLRelease rel) {
        final NodeList nodes = format.getChildNodes();

        for (int i = 0; i < nodes.getLength(); i++) {
            final Node n = nodes.item(i);

            if (n.getNodeType() == Node.ELEMENT_NODE) {
                if (n.getNodeName().equals("fileFormat")) {

                    final String fileFormat = SDIXMLHelper.getTagValue((Element) n, n.getNodeName());
                    for (int j = 0; j < SDIConstants.SUPPORTED_MEDIA_TYPE_CODES.length; j++) {
                        final String supportedMediaType = SDIConstants.SUPPORTED_MEDIA_TYPE_CODES[j];

                        if (supportedMediaType.equals(fileFormat)) {
                            rel.setHasValidFormat(true);
                            // Setting j to the array length ends the loop after the first match,
                            // acting as a break.
                            j = SDIConstants.SUPPORTED_MEDIA_TYPE_CODES.length;
                        }
                    }

                }
            }

        }
    }

    /**
     * Plain holder for a parsed track; the duration is kept as formatted text, not a number.
     */
    class Track {
        String title;
        String version;
        long sdiId;
        String duration;

        public long getSdiId() {
            return sdiId;
        }

        public void setSdiId(final long sdiId) {
            this.sdiId = sdiId;
        }

        public String getDuration() {
            return duration;
        }

        public void setDuration(final String duration) {
            this.duration = duration;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(final String title) {
            this.title = title;
        }

        public String getVersion() {
            return version;
        }

        public void setVersion(final String version) {
            this.version = version;
        }

    }

    /**
     * Plain holder for a parsed artist; sdiId stays 0 if the element had no attributes.
     */
    class Artist {
        String name;
        String imageUrl;
        long sdiId;

        public long getSdiId() {
            return sdiId;
        }

        public void setSdiId(final long sdiId) {
            this.sdiId = sdiId;
        }

        public String getName() {
            return name;
        }

        public void setName(final String name) {
            this.name = name;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public void setImageUrl(final String imageUrl) {
            this.imageUrl = imageUrl;
        }
    }

}
