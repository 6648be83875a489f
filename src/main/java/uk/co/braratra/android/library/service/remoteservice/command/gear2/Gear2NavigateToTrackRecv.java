/*
 * Incoming command that carries a track index in its "message_details" object; Jackson creates it
 * for message_type "navigate_to_track", which is the value of its constant.
 */
package uk.co.braratra.android.library.service.remoteservice.command.gear2;

import com.fasterxml.jackson.annotation.JsonProperty;

import uk.co.braratra.android.library.service.remoteservice.command.NavigateToTrackRecv;

public class Gear2NavigateToTrackRecv extends Gear2Message implements NavigateToTrackRecv {

    public static final String COMMAND_NAVIGATE_TO_NEXT_TRACK = "navigate_to_track";

    public static class Details implements NavigateToTrackRecv.Details {

        /**
         * Not required, so a details object without "track_index" leaves this at 0.
         */
        @JsonProperty(required = false, value = "track_index")
        private int trackIndex;

        public int getTrackIndex() {
            return trackIndex;
        }

        public void setTrackIndex(int trackIndex) {
            this.trackIndex = trackIndex;
        }
    }

    /**
     * Stays null when the message has no "message_details", and getDetails then returns null.
     */
    @JsonProperty("message_details")
    private Details mImageRequestDetails;

    @Override
    public Details getDetails() {
        return mImageRequestDetails;
    }
}
