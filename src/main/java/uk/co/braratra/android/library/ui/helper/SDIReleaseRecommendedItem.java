/*
 * A shop release that also carries a UI-only flag recording that the user tapped buy. A list row
 * can then keep showing its purchase progress when it is rebound.
 */
package uk.co.braratra.android.library.ui.helper;

import uk.co.braratra.android.library.eo.SDIShopRelease;

@Deprecated
public class SDIReleaseRecommendedItem extends SDIShopRelease implements SDIPurchasableItem, SDIPurchasableItem.Setter {

	private static final long serialVersionUID = -1104711420048162091L;
	private boolean buySelected = false;
	
	@Deprecated
	public boolean isBuySelected() {
		return buySelected;
	}

	@Deprecated
	public void setBuySelected(boolean buySelected) {
		this.buySelected = buySelected;
	}
}
