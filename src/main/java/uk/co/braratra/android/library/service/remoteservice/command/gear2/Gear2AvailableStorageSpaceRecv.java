/*
 * Jackson-mapped implementation of AvailableStorageSpaceRecv. Total and available space arrive
 * under "message_details" as boxed Long values. The details class has no setters, so Jackson
 * assigns its private fields directly. The constructor passes COMMAND_AVAILABLE_STORAGE_SPACE to
 * the Gear2Message constructor.
 */
package uk.co.braratra.android.library.service.remoteservice.command.gear2;

import com.fasterxml.jackson.annotation.JsonProperty;

import uk.co.braratra.android.library.service.remoteservice.command.AvailableStorageSpaceRecv;

public class Gear2AvailableStorageSpaceRecv extends Gear2Message implements AvailableStorageSpaceRecv {

    public static final String COMMAND_AVAILABLE_STORAGE_SPACE = "available_storage_space";

    /**
     * Starts as an empty details object. If the JSON omits message_details, both values read as
     * null, and getDetails never returns null.
     */
    @JsonProperty(value = "message_details", required = false)
    protected AvailableStorageSpaceResponseDetails details = new AvailableStorageSpaceResponseDetails();

    public Gear2AvailableStorageSpaceRecv() {
        super(COMMAND_AVAILABLE_STORAGE_SPACE);
    }

    public AvailableStorageSpaceResponseDetails getDetails() {
        return this.details;
    }

    public static class AvailableStorageSpaceResponseDetails implements AvailableStorageSpaceRecv.Details {

        /**
         * A boxed Long lets a missing key stay null, which keeps it apart from a reported value of
         * zero.
         */
        @JsonProperty("total_space")
        private Long totalSpace;

        @JsonProperty("available_space")
        private Long availableSpace;

        @Override
        public Long getTotalSpace() {
            return totalSpace;
        }


        @Override
        public Long getAvailableSpace() {
            return availableSpace;
        }

        /**
         * Prints both values; a value that was never received appears as the text null.
         */
        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("AvailableStorageSpaceResponseDetails{");
            sb.append("totalSpace=").append(totalSpace);
            sb.append(", availableSpace=").append(availableSpace);
            sb.append('}');
            return sb.toString();
        }
    }

    @Override
    public String toString() {
        return "Gear2AvailableStorageSpaceResponse{" + "details=" + details +
                '}';
    }
}
