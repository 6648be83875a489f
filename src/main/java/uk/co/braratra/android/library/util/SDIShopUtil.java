/*
 * Lists the ways a purchase can be paid, including needing no payment.
 */
package uk.co.braratra.android.library.util;

public class SDIShopUtil {

	public enum PaymentAvenue {
		NEW_CREDIT_CARD,
		EXISTING_CREDIT_CARD,
		PAYPAL,
		VOUCHER,
		NO_PAYMENT_REQUIRED
	}
}
