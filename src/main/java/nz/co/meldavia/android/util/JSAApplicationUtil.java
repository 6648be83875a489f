/*
 * Reports a debug build whenever the debuggable bit is set in the application's manifest flags,
 * found by masking the flags with FLAG_DEBUGGABLE and testing for nonzero.
 */
package nz.co.meldavia.android.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * Static helpers about the application.
 */
public class JSAApplicationUtil {

    /**
     * @return whether the application is a debug build (its manifest makes it debuggable)
     */
    public static boolean isDebugBuild(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
