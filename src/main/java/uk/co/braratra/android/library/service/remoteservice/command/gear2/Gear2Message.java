/*
 * Base JSON envelope for the Gear2 messages. Jackson reads the "message_type" property, picks the
 * subclass registered under that name, and also stores the name in messageType. Request and error
 * ids travel alongside as optional integers. Subclasses with a "message_details" object override
 * getDetails. Outgoing messages set their name through a constructor; incoming ones get it from
 * Jackson.
 */
package uk.co.braratra.android.library.service.remoteservice.command.gear2;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeId;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import uk.co.braratra.android.library.service.remoteservice.command.RemoteMessage;

@JsonTypeInfo(include = JsonTypeInfo.As.PROPERTY, use = JsonTypeInfo.Id.NAME, property = "message_type", visible = true)
@JsonSubTypes({
        @JsonSubTypes.Type(name = "available_storage_space", value = Gear2AvailableStorageSpaceRecv.class),
        @JsonSubTypes.Type(name = "on_receive_incoming_track", value = Gear2ReceiveIncomingTrackRecv.class),
        @JsonSubTypes.Type(name = "send_current_play_queue_state", value = Gear2CurrentPlayQueueStateRecv.class),
        @JsonSubTypes.Type(name = "send_current_player_state", value = Gear2PlayerStateRecv.class),
        @JsonSubTypes.Type(name = "navigate_to_track", value = Gear2NavigateToTrackRecv.class),
        @JsonSubTypes.Type(name = "navigate_to_next_track", value = Gear2NavigateToNextTrackTrackRecv.class),
        @JsonSubTypes.Type(name = "navigate_to_previous_track", value = Gear2NavigateToPreviousTrackTrackRecv.class),
        @JsonSubTypes.Type(name = "navigate_to_previous_or_restart_track", value = Gear2NavigateToNextPreviousOrRestartTrackRecv.class),
        @JsonSubTypes.Type(name = "pause_player", value = Gear2PausePlayerRecv.class),
        @JsonSubTypes.Type(name = "start_player", value = Gear2StartPlayerRecv.class),
        @JsonSubTypes.Type(name = "send_album_image", value = Gear2AlbumImageRecv.class),
        @JsonSubTypes.Type(name = "send_artist_bio", value = Gear2ArtistBioRecv.class)
})
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Gear2Message implements RemoteMessage {

    @JsonProperty(required = true, value = "message_type")
    @JsonTypeId
    protected String messageType;

    // Boxed so that an absent id stays null rather than becoming 0.
    @JsonProperty(required = false, value = "remote_control_request_id")
    protected Integer requestId;

    @JsonProperty(required = false, value = "error_id")
    protected Integer errorId;

    // Used by Jackson and by the receive subclasses, which leave messageType null until
    // deserialization fills it.
    public Gear2Message() { }

    // The int arguments are boxed, so a message built here always carries both ids, even when the
    // error id is 0.
    public Gear2Message(int requestId, String messageType, int errorId) {
        this.messageType = messageType;
        this.errorId = errorId;
        this.requestId = requestId;
    }

    public Gear2Message(int requestId, String messageType) {
        this.requestId = requestId;
        this.messageType = messageType;
    }

    public Gear2Message(String messageType) {
        this.messageType = messageType;
    }

    // Base messages carry no details; subclasses with a "message_details" payload override this
    // with a covariant return type.
    @Override
    public Details getDetails() {
        return null;
    }

    public void setErrorId(Integer errorId) {
        this.errorId = errorId;
    }

    @Override
    public void setRequestId(Integer requestId) {
        this.requestId = requestId;
    }

    // Discards its argument; subclasses set their details through annotated fields or constructors
    // instead.
    @Override
    public void setDetails(Details details) { }

    @Override
    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    // The getters carry @JsonIgnore, which leaves the annotated fields to define the JSON keys.
    @JsonIgnore
    public Integer getErrorId() {
        return errorId;
    }

    @Override
    @JsonIgnore
    public Integer getRequestId() {
        return requestId;
    }

    @Override
    @JsonIgnore
    public String getMessageType() {
        return messageType;
    }
}
