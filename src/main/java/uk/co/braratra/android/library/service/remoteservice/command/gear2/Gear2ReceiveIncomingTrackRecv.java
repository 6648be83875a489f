/*
 * Incoming "on_receive_incoming_track" message. Jackson fills its "message_details" with a result
 * code, a track id, whether album art should be sent, and the art's minimum width and height.
 */
package uk.co.braratra.android.library.service.remoteservice.command.gear2;

import com.fasterxml.jackson.annotation.JsonProperty;

import uk.co.braratra.android.library.service.remoteservice.command.ReceiveIncomingTrackRecv;

public class Gear2ReceiveIncomingTrackRecv extends Gear2Message implements ReceiveIncomingTrackRecv {

    public static final String COMMAND_ON_RECEIVE_INCOMING_TRACK = "on_receive_incoming_track";

    public static class ReceiveIncomingTrackResponseDetails implements ReceiveIncomingTrackRecv.Details {

        @JsonProperty("result")
        private int result;

        /**
         * Boxed, so a missing "track_id" reads as null, while the int and boolean fields fall back
         * to 0 and false.
         */
        @JsonProperty("track_id")
        private Long trackId;

        @JsonProperty("send_album_art")
        private boolean sendAlbumArt;

        @JsonProperty("art_min_width")
        private int artMinWidth;

        @JsonProperty("art_min_height")
        private int artMinHeight;

        public int getResult() {
            return result;
        }

        public Long getTrackId() {
            return trackId;
        }

        public boolean getSendAlbumArt() {
            return sendAlbumArt;
        }

        /**
         * The getter names differ from the JSON keys: this one reads "art_min_width", and the next
         * one reads "art_min_height".
         */
        public int getBitmapMinWidth() {
            return artMinWidth;
        }

        public int getBitmapMinHeight() {
            return artMinHeight;
        }
    }

    @JsonProperty(required = false, value = "message_details")
    protected ReceiveIncomingTrackResponseDetails details;

    /**
     * Leaves messageType and details null until Jackson sets them from the JSON.
     */
    public Gear2ReceiveIncomingTrackRecv() {

    }

    @Override
    public ReceiveIncomingTrackResponseDetails getDetails() {
        return details;
    }
}
