/*
 * Turns an XML editorial-list response into a list of SDIEditorialRelease objects, and maps the
 * same list keys to analytics page names and list titles. populateEditorialReleases drops any text
 * before the XML declaration, parses the rest with DOM and requires the root status attribute to
 * be "ok". It then hands the first listItems element to unmarshallListItems, which walks each
 * listItem. unmarshallListItem sets the id and type, and unmarshallRelease fills the remaining
 * fields, passing price, artist and download children to their own helpers. A null result means
 * there was no XML, the status was not ok, or there was no listItems element; an empty list means
 * listItems held no usable items.
 */
package uk.co.braratra.android.library.util;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import nz.co.meldavia.android.util.JSAObjectUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import uk.co.braratra.android.library.download.SDICoverHelper;
import uk.co.braratra.android.library.eo.SDIEditorialRelease;
import uk.co.braratra.android.library.eo.SDIShopItem;
import uk.co.braratra.android.library.oauth.SDIXMLHelper;
import uk.co.braratra.android.library.ui.helper.SDIPurchasableItem;

public class SDIEditorialUtil {

	/**
	 * Returns null for any key outside the six shown, so callers must handle a missing page name.
	 */
	public static String getAnalyticsPageForKey(String pKey) {
		
		if(JSAObjectUtil.equals(pKey, "featured-products-last-week")) {
			return "Shop featured";
		} else if(JSAObjectUtil.equals(pKey, "new-albums")) {
			return "Shop new releases";
		} else if(JSAObjectUtil.equals(pKey, "new-tracks")) {
			return "Shop new tracks";
		} else if(JSAObjectUtil.equals(pKey, "promo_selection")) {
			return "Shop sale";
		} else if(JSAObjectUtil.equals(pKey, "new-preorders")) {
			return "Shop pre-orders";
		} else if(JSAObjectUtil.equals(pKey, "new-hd")) {
			return "Shop hd";
		}
		
		return null;
	}


	/**
	 * Covers the same six keys as getAnalyticsPageForKey but returns the shorter list title; when
	 * a key is added, update both methods.
	 */
	public static String getAnalyticsListTitleForKey(String pKey) {
		if(JSAObjectUtil.equals(pKey, "featured-products-last-week")) {
			return "Featured";
		} else if(JSAObjectUtil.equals(pKey, "new-albums")) {
			return "New releases";
		} else if(JSAObjectUtil.equals(pKey, "new-tracks")) {
			return "New tracks";
		} else if(JSAObjectUtil.equals(pKey, "promo_selection")) {
			return "Sale";
		} else if(JSAObjectUtil.equals(pKey, "new-preorders")) {
			return "Pre-orders";
		} else if(JSAObjectUtil.equals(pKey, "new-hd")) {
			return "HD";
		}
		
		return null;
	}
	
	

	public static List<SDIEditorialRelease> populateEditorialReleases(String pStr, String pKey) throws Exception {
		
		// A response with no XML declaration returns null instead of throwing; the substring below
		// starts the parser at the declaration.
		if(-1 == pStr.indexOf("<?xml")) {
			return null;
		}
		
		String xml = pStr.substring(pStr.indexOf("<?xml"));
		
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = dbf.newDocumentBuilder();
		// String.getBytes uses the platform default charset, and the parser then decodes those
		// bytes according to the declaration.
		ByteArrayInputStream bais = new ByteArrayInputStream(xml.getBytes());
		Document doc = db.parse( bais );

		// ensure that the xml response is valid
		NamedNodeMap namedNodeMap = doc.getDocumentElement().getAttributes();
		Node node = namedNodeMap.getNamedItem("status");
		String status = node.getNodeValue();
		
		// return null if the call was not ok
		if(!status.equals("ok")) {
			return null;
		}
		
		// get the list items nodes of the xml response
		NodeList nodeList = doc.getDocumentElement().getElementsByTagName("listItems");
		
		// return null if there are no nodes
		if(null == nodeList || !(nodeList.getLength() > 0)) {
			return null;
		}

		// process the child elements
		for(int i = 0; i< nodeList.getLength(); i++) {
			node = nodeList.item(i);
			if(node.getNodeType() == Node.ELEMENT_NODE) {
				if(node.getNodeName().equals("listItems")) {
					// unmarshall the list items
					return unmarshallListItems(node, pKey);
				}
			}
		}
		
		return null;
	}


	/**
	 * Looks only at direct listItem children, so the list it returns may be empty but is never
	 * null.
	 */
	private static List<SDIEditorialRelease> unmarshallListItems(Node pNode, String pKey) throws Exception {
		List<SDIEditorialRelease> releases = new ArrayList<SDIEditorialRelease>();
		
		NodeList childNodes = pNode.getChildNodes();
		
		for(int i = 0; i< childNodes.getLength(); i++) {
			Node node = childNodes.item(i);
			
			if(node.getNodeType() == Node.ELEMENT_NODE) {
				if(node.getNodeName().equals("listItem")) {
					// unmarshall the list items
					SDIEditorialRelease r = unmarshallListItem(node, pKey);
					// An id of -1, which is the fallback when the id attribute is absent, marks an
					// item that is left out of the result.
					if(null != r && -1L != r.getSdiId()) {
						releases.add(r);
					}

				}
			}
		}

		return releases;
	}
	
	private static SDIEditorialRelease unmarshallListItem(Node pNode, String pKey) throws Exception  {
		SDIEditorialRelease r = new SDIEditorialRelease();
	
		// The id and type are set only when the element has attributes. The type comes from pKey,
		// so every item in one response shares it. A non-numeric id makes Long.valueOf throw
		// NumberFormatException, which leaves populateEditorialReleases.
		if(pNode.hasAttributes()) {
			r.setSdiId(Long.valueOf(SDIXMLHelper.unmarshallAttribute(pNode, "id", "-1")));
			r.setType(SDIShopItem.getShopItemTypeForEditorialKey(pKey));
		}
		
		NodeList childNodes = pNode.getChildNodes();
		
		for(int i = 0; i< childNodes.getLength(); i++) {
			Node node = childNodes.item(i);
			
			if(node.getNodeType() == Node.ELEMENT_NODE) {
				if(node.getNodeName().equals("release")) {
					unmarshallRelease(node, r);
				}
			}
		}
		
		return r;
	}
	
	
	/**
	 * Reads element children of release by name and ignores unknown ones; if a child name repeats,
	 * the later value overwrites the earlier one.
	 */
	private static void unmarshallRelease(Node pNode, SDIEditorialRelease pEditorialRelease) throws Exception {
		NodeList childNodes = pNode.getChildNodes();
		
		for(int i = 0; i< childNodes.getLength(); i++) {
			Node node = childNodes.item(i);
			
			if(node.getNodeType() == Node.ELEMENT_NODE) {
				if(node.getNodeName().equals("title")) {
					pEditorialRelease.setTitle(SDIXMLHelper.getTagValue((Element)node, "title"));
				} else if(node.getNodeName().equals("version")) {
					String sVersion = SDIXMLHelper.getTagValue((Element)node, "version");
					// An empty version is stored as null, so callers only need to check for null.
					if(JSAObjectUtil.equals(sVersion, "")) {
						sVersion = null;
					}
					pEditorialRelease.setVersion(sVersion);
				} else if(node.getNodeName().equals("image")) {
					String sCoverUrl = SDIXMLHelper.getTagValue((Element)node, "image");
					// For a cover size of 240, every "_50." in the URL becomes "_100.", e.g.
					// "x_50.jpg" becomes "x_100.jpg"; other sizes keep the URL unchanged.
					if(SDICoverHelper.getCoverSize() == 240) {
						sCoverUrl = sCoverUrl.replace("_50.", "_100.");
					}
					pEditorialRelease.setCoverUrl(sCoverUrl);
				} else if(node.getNodeName().equals("price")) {
					unmarshallPrice(node, pEditorialRelease);
				}  else if(node.getNodeName().equals("artist")) {
					unmarshallArtist(node, pEditorialRelease);
				} else if(node.getNodeName().equals("releaseDate")) {
					pEditorialRelease.setReleaseDate(SDIXMLHelper.getTagValue((Element)node, "releaseDate"));
				} else if(node.getNodeName().equals("url")) {
					pEditorialRelease.setRawShareUrl(SDIXMLHelper.getTagValue((Element)node, node.getNodeName()));
				} else if(node.getNodeName().equals("download")) {
					unmarshallDownload(node, pEditorialRelease);
				} 
			}
		}
	}

	
	/**
	 * Public and ignores a null release; otherwise parsing is left entirely to
	 * SDIPurchasableItem.Helper.
	 */
	public static void unmarshallPrice(Node pNode, SDIEditorialRelease pEditorialRelease) {
		if(null != pEditorialRelease) {
			SDIPurchasableItem.Helper.unmarshallPrice(pNode, pEditorialRelease);
		}
	}


	
	/**
	 * Sets the artist id from the id attribute, falling back to -1; the name comes from appearsAs;
	 * the image URL gets the same size rewrite as the cover.
	 */
	private static void unmarshallArtist(Node pNode, SDIEditorialRelease pEditorialRelease) {
		if(pNode.hasAttributes()) {
			pEditorialRelease.setArtistSdiId(Long.valueOf(SDIXMLHelper.unmarshallAttribute(pNode, "id", "-1")));
		}
		
		NodeList childNodes = pNode.getChildNodes();
		
		for(int i = 0; i< childNodes.getLength(); i++) {
			Node node = childNodes.item(i);
			if(node.getNodeType() == Node.ELEMENT_NODE) {
				if(node.getNodeName().equals("appearsAs")) {
					pEditorialRelease.setArtistName(SDIXMLHelper.getTagValue((Element)node, "appearsAs"));
				} else if(node.getNodeName().equals("image")) {
					String sUrl = SDIXMLHelper.getTagValue((Element)node, "image");
					if(SDICoverHelper.getCoverSize() == 240) {
						sUrl = sUrl.replace("_50.", "_100.");
					}
					pEditorialRelease.setArtistImageUrl(sUrl);
				}
			}
		}
	}
	
	
	
	private static void unmarshallDownload(Node pNode, SDIEditorialRelease pEditorialRelease) throws Exception {
		// Reuses the generic download parser and keeps only its packages on the release.
		pEditorialRelease.setPackages(SDIXmlUtil.parseDownload(pNode).getPackages());
	}

}
