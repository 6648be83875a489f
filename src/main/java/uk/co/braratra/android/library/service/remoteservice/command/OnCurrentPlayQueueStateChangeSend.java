/*
 * Marker remote message type with no members beyond RemoteMessage.
 */
package uk.co.braratra.android.library.service.remoteservice.command;

public interface OnCurrentPlayQueueStateChangeSend extends RemoteMessage {
}
