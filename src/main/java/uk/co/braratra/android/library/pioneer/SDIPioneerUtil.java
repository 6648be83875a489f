/*
 * Sets an activity's requested orientation from the shared advanced-mode flag. It forces landscape
 * when the mode is on and hands orientation back to the sensor when the mode is off. When the mode
 * is off and the activity is already portrait, nothing is changed.
 */
package uk.co.braratra.android.library.pioneer;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import nz.co.meldavia.android.util.JSADeviceUtil;

import uk.co.braratra.android.library.SDIUiApplication;

public class SDIPioneerUtil {

    /**
     * Call this method from {@link SDIPioneerActivity#onAdvancedAppModeChanged()} to change the
     * screen orientation.
     */
    public static void onAdvancedAppModeChanged(final Activity activity) {
        final boolean isAdvancedMode = SDIUiApplication.getApplicationModel().getPioneerModel().isAdvancedMode();

        // For example, with the mode off and a portrait activity, the method returns and keeps the
        // existing orientation request.
        if (!isAdvancedMode && JSADeviceUtil.isOrientationPortrait(activity)) {
            return;
        }

        if (isAdvancedMode) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
    }

}
