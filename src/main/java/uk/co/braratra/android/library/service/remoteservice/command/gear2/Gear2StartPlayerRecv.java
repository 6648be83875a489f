/*
 * Payload-free incoming command that Jackson creates for message_type "start_player", the same
 * string its constant holds.
 */
package uk.co.braratra.android.library.service.remoteservice.command.gear2;

import uk.co.braratra.android.library.service.remoteservice.command.StartPlayerRecv;

public class Gear2StartPlayerRecv extends Gear2Message implements StartPlayerRecv {

    public static final String COMMAND_START_PLAYER = "start_player";

}
