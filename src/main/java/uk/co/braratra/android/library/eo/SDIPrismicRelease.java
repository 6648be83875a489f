/*
 * Builds a shop release by copying each field of a parsed XML release into the inherited
 * SDIShopRelease setters; the XML release is dereferenced at once, so it must not be null.
 */
package uk.co.braratra.android.library.eo;

import uk.co.braratra.android.library.util.SDIXmlUtil;

public class SDIPrismicRelease extends SDIShopRelease{

	private static final long serialVersionUID = -3236236417695153323L;

	/**
	 * Only the fields copied here are set; any other field keeps whatever SDIShopRelease gives it.
	 */
	public SDIPrismicRelease(SDIXmlUtil.XMLRelease xmlRelease){
		setTitle(xmlRelease.getTitle());
		setVersion(xmlRelease.getReleaseVersion());
		setSdiId(xmlRelease.getSdiId());
		setArtistSdiId(xmlRelease.getArtistSdiId());
		setArtistName(xmlRelease.getArtistName());
		setFormats(xmlRelease.getFormats());
		setCoverUrl(xmlRelease.getCoverUrl());
		setExplicit(xmlRelease.getExplicit());
		setLabel(xmlRelease.getLabelName());
		setReleaseDate(xmlRelease.getReleaseDate());
		setRawShareUrl(xmlRelease.getRawShareUrl());
		setPackages(xmlRelease.getPackages());
	}
}
