/*
 * Holds the in-memory basket for the application model and passes each kind of purchasable item to
 * the matching SDIBasket add method. The basket is created lazily: getBasket and each addToBasket
 * overload create an empty SDIBasket when none exists, so none of them works on a null basket. The
 * field is transient, so the basket is left out of the serialized model. clearBasket empties the
 * items and drops the reference, so the next access starts a fresh basket. When no basket exists,
 * clearBasket does nothing.
 */
package uk.co.braratra.android.library.model;

import nz.co.meldavia.android.model.JSAModel;
import nz.co.meldavia.android.model.JSAModelProxy;

import uk.co.braratra.android.library.eo.SDIBasket;
import uk.co.braratra.android.library.eo.SDIChartTrack;
import uk.co.braratra.android.library.eo.SDIWishlistProduct;
import uk.co.braratra.android.library.eo.server.xml.SDIPurchasableSearchResult;
import uk.co.braratra.android.library.ui.helper.SDIPlayableItem;
import uk.co.braratra.android.library.ui.helper.SDIPurchasableRelease;
import uk.co.braratra.android.library.ui.helper.SDIPurchasableTrack;
import uk.co.braratra.android.library.ui.helper.SDIReleaseRecommendedItem;

public class SDIBasketModel extends JSAModelProxy {

	private static final long serialVersionUID = -5855959731906496114L;

	public static final String BASKET = "basket";

	private transient SDIBasket mBasket;

	public SDIBasketModel(final JSAModel model) {
		super(model);
	}

	public SDIBasket getBasket() {
		if (mBasket == null) {
			mBasket = new SDIBasket();
		}

		return mBasket;
	}

	/**
	 * The quantity is passed to SDIBasket unchanged. The overloads without a quantity leave the
	 * count to SDIBasket.
	 */
	public void addToBasket(final SDIWishlistProduct product, final Long quantity) {
		if (mBasket == null) {
			mBasket = new SDIBasket();
		}

		mBasket.addBasketItem(product, quantity);
	}

	public void addToBasket(final SDIPurchasableRelease release, final SDIPurchasableTrack track, final Long quantity) {
		if (mBasket == null) {
			mBasket = new SDIBasket();
		}

		mBasket.addBasketItem(release, track, quantity);
	}

	public void addToBasket(final SDIPurchasableRelease release, final Long quantity) {
		if (mBasket == null) {
			mBasket = new SDIBasket();
		}

		mBasket.addBasketItem(release, quantity);
	}

	public void addToBasket(final SDIPlayableItem item) {
		if (mBasket == null) {
			mBasket = new SDIBasket();
		}

		mBasket.addBasketItem(item);
	}

	public void addToBasket(final SDIChartTrack track, final Long quantity) {
		if (mBasket == null) {
			mBasket = new SDIBasket();
		}

		mBasket.addBasketItem(track, quantity);
	}

	public void addToBasket(final SDIReleaseRecommendedItem item) {
		if (mBasket == null) {
			mBasket = new SDIBasket();
		}

		mBasket.addBasketItem(item);
	}

	public void addToBasket(final SDIPurchasableSearchResult result, final Long quantity) {
		if (mBasket == null) {
			mBasket = new SDIBasket();
		}

		mBasket.addBasketItem(result, quantity);
	}

	public void clearBasket() {
		if (mBasket == null) {
			return;
		}

		// Items are cleared before the reference is dropped, so a caller still holding the old
		// basket from getBasket sees it empty.
		mBasket.clearBasketItems();
		mBasket = null;
	}
}
