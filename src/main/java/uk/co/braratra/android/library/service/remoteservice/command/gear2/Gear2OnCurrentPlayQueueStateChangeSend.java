/*
 * Outgoing notification with no payload. Its only constructor stamps message_type
 * "on_current_play_queue_state_change" and leaves the request and error ids null.
 */
package uk.co.braratra.android.library.service.remoteservice.command.gear2;

import uk.co.braratra.android.library.service.remoteservice.command.OnCurrentPlayQueueStateChangeSend;

public class Gear2OnCurrentPlayQueueStateChangeSend extends Gear2Message implements OnCurrentPlayQueueStateChangeSend {

    public static final String COMMAND_ON_CURRENT_PLAY_QUEUE_STATE = "on_current_play_queue_state_change";

    public Gear2OnCurrentPlayQueueStateChangeSend() {
        super(COMMAND_ON_CURRENT_PLAY_QUEUE_STATE);
    }

}
