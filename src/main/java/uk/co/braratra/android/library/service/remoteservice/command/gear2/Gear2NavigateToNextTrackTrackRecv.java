/*
 * Payload-free incoming command that Jackson creates when message_type is
 * "navigate_to_next_track", the same string its constant holds.
 */
package uk.co.braratra.android.library.service.remoteservice.command.gear2;

import uk.co.braratra.android.library.service.remoteservice.command.NavigateToNextTrackRecv;

public class Gear2NavigateToNextTrackTrackRecv extends Gear2Message implements NavigateToNextTrackRecv {

    public static final String COMMAND_NAVIGATE_TO_NEXT_TRACK = "navigate_to_next_track";

}
