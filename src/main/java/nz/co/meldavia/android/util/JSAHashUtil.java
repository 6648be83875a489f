/*
 * Computes message digests of strings, files and byte ranges and renders them as lowercase hex,
 * and adds hashCode helpers for primitives and nullable objects. Each hashing call gets a fresh
 * MessageDigest by algorithm name. It feeds the digest bytes either directly or through a
 * DigestInputStream that updates it while the stream is read to the end. It then writes two hex
 * characters per digest byte, through toHex or hashString's own loop. The MD5 methods pass
 * HASH_ALGORITHM_MD5 to the general methods, and no digest is shared between calls.
 */
package nz.co.meldavia.android.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * Utility class for various cryptographic hash operations.
 */
public class JSAHashUtil {

    public static final String HASH_ALGORITHM_MD5 = "MD5";
    public static final String HASH_ALGORITHM_SHA1 = "SHA-1";
    public static final String HASH_ALGORITHM_SHA256 = "SHA-256";

    /**
     * Indexed by a 4-bit value from 0 to 15.
     */
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();


    /**
     * These helpers give the same values as Boolean, Double, Float and Long hashCode, so results
     * match the boxed types.
     */
    public static int hashCode(boolean value) {
        return value ? 1231 : 1237;
    }

    public static int hashCode(double value) {
        return hashCode(Double.doubleToLongBits(value));
    }

    public static int hashCode(float value) {
        return Float.floatToIntBits(value);
    }

    /**
     * Folds the high 32 bits into the low 32: for 1L << 32 the shift gives 1, the XOR gives
     * 0x100000001, and the cast keeps 1.
     */
    public static int hashCode(long value) {
        return (int) (value ^ (value >>> 32));
    }

    /**
     * Null hashes to 0, which lets callers combine nullable fields without a check.
     */
    public static int safeHashCode(Object o) {
        int ret = 0;

        if (o != null) {
            ret = o.hashCode();
        }

        return ret;
    }

    /**
     * Attempt to calculate a hash string using MD-5, and safely handle any errors by returning null.
     *
     * @param str the string to hash
     * @return the hash string, or null if there was any error
     */
    public static String MD5HexNoException(String str) {
        // A null string throws here; only a missing algorithm is logged and turned into null.
        if (str == null) {
            throw new IllegalArgumentException();
        }

        try {
            return MD5Hex(str);
        }
        catch (NoSuchAlgorithmException e) {
            JSALogUtil.e("error creating md5 hash", e, JSAHashUtil.class);
            return null;
        }
    }

    /**
     * Attempt to calculate a hash string using MD-5
     *
     * @param str the string to hash
     * @return the hash string
     * @throws NoSuchAlgorithmException if the MD-5 hashing algorithm isn't available
     */
    public static String MD5Hex(String str) throws NoSuchAlgorithmException {
        return hashHex(str, HASH_ALGORITHM_MD5);
    }

    public static String MD5Hex(File file) throws NoSuchAlgorithmException, IOException {
        return hashHex(file, HASH_ALGORITHM_MD5);
    }

    public static String MD5Hex(byte[] bytes) throws NoSuchAlgorithmException, IOException {
        return hashHex(bytes, HASH_ALGORITHM_MD5);
    }

    public static String MD5Hex(byte[] bytes, int offset, int length) throws NoSuchAlgorithmException, IOException {
        return hashHex(bytes, offset, length, HASH_ALGORITHM_MD5);
    }

    public static String MD5String(String str) throws NoSuchAlgorithmException {
        return hashString(str, HASH_ALGORITHM_MD5);
    }


    public static String hashHex(String str, String algorithm) throws NoSuchAlgorithmException {
        if (str == null || algorithm == null) {
            throw new IllegalArgumentException();
        }

        MessageDigest digest = MessageDigest.getInstance(algorithm);
        // Bytes come from the platform default charset, so the result depends on that charset for
        // non-ASCII text.
        byte[] strBytes = str.getBytes();
        digest.update(strBytes, 0, strBytes.length);
        byte[] hash = digest.digest();
        return toHex(hash);
    }

    public static String hashHex(File file, String algorithm) throws NoSuchAlgorithmException, IOException {
        if (file == null || algorithm == null) {
            throw new IllegalArgumentException();
        }

        MessageDigest digest = MessageDigest.getInstance(algorithm);

        InputStream is = new FileInputStream(file);

        try {
            is = new DigestInputStream(is, digest);
            byte[] buffer = new byte[1024];
            while (is.read(buffer) != -1) { } //read through the stream to feed the digest
        } finally {
            is.close();
        }

        // An empty file still yields a full-length digest, for example 32 hex characters for MD5.
        return toHex(digest.digest());
    }

    public static String hashHex(byte[] bytes, String algorithm) throws NoSuchAlgorithmException, IOException {
        if (bytes == null || algorithm == null) {
            throw new IllegalArgumentException();
        }

        return hashHex(bytes, 0, bytes.length, algorithm);
    }

    public static String hashHex(byte[] bytes, int offset, int length, String algorithm) throws NoSuchAlgorithmException, IOException {
        if (bytes == null || algorithm == null) {
            throw new IllegalArgumentException();
        }

        MessageDigest digest = MessageDigest.getInstance(algorithm);

        // The stream reads at most bytes.length - offset bytes, so a length running past the end
        // is cut short rather than failing.
        InputStream is = new ByteArrayInputStream(bytes, offset, length);

        try {
            is = new DigestInputStream(is, digest);
            byte[] buffer = new byte[1024];
            while (is.read(buffer) != -1) { } //read through the stream to feed the digest
        } finally {
            is.close();
        }

        return toHex(digest.digest());
    }

    public static String hashString(String str, String algorithm) throws NoSuchAlgorithmException {
        if (str == null || algorithm == null) {
            throw new IllegalArgumentException();
        }

        MessageDigest digest = MessageDigest.getInstance(algorithm);
        byte[] strBytes = str.getBytes();
        digest.update(strBytes, 0, strBytes.length);
        byte[] hash = digest.digest();
        // Each byte gives two characters, hence the capacity hash.length << 1, so 16 MD5 bytes
        // give 32.
        StringBuilder hexString = new StringBuilder(hash.length<<1);

        for (int i=0; i<hash.length; i++) {
            // Masking before the shift drops sign extension: byte 0xAB widens to 0xFFFFFFAB, &
            // 0xf0 gives 0xA0, and >> 4 gives 10, which forDigit writes as 'a'.
            char digit = Character.forDigit((hash[i] & 0xf0) >> 4, 16);
            hexString.append(digit);

            digit = Character.forDigit(hash[i] & 0x0f, 16);
            hexString.append(digit);
        }

        return hexString.toString();
    }

    public static String toHex(byte[] data) {
        return toHex(data, false);
    }

    public static String toHex(byte[] data, boolean uppercase) {
        char[] digested = new char[data.length * 2];
        for (int i = 0; i != data.length; i++) {
            // Here the mask follows the shift: 0xAB >> 4 is 0xFFFFFFFA as an int, and & 0xf leaves
            // 10, so the byte becomes "ab".
            char ch1 = HEX_DIGITS[(data[i] >> 4) & 0xf];
            char ch2 = HEX_DIGITS[(data[i]) & 0xf];
            digested[i*2] = ch1;
            digested[(i*2)+1] = ch2;
        }

        if (uppercase) {
            // A fixed locale keeps the upper-casing independent of the device's locale.
            return new String(digested).toUpperCase(Locale.ENGLISH);
        }
        else {
            return new String(digested);
        }

    }
}
