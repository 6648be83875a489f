/*
 * Jackson-mapped implementation of ArtistBioSend. Callers fill a Details object, created together
 * with the message, through its setters, and it maps to the "message_details" key. Details maps
 * the artist id, full and truncated biography, source site and URL, and licence attribution, URL
 * and version to snake_case keys. The constructor passes COMMAND_ARTIST_BIO to the Gear2Message
 * constructor.
 */
package uk.co.braratra.android.library.service.remoteservice.command.gear2;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import uk.co.braratra.android.library.service.remoteservice.command.ArtistBioSend;

public class Gear2ArtistBioResponse extends Gear2Message implements ArtistBioSend {

    public static final String COMMAND_ARTIST_BIO = "artist_bio";

    /**
     * Created together with the message, so the setters can be called straight after construction.
     * If incoming JSON omits the key, this empty object stays in place.
     */
    @JsonProperty(value = "message_details", required = false)
    protected Details details = new Details();

    public Gear2ArtistBioResponse() {
        super(COMMAND_ARTIST_BIO);
    }

    /**
     * The declared return type is the interface, so callers reach only the ArtistBioSend.Details
     * methods unless they cast.
     */
    public ArtistBioSend.Details getDetails() {
        return this.details;
    }

    /**
     * Declared without static, so each Details holds a reference to its enclosing message and must
     * be created from an instance, as the field initialiser above does.
     */
    public class Details implements ArtistBioSend.Details {

        @JsonProperty("artist_id")
        private long artistId;

        @JsonProperty("biography_text")
        private String biographyText;

        @JsonProperty("biography_text_truncated")
        private String biographyTextTruncated;

        @JsonProperty("source_site")
        private String sourceSite;

        @JsonProperty("source_url")
        private String sourceUrl;

        @JsonProperty("licence_attribution")
        private String licenceAttribution;

        @JsonProperty("licence_url")
        private String licenceUrl;

        @JsonProperty("licence_version")
        private String licenceVersion;

        @Override
        @JsonIgnore
        public long getArtistId() {
            return artistId;
        }

        public void setArtistId(long artistId) {
            this.artistId = artistId;
        }

        @Override
        @JsonIgnore
        public String getBiographyText() {
            return biographyText;
        }

        public void setBiographyText(String biographyText) {
            this.biographyText = biographyText;
        }

        @Override
        @JsonIgnore
        public String getBiographyTextTruncated() {
            return biographyTextTruncated;
        }

        public void setBiographyTextTruncated(String biographyTextTruncated) {
            this.biographyTextTruncated = biographyTextTruncated;
        }

        @Override
        public String getSourceSite() {
            return sourceSite;
        }

        public void setSourceSite(String sourceSite) {
            this.sourceSite = sourceSite;
        }

        @Override
        public String getSourceUrl() {
            return sourceUrl;
        }

        public void setSourceUrl(String sourceUrl) {
            this.sourceUrl = sourceUrl;
        }

        @Override
        public String getLicenceAttribution() {
            return licenceAttribution;
        }

        public void setLicenceAttribution(String licenceAttribution) {
            this.licenceAttribution = licenceAttribution;
        }

        @Override
        public String getLicenceUrl() {
            return licenceUrl;
        }

        public void setLicenceUrl(String licenceUrl) {
            this.licenceUrl = licenceUrl;
        }

        @Override
        public String getLicenceVersion() {
            return licenceVersion;
        }

        public void setLicenceVersion(String licenceVersion) {
            this.licenceVersion = licenceVersion;
        }

        /**
         * Prints every field, including both biography texts in full, so a log line grows with the
         * length of the biography.
         */
        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("Details{");
            sb.append("artistId=").append(artistId);
            sb.append(", biographyText='").append(biographyText).append('\'');
            sb.append(", biographyTextTruncated='").append(biographyTextTruncated).append('\'');
            sb.append(", sourceSite='").append(sourceSite).append('\'');
            sb.append(", sourceUrl='").append(sourceUrl).append('\'');
            sb.append(", licenceAttribution='").append(licenceAttribution).append('\'');
            sb.append(", licenceUrl='").append(licenceUrl).append('\'');
            sb.append(", licenceVersion='").append(licenceVersion).append('\'');
            sb.append('}');
            return sb.toString();
        }
    }

    /**
     * Prints only the details, nested through Details.toString.
     */
    @Override
    public String toString() {
        return "Gear2ArtistBioResponse{" + "details=" + details + '}';
    }
}
