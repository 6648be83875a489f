/*
 * Sets a view's background from a drawable resource id, using setBackground when
 * JSADeviceUtil.isJellyBean() is true and deprecated setBackgroundDrawable otherwise.
 */
package uk.co.braratra.android.library.util;

import android.view.View;

import nz.co.meldavia.android.util.JSADeviceUtil;

public class SDIViewUtil {

    public static void setBackground(View view, int resId) {
        if (JSADeviceUtil.isJellyBean()) {
            view.setBackground(view.getContext().getResources().getDrawable(resId));
        } else {
            view.setBackgroundDrawable(view.getContext().getResources().getDrawable(resId));
        }
    }
}
