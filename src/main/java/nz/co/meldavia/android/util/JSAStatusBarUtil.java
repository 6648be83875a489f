/*
 * Reads the status bar height from the platform's own dimension resource.
 */
package nz.co.meldavia.android.util;

import android.content.Context;

/**
 * Static helpers about the system status bar.
 */
public class JSAStatusBarUtil {

    /**
     * @return the height of the status bar in pixels, or 0 if the platform does not say
     */
    public static int getStatusBarHeight(Context context) {
        final int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the resource is not found, which gives 0 here;
        // getDimensionPixelSize rounds the size to whole pixels.
        return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
    }
}
