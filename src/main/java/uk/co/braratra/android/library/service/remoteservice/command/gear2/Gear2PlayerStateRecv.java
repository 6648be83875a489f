/*
 * Incoming request with no payload, deserialized for message_type "send_current_player_state", the
 * string its constant also holds.
 */
package uk.co.braratra.android.library.service.remoteservice.command.gear2;

import uk.co.braratra.android.library.service.remoteservice.command.PlayerStateRecv;

public class Gear2PlayerStateRecv extends Gear2Message implements PlayerStateRecv {

    public static final String COMMAND_SEND_CURRENT_PLAYER_STATE = "send_current_player_state";

}
