/*
 * Declares a remote message whose details give an int result, a boxed track id, an album-art flag
 * and a minimum bitmap width and height.
 */
package uk.co.braratra.android.library.service.remoteservice.command;

public interface ReceiveIncomingTrackRecv extends RemoteMessage {

    public interface Details extends RemoteMessage.Details {

        /**
         * Interface fields are implicitly static and final, so these are shared constants, not
         * per-message state.
         */
        public int SEND_TRACK = 0;
        public int TRACK_ALREADY_EXISTS = 1;
        public int NO_SPACE_AVAILABLE = 2;

        int getResult();

        Long getTrackId();

        boolean getSendAlbumArt();

        int getBitmapMinWidth();

        int getBitmapMinHeight();
    }
}
