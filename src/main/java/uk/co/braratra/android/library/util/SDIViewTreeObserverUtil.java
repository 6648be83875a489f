/*
 * Removes a global layout listener, calling removeOnGlobalLayoutListener when
 * JSADeviceUtil.isJellyBean() is true and the deprecated removeGlobalOnLayoutListener otherwise.
 */
package uk.co.braratra.android.library.util;

import android.view.View;
import android.view.ViewTreeObserver;

import nz.co.meldavia.android.util.JSADeviceUtil;

public class SDIViewTreeObserverUtil {

    @SuppressWarnings("deprecation")
	public static void removeOnGlobalLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener listener) {
        if (JSADeviceUtil.isJellyBean()) {
            view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        } else {
            view.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
        }
    }
}
