package uk.co.braratra.android.library.ui.fragment;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import nz.co.meldavia.android.util.JSALogUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.download.SDICoverHelper;
import uk.co.braratra.android.library.eo.SDINewRelease;
import uk.co.braratra.android.library.oauth.SDIXMLHelper;
import uk.co.braratra.android.library.util.SDIXmlUtil;

/**
 * Parses an artist-releases XML response into SDINewRelease objects.
 */
public class SDIShopArtistReleaseUtil {

    /**
     * Populate a list of releases from response returned by fetch artist releases task.
     *
     * @param response the web request raw response
     * @param artistSdiId the artist id assigned to each release
     * @return List<SDINewRelease> the releases, or null if the response is invalid or could not be parsed.
     */
    public static List<SDINewRelease> populateReleases(final String response, final long artistSdiId) {

        final InputStream inputStream;
        // Anything before the XML declaration is dropped. For example, "abc<?xml ..." is parsed
        // from "<?xml". A response with no declaration gives null.
        final int xmlDeclIdx = response.indexOf("<?xml");
        if (-1 == xmlDeclIdx) {
            // Invalid response
            return null;
        } else {
            final String xmlContent = response.substring(xmlDeclIdx);
            // getBytes uses the platform default charset.
            inputStream = new ByteArrayInputStream(xmlContent.getBytes());
        }

        try {
            // Get document builder
            final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setExpandEntityReferences(false);
            final DocumentBuilder db;
            db = dbf.newDocumentBuilder();

            // Parse document
            final Document doc = db.parse(inputStream);

            // Ensure response was ok
            final String responseStatus = doc.getDocumentElement().getAttributes().getNamedItem("status").getNodeValue();
            if (!responseStatus.equals("ok")) {
                return null;
            }

            // Get releases list
            final NodeList releasesNode = doc.getDocumentElement().getElementsByTagName("releases");
            // Only the first element named "releases", in document order, is read, because the
            // loop returns from inside. With none, null is returned.
            if (releasesNode != null && releasesNode.getLength() > 0) {

                // Go through releases
                for (int i = 0; i < releasesNode.getLength(); i++) {

                    // Get node
                    final Node node = releasesNode.item(i);

                    // If node is element
                    if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("releases")) {

                        // Unmarshall releases into list
                        final List<SDINewRelease> releases = new ArrayList<SDINewRelease>();
                        SDIShopArtistReleaseUtil.unmarshallReleases(node, SDIApplication.getDisplayDensity(), artistSdiId, releases);

                        // Return new list
                        return releases;
                    }

                }
            }

        } catch (final Exception e) {
            JSALogUtil.e("error populating releases", e, SDIShopArtistReleaseUtil.class);
        }
        return null;
    }

    /**
     * Unmarshall list of release nodes.
     *
     * @param node   the root node
     * @param displayDensity the display density used to pick the cover size
     * @param artistSdiId the artist id assigned to each release
     * @param result List<SDINewRelease> the result to write data into
     * @throws Exception
     */
    private static void unmarshallReleases(final Node node, final int displayDensity, final long artistSdiId, final List<SDINewRelease> result) throws Exception {

        // Go through children
        final NodeList children = node.getChildNodes();
        // Only direct "release" children are parsed; other nodes are skipped.
        for (int i = 0; i < children.getLength(); i++) {

            // Get child
            final Node child = children.item(i);

            // If child is element
            if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals("release")) {
                unmarshallRelease(child, displayDensity, artistSdiId, result);
            }
        }

    }

    /**
     * Unmarshall release node.
     *
     * @param node the root node
     * @param displayDensity the display density used to pick the cover size
     * @param artistSdiId the artist id assigned to the release
     * @param result List<SDINewRelease> the list the release is added to
     * @throws Exception
     */
    private static void unmarshallRelease(final Node node, final int displayDensity, final long artistSdiId, final List<SDINewRelease> result) throws Exception {

        final SDINewRelease release = new SDINewRelease();

        // Set attributes
        if (node.hasAttributes()) {
            // A missing id defaults to "-1", and such a release is dropped at the end.
            final String idString = SDIXMLHelper.unmarshallAttribute(node, "id", "-1");
            release.setSdiId(Long.valueOf(idString));
        }
        // Set before the children are read, so an "artist" child that has attributes overrides it.
        release.setArtistSdiId(artistSdiId);

        // Go through children
        final NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {

            // Get child
            final Node child = children.item(i);

            // If child is element
            if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeType() == Node.ELEMENT_NODE) {

                if (child.getNodeName().equals("title")) {
                    release.setTitle(SDIXMLHelper.getTagValue((Element) child, child.getNodeName()));
                } else if (child.getNodeName().equals("version")) {
                    release.setVersion(SDIXMLHelper.getTagValue((Element) child, "version"));
                } else if (child.getNodeName().equals("download")) {
                    unmarshallDownload(child, release);
                } else if (child.getNodeName().equals("image")) {
                    String coverUrl = SDIXMLHelper.getTagValue((Element) child, child.getNodeName());
                    // When the cover size for this density is 240, "_50." in the URL becomes
                    // "_100.". For example, "a_50.jpg" becomes "a_100.jpg".
                    if (SDICoverHelper.getCoverSize(displayDensity) == 240) {
                        coverUrl = coverUrl.replace("_50.", "_100.");
                    }
                    release.setCoverUrl(coverUrl);
                } else if (child.getNodeName().equals("url")) {
                    release.setRawShareUrl(SDIXMLHelper.getTagValue((Element) child, child.getNodeName()));
                } else if (child.getNodeName().equals("type")) {
                    release.setReleaseMediaType(SDIXMLHelper.getTagValue((Element) child, child.getNodeName()));
                } else if (child.getNodeName().equals("artist")) {
                    unmarshallArtist(child, release);
                }
            }
        }

        // Write listing entry into result
        if (release.getSdiId() != -1) {
            result.add(release);
        }
    }

    private static void unmarshallArtist(final Node node, final SDINewRelease release) {

        // Set attributes
        if (node.hasAttributes()) {
            // An artist element with attributes but no id sets -1, replacing the id passed in.
            final String idString = SDIXMLHelper.unmarshallAttribute(node, "id", "-1");
            release.setArtistSdiId(Long.valueOf(idString));
        }

        // Go through children
        final NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {

            // Get child
            final Node child = children.item(i);

            // If child is element
            if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals("appearsAs")) {
                release.setArtistName(SDIXMLHelper.getTagValue((Element) child, child.getNodeName()));
            }
        }
    }

    /**
     * Unmarshall download node.
     *
     * @param node    the root node
     * @param release SDINewRelease the result to write data into
     * @throws Exception
     */
    private static void unmarshallDownload(final Node node, final SDINewRelease release) throws Exception {
        // Both the packages and the release date come from the download element.
        final SDIXmlUtil.XmlDownload download = SDIXmlUtil.parseDownload(node);
        release.setPackages(download.getPackages());
        release.setReleaseDate(download.getReleaseDate());
    }

}
