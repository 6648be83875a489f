package uk.co.braratra.android.library.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.Locale;

import nz.co.meldavia.android.util.JSAArrayUtil;

import uk.co.braratra.android.library.SDIApplication;

/**
 * Country code->shop id mapping
 */
public class SDICountryCodeUtil {

	public static final String WORLDWIDE_COUNTRY_CODE = "XW";

	/**
	 * Immutable pairing of a country code with the shop id it resolved to; both parts are
	 * non-null, so equals and hashCode can use them directly.
	 */
	public static class DerivedCountryCode {

		private final String mCountryCode;

		private final String mShopId;

		/**
		 * Throws IllegalCountryCodeException when countryCode is not in countryCodes.
		 */
		public DerivedCountryCode(@NonNull String countryCode, @NonNull String[] countryCodes, @NonNull String[] shopIds) {
			this(countryCode, getShopIdFromCountryCode(countryCode, countryCodes, shopIds));
		}

		public DerivedCountryCode(@NonNull String countryCode, @NonNull String shopId) {
			if (countryCode == null || shopId == null) throw new IllegalArgumentException();
			mCountryCode = countryCode;
			mShopId = shopId;
		}

		public String getCountryCode() {
			return mCountryCode;
		}

		public String getShopId() {
			return mShopId;
		}

		@Override
		public int hashCode() {
			// Summing both hashes keeps equal instances hashing equally, since equals compares
			// both fields.
			return mCountryCode.hashCode() + mShopId.hashCode();
		}

		@Override
		public boolean equals(Object object) {
			if (object instanceof DerivedCountryCode) {
				DerivedCountryCode derivedCountryCode = (DerivedCountryCode) object;
				return (derivedCountryCode.mCountryCode.equals(mCountryCode) && derivedCountryCode.mShopId.equals(mShopId));
			}
			return false;
		}

		@Override
		public String toString() {
			return mCountryCode + "/" + mShopId;
		}
	}

	/**
	 * Unchecked, so callers of the DerivedCountryCode constructor need not declare it.
	 */
	public static final class IllegalCountryCodeException extends RuntimeException {

		private static final long serialVersionUID = 4070682876702286424L;

		private final String mCountryCode;

		public IllegalCountryCodeException(String countryCode) {
			super("country code not found: "+countryCode);
			mCountryCode = countryCode;
		}

		public String getCountryCode() {
			return mCountryCode;
		}
	}

	/**
	 * Same as the overload below, with WORLDWIDE_COUNTRY_CODE as the fallback.
	 */
	public static DerivedCountryCode getDerivedCountryCode(@NonNull String[] countryCodes, @NonNull String[] shopIds, @NonNull String[] unsupportedCountryCodes, @Nullable String... sourceCountryCodes) {
		return getDerivedCountryCode(WORLDWIDE_COUNTRY_CODE, countryCodes, shopIds, unsupportedCountryCodes, sourceCountryCodes);
	}

	/**
	 * @param defaultCountryCode      an ISO 2-char country code e.g {@link #WORLDWIDE_COUNTRY_CODE}
	 * @param countryCodes            a list of supported country codes e.g {"GB"}
	 * @param shopIds                 a list of supported (in the same order as countryCodes) shop ids e.g {"39"}
	 * @param unsupportedCountryCodes a list of country codes that map to "EU"
	 * @param sourceCountryCodes      a list of country codes that may include countries within the eu and/or supported country codes
	 * @return the derived country code together with its shop id
	 * @throws IllegalArgumentException if country or shop codes are null or their lengths differ
	 */
	public static DerivedCountryCode getDerivedCountryCode(@NonNull String defaultCountryCode, @NonNull String[] countryCodes, @NonNull String[] shopIds, @NonNull String[] unsupportedCountryCodes, @Nullable String... sourceCountryCodes) {

		if (countryCodes == null || shopIds == null) throw new IllegalArgumentException("country or shop codes invalid");
		if (countryCodes.length != shopIds.length) throw new IllegalArgumentException("country and shop arrays invalid length");

		// Source codes are tried in order and the first match wins. A supported code beats the
		// "EU" mapping only within the same entry. A null varargs array would make Arrays.asList
		// throw.
		for (String sourceCountryCode : Arrays.asList(sourceCountryCodes)) {
			if (TextUtils.isEmpty(sourceCountryCode)) continue;
			// Upper-cased before matching, so "gb" matches "GB".
			sourceCountryCode = sourceCountryCode.toUpperCase();
			// try to match sourceCountryCode with supported or eu country codes
			if (JSAArrayUtil.contains(countryCodes, sourceCountryCode)) return new DerivedCountryCode(sourceCountryCode, countryCodes, shopIds);
			// The resulting "EU" must itself appear in countryCodes, or the shop lookup throws
			// IllegalCountryCodeException.
			if (JSAArrayUtil.contains(unsupportedCountryCodes, sourceCountryCode)) return new DerivedCountryCode("EU", countryCodes, shopIds);
		}

		// The default code must also be in countryCodes for the same reason.
		return new DerivedCountryCode(defaultCountryCode, countryCodes, shopIds);
	}

	private static String getShopIdFromCountryCode(@NonNull String countryCode, @NonNull String[] countryCodes, @NonNull String[] shopIds) throws IllegalCountryCodeException {

		if (countryCode == null) throw new IllegalArgumentException();
		if (countryCodes == null || shopIds == null) throw new IllegalArgumentException();
		if (countryCodes.length != shopIds.length) throw new IllegalArgumentException("invalid array lengths");

		// Position in countryCodes selects the shop id at the same position in shopIds.
		int indexOfCountryCode = JSAArrayUtil.indexOf(countryCode, countryCodes);
		if (indexOfCountryCode == -1) throw new IllegalCountryCodeException(countryCode);

		// special case for French Canadians
		if (countryCode.equals("CA") && !SDIApplication.getApplication().getApplicationContext().getResources().getConfiguration().locale.getLanguage().equals(Locale.FRENCH.getLanguage())) {
			// Non-French locales use the shop id one slot after "CA", so shopIds needs an extra
			// entry there. If "CA" is last, this reads past the end of the array.
			return  shopIds[indexOfCountryCode + 1];
		} else {
			return shopIds[indexOfCountryCode];
		}
	}
}
