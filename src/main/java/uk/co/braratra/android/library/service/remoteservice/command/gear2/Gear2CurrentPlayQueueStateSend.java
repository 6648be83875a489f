/*
 * Jackson-mapped implementation of CurrentPlayQueueStateSend. Callers fill a details object,
 * created together with the message, through its setters. It maps to "message_details" with the
 * start index, the total track count, the current queue index and the track list. The constructor
 * passes COMMAND_CURRENT_PLAY_QUEUE_STATE to the Gear2Message constructor.
 */
package uk.co.braratra.android.library.service.remoteservice.command.gear2;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import uk.co.braratra.android.library.service.remoteservice.command.CurrentPlayQueueStateSend;
import uk.co.braratra.android.library.service.remoteservice.command.PlayerStateSend;

public class Gear2CurrentPlayQueueStateSend extends Gear2Message implements CurrentPlayQueueStateSend {

    public static final String COMMAND_CURRENT_PLAY_QUEUE_STATE = "current_play_queue_state";

    /**
     * Created together with the message, so the setters can be called straight after construction.
     * If JSON without this key is read in, the empty object stays in place.
     */
    @JsonProperty(value = "message_details", required = false)
    protected CurrentPlayQueueStateResponseDetails details = new CurrentPlayQueueStateResponseDetails();

    public Gear2CurrentPlayQueueStateSend() {
        super(COMMAND_CURRENT_PLAY_QUEUE_STATE);
    }

    public CurrentPlayQueueStateResponseDetails getDetails() {
        return this.details;
    }

    /**
     * Each of the four fields has both a getter and a setter, so the same class serves for
     * building the message in code and for mapping it with Jackson.
     */
    public static class CurrentPlayQueueStateResponseDetails implements CurrentPlayQueueStateSend.Details {

        @JsonProperty("start_index")
        private int startIndex;

        @JsonProperty("total_track_count")
        private int totalTrackCount;

        @JsonProperty("current_play_queue_index")
        private int currentPlayQueueIndex;

        /**
         * Stays null until setTracks is called. getTracks returns this same list reference.
         */
        @JsonProperty("tracks")
        private List<PlayerStateSend.TrackInfo> tracks;

        @Override
        public int getStartIndex() {
            return startIndex;
        }

        @Override
        public int getTotalTrackCount() {
            return totalTrackCount;
        }

        @Override
        public int getCurrentPlayQueueIndex() {
            return currentPlayQueueIndex;
        }

        @Override
        public List<PlayerStateSend.TrackInfo> getTracks() {
            return tracks;
        }

        @Override
        public void setStartIndex(int startIndex) {
            this.startIndex = startIndex;
        }

        @Override
        public void setTotalTrackCount(int totalTrackCount) {
            this.totalTrackCount = totalTrackCount;
        }

        @Override
        public void setCurrentPlayQueueIndex(int currentPlayQueueIndex) {
            this.currentPlayQueueIndex = currentPlayQueueIndex;
        }

        /**
         * The unchecked cast only changes the static type: the caller's list is stored as is, not
         * copied, so later changes the caller makes to that list show in this message.
         */
        @Override
        public <T extends PlayerStateSend.TrackInfo> void setTracks(List<T> tracks) {
            this.tracks = (List<PlayerStateSend.TrackInfo>) tracks;
        }

        /**
         * Appends the tracks through List.toString, so the output grows with the number of tracks
         * and depends on each TrackInfo's own toString.
         */
        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("CurrentPlayQueueStateResponseDetails{");
            sb.append("startIndex=").append(startIndex);
            sb.append(", totalTrackCount=").append(totalTrackCount);
            sb.append(", currentPlayQueueIndex=").append(currentPlayQueueIndex);
            sb.append(", tracks=").append(tracks);
            sb.append('}');
            return sb.toString();
        }
    }

    /**
     * Prints only the details, nested through CurrentPlayQueueStateResponseDetails.toString.
     */
    @Override
    public String toString() {
        return "Gear2CurrentPlayQueueStateResponse{" + "details=" + details +
                '}';
    }
}
