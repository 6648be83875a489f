/*
 * Fetches artists similar to one artist from a web service in the background and parses the XML
 * reply into shop items. The request is built in doInBackground, the body is gunzipped if needed,
 * and populateArtists and unmarshallArtists walk the DOM. The result is reported by broadcasts:
 * STARTED before the work and FINISHED after it, with a message id extra that is 0 on success. Any
 * failure along the way ends as a null result, which onPostExecute reports as a connectivity
 * error. LegacyAsyncTask also copies the result into a list the caller owns.
 */
package uk.co.braratra.android.library.ui.helper.asynctask;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import nz.co.meldavia.android.tuple.JSATuple;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.SDIConstants;
import uk.co.braratra.android.library.SDIHelper;
import uk.co.braratra.android.library.eo.SDIArtistShopItem;
import uk.co.braratra.android.library.oauth.SDIXMLHelper;
import uk.co.braratra.android.library.util.SDIServerUtil;

public class SDIFetchRelatedArtistsAsyncTask extends AsyncTask<Void, Void, List<SDIArtistShopItem>> {

  /**
   * Broadcast action sent from onPostExecute, whatever the outcome.
   */
  public static final String ARTIST_SIMILAR_SEARCH_FINISHED = "ARTIST_SIMILAR_SEARCH_FINISHED";

  public static final String ARTIST_SIMILAR_SEARCH_STARTED = "ARTIST_SIMILAR_SEARCH_STARTED";

  /**
   * Name of the int extra on the FINISHED broadcast: 0 for a non-empty result, otherwise a string
   * resource id.
   */
  public static final String ARTIST_SIMILAR_SEARCH_ERROR = "ARTIST_SIMILAR_SEARCH_ERROR";

  private final SDIApplicationModel mModel;

  private Context mContext;

  private long mArtistSdiId;

  /**
   * The constructor always overwrites this value and sends it as pageSize.
   */
  private int mNumberOfResults = 10;

  public SDIFetchRelatedArtistsAsyncTask(Context context, SDIApplicationModel model, long artistSdiId, String artistName, int numberOfResults) {
    mContext = context;
    mModel = model;
    mArtistSdiId = artistSdiId;
    mNumberOfResults = numberOfResults;
  }

  @Override
  protected List<SDIArtistShopItem> doInBackground(Void... params) {
    // A null consumer token still sends the oauth_consumer_key parameter, with an empty value.
    JSATuple<String, String> oauthToken = mModel.getOauthConsumer();
    Thread.currentThread().setName(this.getClass().getName());
    String countryCode = mModel.getPreferencesModel().getCountryCode();
    HttpResponse httpResponse;
    try {

      StringBuffer buffer = new StringBuffer();
      buffer.append(SDIConstants.SEVEN_DIGITAL_SIMILAR_ARTIST_URL);
      buffer.append("?artistid=");
      buffer.append(URLEncoder.encode(String.valueOf(mArtistSdiId), "UTF-8"));

      // The country parameter is left out entirely when no country code is set.
      if (countryCode != null) {
        buffer.append("&country=");
        buffer.append(countryCode);
      }
      buffer.append("&oauth_consumer_key=").append(URLEncoder.encode(oauthToken != null ? oauthToken.getA() : "", "UTF-8"))
          .append("&pageSize=").append(URLEncoder.encode(String.valueOf(mNumberOfResults), "UTF-8"));


      HttpClient httpClient = SDIServerUtil.getHttpClient();
      HttpGet searchRequest = SDIServerUtil.getHttpGet(buffer.toString(), true, true);

      httpResponse = httpClient.execute(searchRequest);

      String response;
      InputStream in = httpResponse.getEntity().getContent();

      Header contentEncodingHeader = httpResponse.getFirstHeader("Content-Encoding");
      // The body is only unwrapped when Content-Encoding is gzip, compared ignoring case; any
      // other encoding is read as is.
      boolean gzipped = contentEncodingHeader != null && contentEncodingHeader.getValue().equalsIgnoreCase("gzip");

      GZIPInputStream gzip = gzipped ? new GZIPInputStream(in) : null;
      response = SDIHelper.covertInputStreamToString(gzip != null ? gzip : in);

      List<SDIArtistShopItem> populatedArtists = populateArtists(response);

      return populatedArtists;
    } catch (Exception e) {

    }

    // Reached when the request, the decoding or the parsing throws. The null result is what
    // onPostExecute treats as lost connectivity.
    return null;
  }

  @Override
  protected void onPostExecute(List<SDIArtistShopItem> result) {
    super.onPostExecute(result);

    // Null maps to the connectivity message and an empty list to the no-results message. For a
    // list of 3 artists the extra stays 0.
    int errorMessageId = 0;
    if (result == null) {
      errorMessageId = R.string.connectivity_lost_try_again;
    } else if (result.size() == 0) {
      errorMessageId = R.string.sorry_your_search_returned_no_results;
    }

    Intent similarIntent = new Intent(ARTIST_SIMILAR_SEARCH_FINISHED);
    similarIntent.putExtra(ARTIST_SIMILAR_SEARCH_ERROR, errorMessageId);
    mContext.sendBroadcast(similarIntent);
  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();
    Intent searchStartedIntent = new Intent(ARTIST_SIMILAR_SEARCH_STARTED);
    mContext.sendBroadcast(searchStartedIntent);
  }

  /**
   * Populate artists.
   *
   * @return the parsed artists, or null if the response status is not ok or could not be parsed
   */
  private List<SDIArtistShopItem> populateArtists(String result) {
    String response = result;

    // Drops anything before the XML declaration. If the body has no "<?xml", indexOf gives -1 and
    // substring throws. That exception reaches the catch in doInBackground, which returns null.
    response = response.substring(response.indexOf("<?xml"));
    Document dom;

    try {
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      DocumentBuilder db = dbf.newDocumentBuilder();


      dom = db.parse(new ByteArrayInputStream(response.getBytes()));

      Element docElement = dom.getDocumentElement();
      // A root element without a status attribute throws here, and the catch below turns that into
      // null.
      String status = docElement.getAttributes().getNamedItem("status").getNodeValue();

      if (!status.equals("ok")) {
        return null;
      }
      Node artistsNode;

      docElement = dom.getDocumentElement();
      // getElementsByTagName searches all descendants in document order, so only the first
      // "artists" element is used.
      NodeList artistsNodes = docElement.getElementsByTagName("artists");
      if (artistsNodes != null && artistsNodes.getLength() > 0) {
        for (int i = 0; i < artistsNodes.getLength(); i++) {

          Node artistsNod = artistsNodes.item(i);

          if (artistsNod.getNodeType() == Node.ELEMENT_NODE && artistsNod.getNodeName().equals("artists")) {
            artistsNode = artistsNod;
            int displayDensity = SDIApplication.getApplication().getDisplayDensity();
            List<SDIArtistShopItem> shopItems = unmarshallArtists(artistsNode, displayDensity);
            return shopItems;
          }
        }
      }
    } catch (Exception ex) {
    }


    return null;
  }


  /**
   * Only direct "artist" children are read. Entries whose id resolved to -1 are dropped, so the
   * list may be shorter than pageSize or empty.
   */
  private static List<SDIArtistShopItem> unmarshallArtists(Node responseNode, int displayDensity) {
    List<SDIArtistShopItem> returnList = new ArrayList<SDIArtistShopItem>();

    NodeList artistNodes = responseNode.getChildNodes();

    for (int i = 0; i < artistNodes.getLength(); i++) {
      Node artistNode = artistNodes.item(i);
      if (artistNode.getNodeType() == Node.ELEMENT_NODE && artistNode.getNodeName().equals("artist")) {
        SDIArtistShopItem object = unmarshallArtist(artistNode, displayDensity);
        if (object != null && object.getArtistSdiId() != -1) {
          returnList.add(object);
        }
      }
    }

    return returnList;
  }

  /**
   * Unmarshall artist.
   *
   * @param artistNode     the artist node
   * @param displayDensity the display density
   * @return the artist item
   */
  private static SDIArtistShopItem unmarshallArtist(Node artistNode, int displayDensity) {
    SDIArtistShopItem artist = new SDIArtistShopItem();
    artist.setType(2);
    if (artistNode.hasAttributes()) {
      // A missing id attribute becomes "-1", so the caller drops the entry. A non-numeric id
      // throws NumberFormatException, which empties the whole result to null in populateArtists.
      artist.setArtistSdiId(Long.valueOf(SDIXMLHelper.unmarshallAttribute(artistNode, "id", "-1")));
    }

    NodeList artistChildNodes = artistNode.getChildNodes();
    for (int j = 0; j < artistChildNodes.getLength(); j++) {
      Node artistChild = artistChildNodes.item(j);
      if (artistChild.getNodeType() == Node.ELEMENT_NODE) {
        if (artistChild.getNodeName().equals("name")) {
          artist.setArtistName(SDIXMLHelper.getTagValue((Element) artistChild, "name"));
        } else if (artistChild.getNodeName().equals("image")) {
          String artwork = SDIXMLHelper.getTagValue((Element) artistChild, "image");
          // Replaces every "_150." with "_125.", so "a_150.jpg" becomes "a_125.jpg"; URLs without
          // it are kept unchanged.
          String artworkUrl = artwork.replace("_150.", "_125.");
          artist.setArtistImageUrl(artworkUrl);
        }
      }
    }

    return artist;
  }

  /**
   * Fills a list the caller supplies, in addition to sending the broadcasts.
   */
  public static final class LegacyAsyncTask extends SDIFetchRelatedArtistsAsyncTask {

    private List<SDIArtistShopItem> mResults;

    public LegacyAsyncTask(Context context, SDIApplicationModel model, long artistSdiId, String artistName, List<SDIArtistShopItem> results, int numberOfResults) {
      super(context, model, artistSdiId, artistName, numberOfResults);
      // The list is required because onPostExecute clears it and refills it.
      if (results == null) {
        throw new IllegalArgumentException();
      }
      mResults = results;
    }

    @Override
    protected void onPostExecute(List<SDIArtistShopItem> result) {
      // A failed fetch leaves the caller's list empty rather than stale. The list is filled before
      // the broadcast, so receivers already see the new contents.
      mResults.clear();
      mResults.addAll(result != null ? result : new ArrayList<SDIArtistShopItem>());

      super.onPostExecute(result);
    }
  }
}
