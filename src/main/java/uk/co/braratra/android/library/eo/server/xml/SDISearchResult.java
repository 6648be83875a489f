/*
 * Defines the contract for entries shown in search results, with one enum for where a result comes
 * from and another for which kind of entity it is, along with the text fields needed to display
 * it.
 */
package uk.co.braratra.android.library.eo.server.xml;

public interface SDISearchResult {
    public enum SearchResultSourceType {
        SDI,
        LOCAL
    }

    /**
     * Each constant holds the lowercase text used for it in the type element of a search response.
     */
    public enum SearchResultType {
        TRACK("track"),
        RELEASE("release"),
        ARTIST("artist");

        private final String mAttribute;

        private SearchResultType(final String attribute) {
            mAttribute = attribute;
        }

        /**
         * Matches exactly and is case-sensitive, so "release" gives RELEASE, while "Release" or an
         * empty string throws IllegalArgumentException. A null argument throws
         * NullPointerException when equals is called on it.
         */
        public static SearchResultType getType(final String attribute) {
            if(attribute.equals(TRACK.mAttribute)) {
                return TRACK;
            } else if(attribute.equals(RELEASE.mAttribute)) {
                return RELEASE;
            } else if(attribute.equals(ARTIST.mAttribute)) {
                return ARTIST;
            } else {
                throw new IllegalArgumentException("unknown search result type attribute: " + attribute);
            }
        }
    }

    SearchResultType getEntityType();
    /**
     * Returns an int rather than SearchResultSourceType, so implementations choose how the source
     * is encoded.
     */
    int getSourceType();
    long getSdiId();
    String getTitle();
    String getSubtitle();
    String getVersion();
    String getImageUrl();
    String getReleaseDate();
}
