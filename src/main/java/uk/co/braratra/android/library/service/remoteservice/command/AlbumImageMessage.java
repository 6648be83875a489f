/*
 * Declares a remote message whose details carry a minimum width, a minimum height and an album id;
 * the album id has a setter but no getter.
 */
package uk.co.braratra.android.library.service.remoteservice.command;

public interface AlbumImageMessage extends RemoteMessage {

    interface Details extends RemoteMessage.Details {
        public int getMinHeight();

        public void setMinHeight(final int minHeight);

        public int getMinWidth();

        public void setMinWidth(final int minWidth);

        public void setAlbumId(final long albumId);
    }

    Details getDetails();
}
