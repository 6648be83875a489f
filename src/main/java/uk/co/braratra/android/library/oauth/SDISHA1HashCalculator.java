/*
 * Computes the HMAC-SHA1 signature of an OAuth base string and returns it Base64 encoded.
 */
package uk.co.braratra.android.library.oauth;

import android.util.Base64;

import java.security.SignatureException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Calculates the HMAC-SHA1 signatures of OAuth 1.0a requests.
 */
public class SDISHA1HashCalculator {

	/**
	 * Name for the JCA lookup of both the Mac and the key.
	 */
	private static final String HMAC_SHA1_ALGORITHM = "HmacSHA1";

	/**
	 * Computes the RFC 2104 HMAC-SHA1 of data with the given key, Base64 encoded on one line.
	 *
	 * @param data The signature base string.
	 * @param key  The signing key: encoded consumer secret, "&", encoded token secret.
	 * @return The Base64 encoded signature.
	 */
	public static String calculateRFC2104HMAC(String data, String key) throws SignatureException {
		try {
			final Mac mac = Mac.getInstance(HMAC_SHA1_ALGORITHM);
			// The key and, below, the data use the platform default charset through getBytes().
			mac.init(new SecretKeySpec(key.getBytes(), HMAC_SHA1_ALGORITHM));
			// NO_WRAP keeps the signature on one line, as a URL parameter needs.
			return Base64.encodeToString(mac.doFinal(data.getBytes()), Base64.NO_WRAP);
		} catch (Exception e) {
			// Any failure, such as a missing algorithm or an invalid key, becomes a
			// SignatureException.
			throw new SignatureException("Failed to generate HMAC : " + e.getMessage(), e);
		}
	}
}
