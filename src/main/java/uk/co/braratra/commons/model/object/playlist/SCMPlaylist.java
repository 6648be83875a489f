package uk.co.braratra.commons.model.object.playlist;

import android.os.Parcelable;

import java.io.Serializable;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Read-only view of a playlist; it is both Parcelable and Serializable, so implementations must
 * keep every field writable by both mechanisms.
 */
public interface SCMPlaylist <T extends SCMPlaylistTrack> extends Parcelable, Serializable {

    /**
     * Get the external ID of this playlist.
     *
     * @return The external ID
     */
    public String getExternalId();

    /**
     * Get the name of this playlist.
     *
     * @return The playlist name
     */
    public String getName();

    /**
     * Get the image URL.
     *
     * @return The playlist image URL
     */
    public String getImageUrl();

    /**
     * Get the ID of the user that owns this playlist, if known.
     *
     * @return The user ID or null
     */
    public Long getUserId();

    /**
     * Get the visibility of this playlist.
     *
     * @return The visibility
     */
    public PlaylistVisibility getVisibility();

    /**
     * Get the tracks in this playlist.
     *
     * @return An instance of {@link List<T>} representing the tracks or null
     */
    public List<? extends T> getTracks();

    /**
     * Get the number of tracks in this playlist.
     *
     * @return The track count
     */
    public int getTrackCount();

    /**
     * Get the timestamp of the last time the playlist was modified.
     *
     * @return The last modified timestamp
     */
    public Calendar getLastModifiedTimestamp();

    /**
     * Enumeration indicating whether a playlist is public or private.
     */
    public enum PlaylistVisibility {

        /**
         * The wire names are lower case; getByName relies on that because it only lowercases the
         * input.
         */
        PUBLIC("public"),
        PRIVATE("private");

        private final String mName;

        PlaylistVisibility(String name) {
            mName = name;
        }

        public String getName() {
            return mName;
        }

        /**
         * Matching ignores case by lowering the input with the English locale, so "PUBLIC" and
         * "Public" both map to PUBLIC. Returns null for an unmatched name, and a null name throws
         * NullPointerException.
         */
        public static PlaylistVisibility getByName(String name) {

            final String lowerName = name.toLowerCase(Locale.ENGLISH);
            for (final PlaylistVisibility visibility : values()) {
                if (visibility.mName.equals(lowerName)) {
                    return visibility;
                }
            }

            return null;
        }
    }
}
