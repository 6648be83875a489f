/*
 * Keeps the current wishlist products and a count of running wishlist jobs. WISHLIST_PRODUCTS is
 * dispatched when the list is replaced, and UPDATING only when the count enters or leaves zero.
 * Callers pair each incrementJobRunningCount with a decrementJobRunningCount, and isUpdating
 * reports true while any job is counted.
 */
package uk.co.braratra.android.library.model;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.model.JSAModel;
import nz.co.meldavia.android.model.JSAModelProxy;

import uk.co.braratra.android.library.eo.SDIWishlistProduct;

public class SDIWishlistModel extends JSAModelProxy {

    private static final long serialVersionUID = -1642409481560559937L;

    public static final String WISHLIST_PRODUCTS = "wishlist_products";
    public static final String UPDATING = "updating";

    /**
     * Event dispatched when the wishlist has been updated
     */
    public static final String UPDATED_WISHLIST = "updated_wishlist";

    private final transient List<SDIWishlistProduct> mWishListProducts = new ArrayList<>();
    /**
     * Number of running wishlist jobs; decrements stop at zero.
     */
    private transient int mWishlistJobRunningCount;

    public SDIWishlistModel(final JSAModel jsaModel) {
        super(jsaModel);
    }

    public void onUserLogout() {
        synchronized (getLock()) {
            if (mWishListProducts != null) {
                mWishListProducts.clear();
            }
        }
    }


    /**
     * Determines whether or not we are currently updating the wishlist.
     *
     * @return True if there is a running wishlist job
     */
    public boolean isUpdating() {
        return mWishlistJobRunningCount != 0;
    }

    public void incrementJobRunningCount() {
        boolean shouldDispatchEvent = false;
        synchronized (getLock()) {
            // Checked before incrementing, so only the 0 to 1 step dispatches; two increments give
            // one UPDATING event, carrying the count as read after the lock is released.
            shouldDispatchEvent = mWishlistJobRunningCount == 0;
            mWishlistJobRunningCount++;
        }

        if (shouldDispatchEvent) {
            dispatchEvent(UPDATING, mWishlistJobRunningCount);
        }
    }

    public void decrementJobRunningCount() {
        boolean hasFinished = false;
        synchronized (getLock()) {
            // Only the 1 to 0 step dispatches; a decrement at 0 stays at 0 and sends nothing.
            hasFinished = mWishlistJobRunningCount == 1;
            mWishlistJobRunningCount = Math.max(mWishlistJobRunningCount - 1, 0);
        }

        if (hasFinished) {
            dispatchEvent(UPDATING, mWishlistJobRunningCount);
        }
    }

    public List<SDIWishlistProduct> getWishListProducts() {
        synchronized (getLock()) {
            // Returns a copy so callers cannot change the stored list.
            return new ArrayList<>(mWishListProducts);
        }
    }

    public void setWishListProducts(final List<SDIWishlistProduct> products) {
        if (products == null) {
            throw new IllegalArgumentException();
        }
        synchronized (getLock()) {
            // Replaces the whole list with the given products, so later changes to the caller's
            // list do not reach it.
            mWishListProducts.clear();
            mWishListProducts.addAll(products);
        }
        // Dispatches the stored list itself as payload.
        dispatchEvent(WISHLIST_PRODUCTS, mWishListProducts);
    }
}
