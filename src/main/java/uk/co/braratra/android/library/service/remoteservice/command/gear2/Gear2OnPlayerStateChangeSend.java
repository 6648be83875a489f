/*
 * Payload-free outgoing notification stamped "on_current_player_state_change". The second
 * constructor also echoes a request id, and neither constructor sets an error id.
 */
package uk.co.braratra.android.library.service.remoteservice.command.gear2;

public class Gear2OnPlayerStateChangeSend extends Gear2Message {

    public static final String COMMAND_ON_PLAYER_STATE = "on_current_player_state_change";

    public Gear2OnPlayerStateChangeSend() {
        super(COMMAND_ON_PLAYER_STATE);
    }

    public Gear2OnPlayerStateChangeSend(int requestId) {
        super(requestId, COMMAND_ON_PLAYER_STATE);
    }
}
