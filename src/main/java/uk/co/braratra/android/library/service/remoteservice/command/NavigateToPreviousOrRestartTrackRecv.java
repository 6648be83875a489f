/*
 * Marker remote message type; it declares nothing of its own.
 */
package uk.co.braratra.android.library.service.remoteservice.command;

public interface NavigateToPreviousOrRestartTrackRecv extends RemoteMessage {
}
