/*
 * Declares a remote message that asks for part of the play queue by start index and maximum track
 * count.
 */
package uk.co.braratra.android.library.service.remoteservice.command;

public interface CurrentPlayQueueStateRecv extends RemoteMessage {

    public interface Details extends RemoteMessage.Details {
        int getStartIndex();

        int getMaxTrackCount();
    }

    Details getDetails();

}
