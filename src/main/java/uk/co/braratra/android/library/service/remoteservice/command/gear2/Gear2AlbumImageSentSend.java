/*
 * Jackson-mapped implementation of AlbumImageSentSend. The message holds one Details object,
 * created together with the message, and maps it to the "message_details" key. Details maps album
 * id, file name, transaction id and MIME type to snake_case JSON keys, and it also holds a local
 * file path that is kept out of the JSON. The constructor passes COMMAND_ALBUM_IMAGE_SENT to the
 * Gear2Message constructor.
 */
package uk.co.braratra.android.library.service.remoteservice.command.gear2;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import uk.co.braratra.android.library.service.remoteservice.command.AlbumImageSentSend;

public class Gear2AlbumImageSentSend extends Gear2Message implements AlbumImageSentSend {

    public static final String COMMAND_ALBUM_IMAGE_SENT = "album_image_sent";

    /**
     * The Details object is created here, so getDetails returns a usable object straight after
     * construction. If incoming JSON lacks this key, the field keeps the empty Details created
     * here.
     */
    @JsonProperty(value = "message_details", required = false)
    protected Gear2AlbumImageSentSend.Details details = new Gear2AlbumImageSentSend.Details();

    public Gear2AlbumImageSentSend() {
        super(COMMAND_ALBUM_IMAGE_SENT);
    }

    public Gear2AlbumImageSentSend.Details getDetails() {
        return this.details;
    }

    public static class Details implements AlbumImageSentSend.Details {

        @JsonProperty("album_id") private long mAlbumId;

        @JsonProperty("file_name") private String mFileName;

        @JsonIgnore private String mFilePath;

        @JsonProperty("transaction_id") private int mTransactionId;

        @JsonProperty("mime_type") private String mMimeType;

        @Override
        public long getAlbumId() {
            return mAlbumId;
        }

        @Override
        public void setAlbumId(long albumId) {
            mAlbumId = albumId;
        }

        @JsonIgnore
        @Override
        public String getFileName() {
            return mFileName;
        }

        @Override
        public void setFileName(String fileName) {
            mFileName = fileName;
        }

        @JsonIgnore
        @Override
        public String getMimeType() {
            return mMimeType;
        }

        @Override
        public void setTransactionId(int transactionId) {
            mTransactionId = transactionId;
        }

        @JsonIgnore
        @Override
        public int getTransactionId() {
            return mTransactionId;
        }

        @Override
        public void setMimeType(String mimeType) {
            mMimeType = mimeType;
        }

        @JsonIgnore
        public String getFilePath() {
            return mFilePath;
        }

        public void setFilePath(final String filePath) {
            mFilePath = filePath;
        }

        /**
         * Prints every field, including the local file path, which the JSON leaves out.
         */
        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("Details{");
            sb.append("mAlbumId=").append(mAlbumId);
            sb.append(", mFileName='").append(mFileName).append('\'');
            sb.append(", mFilePath='").append(mFilePath).append('\'');
            sb.append(", mTransactionId=").append(mTransactionId);
            sb.append(", mMimeType='").append(mMimeType).append('\'');
            sb.append('}');
            return sb.toString();
        }
    }

    /**
     * Prints only the details, nested through Details.toString.
     */
    @Override
    public String toString() {
        return "Gear2AlbumImageSentResponse{" + "details=" + details + '}';
    }
}
