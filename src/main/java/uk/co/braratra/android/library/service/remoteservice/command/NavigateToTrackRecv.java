/*
 * Declares a remote message whose details hold a single track index, exposed read-only.
 */
package uk.co.braratra.android.library.service.remoteservice.command;

public interface NavigateToTrackRecv extends RemoteMessage {

    public interface Details extends RemoteMessage.Details {
        int getTrackIndex();
    }

    Details getDetails();

}
