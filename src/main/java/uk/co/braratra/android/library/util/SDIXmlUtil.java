/*
 * Reads catalogue XML by two routes. Annotated classes (download blocks, packages, prices,
 * releases, formats) go through read(), which writes a DOM node back to text and hands it to the
 * shared Simple serializer. Release tracks are walked by hand, and only their download child takes
 * the Simple route. The track walk and XMLRelease's commit step both copy the currency, price and
 * retail price of the lowest display-priced package onto the item. Error answers are read as plain
 * DOM to pick a string resource. The package and price classes also carry Jackson names, so they
 * hold JSON answers too.
 */
package uk.co.braratra.android.library.util;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.core.Commit;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIConstants;
import uk.co.braratra.android.library.eo.SDIFormat;
import uk.co.braratra.android.library.eo.SDIPreviewTrackShopItem;
import uk.co.braratra.android.library.eo.model.SDIPackage;
import uk.co.braratra.android.library.eo.model.SDIPackaged;
import uk.co.braratra.android.library.eo.model.SDIPrice;
import uk.co.braratra.android.library.oauth.SDIXMLHelper;
import uk.co.braratra.android.library.player.SDIPlayerHelper;
import uk.co.braratra.android.library.ui.helper.SDIPurchasableItem;
import uk.co.braratra.android.library.ui.helper.SDIPurchasableItemGetter;

/**
 * Reads the catalogue's XML answers: the download block (release date and packages) of releases
 * and tracks, release details, release tracks, formats and error codes. The blocks are read with
 * the injected Simple XML serializer from their DOM nodes.
 */
public class SDIXmlUtil {

	/**
	 * Static injection must set this before any read. A null serializer makes read() fail with
	 * ParseException through its catch.
	 */
	@Inject static Serializer sSerializer;

	/**
	 * Reads the {@code <download>} block under node.
	 */
	public static XmlDownload parseDownload(Node node) throws ParseException {
		return read(XmlDownload.class, node);
	}

	/**
	 * Reads a {@code <release>} node.
	 */
	public static XMLRelease unmarshallRelease(Node node) throws ParseException {
		return read(XMLRelease.class, node);
	}

	/**
	 * Reads a {@code <format id="17">} node.
	 */
	public static SDIFormat unmarshallFormat(Node node) {
		try {
			return read(SDIFormat.class, node);
		} catch (ParseException e) {
			// The checked ParseException is rethrown unchecked, with the original as its cause, so
			// callers need no throws clause.
			throw new IllegalArgumentException("cannot read format", e);
		}
	}

	/**
	 * Returns the string resource describing the error of an answer, or 0 when its status is "ok".
	 */
	public static int unmarshallErrorCodeResId(String response) {
		// Trace: status "ok" gives 0, and a missing or other status gives the connectivity string.
		// Status "error" whose first <error> code equals SDI_SERVER_ERROR_CODE_2002 gives
		// error_2002, and an unknown or absent code gives error_9001.
		try {
			final Document document = parseDocument(response);
			// getAttribute returns an empty string, not null, when the attribute is absent, so a
			// missing status falls to the connectivity case.
			final String status = document.getDocumentElement().getAttribute("status");
			if ("ok".equals(status)) {
				return 0;
			}
			if (!"error".equals(status)) {
				return R.string.connectivity_lost_try_again;
			}
			final NodeList errors = document.getElementsByTagName("error");
			// Only the first <error> anywhere in the document counts; when there is none, the
			// empty code leads to error_9001.
			final String code = errors.getLength() > 0 ? ((org.w3c.dom.Element) errors.item(0)).getAttribute("code") : "";
			if (SDIConstants.SDI_SERVER_ERROR_CODE_2001.equals(code)) {
				return R.string.error_2001_resource_not_found;
			} else if (SDIConstants.SDI_SERVER_ERROR_CODE_2002.equals(code)) {
				return R.string.error_2002_resource_not_available;
			} else if (SDIConstants.SDI_SERVER_ERROR_CODE_2003.equals(code)) {
				return R.string.error_2003_resource_already_exists;
			}
			return R.string.error_9001_server_error;
		} catch (Exception e) {
			return R.string.connectivity_lost_try_again;
		}
	}

	/**
	 * Reads the {@code <tracks>} of a release tracks answer.
	 */
	public static List<SDIPreviewTrackShopItem> parseReleaseTracks(String response) throws ParseException {
		final List<SDIPreviewTrackShopItem> tracks = new ArrayList<SDIPreviewTrackShopItem>();
		final NodeList trackNodes;
		// Only failures of the document itself are wrapped here; an exception from a single track
		// stops the whole list.
		try {
			// getElementsByTagName searches all descendants, so <track> elements at any depth are
			// read, in document order.
			trackNodes = parseDocument(response).getDocumentElement().getElementsByTagName("track");
		} catch (Exception e) {
			throw new ParseException(e);
		}
		for (int i = 0; i < trackNodes.getLength(); i++) {
			tracks.add(unmarshallTrack(trackNodes.item(i)));
		}
		return tracks;
	}

	private static SDIPreviewTrackShopItem unmarshallTrack(Node trackNode) throws ParseException {
		final SDIPreviewTrackShopItem track = new SDIPreviewTrackShopItem();
		// A non-numeric id throws NumberFormatException out of this method.
		track.setTrackSdiId(Long.valueOf(SDIXMLHelper.unmarshallAttribute(trackNode, "id", "-1")));
		final NodeList children = trackNode.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			final Node child = children.item(i);
			// Skips the whitespace text and comments between elements, so only child elements are
			// matched by name.
			if (child.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			final String name = child.getNodeName();
			// This text includes the text of all descendants; the artist and release elements read
			// their own children through getChildText instead.
			final String value = child.getTextContent();
			if (name.equals("title")) {
				track.setTitle(value);
			} else if (name.equals("version")) {
				track.setTrackVersion(value);
			} else if (name.equals("trackNumber")) {
				track.setTrackNumber(value);
			} else if (name.equals("discNumber")) {
				track.setDiscNumber(value);
			} else if (name.equals("duration")) {
				// The value must be an integer string, or NumberFormatException is thrown; the
				// formatted time is wrapped in parentheses.
				track.setDuration("(" + SDIPlayerHelper.formatDurationToHoursMinutesSeconds(Integer.valueOf(value)) + ")");
			} else if (name.equals("explicitContent")) {
				// Boolean.valueOf gives true only for "true" in any letter case; anything else,
				// such as "1", gives false.
				track.setExplicit(Boolean.valueOf(value));
			} else if (name.equals("type")) {
				track.setTrackMediaType(value);
			} else if (name.equals("url")) {
				track.setRawShareUrl(value);
			} else if (name.equals("artist")) {
				track.setArtistSdiId(Long.valueOf(SDIXMLHelper.unmarshallAttribute(child, "id", "-1")));
				track.setArtistName(getChildText(child, "appearsAs"));
			} else if (name.equals("release")) {
				track.setReleaseSdiId(Long.valueOf(SDIXMLHelper.unmarshallAttribute(child, "id", "-1")));
				track.setReleaseTitle(getChildText(child, "title"));
				track.setReleaseVersion(getChildText(child, "version"));
				track.setRawCoverUrl(getChildText(child, "image"));
			} else if (name.equals("download")) {
				// The download child alone goes through the Simple route, so a bad block fails the
				// whole track with ParseException.
				track.setPackages(parseDownload(child).getPackages());
			}
		}
		// The price is set after the loop, so the download block may come in any position among
		// the children.
		final SDIPrice price = getLowestDisplayPrice(track.getPackages());
		if (price != null) {
			track.setCurrencyCode(price.getCurrencyCode());
			track.setPrice(price.getRawPrice());
			track.setRetailPrice(price.getRawRetailPrice());
		}
		return track;
	}

	/**
	 * Returns the price of the package with the lowest display price, or null without packages.
	 */
	private static SDIPrice getLowestDisplayPrice(List<? extends SDIPackage> packages) {
		final SDIPackage lowestDisplayPricedPackage = SDIPackage.Util.getLowestDisplayPricedPackage(packages);
		// Null when the helper picks no package; callers then leave their price fields unset.
		return lowestDisplayPricedPackage != null ? lowestDisplayPricedPackage.getPrice() : null;
	}

	/**
	 * Searches direct children only and returns the first match's text, or null when there is
	 * none.
	 */
	private static String getChildText(Node node, String name) {
		final NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			final Node child = children.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals(name)) {
				return child.getTextContent();
			}
		}
		return null;
	}

	private static Document parseDocument(String response) throws Exception {
		// Cuts anything before the XML declaration. Without a declaration, indexOf gives -1 and
		// substring throws, which callers wrap.
		final String xml = response.substring(response.indexOf("<?xml"));
		// The factory defaults leave namespaces unrecognised, so node names are matched as
		// written, prefixes included.
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}

	/**
	 * Reads node with the Simple XML serializer into an instance of type.
	 */
	private static <T> T read(Class<T> type, Node node) throws ParseException {
		try {
			// A new transformer is made on each call, since one instance is not meant to be shared
			// between threads.
			final Transformer transformer = TransformerFactory.newInstance().newTransformer();
			// Without the declaration, the output is a bare fragment holding the node alone.
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			final StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(node), new StreamResult(writer));
			// false reads non-strictly: elements and attributes with no matching field are
			// ignored.
			return sSerializer.read(type, writer.toString(), false);
		} catch (Exception e) {
			// Every failure, including a missing serializer, becomes ParseException.
			throw new ParseException(e);
		}
	}

	/**
	 * A catalogue answer that could not be read.
	 */
	public static class ParseException extends Exception {

		private static final long serialVersionUID = 1L;

		/**
		 * The message is the cause's toString, as Throwable sets it from the cause.
		 */
		public ParseException(Throwable cause) {
			super(cause);
		}
	}

	/**
	 * The {@code <download>} block of a release or track: its release date and packages.
	 */
	@Root(strict = false)
	public static class XmlDownload implements SDIPackaged {

		private static final long serialVersionUID = 1L;

		/**
		 * Stays null when the block has no releaseDate.
		 */
		@Element(name = "releaseDate", required = false)
		private String mReleaseDate;

		@ElementList(name = "packages", required = false)
		private List<XmlJsonPackage> mPackages;

		public String getReleaseDate() {
			return mReleaseDate;
		}

		@Override
		public List<XmlJsonPackage> getPackages() {
			// Never null. When packages are absent, a new empty list is returned, so adding to it
			// changes nothing.
			return mPackages != null ? mPackages : new ArrayList<XmlJsonPackage>(0);
		}
	}

	/**
	 * A package of a release or track, read from XML ({@code <package id="2">}) or JSON.
	 */
	@Root(name = "package", strict = false)
	public static class XmlJsonPackage implements SDIPackage, Serializable {

		private static final long serialVersionUID = 1L;

		/**
		 * Required: a package without an id attribute fails the read.
		 */
		@Attribute(name = "id")
		@JsonProperty("id")
		private long mSdiId;

		@Element(name = "description", required = false)
		@JsonProperty("description")
		private String mDescription;

		@Element(name = "price", required = false)
		@JsonProperty("price")
		private XmlJsonPrice mPrice;

		/**
		 * Read from a <formats> element holding <format> entries, each mapped to SDIFormat.
		 */
		@ElementList(name = "formats", entry = "format", required = false)
		@JsonProperty("formats")
		private List<SDIFormat> mFormats;

		@Override
		public boolean isHighQuality() {
			// Depends on getType, which is looked up from the package id.
			return getType().isHighQuality();
		}

		@Override
		public String getDescription() {
			return mDescription;
		}

		@Override
		public long getSdiId() {
			return mSdiId;
		}

		@Override
		public Type getType() {
			return Type.getById(mSdiId);
		}

		@Override
		public List<SDIFormat> getFormats() {
			return mFormats != null ? mFormats : new ArrayList<SDIFormat>(0);
		}

		@Override
		public SDIPrice getPrice() {
			return mPrice;
		}
	}

	/**
	 * The price of a package: {@code <price><currency code="GBP"/><value/><rrp/><formattedPrice/></price>}.
	 */
	@Root(strict = false)
	public static class XmlJsonPrice implements SDIPrice {

		private static final long serialVersionUID = 1L;

		/**
		 * In XML the code is an attribute of the <currency> child; in JSON it is a flat
		 * currencyCode field.
		 */
		@Path("currency")
		@Attribute(name = "code", required = false)
		@JsonProperty("currencyCode")
		private String mCurrencyCode;

		/**
		 * Boxed, so an absent value stays null instead of becoming 0.
		 */
		@Element(name = "value", required = false)
		@JsonProperty("value")
		private Float mValue;

		@Element(name = "rrp", required = false)
		@JsonProperty("rrp")
		private Float mRrp;

		@Element(name = "formattedPrice", required = false)
		@JsonProperty("formattedPrice")
		private String mFormattedPrice;

		@Override
		public boolean isOnSale() {
			// Trace: value 0.99 with rrp 1.29 is on sale, and equal values are not. A value with
			// no rrp also counts as on sale, since equals(null) is false.
			return (mValue != null) && !(mValue.equals(mRrp));
		}

		@Override
		public String getFormattedRetailPrice() {
			return SDIPrice.Util.getFormattedPrice(mCurrencyCode, mRrp);
		}

		@Override
		public Float getRawPrice() {
			return mValue;
		}

		@Override
		public String getFormattedPrice() {
			// The server's formatted text wins; the price is formatted from currency and value
			// only when that text is absent.
			return mFormattedPrice != null ? mFormattedPrice : SDIPrice.Util.getFormattedPrice(mCurrencyCode, mValue);
		}

		@Override
		public Float getRawRetailPrice() {
			return mRrp;
		}

		/**
		 * The display, free and purchasable rules live in SDIPrice.Util; this class only supplies
		 * its raw fields.
		 */
		@Override
		public float getRawDisplayPrice() {
			return SDIPrice.Util.getDisplayPrice(this);
		}

		@Override
		public String getFormattedDisplayPrice() {
			return SDIPrice.Util.getFormattedDisplayPrice(this);
		}

		@Override
		public boolean isDisplayPriceFree() {
			return SDIPrice.Util.isDisplayPriceFree(this);
		}

		@Override
		public boolean isPurchasable() {
			return SDIPrice.Util.isPurchasable(this);
		}

		@Override
		public String getCurrencyCode() {
			return mCurrencyCode;
		}
	}

	/**
	 * Release details, read from a {@code <release id="N">} node.
	 */
	@Root(strict = false)
	public static class XMLRelease implements SDIPurchasableItemGetter {

		private static final long serialVersionUID = 1L;

		@Attribute(name = "id")
		private long mSdiId;

		/**
		 * Required: a release without a title fails the read with ParseException.
		 */
		@Element(name = "title")
		private String mTitle;

		@Element(name = "version", required = false)
		private String mReleaseVersion;

		@Element(name = "image", required = false)
		private String mCoverUrl;

		/**
		 * Stays -1 when the artist element or its id is absent.
		 */
		@Path("artist")
		@Attribute(name = "id", required = false)
		private long mArtistSdiId = -1;

		@Path("artist")
		@Element(name = "appearsAs", required = false)
		private String mArtistName;

		/**
		 * Null, not false, when the release does not say.
		 */
		@Element(name = "explicitContent", required = false)
		private Boolean mExplicit;

		@Path("label")
		@Element(name = "name", required = false)
		private String mLabelName;

		@Element(name = "url", required = false)
		private String mRawShareUrl;

		@Element(name = "download", required = false)
		private XmlDownload mDownload;

		/**
		 * These three fields are not annotated, so Simple leaves them alone; commit() fills them.
		 */
		private Float mPrice;
		private Float mRetailPrice;
		private String mCurrencyCode;

		/**
		 * Simple calls this after all fields are set, so the packages are available. Without a
		 * download block, the three price fields stay null.
		 */
		@Commit
		public void commit() {
			final SDIPrice price = getLowestDisplayPrice(getPackages());
			if (price != null) {
				mCurrencyCode = price.getCurrencyCode();
				mPrice = price.getRawPrice();
				mRetailPrice = price.getRawRetailPrice();
			}
		}

		public long getSdiId() {
			return mSdiId;
		}

		public String getTitle() {
			return mTitle;
		}

		public String getReleaseVersion() {
			return mReleaseVersion;
		}

		public String getCoverUrl() {
			return mCoverUrl;
		}

		public long getArtistSdiId() {
			return mArtistSdiId;
		}

		public String getArtistName() {
			return mArtistName;
		}

		public Boolean getExplicit() {
			return mExplicit;
		}

		public String getLabelName() {
			return mLabelName;
		}

		public String getRawShareUrl() {
			return mRawShareUrl;
		}

		public String getReleaseDate() {
			// Null when there is no download block.
			return mDownload != null ? mDownload.getReleaseDate() : null;
		}

		public List<SDIFormat> getFormats() {
			// Gathered from the packages by SDIPackage.Util.
			return SDIPackage.Util.getFormats(this);
		}

		@Override
		public List<? extends SDIPackage> getPackages() {
			// Returns a new empty list when there is no download block, so callers never see null.
			return mDownload != null ? mDownload.getPackages() : new ArrayList<XmlJsonPackage>(0);
		}

		@Override
		public String getFormattedPrice() {
			// Built by SDIPurchasableItem.Helper from this object's price getters.
			return SDIPurchasableItem.Helper.getFormattedPrice(this);
		}

		@Override
		public String getFormattedRetailPrice() {
			return SDIPurchasableItem.Helper.getFormattedRetailPrice(this);
		}

		@Override
		public String getCurrencyCode() {
			return mCurrencyCode;
		}

		@Override
		public boolean getOnSale() {
			return SDIPurchasableItem.Helper.getOnSale(this);
		}

		@Override
		public Float getPrice() {
			return mPrice;
		}

		@Override
		public Float getRetailPrice() {
			return mRetailPrice;
		}
	}
}
