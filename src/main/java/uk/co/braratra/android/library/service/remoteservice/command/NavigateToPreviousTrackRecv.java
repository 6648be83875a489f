/*
 * Marker remote message type that adds no members to RemoteMessage.
 */
package uk.co.braratra.android.library.service.remoteservice.command;

public interface NavigateToPreviousTrackRecv extends RemoteMessage {

}
