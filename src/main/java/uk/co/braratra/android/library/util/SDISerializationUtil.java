/*
 * Wraps the application's shared object mapper so that converting between strings and objects
 * returns null instead of throwing.
 */
package uk.co.braratra.android.library.util;

import uk.co.braratra.android.library.SDIApplication;

public class SDISerializationUtil {
    public static <T> T safeDeserializeString(Class<T> type, String stringToDeserialize) {
        T outDeserializedObject = null;

        try {
            outDeserializedObject = SDIApplication.getObjectMapper().readValue(stringToDeserialize, type);
        } catch (Exception e) {
            // Deserialization failures print a stack trace, while serialization failures below are
            // dropped silently; both return null.
            e.printStackTrace();
        }

        return outDeserializedObject;
    }

    public static <T> String safeSerializeObject(T object) {
        String outSerializedObject = null;

        try {
            outSerializedObject = SDIApplication.getObjectMapper().writeValueAsString(object);
        } catch (Exception ignore) {
        }

        return outSerializedObject;
    }
}
