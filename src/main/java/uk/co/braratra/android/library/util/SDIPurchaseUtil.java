/*
 * Declares a callback through which a current purchase id is reported.
 */
package uk.co.braratra.android.library.util;

public class SDIPurchaseUtil {
    public interface OnCurrentPurchaseListener {
        void setCurrentPurchaseSdiId(long purchaseSdiId);
    }
}
