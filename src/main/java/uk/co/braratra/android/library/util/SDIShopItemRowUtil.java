package uk.co.braratra.android.library.util;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import nz.co.meldavia.android.util.JSAResourceUtil;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.ui.helper.SDIPurchasableItem;

public class SDIShopItemRowUtil {

	// region Public Methods

	/**
	 * Used to update the buy button and price views inside rows
	 *
	 * @param wrapper           A {@link OldPurchasableRowWrapper} consisting of the buy button (see {@link Button}) and price control (see {@link TextView}).
	 * @param purchasableRelease The release displayed by the row.
	 * @Deprecated Please use {@link uk.co.braratra.android.library.util.SDIShopItemRowUtil.PurchasableRowWrapper} instead.
	 */
	@Deprecated
	public static void updatePurchasableRowText(Context context, OldPurchasableRowWrapper wrapper, SDIPurchasableItem purchasableRelease) {
		// Reads the runtime config on every call, so a changed setting takes effect on the next
		// row update.
		updatePurchasableRowText(context, wrapper, purchasableRelease, SDIApplication.getRuntimeConfig().isPriceShownInBuyButton());
	}

	/**
	 * Used to update the buy button and price views inside rows
	 *
	 * @param wrapper                A {@link uk.co.braratra.android.library.util.SDIShopItemRowUtil.OldPurchasableRowWrapper} consisting of the buy button (see {@link Button}) and price control (see {@link TextView}).
	 * @param purchasableRelease      The release displayed by the row.
	 * @param displayPriceInBuyButton True if the price should be displayed inside the buy button.
	 * @Deprecated Please use {@link uk.co.braratra.android.library.util.SDIShopItemRowUtil.PurchasableRowWrapper} instead.
	 */
	@Deprecated
	public static void updatePurchasableRowText(Context context, OldPurchasableRowWrapper wrapper, SDIPurchasableItem purchasableRelease, boolean displayPriceInBuyButton) {
		Button buyButton = wrapper.getBuyButton();
		TextView priceTextView = wrapper.getPriceTextView();
		priceTextView.setTextColor(getPriceTextColor(context, purchasableRelease));
		priceTextView.setText(getPriceText(context, purchasableRelease));
		// The separate price label is hidden only when the price appears in a visible buy button,
		// which needs the item purchasable, the option on and a button present; otherwise it stays
		// visible, e.g. for unpurchasable items.
		priceTextView.setVisibility((purchasableRelease.isPurchasable() && displayPriceInBuyButton && buyButton != null) ? View.GONE : View.VISIBLE);

		// The button is optional in the wrapper; rows without one only update the price label.
		if (buyButton != null) {
			buyButton.setText(getBuyButtonText(context, purchasableRelease, displayPriceInBuyButton));
		}

		if (buyButton != null) {
			buyButton.setVisibility(purchasableRelease.isPurchasable() ?
					View.VISIBLE :
					View.GONE);
		}
	}

	/**
	 * Used to mark a row's buy button as a button with text based on content
	 *
	 * @param wrapper           A {@link PurchasableRowWrapper} consisting of the buy button (see {@link Button}).
	 * @param purchasableRelease The release displayed by the row.
	 */
	public static void updatePurchasableRowText(Context context, PurchasableRowWrapper wrapper, SDIPurchasableItem purchasableRelease) {
		// The newer wrapper always shows the price inside the button, so no separate price label
		// is involved.
		TextView buyButton = wrapper.getBuyButton();
		if (buyButton != null) {
			buyButton.setText(getBuyButtonText(context, purchasableRelease, true));
		}

		if (buyButton != null) {
			buyButton.setVisibility(purchasableRelease.isPurchasable() ?
					View.VISIBLE :
					View.GONE);
		}
	}

	/**
	 * Without the price in the button, free items read "get" and paid ones "buy"; with it, free
	 * items read "free" and paid ones show the formatted price.
	 */
	public static String getBuyButtonText(Context context, SDIPurchasableItem item, boolean displayPriceInBuyButton) {
		if (!displayPriceInBuyButton) {
			return context.getString(item.isDisplayPriceFree() ? R.string.get : R.string.buy);
		} else {
			return item.isDisplayPriceFree() ? context.getString(R.string.free) : item.getFormattedDisplayPrice();
		}
	}

	public static String getPriceText(Context context, SDIPurchasableItem purchasableRelease) {
		return purchasableRelease.isDisplayPriceFree() ? context.getString(R.string.free) : purchasableRelease.getFormattedDisplayPrice();
	}

	/**
	 * Free takes precedence over purchasable when picking the colour; an item neither free nor
	 * purchasable gets the not-available colour.
	 */
	public static int getPriceTextColor(Context context, SDIPurchasableItem purchasableRelease) {
		//get the theme attribute
		TypedValue priceFreeColor = JSAResourceUtil.resolveThemeAttribute(context, purchasableRelease.isDisplayPriceFree() ? uk.co.braratra.android.library.R.attr.sdi_application_text_price_free_color :
				purchasableRelease.isPurchasable() ?
						uk.co.braratra.android.library.R.attr.sdi_application_text_price_color :
						uk.co.braratra.android.library.R.attr.sdi_application_text_price_na_color
		);
		//resolve the colour
		return context.getResources().getColor(priceFreeColor.resourceId);
	}

	// endregion Public Methods

	// region Inner Classes

	/**
	 * Used for marking up the buy button of a purchasable row
	 */
	@Deprecated
	public interface OldPurchasableRowWrapper {
		Button getBuyButton();
		TextView getPriceTextView();
	}

	public interface PurchasableRowWrapper {
		TextView getBuyButton();
	}

	// endregion Inner Classes
}
