/*
 * Base contract for remote messages: a boxed request id, a message type string and a Details
 * payload. Sub-interfaces narrow the generic details accessors to their own types.
 */
package uk.co.braratra.android.library.service.remoteservice.command;

public interface RemoteMessage {

    public interface Details {

    }

    Integer getRequestId();

    void setRequestId(Integer requestId);

    String getMessageType();

    void setMessageType(String messageType);

    <T extends Details> T getDetails();

    <T extends Details> void setDetails(T details);

}
