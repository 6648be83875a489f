/*
 * Builds a view's screen rectangle from its on-screen top-left corner and its current size.
 */
package nz.co.meldavia.android.util;

import android.graphics.Rect;
import android.view.View;

/**
 * Static helpers about views.
 */
public class JSAViewUtil {

    /**
     * @return the bounds of the view on the screen
     */
    public static Rect getViewBounds(View view) {
        final int[] location = new int[2];
        view.getLocationOnScreen(location);
        // Right and bottom are the corner plus width and height, so a view at (10, 40) sized 100
        // by 50 gives (10, 40, 110, 90).
        return new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }
}
