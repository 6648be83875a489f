/*
 * Incoming command with no payload that Jackson builds for message_type
 * "navigate_to_previous_or_restart_track"; the constant repeats that registered name.
 */
package uk.co.braratra.android.library.service.remoteservice.command.gear2;

import uk.co.braratra.android.library.service.remoteservice.command.NavigateToPreviousOrRestartTrackRecv;

public class Gear2NavigateToNextPreviousOrRestartTrackRecv extends Gear2Message implements NavigateToPreviousOrRestartTrackRecv {

    public static final String COMMAND_NAVIGATE_TO_PREVIOUS_OR_RESTART_TRACK = "navigate_to_previous_or_restart_track";

}
