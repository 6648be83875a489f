/*
 * Payload-free incoming command, deserialized for message_type "navigate_to_previous_track"; the
 * constant holds that same registered name.
 */
package uk.co.braratra.android.library.service.remoteservice.command.gear2;

import uk.co.braratra.android.library.service.remoteservice.command.NavigateToPreviousTrackRecv;

public class Gear2NavigateToPreviousTrackTrackRecv extends Gear2Message implements NavigateToPreviousTrackRecv {

    public static final String COMMAND_NAVIGATE_TO_PREVIOUS_TRACK = "navigate_to_previous_track";

}
