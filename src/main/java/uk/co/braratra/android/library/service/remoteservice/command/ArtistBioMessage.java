/*
 * Declares a read-only remote message that gives an artist id and a maximum word count.
 */
package uk.co.braratra.android.library.service.remoteservice.command;

public interface ArtistBioMessage extends RemoteMessage {

    public interface Details extends RemoteMessage.Details {
        long getArtistId();

        int getMaxWordCount();
    }

    ArtistBioMessage.Details getDetails();
}
