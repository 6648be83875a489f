/*
 * Jackson-mapped implementation of ArtistBioMessage. Jackson fills a private details object from
 * the "message_details" key with the artist id and the maximum word count, and getDetails hands
 * that object out.
 */
package uk.co.braratra.android.library.service.remoteservice.command.gear2;

import com.fasterxml.jackson.annotation.JsonProperty;

import uk.co.braratra.android.library.service.remoteservice.command.ArtistBioMessage;

public class Gear2ArtistBioRecv extends Gear2Message implements ArtistBioMessage {

    public final static String COMMAND_SEND_ARTIST_BIO = "send_artist_bio";

    /**
     * The field has no initialiser, so getDetails returns null when the JSON has no
     * message_details.
     */
    @JsonProperty("message_details")
    private ArtistBioRequestDetails mBioRequestDetails;

    @Override
    public ArtistBioRequestDetails getDetails() {
        return mBioRequestDetails;
    }

    public static class ArtistBioRequestDetails implements ArtistBioMessage.Details {

        @JsonProperty("artist_id")
        private long artistId;

        @JsonProperty("max_word_count")
        private int maxWordCount;

        @Override
        public long getArtistId() {
            return artistId;
        }

        @Override
        public int getMaxWordCount() {
            return maxWordCount;
        }
    }
}
