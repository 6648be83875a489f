/*
 * Payload-free incoming command that Jackson creates for message_type "pause_player", matching its
 * constant.
 */
package uk.co.braratra.android.library.service.remoteservice.command.gear2;

import uk.co.braratra.android.library.service.remoteservice.command.PausePlayerRecv;

public class Gear2PausePlayerRecv extends Gear2Message implements PausePlayerRecv {

    public static final String COMMAND_PAUSE_PLAYER = "pause_player";

}
