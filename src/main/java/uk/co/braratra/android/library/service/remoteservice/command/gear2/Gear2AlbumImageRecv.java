/*
 * Jackson reads the watch's album image request into this class, mapping the JSON names in the
 * annotations onto private fields. Callers then read the request through the AlbumImageMessage
 * interfaces, not through the JSON.
 */
package uk.co.braratra.android.library.service.remoteservice.command.gear2;

import com.fasterxml.jackson.annotation.JsonProperty;

import uk.co.braratra.android.library.service.remoteservice.command.AlbumImageMessage;

/**
 * Chosen on "send_album_image": the watch asks for an album's image. The album and the minimum
 * size wanted are in the "message_details" object.
 */
public class Gear2AlbumImageRecv extends Gear2Message implements AlbumImageMessage {

    public static final String COMMAND_SEND_ALBUM_IMAGE = "send_album_image";

    /**
     * Jackson fills these fields through the annotations. A property missing from the JSON leaves
     * its field at 0.
     */
    public static class Details implements AlbumImageMessage.Details {

        @JsonProperty("album_id")
        private long mAlbumId;

        @JsonProperty("min_width")
        private int mMinWidth;

        @JsonProperty("min_height")
        private int mMinHeight;

        public long getAlbumId() {
            return mAlbumId;
        }

        @Override
        public void setAlbumId(long albumId) {
            mAlbumId = albumId;
        }

        @Override
        public int getMinWidth() {
            return mMinWidth;
        }

        @Override
        public void setMinWidth(int minWidth) {
            mMinWidth = minWidth;
        }

        @Override
        public int getMinHeight() {
            return mMinHeight;
        }

        @Override
        public void setMinHeight(int minHeight) {
            mMinHeight = minHeight;
        }
    }

    /**
     * Null when the message has no "message_details" object, so callers of getDetails must allow
     * for that.
     */
    @JsonProperty("message_details")
    private Details mImageRequestDetails;

    @Override
    public Details getDetails() {
        return mImageRequestDetails;
    }
}
