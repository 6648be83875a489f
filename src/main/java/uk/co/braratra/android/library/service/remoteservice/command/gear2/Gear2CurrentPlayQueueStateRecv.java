/*
 * Jackson-mapped implementation of CurrentPlayQueueStateRecv. Jackson fills the details from
 * "message_details" with a start index and a maximum track count, both exposed read-only through
 * getDetails.
 */
package uk.co.braratra.android.library.service.remoteservice.command.gear2;

import com.fasterxml.jackson.annotation.JsonProperty;

import uk.co.braratra.android.library.service.remoteservice.command.CurrentPlayQueueStateRecv;

public class Gear2CurrentPlayQueueStateRecv extends Gear2Message implements CurrentPlayQueueStateRecv {

    public final static String COMMAND_SEND_CURRENT_PLAY_QUEUE_STATE = "send_current_play_queue_state";

    /**
     * The field has no initialiser, so getDetails returns null when the JSON lacks
     * message_details. Callers must check for null before reading the indexes.
     */
    @JsonProperty(value = "message_details", required = false)
    protected CurrentPlayQueueStateRequestDetails details;

    public CurrentPlayQueueStateRequestDetails getDetails() {
        return this.details;
    }

    /**
     * There are no setters. Jackson writes the private ints directly, and a missing key leaves the
     * value at 0.
     */
    public static class CurrentPlayQueueStateRequestDetails implements CurrentPlayQueueStateRecv.Details {

        @JsonProperty("start_index")
        private int startIndex;

        @JsonProperty("max_track_count")
        private int maxTrackCount;

        @Override
        public int getStartIndex() {
            return startIndex;
        }

        @Override
        public int getMaxTrackCount() {
            return maxTrackCount;
        }
    }
}
