package uk.co.braratra.android.library.eo.server.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.tuple.JSATuple;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIConstants;
import uk.co.braratra.android.library.SDIHelper;
import uk.co.braratra.android.library.oauth.SDIXMLHelper;
import uk.co.braratra.android.library.ui.helper.SDIReleaseRecommendedItem;
import uk.co.braratra.android.library.util.SDIServerUtil;
import uk.co.braratra.android.library.util.SDIXmlUtil;

/**
 * This task is to download a collection of recommended releases for an given release ID
 */
public class SDIGetRecommendedReleasesJob extends JSABackgroundJob.SimpleBackgroundJob<List<SDIReleaseRecommendedItem>> {
  /**
   * Instance state: results accumulate across calls, so reusing one job instance for a second
   * execute appends to the earlier list.
   */
  private List<SDIReleaseRecommendedItem> mReleaseRecommendedItems = new ArrayList<SDIReleaseRecommendedItem>();

  /**
   * Builds the Bundle for a RecommendedReleases request
   *
   * @param releaseSdiId the release ID that we wish to retrieve recommendations for
   * @return the Bundle holding the release ID
   */
  public static Bundle buildBundle(final long releaseSdiId) {
    final Bundle bundle = new Bundle();
    bundle.putLong(RELEASE_SDI_ID, releaseSdiId);
    return bundle;
  }

  /**
   * Method to handle the actual retrieval of recommended releases
   * <p/>
   * This method performs the actual request on the server and unmarshalls the response from the server into a collection of SDIReleaseRecommendedItem
   * objects. This collection is returned to the caller.
   *
   * @param bundle a bundle to carry any data associated with the data we are requesting
   */
  @Override
  public List<SDIReleaseRecommendedItem> execute(final Context context,
                                                 final Bundle bundle,
                                                 final Handler callingHandler,
                                                 final JSAStoppableProcess stoppableProcess) throws Exception {

    // local vars
    final long releaseSdiId = bundle.getLong(RELEASE_SDI_ID);
    // A missing consumer yields an empty oauth_consumer_key value rather than omitting the
    // parameter.
    final JSATuple<String, String> oAuthConsumer = SDIApplication.getApplicationModel().getOauthConsumer();

    String countryCode;
    StringBuilder builder;
    List<JSATuple<String, String>> queryParams;

    // SDI Id is a mandatory field
    if (releaseSdiId == -1L) {
      throw new IllegalArgumentException();
    }

    // Get the requisite country code from the preferences store
    countryCode = SDIApplication.getApplicationModel().getPreferencesModel().getCountryCode();

    // populating per-request parameters
    builder = new StringBuilder(SDIConstants.SEVEN_DIGITAL_RELEASE_RECOMMEND_URL);
    queryParams = new ArrayList<JSATuple<String, String>>();
    queryParams.add(new JSATuple<String, String>("releaseid", Long.toString(releaseSdiId)));
    queryParams.add(new JSATuple<String, String>("oauth_consumer_key", oAuthConsumer != null ? oAuthConsumer.getA() : ""));
    // Assumes the stored country code is non-null; null here throws and ends the job with an
    // exception.
    queryParams.add(new JSATuple<String, String>("country", countryCode.toLowerCase(Locale.US)));
    queryParams.add(new JSATuple<String, String>("lang", Locale.getDefault().getLanguage()));
    queryParams.add(new JSATuple<String, String>("usageTypes", "download"));

    // appending the url
    Collections.sort(queryParams, SDIServerUtil.SORT_ALPHABETICAL_BY_KEY);
    builder.append("?").append(SDIServerUtil.buildUrlParameterString(queryParams));

    // sending the request
    final HttpClient httpClient = SDIServerUtil.getHttpClient();
    final HttpGet httpGet = SDIServerUtil.getHttpGet(builder.toString(), true, true);

    // response from the server
    final HttpResponse httpResponse = httpClient.execute(httpGet);

    // getting the original content from the server
    final InputStream inputStream;
    final InputStream responseStream;

    inputStream = httpResponse.getEntity().getContent();
    final Header contentEncoding = httpResponse.getFirstHeader("Content-Encoding");
    responseStream = contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")
        ? new GZIPInputStream(inputStream) : inputStream;
    final String response = SDIHelper
        .covertInputStreamToString(responseStream);

    // unmarshalling the response from the server
    final int resultCode = populateReleasesByTag(response);
    if (resultCode != 0) {
      throw new Exception(context.getString(resultCode));
    }
    return mReleaseRecommendedItems;
  }

  /**
   * Parses the responses from the endpoint and generates list of SDIReleaseRecommendedItem
   *
   * @param response the original service response
   * @return result code
   */
  private int populateReleasesByTag(String response) {
    // must contain an XML document
    if (response.contains("<?xml")) {
      // parsing an XML document
      response = response.substring(response.indexOf("<?xml"));

      Document document;
      int recommendedItemCount;
      NodeList nodeList;

      try {
        document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new ByteArrayInputStream(response.getBytes()));

        // the status must be ok
        String status = document.getDocumentElement().getAttributes().getNamedItem("status").getNodeValue();

        if (!status.equals("ok")) {
          return R.string.sorry_your_search_returned_no_results;
        }

        // getting the release recommendation nodes
        nodeList = document.getDocumentElement().getElementsByTagName("recommendations");

        // No recommendations element is reported with the network error message, not the
        // no-results one.
        if (nodeList == null || nodeList.getLength() <= 0) {
          return R.string.network_error_please_reconnect_and_try_again;
        }

        // looping on the release recommendation responses
        for (recommendedItemCount = 0; recommendedItemCount < nodeList.getLength(); recommendedItemCount++) {
          final Node recommendedItemNode = nodeList.item(recommendedItemCount);

          // recommendations node
          if (recommendedItemNode.getNodeType() == Node.ELEMENT_NODE
              && recommendedItemNode.getNodeName().equals("recommendations")) {

            // A failure deep in item parsing aborts the loop, but items already added stay in the
            // list.
            unmarshallRecommendedReleaseResults(recommendedItemNode);
          }
        }
      } catch (final IOException exp) {
        exp.printStackTrace();
        return R.string.connectivity_lost_try_again;
      } catch (final SAXException | ParserConfigurationException | FactoryConfigurationError exp) {
        exp.printStackTrace();
      } catch (final Exception exp) {
        exp.printStackTrace();
        return R.string.connectivity_lost_try_again;
      }
    }

    return 0;
  }

  /**
   * Method unmarshalling a collection of recommended releases
   * <p/>
   * This method accepts a raw XML node (in the form of a W3C DOM Node object) and passes each child recommendedItem element to a private method
   * which deals with unmarshalling the individual recommended release items.
   *
   * @param recommendedItemNode The node containing the recommendations from the web service (the raw XML).
   */
  private void unmarshallRecommendedReleaseResults(Node recommendedItemNode) throws Exception {

    // local vars
    Vector<Element> recommendedItemsList = new Vector<Element>();

    // get all of the child nodes of recommendedItemNode
    NodeList childNodes = recommendedItemNode.getChildNodes();

    for (int child = 0; child < childNodes.getLength(); child++) {
      // we are only interested in element nodes who represent a single item
      Node node = childNodes.item(child);

      // Only direct recommendedItem children are used; text and whitespace nodes between elements
      // are skipped.
      if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("recommendedItem")) {
        recommendedItemsList.add((Element) node);
      }
    }

    // iterate over all identified recommendedItems
    for (Element recommendedItem : recommendedItemsList) {
      unmarshallRecommendedReleaseItem(recommendedItem);
    }
  }

  /**
   * Method unmarshalling a collection of release elements
   * <p/>
   * This method accepts an XML element and unmarshalls each of its child release elements.
   *
   * @param recommendedItemNode an XML element containing a collection of release elements
   */
  private void unmarshallRecommendedReleaseItem(Node recommendedItemNode) throws Exception {

    // local vars
    Vector<Element> recommendedItemsList = new Vector<Element>();

    // get all of the child nodes of recommendedItemNode
    NodeList childNodes = recommendedItemNode.getChildNodes();

    for (int child = 0; child < childNodes.getLength(); child++) {
      // we are only interested in element nodes who represent a single item
      Node node = childNodes.item(child);

      if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("release")) {
        recommendedItemsList.add((Element) node);
      }
    }

    // iterate over all identified releases
    for (Element recommendedItem : recommendedItemsList) {
      // Each release element becomes at most one item; a recommendedItem may contribute several.
      unmarshallRecommendedReleaseResult(recommendedItem);
    }
  }

  /**
   * Method unmarshalling a single release element
   * <p/>
   * This method accepts an XML element and unmarshalls its attributes and the value of its child elements into a new instance of a
   * SDIReleaseRecommendedItem object: these objects are added to a collection and will eventually be sent back by the caller.
   *
   * @param recommendedItemNode an XML element containing the recommended release result
   */
  private void unmarshallRecommendedReleaseResult(final Node recommendedItemNode) throws Exception {
    // local vars
    final SDIReleaseRecommendedItem item = new SDIReleaseRecommendedItem();

    // unmarshalling the release attributes
    // e.g. release id
    if (recommendedItemNode.hasAttributes()) {
      // unmarshalling the 'id' attribute into the 7digital release id
      item.setSdiId(Long.valueOf(SDIXMLHelper.unmarshallAttribute(recommendedItemNode, "id", "-1")));
    }

    // unmarshalling the child node elements
    // e.g. title, version, image, download, artist
    NodeList childNodes = recommendedItemNode.getChildNodes();

    for (int child = 0; child < childNodes.getLength(); child++) {
      Node node = childNodes.item(child);

      // only interested in element node types
      if (node.getNodeType() == Node.ELEMENT_NODE) {
        // unmarshall the child element value
        if (node.getNodeName().equals("title")) {
          item.setTitle(SDIXMLHelper.getTagValue((Element) node, node.getNodeName()));
        } else if (node.getNodeName().equals("version")) {
          item.setVersion(SDIXMLHelper.getTagValue((Element) node, "version"));
        } else if (node.getNodeName().equals("image")) {
          item.setCoverUrl(SDIXMLHelper.getTagValue((Element) node, node.getNodeName()));
        } else if (node.getNodeName().equals("download")) {
          unmarshallDownload(node, item);
        } else if (node.getNodeName().equals("artist")) {
          unmarshallArtist(node, item);
        }
      }
    }

    // add a completed item to the collection
    if (-1L != item.getSdiId()) {
      mReleaseRecommendedItems.add(item);
    }
  }

  /**
   * Method unmarshalling the artist part of a release recommendation
   * <p/>
   * This method accepts a child artist element and extracts the relevant attributes (e.g. id attribute) and the value (appearsAs) and populates
   * the relevant properties of the given item
   *
   * @param artistNode XML containing the artist information
   * @param item       the object that this artist goes with
   */
  private void unmarshallArtist(Node artistNode, SDIReleaseRecommendedItem item) {
    // first, the attributes
    if (artistNode.hasAttributes()) {
      // An artist without an id attribute keeps whatever artist id the item was constructed with;
      // a present but missing id becomes -1.
      item.setArtistSdiId(Long.valueOf(SDIXMLHelper.unmarshallAttribute(artistNode, "id", "-1")));
    }

    // next, get all of the child nodes of artistNode
    NodeList childNodes = artistNode.getChildNodes();

    for (int child = 0; child < childNodes.getLength(); child++) {
      // we are only interested in the appearsAs element nodes
      Node node = childNodes.item(child);

      // If several appearsAs elements occur, the last one wins.
      if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("appearsAs")) {
        item.setArtistName(SDIXMLHelper.getTagValue((Element) node, node.getNodeName()));
      }
    }
  }

  /**
   * Method unmarshalling a download XML element
   * <p/>
   * This method accepts an XML element and sets the packages and the release date parsed from it on the given item.
   *
   * @param downloadNode           an XML element which contains the download results
   * @param recommendedReleaseItem the item to populate
   */
  private void unmarshallDownload(final Node downloadNode, final SDIReleaseRecommendedItem recommendedReleaseItem) throws Exception {
    final SDIXmlUtil.XmlDownload download;

    // parsing the download XML
    download = SDIXmlUtil.parseDownload(downloadNode);

    // extracting all required information
    recommendedReleaseItem.setPackages(download.getPackages());
    // Both packages and release date come from one parse of the download element, so they describe
    // the same download entry.
    recommendedReleaseItem.setReleaseDate(download.getReleaseDate());
  }

  /**
   * Variable for residing the release sdi id in bundles.
   */
  private static final String RELEASE_SDI_ID = "releaseSdiId";
}
