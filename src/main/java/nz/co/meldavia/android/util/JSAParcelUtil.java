package nz.co.meldavia.android.util;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Utility methods for working with {@link android.os.Parcel}
 */
public class JSAParcelUtil {

    /**
     * Writes a boolean to a Parcel
     *
     * @param parcel   the Parcel
     * @param value    the boolean
     */
    public static void writeBoolean(Parcel parcel, boolean value) {
        // Stored as one byte, 1 or 0. readBoolean treats any non-zero byte as true.
        parcel.writeByte((byte) (value ? 1 : 0));
    }

    /**
     * Reads a boolean from a Parcel. Same as
     * <code>
     * <pre>
     *     parcel.readByte() != 0
     * </pre>
     * </code>
     *
     * @param parcel the Parcel
     *
     * @return the boolean
     */
    public static boolean readBoolean(Parcel parcel) {
        return parcel.readByte() != 0;
    }

    /**
     * Writes a Calendar to a Parcel
     *
     * @param parcel   the Parcel
     * @param calendar the Calendar
     */
    public static void writeCalendar(Parcel parcel, Calendar calendar) {
        // -1 marks null. A real time of exactly -1 ms before the epoch is read back as null.
        long millis = calendar != null ? calendar.getTimeInMillis() : -1L;
        parcel.writeLong(millis);
    }


    /**
     * Reads a Calendar from a Parcel. Will be null if the written Calendar was null
     * ({@link #writeCalendar(android.os.Parcel, java.util.Calendar)}).
     *
     * @param parcel the Parcel
     *
     * @return the Calendar
     */
    public static Calendar readCalendar(Parcel parcel) {
        // Must read the same single long that writeCalendar wrote, in the same position.
        long millis = parcel.readLong();

        if (millis == -1L) {
            return null;
        }

        // The calendar uses the reader's default time zone and locale, not those of the written
        // Calendar; only the instant survives.
        Calendar value = Calendar.getInstance();
        value.setTimeInMillis(millis);
        return value;
    }

    /**
     * Writes a Date to a Parcel
     * @param parcel   the Parcel
     * @param date     the date
     */
    public static void writeDate(Parcel parcel, Date date) {
        // -1 marks null, the same convention as writeCalendar.
        long millis = date != null ? date.getTime() : -1L;
        parcel.writeLong(millis);
    }


    /**
     * Reads a Date from a Parcel. Will be null if the written Date was null.
     *
     * @param parcel the Parcel
     *
     * @return the Date
     *
     * @see #writeDate(android.os.Parcel, java.util.Date)
     */
    public static Date readDate(Parcel parcel) {
        long millis = parcel.readLong();

        if (millis == -1L) {
            return null;
        }

        return new Date(millis);
    }

    /**
     *  Writes a CharSequence to a Parcel
     * 
     * @param parcel   the Parcel
     * @param cs       the CharSequence
     * @param flags    to indicate this CharSequence can be returned directly or not
     * 
     * @see android.text.TextUtils#writeToParcel(CharSequence, Parcel, int)
     */
    public static void writeCharSequence(Parcel parcel, CharSequence cs, int flags) {
        TextUtils.writeToParcel(cs, parcel, flags);
    }

    /**
     * Reads a CharSequence from a Parcel
     * 
     * @param parcel the Parcel 
     * 
     * @return the CharSequence
     * 
     * @see android.text.TextUtils#CHAR_SEQUENCE_CREATOR
     */
    public static CharSequence readCharSequence(Parcel parcel) {
        return TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(parcel);
    }

    /**
     * Writes a CharSequence[] to a Parcel. The written CharSequences are the result of
     * {@link JSAParcelUtil#writeCharSequence(android.os.Parcel, CharSequence, int)}
     *
     * @param parcel   the Parcel
     * @param cs       the CharSequence[]
     * @param flags    passed to {@link JSAParcelUtil#writeCharSequence(android.os.Parcel, CharSequence, int)}
     */
    public static void writeCharSequenceArray(Parcel parcel, CharSequence[] cs, int flags) {
        // A length prefix of -1 marks a null array. A length of 0 writes an empty array.
        if (cs != null) {
            parcel.writeInt(cs.length);

            for (CharSequence item : cs) {
                writeCharSequence(parcel, item, flags);
            }
        }
        else {
            parcel.writeInt(-1);
        }
    }

    /**
     * Reads a CharSequence[] from a Parcel. Will be null if the written CharSequence[]
     * was null ({@link #writeCharSequenceArray(android.os.Parcel, CharSequence[], int)})
     *
     * @param parcel the Parcel
     *
     * @return the CharSequence[]
     *
     * @see android.text.TextUtils#CHAR_SEQUENCE_CREATOR
     */
    public static CharSequence[] readCharSequenceArray(Parcel parcel) {
        // Any negative count is read as null, while the writer only ever writes -1.
        int cnt = parcel.readInt();

        if (cnt < 0) {
            return null;
        }

        CharSequence[] results = new CharSequence[cnt];

        for (int i = 0; i < cnt; i++) {
            results[i] = readCharSequence(parcel);
        }

        return results;
    }

    /**
     * Writes a Map&lt;String, String&gt; to a Parcel. The order of the written entries are undefined.
     *
     * @param parcel the Parcel 
     * @param map    the map
     * @param flags  unused
     */
    public static void writeStringStringMap(Parcel parcel, Map<String, String> map, int flags) {
        // The count is written first and -1 marks null. Entries follow as key then value pairs, so
        // the reader must read them in that order.
        parcel.writeInt(map != null ? map.size() : -1);

        if (map == null) {
            return;
        }

        for (Map.Entry<String, String> entry : map.entrySet()) {
            parcel.writeString(entry.getKey());
            parcel.writeString(entry.getValue());
        }
    }

    /**
     * Reads a HashMap&lt;String, String&gt; from a Parcel that was written via
     * {@link #writeStringStringMap(android.os.Parcel, java.util.Map, int)}.
     * Will be null if the written HashMap was null
     *
     * @param parcel the Parcel
     *
     * @return the HashMap&lt;String, String&gt;
     */
    public static HashMap<String, String> readStringStringMap(Parcel parcel) {
        int count = parcel.readInt();

        // Only -1 means null. Any other negative count skips the loop and returns an empty map.
        if (count == -1) {
            return null;
        }

        HashMap<String, String> map = new HashMap<String, String>();

        // A duplicate key in the data overwrites the earlier value.
        for (int i = 0; i < count; i++) {
            //noinspection ConstantConditions
            map.put(parcel.readString(), parcel.readString());
        }

        return map;
    }

    /**
     * Writes a Map&lt;String, T extends Parcelable&gt; to a Parcel. The order of the written entries
     * are undefined.
     *
     * @param parcel a Parcel
     * @param map    a map
     * @param flags  passed to {@link android.os.Parcel#writeParcelable(android.os.Parcelable, int)}
     *
     * @see android.os.Parcel#writeParcelable(android.os.Parcelable, int)
     */
    public static <T extends Parcelable> void writeStringParcelableMap(Parcel parcel, Map<String, T> map, int flags) {
        // The count goes first and -1 marks null. Each entry is a string key followed by a
        // parcelable that writeParcelable tags with its class.
        parcel.writeInt(map != null ? map.size() : -1);

        if (map == null) {
            return;
        }

        for (Map.Entry<String, T> entry : map.entrySet()) {
            parcel.writeString(entry.getKey());
            parcel.writeParcelable(entry.getValue(), flags);
        }
    }

    /**
     * Reads a HashMap&lt;String, T extends Parcelable&gt; from a Parcel that was written via
     * {@link #writeStringParcelableMap(android.os.Parcel, java.util.Map, int)}.
     * Will be null if the written HashMap was null
     *
     * @param parcel      a Parcel
     * @param classLoader a ClassLoader for the Parcelable items being read
     * @param <T>         the value type of the map
     *
     * @return the HashMap&lt;String, T extends Parcelable&gt;
     */
    public static <T> HashMap<String, T> readStringParcelableMap(Parcel parcel, ClassLoader classLoader) {
        int count = parcel.readInt();

        if (count == -1) {
            return null;
        }

        HashMap<String, T> map = new HashMap<String, T>();

        // The cast is unchecked. A wrong T shows up later as a ClassCastException where the value
        // is used.
        for (int i = 0; i < count; i++) {
            //noinspection unchecked
            map.put(parcel.readString(), (T) parcel.readParcelable(classLoader));
        }

        return map;
    }

    /**
     * Helper function which writes a List to a Parcel.
     *
     * @param parcel the Parcel
     * @param list   the list
     */
    public static void writeList(Parcel parcel, List<?> list) {
        // This extra count comes before Parcel.writeList's own data, so only readList here can
        // read it back.
        parcel.writeInt(list != null ? list.size() : -1);

        if (list != null) {
            parcel.writeList(list);
        }
    }

    /**
     * Helper function for reading a List from a Parcel. Note will be null if the written
     * List was null
     *
     * @param parcel      the Parcel 
     * @param classLoader a ClassLoader for the objects in the list
     * @param <T>         type of the objects in the List
     *
     * @return the List
     */
    public static <T> ArrayList<T> readList(Parcel parcel, ClassLoader classLoader) {
        // The count serves only as a null marker and the initial capacity. Parcel.readList reads
        // its own length.
        int count = parcel.readInt();

        if (count == -1) {
            return null;
        }

        ArrayList<T> list = new ArrayList<T>(count);
        parcel.readList(list, classLoader);
        return list;
    }

}
