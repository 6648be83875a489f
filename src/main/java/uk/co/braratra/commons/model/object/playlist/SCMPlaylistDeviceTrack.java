package uk.co.braratra.commons.model.object.playlist;

import uk.co.braratra.commons.model.object.track.SCMDeviceTrack;

/**
 * Interface representing a device-based track within a playlist.
 */
public interface SCMPlaylistDeviceTrack extends SCMPlaylistTrack, SCMDeviceTrack {

    /**
     * Constant representing the prefix string for device-based content streaming.
     */
    public static final String SOURCE_PREFIX = "android_local";

    /**
     * Builds and strips the "android_local:" prefix on device track sources, so "abc" encodes to
     * "android_local:abc".
     */
    public static final class SourceEncoder {

        public static String encodeSource(String source) {
            return SOURCE_PREFIX + ":" + source;
        }

        /**
         * Assumes the input came from encodeSource; the prefix is not checked, and input shorter
         * than 14 characters throws StringIndexOutOfBoundsException.
         */
        public static String decodeSource(String encodedSource) {

            // +1 for ':' between prefix & source string,
            return encodedSource.substring(SOURCE_PREFIX.length() + 1);
        }
    }
}
