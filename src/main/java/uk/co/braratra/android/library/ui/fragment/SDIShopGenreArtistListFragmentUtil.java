/*
 * Turns the XML body of an artists-by-tag reply into a list of SDIArtistShopItem.
 * populateArtistsByTag drops any text before the XML declaration, parses the rest with DOCTYPE
 * declarations refused where the parser supports it, checks the root status attribute and passes
 * the first taggedResults element down. Each level walks only element children: taggedItem under
 * taggedResults, artist under taggedItem, and name and image under artist. A missing declaration,
 * a non-"ok" or missing status, or any exception gives null, while a valid reply without artists
 * gives an empty list.
 */
package uk.co.braratra.android.library.ui.fragment;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import uk.co.braratra.android.library.eo.SDIArtistShopItem;
import uk.co.braratra.android.library.oauth.SDIXMLHelper;

public class SDIShopGenreArtistListFragmentUtil {
    
    public static List<SDIArtistShopItem> populateArtistsByTag(String responseXmlContent) {
            
        // Text before the declaration is skipped, so for "ab<?xml ..." parsing starts at index 2;
        // with no declaration there is nothing to parse.
        int xmlStartIndex = responseXmlContent.indexOf("<?xml");
        
        if (-1 == xmlStartIndex) {
            return null;
        }
        
        String xmlStartContent = responseXmlContent.substring(responseXmlContent.indexOf("<?xml"));
        
        try {
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            try {
                // A parser that does not know this feature throws, and parsing then continues
                // without it.
                docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e) {
                // not every parser implementation supports this feature
            }
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();

            ByteArrayInputStream responseInputStream = new ByteArrayInputStream(xmlStartContent.getBytes());

            Document doc = docBuilder.parse(responseInputStream);

            // A root with no status attribute throws a NullPointerException, which the catch below
            // turns into a null result.
            String status = doc.getDocumentElement().getAttributes().getNamedItem("status").getNodeValue();

            if (!status.equals("ok")) {
                return null; // error
            }

            // Matches are descendants in document order, and the loop returns on the first one, so
            // any later taggedResults elements are ignored.
            NodeList nodeList = doc.getDocumentElement().getElementsByTagName("taggedResults");

            if (nodeList != null && nodeList.getLength() > 0) {
                for (int i = 0; i < nodeList.getLength(); i++) {

                    Node node = nodeList.item(i);

                    if (node.getNodeType() == Node.ELEMENT_NODE) {

                        Element elem = (Element) node;

                        if (elem.getNodeName().equals("taggedResults")) {
                            List<SDIArtistShopItem> artists = unmarshallTaggedArtistResults(elem);
                            return artists;
                        }
                    }
                }
            }
        } catch (Exception e) {

        }

        return null;
    }

    private static List<SDIArtistShopItem> unmarshallTaggedArtistResults(Node node) {

        List<SDIArtistShopItem> hits = new ArrayList<SDIArtistShopItem>();

        NodeList nodeList = node.getChildNodes();
        // Whitespace text and other non-element children are skipped, and artists from each
        // taggedItem are appended in document order.
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node childNode = nodeList.item(i);

            if (childNode.getNodeType() == Node.ELEMENT_NODE) {
                Element childElement = (Element) childNode;

                if (childElement.getNodeName().equals("taggedItem")) {
                    List<SDIArtistShopItem> newHits = unmarshallTaggedArtistItem(childElement);
                    hits.addAll(newHits);
                }
            }
        }

        return hits;
    }

    private static List<SDIArtistShopItem> unmarshallTaggedArtistItem(Node node) {

        List<SDIArtistShopItem> hits = new ArrayList<SDIArtistShopItem>();

        NodeList nodeList = node.getChildNodes();
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node childNode = nodeList.item(i);

            if (childNode.getNodeType() == Node.ELEMENT_NODE) {
                Element childElement = (Element) childNode;

                // Artists rejected by unmarshallTaggedArtistResult come back as null and are left
                // out.
                if (childElement.getNodeName().equals("artist")) {
                    SDIArtistShopItem hit = unmarshallTaggedArtistResult(childElement);
                    if (hit != null) {
                        hits.add(hit);
                    }
                }
            }
        }

        return hits;
    }

    private static SDIArtistShopItem unmarshallTaggedArtistResult(Node node) {
        SDIArtistShopItem hit = new SDIArtistShopItem();

        if (node.hasAttributes()) {
            // -1 is passed as the fallback for a missing id; a non-numeric id makes Long.valueOf
            // throw, and populateArtistsByTag then returns null for the whole reply.
            hit.setArtistSdiId(Long.valueOf(SDIXMLHelper.unmarshallAttribute(node, "id", "-1")));
        }

        NodeList nodeList = node.getChildNodes();
        int t = 0;
        while (t < nodeList.getLength()) {
            Node childNode = nodeList.item(t);

            if (childNode.getNodeType() == Node.ELEMENT_NODE) {

                Element childElement = (Element) childNode;
                if (childElement.getNodeName().equals("name")) {
                    hit.setArtistName(SDIXMLHelper.getTagValue(childElement, childElement.getNodeName()));
                } else if (childElement.getNodeName().equals("image")) {
                    // The image URL has "_150." swapped for "_125.", so "x_150.jpg" becomes
                    // "x_125.jpg"; a URL without that text is kept unchanged.
                    hit.setArtistImageUrl(SDIXMLHelper.getTagValue(childElement, childElement.getNodeName()).replace("_150.", "_125."));
                }
            }
            t++;
        }

        // Only artists whose id is not -1 are returned, and callers skip the null.
        if (-1 != hit.getArtistSdiId()) {
            return hit;
        }

        return null;
    }
}
