package uk.co.braratra.playback.stream.index;

import java.io.FilterInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;

/**
 * An interface to implement on an {@link InputStream}, with the intention that child
 * input streams be accessible and manipulable.
 * <p />
 * To look up from the top of a tree of input streams, use the static {@link Lookup#lookup(InputStream, Class)} method.
 */
public interface SDInputStreamIndex {

    /**
     * Looks up the given class on this input stream, potentially returning a class cast of
     * another input stream assigned to this one (e.g. for FilterInputStreams with nested streams).
     *
     * @param target the type to look up
     * @param <T> may be any type
     * @return a cast of this inputstream if of the given class, or a cast of another input stream in the index, or null if not found
     */
    <T> T lookup(Class<T> target);

    /**
     * Searches down a chain of nested input streams for the first one of a requested type.
     */
    final class Lookup {

        /**
         * Static method to locate a single inputstream in a nesting hierarchy, with appropriate special casing
         * for non-index aware input streams. The caller expects there to be a single inputStream
         * of the appropriate type.
         *
         * @param inputStream input stream to search on
         * @param target type to look up
         * @param <T> may be any type
         * @return the instance of the stream with the given target type or null if not found
         */
        @SuppressWarnings({"unchecked"})
        public static <T> T lookup(final InputStream inputStream, final Class<T> target) {
            // An index-aware stream decides for itself, including whether and where to descend.
            if (inputStream instanceof SDInputStreamIndex) {
                return ((SDInputStreamIndex) inputStream).lookup(target);
            }
            if (target.isInstance(inputStream)) {
                return target.cast(inputStream);
            }
            // FilterInputStream keeps its wrapped stream in the protected field "in" with no
            // public getter, so the field is read by reflection to keep searching down the chain.
            if (inputStream instanceof FilterInputStream) {
                try {
                    final Field field = getDeclaredOrInheritedField(FilterInputStream.class, "in", true);
                    final InputStream innerStream = (InputStream) field.get(inputStream);
                    // A filter with no wrapped stream ends the search as not found.
                    return (innerStream != null) ? lookup(innerStream, target) : null;
                } catch (IllegalAccessException ex) {
                    // Reflection failures are reported as not found rather than thrown.
                    return null;
                } catch (NoSuchFieldException ex) {
                    return null;
                }
            } else {
                return null;
            }
        }

        /**
         * Walks up from cls until a class declares the field. If none does, the first
         * NoSuchFieldException is rethrown once the hierarchy runs out.
         */
        private static Field getDeclaredOrInheritedField(Class<?> cls, String name, boolean setAccessible) throws NoSuchFieldException {
            try {
                Field result = cls.getDeclaredField(name);
                result.setAccessible(setAccessible);
                return result;
            } catch (NoSuchFieldException e) {
                final Class<?> superclass = cls.getSuperclass();
                if (superclass == null) {
                    throw e;
                } else {
                    return getDeclaredOrInheritedField(superclass, name, setAccessible);
                }
            }
        }

    }

}
