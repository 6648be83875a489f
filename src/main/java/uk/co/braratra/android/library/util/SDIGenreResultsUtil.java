/*
 * Parses tagged-search XML responses into artist or release shop items along two parallel paths.
 * Both public entry points start the parse at the XML declaration, require the root status to be
 * "ok", and then walk every taggedResults element, then its taggedItem children, then their artist
 * or release children. Unlike the editorial parser, a missing declaration or a non-ok status
 * throws IllegalStateException instead of returning null. Results from all taggedResults elements
 * are merged into one list, which is empty, not null, when nothing matches.
 */
package uk.co.braratra.android.library.util;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import uk.co.braratra.android.library.eo.SDIArtistShopItem;
import uk.co.braratra.android.library.eo.SDIReleaseShopItem;
import uk.co.braratra.android.library.eo.SDIShopItem;
import uk.co.braratra.android.library.oauth.SDIXMLHelper;

public class SDIGenreResultsUtil {

	
	
	/**
	 * Returns artists from every taggedResults element in document order; throws
	 * IllegalStateException when there is no XML declaration or the status is not ok.
	 */
	public static List<SDIShopItem> populateArtistsByTag(String pXmlStr) throws Exception {
		
		List<SDIShopItem> artists = new ArrayList<SDIShopItem>();
		
		if(pXmlStr.contains("<?xml")) {
			String xml = pXmlStr.substring(pXmlStr.indexOf("<?xml"));
			
			/* ensure that the response code is valid */
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			ByteArrayInputStream bais = new ByteArrayInputStream(xml.getBytes());
			Document doc = db.parse( bais );
			
			NamedNodeMap namedNodeMap = doc.getDocumentElement().getAttributes();
			Node node = namedNodeMap.getNamedItem("status");
			String status = node.getNodeValue();
			if(!status.equals("ok")) {
				throw new IllegalStateException();
			}


			// getElementsByTagName finds taggedResults at any depth below the root, not only
			// direct children.
			NodeList nodeList = doc.getDocumentElement().getElementsByTagName("taggedResults");
			if(null != nodeList && nodeList.getLength() > 0) {
				for(int i = 0; i< nodeList.getLength(); i++) {
					node = nodeList.item(i);
					if(node.getNodeType() == Node.ELEMENT_NODE) {
						if(node.getNodeName().equals("taggedResults")) {
							// unmarshall the results
							artists.addAll(unmarshallTaggedArtistResults(node));
						}
					}
				}
			}

		} else {
			throw new IllegalStateException();
		}
		
		return artists;
	}

	
	/**
	 * Collects artists from direct taggedItem children only.
	 */
	private static List<SDIShopItem> unmarshallTaggedArtistResults(Node pNode) {
		List<SDIShopItem> artists = new ArrayList<SDIShopItem>();
		
		NodeList childNodes = pNode.getChildNodes();
		for(int i = 0; i< childNodes.getLength(); i++) {
			Node node = childNodes.item(i);
			if(node.getNodeType() == Node.ELEMENT_NODE) {
				if(node.getNodeName().equals("taggedItem")) {
					// unmarshall the results
					artists.addAll(unmarshallTaggedArtistItem(node));
				}
			}
		}
		
		return artists;
	}

	
	/**
	 * One taggedItem may hold several artist elements; artists that come back null are skipped.
	 */
	private static List<SDIShopItem> unmarshallTaggedArtistItem(Node pNode) {
		List<SDIShopItem> artists = new ArrayList<SDIShopItem>();
		
		NodeList childNodes = pNode.getChildNodes();
		for(int i = 0; i< childNodes.getLength(); i++) {
			Node node = childNodes.item(i);
			if(node.getNodeType() == Node.ELEMENT_NODE) {
				if(node.getNodeName().equals("artist")) {
					SDIShopItem artist = unmarshallTaggedArtistResult(node);
					if(artist != null) {
						artists.add(artist);
					}
				}
			}
		}
		
		return artists;
	}
	

	/**
	 * Returns null when no usable id was found, so the callers can filter such artists out.
	 */
	private static SDIShopItem unmarshallTaggedArtistResult(Node pNode) {
		SDIArtistShopItem artist = new SDIArtistShopItem();
		// shop item type of an artist
		artist.setType(2);
		
		if(pNode.hasAttributes()) {
			artist.setArtistSdiId(Long.valueOf(SDIXMLHelper.unmarshallAttribute(pNode, "id", "-1")));
		}
		
		NodeList childNodes = pNode.getChildNodes();
		for(int i = 0; i< childNodes.getLength(); i++) {
			Node node = childNodes.item(i);
			if(node.getNodeType() == Node.ELEMENT_NODE) {
				if(node.getNodeName().equals("name")) {
					artist.setArtistName(SDIXMLHelper.getTagValue((Element)node, node.getNodeName()));
				} else if(node.getNodeName().equals("image")) {
					String sUrl = SDIXMLHelper.getTagValue((Element)node, node.getNodeName());
					// Always swaps every "_150." for "_125.", e.g. "a_150.jpg" becomes
					// "a_125.jpg", regardless of the configured cover size.
					sUrl = sUrl.replace("_150.", "_125.");
					artist.setArtistImageUrl(sUrl);
				}
			}
		}
	
		// An id of -1, the fallback when the id attribute is absent, means the artist is
		// discarded.
		if(-1L != artist.getArtistSdiId()) {
			return artist;
		}
		
		return null;
	}

	
	/**
	 * Mirrors populateArtistsByTag, with the same exceptions and empty-list result, but reads
	 * release elements instead of artist elements.
	 */
	public static List<SDIReleaseShopItem> populateReleasesByTag(String pXmlStr) throws Exception {
		
		List<SDIReleaseShopItem> releases = new ArrayList<SDIReleaseShopItem>();
		
		if(pXmlStr.contains("<?xml")) {
			String xml = pXmlStr.substring(pXmlStr.indexOf("<?xml"));
			
			/* ensure that the response code is valid */
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			ByteArrayInputStream bais = new ByteArrayInputStream(xml.getBytes());
			Document doc = db.parse( bais );
			
			NamedNodeMap namedNodeMap = doc.getDocumentElement().getAttributes();
			Node node = namedNodeMap.getNamedItem("status");
			String status = node.getNodeValue();
			if(!status.equals("ok")) {
				throw new IllegalStateException();
			}


			NodeList nodeList = doc.getDocumentElement().getElementsByTagName("taggedResults");
			if(null != nodeList && nodeList.getLength() > 0) {
				for(int i = 0; i< nodeList.getLength(); i++) {
					node = nodeList.item(i);
					if(node.getNodeType() == Node.ELEMENT_NODE) {
						if(node.getNodeName().equals("taggedResults")) {
							// unmarshall the results
							releases.addAll(unmarshallTaggedReleaseResults(node));
						}
					}
				}
			}

		} else {
			throw new IllegalStateException();
		}
		
		return releases;
	}

	
	private static List<SDIReleaseShopItem> unmarshallTaggedReleaseResults(Node pNode) throws Exception {
		List<SDIReleaseShopItem> releases = new ArrayList<SDIReleaseShopItem>();
		
		NodeList childNodes = pNode.getChildNodes();
		for(int i = 0; i< childNodes.getLength(); i++) {
			Node node = childNodes.item(i);
			if(node.getNodeType() == Node.ELEMENT_NODE) {
				if(node.getNodeName().equals("taggedItem")) {
					// unmarshall the results
					releases.addAll(unmarshallTaggedReleaseItem(node));
				}
			}
		}
		
		return releases;
	}

	
	private static List<SDIReleaseShopItem> unmarshallTaggedReleaseItem(Node pNode) throws Exception {
		List<SDIReleaseShopItem> releases = new ArrayList<SDIReleaseShopItem>();
		
		NodeList childNodes = pNode.getChildNodes();
		for(int i = 0; i< childNodes.getLength(); i++) {
			Node node = childNodes.item(i);
			if(node.getNodeType() == Node.ELEMENT_NODE) {
				if(node.getNodeName().equals("release")) {
					// Each release is parsed by SDIXmlUtil.unmarshallRelease and converted with
					// fromXmlRelease; a null conversion is skipped.
					SDIReleaseShopItem release = SDIReleaseShopItem.fromXmlRelease(SDIXmlUtil.unmarshallRelease(node), 0);
					if(release != null) {
						releases.add(release);
					}
				}
			}
		}
		
		return releases;
	}
}
