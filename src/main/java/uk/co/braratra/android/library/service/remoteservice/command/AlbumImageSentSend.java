/*
 * Declares a remote message whose details name an album, a file name, a MIME type and an integer
 * transaction id, each with a getter and setter. getDetails narrows the generic RemoteMessage
 * accessor to this Details type.
 */
package uk.co.braratra.android.library.service.remoteservice.command;

public interface AlbumImageSentSend extends RemoteMessage {

    interface Details extends RemoteMessage.Details {
        long getAlbumId();

        void setAlbumId(final long albumId);

        String getFileName();

        void setFileName(final String fileName);

        int getTransactionId();

        void setTransactionId(final int transactionId);

        String getMimeType();

        void setMimeType(final String mimeType);
    }

    Details getDetails();

}
