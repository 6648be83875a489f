/*
 * Builds and reshapes strings and converts values to and from text: enums by constant name, enum
 * arrays as comma-joined names, and any type with a static valueOf(String) through reflection. The
 * enum methods pair up, so a string from enumArrayToString reads back with stringToEnumArray. Enum
 * conversion failures fall back to the caller's default value instead of throwing.
 */
package nz.co.meldavia.android.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers for building strings and converting values to and from strings.
 */
public class JSAStringUtil {

    private static final String ENUM_ARRAY_SEPARATOR = ",";

    /**
     * @return {@code count} copies of the string separated by the separator, e.g. {@code "?, ?, ?"}
     */
    public static String repeat(String string, String separator, int count) {
        final StringBuilder builder = new StringBuilder();
        // A count of zero or less gives the empty string. The separator goes only between copies,
        // so a count of 1 gives the string alone.
        for (int i = 0; i < count; i++) {
            if (i != 0) {
                builder.append(separator);
            }
            builder.append(string);
        }
        return builder.toString();
    }

    /**
     * @return the string with its first character in upper case; null and empty strings are returned as they are
     */
    public static String capitalizeFirst(String string) {
        if (string == null || string.length() == 0) {
            return string;
        }
        // The default locale decides the case mapping, so the result can differ between devices; a
        // Turkish locale, for example, maps "i" to a dotted capital I.
        return string.substring(0, 1).toUpperCase(Locale.getDefault()) + string.substring(1);
    }

    /**
     * Reads the stream to its end as UTF-8. The stream is not closed.
     */
    public static String convertInputStreamToString(InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        // The bytes are collected first and decoded once at the end, so a multi-byte character
        // split across two reads is still decoded correctly.
        return out.toString("UTF-8");
    }

    /**
     * @return the name of the enum constant, or null for null
     */
    public static String enumToString(Enum<?> value) {
        // name() is used rather than toString(), so an overridden toString does not change the
        // stored text and stringToEnum can read it back.
        return value == null ? null : value.name();
    }

    public static <E extends Enum<E>> E stringToEnum(String value, Class<E> enumType) {
        return stringToEnum(value, null, enumType);
    }

    /**
     * @return the constant of the name, or the default value for null or a name the enum does not have
     */
    public static <E extends Enum<E>> E stringToEnum(String value, E defaultValue, Class<E> enumType) {
        if (value == null) {
            return defaultValue;
        }
        try {
            // valueOf needs the exact, case-sensitive name, so surrounding spaces make it fail
            // too.
            return Enum.valueOf(enumType, value);
        }
        catch (IllegalArgumentException e) {
            return defaultValue;
        }
    }

    /**
     * @return the names of the constants, comma separated, or null for null
     */
    public static String enumArrayToString(Enum<?>[] values) {
        if (values == null) {
            return null;
        }
        final List<String> names = new ArrayList<>();
        for (Enum<?> value : values) {
            names.add(value.name());
        }
        // Example: {RED, GREEN} gives "RED,GREEN".
        return JSAArrayUtil.join(names, ENUM_ARRAY_SEPARATOR);
    }

    public static <E extends Enum<E>> E[] stringToEnumArray(String value, Class<E> enumType) {
        return stringToEnumArray(value, null, enumType);
    }

    /**
     * Reads a string of {@link #enumArrayToString(Enum[])}.
     *
     * @return the constants, or the default value for null or a name the enum does not have
     */
    @SuppressWarnings("unchecked")
    public static <E extends Enum<E>> E[] stringToEnumArray(String value, E[] defaultValue, Class<E> enumType) {
        if (value == null) {
            return defaultValue;
        }
        // The empty string is handled apart because "".split gives one empty name, which no
        // constant matches; here it gives an empty array instead. split drops trailing empty
        // names, so "A,B," reads as A and B, while "A,,B" or "A, B" makes the whole array fail.
        final String[] names = value.length() == 0 ? new String[0] : value.split(ENUM_ARRAY_SEPARATOR);
        // Array.newInstance creates an array of the real enum type, which cannot be done with new
        // for a generic E[].
        final E[] result = (E[]) Array.newInstance(enumType, names.length);
        try {
            for (int i = 0; i < names.length; i++) {
                result[i] = Enum.valueOf(enumType, names[i]);
            }
        }
        catch (IllegalArgumentException e) {
            // One bad name discards everything read so far and returns the default.
            return defaultValue;
        }
        return result;
    }

    /**
     * Turns a string into a value of the class: a string, a boxed or primitive number, boolean or character, or any
     * class with a static {@code valueOf(String)}.
     */
    public static Object decodeString(String encoded, Class<?> cls) throws Exception {
        // null is returned for any class, and the string passes through unchanged for String,
        // Object and CharSequence.
        if (encoded == null || cls.equals(String.class) || cls.equals(Object.class) || cls.equals(CharSequence.class)) {
            return encoded;
        }
        if (cls.equals(Character.class) || cls.equals(char.class)) {
            // Only the first character is kept, and an empty string throws
            // StringIndexOutOfBoundsException.
            return encoded.charAt(0);
        }
        final Class<?> boxed = cls.isPrimitive() ? box(cls) : cls;
        final Method valueOf = boxed.getMethod("valueOf", String.class);
        // Primitive classes are first replaced by their wrappers, since primitives have no
        // methods; int and "42" call Integer.valueOf("42"). A class without a public
        // valueOf(String) throws NoSuchMethodException, and a parse failure arrives wrapped in an
        // InvocationTargetException. Enums work too, through their generated valueOf.
        return valueOf.invoke(null, encoded);
    }

    /**
     * char is not listed because decodeString handles it before boxing; void and any other
     * unlisted primitive throw.
     */
    private static Class<?> box(Class<?> primitive) {
        if (primitive.equals(int.class)) return Integer.class;
        if (primitive.equals(long.class)) return Long.class;
        if (primitive.equals(boolean.class)) return Boolean.class;
        if (primitive.equals(double.class)) return Double.class;
        if (primitive.equals(float.class)) return Float.class;
        if (primitive.equals(short.class)) return Short.class;
        if (primitive.equals(byte.class)) return Byte.class;
        throw new IllegalArgumentException("unsupported primitive type: " + primitive);
    }
}
