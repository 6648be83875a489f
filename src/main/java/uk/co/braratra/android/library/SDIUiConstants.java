package uk.co.braratra.android.library;

/**
 * Constants used by the UI.
 *
 */
public class SDIUiConstants {

    /**
     * Roboto medium typeface asset name.
     */
    public static final String TYPEFACE_ROBOTO_MEDIUM = "Roboto-Medium.ttf";

}
