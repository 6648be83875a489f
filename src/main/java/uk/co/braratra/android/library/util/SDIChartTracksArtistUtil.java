/*
 * Parses an artist top-tracks XML response into chart-track objects using the DOM parser.
 * populateTopTracks requires the root status attribute to be "ok" and hands the first tracks
 * element to unmarshallTracks. That method builds one track per track child and drops tracks whose
 * id came out as -1. The helpers below fill in each track's title, version, duration, release,
 * artist and download children. Any exception ends the parse with a logged error and a null
 * result, so null means failure or no tracks element, while an empty list means no usable tracks.
 */
package uk.co.braratra.android.library.util;

import java.io.ByteArrayInputStream;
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
import uk.co.braratra.android.library.eo.SDIChartTrack;
import uk.co.braratra.android.library.oauth.SDIXMLHelper;
import uk.co.braratra.android.library.player.SDIPlayerHelper;

public class SDIChartTracksArtistUtil {

	public static List<SDIChartTrack> populateTopTracks(String pResponse, long pArtistId) {


		try {
			// Drops everything before the XML declaration. If there is no declaration, indexOf
			// gives -1 and substring throws, which returns null below.
			String lStringToParse = pResponse.substring(pResponse.indexOf("<?xml"));
			// create a document builder factory and parse the response
			DocumentBuilderFactory lDocumentBuilderFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder lDocumentBuilder = lDocumentBuilderFactory.newDocumentBuilder();
			Document lDocument = lDocumentBuilder.parse(new ByteArrayInputStream(lStringToParse.getBytes()));
			// check if there are any errors in the response
			String lStatus = lDocument.getDocumentElement().getAttributes().getNamedItem("status").getNodeValue();

			if (lStatus.equals("ok")) {

				// getElementsByTagName searches all descendants in document order, so a nested
				// tracks element is found too; only the first one is used.
				final NodeList lTracksParentNodes = lDocument.getDocumentElement().getElementsByTagName("tracks");

				if (lTracksParentNodes != null && lTracksParentNodes.getLength() > 0) {

					// unmarshall the first tracks element
					for (int i = 0; i < lTracksParentNodes.getLength(); i++) {
						Node lTracksNode = lTracksParentNodes.item(i);

						if (lTracksNode.getNodeType() == Node.ELEMENT_NODE && lTracksNode.getNodeName().equals("tracks")) {
							return unmarshallTracks(lTracksNode, pArtistId);
						}
					}
				}
			}
			return null;
		}
		catch(Exception e) {
			JSALogUtil.e("error populating top chart tracks", e);
			return null;
		}
	}
	private static List<SDIChartTrack> unmarshallTracks(Node pTracksNode, long pArtistId) throws Exception {
		List<SDIChartTrack> lTracks = new ArrayList<SDIChartTrack>();
		// get a list of all child nodes
		NodeList lChildren = pTracksNode.getChildNodes();
		// loop through the child nodes
		for (int i = 0; i < lChildren.getLength(); i++) {
			Node lChild = lChildren.item(i);

			if (lChild.getNodeType() == Node.ELEMENT_NODE && lChild.getNodeName().equals("track")) {
				SDIChartTrack lTrack = unmarshallTrack(lChild, pArtistId);
				// A track whose id attribute read as the "-1" default is left out of the result.
				if (lTrack != null && lTrack.getSdiId() != -1) {
					lTracks.add(lTrack);
				}
			}
		}

		return lTracks;
	}

	private static SDIChartTrack unmarshallTrack(Node pTrackNode, long pArtistId) throws Exception {

		SDIChartTrack lChartTrack = new SDIChartTrack();
		// if the element has attributes, add them
		if (pTrackNode.hasAttributes()) {
			// Long.valueOf throws on a non-numeric id, which aborts the whole parse and makes
			// populateTopTracks return null.
			lChartTrack.setSdiId(Long.valueOf(SDIXMLHelper.unmarshallAttribute(pTrackNode, "id", "-1")));
		}
		// The caller's artist id is set first, so the track has one even without an artist child;
		// unmarshallArtist overrides it when that child has attributes.
		lChartTrack.setArtistSdiId(pArtistId);
		NodeList lChildren = pTrackNode.getChildNodes();
		// loop through the child nodes

		for (int i = 0; i < lChildren.getLength(); i++) {
			Node lChild = lChildren.item(i);

			if (lChild.getNodeType() == Node.ELEMENT_NODE) {
				if (lChild.getNodeName().equals("title")) {
					lChartTrack.setTitle(SDIXMLHelper.getTagValue((Element) lChild, lChild.getNodeName()));
				}
				else if (lChild.getNodeName().equals("version")) {
					lChartTrack.setTrackVersion(SDIXMLHelper.getTagValue((Element) lChild, lChild.getNodeName()));
				}
				else if (lChild.getNodeName().equals("duration")) {

					// Duration must parse as an integer, or the whole response yields null. The
					// formatted value is then wrapped in parentheses, so a formatted value X
					// becomes (X).
					String lDuration = SDIPlayerHelper.formatDurationToHoursMinutesSeconds(Integer.valueOf(SDIXMLHelper.getTagValue((Element) lChild, lChild.getNodeName())));
					lDuration = new StringBuffer().append("(").append(lDuration).append(")").toString();
					lChartTrack.setDuration(lDuration);
				}
				else if (lChild.getNodeName().equals("download")) {
					unmarshallDownload(lChild, lChartTrack);
				}
				else if (lChild.getNodeName().equals("release")) {
					// get the device density

					int lDisplayDensity = SDIApplication.getDisplayDensity();
					unmarshallRelease(lChild, lChartTrack, lDisplayDensity);
				}
				else if (lChild.getNodeName().equals("artist")) {
					unmarshallArtist(lChild, lChartTrack);
				}
			}

		}

		return lChartTrack;
	}

	private static void unmarshallRelease(Node pReleaseNode, SDIChartTrack pChartTrack, int pDisplayDensity) {
		// if the element has attributes, add them
		if (pReleaseNode.hasAttributes()) {
			pChartTrack.setReleaseSdiId(Long.valueOf(SDIXMLHelper.unmarshallAttribute(pReleaseNode, "id", "-1")));
		}
		// loop through children of the release node
		NodeList lChildren = pReleaseNode.getChildNodes();
		for (int i = 0; i < lChildren.getLength(); i++) {
			Node lChild = lChildren.item(i);
			if (lChild.getNodeType() == Node.ELEMENT_NODE) {
				if (lChild.getNodeName().equals("title")) {
					pChartTrack.setReleaseTitle(SDIXMLHelper.getTagValue((Element) lChild, lChild.getNodeName()));
				}
				else if (lChild.getNodeName().equals("version")) {
					pChartTrack.setReleaseVersion(SDIXMLHelper.getTagValue((Element) lChild, "version"));
				}
				else if (lChild.getNodeName().equals("image")) {
					String lImageUrl = SDIXMLHelper.getTagValue((Element) lChild, lChild.getNodeName());

					// The URL is rewritten only when the cover size for this density is 240, e.g.
					// cover_50.jpg becomes cover_100.jpg; otherwise it is stored as given.
					if (SDICoverHelper.getCoverSize(pDisplayDensity) == 240) {
						// use the larger cover image
						lImageUrl = lImageUrl.replace("_50.", "_100.");
					}
					pChartTrack.setCoverUrl(lImageUrl);
				}
			}
		}
	}

	private static void unmarshallArtist(Node pArtistNode, SDIChartTrack pChartTrack) {
		if (pArtistNode.hasAttributes()) {
			pChartTrack.setArtistSdiId(Long.valueOf(SDIXMLHelper.unmarshallAttribute(pArtistNode, "id", "-1")));
		}
		// get a list of all child nodes
		NodeList lChildren = pArtistNode.getChildNodes();
		// loop through the child nodes
		for (int i = 0; i < lChildren.getLength(); i++) {
			Node lChild = lChildren.item(i);
			if (lChild.getNodeType() == Node.ELEMENT_NODE && lChild.getNodeName().equals("appearsAs")) {

				pChartTrack.setArtistName(SDIXMLHelper.getTagValue((Element) lChild, lChild.getNodeName()));
			}
		}
	}

	private static void unmarshallDownload(Node pDownloadNode, SDIChartTrack pChartTrack) throws Exception {
		// Only the package list from the parsed download is kept on the track.
		final SDIXmlUtil.XmlDownload lXmlDownload = SDIXmlUtil.parseDownload(pDownloadNode);
		pChartTrack.setPackages(lXmlDownload.getPackages());
	}
}
