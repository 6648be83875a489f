package uk.co.braratra.android.library.pioneer;

/**
 * This is a class used to hold global constants for Pioneer.
 */
public class SDIPioneerConstants {

    /**
     * These values are passed to the device listener and returned when the head unit asks for
     * certification.
     */
    public static final String SDI_PIONEER_PACKAGE = "uk.co.braratra.android";
    /**
     * This is passed as the company name argument of the device listener.
     */
    public static final String SDI_PIONEER_CERTIFICATE = "7DIGITAL";
    public static final String SDI_PIONEER_SECRET = "YOUR_PIONEER_SECRET";
    public static final String SDI_PIONEER_PARTNER_CODE = "YOUR_PARTNER_CODE";

}
