/*
 * Declares a remote message describing a track file by its track id, file name, long file size and
 * MIME type, each with a getter and setter.
 */
package uk.co.braratra.android.library.service.remoteservice.command;

public interface ReceiveIncomingTrackSend extends RemoteMessage {

    public interface Details extends RemoteMessage.Details {
        long getTrackId();

        void setTrackId(long trackId);

        String getFileName();

        void setFileName(String fileName);

        long getFileSize();

        void setFileSize(long fileSize);

        String getMimeType();

        void setMimeType(String mimeType);
    }


    Details getDetails();
}
