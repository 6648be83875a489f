/*
 * Declares a remote message whose details report total and available space as boxed Long values
 * that may be null.
 */
package uk.co.braratra.android.library.service.remoteservice.command;

public interface AvailableStorageSpaceRecv extends RemoteMessage {

    interface Details extends RemoteMessage.Details {
        Long getTotalSpace();

        Long getAvailableSpace();
    }

}
