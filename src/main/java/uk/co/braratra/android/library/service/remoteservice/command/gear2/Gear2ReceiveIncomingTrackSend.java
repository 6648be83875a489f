/*
 * Outgoing "receive_incoming_track" message describing a track file. The file's size, name, MIME
 * type and track id travel in "message_details". The constructor creates the details object, and
 * callers set each field through getDetails.
 */
package uk.co.braratra.android.library.service.remoteservice.command.gear2;

import com.fasterxml.jackson.annotation.JsonProperty;

import uk.co.braratra.android.library.service.remoteservice.command.ReceiveIncomingTrackSend;

public class Gear2ReceiveIncomingTrackSend extends Gear2Message implements ReceiveIncomingTrackSend {

    public static final String COMMAND_RECEIVE_INCOMING_TRACK = "receive_incoming_track";

    public static class ReceiveIncomingTrackRequestDetails implements ReceiveIncomingTrackSend.Details {

        /**
         * Primitive longs default to 0, so an unset size or track id is written as 0 rather than
         * left out.
         */
        @JsonProperty("file_size")
        private long fileSize;

        @JsonProperty("file_name")
        private String fileName;

        @JsonProperty("mime_type")
        private String mimeType;

        @JsonProperty("track_id")
        private long trackId;

        @Override
        public long getTrackId() {
            return trackId;
        }

        public String getFileName() {
            return fileName;
        }

        public String getMimeType() {
            return mimeType;
        }

        public long getFileSize() {
            return fileSize;
        }

        @Override
        public void setTrackId(long tracId) {
            trackId = tracId;
        }

        @Override
        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        @Override
        public void setMimeType(String mimeType) {
            this.mimeType = mimeType;
        }

        @Override
        public void setFileSize(long fileSize) {
            this.fileSize = fileSize;
        }
    }

    @JsonProperty(required = false, value = "message_details")
    protected ReceiveIncomingTrackRequestDetails details;

    /**
     * Details are created here and no setter replaces them, so each instance carries a details
     * object from construction onward.
     */
    public Gear2ReceiveIncomingTrackSend() {
        super(COMMAND_RECEIVE_INCOMING_TRACK);
        details = new ReceiveIncomingTrackRequestDetails();
    }

    public ReceiveIncomingTrackRequestDetails getDetails() {
        return details;
    }
}
