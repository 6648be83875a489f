package uk.co.braratra.android.library.oauth;

import org.w3c.dom.Element;
import org.w3c.dom.EntityReference;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class SDIXMLHelper {
	/**
	 * Returns the text of the first descendant named sTag, or of fElement itself when no such
	 * descendant exists. Only direct text and entity-reference children are read, so text inside
	 * nested elements is skipped.
	 */
	public static String getTagValue(String sTag, Element fElement) {
		StringBuffer sb = new StringBuffer();

		// try to get element by name
		Node node = fElement.getElementsByTagName(sTag).item(0);

		// if not found by name then grab passed node
		if (node == null) {
			// This fallback makes the null check below always true.
			node = fElement;
		}

		// if node was found find children
		if (node != null) {
			NodeList nlList = node.getChildNodes();
			for (int i = 0; i < nlList.getLength(); i++) {
				Node nValue = nlList.item(i);
				if (nValue != null) {
					if (nValue.getNodeType() == Node.TEXT_NODE) {
						sb.append(((Text) nValue).getData());
					} else if (nValue.getNodeType() == Node.ENTITY_REFERENCE_NODE) {
						try {
							// Entity names are expected to look like "#65": the first character is
							// dropped and the rest is parsed as a decimal code point, giving "A".
							// A name that is not numeric is skipped silently.
							int iEntityRef = Integer.parseInt(((EntityReference) nValue).getNodeName().substring(1));
							sb.append(new String(new int[]{iEntityRef}, 0, 1));
						} catch (NumberFormatException e) {
							// be safe
						}
					}
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Same behaviour as the other overload, with the arguments in the opposite order.
	 */
	public static String getTagValue(Element fElement, String sTag) {
		StringBuffer sb = new StringBuffer();

		// try to get element by name
		Node node = fElement.getElementsByTagName(sTag).item(0);

		// if not found by name then grab passed node
		if (node == null) {
			node = fElement;
		}

		// if node was found find children
		if (node != null) {
			NodeList nlList = node.getChildNodes();
			for (int i = 0; i < nlList.getLength(); i++) {
				Node nValue = nlList.item(i);
				if (nValue != null) {
					if (nValue.getNodeType() == Node.TEXT_NODE) {
						sb.append(((Text) nValue).getData());
					} else if (nValue.getNodeType() == Node.ENTITY_REFERENCE_NODE) {
						try {
							int iEntityRef = Integer.parseInt(((EntityReference) nValue).getNodeName().substring(1));
							sb.append(new String(new int[]{iEntityRef}, 0, 1));
						} catch (NumberFormatException e) {
							// be safe
						}
					}
				}
			}
		}
		return sb.toString();
	}

	public static String unmarshallAttribute(Node node, String sAttributeName, String sDefault) {
		NamedNodeMap nodeMap = node.getAttributes();
		Node n = nodeMap.getNamedItem(sAttributeName);

		// An attribute that is absent gives sDefault. An attribute that is present but empty gives
		// the empty value, not the default.
		return (n != null) ? n.getNodeValue() : sDefault;
	}
}
