/*
 * Declares a remote message carrying an artist's biography text, a separate truncated form, the
 * source site and URL, and the licence attribution, URL and version, each as a getter and setter
 * pair on Details.
 */
package uk.co.braratra.android.library.service.remoteservice.command;

public interface ArtistBioSend extends RemoteMessage {

    public interface Details extends RemoteMessage.Details {
        long getArtistId();

        void setArtistId(long artistId);

        String getBiographyText();

        void setBiographyText(String biographyText);

        String getBiographyTextTruncated();

        void setBiographyTextTruncated(String biographyTextTruncated);

        String getSourceSite();

        void setSourceSite(String sourceSite);

        String getSourceUrl();

        void setSourceUrl(String sourceUrl);

        String getLicenceAttribution();

        void setLicenceAttribution(String licenceAttribution);

        String getLicenceUrl();

        void setLicenceUrl(String licenceUrl);

        String getLicenceVersion();

        void setLicenceVersion(String licenceVersion);
    }

    /**
     * Narrows the generic RemoteMessage accessor so callers get ArtistBioSend.Details without a
     * cast.
     */
    ArtistBioSend.Details getDetails();
}
