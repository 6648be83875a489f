/*
 * Storage-space message with no details field. Its only behaviour is to pass
 * COMMAND_SEND_AVAILABLE_STORAGE_SPACE to the Gear2Message constructor.
 */
package uk.co.braratra.android.library.service.remoteservice.command.gear2;

import uk.co.braratra.android.library.service.remoteservice.command.AvailableStorageSpaceSend;

public class Gear2AvailableStorageSpaceSend extends Gear2Message implements AvailableStorageSpaceSend {

    public static final String COMMAND_SEND_AVAILABLE_STORAGE_SPACE = "send_available_storage_space";

    public Gear2AvailableStorageSpaceSend() {
        super(COMMAND_SEND_AVAILABLE_STORAGE_SPACE);
    }
}
