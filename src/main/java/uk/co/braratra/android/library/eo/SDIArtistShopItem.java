/*
 * Shop item whose type is reported as the chart-artist item type.
 */
package uk.co.braratra.android.library.eo;

public class SDIArtistShopItem extends SDIShopItem {

	private static final long serialVersionUID = 4787386258610835370L;

	@Override
	public int getType() {
		return SDI_ITEM_TYPE_CHART_ARTIST;
	}

}
